/*
 * Lets a fragment pick a new photo from the system picker or the camera app and uploads it,
 * reporting to a delegate. openMenu leads to openGallery or openCamera, and the fragment must
 * forward onActivityResult. The bitmap is then scaled on the background queue into a large (800)
 * and a small (150) copy. Back on the UI thread, upload observers are registered and the upload
 * starts; didReceivedNotification matches the path and finishes. Every delegate call goes through
 * deliver, which queues calls while paused and replays them in onResume. clear cancels an upload
 * in flight and drops the delegate and fragment.
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.PhotoViewer;

import java.util.ArrayList;

public class ImageUpdater implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Type value callers pass for a user's own photo.
     */
    public static final int FOR_TYPE_USER = 0;
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a gallery
     * result from a camera one.
     */
    private static final int REQUEST_CAMERA = 13;
    private static final int REQUEST_GALLERY = 14;

    /**
     * Within this class, didUploadPhoto fires twice per upload: first with null files and only the
     * local sizes, then with the uploaded InputFile.
     */
    public interface ImageUpdaterDelegate {
        void didUploadPhoto(TLRPC.InputFile photo, TLRPC.InputFile video, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize emojiMarkup);

        void didUploadFailed();

        default void didStartUpload(boolean fromAvatarConstructor, boolean isVideo) {
        }

        default void onUploadProgressChanged(float progress) {
        }

        default boolean canFinishFragment() {
            return true;
        }

        default String getInitialSearchString() {
            return null;
        }

        default boolean supportsBulletin() {
            return false;
        }

        default PhotoViewer.PlaceProviderObject getCloseIntoObject() {
            return null;
        }
    }

    /**
     * Must be set by the owner before use; while it is null, every entry point returns without
     * doing anything.
     */
    public BaseFragment parentFragment;
    private ImageUpdaterDelegate delegate;
    /**
     * Absolute path of the file being uploaded. It serves as the in-progress flag and as the key
     * matched against upload notifications.
     */
    private String uploadingImage;
    /**
     * Captured when a result arrives, so observers are added and removed, and the upload
     * cancelled, on the same account.
     */
    private int uploadAccount;
    private TLRPC.PhotoSize bigPhoto;
    private TLRPC.PhotoSize smallPhoto;
    /**
     * While true, deliver queues delegate callbacks in pendingCallbacks instead of running them.
     */
    private boolean paused;
    private final ArrayList<Runnable> pendingCallbacks = new ArrayList<>();

    public ImageUpdater(boolean allowVideo, int type, boolean forceDarkTheme) {
    }

    public void setDelegate(ImageUpdaterDelegate delegate) {
        this.delegate = delegate;
    }

    public void setCanSelectVideo(boolean value) {
    }

    public boolean isUploadingImage() {
        return uploadingImage != null;
    }

    public void openMenu(boolean hasAvatar, Runnable onDeleteAvatar, DialogInterface.OnDismissListener onDismiss, int type) {
        if (parentFragment == null || parentFragment.getParentActivity() == null) {
            return;
        }
        ArrayList<CharSequence> items = new ArrayList<>();
        items.add("Choose from gallery");
        items.add("Take photo");
        if (hasAvatar) {
            items.add("Remove photo");
        }
        AlertDialog dialog = new AlertDialog.Builder(parentFragment.getParentActivity())
                .setItems(items.toArray(new CharSequence[0]), (d, which) -> {
                    // The position follows the items added above: 0 is gallery, 1 is camera, and
                    // 2, present only with hasAvatar, is remove.
                    if (which == 0) {
                        openGallery();
                    } else if (which == 1) {
                        openCamera();
                    } else if (onDeleteAvatar != null) {
                        onDeleteAvatar.run();
                    }
                })
                .create();
        parentFragment.showDialog(dialog, onDismiss);
    }

    public void openGallery() {
        if (parentFragment == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        parentFragment.startActivityForResult(intent, REQUEST_GALLERY);
    }

    private void openCamera() {
        if (parentFragment != null) {
            // With no output URI, the camera app returns only a small bitmap in the "data" extra,
            // which is what onActivityResult reads.
            parentFragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, an empty result or a cleared updater is ignored without notifying
        // the delegate.
        if (resultCode != Activity.RESULT_OK || data == null || parentFragment == null) {
            return;
        }
        uploadAccount = parentFragment.getCurrentAccount();
        if (requestCode == REQUEST_GALLERY && data.getData() != null) {
            Uri uri = data.getData();
            // Decoding the chosen image runs off the UI thread on the global background queue.
            Utilities.globalQueue.postRunnable(() -> processBitmap(ImageLoader.loadBitmap(null, uri, 800, 800, true)));
        } else if (requestCode == REQUEST_CAMERA && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            Utilities.globalQueue.postRunnable(() -> processBitmap(bitmap));
        }
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // the system picker and camera app run with their own permissions: nothing is asked here
    }

    /**
     * Runs on the background queue; all field and delegate access is moved back to the UI thread.
     */
    private void processBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // A failed decode is reported as an upload failure right away.
            AndroidUtilities.runOnUIThread(() -> deliver(() -> delegate.didUploadFailed()));
            return;
        }
        TLRPC.PhotoSize big = ImageLoader.scaleAndSaveImage(uploadAccount, bitmap, 800, "x", 87, new TLRPC.TL_fileLocationToBeDeprecated());
        TLRPC.PhotoSize small = ImageLoader.scaleAndSaveImage(uploadAccount, bitmap, 150, "s", 87, new TLRPC.TL_fileLocationToBeDeprecated());
        AndroidUtilities.runOnUIThread(() -> {
            // Checked on the UI thread because clear() may have run while the bitmap was being
            // scaled.
            if (parentFragment == null || big == null || small == null) {
                deliver(() -> delegate.didUploadFailed());
                return;
            }
            bigPhoto = big;
            smallPhoto = small;
            // The large saved copy's file is what gets uploaded.
            uploadingImage = FileLoader.getInstance(uploadAccount).getPathToAttach(big, true).getAbsolutePath();
            // Observers are registered before uploadFile starts, so even a quick completion
            // notification is caught.
            NotificationCenter.getInstance(uploadAccount).addObserver(this, NotificationCenter.fileUploaded);
            NotificationCenter.getInstance(uploadAccount).addObserver(this, NotificationCenter.fileUploadFailed);
            deliver(() -> {
                // The first report carries only the local sizes, so the delegate can show the new
                // photo before the upload ends.
                delegate.didUploadPhoto(null, null, 0, null, big, small, false, null);
                delegate.didStartUpload(false, false);
                delegate.onUploadProgressChanged(0);
            });
            FileLoader.getInstance(uploadAccount).uploadFile(uploadingImage, false, true, ConnectionsManager.FileTypePhoto);
        });
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // args[0] is the uploaded path; notifications for other files, or that arrive when nothing
        // is uploading, are ignored.
        if (uploadingImage == null || args.length == 0 || !uploadingImage.equals(args[0])) {
            return;
        }
        // Observers are removed and the flag cleared before delivering, so a repeat notification
        // for the same path is ignored.
        removeObservers();
        uploadingImage = null;
        if (id == NotificationCenter.fileUploaded) {
            TLRPC.InputFile file = (TLRPC.InputFile) args[1];
            // Local copies, so a queued callback uses this upload's sizes.
            TLRPC.PhotoSize big = bigPhoto;
            TLRPC.PhotoSize small = smallPhoto;
            deliver(() -> {
                delegate.onUploadProgressChanged(1f);
                delegate.didUploadPhoto(file, null, 0, null, big, small, false, null);
            });
        } else {
            deliver(() -> delegate.didUploadFailed());
        }
    }

    private void deliver(Runnable callback) {
        // With no delegate (never set, or removed by clear), the callback is dropped, including
        // replays from onResume.
        if (delegate == null) {
            return;
        }
        if (paused) {
            pendingCallbacks.add(callback);
        } else {
            callback.run();
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        // Works on a copy and empties the queue first, so callbacks re-queued by a pause during
        // the replay are kept for the next resume.
        ArrayList<Runnable> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (Runnable callback : callbacks) {
            deliver(callback);
        }
    }

    private void removeObservers() {
        // Uses uploadAccount, the account the observers were added on.
        NotificationCenter.getInstance(uploadAccount).removeObserver(this, NotificationCenter.fileUploaded);
        NotificationCenter.getInstance(uploadAccount).removeObserver(this, NotificationCenter.fileUploadFailed);
    }

    public void clear() {
        // Unregisters and cancels only when an upload is in progress. After that, queued callbacks
        // are discarded and no reference to the owner remains.
        if (uploadingImage != null) {
            removeObservers();
            FileLoader.getInstance(uploadAccount).cancelFileUpload(uploadingImage, false);
            uploadingImage = null;
        }
        pendingCallbacks.clear();
        delegate = null;
        parentFragment = null;
    }
}
