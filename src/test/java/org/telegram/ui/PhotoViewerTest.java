/*
 * Runs the photo viewer on a real local file. It writes a 40x20 red PNG into the cache and wraps
 * it in a PhotoEntry. It confirms that an empty message cannot be opened, then opens the entry for
 * selection with a provider that allows editing and records the sent index. The viewer's image is
 * polled until its bitmap has the expected width. The viewer's three ImageViews are then used to
 * rotate the photo and to send it.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.start.AppStart;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.BackupImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoViewerTest {

    @Test
    public void showsALocalPhotoFullScreenRotatesItAndHandsItBack() throws Exception {
        AppStart.signIn(0, String.valueOf(17_000_000_000L + (System.nanoTime() & 0x3FFFFFFF)), "Ann");
        LaunchActivity activity = AppStart.launch().<LaunchActivity>startNext().get();
        File file = new File(activity.getCacheDir(), "viewer.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Width 40 and height 20 match the bitmap written above.
        MediaController.PhotoEntry entry = new MediaController.PhotoEntry(0, 0, 0, file.getAbsolutePath(), 0, false, 40, 20, file.length());
        ArrayList<Object> entries = new ArrayList<>();
        entries.add(entry);
        // A one-element array lets the anonymous provider record the sent index; -1 means nothing
        // was sent.
        int[] sent = {-1};
        PhotoViewer viewer = PhotoViewer.getInstance();
        viewer.setParentActivity(activity);
        // A bare TL_message carries no photo, so openPhoto returns false.
        assertFalse(viewer.openPhoto(new MessageObject(0, new TLRPC.TL_message(), false, false), 0, 0, 0, null, true));

        viewer.openPhotoForSelect(entries, 0, 2, false, new PhotoViewer.EmptyPhotoViewerProvider() {
            @Override
            public boolean canEdit(int index) {
                return true;
            }

            @Override
            public void sendButtonPressed(int index, VideoEditedInfo info, boolean notify, int scheduleDate, int ttl, boolean forceDocument) {
                sent[0] = index;
            }
        }, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        BackupImageView image = (BackupImageView) find(root, BackupImageView.class, new ArrayList<>()).get(0);
        // Image loading runs off the main thread, so the test polls until a bitmap of the file's
        // width appears.
        waitForBitmap(image, 40);

        ArrayList<View> buttons = find(root, ImageView.class, new ArrayList<>());
        assertEquals(3, buttons.size());
        // The middle button rotates. The entry gets a new image path, and the 40x20 photo becomes
        // 20 wide.
        buttons.get(1).performClick();
        assertNotNull(entry.imagePath);
        assertEquals(20, entry.width);
        waitForBitmap(image, 20);

        // The last button sends. The provider sees index 0, the dialog closes and the image's
        // bitmap is released.
        buttons.get(2).performClick();
        assertEquals(0, sent[0]);
        assertFalse(dialog.isShowing());
        assertNull(image.getImageReceiver().getBitmap());
    }

    private static void waitForBitmap(BackupImageView image, int width) throws InterruptedException {
        // Up to 250 polls, each with a 20 ms real sleep followed by a drain of the main looper.
        // The loop continues while no bitmap is loaded or its width still differs.
        for (int i = 0; i < 250 && (image.getImageReceiver().getBitmap() == null || image.getImageReceiver().getBitmap().getWidth() != width); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(width, image.getImageReceiver().getBitmap().getWidth());
    }

    /**
     * Pre-order walk that appends every view of the given type to found and returns that same
     * list.
     */
    private static ArrayList<View> find(View view, Class<?> type, ArrayList<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
