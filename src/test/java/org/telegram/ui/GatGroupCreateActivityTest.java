/*
 * Robolectric tests that drive the group-creation page through its views and its private fields.
 * openFromMyGroups signs in account 0, starts the launch activity and presents MyGroupsActivity.
 * It then clicks the first action-bar menu item and returns the fragment that ends up on top.
 * topAction finds the page's submit text view. The tests read private state such as submitting,
 * inputPhoto, pendingAvatarKey and avatarUploading by name through SocialScreens.field, so
 * renaming those fields on the page breaks these tests. picture writes a real JPEG that can be
 * handed back as a gallery result.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.Components.BackupImageView;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GatGroupCreateActivityTest {
    /**
     * Set only by openFromMyGroups; the tests pass it to AccountScreens.top and shadowOf, so each
     * test must open the page first.
     */
    private LaunchActivity activity;

    private GatGroupCreateActivity openFromMyGroups() throws Exception {
        SocialScreens.signIn(0, "Ann");
        activity = SocialScreens.start();
        SocialScreens.present(activity, new MyGroupsActivity());
        // The count is taken before the click so that waitForToast can tell the page's own toast
        // from any earlier ones.
        int toasts = ShadowToast.shownToastCount();
        ((ActionBarMenu) SocialScreens.views(AppStart.layout(activity), ActionBarMenu.class).get(0)).getChildAt(0).performClick();
        GatGroupCreateActivity create = (GatGroupCreateActivity) AccountScreens.top(activity);
        assertTrue(SocialScreens.waitForToast(toasts));
        return create;
    }

    /**
     * EditText is excluded because it is also a TextView, so the name input could otherwise match.
     * Index 0 depends on the order of the view traversal.
     */
    private TextView topAction(GatGroupCreateActivity create) {
        return SocialScreens.views(create.getFragmentView(), TextView.class, v -> v.hasOnClickListeners() && !(v instanceof EditText)).get(0);
    }

    @Test
    public void creatingAGroupChecksTheNameThenRunsToTheServersRefusal() throws Exception {
        GatGroupCreateActivity create = openFromMyGroups();
        // This first click comes before the count is taken, so only the second click with a still
        // empty name is measured. That click must add exactly one toast.
        topAction(create).performClick();
        int toasts = ShadowToast.shownToastCount();
        topAction(create).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        EditText name = SocialScreens.views(create.getFragmentView(), EditText.class).get(0);
        name.setText("Sea Club");
        // With a name set, the click starts a submission. submitting is true right after the
        // click, then a toast arrives and submitting falls back to false. The page stays on top,
        // so a failed create leaves the user on this page.
        topAction(create).performClick();
        assertTrue((Boolean) SocialScreens.field(create, "submitting"));
        // The baseline is toasts + 1 because the empty-name toast has already been counted.
        assertTrue(SocialScreens.waitForToast(toasts + 1));
        assertTrue(AccountScreens.waitUntil(() -> {
            try {
                return !(Boolean) SocialScreens.field(create, "submitting");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        assertEquals(create, AccountScreens.top(activity));
    }

    @Test
    public void theNewGroupsAvatarIsUploadedAndKeptForTheCreateRequest() throws Exception {
        GatGroupCreateActivity create = openFromMyGroups();
        topAction(create).performClick();
        // Matching on getClass() == View.class keeps only plain Views and drops layouts and text
        // views. The avatar zone is the third such clickable view.
        View avatarZone = SocialScreens.views(create.getFragmentView(), View.class,
                v -> v.hasOnClickListeners() && v.getClass() == View.class).get(2);
        avatarZone.performClick();
        Dialog menu = create.getVisibleDialog();
        assertNotNull(menu);
        // The first clickable text view in the dialog window is taken as the menu's first option.
        // It starts an activity for result, which the shadow captures below.
        SocialScreens.views(menu.getWindow().getDecorView(), TextView.class, View::hasOnClickListeners).get(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The captured intent is answered with the JPEG URI, as if a picker had returned it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(activity)));
        // The upload runs asynchronously, so the test polls until inputPhoto holds the uploaded
        // file.
        assertTrue(AccountScreens.waitUntil(() -> {
            try {
                return SocialScreens.field(create, "inputPhoto") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        TLRPC.InputFile uploaded = (TLRPC.InputFile) SocialScreens.field(create, "inputPhoto");
        // parts > 0 shows that the upload sent at least one chunk.
        assertTrue(uploaded.parts > 0);
        assertTrue(GatGroupPendingAvatarStore.isPendingAvatarKey((String) SocialScreens.field(create, "pendingAvatarKey")));
        assertEquals(1, SocialScreens.views(create.getFragmentView(), BackupImageView.class).size());
        assertEquals(false, SocialScreens.field(create, "avatarUploading"));
    }

    private static Uri picture(Context context) throws Exception {
        // A 400x400 solid green bitmap compressed at quality 90. Only its being a decodable image
        // matters.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        File file = new File(context.getCacheDir(), "new-group.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
