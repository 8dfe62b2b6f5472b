/*
 * Shared steps for the friends and groups tests, operating on a started LaunchActivity and its
 * fragment layout. Finding views walks the live tree depth-first from a root through collect, so
 * callers pick views by tree order. layout() gives the decor a fixed 720 by 1280 pass, and
 * shownText calls it before reading, so positions and visibility match that size. The reflection
 * helpers search from the runtime class up to Object and use the first match, which is how tests
 * reach private fields such as a tab array and private methods.
 */
package org.telegram.ui;

import static org.telegram.ui.AccountScreens.idle;
import static org.telegram.ui.AccountScreens.waitUntil;
import static org.telegram.ui.AccountScreens.top;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import android.app.Dialog;
import android.content.DialogInterface;

import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.Predicate;

/** What the friends and groups tests share: a signed-in start, waiting for replies, finding views. */
final class SocialScreens {
    private SocialScreens() {
    }

    static TLRPC.User signIn(int account, String name) throws InterruptedException {
        // The phone number is 16,000,000,000 plus the low 30 bits of nanoTime, so it varies per
        // run within 16,000,000,000 to 17,073,741,823. For example, low bits of 123 give
        // "16000000123".
        return AppStart.signIn(account, String.valueOf(16_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), name);
    }

    static LaunchActivity start() throws Exception {
        return AppStart.launch().<LaunchActivity>startNext().get();
    }

    /**
     * before is a toast count read ahead of the action, so only later toasts count.
     */
    static boolean waitForToast(int before) throws InterruptedException {
        return waitUntil(() -> ShadowToast.shownToastCount() > before);
    }

    static void present(LaunchActivity activity, BaseFragment fragment) {
        AppStart.layout(activity).presentFragment(fragment, false);
        idle();
    }

    static View layout(LaunchActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Both specs are EXACTLY, so the decor is 720 by 1280 whatever the content asks for.
        // Laying it out at the origin gives every view the bounds that tap reads.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        return decor;
    }

    /** The shown view whose text is the given one, as the user finds it on the screen. */
    static android.widget.TextView shownText(LaunchActivity activity, String text) {
        for (android.widget.TextView view : views(layout(activity), android.widget.TextView.class)) {
            // contentEquals compares characters with any CharSequence, so styled text still
            // matches. The first shown match in tree order wins, and null means none.
            if (view.isShown() && text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** Opens a group from the chat list (tab 0) and its info page from the chat's title bar. */
    static GatGroupInfoActivity openGroupInfo(LaunchActivity activity, String title) throws InterruptedException {
        // The wait's result is not checked. If the title never shows, shownText gives null on the
        // next line and the call fails there.
        waitUntil(() -> shownText(activity, title) != null);
        ((View) shownText(activity, title).getParent()).performClick();
        idle();
        // The first ActionBar in tree order is the chat's title bar; the cast fails if that click
        // opened anything other than the group info page.
        views(AppStart.layout(activity), ActionBar.class).get(0).performClick();
        idle();
        return (GatGroupInfoActivity) top(activity);
    }

    static void tap(View list, View row) {
        long now = android.os.SystemClock.uptimeMillis();
        // Aims at the row's centre in its parent's coordinates. For example, left 0 and width 720
        // give x = 360, and top 200 and height 100 give y = 250. This matches list coordinates
        // only when the row is a direct child of list.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // A DOWN, then an UP 50 ms later at the same point, is sent to the list rather than the
        // row, so the list's own touch handling decides what the tap hits.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens tab 4 of the main tabs, as the bottom bar does, and returns its screen. */
    static GatFriendsActivity friendsTab(LaunchActivity activity) throws Exception {
        MainTabsActivity tabs = AppStart.layout(activity).findFragment(MainTabsActivity.class);
        tabs.openTab(GatBottomTabBar.POSITION_FRIENDS, false);
        // The fragment is read from the private tabs array at POSITION_FRIENDS after openTab. The
        // cast fails if that slot holds another screen, and a null slot comes back as null.
        Object fragments = field(tabs, "tabs");
        return (GatFriendsActivity) ((BaseFragment[]) fragments)[GatBottomTabBar.POSITION_FRIENDS];
    }

    static boolean modalShown(BaseFragment fragment) {
        return fragment.getVisibleDialog() != null && fragment.getVisibleDialog().isShowing();
    }

    static void confirm(BaseFragment fragment) {
        // Falls back to the latest recorded dialog when the fragment tracks none. Either way it
        // must be an AlertDialog with a positive button, or the cast or click throws.
        Dialog dialog = fragment.getVisibleDialog() != null ? fragment.getVisibleDialog() : ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches on name and argument count only, searching from the runtime class upward. With
        // two overloads of equal arity, whichever getDeclaredMethods lists first is called.
        // Exceptions thrown inside come back wrapped in InvocationTargetException.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object target, String name) throws Exception {
        // A field declared on the runtime class hides a same-named one on a superclass, since the
        // search stops at the first class that declares it.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static <T extends View> ArrayList<T> views(View root, Class<T> type) {
        return views(root, type, v -> true);
    }

    static <T extends View> ArrayList<T> views(View root, Class<T> type, Predicate<T> filter) {
        ArrayList<T> out = new ArrayList<>();
        collect(root, type, filter, out);
        return out;
    }

    static ArrayList<View> clickable(View root) {
        return views(root, View.class, View::hasOnClickListeners);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> void collect(View view, Class<T> type, Predicate<T> filter, ArrayList<T> out) {
        // A null root gives an empty list instead of throwing.
        if (view == null) {
            return;
        }
        // A matching group is added before its children, so results are in pre-order.
        if (type.isInstance(view) && filter.test((T) view)) {
            out.add((T) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, filter, out);
            }
        }
    }
}
