/*
 * Signs in Ann, presents NewFriendsActivity and taps the first item of the first action bar menu
 * to reach GatAddFriendActivity. The first test types a uid and expects it shown in upper case. It
 * checks that the search starts only after a pause, ends without a result and leaves the result
 * layer gone, and that the search key starts a second search right away. The second test calls
 * sendFriendRequest with no user found and expects no send and no toast.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.telegram.start.AppStart;
import org.telegram.ui.ActionBar.ActionBarMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatAddFriendActivityTest {
    /**
     * The activity is kept so that the second test can pass it to sendFriendRequest.
     */
    private LaunchActivity activity;

    private GatAddFriendActivity open() throws Exception {
        SocialScreens.signIn(0, "Ann");
        activity = SocialScreens.start();
        SocialScreens.present(activity, new NewFriendsActivity());
        ((ActionBarMenu) SocialScreens.views(AppStart.layout(activity), ActionBarMenu.class).get(0)).getChildAt(0).performClick();
        return (GatAddFriendActivity) AccountScreens.top(activity);
    }

    /**
     * Compares value.equals on the field's value, so an int literal boxes to Integer and a boolean
     * to Boolean. Reflection's checked exceptions become an AssertionError, so the helper can be
     * used as a plain boolean.
     */
    private static boolean is(Object target, String field, Object value) {
        try {
            return value.equals(SocialScreens.field(target, field));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void typingAUidSearchesAfterAPauseAndFindsNobodyWhenTheServerRefuses() throws Exception {
        GatAddFriendActivity page = open();
        EditText input = SocialScreens.views(page.getFragmentView(), EditText.class).get(0);
        input.setText("a1b2c3");
        assertEquals("A1B2C3", input.getText().toString());
        // Right after typing, the sequence is still 0, because the search waits for a pause.
        assertTrue(is(page, "searchRequestSeq", 0));
        assertTrue(AccountScreens.waitUntil(() -> is(page, "searchRequestSeq", 1) && is(page, "searching", false)));
        assertNull(SocialScreens.field(page, "currentResult"));
        assertEquals(View.GONE, ((FrameLayout) SocialScreens.field(page, "resultLayer")).getVisibility());

        // The search action starts another search at once, so the sequence is already 2 without
        // waiting.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(is(page, "searchRequestSeq", 2));
        assertTrue(AccountScreens.waitUntil(() -> is(page, "searching", false)));
    }

    @Test
    public void aFriendRequestNeedsAFoundUser() throws Exception {
        GatAddFriendActivity page = open();
        int toasts = ShadowToast.shownToastCount();
        // Invoked by reflection with the activity as its only argument; call matches on name and
        // argument count.
        SocialScreens.call(page, "sendFriendRequest", activity);
        assertFalse(is(page, "sendingRequest", true));
        // An unchanged toast count means the call showed no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
