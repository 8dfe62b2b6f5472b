/*
 * Process-wide full-screen viewer that shows either one message's photo or an entry from a list of
 * picked media in a black fullscreen Dialog. A caller first binds an Activity (and optionally
 * theme resources) with setParentActivity, then calls openPhoto or openPhotoForSelect. Both go
 * through show, which closes any previous dialog and builds a fresh image view and bottom bar. In
 * select mode the bar offers rotate and send. Rotation writes an edited PNG and updates the entry
 * in place, and send hands the current index and any video info to the provider callback after
 * closing. All of this state lives on the single instance.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PhotoViewer {

    /**
     * Has no members here.
     */
    public static class PlaceProviderObject {
    }

    /**
     * Default provider used when a caller passes null: it allows captions and the send submenu,
     * forbids editing, and does nothing on send.
     */
    public static class EmptyPhotoViewerProvider {
        public boolean allowCaption() {
            return true;
        }

        public boolean allowSendingSubmenu() {
            return true;
        }

        public boolean canEdit(int index) {
            return false;
        }

        public void sendButtonPressed(int index, VideoEditedInfo videoEditedInfo, boolean notify, int scheduleDate, int ttl, boolean forceDocument) {
        }
    }

    /**
     * volatile so the double-checked locking in getInstance never exposes a partly built instance
     * to another thread.
     */
    private static volatile PhotoViewer Instance;

    private Activity parentActivity;
    private Theme.ResourcesProvider resourcesProvider;
    private Dialog dialog;
    private BackupImageView imageView;
    private EmptyPhotoViewerProvider provider;
    private ArrayList<Object> selectEntries;
    private int currentIndex;

    public static PhotoViewer getInstance() {
        PhotoViewer local = Instance;
        if (local == null) {
            synchronized (PhotoViewer.class) {
                local = Instance;
                if (local == null) {
                    Instance = local = new PhotoViewer();
                }
            }
        }
        return local;
    }

    /**
     * Switching to a different activity closes the open dialog, since that dialog was created with
     * the old activity. resourcesProvider is always reset to null here.
     */
    public void setParentActivity(Activity activity) {
        if (parentActivity != activity) {
            closePhoto();
        }
        parentActivity = activity;
        resourcesProvider = null;
    }

    public void setParentActivity(BaseFragment fragment) {
        setParentActivity(fragment, fragment.getResourceProvider());
    }

    /**
     * The order matters: the one-argument call clears resourcesProvider, so it must run before the
     * field is assigned.
     */
    public void setParentActivity(BaseFragment fragment, Theme.ResourcesProvider resourcesProvider) {
        setParentActivity(fragment.getParentActivity());
        this.resourcesProvider = resourcesProvider;
    }

    /**
     * Passing Integer.MAX_VALUE picks the largest available size. Documents use their largest
     * thumbnail, or the document itself when its MIME type starts with "image/". Returns false
     * when there is nothing to show or no usable activity. Shown without entries, so the bar has
     * only the close button.
     */
    public boolean openPhoto(MessageObject messageObject, long dialogId, int mergeDialogId, int topicId, EmptyPhotoViewerProvider provider, boolean fullScreenVideo) {
        TLRPC.MessageMedia media = messageObject == null ? null : MessageObject.getMedia(messageObject.messageOwner);
        ImageLocation location = null;
        if (media != null && media.photo != null) {
            TLRPC.PhotoSize size = FileLoader.getClosestPhotoSizeWithSize(media.photo.sizes, Integer.MAX_VALUE);
            location = ImageLocation.getForPhoto(size, media.photo);
        } else if (media != null && media.document != null) {
            TLRPC.PhotoSize thumb = FileLoader.getClosestPhotoSizeWithSize(media.document.thumbs, Integer.MAX_VALUE);
            location = thumb != null ? ImageLocation.getForDocument(thumb, media.document)
                    : media.document.mime_type != null && media.document.mime_type.startsWith("image/") ? ImageLocation.getForDocument(media.document) : null;
        }
        if (location == null || !show(provider, null, 0)) {
            return false;
        }
        imageView.setImage(location, null, null, messageObject);
        return true;
    }

    public void openPhotoForSelect(ArrayList<Object> photos, int index, int type, boolean documentsPicker, EmptyPhotoViewerProvider provider, BaseFragment chatActivity) {
        // Rejects a null list, an out-of-range index or a non-PhotoEntry item, because show and
        // showEntry cast the selected item to PhotoEntry.
        if (photos == null || index < 0 || index >= photos.size() || !(photos.get(index) instanceof MediaController.PhotoEntry)) {
            return;
        }
        if (show(provider, photos, index)) {
            showEntry();
        }
    }

    /**
     * Fails when there is no activity or it is finishing. The image fills the container except for
     * the bottom 56dp, which holds the button bar.
     */
    private boolean show(EmptyPhotoViewerProvider provider, ArrayList<Object> entries, int index) {
        if (parentActivity == null || parentActivity.isFinishing()) {
            return false;
        }
        closePhoto();
        this.provider = provider != null ? provider : new EmptyPhotoViewerProvider();
        selectEntries = entries;
        currentIndex = index;
        FrameLayout container = new FrameLayout(parentActivity);
        container.setBackgroundColor(Color.BLACK);
        imageView = new BackupImageView(parentActivity);
        imageView.setAspectFit(true);
        container.addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 0, 0, 56));
        LinearLayout bar = new LinearLayout(parentActivity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(bar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.BOTTOM));
        ImageView close = button(bar, R.drawable.ic_ab_back, 1f);
        close.setOnClickListener(v -> closePhoto());
        if (entries != null) {
            MediaController.PhotoEntry entry = (MediaController.PhotoEntry) entries.get(index);
            // Videos never get the rotate button, and photos get it only when the provider allows
            // editing that index.
            if (!entry.isVideo && this.provider.canEdit(index)) {
                button(bar, android.R.drawable.ic_menu_rotate, 1f).setOnClickListener(v -> rotate(entry));
            }
            ImageView send = button(bar, android.R.drawable.ic_menu_send, 0f);
            send.setColorFilter(Theme.getColor(Theme.key_chat_messageLinkIn, resourcesProvider));
            send.setOnClickListener(v -> send(true));
            // Returns false without consuming the press when the provider disallows the submenu.
            // Otherwise it sends with notify false.
            send.setOnLongClickListener(v -> {
                if (!this.provider.allowSendingSubmenu()) {
                    return false;
                }
                send(false);
                return true;
            });
        }
        dialog = new Dialog(parentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(container);
        // The identity check keeps a late dismiss of an older dialog from clearing the newer one.
        // closePhoto nulls the field before dismissing, so the image is not cleared twice.
        dialog.setOnDismissListener(d -> {
            if (dialog == d) {
                dialog = null;
                imageView.getImageReceiver().clearImage();
            }
        });
        dialog.show();
        return true;
    }

    /**
     * A positive weight gives width 0, so the button takes the remaining bar width with its icon
     * aligned left behind 16dp padding. Weight 0 gives a fixed 56dp square, which keeps send at
     * the right edge.
     */
    private ImageView button(LinearLayout bar, int resId, float weight) {
        ImageView button = new ImageView(parentActivity);
        button.setImageResource(resId);
        button.setScaleType(ImageView.ScaleType.CENTER);
        bar.addView(button, new LinearLayout.LayoutParams(weight > 0 ? 0 : AndroidUtilities.dp(56), AndroidUtilities.dp(56), weight));
        if (weight > 0) {
            button.setScaleType(ImageView.ScaleType.FIT_START);
            button.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));
        }
        return button;
    }

    private void showEntry() {
        // Videos show a representative frame taken with MediaMetadataRetriever, and failures are
        // only logged. Photos prefer the edited imagePath over the original path.
        MediaController.PhotoEntry entry = (MediaController.PhotoEntry) selectEntries.get(currentIndex);
        if (entry.isVideo) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(entry.path);
                imageView.setImageBitmap(retriever.getFrameAtTime());
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignore) {
                }
            }
        } else {
            imageView.setImage(TextUtils.isEmpty(entry.imagePath) ? entry.path : entry.imagePath, null, null);
        }
    }

    private void rotate(MediaController.PhotoEntry entry) {
        // Decodes the edited image when one exists, so repeated taps stack rotations. Returns
        // silently if decoding fails.
        Bitmap source = BitmapFactory.decodeFile(TextUtils.isEmpty(entry.imagePath) ? entry.path : entry.imagePath);
        if (source == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The cache file name is the current time plus "_edit.png". imagePath and the dimensions
        // change only after compress succeeds, so a failed write leaves the entry as it was.
        File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), System.currentTimeMillis() + "_edit.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            rotated.compress(Bitmap.CompressFormat.PNG, 100, out);
            entry.imagePath = file.getAbsolutePath();
            // Swaps width and height to match the 90-degree turn, for example 1080x1920 becomes
            // 1920x1080.
            int width = entry.width;
            entry.width = entry.height;
            entry.height = width;
            showEntry();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void send(boolean notify) {
        MediaController.PhotoEntry entry = (MediaController.PhotoEntry) selectEntries.get(currentIndex);
        VideoEditedInfo info = null;
        // For videos the entry's size is the default. Metadata overrides it only when both width
        // and height are present. A parse failure is logged and leaves the values set so far.
        if (entry.isVideo) {
            info = new VideoEditedInfo();
            info.resultWidth = entry.width;
            info.resultHeight = entry.height;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(entry.path);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Metadata duration is in milliseconds and is scaled to microseconds, so "2500"
                // becomes 2,500,000.
                info.originalDuration = duration != null ? Long.parseLong(duration) * 1000L : 0;
                if (width != null && height != null) {
                    info.resultWidth = Integer.parseInt(width);
                    info.resultHeight = Integer.parseInt(height);
                }
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignore) {
                }
            }
        }
        // The provider and index are read before the dialog closes, and the callback runs only
        // after dismissal. It receives scheduleDate 0, ttl 0 and forceDocument false.
        EmptyPhotoViewerProvider current = provider;
        int index = currentIndex;
        closePhoto();
        current.sendButtonPressed(index, info, notify, 0, 0, false);
    }

    /**
     * Nulling dialog before dismiss makes the dismiss listener's identity check fail, so the image
     * is cleared only here.
     */
    private void closePhoto() {
        if (dialog != null) {
            Dialog shown = dialog;
            dialog = null;
            imageView.getImageReceiver().clearImage();
            shown.dismiss();
        }
    }
}
