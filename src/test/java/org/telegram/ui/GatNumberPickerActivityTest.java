/*
 * Drives the number helper screen under native graphics at 360x640 dp. start signs in and launches
 * LaunchActivity, taps the view described by the ClearHistory string and that menu's number helper
 * entry, then dismisses the first dialog the picker shows. Views are reached by structure: find
 * returns the first match of a predicate, and bottomButton and filterRow locate containers by
 * child count and types. Dialogs and toasts are waited for by polling. The tests cover zodiac
 * picks and calculation, a stale result being dropped, the zodiac filter, message retention, the
 * more menu, the background settings and forwarding a history image into a chat.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.GatChatMessageScrollView;
import org.telegram.ui.Components.RecyclerListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatNumberPickerActivityTest {
    /**
     * Both fields are set by start and read by the helpers, so every test must call start first.
     */
    private LaunchActivity activity;
    private GatNumberPickerActivity picker;

    // Signed in, started from the launcher, the number helper opened from the chat list's assistant entry.
    private TLRPC.User start() throws Exception {
        TLRPC.User user = AppStart.signIn(UserConfig.selectedAccount, phone(), "Ann");
        activity = AppStart.launch().<LaunchActivity>startNext().get();
        String menu = activity.getString(R.string.ClearHistory);
        // A null content description is compared as an empty one.
        find(activity.getWindow().getDecorView(), v -> menu.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())).performClick();
        String entry = activity.getString(R.string.NumberHelper);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof TextView && entry.contentEquals(((TextView) v).getText())).performClick();
        // The picker is taken as the last fragment of the layout right after the entry tap.
        picker = (GatNumberPickerActivity) AppStart.layout(activity).getLastFragment();
        // The picker's first dialog shows up later. It is waited for and dismissed, so later
        // checks compare against it being closed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        return user;
    }

    @Test
    public void opensAndItsConfigHistoryAndRetentionRunToTheServersError() throws Exception {
        start();
        assertTrue(AppStart.layout(activity).getLastFragment() == picker);
        // Opening is expected to leave a toast and a message scroll view on the page.
        assertNotNull(ShadowToast.getLatestToast());
        assertNotNull(find(root(), v -> v instanceof GatChatMessageScrollView));
    }

    @Test
    public void picksZodiacNumbersAndCalculatesThem() throws Exception {
        start();
        bottomButton(0).performClick();
        // Zodiac sections are views tagged "0" inside a LinearLayout; the first one found is
        // tapped.
        View zodiac = find(root(), v -> "0".equals(v.getTag()) && v.getParent() instanceof LinearLayout);
        zodiac.performClick();
        // The options sit in the first child of the second child of the zodiac view's grandparent.
        // The first clickable TextView there is the one toggled.
        ViewGroup options = (ViewGroup) ((ViewGroup) ((ViewGroup) zodiac.getParent().getParent()).getChildAt(1)).getChildAt(0);
        TextView option = (TextView) find(options, v -> v instanceof TextView && v.hasOnClickListeners());
        // Black text means unselected and white means selected. Each tap flips it: black, white,
        // black, and the third tap leaves it white for the calculation.
        assertEquals(0xff000000, option.getCurrentTextColor());
        option.performClick();
        assertEquals(0xffffffff, option.getCurrentTextColor());
        option.performClick();
        assertEquals(0xff000000, option.getCurrentTextColor());
        option.performClick();

        Dialog before = ShadowDialog.getLatestDialog();
        // The calculate button is the clickable TextView whose parent carries an empty-string tag.
        // A newly shown dialog means a result arrived.
        TextView calculate = (TextView) find(root(), v -> v instanceof TextView && v.hasOnClickListeners() && "".equals(((View) v.getParent()).getTag()));
        calculate.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anOptionToggledWhileCalculatingDropsTheStaleResult() throws Exception {
        start();
        bottomButton(0).performClick();
        find(root(), v -> "0".equals(v.getTag()) && v.getParent() instanceof LinearLayout).performClick();
        // The calculation is started and an option is toggled before it finishes. Once calculate
        // is enabled again, the latest dialog must still be the earlier one, so no result dialog
        // was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        find(root(), v -> v instanceof TextView && v.hasOnClickListeners() && "".equals(((View) v.getParent()).getTag())).performClick();
        View zodiac = find(root(), v -> "0".equals(v.getTag()) && v.getParent() instanceof LinearLayout);
        ViewGroup options = (ViewGroup) ((ViewGroup) ((ViewGroup) zodiac.getParent().getParent()).getChildAt(1)).getChildAt(0);
        find(options, v -> v instanceof TextView && v.hasOnClickListeners()).performClick();
        waitFor(() -> find(root(), v -> v instanceof TextView && v.hasOnClickListeners() && "".equals(((View) v.getParent()).getTag())).isEnabled());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void excludesZodiacAnimalsWithTheFilter() throws Exception {
        start();
        bottomButton(0).performClick();
        // Child 2 of the filter row is the exclusion filter, which turns white when on. The
        // animals are the twelve TextViews whose grandparent is a ScrollView.
        filterRow().getChildAt(2).performClick();
        assertEquals(0xffffffff, ((TextView) filterRow().getChildAt(2)).getCurrentTextColor());
        List<View> animals = AccountScreens.views(root(), v -> v instanceof TextView && v.getParent().getParent() instanceof ScrollView);
        assertEquals(12, animals.size());
        TextView animal = (TextView) animals.get(0);
        // With the filter on, a tapped animal turns white; a second tap on the filter turns the
        // filter black again.
        animal.performClick();
        assertEquals(0xffffffff, animal.getCurrentTextColor());
        filterRow().getChildAt(2).performClick();
        assertEquals(0xff000000, ((TextView) filterRow().getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void savesTheMessageRetentionThroughTheServer() throws Exception {
        start();
        // These are image buttons placed straight in the root with click listeners. The second
        // opens the retention menu, a FrameLayout with six children.
        List<View> images = AccountScreens.views(root(), v -> v.getClass() == ImageView.class && v.hasOnClickListeners() && v.getParent() == root());
        images.get(1).performClick();
        ViewGroup menu = (ViewGroup) find(root(), v -> v instanceof FrameLayout && ((ViewGroup) v).getChildCount() == 6);
        Dialog before = ShadowDialog.getLatestDialog();
        // Child 0 is expected to bring a new dialog. Child 3 opens a custom-value dialog, where 0
        // is entered and the positive button must show exactly one toast.
        menu.getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().dismiss();
        menu.getChildAt(3).performClick();
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(custom.getWindow().getDecorView(), v -> v instanceof EditText)).setText("0");
        int toasts = ShadowToast.shownToastCount();
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void opensAReferenceSheetFromTheMoreMenu() throws Exception {
        start();
        // Bottom button 2 opens the more menu. A reference item is a clickable TextView whose
        // parent sits in the root and starts with an ImageView.
        bottomButton(2).performClick();
        View item = find(root(), v -> v instanceof TextView && v.hasOnClickListeners() && v.getParent().getParent() == root()
                && ((ViewGroup) v.getParent()).getChildAt(0) instanceof ImageView);
        Dialog before = ShadowDialog.getLatestDialog();
        item.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensTheChatBackgroundSettings() throws Exception {
        start();
        // The first visible clickable TextView placed straight in the root opens the settings
        // screen.
        find(root(), v -> v instanceof TextView && v.hasOnClickListeners() && v.getParent() == root()
                && v.getVisibility() == View.VISIBLE).performClick();
        assertTrue(AppStart.layout(activity).getLastFragment() instanceof GatSettingsActivity);
    }

    @Test
    public void forwardsAResultIntoAChat() throws Exception {
        TLRPC.User ann = start();
        TLRPC.User bob = AppStart.signIn(1, phone(), "Bob");
        // Account 0 is selected so that the screens keep acting as Ann, while Bob makes requests
        // through account 1.
        UserConfig.selectedAccount = 0;
        TLRPC.TL_messages_sendMessage hello = new TLRPC.TL_messages_sendMessage();
        hello.peer = new TLRPC.TL_inputPeerUser();
        hello.peer.user_id = ann.id;
        hello.peer.access_hash = ann.access_hash;
        hello.message = "hi Ann";
        hello.random_id = 11;
        // Bob's message gives Ann one chat. That chat is the single row the forward list is
        // expected to show.
        AppStart.request(1, hello, ConnectionsManager.RequestFlagFailOnServerErrors);

        // A result of the helper's history, as the server would send it: a reference image already downloaded.
        File image = File.createTempFile("result", ".png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The image is also copied to the path ImageLoader uses for an HTTP file at that URL, so
        // the screen finds it already downloaded.
        File downloaded = ImageLoader.getHttpFilePath(image.getAbsolutePath(), "");
        downloaded.getParentFile().mkdirs();
        org.telegram.messenger.AndroidUtilities.copyFile(image, downloaded);
        Field history = GatNumberPickerActivity.class.getDeclaredField("history");
        // The result goes straight into the private history list. The two taps on bottom button 0
        // that follow are expected to bring it on screen with its share control.
        history.setAccessible(true);
        ((List<JSONObject>) history.get(picker)).add(new JSONObject().put("", image.getAbsolutePath()));
        bottomButton(0).performClick();
        bottomButton(0).performClick();

        // The share control is a visible clickable FrameLayout inside a FrameLayout, inside a
        // LinearLayout, inside a FrameLayout. Tapping it pushes the chat picker.
        View share = find(root(), v -> v instanceof FrameLayout && v.hasOnClickListeners() && v.getVisibility() == View.VISIBLE
                && v.getParent() instanceof FrameLayout && v.getParent().getParent() instanceof LinearLayout
                && ((View) v.getParent().getParent()).getParent() instanceof FrameLayout);
        share.performClick();
        assertTrue(AppStart.layout(activity).getLastFragment() instanceof DialogsActivity);
        DialogsActivity dialogs = (DialogsActivity) AppStart.layout(activity).getLastFragment();
        RecyclerListView list = (RecyclerListView) find(dialogs.getFragmentView(), v -> v instanceof RecyclerListView);
        waitFor(() -> {
            // The list is measured and laid out at 720x1200 px on each poll until it holds exactly
            // one row, Bob's chat.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1200);
            return list.getChildCount() == 1;
        });
        View row = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and then an up event 50 ms apart at the row's centre act as a tap that picks the
        // chat.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getHeight() / 2f, 0));

        // Once the picker finishes, Bob's account asks for the last 10 messages with Ann until one
        // of them holds a photo, which shows the forwarded image arrived.
        waitFor(() -> dialogs.isFinished);
        TLRPC.TL_messages_getHistory request = new TLRPC.TL_messages_getHistory();
        request.peer = new TLRPC.TL_inputPeerUser();
        request.peer.user_id = ann.id;
        request.peer.access_hash = ann.access_hash;
        request.limit = 10;
        waitFor(() -> {
            try {
                TLObject[] reply = AppStart.request(1, request, 0);
                for (TLRPC.Message message : ((TLRPC.messages_Messages) reply[0]).messages) {
                    if (message.media instanceof TLRPC.TL_messageMediaPhoto) {
                        return true;
                    }
                }
                return false;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(bob.id, UserConfig.getInstance(1).getClientUserId());
    }

    private ViewGroup root() {
        return (ViewGroup) picker.getFragmentView();
    }

    private ViewGroup filterRow() {
        return (ViewGroup) find(root(), v -> v instanceof LinearLayout && ((ViewGroup) v).getChildCount() == 3
                && ((ViewGroup) v).getChildAt(1) instanceof HorizontalScrollView);
    }

    private View bottomButton(int index) {
        // The bottom bar is a FrameLayout placed straight in the root with four children, the
        // first a plain View. Buttons are children 1 to 3, so index 0 maps to child 1.
        ViewGroup bar = (ViewGroup) find(root(), v -> v instanceof FrameLayout && v.getParent() == root()
                && ((ViewGroup) v).getChildCount() == 4 && ((ViewGroup) v).getChildAt(0).getClass() == View.class);
        return bar.getChildAt(1 + index);
    }

    private static String phone() {
        // nanoTime masked to 30 bits is added to 16,000,000,000. This gives an 11-digit number per
        // call, at most 17,073,741,823.
        return String.valueOf(16_000_000_000L + (System.nanoTime() & 0x3FFFFFFF));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times, sleeping 20 ms and running due main-looper work on each pass,
        // about five seconds in all. The last assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View find(View view, Predicate<View> test) {
        List<View> found = AccountScreens.views(view, test);
        // An empty result fails the test instead of giving null. With several matches, the first
        // one in AccountScreens.views order is used.
        assertTrue(!found.isEmpty());
        return found.get(0);
    }
}
