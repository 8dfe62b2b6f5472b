/*
 * Static helpers shared by the chat tests. They sign in accounts ME (0) and PEER (1) with fresh
 * phone numbers and launch LaunchActivity as ME. They send and read messages directly through
 * AppStart.request. They collect views by type and open a chat-list row by tapping it. They also
 * read private fields and call private methods by reflection.
 */
package org.telegram.ui;

import static org.telegram.ui.AccountScreens.idle;
import static org.telegram.ui.AccountScreens.waitUntil;
import static org.telegram.ui.AccountScreens.layout;
import static org.telegram.ui.AccountScreens.top;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.start.AppStart;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.RecyclerListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/** What the chat tests share: two signed-in accounts, the start, messages between them, views and waiting. */
final class ChatScreens {
    /**
     * Account slots: ME is the one the app is launched as, PEER is the other side of the chat.
     */
    static final int ME = 0;
    static final int PEER = 1;

    private ChatScreens() {
    }

    static TLRPC.User signIn(int account, String name) throws InterruptedException {
        // The phone number is 17_000_000_000 plus the low 30 bits of nanoTime, so numbers run up
        // to 18_073_741_823 and differ between calls.
        return AppStart.signIn(account, String.valueOf(17_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), name);
    }

    static LaunchActivity start() throws Exception {
        // ME is selected before launching so the app opens as account 0.
        UserConfig.selectedAccount = ME;
        LaunchActivity activity = AppStart.launch().<LaunchActivity>startNext().get();
        layout(activity);
        return activity;
    }

    static TLRPC.InputPeer peer(TLRPC.User user) {
        TLRPC.TL_inputPeerUser peer = new TLRPC.TL_inputPeerUser();
        peer.user_id = user.id;
        peer.access_hash = user.access_hash;
        return peer;
    }

    static void send(int account, TLRPC.InputPeer to, String text) throws InterruptedException {
        TLRPC.TL_messages_sendMessage send = new TLRPC.TL_messages_sendMessage();
        send.peer = to;
        send.message = text;
        send.random_id = Utilities.random.nextLong();
        // The request fails on server errors. Slot 1 of the result holds the error, and its text
        // becomes the AssertionError message, so a refused send fails the test right here.
        TLObject[] result = AppStart.request(account, send, ConnectionsManager.RequestFlagFailOnServerErrors);
        if (result[1] != null) {
            throw new AssertionError(((TLRPC.TL_error) result[1]).text);
        }
    }

    static ArrayList<TLRPC.Message> history(int account, TLRPC.InputPeer of) throws InterruptedException {
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = of;
        // At most the 50 newest messages come back. Slot 0 is cast straight to messages_Messages.
        req.limit = 50;
        return ((TLRPC.messages_Messages) AppStart.request(account, req, 0)[0]).messages;
    }

    /**
     * Walks the tree depth-first, parent before children, with the root itself included. It
     * appends to out and returns the same list, so callers can pass a new list inline.
     */
    static <T extends View> ArrayList<T> views(View root, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    // Opens the chat list row that shows the given title, as a tap on it does.
    static BaseFragment openRow(LaunchActivity activity, String title) throws Exception {
        View[] row = new View[1];
        // Each poll lays the activity out again so newly bound rows have views. It then takes the
        // parent of the first shown TextView whose text equals the title.
        waitUntil(() -> {
            layout(activity);
            for (TextView view : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
                if (view.isShown() && title.contentEquals(view.getText())) {
                    row[0] = (View) view.getParent();
                    return true;
                }
            }
            return false;
        });
        View child = row[0];
        // Climbs to the view whose parent is the RecyclerListView, that is, the list item itself.
        // Its getLeft and getTop are then in list coordinates, so the tap lands at the item's
        // centre.
        while (child.getParent() instanceof View && !(child.getParent() instanceof RecyclerListView)) {
            child = (View) child.getParent();
        }
        if (child.getParent() instanceof RecyclerListView) {
            RecyclerListView list = (RecyclerListView) child.getParent();
            long now = SystemClock.uptimeMillis();
            float x = child.getLeft() + child.getWidth() / 2f;
            float y = child.getTop() + child.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // A DOWN and an UP at the same point 50 ms apart make a short tap that the list
            // handles as an item click.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            // When no RecyclerListView is found above the text, the row is clicked directly
            // instead.
            row[0].performClick();
        }
        // The looper runs the pending work before the top fragment is read. The caller gets
        // whatever fragment the tap opened.
        idle();
        return top(activity);
    }

    /**
     * Searches the runtime class first, then each superclass, so inherited private fields are
     * found and the most derived declaration wins. It throws NoSuchFieldException when no class in
     * the chain has the field.
     */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        // Only methods declared on the runtime class itself are searched, not inherited ones. The
        // first method with a matching name and argument count is invoked, whatever its parameter
        // types. getDeclaredMethods has no fixed order, so overloads with the same count are
        // ambiguous.
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
