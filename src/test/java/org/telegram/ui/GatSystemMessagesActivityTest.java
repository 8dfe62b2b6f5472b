/*
 * Tests the system messages list, its detail overlay and the publishing screen with the
 * SocialScreens and AccountScreens helpers. One test reaches the list as a user would, through the
 * first row of the chat list. The other two present a screen directly, and one of them seeds its
 * messages through setMessagesForQa so the list needs no request. Results are read from toast
 * counts, the text-selectable TextViews that form the detail body, and the top fragment.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import org.telegram.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatSystemMessagesActivityTest {

    @Test
    public void listingSystemMessagesRunsToTheLoadErrorAndRetries() throws Exception {
        SocialScreens.signIn(0, "Sia");
        LaunchActivity activity = SocialScreens.start();
        SocialScreens.layout(activity);
        androidx.recyclerview.widget.RecyclerView chats = SocialScreens.views(AppStart.layout(activity), androidx.recyclerview.widget.RecyclerView.class).get(0);
        // The first row of the chat list is expected to be the system messages entry.
        chats.getChildAt(0).performClick();
        assertTrue(AccountScreens.top(activity) instanceof GatSystemMessagesActivity);
        GatSystemMessagesActivity screen = (GatSystemMessagesActivity) AccountScreens.top(activity);

        // A toast is awaited after the load fails. The page must then hold exactly one clickable
        // TextView, the retry, and clicking it must lead to a further toast.
        assertTrue(SocialScreens.waitForToast(0));
        ArrayList<TextView> retry = SocialScreens.views(screen.getFragmentView(), TextView.class, TextView::hasOnClickListeners);
        assertEquals(1, retry.size());
        retry.get(0).performClick();
        assertTrue(SocialScreens.waitForToast(1));
    }

    @Test
    public void aMessageRowOpensItsDetailAndTheOverlayClosesIt() throws Exception {
        SocialScreens.signIn(0, "Sid");
        LaunchActivity activity = SocialScreens.start();
        // One page holding one message whose text is Maintenance tonight is set before presenting,
        // so the list shows one row without loading.
        JSONObject page = new JSONObject().put("", new JSONArray().put(new JSONObject().put("", "Maintenance tonight")));
        GatSystemMessagesActivity screen = new GatSystemMessagesActivity().setMessagesForQa(page);
        SocialScreens.present(activity, screen);

        ArrayList<android.view.View> rows = SocialScreens.views(screen.getFragmentView(), android.view.View.class,
                v -> v.hasOnClickListeners() && v instanceof android.widget.FrameLayout);
        assertEquals(1, rows.size());
        rows.get(0).performClick();
        // The detail body is the text-selectable TextView. onBackPressed(true) returns false, and
        // afterwards no selectable text remains, so back closed the overlay rather than the
        // screen.
        ArrayList<TextView> body = SocialScreens.views(screen.getFragmentView(), TextView.class, TextView::isTextSelectable);
        assertEquals("Maintenance tonight", body.get(0).getText().toString());
        assertFalse(screen.onBackPressed(true));
        assertTrue(SocialScreens.views(screen.getFragmentView(), TextView.class, TextView::isTextSelectable).isEmpty());
    }

    @Test
    public void theHeaderOpensPublishingWhichChecksPermissionAndPublishes() throws Exception {
        SocialScreens.signIn(0, "Pia");
        LaunchActivity activity = SocialScreens.start();
        GatSystemMessagesActivity screen = new GatSystemMessagesActivity();
        SocialScreens.present(activity, screen);
        SocialScreens.waitForToast(0);
        // The toast count after loading is the baseline for the publish checks.
        int toasts = ShadowToast.shownToastCount();

        // The second clickable ImageView is taken as the publish entry.
        ImageView publishEntry = SocialScreens.views(screen.getFragmentView(), ImageView.class, ImageView::hasOnClickListeners).get(1);
        publishEntry.performClick();
        assertTrue(AccountScreens.top(activity) instanceof GatSystemMessagePublishActivity);
        GatSystemMessagePublishActivity publish = (GatSystemMessagePublishActivity) AccountScreens.top(activity);

        TextView publishButton = SocialScreens.views(publish.getFragmentView(), TextView.class,
                v -> v.hasOnClickListeners() && !(v instanceof EditText)).get(0);
        // Publishing with the fields empty adds one toast and leaves the button enabled.
        publishButton.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(publishButton.isEnabled());

        ArrayList<EditText> inputs = SocialScreens.views(publish.getFragmentView(), EditText.class);
        inputs.get(1).setText("Service window at 2:00");
        // With text in the second input, the click disables the button while the publish runs.
        publishButton.performClick();
        assertFalse(publishButton.isEnabled());

        // Two more toasts and a re-enabled button mark the end. The publish screen has then
        // finished and the list is on top again.
        assertTrue(AccountScreens.waitUntil(() -> ShadowToast.shownToastCount() >= toasts + 3 && publishButton.isEnabled()));
        assertTrue(publish.isFinished);
        assertSame(screen, AccountScreens.top(activity));
    }
}
