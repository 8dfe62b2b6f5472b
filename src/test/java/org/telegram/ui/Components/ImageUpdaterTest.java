/*
 * Hosts an ImageUpdater for a user photo inside a minimal fragment. The fragment forwards activity
 * results to it and records each delegate callback as an event string. The first test signs in and
 * opens the gallery, checking that the intent asks for images. It answers with a 1200x900 red JPEG
 * and expects a preview, then the upload start, then a finished upload with a 150 px small size.
 * The second test answers with a cancelled result and expects no events and no upload.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.telegram.messenger.UserConfig;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUpdaterTest {

    static class AvatarScreen extends BaseFragment implements ImageUpdater.ImageUpdaterDelegate {
        /**
         * Built for a user photo. The other two flags stay false.
         */
        final ImageUpdater imageUpdater = new ImageUpdater(false, ImageUpdater.FOR_TYPE_USER, false);
        final ArrayList<String> events = new ArrayList<>();
        TLRPC.InputFile uploaded;
        TLRPC.PhotoSize small;

        @Override
        public boolean onFragmentCreate() {
            // The parent fragment and the delegate are wired here, before the tests call
            // openGallery.
            imageUpdater.parentFragment = this;
            imageUpdater.setDelegate(this);
            return super.onFragmentCreate();
        }

        @Override
        public View createView(Context context) {
            fragmentView = new FrameLayout(context);
            return fragmentView;
        }

        @Override
        public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
            imageUpdater.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void didStartUpload(boolean fromAvatarConstructor, boolean isVideo) {
            events.add("start");
        }

        @Override
        public void didUploadPhoto(TLRPC.InputFile photo, TLRPC.InputFile video, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize emojiMarkup) {
            // A null photo is logged as the preview callback. A non-null InputFile is the finished
            // upload, and it is kept together with its small size for the assertions.
            events.add(photo == null ? "preview" : "uploaded");
            uploaded = photo;
            small = smallSize;
        }

        @Override
        public void didUploadFailed() {
            events.add("failed");
        }
    }

    /**
     * Polls at most 200 times, sleeping 25 ms and advancing the looper 25 ms each time, so it
     * gives up after about 5 s. It never fails on its own; the assertions after it do.
     */
    private static void waitFor(AvatarScreen screen, int count) throws InterruptedException {
        for (int a = 0; a < 200 && screen.events.size() < count; a++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    private static Uri picture(Context context) throws Exception {
        // A landscape 1200x900 image fills every pixel red and is saved as a quality-90 JPEG in
        // the cache dir, served as a file Uri.
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(context.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void aPictureChosenInTheSystemPickerIsScaledPreviewedAndUploaded() throws Exception {
        // The phone number is 13_100_000_000 plus the low 26 bits of nanoTime, at most 67_108_863.
        AppStart.signIn(UserConfig.selectedAccount, String.valueOf(13_100_000_000L + (System.nanoTime() & 0x3FFFFFF)), "Bea");
        LaunchActivity activity = AppStart.launch().<LaunchActivity>startNext().get();
        AvatarScreen screen = new AvatarScreen();
        AppStart.layout(activity).presentFragment(screen, false);

        screen.imageUpdater.setCanSelectVideo(false);
        screen.imageUpdater.openGallery();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture(activity)));
        // Three events are expected: preview, start and uploaded.
        waitFor(screen, 3);

        assertEquals("preview,start,uploaded", String.join(",", screen.events));
        assertNotNull(screen.uploaded);
        assertTrue(screen.uploaded.parts > 0);
        // The longer side of the small size must be 150 px. For this 1200x900 source that side is
        // the width.
        assertEquals(150, Math.max(screen.small.w, screen.small.h));
        assertFalse(screen.imageUpdater.isUploadingImage());
    }

    @Test
    public void aCancelledPickerChangesNothing() throws Exception {
        LaunchActivity activity = AppStart.launch().<LaunchActivity>startNext().get();
        AvatarScreen screen = new AvatarScreen();
        AppStart.layout(activity).presentFragment(screen, false);
        screen.imageUpdater.openGallery();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result carries no data Intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.events.isEmpty());
        assertNull(screen.uploaded);
    }
}
