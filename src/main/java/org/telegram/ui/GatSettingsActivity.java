/*
 * Runs a settings screen with six pages: main menu, profile, notifications, font size, chat
 * background and add-method privacy. Most pages are drawn from image slices and text positions
 * read from JSON assets, with hand-built views as a fallback when no slices load. A state change
 * is shown by calling render(), which clears the content layout and rebuilds the current page from
 * fields such as currentPage, zodiacExpanded, nickname and the switch flags. Settings are loaded
 * and saved through sendBizRaw, which wraps a JSON action in a raw business-data request, and the
 * loading and saving flags gate edits through canEditSettings. A saved nickname is then pushed to
 * the account profile, while profile updates from NotificationCenter are deferred through
 * profileRefreshPending until no edit is in progress.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatNotificationSettings;
import org.telegram.messenger.GatProfileSettingsCache;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

public class GatSettingsActivity extends BaseFragment implements ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final int STATUS_OFFSET_DP = 66;
    /**
     * Request code used by openChatBackgroundImporter; onActivityResultFragment matches it to
     * import the picked image itself instead of forwarding the result to ImageUpdater.
     */
    private static final int REQUEST_CHAT_BACKGROUND = 915;
    private static final float FONT_SLIDER_KNOB_WIDTH_DP = 35f;
    private static final float FONT_SLIDER_TOUCH_LEFT_DP = 53f;
    /**
     * Slider geometry in design dp: the knob is 35 dp wide, the touch strip starts at 53 dp, and
     * the seven stop centers run from 67 to 302.67 about 39.33 dp apart. Each stop index lines up
     * one-to-one with an entry in FONT_SLIDER_VALUES.
     */
    private static final float[] FONT_SLIDER_STOP_CENTERS_DP = {67f, 106.33f, 145.67f, 185f, 224f, 263.33f, 302.67f};
    /**
     * One font size value per slider stop, in slider order; fontSizeToSliderIndex falls back to
     * index 3 when the stored size matches none of them.
     */
    private static final String[] FONT_SLIDER_VALUES = {
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern()
    };
    /**
     * Width in dp the layout was drawn for; updateScaleFactor divides the real screen width by it,
     * so a 411 dp wide screen gives a scaleFactor of about 1.096.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int BODY_SHIFT_DP = 17;
    private static final int BODY_SHIFT_THRESHOLD_DP = 100;
    /**
     * Asset coordinates are in source pixels three times the design dp; sourceDp divides by this,
     * so a source width of 1015 becomes about 338.3 dp before scaling.
     */
    private static final float SOURCE_TO_DP = 3f;
    /**
     * Page ids stored in currentPage. render picks a builder from them, and each page maps to
     * slice states, with the profile using state 2 or 3 depending on zodiacExpanded.
     */
    private static final int PAGE_MAIN = 0;
    private static final int PAGE_PROFILE = 1;
    private static final int PAGE_NOTIFY = 2;
    private static final int PAGE_FONT = 3;
    private static final int PAGE_BACKGROUND = 4;
    private static final int PAGE_ADD_METHOD = 5;

    private FrameLayout rootLayout;
    private FrameLayout content;
    private ScrollView profileScroll;
    private TextView profileLevelView;
    private TextView profileVipView;
    /**
     * Identity returned with the level; it is reset to null at each new request, and
     * updateProfileLevelBadge then uses the default user badge.
     */
    private GatIdentityBadge profileIdentityBadge;
    private String profileLevel = "";
    private boolean profileLevelRequested;
    /**
     * Token of the pending level request, 0 when none; tapping the level row retries only while it
     * is 0.
     */
    private int profileLevelRequestToken;
    /**
     * Bumped by every cancel and every new level request, so a late response or timeout whose
     * captured generation no longer matches is ignored.
     */
    private int profileLevelGeneration;
    private Runnable profileLevelTimeout;
    private ImageUpdater imageUpdater;
    private TextView fontPreviewText;
    private int currentPage = PAGE_MAIN;
    private boolean directBackgroundEntry;
    private boolean directProfileEntry;
    private boolean zodiacExpanded;
    /**
     * Notification and privacy switches sent in the saveAppSettings payload; the first three are
     * also applied to the device through GatNotificationSettings.
     */
    private boolean soundEnabled = true;
    private boolean vibrateEnabled;
    private boolean backgroundNotifyEnabled;
    private boolean forbidAddMe;
    private boolean allowPhone = true;
    private boolean allowId;
    /**
     * Screen width divided by the design width, set in createView; every design dp size and
     * position is multiplied by it.
     */
    private float scaleFactor = 1f;
    private String nickname = "";
    private String zodiac = "";
    private String region = "";
    /**
     * Start from fixed defaults; createView replaces both with the locally stored values before
     * the first render.
     */
    private String fontSize = StringDecoder.decode("").intern();
    private String chatBackground = StringDecoder.decode("").intern();
    /**
     * Avatar key from the server, mapped to a placeholder drawable by avatarResForKey and sent
     * back unchanged on each save.
     */
    private String avatarKey = "";
    /**
     * Set while a load is in flight; together with savingSettings and appSettingsLoaded it makes
     * canEditSettings refuse edits until a load has succeeded and nothing is being saved.
     */
    private boolean loadingSettings;
    private boolean savingSettings;
    private boolean appSettingsLoaded;
    /**
     * Set when a legacy local notification state was migrated, so the next successful foreground
     * load writes the migrated values to the server.
     */
    private boolean notificationSettingsNeedSave;
    /**
     * Token of the pending profile-name update, 0 when none; a nonzero value blocks edits and
     * further syncs.
     */
    private int nicknameSyncRequestToken;
    private Runnable nicknameSyncTimeout;
    /**
     * Token of the most recent settings request; onFragmentDestroy cancels the one stored here.
     */
    private int settingsRequestToken;
    /**
     * Last nickname the server confirmed in a profile update; a sync of the same nickname skips
     * the network call and only refreshes the cache.
     */
    private String confirmedNickname = "";
    /**
     * Set when a name or user update arrives, so refreshProfileIfIdle reloads settings once
     * nothing is being edited.
     */
    private boolean profileRefreshPending;
    /**
     * Counts incoming profile updates; a load records it at start and discards its answer if the
     * count changed meanwhile.
     */
    private int profileRevision;
    /**
     * Token of the profile-photo upload, 0 when idle; a nonzero value also counts as editing in
     * isProfileEditing.
     */
    private int avatarUploadRequest;
    /**
     * Locations of the locally generated avatar thumbnails, kept until the upload succeeds so
     * replaceAvatarCache can move their cached files to the server's names.
     */
    private TLRPC.FileLocation avatarSmall;
    private TLRPC.FileLocation avatarBig;

    /**
     * Receives the outcome of sendBizRaw: ok is the reply's success flag, error a message on
     * failure, and response the parsed JSON or null when the request or parsing failed.
     */
    private interface BizRawCallback {
        void onResult(boolean ok, String error, JSONObject response);
    }

    /**
     * Receives the trimmed, non-empty text accepted by showProfileTextEditor.
     */
    private interface ProfileTextCommitter {
        void commit(String value);
    }

    @Override
    public boolean canFinishFragment() {
        return ImageUpdater.ImageUpdaterDelegate.super.canFinishFragment();
    }

    /**
     * Resets per-view profile state because the view can be created again, then builds the root
     * and content layouts, reads local notification, font and background values, renders once and
     * starts the server load, whose answer re-renders later. The action bar is kept out of the
     * container since each page draws its own top bar.
     */
    @Override
    public View createView(Context context) {
        cancelProfileLevelRequest();
        profileLevelRequested = false;
        profileScroll = null;
        profileLevelView = null;
        profileVipView = null;
        actionBar.setAddToContainer(false);
        updateScaleFactor();

        rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(Color.WHITE);
        content = new FrameLayout(context);
        rootLayout.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));

        // Runs before the first render so a debug QA host can pick the starting page.
        applyDebugQaPage();
        applyLocalNotificationSettings();
        fontSize = GatChatAppearanceSettings.getFontSize(currentAccount);
        chatBackground = GatChatAppearanceSettings.getBackground(currentAccount);
        render(context);
        if (!useLocalPsdMock()) {
            loadAppSettings(context);
        }
        fragmentView = rootLayout;
        return fragmentView;
    }

    /**
     * Handles two events. A wallpaper change re-renders the background page. An updateInterfaces
     * batch naming the signed-in user bumps profileRevision and marks a refresh pending; a name
     * update is shown at once only when nothing is being edited, so a half-finished edit is not
     * overwritten, and the deferred reload catches up later.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.didSetNewWallpapper) {
            if (!isFinished && content != null && currentPage == PAGE_BACKGROUND && !useLocalPsdMock()) {
                render(content.getContext());
            }
            return;
        }
        // Events for other accounts, other ids, or arriving after the view is gone or in the mock
        // are ignored.
        if (account != currentAccount || id != NotificationCenter.updateInterfaces || isFinished
                || content == null || useLocalPsdMock()) {
            return;
        }
        long userId = UserConfig.getInstance(currentAccount).getClientUserId();
        // Updates arrive as a list in the second argument; any other shape only reaches the
        // idle-refresh check below.
        if (args.length > 1 && args[1] instanceof ArrayList) {
            for (Object item : (ArrayList) args[1]) {
                if (item instanceof TLRPC.TL_updateUserName
                        && ((TLRPC.TL_updateUserName) item).user_id == userId) {
                    TLRPC.TL_updateUserName update = (TLRPC.TL_updateUserName) item;
                    profileRevision++;
                    profileRefreshPending = true;
                    if (!isProfileEditing()) {
                        nickname = ContactsController.formatName(update.first_name, update.last_name);
                        render(content.getContext());
                    }
                } else if (item instanceof TLRPC.TL_updateUser
                        && ((TLRPC.TL_updateUser) item).user_id == userId) {
                    profileRevision++;
                    profileRefreshPending = true;
                }
            }
        }
        // Runs even when nothing matched, so a refresh left pending earlier can start now.
        refreshProfileIfIdle();
    }

    /**
     * The chat-background picker result is handled here; every other request code goes to
     * ImageUpdater, including the avatar chooser's.
     */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHAT_BACKGROUND) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return;
            }
            Uri uri = data.getData();
            Context context = fragmentView == null ? getParentActivity() : fragmentView.getContext();
            if (context == null) {
                return;
            }
            // Keeps read access to the picked document when the picker granted it; a failure is
            // ignored and the import below still runs.
            try {
                context.getContentResolver().takePersistableUriPermission(
                        uri, data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
            Context appContext = context;
            // The copy runs on the global queue off the UI thread; the grid re-render and the
            // preview of the new background are posted back to the UI thread, and a failure shows
            // a toast there.
            Utilities.globalQueue.postRunnable(() -> {
                try {
                    String background = GatChatAppearanceSettings.importCustomBackground(
                            appContext, currentAccount, uri);
                    AndroidUtilities.runOnUIThread(() -> {
                        if (content != null) {
                            render(appContext);
                        }
                        previewChatBackground(appContext, background);
                    });
                } catch (Exception e) {
                    FileLog.e(e);
                    AndroidUtilities.runOnUIThread(() -> Toast.makeText(appContext,
                            StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show());
                }
            });
            return;
        }
        if (imageUpdater != null) {
            imageUpdater.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * System back leaves the fragment only from the main page with the zodiac list closed;
     * elsewhere handleBack steps back within the screen and the event is consumed.
     */
    @Override
    public boolean onBackPressed(boolean canceled) {
        if (currentPage == PAGE_MAIN && !zodiacExpanded) {
            return super.onBackPressed(canceled);
        }
        handleBack(fragmentView.getContext());
        return false;
    }

    /**
     * An open dialog counts as editing in isProfileEditing, so the deferred refresh is retried,
     * posted to run after the dismissal has been processed.
     */
    @Override
    protected void onDialogDismiss(Dialog dialog) {
        super.onDialogDismiss(dialog);
        AndroidUtilities.runOnUIThread(this::refreshProfileIfIdle);
    }

    /**
     * Registers for per-account interface updates and global wallpaper changes; onFragmentDestroy
     * removes both observers.
     */
    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getGlobalInstance().addObserver(this,
                NotificationCenter.didSetNewWallpapper);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getGlobalInstance().removeObserver(this,
                NotificationCenter.didSetNewWallpapper);
        cancelProfileLevelRequest();
        clearNicknameSyncTimeout();
        if (nicknameSyncRequestToken != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(nicknameSyncRequestToken,
                    false);
            nicknameSyncRequestToken = 0;
        }
        if (settingsRequestToken != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(settingsRequestToken,
                    true);
            settingsRequestToken = 0;
        }
        if (avatarUploadRequest != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(avatarUploadRequest, true);
            avatarUploadRequest = 0;
        }
        if (imageUpdater != null) {
            imageUpdater.clear();
        }
        super.onFragmentDestroy();
    }

    /**
     * Drops any level request and clears profileLevelRequested so onResume can fetch the level
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelProfileLevelRequest();
        profileLevelRequested = false;
        if (imageUpdater != null) {
            imageUpdater.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions,
                                                   int[] grantResults) {
        if (imageUpdater != null) {
            imageUpdater.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    /**
     * Refreshes the background list, runs any deferred profile reload, requests the level badge
     * (loadProfileLevel only acts on the profile page) and hides the floating lock button on the
     * notify and add-method pages.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!useLocalPsdMock()) {
            GatChatAppearanceSettings.refreshBackgrounds(currentAccount);
        }
        refreshProfileIfIdle();
        loadProfileLevel();
        GatLockPasswordController.setFloatingLockButtonVisible(this, currentPage != PAGE_NOTIFY
                && currentPage != PAGE_ADD_METHOD);
        if (imageUpdater != null) {
            imageUpdater.onResume();
        }
    }

    @Override
    public void onUploadProgressChanged(float progress) {
    }

    @Override
    public void didStartUpload(boolean fromAvatarConstructor, boolean server) {
    }

    @Override
    public void didUploadFailed() {
        showModal(StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
    }

    /**
     * A call with no file, video or emoji markup only carries thumbnails, whose locations are kept
     * for replaceAvatarCache. Otherwise a profile-photo upload is built, with flag bits marking
     * the fields present: 1 file, 2 video, 4 video start time, 16 emoji markup, so a photo-only
     * upload sends flags 1.
     */
    @Override
    public void didUploadPhoto(TLRPC.InputFile file, TLRPC.InputFile video, double videoStartTs,
                               String videoPath, TLRPC.PhotoSize bigSize,
                               TLRPC.PhotoSize smallSize, boolean isVideo,
                               TLRPC.VideoSize emojiMarkup) {
        AndroidUtilities.runOnUIThread(() -> {
            if (file == null && video == null && emojiMarkup == null) {
                avatarSmall = smallSize == null ? null : smallSize.location;
                avatarBig = bigSize == null ? null : bigSize.location;
                return;
            }
            TLRPC.TL_photos_uploadProfilePhoto request =
                    new TLRPC.TL_photos_uploadProfilePhoto();
            if (file != null) {
                request.file = file;
                request.flags |= 1;
            }
            if (video != null) {
                request.video = video;
                request.flags |= 2;
                request.video_start_ts = videoStartTs;
                request.flags |= 4;
            }
            if (emojiMarkup != null) {
                request.video_emoji_markup = emojiMarkup;
                request.flags |= 16;
            }
            // The response is handled on the UI thread because handleAvatarUploadResult touches
            // views and fragment fields.
            avatarUploadRequest = ConnectionsManager.getInstance(currentAccount).sendRequest(
                    request, (response, error) -> AndroidUtilities.runOnUIThread(() ->
                            handleAvatarUploadResult(response, error)));
        });
    }

    @Override
    public PhotoViewer.PlaceProviderObject getCloseIntoObject() {
        return ImageUpdater.ImageUpdaterDelegate.super.getCloseIntoObject();
    }

    @Override
    public String getInitialSearchString() {
        return ImageUpdater.ImageUpdaterDelegate.super.getInitialSearchString();
    }

    /**
     * Disabled on the font page so horizontal drags move the slider instead of swiping the
     * fragment away.
     */
    @Override
    public boolean isSwipeBackEnabled(MotionEvent event) {
        if (currentPage == PAGE_FONT) {
            return false;
        }
        return super.isSwipeBackEnabled(event);
    }

    @Override
    public boolean supportsBulletin() {
        return ImageUpdater.ImageUpdaterDelegate.super.supportsBulletin();
    }

    @Override
    public String toString() {
        return StringDecoder.decode("").intern();
    }

    /**
     * Called before presenting to open straight on the background page; back from that page then
     * closes the fragment, as handleBack checks directBackgroundEntry.
     */
    public GatSettingsActivity openBackgroundDirectly() {
        directBackgroundEntry = true;
        currentPage = PAGE_BACKGROUND;
        return this;
    }

    /**
     * Opens straight on the profile page with the zodiac list closed; back from the profile then
     * closes the fragment instead of returning to the main page.
     */
    public GatSettingsActivity openProfileDirectly() {
        directProfileEntry = true;
        currentPage = PAGE_PROFILE;
        zodiacExpanded = false;
        return this;
    }

    /**
     * Puts an invisible tap area over the back arrow of the sliced top bar, 170 by 166 source
     * pixels at (0, 195), about 57 by 55 dp.
     */
    private void addBackHitZone(Context context, int page) {
        addClickZonePx(context, 0, 195, 170, 166, view -> handleBack(context));
    }

    /**
     * Lays tiles in three columns 120 dp apart and rows 218 dp apart. Example: index 4 gives
     * column 1 and row 1, so tileLeft 120 and a title at y 236, with the preview 35 dp lower and
     * the radio 187 dp lower. A tap previews the background; a long press deletes a custom one and
     * only shows a toast for built-ins.
     */
    private void addChatBackgroundTile(Context context, FrameLayout parent, String key,
                                       String name, int index) {
        int column = index % 3;
        int row = index / 3;
        int tileLeft = column * 120;
        int textY = row * 218 + 18;
        TextView title = text(context, name, 15, Color.BLACK, true);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        addView(parent, title, 97, 28, tileLeft + 19, textY);

        FrameLayout previewFrame = new FrameLayout(context);
        previewFrame.setBackground(roundRect(Color.WHITE, 3, 0xff8a8a8a, 1));
        addView(parent, previewFrame, 97, 143, tileLeft + 19, textY + 35);
        ImageView preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setImageDrawable(GatChatAppearanceSettings.getBackgroundDrawable(context,
                currentAccount, key));
        previewFrame.addView(preview, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT, Gravity.CENTER, 2, 2, 2, 2));

        // The selected tile gets a filled blue circle with a white ring, others a light grey
        // circle with a blue ring.
        boolean selected = TextUtils.equals(chatBackground, key);
        View radio = new View(context);
        radio.setBackground(roundRect(selected ? 0xff4ca1f2 : 0xfff4f4f4, 11,
                selected ? Color.WHITE : 0xff4ca1f2, 2));
        addView(parent, radio, 22, 22, tileLeft + 57, textY + 187);

        View tap = new View(context);
        tap.setClickable(true);
        tap.setLongClickable(true);
        tap.setOnClickListener(view -> previewChatBackground(context, key));
        tap.setOnLongClickListener(view -> {
            if (GatChatAppearanceSettings.isBuiltInBackground(key)) {
                Toast.makeText(context, StringDecoder.decode("").intern(),
                        Toast.LENGTH_SHORT).show();
            } else {
                confirmDeleteChatBackground(context, key);
            }
            return true;
        });
        // The transparent tap view is added last so it lies over the title, preview and radio and
        // receives the touches.
        addView(parent, tap, 105, 213, tileLeft + 15, textY);
    }

    /**
     * Adds a transparent clickable view at source-pixel coordinates, converted to dp and then
     * scaled; for example a width of 1015 becomes 338.3 dp, rounded to 338 at scale 1. Zones added
     * after the slices lie above them.
     */
    private void addClickZonePx(Context context, double left, double top, double width,
                                double height, View.OnClickListener listener) {
        View zone = new View(context);
        zone.setBackgroundColor(Color.TRANSPARENT);
        zone.setClickable(true);
        zone.setOnClickListener(listener);
        content.addView(zone, LayoutHelper.createFrame(Math.round(sourceDp(width) * scaleFactor),
                sourceDp(height) * scaleFactor, Gravity.TOP | Gravity.LEFT,
                sourceDp(left) * scaleFactor, sourceDp(top) * scaleFactor, 0, 0));
    }

    /**
     * Draws the signed-in user's photo as a round image at design-dp coordinates, with a radius of
     * half the width and at least 1; with no known user nothing is added and the placeholder drawn
     * beneath stays visible.
     */
    private void addCurrentUserAvatar(FrameLayout parent, Context context, float left, float top,
                                      float width, float height) {
        TLRPC.User user = currentUser();
        if (user == null) {
            return;
        }
        BackupImageView avatar = new BackupImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(Math.max(1, Math.round(width / 2f))));
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setTextSize(AndroidUtilities.dp(24));
        drawable.setInfo(currentAccount, user);
        avatar.setForUserOrChat(user, drawable);
        parent.addView(avatar, LayoutHelper.createFrame(scaleDp(width), scaleDp(height),
                Gravity.TOP | Gravity.LEFT, scaleDp(left), scaleDp(top), 0, 0));
    }

    /**
     * Same as addCurrentUserAvatar but takes source pixels, each divided by 3 first.
     */
    private void addCurrentUserAvatarPx(FrameLayout parent, Context context, double left,
                                        double top, double width, double height) {
        addCurrentUserAvatar(parent, context,
                sourceDp((float) left), sourceDp((float) top), sourceDp((float) width),
                sourceDp((float) height));
    }

    private void addFallbackText(Context context, String value, int size, int color,
                                 boolean strong, int left, int top, int width, int height,
                                 int gravity) {
        TextView view = text(context, value, size, color, strong);
        view.setGravity(gravity);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, view, width, height, left, top);
    }

    /**
     * Draws the centered intro text of the font page across the full design width, up to two
     * lines, bold unless fontStyle equals one fixed style name. Height is raised to at least 72 dp
     * while keeping the source box's center: a source height of 120 px (40 dp) becomes 72 dp with
     * the top moved up 16 dp.
     */
    private void addFontIntroText(Context context, String value, double centerYValue,
                                  double sourceHeight, double sourceSize, String fontStyle,
                                  String color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(parseColor(color, Color.BLACK));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                scaleFloat((float) sourceSize / SOURCE_TO_DP));
        view.setSingleLine(false);
        view.setMaxLines(2);
        view.setLineSpacing(toPixels(5), 1f);
        if (!StringDecoder.decode("").intern().equals(fontStyle)) {
            view.setTypeface(AndroidUtilities.bold());
        }

        float baseHeight = sourceDp(sourceHeight);
        float height = Math.max(baseHeight, 72f);
        float top = sourceDp(centerYValue) - (height - baseHeight) / 2f;
        content.addView(view, LayoutHelper.createFrame(Math.round(DESIGN_WIDTH_DP * scaleFactor),
                height * scaleFactor, Gravity.TOP | Gravity.LEFT, 0, top * scaleFactor, 0, 0));
    }

    /**
     * Puts a 280 by 54 dp touch strip over the slider. Down asks the parents not to intercept so a
     * scroll or swipe does not steal the drag; down and move only move the knob and preview, up
     * also saves the size, and cancel puts the knob and preview back to the saved fontSize.
     */
    private void addFontSliderTouchLayer(Context context, ImageView knob) {
        View touch = new View(context);
        touch.setClickable(true);
        touch.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    updateFontSliderFromTouch(context, knob, event, false);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    updateFontSliderFromTouch(context, knob, event, false);
                    return true;
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    updateFontSliderFromTouch(context, knob, event, true);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    setFontSliderKnobCenter(knob, fontSizeToSliderCenterDp());
                    updateFontPreview(fontSize);
                    return true;
                default:
                    return false;
            }
        });
        addView(content, touch, 280, 54, Math.round(FONT_SLIDER_TOUCH_LEFT_DP), 374);
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int width,
                               int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        addView(parent, view, width, height, left, top);
        return view;
    }

    /**
     * Returns null without adding anything when the resource id is 0, which resId gives for a name
     * with no drawable; otherwise places the image at source-pixel coordinates like
     * addClickZonePx.
     */
    private ImageView addImagePx(FrameLayout parent, Context context, int resId, double left,
                                 double top, double width, double height,
                                 ImageView.ScaleType scaleType) {
        if (resId == 0) {
            return null;
        }
        ImageView view = cutImage(context, resId, scaleType);
        parent.addView(view, LayoutHelper.createFrame(Math.round(sourceDp(width) * scaleFactor),
                sourceDp(height) * scaleFactor, Gravity.TOP | Gravity.LEFT,
                sourceDp(left) * scaleFactor, sourceDp(top) * scaleFactor, 0, 0));
        return view;
    }

    /**
     * Builds one fallback main-menu row; a tap switches to its page, closes the zodiac list and
     * re-renders.
     */
    private void addMainRow(Context context, int top, int iconRes, int iconWidth, int iconHeight,
                            String title, int page) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(view -> {
            currentPage = page;
            zodiacExpanded = false;
            render(context);
        });
        addView(content, row, 317, 61, 30, top);
        row.addView(cutImage(context, R.drawable.im_settings_row_bg,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        row.addView(cutImage(context, iconRes, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(iconWidth, iconHeight, Gravity.CENTER_VERTICAL | Gravity.LEFT,
                        20, 0, 0, 0));
        TextView label = text(context, title, 20, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setSingleLine();
        row.addView(label, LayoutHelper.createFrame(180, LayoutHelper.MATCH_PARENT,
                Gravity.TOP | Gravity.LEFT, 75, 0, 0, 0));
        row.addView(cutImage(context, R.drawable.im_settings_row_arrow,
                ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(16, 20,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 28, 0));
    }

    /**
     * Tap zone over a sliced main-menu row that switches the page the same way addMainRow does.
     */
    private void addNavigationHitZonePx(Context context, double left, double top, double width,
                                        double height, int page) {
        addClickZonePx(context, left, top, width, height, view -> {
            currentPage = page;
            zodiacExpanded = false;
            render(context);
        });
    }

    /**
     * Row that opens the standard notification settings screen of the given type for the current
     * account.
     */
    private void addNotificationOptionsRow(Context context, String title, int type, int top) {
        FrameLayout row = new FrameLayout(context);
        addView(content, row, 338, 48, 18, top);
        row.addView(cutImage(context, R.drawable.im_settings_sub_row_bg,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        TextView label = text(context, title, 19, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(label, LayoutHelper.createFrame(270, LayoutHelper.MATCH_PARENT,
                Gravity.LEFT, 10, 0, 0, 0));
        row.addView(cutImage(context, R.drawable.im_settings_row_arrow,
                ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(12, 16,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 18, 0));
        row.setContentDescription(title);
        row.setOnClickListener(view -> {
            NotificationsCustomSettingsActivity settings = new NotificationsCustomSettingsActivity(
                    type, null, null, true);
            settings.setCurrentAccount(currentAccount);
            presentFragment(settings);
        });
    }

    /**
     * Draws the nickname or region value right-aligned in a fixed source-pixel span so the user's
     * text takes the place of sample text. The nickname slot runs from 595 to 920 px (about 108 dp
     * wide), the other from 540 to 1002 px (154 dp). Empty values draw nothing.
     */
    private void addProfileDynamicValueTextPx(Context context, String slotId, String value,
                                              double centerYValue, double sourceHeight,
                                              double sourceSize, String fontStyle,
                                              String color) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        boolean nickname = StringDecoder.decode("").intern().equals(slotId);
        double right = nickname ? 920 : 1002;
        double left = nickname ? 595 : 540;
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(parseColor(color, Color.BLACK));
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        float fontSize = (float) sourceSize / SOURCE_TO_DP;
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(fontSize));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (!StringDecoder.decode("").intern().equals(fontStyle)) {
            view.setTypeface(AndroidUtilities.bold());
        }
        // Height is at least 1.45 times the font size and stays centered on the source box: a
        // source size of 48 gives 16 dp text and a 23.2 dp minimum, so a 60 px (20 dp) box grows
        // to 23.2 dp and its top moves up 1.6 dp.
        float height = Math.max(sourceDp(sourceHeight), fontSize * 1.45f);
        float top = sourceDp(centerYValue) - (height - sourceDp(sourceHeight)) / 2f;
        content.addView(view, LayoutHelper.createFrame(
                Math.round(sourceDp(right - left) * scaleFactor),
                height * scaleFactor, Gravity.TOP | Gravity.LEFT,
                sourceDp(left) * scaleFactor, top * scaleFactor, 0, 0));
    }

    /**
     * Makes room for a level row on the profile page. Each existing child whose top is at or below
     * 356.67 scaled dp moves down 58.33 dp (175 source px), and the panel image starting at the
     * filter top grows by the same amount. Then the row image, a label and two badge views are
     * added; updateProfileLevelBadge sizes and places the badges.
     */
    private void addProfileLevelRow(Context context, boolean sliceStateDrawn) {
        int profileVipShiftPx = AndroidUtilities.dp(scaleFloat(58.333332f));
        int adminTopPx = AndroidUtilities.dp(scaleFloat(356.66666f));
        int landscapeTopPx = AndroidUtilities.dp(scaleFloat(265.66666f));
        int profileFilterTopPx = AndroidUtilities.dp(scaleFloat(150f));
        // The panel starts at 265.67 dp when the sliced layout was drawn and at 150 dp in the
        // fallback; the 1 px tolerance absorbs rounding.
        int filterTopPx = sliceStateDrawn ? landscapeTopPx : profileFilterTopPx;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            if (params.topMargin >= adminTopPx) {
                params.topMargin += profileVipShiftPx;
            } else if (child instanceof ImageView
                    && Math.abs(params.topMargin - filterTopPx) <= 1) {
                params.height += profileVipShiftPx;
            }
            child.setLayoutParams(params);
        }
        // Source y 1070 is 356.67 dp, the same top as the shift threshold; the row is added after
        // the shift, so it stays in the gap the shift opened.
        ImageView view = addImagePx(content, context, R.drawable.im_settings_s2_007,
                54, 1070, 1015, 144, ImageView.ScaleType.FIT_XY);
        view.setContentDescription(StringDecoder.decode("").intern());
        // Tapping retries only when no request is in flight; clearing profileLevelRequested lets
        // loadProfileLevel pass its guard.
        view.setOnClickListener(current -> {
            if (profileLevelRequestToken == 0) {
                profileLevelRequested = false;
                loadProfileLevel();
            }
        });
        TextView label = text(context, StringDecoder.decode("").intern(), 16,
                Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        content.addView(label, LayoutHelper.createFrame(scaleFloat(90), scaleFloat(48),
                Gravity.TOP | Gravity.LEFT, scaleFloat(27), scaleFloat(356.66666f), 0, 0));
        // Both badge views start empty at the same spot; updateProfileLevelBadge moves them apart
        // when both are shown.
        profileLevelView = text(context, "", 14, Color.BLACK, true);
        profileLevelView.setGravity(Gravity.CENTER);
        profileLevelView.setSingleLine(true);
        profileLevelView.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(profileLevelView, LayoutHelper.createFrame(scaleFloat(48), scaleFloat(20),
                Gravity.TOP | Gravity.LEFT, scaleFloat(287), scaleFloat(370.66666f), 0, 0));
        profileVipView = text(context, "", 14, Color.BLACK, true);
        profileVipView.setGravity(Gravity.CENTER);
        profileVipView.setSingleLine(true);
        profileVipView.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(profileVipView, LayoutHelper.createFrame(scaleFloat(48), scaleFloat(20),
                Gravity.TOP | Gravity.LEFT, scaleFloat(287), scaleFloat(370.66666f), 0, 0));
        updateProfileLevelBadge();
    }

    /**
     * Fallback profile row. Only the zodiac row is clickable, toggling the list; other rows show
     * the value right-aligned, with 54 dp right margin instead of 15 to leave room for the edit
     * icon when editable. The zodiac cell and icon move 7 dp right while the list is open.
     */
    private void addProfileRow(Context context, int top, String title, String value, boolean editable,
                               boolean zodiacRow) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(zodiacRow);
        row.setOnClickListener(view -> {
            if (zodiacRow) {
                zodiacExpanded = !zodiacExpanded;
                render(context);
            }
        });
        addView(content, row, 338, 51, 18, top);
        row.addView(cutImage(context, R.drawable.im_settings_profile_row_bg,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        TextView label = text(context, title, 18, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.addView(label, LayoutHelper.createFrame(100, LayoutHelper.MATCH_PARENT,
                Gravity.TOP | Gravity.LEFT, 10, 0, 0, 0));

        if (zodiacRow) {
            int x = zodiacExpanded ? 252 : 245;
            int sx = zodiacExpanded ? 260 : 253;
            addImage(row, context, R.drawable.im_settings_zodiac_cell, 40, 36, x, 3,
                    ImageView.ScaleType.FIT_XY);
            addImage(row, context, zodiacIconRes(zodiac), 25, 26, sx, 8,
                    ImageView.ScaleType.FIT_CENTER);
            if (zodiacExpanded) {
                addImage(row, context, R.drawable.im_settings_zodiac_arrow_down, 18, 14, 303, 16,
                        ImageView.ScaleType.FIT_CENTER);
            } else {
                addImage(row, context, R.drawable.im_settings_zodiac_arrow_right, 14, 18, 299, 14,
                        ImageView.ScaleType.FIT_CENTER);
            }
        } else {
            TextView valueView = text(context, value, 18, Color.BLACK, true);
            valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            valueView.setSingleLine();
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(valueView, LayoutHelper.createFrame(150, LayoutHelper.MATCH_PARENT,
                    Gravity.TOP | Gravity.RIGHT, 0, 0, editable ? 54 : 15, 0));
            if (editable) {
                row.addView(cutImage(context, R.drawable.im_settings_edit_icon,
                        ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(22, 22,
                                Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 17, 0));
            }
        }
    }

    /**
     * Fallback switch row built from on/off images; the knob sits at x 37 when on and 8 when off
     * inside a 66 dp group. The row takes the click, and a change shows only after render rebuilds
     * the row.
     */
    private void addSwitchRow(Context context, String title, int left, int top, boolean checked,
                              View.OnClickListener click) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setOnClickListener(click);
        addView(content, row, 338, 48, left, top);
        row.addView(cutImage(context, R.drawable.im_settings_sub_row_bg,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        TextView label = text(context, title, 19, Color.BLACK, true);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        label.setSingleLine();
        row.addView(label, LayoutHelper.createFrame(210, LayoutHelper.MATCH_PARENT,
                Gravity.TOP | Gravity.LEFT, 10, 0, 0, 0));
        FrameLayout switchGroup = new FrameLayout(context);
        row.addView(switchGroup, LayoutHelper.createFrame(66, 37,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 11, 0));
        switchGroup.addView(cutImage(context,
                checked ? R.drawable.im_settings_switch_on : R.drawable.im_settings_switch_off,
                ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
        switchGroup.addView(cutImage(context,
                checked ? R.drawable.im_settings_switch_knob_on
                        : R.drawable.im_settings_switch_knob_off,
                ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(22, 22,
                Gravity.LEFT | Gravity.TOP, checked ? 37 : 8, 7, 0, 0));
    }

    /**
     * Places one text-map entry. On the font page a text containing a fixed marker goes to
     * addFontIntroText, and the live profile's nickname and region go to
     * addProfileDynamicValueTextPx. Other texts are single-line and ellipsized unless they contain
     * a line-break marker, in which case they wrap with 2 dp extra line spacing.
     */
    private void addTextPx(Context context, int state, String slotId, String value,
                           double left, double top, double width, double height,
                           double sourceSize, String fontStyle, String color) {
        if (state == 5 && value.contains(
                StringDecoder.decode("").intern())) {
            addFontIntroText(context, value, top, height, sourceSize, fontStyle, color);
            return;
        }
        if (isProfileDynamicValueText(state, slotId)) {
            addProfileDynamicValueTextPx(context, slotId, value, top, height, sourceSize,
                    fontStyle, color);
            return;
        }
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(parseColor(color, Color.BLACK));
        view.setIncludeFontPadding(false);
        view.setGravity(textGravity(value));
        final float sp = (float) sourceSize / SOURCE_TO_DP;
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sp));
        String lineBreak = StringDecoder.decode("").intern();
        view.setSingleLine(!value.contains(lineBreak));
        if (value.contains(lineBreak)) {
            view.setLineSpacing(toPixels(2), 1f);
        } else {
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (!StringDecoder.decode("").intern().equals(fontStyle)) {
            view.setTypeface(AndroidUtilities.bold());
        }
        // Height and top follow the same centered minimum as addProfileDynamicValueTextPx; width
        // gets the slack from dynamicTextExtraWidth, so a three-character text in a 90 px (30 dp)
        // box is 38 dp wide.
        float baseHeight = Math.max(sourceDp(height), sp * 1.45f);
        float baseTop = sourceDp(top) - (baseHeight - sourceDp(height)) / 2f;
        float baseWidth = sourceDp(width) + dynamicTextExtraWidth(value);
        content.addView(view, LayoutHelper.createFrame(
                Math.round(baseWidth * scaleFactor), baseHeight * scaleFactor,
                Gravity.TOP | Gravity.LEFT, sourceDp(left) * scaleFactor,
                baseTop * scaleFactor, 0, 0));
    }

    /**
     * Adds a child at design-dp coordinates, each scaled by scaleFactor; negative values pass
     * through scaleDp unscaled, so LayoutHelper's MATCH_PARENT and WRAP_CONTENT constants keep
     * their meaning.
     */
    private void addView(FrameLayout parent, View child, int width, int height, int x, int y) {
        parent.addView(child, LayoutHelper.createFrame(scaleDp(width), scaleDp(height),
                Gravity.TOP | Gravity.LEFT, scaleDp(x), scaleDp(y), 0, 0));
    }

    /**
     * Adds eleven tap zones down the open zodiac list, 103 source px apart from 1032 px plus the
     * state 3 offset of 195, so the first begins at 1227 px (409 dp). Each zone checks that
     * editing is allowed, stores its value, closes the list, re-renders and saves outside the
     * mock.
     */
    private void addZodiacChoiceZones(Context context) {
        String[] values = {
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern()
        };
        int start = (int) stateYOffsetPx(3) + 1032;
        for (int i = 0; i < values.length; i++) {
            String item = values[i];
            addClickZonePx(context, 927, start + i * 103, 130, 103, view -> {
                if (!canEditProfile(context)) {
                    return;
                }
                zodiac = item;
                zodiacExpanded = false;
                render(context);
                if (!useLocalPsdMock()) {
                    saveAppSettings(context);
                }
            });
        }
    }

    /**
     * Copies a server settings object into the fields; in the mock it does nothing. String values
     * use safeString, so missing or empty values keep the current one, and the nickname falls back
     * to the account name when the server value is not meaningful. Region changes only when its
     * key is present, so an empty string can clear it. Font size and background are merged with
     * local state and saved locally.
     */
    private void applyAppSettings(JSONObject object) {
        if (useLocalPsdMock()) {
            return;
        }
        avatarKey = safeString(object,
                StringDecoder.decode("").intern(), avatarKey);
        String remoteNickname = object.optString(
                StringDecoder.decode("").intern(), "").trim();
        if (isMeaningfulProfileNickname(remoteNickname)) {
            nickname = remoteNickname;
        } else {
            String fallback = currentUserNickname();
            if (!TextUtils.isEmpty(fallback)) {
                nickname = fallback;
            }
        }
        zodiac = safeString(object, StringDecoder.decode("").intern(), zodiac);
        String remoteRegionKey = StringDecoder.decode("").intern();
        if (object.has(remoteRegionKey)) {
            region = object.optString(remoteRegionKey, "").trim();
        }
        fontSize = GatChatAppearanceSettings.mergeServerFontSize(currentAccount,
                safeString(object, StringDecoder.decode("").intern(), fontSize));
        chatBackground = GatChatAppearanceSettings.mergeServerBackground(currentAccount,
                safeString(object, StringDecoder.decode("").intern(), chatBackground));
        // These three booleans are replaced right after by applyNotificationSettings, which sets
        // them in every branch.
        soundEnabled = object.optBoolean(StringDecoder.decode("").intern(), soundEnabled);
        vibrateEnabled = object.optBoolean(StringDecoder.decode("").intern(), vibrateEnabled);
        backgroundNotifyEnabled = object.optBoolean(
                StringDecoder.decode("").intern(), backgroundNotifyEnabled);
        forbidAddMe = object.optBoolean(
                StringDecoder.decode("").intern(), forbidAddMe);
        allowPhone = object.optBoolean(
                StringDecoder.decode("").intern(), allowPhone);
        allowId = object.optBoolean(StringDecoder.decode("").intern(), allowId);
        applyNotificationSettings(object);
        // Blank values after merging get fixed defaults so the save below and the pages always
        // have a value.
        if (TextUtils.isEmpty(zodiac)) {
            zodiac = StringDecoder.decode("").intern();
        }
        if (TextUtils.isEmpty(fontSize)) {
            fontSize = StringDecoder.decode("").intern();
        }
        if (TextUtils.isEmpty(chatBackground)) {
            chatBackground = StringDecoder.decode("").intern();
        }
        GatChatAppearanceSettings.save(currentAccount, fontSize, chatBackground);
    }

    /**
     * Only in debug builds hosted by GatQaHostActivity: reads a page name from shared preferences
     * and opens that page, one name opening the profile with the zodiac list open. Unknown names
     * keep the current page.
     */
    private void applyDebugQaPage() {
        if (!BuildVars.DEBUG_VERSION || !(getParentActivity() instanceof GatQaHostActivity)) {
            return;
        }
        SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder.decode("").intern(), Activity.MODE_PRIVATE);
        String pageName = prefs.getString(StringDecoder.decode("").intern(), "");
        zodiacExpanded = false;
        if (StringDecoder.decode("").intern().equals(pageName)) {
            currentPage = PAGE_PROFILE;
        } else if (StringDecoder.decode("").intern().equals(pageName)) {
            currentPage = PAGE_PROFILE;
            zodiacExpanded = true;
        } else if (StringDecoder.decode("").intern().equals(pageName)) {
            currentPage = PAGE_NOTIFY;
        } else if (StringDecoder.decode("").intern().equals(pageName)) {
            currentPage = PAGE_FONT;
        } else if (StringDecoder.decode("").intern().equals(pageName)) {
            currentPage = PAGE_BACKGROUND;
        } else if (StringDecoder.decode("").intern().equals(pageName)) {
            currentPage = PAGE_ADD_METHOD;
        }
    }

    /**
     * Reads the three locally stored notification switches.
     */
    private void applyLocalNotificationSettings() {
        soundEnabled = GatNotificationSettings.isSoundEnabled(currentAccount);
        vibrateEnabled = GatNotificationSettings.isVibrateEnabled(currentAccount);
        backgroundNotifyEnabled = GatNotificationSettings.isBackgroundNotifyEnabled(currentAccount);
    }

    /**
     * Applies the three notification switches to the device through GatNotificationSettings.
     */
    private void applyNativeNotificationSettings() {
        GatNotificationSettings.apply(currentAccount, soundEnabled, vibrateEnabled,
                backgroundNotifyEnabled);
    }

    /**
     * Local notification state wins over the server when it exists. A legacy all-enabled state is
     * migrated to sound on with vibrate and background off, applied, and flagged for a server
     * save; otherwise the local values are read back. Without local state the server values are
     * used, defaulting to sound on and the other two off, and applied.
     */
    private void applyNotificationSettings(JSONObject object) {
        if (GatNotificationSettings.hasLocalState(currentAccount)) {
            if (GatNotificationSettings.shouldMigrateLegacyAllEnabled(currentAccount)) {
                soundEnabled = true;
                vibrateEnabled = false;
                backgroundNotifyEnabled = false;
                applyNativeNotificationSettings();
                notificationSettingsNeedSave = true;
            } else {
                applyLocalNotificationSettings();
            }
            return;
        }
        soundEnabled = optBoolean(object,
                StringDecoder.decode("").intern(), true);
        vibrateEnabled = optBoolean(object,
                StringDecoder.decode("").intern(), false);
        backgroundNotifyEnabled = optBoolean(object,
                StringDecoder.decode("").intern(), false);
        applyNativeNotificationSettings();
    }

    /**
     * Maps an avatar key, trimmed and lower-cased with Locale.US, to a drawable: any of three
     * fixed keys gives im_friends_avatar_2, and every other key, including null and empty, gets
     * the state's default avatar.
     */
    private int avatarResForKey(int state, String key) {
        String value = key == null ? "" : key.trim().toLowerCase(Locale.US);
        if (StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_friends_avatar_2;
        }
        if (StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || TextUtils.isEmpty(value)) {
            return defaultProfileAvatarRes(state);
        }
        return defaultProfileAvatarRes(state);
    }

    /**
     * Draws slice state 7 and overlays tap zones on its three switch rows at source y 567, 742 and
     * 933; each flips one privacy flag through toggleSetting.
     */
    private void buildAddMethod(Context context) {
        drawSliceState(context, 7);
        addBackHitZone(context, 7);
        addClickZonePx(context, 55, 567, 1015, 144, view -> toggleSetting(context,
                () -> forbidAddMe = !forbidAddMe));
        addClickZonePx(context, 55, 742, 1015, 144, view -> toggleSetting(context,
                () -> allowPhone = !allowPhone));
        addClickZonePx(context, 55, 933, 1015, 144, view -> toggleSetting(context,
                () -> allowId = !allowId));
    }

    /**
     * The background page is built from views rather than slices: a top bar with an import button,
     * then a scrolling grid starting 121 dp down. Tiles whose name equals a fixed custom label get
     * a running number, 1, 2 and so on, in list order.
     */
    private void buildChatBackground(Context context) {
        if (!useLocalPsdMock()) {
            GatChatAppearanceSettings.refreshBackgrounds(currentAccount);
        }
        content.setBackgroundColor(0xffc8edff);
        buildTopBar(context, StringDecoder.decode("").intern(), true);
        ArrayList<String> values = GatChatAppearanceSettings.getAvailableBackgrounds(currentAccount);
        // Rows are the count divided by three rounded up, at least 1; seven backgrounds give 3
        // rows and a grid height of 3 × 218 + 24 = 678 dp.
        int rows = Math.max(1, (values.size() + 2) / 3);
        int gridHeight = rows * 218 + 24;
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        content.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, scaleDp(121), 0, 0));
        FrameLayout grid = new FrameLayout(context);
        grid.setBackgroundColor(0xffc8edff);
        // FrameLayout.LayoutParams takes pixels, unlike LayoutHelper, so the scaled height is
        // converted with AndroidUtilities.dp.
        scroll.addView(grid, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT,
                AndroidUtilities.dp(scaleDp(gridHeight))));

        int customIndex = 1;
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            String title = GatChatAppearanceSettings.getBackgroundName(value);
            if (StringDecoder.decode("").intern().equals(title)) {
                title = title + customIndex++;
            }
            addChatBackgroundTile(context, grid, value, title, i);
        }
    }

    /**
     * Draws slice state 5; the knob image and touch layer are added only when slices loaded, since
     * the fallback draws its own. The knob's source x is its left edge in dp times 3: for the
     * default stop 3 (center 185) that is (185 − 17.5) × 3 = 502.5 px. The continue button checks
     * that editing is allowed before showing its message.
     */
    private void buildFontSize(Context context) {
        boolean full = drawSliceState(context, 5);
        addBackHitZone(context, 5);
        if (full) {
            ImageView knob = addImagePx(content, context, resId(context,
                            StringDecoder.decode("").intern()),
                    fontSliderKnobLeftDp(fontSizeToSliderCenterDp()) * SOURCE_TO_DP,
                    1170, 105, 45, ImageView.ScaleType.FIT_XY);
            addFontSliderTouchLayer(context, knob);
        }
        TextView continueView = text(context, StringDecoder.decode("").intern(), 13,
                0xff007aff, false);
        continueView.setGravity(Gravity.CENTER);
        continueView.setBackground(roundRect(0xf5ffffff, 8, 0, 0));
        continueView.setOnClickListener(view -> {
            if (!useLocalPsdMock() && !canEditSettings(context,
                    StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern())) {
                return;
            }
            showModal(StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern());
        });
        addView(content, continueView, 339, 54, 18, 470);
    }

    /**
     * Sliced main menu: five tap zones of 948 by 176 source px, about 230 px apart from y 512,
     * each opening one page.
     */
    private void buildMain(Context context) {
        drawSliceState(context, 1);
        addBackHitZone(context, 1);
        addNavigationHitZonePx(context, 89, 512, 948, 176, PAGE_PROFILE);
        addNavigationHitZonePx(context, 89, 742, 948, 176, PAGE_NOTIFY);
        addNavigationHitZonePx(context, 89, 972, 948, 176, PAGE_FONT);
        addNavigationHitZonePx(context, 89, 1202, 948, 176, PAGE_BACKGROUND);
        addNavigationHitZonePx(context, 89, 1431, 948, 176, PAGE_ADD_METHOD);
    }

    /**
     * Sliced notify page: tap zones over the three switches flip them through
     * toggleNotificationSetting, and two view rows at 454 and 512 dp open the private-chat and
     * group notification screens.
     */
    private void buildNotify(Context context) {
        drawSliceState(context, 4);
        addBackHitZone(context, 4);
        addClickZonePx(context, 54, 609, 1015, 144, view -> toggleNotificationSetting(context,
                () -> soundEnabled = !soundEnabled));
        addClickZonePx(context, 54, 784, 1015, 144, view -> toggleNotificationSetting(context,
                () -> vibrateEnabled = !vibrateEnabled));
        addClickZonePx(context, 54, 1136, 1015, 144, view -> toggleNotificationSetting(context,
                () -> backgroundNotifyEnabled = !backgroundNotifyEnabled));
        addNotificationOptionsRow(context, StringDecoder.decode("").intern(),
                org.telegram.messenger.NotificationsController.TYPE_PRIVATE, 454);
        addNotificationOptionsRow(context, StringDecoder.decode("").intern(),
                org.telegram.messenger.NotificationsController.TYPE_GROUP, 512);
    }

    /**
     * Uses slice state 3 while the zodiac list is open and 2 otherwise. With the list closed it
     * adds zones for the two avatar areas, the nickname editor and the region picker; the zodiac
     * row zone is always added and toggles the list.
     */
    private void buildProfile(Context context) {
        boolean full = drawSliceState(context,
                zodiacExpanded ? 3 : 2);
        addBackHitZone(context, zodiacExpanded ? 3 : 2);
        if (!zodiacExpanded) {
            addClickZonePx(context, 53, 483, 206, 215, view -> openAvatarPicker(context));
            addClickZonePx(context, 815, 459, 254, 270, view -> openAvatarPicker(context));
            addClickZonePx(context, 54, 895, 1015, 144, view -> showProfileTextEditor(context,
                    StringDecoder.decode("").intern(), nickname,
                    StringDecoder.decode("").intern(),
                    StringDecoder.decode("").intern(),
                    newNickname -> {
                        nickname = newNickname;
                        render(context);
                        saveAppSettings(context);
                    }));
            addClickZonePx(context, 54, 1241, 1015, 144, view -> showRegionPicker(context));
        }
        addClickZonePx(context, 54, 1070, 1015, 144, view -> {
            zodiacExpanded = !zodiacExpanded;
            render(context);
        });
        if (zodiacExpanded) {
            addZodiacChoiceZones(context);
        }
        // The level row is inserted last so the tap zones at or below its top, such as the zodiac
        // and region zones, move down together with the slices they cover.
        if (!useLocalPsdMock()) {
            addProfileLevelRow(context, full);
            loadProfileLevel();
        }
    }

    /**
     * Draws the 55 dp top bar 66 dp from the top with a back arrow and a shadowed white title; the
     * optional import button at x 317 opens the document picker.
     */
    private void buildTopBar(Context context, String title, boolean showImport) {
        addImage(content, context, R.drawable.im_settings_top_bar, 375, 55, 0, 66,
                ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(content, context, R.drawable.im_settings_back_arrow, 18, 22,
                20, 83, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(view -> handleBack(context));
        TextView titleView = text(context, title, 19, Color.WHITE, true);
        titleView.setGravity(Gravity.CENTER);
        titleView.setShadowLayer(toPixels(2), 0, toPixels(1), 0x99000000);
        addView(content, titleView, 375, 55, 0, 66);

        if (showImport) {
            FrameLayout importButton = new FrameLayout(context);
            importButton.setClickable(true);
            importButton.setOnClickListener(view -> openChatBackgroundImporter());
            addView(content, importButton, 44, 23, 317, 82);
            importButton.addView(cutImage(context, R.drawable.im_settings_import_button,
                    ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT));
            TextView importText = text(context, StringDecoder.decode("").intern(), 13,
                    Color.BLACK, true);
            importText.setGravity(Gravity.CENTER);
            importButton.addView(importText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT));
        }
    }

    /**
     * Fallback zodiac list: a 41 by 377 dp image with eleven invisible 34 dp rows from y 400, 374
     * dp in total. Picking a row sets the zodiac, closes the list, re-renders and saves;
     * saveAppSettings itself returns early while a load or save runs.
     */
    private void buildZodiacDropdown(Context context) {
        addImage(content, context, R.drawable.im_settings_zodiac_dropdown_pointer, 14, 13,
                323, 389, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_settings_zodiac_dropdown_full, 41, 377,
                310, 400, ImageView.ScaleType.FIT_XY);
        String[] values = {
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern()
        };
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            View row = new View(context);
            row.setClickable(true);
            row.setOnClickListener(view -> {
                zodiac = value;
                zodiacExpanded = false;
                render(context);
                saveAppSettings(context);
            });
            addView(content, row, 41, 34, 310, 400 + i * 34);
        }
    }

    private boolean canEditProfile(Context context) {
        return canEditSettings(context,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
    }

    /**
     * Gate for edits: false in the mock; false with a modal while settings have not loaded, or
     * while a save or nickname sync is running. Each caller passes its own two messages for those
     * cases.
     */
    private boolean canEditSettings(Context context, String loadingMessage, String savingMessage) {
        if (useLocalPsdMock()) {
            return false;
        }
        if (loadingSettings || !appSettingsLoaded) {
            showModal(StringDecoder.decode("").intern(), loadingMessage);
            return false;
        }
        if (savingSettings || nicknameSyncRequestToken != 0) {
            showModal(StringDecoder.decode("").intern(), savingMessage);
            return false;
        }
        return true;
    }

    /**
     * Invalidates any level request: the generation bump makes its callback and timeout ignore
     * themselves, the timeout is unscheduled and the network request cancelled. With nothing
     * pending only the generation changes.
     */
    private void cancelProfileLevelRequest() {
        profileLevelGeneration++;
        if (profileLevelTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(profileLevelTimeout);
        }
        profileLevelTimeout = null;
        if (profileLevelRequestToken != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(
                    profileLevelRequestToken, true);
        }
        profileLevelRequestToken = 0;
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private void clearNicknameSyncTimeout() {
        if (nicknameSyncTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(nicknameSyncTimeout);
            nicknameSyncTimeout = null;
        }
    }

    /**
     * Asks before deleting a custom background; nothing opens without an activity or while
     * settings cannot be edited.
     */
    private void confirmDeleteChatBackground(Context context, String value) {
        if (getParentActivity() == null
                || !canEditSettings(context, StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decode("").intern());
        builder.setMessage(StringDecoder.decode("").intern());
        builder.setNegativeButton(StringDecoder.decode("").intern(), null);
        builder.setPositiveButton(StringDecoder.decode("").intern(),
                (dialog, which) -> deleteChatBackground(context, value));
        showDialog(builder.create());
    }

    /**
     * True when the outer box encloses the inner one and the product of its two size fields is
     * strictly larger. Example: outer at (0,0) with extents 100 by 100 and inner at (10,10) with
     * 50 by 50 gives true; two identical boxes give false, so two equal containers cannot keep
     * swapping in keepParentContainersBehindChildren.
     */
    private boolean containsBbox(JSONObject outer, JSONObject inner) {
        if (outer == null || inner == null) {
            return false;
        }
        double outerX = outer.optDouble(StringDecoder.decode("").intern());
        double outerY = outer.optDouble(StringDecoder.decode("").intern());
        double outerRight = outerX + outer.optDouble(StringDecoder.decode("").intern());
        double outerBottom = outerY + outer.optDouble(StringDecoder.decode("").intern());
        double innerX = inner.optDouble(StringDecoder.decode("").intern());
        double innerY = inner.optDouble(StringDecoder.decode("").intern());
        double innerRight = innerX + inner.optDouble(StringDecoder.decode("").intern());
        double innerBottom = innerY + inner.optDouble(StringDecoder.decode("").intern());
        return outerX <= innerX && outerY <= innerY && outerRight >= innerRight
                && outerBottom >= innerBottom
                && outer.optDouble(StringDecoder.decode("").intern())
                * outer.optDouble(StringDecoder.decode("").intern())
                > inner.optDouble(StringDecoder.decode("").intern())
                * inner.optDouble(StringDecoder.decode("").intern());
    }

    /**
     * Finds the signed-in user in MessagesController and falls back to the UserConfig copy,
     * putting that into the controller so later lookups find it; may still return null.
     */
    private TLRPC.User currentUser() {
        long selfId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(selfId);
        if (user == null) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) {
                MessagesController.getInstance(currentAccount).putUser(user, false);
            }
        }
        return user;
    }

    /**
     * Joins the trimmed first and last names with a fixed separator; either part alone is returned
     * as is, and no user gives an empty string.
     */
    private String currentUserNickname() {
        TLRPC.User user = currentUser();
        if (user == null) {
            return "";
        }
        String first = user.first_name == null ? "" : user.first_name.trim();
        String last = user.last_name == null ? "" : user.last_name.trim();
        if (TextUtils.isEmpty(first)) {
            return last;
        }
        return TextUtils.isEmpty(last) ? first
                : first + StringDecoder.decode("").intern() + last;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        return view;
    }

    /**
     * State 3 (zodiac list open) uses a different placeholder avatar than state 2.
     */
    private int defaultProfileAvatarRes(int state) {
        return state == 3 ? R.drawable.im_settings_s3_032 : R.drawable.im_settings_s2_010;
    }

    /**
     * Stops with a toast when GatChatAppearanceSettings refuses the delete. If the deleted
     * background was selected, the selection is re-read from local settings and saved to the
     * server before re-rendering.
     */
    private void deleteChatBackground(Context context, String value) {
        boolean selected = TextUtils.equals(chatBackground, value);
        if (!GatChatAppearanceSettings.deleteBackground(currentAccount, value)) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (selected) {
            chatBackground = GatChatAppearanceSettings.getBackground(currentAccount);
            saveAppSettings(context);
        }
        render(context);
        Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a text-map id to the shown text: on the live profile pages two ids become the nickname
     * and region, on the font page a fixed marker in the id is replaced, and otherwise the id
     * itself is the text.
     */
    private String displayTextForState(int state, String id) {
        if (!useLocalPsdMock()
                && (state == 2 || state == 3)) {
            if (StringDecoder.decode("").intern().equals(id)) {
                return nickname;
            }
            if (StringDecoder.decode("").intern().equals(id)) {
                return region;
            }
        }
        if (state == 5) {
            String introDash = StringDecoder.decode("").intern();
            if (id.contains(introDash)) {
                return id.replace(introDash, StringDecoder.decode("").intern());
            }
        }
        return id;
    }

    /**
     * Fallback add-method page; each switch row flips its flag through toggleSetting.
     */
    private void drawFallbackAddMethod(Context context) {
        buildTopBar(context, StringDecoder.decode("").intern(), false);
        addImage(content, context, R.drawable.im_settings_add_panel, 365, 212, 5, 158,
                ImageView.ScaleType.FIT_XY);
        addSwitchRow(context, StringDecoder.decode("").intern(), 18, 189,
                forbidAddMe, view -> toggleSetting(context, () -> forbidAddMe = !forbidAddMe));
        addSwitchRow(context, StringDecoder.decode("").intern(), 18, 247,
                allowPhone, view -> toggleSetting(context, () -> allowPhone = !allowPhone));
        addSwitchRow(context, StringDecoder.decode("").intern(), 18, 311,
                allowId, view -> toggleSetting(context, () -> allowId = !allowId));
    }

    /**
     * Fallback background page with one static preview tile and radio; the top bar's import button
     * still opens the picker.
     */
    private void drawFallbackChatBackground(Context context) {
        buildTopBar(context, StringDecoder.decode("").intern(), true);
        addImage(content, context, R.drawable.im_settings_chat_preview, 97, 143, 21, 169,
                ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_settings_chat_radio_on, 20, 20, 58, 323,
                ImageView.ScaleType.FIT_CENTER);
        addFallbackText(context, StringDecoder.decode("").intern(), 17,
                Color.BLACK, true, 126, 184, 140, 32, Gravity.CENTER_VERTICAL | Gravity.LEFT);
    }

    /**
     * Fallback font page. The preview text is resized by updateFontPreview; one 9 dp tick is drawn
     * per stop with its left edge at the center minus 4.5, and the knob starts at the saved size's
     * stop.
     */
    private void drawFallbackFontSize(Context context) {
        buildTopBar(context, StringDecoder.decode("").intern(), false);
        fontPreviewText = text(context,
                StringDecoder.decode("").intern(),
                17, 0xff404040, false);
        fontPreviewText.setGravity(Gravity.CENTER);
        fontPreviewText.setMaxLines(2);
        fontPreviewText.setLineSpacing(toPixels(5), 1f);
        addView(content, fontPreviewText, 345, 76, 15, 184);
        updateFontPreview(fontSize);

        addImage(content, context, R.drawable.im_settings_font_panel, 365, 99, 5, 357,
                ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_settings_sub_row_bg, 338, 48, 18, 375,
                ImageView.ScaleType.FIT_XY);
        addFallbackText(context, StringDecoder.decode("").intern(), 16,
                Color.BLACK, true, 26, 383, 36, 28, Gravity.CENTER);
        addFallbackText(context, StringDecoder.decode("").intern(), 16,
                Color.BLACK, true, 313, 383, 36, 28, Gravity.CENTER);
        addImage(content, context, R.drawable.im_settings_slider_line, 241, 4, 65, 397,
                ImageView.ScaleType.FIT_XY);
        for (float center : FONT_SLIDER_STOP_CENTERS_DP) {
            addImage(content, context, R.drawable.im_settings_slider_tick, 9, 7,
                    Math.round(center - 4.5f), 402, ImageView.ScaleType.FIT_XY);
        }
        ImageView knob = addImage(content, context, R.drawable.im_settings_slider_knob, 35, 15,
                Math.round(fontSliderKnobLeftDp(fontSizeToSliderCenterDp())), 390,
                ImageView.ScaleType.FIT_XY);
        addFontSliderTouchLayer(context, knob);
    }

    /**
     * Fallback main menu: five rows 76 to 77 dp apart starting at y 171.
     */
    private void drawFallbackMain(Context context) {
        buildTopBar(context, StringDecoder.decode("").intern(), false);
        addImage(content, context, R.drawable.im_settings_main_panel, 365, 444, 5, 145,
                ImageView.ScaleType.FIT_XY);
        addMainRow(context, 171, R.drawable.im_settings_icon_profile, 33, 33, StringDecoder.decode("").intern(), PAGE_PROFILE);
        addMainRow(context, 247, R.drawable.im_settings_icon_notify, 33, 33, StringDecoder.decode("").intern(), PAGE_NOTIFY);
        addMainRow(context, 324, R.drawable.im_settings_icon_font, 33, 33, StringDecoder.decode("").intern(), PAGE_FONT);
        addMainRow(context, 401, R.drawable.im_settings_icon_background, 33, 33, StringDecoder.decode("").intern(), PAGE_BACKGROUND);
        addMainRow(context, 477, R.drawable.im_settings_icon_add, 33, 33, StringDecoder.decode("").intern(), PAGE_ADD_METHOD);
    }

    /**
     * Fallback notify page with three switch rows that flip their flags through
     * toggleNotificationSetting.
     */
    private void drawFallbackNotify(Context context) {
        buildTopBar(context, StringDecoder.decode("").intern(), false);
        addFallbackText(context, StringDecoder.decode("").intern(), 17, 0xff454545,
                false, 26, 143, 170, 30, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addImage(content, context, R.drawable.im_settings_notify_panel, 365, 157, 5, 170,
                ImageView.ScaleType.FIT_XY);
        addSwitchRow(context, StringDecoder.decode("").intern(), 18, 203,
                soundEnabled, view -> toggleNotificationSetting(context,
                        () -> soundEnabled = !soundEnabled));
        addSwitchRow(context, StringDecoder.decode("").intern(), 18, 261,
                vibrateEnabled, view -> toggleNotificationSetting(context,
                        () -> vibrateEnabled = !vibrateEnabled));
        addFallbackText(context, StringDecoder.decode("").intern(), 17, 0xff454545,
                false, 26, 348, 100, 30, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        addSwitchRow(context, StringDecoder.decode("").intern(), 18, 379,
                backgroundNotifyEnabled, view -> toggleNotificationSetting(context,
                        () -> backgroundNotifyEnabled = !backgroundNotifyEnabled));
    }

    /**
     * Fallback profile page. The placeholder avatar is drawn first and the user's photo over it in
     * the same 68 dp square, so the placeholder stays visible when no user is known. Empty
     * nickname and region show fixed placeholder text.
     */
    private void drawFallbackProfile(Context context, boolean includeZodiacPanel) {
        buildTopBar(context, StringDecoder.decode("").intern(), false);
        addImage(content, context, R.drawable.im_settings_profile_panel, 366, 236, 5, 150,
                ImageView.ScaleType.FIT_XY);
        addImage(content, context, avatarResForKey(includeZodiacPanel ? 3 : 2, avatarKey), 68, 68,
                26, 165, ImageView.ScaleType.FIT_CENTER);
        addCurrentUserAvatar(content, context, 26, 165, 68, 68);

        TextView nicknamePreview = text(context, TextUtils.isEmpty(nickname) ? StringDecoder.decode("").intern() : nickname,
                18, Color.BLACK, true);
        nicknamePreview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        nicknamePreview.setSingleLine(true);
        nicknamePreview.setEllipsize(TextUtils.TruncateAt.END);
        addView(content, nicknamePreview, 180, 36, 107, 181);

        addProfileRow(context, 298, StringDecoder.decode("").intern(),
                TextUtils.isEmpty(nickname) ? StringDecoder.decode("").intern() : nickname,
                true, false);
        addProfileRow(context, 357, StringDecoder.decode("").intern(),
                zodiac, false, true);
        addProfileRow(context, 414, StringDecoder.decode("").intern(),
                TextUtils.isEmpty(region) ? StringDecoder.decode("").intern()
                        : region,
                true, false);
        if (includeZodiacPanel) {
            buildZodiacDropdown(context);
        }
    }

    /**
     * Maps a slice state to its fallback drawer over a light blue background; states outside 1 to
     * 7 leave the page empty.
     */
    private void drawFallbackState(Context context, int state) {
        content.setBackgroundColor(0xffc8edff);
        if (state == 1) {
            drawFallbackMain(context);
        } else if (state == 2 || state == 3) {
            drawFallbackProfile(context, state == 3);
        } else if (state == 4) {
            drawFallbackNotify(context);
        } else if (state == 5) {
            drawFallbackFontSize(context);
        } else if (state == 6) {
            drawFallbackChatBackground(context);
        } else if (state == 7) {
            drawFallbackAddMethod(context);
        }
    }

    /**
     * Uses the box of the avatar slice (32 in state 3, 10 in state 2), which drawSliceState skips
     * outside the mock, to draw the placeholder and then the user's round photo in the same spot,
     * shifted by the state's y offset.
     */
    private void drawProfileAvatar(Context context, int state) {
        if (useLocalPsdMock()) {
            return;
        }
        JSONObject bbox = findSliceBbox(context, state, state == 3 ? 32 : 10);
        if (bbox == null) {
            return;
        }
        addImagePx(content, context, avatarResForKey(state, avatarKey),
                bbox.optDouble(StringDecoder.decode("").intern()),
                bbox.optDouble(StringDecoder.decode("").intern()) + stateYOffsetPx(state),
                bbox.optDouble(StringDecoder.decode("").intern()),
                bbox.optDouble(StringDecoder.decode("").intern()),
                ImageView.ScaleType.FIT_CENTER);
        addCurrentUserAvatarPx(content, context,
                bbox.optDouble(StringDecoder.decode("").intern()),
                bbox.optDouble(StringDecoder.decode("").intern()) + stateYOffsetPx(state),
                bbox.optDouble(StringDecoder.decode("").intern()),
                bbox.optDouble(StringDecoder.decode("").intern()));
    }

    /**
     * Draws the chosen zodiac's icon in the box of slice 25 (state 3) or 3 (state 2);
     * shouldSkipDynamicSlice hides those slices so only this icon appears there.
     */
    private void drawSelectedZodiacIcon(Context context, int state) {
        JSONObject bbox = findSliceBbox(context, state, state == 3 ? 25 : 3);
        if (bbox == null) {
            return;
        }
        addImagePx(content, context, zodiacIconRes(zodiac),
                bbox.optDouble(StringDecoder.decode("").intern()),
                bbox.optDouble(StringDecoder.decode("").intern()) + stateYOffsetPx(state),
                bbox.optDouble(StringDecoder.decode("").intern()),
                bbox.optDouble(StringDecoder.decode("").intern()),
                ImageView.ScaleType.FIT_CENTER);
    }

    // Slice states: 1 main, 2/3 profile (zodiac collapsed/expanded), 4 notify, 5 font, 6 background, 7 add method.
    private boolean drawSliceState(Context context, int state) {
        // Builds a page from the state's slice asset: entries are sorted by their order field,
        // containers are moved ahead of slices they enclose, and each remaining slice is drawn as
        // a stretched image in its box. A missing, unreadable or empty asset draws the fallback
        // page and returns false.
        ArrayList<JSONObject> slices = new ArrayList<>();
        JSONArray sourceSlices = readJsonArrayAsset(context, String.format(
                Locale.US, StringDecoder.decode("").intern(), state), true);
        for (int i = 0; i < sourceSlices.length(); i++) {
            JSONObject item = sourceSlices.optJSONObject(i);
            if (item != null) {
                slices.add(item);
            }
        }
        if (slices.isEmpty()) {
            drawFallbackState(context, state);
            return false;
        }
        // Later children of a FrameLayout draw above earlier ones, so this sort sets the stacking
        // order.
        Collections.sort(slices, (left, right) -> {
            String orderKey = StringDecoder.decode("").intern();
            return Integer.compare(left.optInt(orderKey), right.optInt(orderKey));
        });
        // Runs after the sort so a container that sorted after a slice it encloses is still drawn
        // beneath it.
        keepParentContainersBehindChildren(slices);

        for (JSONObject item : slices) {
            String type = item.optString(StringDecoder.decode("").intern());
            if (StringDecoder.decode("").intern().equals(type)) {
                continue;
            }
            int slice = sliceIndex(item);
            // Entries with no usable index, and slices that live content replaces, are not drawn.
            if (slice <= 0 || shouldSkipDynamicSlice(state, slice)) {
                continue;
            }
            JSONObject bbox = item.optJSONObject(StringDecoder.decode("").intern());
            if (bbox == null) {
                continue;
            }
            double bboxHeight = bbox.optDouble(StringDecoder.decode("").intern());
            // Outside the mock the profile panel slice (14 in state 2, 36 in state 3) is drawn 175
            // source px (58.33 dp) taller, the height addProfileLevelRow inserts.
            if (!useLocalPsdMock() && (state == 2 && slice == 14
                    || state == 3 && slice == 36)) {
                bboxHeight += 175;
            }
            addImagePx(content, context, resId(context, resourceName(state, slice)),
                    bbox.optDouble(StringDecoder.decode("").intern()),
                    bbox.optDouble(StringDecoder.decode("").intern()) + stateYOffsetPx(state),
                    bbox.optDouble(StringDecoder.decode("").intern()),
                    bboxHeight,
                    ImageView.ScaleType.FIT_XY);
        }

        // Switches are drawn from the current fields on the notify and add-method pages, where
        // shouldSkipDynamicSlice drops slices 1, 2, 4, 5, 7 and 8.
        if (state == 4) {
            drawSwitchPx(context, soundEnabled, 829, 622, 849, 931, 643);
            drawSwitchPx(context, vibrateEnabled, 829, 793, 849, 931, 814);
            drawSwitchPx(context, backgroundNotifyEnabled, 829, 1149, 849, 931, 1170);
        } else if (state == 7) {
            drawSwitchPx(context, forbidAddMe, 828, 579, 848, 932, 600);
            drawSwitchPx(context, allowPhone, 830, 754, 850, 932, 775);
            drawSwitchPx(context, allowId, 830, 946, 850, 932, 967);
        }
        // Texts, avatar, zodiac icon and the open list are added after the slices so they lie on
        // top.
        drawTextMap(context, state);
        if (state == 2 || state == 3) {
            drawProfileAvatar(context, state);
            drawSelectedZodiacIcon(context, state);
        }
        if (state == 3) {
            drawZodiacDropdownOverlay(context);
        }
        return true;
    }

    /**
     * Draws one switch in source pixels: a 197 by 109 track and a 64 px knob at onKnobLeft or
     * offKnobLeft; a checked sound switch on the notify page puts its knob at x 931, about 310 dp.
     */
    private void drawSwitchPx(Context context, boolean checked, int trackLeft, int trackTop,
                              int offKnobLeft, int onKnobLeft, int knobTop) {
        addImagePx(content, context, checked ? R.drawable.im_settings_switch_on
                : R.drawable.im_settings_switch_off, trackLeft, trackTop, 197, 109,
                ImageView.ScaleType.FIT_XY);
        addImagePx(content, context, checked ? R.drawable.im_settings_switch_knob_on
                        : R.drawable.im_settings_switch_knob_off,
                checked ? onKnobLeft : offKnobLeft, knobTop, 64, 64, ImageView.ScaleType.FIT_XY);
    }

    /**
     * Reads the state's text entries from the array nested in an object asset and draws each; the
     * id falls back to the name, the source size defaults to 48 (16 dp), and the color defaults to
     * a fixed value, with parseColor falling back to black.
     */
    private void drawTextMap(Context context, int state) {
        JSONArray textMap = readJsonArrayAsset(context, String.format(
                Locale.US, StringDecoder.decode("").intern(), state), false);
        for (int i = 0; i < textMap.length(); i++) {
            JSONObject item = textMap.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String name = item.optString(StringDecoder.decode("").intern(), "");
            String id = item.optString(StringDecoder.decode("").intern(), name);
            String value = displayTextForState(state, id);
            addTextPx(context, state, id, value,
                    item.optDouble(StringDecoder.decode("").intern()),
                    item.optDouble(StringDecoder.decode("").intern()),
                    item.optDouble(StringDecoder.decode("").intern()),
                    item.optDouble(StringDecoder.decode("").intern()),
                    item.optDouble(StringDecoder.decode("").intern(), 48),
                    item.optString(StringDecoder.decode("").intern(), ""),
                    item.optString(StringDecoder.decode("").intern(),
                            StringDecoder.decode("").intern()));
        }
    }

    /**
     * Redraws the state 3 list slices in a fixed order, 22 first and 23 last, after the texts and
     * icons so the open list covers them. For each wanted index only the first matching entry is
     * drawn; indexes with no entry are skipped.
     */
    private void drawZodiacDropdownOverlay(Context context) {
        JSONArray slices = readJsonArrayAsset(context, StringDecoder.decode("").intern(), true);
        int[] order = new int[]{22, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 23};
        for (int slice : order) {
            for (int i = 0; i < slices.length(); i++) {
                JSONObject item = slices.optJSONObject(i);
                if (item == null || sliceIndex(item) != slice) {
                    continue;
                }
                JSONObject bbox = item.optJSONObject(StringDecoder.decode("").intern());
                if (bbox != null) {
                    addImagePx(content, context, resId(context, resourceName(3, slice)),
                            bbox.optDouble(StringDecoder.decode("").intern()),
                            bbox.optDouble(StringDecoder.decode("").intern()) + stateYOffsetPx(3),
                            bbox.optDouble(StringDecoder.decode("").intern()),
                            bbox.optDouble(StringDecoder.decode("").intern()), ImageView.ScaleType.FIT_XY);
                }
                break;
            }
        }
    }

    /**
     * Extra width in dp: 8 for texts of at most four characters without a fixed marker, 70 for all
     * others.
     */
    private float dynamicTextExtraWidth(String value) {
        return value.length() <= 4 && !value.contains(
                StringDecoder.decode("").intern()) ? 8f : 70f;
    }

    /**
     * Creates the ImageUpdater on first use, photos only, with this fragment as parent and
     * delegate; lifecycle calls are forwarded to it only once it exists.
     */
    private void ensureImageUpdater() {
        if (imageUpdater != null) {
            return;
        }
        imageUpdater = new ImageUpdater(false, 0, false);
        imageUpdater.setCanSelectVideo(false);
        imageUpdater.parentFragment = this;
        imageUpdater.setDelegate(this);
    }

    /**
     * Reads the state's slice asset again and returns the box of the first entry with the given
     * index, or null when none matches.
     */
    private JSONObject findSliceBbox(Context context, int state, int slice) {
        JSONArray slices = readJsonArrayAsset(context, String.format(
                Locale.US, StringDecoder.decode("").intern(), state), true);
        for (int i = 0; i < slices.length(); i++) {
            JSONObject item = slices.optJSONObject(i);
            if (item != null && sliceIndex(item) == slice) {
                return item.optJSONObject(StringDecoder.decode("").intern());
            }
        }
        return null;
    }

    private String fontSizeFromSliderCenterDp(float centerDp) {
        return FONT_SLIDER_VALUES[fontSliderIndexFromCenterDp(centerDp)];
    }

    private float fontSizeToSliderCenterDp() {
        return FONT_SLIDER_STOP_CENTERS_DP[fontSizeToSliderIndex(fontSize)];
    }

    /**
     * Index of the value in FONT_SLIDER_VALUES; an unknown or null value gives the middle stop, 3.
     */
    private int fontSizeToSliderIndex(String value) {
        for (int i = 0; i < FONT_SLIDER_VALUES.length; i++) {
            if (TextUtils.equals(FONT_SLIDER_VALUES[i], value)) {
                return i;
            }
        }
        return 3;
    }

    /**
     * Nearest stop by absolute distance; on a tie the lower index wins because only a strictly
     * smaller distance replaces it. Example: 125 dp is 18.67 from 106.33 and 20.67 from 145.67, so
     * index 1.
     */
    private int fontSliderIndexFromCenterDp(float centerDp) {
        int best = 0;
        float bestDistance = Math.abs(centerDp - FONT_SLIDER_STOP_CENTERS_DP[0]);
        for (int i = 1; i < FONT_SLIDER_STOP_CENTERS_DP.length; i++) {
            float distance = Math.abs(centerDp - FONT_SLIDER_STOP_CENTERS_DP[i]);
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Knob left edge from its center: a center of 185 gives 167.5.
     */
    private float fontSliderKnobLeftDp(float centerDp) {
        return centerDp - FONT_SLIDER_KNOB_WIDTH_DP / 2f;
    }

    /**
     * Handles the profile-photo upload on the UI thread. An error, a non-photo response, a missing
     * user or an empty photo ends with a modal. On success the user gets a new profile photo from
     * the sizes closest to 150 and 800, cached thumbnails are renamed, the photo is prepended to
     * the dialog photos, and user, full info and config are stored before notifying and
     * re-rendering.
     */
    private void handleAvatarUploadResult(TLObject response, TLRPC.TL_error error) {
        avatarUploadRequest = 0;
        String title = StringDecoder.decode("").intern();
        String fallback = StringDecoder.decode("").intern();
        if (error != null || !(response instanceof TLRPC.TL_photos_photo)) {
            String message = error != null && !TextUtils.isEmpty(error.text)
                    ? error.text : fallback;
            showModal(title, GatUserMessage.forDisplay(message, fallback));
            return;
        }
        TLRPC.User user = currentUser();
        if (user == null) {
            showModal(title, StringDecoder.decode("").intern());
            return;
        }
        TLRPC.TL_photos_photo photo = (TLRPC.TL_photos_photo) response;
        if (photo.photo == null) {
            showModal(title, fallback);
            return;
        }
        ArrayList<TLRPC.PhotoSize> sizes = photo.photo.sizes;
        TLRPC.PhotoSize smallSize = FileLoader.getClosestPhotoSizeWithSize(sizes, 150);
        TLRPC.PhotoSize bigSize = FileLoader.getClosestPhotoSizeWithSize(sizes, 800);
        user.photo = new TLRPC.TL_userProfilePhoto();
        user.photo.photo_id = photo.photo.id;
        user.flags |= 32;
        if (smallSize != null) {
            user.photo.photo_small = smallSize.location;
            // The photo's data center is taken from the small size's location.
            user.photo.dc_id = smallSize.location.dc_id;
        }
        if (bigSize != null) {
            user.photo.photo_big = bigSize.location;
        }
        replaceAvatarCache(user, smallSize, bigSize);
        MessagesController.getInstance(currentAccount).getDialogPhotos(user.id)
                .addPhotoAtStart(photo.photo);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(user);
        MessagesStorage.getInstance(currentAccount).putUsersAndChats(users, null, false, true);
        TLRPC.UserFull userFull = MessagesController.getInstance(currentAccount).getUserFull(
                UserConfig.getInstance(currentAccount).getClientUserId());
        if (userFull != null) {
            userFull.profile_photo = photo.photo;
            MessagesStorage.getInstance(currentAccount).updateUserInfo(userFull, false);
        }
        UserConfig.getInstance(currentAccount).setCurrentUser(user);
        UserConfig.getInstance(currentAccount).saveConfig(true);
        notifyCurrentUserProfileChanged(MessagesController.UPDATE_MASK_ALL);
        if (content != null) {
            render(content.getContext());
        }
        refreshProfileIfIdle();
    }

    /**
     * Back within the screen: from the main page, or from the background page opened directly, the
     * fragment closes; on the profile page an open zodiac list closes first, then a directly
     * opened profile closes the fragment; any other page returns to main.
     */
    private void handleBack(Context context) {
        if (currentPage == PAGE_MAIN || (currentPage == PAGE_BACKGROUND && directBackgroundEntry)) {
            finishFragment();
            return;
        }
        if (currentPage == PAGE_PROFILE && zodiacExpanded) {
            zodiacExpanded = false;
            render(context);
            return;
        }
        if (currentPage == PAGE_PROFILE && directProfileEntry) {
            finishFragment();
            return;
        }
        currentPage = PAGE_MAIN;
        zodiacExpanded = false;
        render(context);
    }

    /**
     * False for empty text and four fixed placeholder values, so a server nickname equal to one of
     * them is replaced by the account name in applyAppSettings.
     */
    private boolean isMeaningfulProfileNickname(String value) {
        return !TextUtils.isEmpty(value)
                && !StringDecoder.decode("").intern().equals(value)
                && !StringDecoder.decode("").intern().equals(value)
                && !StringDecoder.decode("").intern().equals(value)
                && !StringDecoder.decode("").intern().equals(value);
    }

    /**
     * Entries of either of two fixed types count as containers that must be drawn beneath the
     * slices they enclose.
     */
    private boolean isParentContainer(JSONObject item) {
        String type = item.optString(StringDecoder.decode("").intern());
        return StringDecoder.decode("").intern().equals(type)
                || StringDecoder.decode("").intern().equals(type);
    }

    /**
     * Ids whose text comes from nickname and region on the live profile pages.
     */
    private boolean isProfileDynamicValueText(int state, String id) {
        return !useLocalPsdMock() && (state == 2 || state == 3)
                && (StringDecoder.decode("").intern().equals(id)
                || StringDecoder.decode("").intern().equals(id));
    }

    /**
     * True while a load, save, nickname sync or avatar upload is pending, the zodiac list is open,
     * or a dialog is showing; deferred reloads and incoming name changes wait while it is true.
     */
    private boolean isProfileEditing() {
        return loadingSettings || savingSettings || nicknameSyncRequestToken != 0
                || avatarUploadRequest != 0 || zodiacExpanded
                || (visibleDialog != null && visibleDialog.isShowing());
    }

    /**
     * Finds a container placed after a slice it encloses, moves it to just before that slice, and
     * rescans from the start until a full pass moves nothing. Example: [text, panel] with the
     * panel enclosing the text becomes [panel, text].
     */
    private void keepParentContainersBehindChildren(ArrayList<JSONObject> slices) {
        boolean changed;
        do {
            changed = false;
            for (int i = 0; i < slices.size(); i++) {
                JSONObject child = slices.get(i);
                for (int j = i + 1; j < slices.size(); j++) {
                    JSONObject possibleParent = slices.get(j);
                    if (!isParentContainer(possibleParent)) {
                        continue;
                    }
                    String bboxKey = StringDecoder.decode("").intern();
                    if (containsBbox(possibleParent.optJSONObject(bboxKey),
                            child.optJSONObject(bboxKey))) {
                        slices.remove(j);
                        slices.add(i, possibleParent);
                        changed = true;
                        break;
                    }
                }
                if (changed) {
                    break;
                }
            }
        } while (changed);
    }

    /**
     * Foreground load: errors are shown, and a success also syncs the nickname.
     */
    private void loadAppSettings(Context context) {
        loadAppSettings(context, true);
    }

    /**
     * Sends the settings request and handles the answer on the UI thread. Answers for a finished
     * fragment or a different signed-in user are dropped. If a profile update arrived meanwhile,
     * or a background reload finds the user editing, the answer is discarded and a refresh is
     * queued. On success a foreground load syncs the nickname, while a background one caches
     * profile fields and posts mainUserInfoChanged.
     */
    private void loadAppSettings(Context context, boolean showError) {
        loadingSettings = true;
        int revision = profileRevision;
        long expectedUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        sendBizRaw("", null, (ok, error, response) -> {
            // Cleared before any early return so a dropped answer does not leave edits blocked.
            loadingSettings = false;
            if (isFinished || expectedUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            if (revision != profileRevision || (!showError && isProfileEditing())) {
                profileRefreshPending = true;
                refreshProfileIfIdle();
                return;
            }
            if (ok && response != null) {
                appSettingsLoaded = true;
                applyAppSettings(response);
                if (showError) {
                    syncCurrentUserNicknameFromSettings();
                } else {
                    GatProfileSettingsCache.save(currentAccount, nickname, zodiac, region);
                    getNotificationCenter().postNotificationName(
                            NotificationCenter.mainUserInfoChanged);
                }
            } else if (!ok && showError && !TextUtils.isEmpty(error)) {
                String message = GatUserMessage.forDisplay(error,
                        StringDecoder.decode("").intern());
                showModal(StringDecoder.decode("").intern(), message);
            }
            if (content != null) {
                render(context);
            }
            // The migrated notification state is written only after a foreground load, once
            // appSettingsLoaded lets saveAppSettings run.
            if (showError && notificationSettingsNeedSave) {
                notificationSettingsNeedSave = false;
                saveAppSettings(context);
            }
            refreshProfileIfIdle();
        });
    }

    /**
     * Requests the level badge once per visit to the profile page; onPause, a container change or
     * a tap on the level row clears profileLevelRequested. A placeholder shows at once; other
     * accounts or no user clear it, and a 12 second timeout cancels the request and clears the
     * text.
     */
    private void loadProfileLevel() {
        if (profileLevelRequested || currentPage != PAGE_PROFILE || useLocalPsdMock() || isFinished) {
            return;
        }
        profileLevelRequested = true;
        profileLevel = StringDecoder.decode("").intern();
        profileIdentityBadge = null;
        updateProfileLevelBadge();
        int account = currentAccount;
        long expectedUserId = UserConfig.getInstance(account).getClientUserId();
        if (account != UserConfig.selectedAccount || expectedUserId == 0) {
            profileLevel = "";
            updateProfileLevelBadge();
            return;
        }
        // The captured generation ties the timeout and response to this request; any later cancel
        // or new request makes both stale.
        int generation = ++profileLevelGeneration;
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        request.biz_data = new TLRPC.TL_bizDataRaw();
        request.biz_data.data = StringDecoder.decode("").intern()
                .getBytes(StandardCharsets.UTF_8);
        profileLevelTimeout = () -> {
            if (generation != profileLevelGeneration || isFinished) {
                return;
            }
            cancelProfileLevelRequest();
            profileLevel = "";
            updateProfileLevelBadge();
        };
        AndroidUtilities.runOnUIThread(profileLevelTimeout, 12000);
        profileLevelRequestToken = ConnectionsManager.getInstance(account).sendRequest(request,
                (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                    String levelKey = StringDecoder.decode("").intern();
                    // The response is used only if generation, account, selected account and
                    // signed-in user all still match.
                    if (generation != profileLevelGeneration || isFinished
                            || account != currentAccount || account != UserConfig.selectedAccount
                            || expectedUserId != UserConfig.getInstance(account).getClientUserId()) {
                        return;
                    }
                    cancelProfileLevelRequest();
                    profileLevel = "";
                    if (error == null && response instanceof TLRPC.TL_bizDataRaw) {
                        try {
                            JSONObject object = new JSONObject(new String(
                                    ((TLRPC.TL_bizDataRaw) response).data,
                                    StandardCharsets.UTF_8));
                            JSONObject identity = object.optJSONObject(
                                    StringDecoder.decode("").intern());
                            // A level is taken only when the reply's success flag is true and the
                            // identity names the signed-in user's id.
                            if (object.optBoolean(
                                    StringDecoder.decode("").intern()) && identity != null
                                    && identity.optLong(
                                            StringDecoder.decode("").intern(), 0L) == expectedUserId) {
                                profileIdentityBadge = GatIdentityBadge.fromJson(identity);
                                Object levelValue;
                                // When the flag key is present the level is read only if its value
                                // is Boolean true; when it is absent another field is read
                                // directly. Only string values are normalized by
                                // GatMineActivity.normalizedVipLevel, so anything else leaves the
                                // text empty.
                                if (identity.has(levelKey)) {
                                    if (Boolean.TRUE.equals(identity.opt(levelKey))) {
                                        levelValue = identity.opt(StringDecoder.decode("").intern());
                                    } else {
                                        levelValue = null;
                                    }
                                } else {
                                    levelValue = identity.opt(StringDecoder.decode("").intern());
                                }
                                if (levelValue instanceof String) {
                                    profileLevel = GatMineActivity.normalizedVipLevel(
                                            (String) levelValue);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    updateProfileLevelBadge();
                }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    /**
     * Posts the user-info change and an interface update with the mask so other screens redraw the
     * signed-in user.
     */
    private void notifyCurrentUserProfileChanged(int mask) {
        NotificationCenter.getInstance(currentAccount).postNotificationName(
                NotificationCenter.mainUserInfoChanged);
        NotificationCenter.getInstance(currentAccount).postNotificationName(
                NotificationCenter.updateInterfaces, mask);
    }

    /**
     * Checks that editing is allowed and prepares ImageUpdater, then opens a system chooser with
     * request code 14, whose result reaches ImageUpdater through onActivityResultFragment; if the
     * chooser cannot start, the ImageUpdater gallery opens instead.
     */
    private void openAvatarPicker(Context context) {
        if (getParentActivity() == null || !canEditProfile(context)) {
            return;
        }
        ensureImageUpdater();
        try {
            Intent intent = new Intent(StringDecoder.decode("").intern());
            intent.setType(StringDecoder.decode("").intern());
            intent.addCategory(StringDecoder.decode("").intern());
            startActivityForResult(Intent.createChooser(intent,
                    StringDecoder.decode("").intern()), 14);
        } catch (Exception e) {
            FileLog.e(e);
            imageUpdater.openGallery();
        }
    }

    /**
     * Opens a document chooser that asks for read and persistable read access, which
     * onActivityResultFragment then keeps; if no activity handles it, a toast is shown.
     */
    private void openChatBackgroundImporter() {
        Context context = fragmentView == null ? getParentActivity() : fragmentView.getContext();
        if (getParentActivity() == null || context == null
                || !canEditSettings(context,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern())) {
            return;
        }
        try {
            Intent intent = new Intent(StringDecoder.decode("").intern());
            intent.setType(StringDecoder.decode("").intern());
            intent.addCategory(StringDecoder.decode("").intern());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent,
                    StringDecoder.decode("").intern()), REQUEST_CHAT_BACKGROUND);
        } catch (Exception e) {
            FileLog.e(e);
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads a boolean only when the key exists; a null object or missing key gives the fallback.
     */
    private boolean optBoolean(JSONObject object, String key, boolean fallback) {
        return object == null || !object.has(key) ? fallback : object.optBoolean(key, fallback);
    }

    /**
     * Any color string Color.parseColor rejects, null included, gives the fallback.
     */
    private int parseColor(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Shows the background in a dialog, cropped to the screen height in dp minus 210 and kept
     * between 180 and 400: an 800 dp tall screen gives 590, clamped to 400. The positive button
     * applies it through selectChatBackground.
     */
    private void previewChatBackground(Context context, String value) {
        if (getParentActivity() == null) {
            return;
        }
        FrameLayout frame = new FrameLayout(context);
        ImageView preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setImageDrawable(GatChatAppearanceSettings.getBackgroundDrawable(context,
                currentAccount, value));
        int height = Math.max(180, Math.min(400, (int) (AndroidUtilities.displaySize.y
                / AndroidUtilities.density) - 210));
        frame.addView(preview, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, height));
        TextView apply = text(context, StringDecoder.decode("").intern(), 16, Color.BLACK, false);
        apply.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8),
                AndroidUtilities.dp(12), AndroidUtilities.dp(8));
        apply.setBackground(roundRect(Color.WHITE, 12, 0, 0));
        frame.addView(apply, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT,
                LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 16, 0, 16, 24));
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity())
                .setTitle(GatChatAppearanceSettings.getBackgroundName(value))
                .setView(frame).setNegativeButton(
                        StringDecoder.decode("").intern(), null)
                .setPositiveButton(StringDecoder.decode("").intern(),
                        (dialog, which) -> selectChatBackground(context, value));
        showDialog(builder.create());
    }

    /**
     * Design dp to pixels after scaling.
     */
    private int toPixels(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    /**
     * Reads the whole asset as UTF-8 in 4 KB chunks, closing both streams through
     * try-with-resources; a missing asset throws.
     */
    private String readAssetText(Context context, String path) throws Exception {
        try (InputStream input = context.getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * With array true the asset is parsed as a JSON array; otherwise it is an object whose array
     * sits under a fixed key. Any read or parse failure, or a missing key, gives an empty array,
     * which drawSliceState treats as the cue for the fallback page.
     */
    private JSONArray readJsonArrayAsset(Context context, String path, boolean array) {
        String nestedKey = StringDecoder.decode("").intern();
        try {
            String text = readAssetText(context, path);
            if (array) {
                return new JSONArray(text);
            }
            JSONObject object = new JSONObject(text);
            JSONArray nested = object.optJSONArray(nestedKey);
            return nested == null ? new JSONArray() : nested;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Starts a quiet background reload when one is pending and nothing is being edited; the flag
     * is cleared first so one request runs once. In the mock, after finishing or without a view,
     * the flag stays set.
     */
    private void refreshProfileIfIdle() {
        if (!profileRefreshPending || isFinished || content == null
                || isProfileEditing() || useLocalPsdMock()) {
            return;
        }
        profileRefreshPending = false;
        loadAppSettings(content.getContext(), false);
    }

    /**
     * Rebuilds the page from scratch: puts content in or out of the profile ScrollView, removes
     * all views, clears fontPreviewText, runs the page builder, applies the chat font scale on
     * every page but the font page, installs the navigation touch helper, queues any pending
     * refresh and sets the lock button's visibility.
     */
    private void render(Context context) {
        updateProfileContainer(context);
        content.removeAllViews();
        content.setBackgroundColor(Color.WHITE);
        fontPreviewText = null;
        if (currentPage == PAGE_PROFILE) {
            buildProfile(context);
        } else if (currentPage == PAGE_NOTIFY) {
            buildNotify(context);
        } else if (currentPage == PAGE_FONT) {
            buildFontSize(context);
        } else if (currentPage == PAGE_BACKGROUND) {
            buildChatBackground(context);
        } else if (currentPage == PAGE_ADD_METHOD) {
            buildAddMethod(context);
        } else {
            buildMain(context);
        }
        if (currentPage != PAGE_FONT) {
            GatChatAppearanceSettings.applyFontScale(content, currentAccount);
            // Applied again from the message queue, after the new views have been attached.
            content.post(() -> GatChatAppearanceSettings.applyFontScale(content, currentAccount));
        }
        GatNavigationTouchHelper.install(content);
        if (profileRefreshPending) {
            AndroidUtilities.runOnUIThread(this::refreshProfileIfIdle);
        }
        GatLockPasswordController.setFloatingLockButtonVisible(this, currentPage != PAGE_NOTIFY
                && currentPage != PAGE_ADD_METHOD);
    }

    /**
     * Renames the cached local thumbnail files to the paths of the server sizes and re-keys the
     * small image in ImageLoader's memory cache, so the new avatar can show from the cached files.
     * The stored locations are cleared either way.
     */
    private void replaceAvatarCache(TLRPC.User user, TLRPC.PhotoSize smallSize,
                                    TLRPC.PhotoSize bigSize) {
        if (smallSize != null && avatarSmall != null) {
            File temp = FileLoader.getInstance(currentAccount).getPathToAttach(smallSize, true);
            File old = FileLoader.getInstance(currentAccount).getPathToAttach(avatarSmall, true);
            old.renameTo(temp);
            String separator = StringDecoder.decode("").intern();
            String suffix = StringDecoder.decode("").intern();
            String oldKey = avatarSmall.volume_id + separator
                    + avatarSmall.local_id + suffix;
            String newKey = smallSize.location.volume_id + separator
                    + smallSize.location.local_id + suffix;
            ImageLoader.getInstance().replaceImageInCache(oldKey, newKey,
                    ImageLocation.getForUserOrChat(user, ImageLocation.TYPE_SMALL), false);
        }
        if (bigSize != null && avatarBig != null) {
            File temp = FileLoader.getInstance(currentAccount).getPathToAttach(bigSize, true);
            File old = FileLoader.getInstance(currentAccount).getPathToAttach(avatarBig, true);
            old.renameTo(temp);
        }
        avatarSmall = null;
        avatarBig = null;
    }

    /**
     * Looks up a resource by name in this package; getIdentifier returns 0 when none exists.
     */
    private int resId(Context context, String name) {
        return context.getResources().getIdentifier(name,
                StringDecoder.decode("").intern(), context.getPackageName());
    }

    /**
     * Builds a slice resource name from the state and slice index with a fixed format.
     */
    private String resourceName(int state, int slice) {
        return String.format(Locale.US, StringDecoder.decode("").intern(), state, slice);
    }

    /**
     * Radius and stroke width are design dp; a stroke width of 0 draws no border.
     */
    private GradientDrawable roundRect(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPixels(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(toPixels(strokeWidth), strokeColor);
        }
        return drawable;
    }

    /**
     * Negative values are only rounded, keeping layout constants intact; others are scaled and
     * rounded, so 338 at scale 1.096 gives 370.
     */
    private int scaleDp(float sourceDp) {
        return sourceDp < 0 ? Math.round(sourceDp) : Math.round(sourceDp * scaleFactor);
    }

    private int scaleDp(int sourceDp) {
        return sourceDp < 0 ? sourceDp : Math.round(sourceDp * scaleFactor);
    }

    /**
     * Like optString, but an empty value also gives the fallback.
     */
    private String safeString(JSONObject object, String key, String fallback) {
        String value = object.optString(key, fallback);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private void saveAppSettings(Context context) {
        saveAppSettings(context, null);
    }

    /**
     * Returns without saving while a save or load runs, or before settings loaded outside the
     * mock. Saves font and background locally, then sends all fields; region is sent only when
     * regionOverride is given. On success the echoed settings are applied and the nickname sync
     * runs; a failure with a message shows a modal, and the page re-renders either way.
     */
    private void saveAppSettings(Context context, String regionOverride) {
        if (savingSettings || loadingSettings || (!appSettingsLoaded && !useLocalPsdMock())) {
            return;
        }
        // Saved locally before the request, so the new font and background apply even if the
        // request fails.
        GatChatAppearanceSettings.save(currentAccount, fontSize, chatBackground);
        JSONObject object = new JSONObject();
        try {
            object.put(StringDecoder.decode("").intern(), avatarKey);
            object.put(StringDecoder.decode("").intern(), nickname);
            object.put(StringDecoder.decode("").intern(), zodiac);
            if (regionOverride != null) {
                object.put(StringDecoder.decode("").intern(), regionOverride);
            }
            object.put(StringDecoder.decode("").intern(), soundEnabled);
            object.put(StringDecoder.decode("").intern(), vibrateEnabled);
            object.put(StringDecoder.decode("").intern(), backgroundNotifyEnabled);
            object.put(StringDecoder.decode("").intern(), forbidAddMe);
            object.put(StringDecoder.decode("").intern(), allowPhone);
            object.put(StringDecoder.decode("").intern(), allowId);
            object.put(StringDecoder.decode("").intern(), fontSize);
            object.put(StringDecoder.decode("").intern(), chatBackground);
        } catch (Exception e) {
            showModal(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            return;
        }
        savingSettings = true;
        sendBizRaw(StringDecoder.decode("").intern(), object, (ok, error, response) -> {
            savingSettings = false;
            if (ok) {
                if (response != null) {
                    applyAppSettings(response);
                }
                syncCurrentUserNicknameFromSettings();
            } else if (!TextUtils.isEmpty(error)) {
                String message = GatUserMessage.forDisplay(error,
                        StringDecoder.decode("").intern());
                showModal(StringDecoder.decode("").intern(), message);
            }
            if (content != null) {
                render(context);
            }
            refreshProfileIfIdle();
        });
    }

    /**
     * Applies a previewed background only when editing is allowed and it differs from the current
     * one: it is saved locally, re-rendered, sent to the server and confirmed with a toast.
     */
    private void selectChatBackground(Context context, String value) {
        if (canEditSettings(context, StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern()) && !TextUtils.equals(chatBackground, value)) {
            chatBackground = value;
            GatChatAppearanceSettings.save(currentAccount, fontSize, chatBackground);
            render(context);
            saveAppSettings(context);
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts the action under a fixed key into the body, changing the caller's object in place, and
     * sends it as UTF-8 JSON in a raw business-data request on the selected account. A server
     * error passes its text or a fixed message, an unexpected response or unparsable data passes a
     * fixed message, and a parsed reply passes its success flag, message field and the object.
     */
    private void sendBizRaw(String action, JSONObject body, BizRawCallback callback) {
        try {
            JSONObject json = body == null ? new JSONObject() : body;
            json.put(StringDecoder.decode("").intern(), action);
            TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
            request.biz_data = new TLRPC.TL_bizDataRaw();
            request.biz_data.data = json.toString().getBytes(StandardCharsets.UTF_8);
            // The token overwrites any earlier one; onFragmentDestroy cancels the one stored here.
            settingsRequestToken = ConnectionsManager.getInstance(UserConfig.selectedAccount).sendRequest(
                    request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                        if (error != null) {
                            callback.onResult(false, TextUtils.isEmpty(error.text)
                                    ? StringDecoder.decode("").intern()
                                    : error.text, null);
                            return;
                        }
                        if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                            callback.onResult(false,
                                    StringDecoder.decode("").intern(), null);
                            return;
                        }
                        try {
                            TLRPC.TL_bizDataRaw raw = (TLRPC.TL_bizDataRaw) response;
                            JSONObject result = new JSONObject(new String(
                                    raw.data == null ? new byte[0] : raw.data,
                                    StandardCharsets.UTF_8));
                            callback.onResult(result.optBoolean(
                                            StringDecoder.decode("").intern()),
                                    result.optString(
                                            StringDecoder.decode("").intern(), ""), result);
                        } catch (Exception e) {
                            callback.onResult(false,
                                    StringDecoder.decode("").intern(), null);
                        }
                    }), ConnectionsManager.RequestFlagFailOnServerErrors);
        } catch (Exception e) {
            // Failures while building the request reach the callback right away on the calling
            // thread.
            callback.onResult(false, StringDecoder.decode("").intern(), null);
        }
    }

    /**
     * Moves a knob by its left margin in pixels; a null knob, as addImagePx returns for a missing
     * image, is ignored.
     */
    private void setFontSliderKnobCenter(ImageView knob, float centerDp) {
        if (knob == null) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) knob.getLayoutParams();
        params.leftMargin = AndroidUtilities.dp(fontSliderKnobLeftDp(centerDp) * scaleFactor);
        knob.setLayoutParams(params);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Slices not drawn from the asset: the avatar slice (10 or 32) outside the mock, the zodiac
     * icon slice (3 or 25), slices 1, 2, 4, 5, 7 and 8 on the notify and add-method pages where
     * drawSwitchPx draws switches, and slice 9 on the font page.
     */
    private boolean shouldSkipDynamicSlice(int state, int slice) {
        if (!useLocalPsdMock() && state == 2 && slice == 10) {
            return true;
        }
        if (!useLocalPsdMock() && state == 3 && slice == 32) {
            return true;
        }
        if (state == 2 && slice == 3) {
            return true;
        }
        if (state == 3 && slice == 25) {
            return true;
        }
        if (state == 4 || state == 7) {
            return slice == 1 || slice == 2 || slice == 4 || slice == 5 || slice == 7 || slice == 8;
        }
        if (state == 5) {
            return slice == 9;
        }
        return false;
    }

    /**
     * True only in debug builds hosted by GatQaHostActivity with a shared-preference flag set;
     * many paths then skip server loads and saves and draw the static design.
     */
    private boolean useLocalPsdMock() {
        if (!BuildVars.DEBUG_VERSION || !(getParentActivity() instanceof GatQaHostActivity)) {
            return false;
        }
        SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences(
                StringDecoder.decode("").intern(), Activity.MODE_PRIVATE);
        return prefs.getBoolean(StringDecoder.decode("").intern(), false);
    }

    /**
     * Does nothing without an activity; otherwise shows a one-button dialog through showDialog,
     * which counts as editing in isProfileEditing while open.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder.decode("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Opens a single-line editor dialog. The positive button trims the text, shows emptyMessage
     * for blank input, and calls the committer only if editing is still allowed then, since a load
     * or save may have started while the dialog was open.
     */
    private void showProfileTextEditor(Context context, String title, String value, String hint,
                                       String emptyMessage, ProfileTextCommitter committer) {
        if (getParentActivity() == null || !canEditProfile(context)) {
            return;
        }
        FrameLayout container = new FrameLayout(getParentActivity());
        container.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(8),
                AndroidUtilities.dp(24), 0);
        EditText editText = new EditText(getParentActivity());
        editText.setSingleLine(true);
        editText.setText(value == null ? "" : value);
        editText.setHint(hint);
        editText.setSelectAllOnFocus(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        container.addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48,
                Gravity.TOP | Gravity.LEFT));

        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setView(container);
        builder.setNegativeButton(StringDecoder.decode("").intern(), null);
        builder.setPositiveButton(StringDecoder.decode("").intern(), (dialog, which) -> {
            String nextValue = editText.getText() == null ? "" : editText.getText().toString().trim();
            if (TextUtils.isEmpty(nextValue)) {
                showModal(StringDecoder.decode("").intern(), emptyMessage);
                return;
            }
            if (canEditProfile(context)) {
                committer.commit(nextValue);
            }
        });
        showDialog(builder.create());
    }

    /**
     * Lists provinces from GatPointsAddressActivity; an out-of-range index or the same region is
     * ignored. Otherwise the region is set, rendered and passed as regionOverride, because
     * saveAppSettings leaves region out of the payload without it.
     */
    private void showRegionPicker(Context context) {
        if (getParentActivity() == null || !canEditProfile(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder.decode("").intern());
        builder.setItems(GatPointsAddressActivity.CHINA_PROVINCES, (dialog, which) -> {
            if (which < 0 || which >= GatPointsAddressActivity.CHINA_PROVINCES.length) {
                return;
            }
            String newRegion = GatPointsAddressActivity.CHINA_PROVINCES[which];
            if (TextUtils.equals(region, newRegion)) {
                return;
            }
            region = newRegion;
            render(context);
            saveAppSettings(context, newRegion);
        });
        builder.setNegativeButton(StringDecoder.decode("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Reads a slice index from an id with a fixed prefix, taking the digits from its sixth
     * character on, or else from the number before the first underscore of the file name, so a
     * file name starting 12_ gives 12. Returns 0 when neither parses, and drawSliceState skips
     * those.
     */
    private int sliceIndex(JSONObject item) {
        String id = item.optString(StringDecoder.decode("").intern(), "");
        if (id.startsWith(StringDecoder.decode("").intern())) {
            try {
                return Integer.parseInt(id.substring(6));
            } catch (Exception ignored) {
            }
        }
        String file = item.optString(StringDecoder.decode("").intern(), "");
        int underscore = file.indexOf('_');
        if (underscore > 0) {
            try {
                return Integer.parseInt(file.substring(0, underscore));
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    // Snap to the design stop nearest the current/released slider center.
    private float snapFontSliderCenterDp(float centerDp) {
        return FONT_SLIDER_STOP_CENTERS_DP[fontSliderIndexFromCenterDp(centerDp)];
    }

    /**
     * Source pixels to design dp: 300 becomes 100.
     */
    private float sourceDp(double sourcePx) {
        return (float) sourcePx / SOURCE_TO_DP;
    }

    /**
     * State 3 draws 195 source px (65 dp) lower to fit the open list; other states are not
     * shifted.
     */
    private double stateYOffsetPx(int state) {
        return state == 3 ? 195 : 0;
    }

    // Right-aligns the badge at rightPx, sized to its text within fixed bounds.
    private void styleProfileBadge(TextView view, GatIdentityBadge identity, String text,
                                   int rightPx) {
        view.setText(text);
        view.setTextColor(identity.textColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(identity.bgColor);
        background.setCornerRadius(
                AndroidUtilities.dp(scaleFloat(3f)));
        if (identity.hasBorderColor) {
            background.setStroke(AndroidUtilities.dp(
                    scaleFloat(1f)),
                    identity.borderColor);
        }
        view.setBackground(background);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        int minimumWidthPx = AndroidUtilities.dp(scaleFloat(48f));
        int maximumWidthPx = AndroidUtilities.dp(scaleFloat(110f));
        int horizontalPaddingPx = AndroidUtilities.dp(scaleFloat(12f));
        // Width is the text width plus 12 dp padding, clamped to 48 to 110 dp. Example at scale 1
        // and density 2: 60 px of text plus 24 px is 84 px, raised to the 96 px minimum, so with
        // rightPx 670 the left margin is 574.
        int measuredWidthPx = (int) Math.ceil(view.getPaint().measureText(text))
                + horizontalPaddingPx;
        params.width = Math.min(maximumWidthPx, Math.max(minimumWidthPx, measuredWidthPx));
        params.leftMargin = rightPx - params.width;
        view.setLayoutParams(params);
    }

    /**
     * Pushes a meaningful nickname to the account profile as the first name with an empty last
     * name. Skipped when finished, on another account, while a sync runs, or with no user id. A
     * nickname already confirmed only refreshes the cache and posts mainUserInfoChanged. A 12
     * second timeout cancels the request and tells the user.
     */
    private void syncCurrentUserNicknameFromSettings() {
        if (isFinished || currentAccount != UserConfig.selectedAccount
                || !isMeaningfulProfileNickname(nickname) || nicknameSyncRequestToken != 0) {
            return;
        }
        long expectedUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (expectedUserId <= 0) {
            return;
        }
        String localNickname = nickname.trim();
        if (TextUtils.equals(confirmedNickname, localNickname)) {
            GatProfileSettingsCache.save(currentAccount, nickname, zodiac, region);
            getNotificationCenter().postNotificationName(NotificationCenter.mainUserInfoChanged);
            return;
        }

        TL_account.updateProfile request = new TL_account.updateProfile();
        // Flags 3 marks both name fields as set, so the empty last name clears any existing one.
        request.flags = 3;
        request.first_name = localNickname;
        request.last_name = "";
        int[] requestTokenHolder = new int[1];
        // The array is a final holder for the lambdas; both the response and the timeout compare
        // it with nicknameSyncRequestToken and ignore themselves once another sync or the timeout
        // has taken over.
        nicknameSyncRequestToken = requestTokenHolder[0] = ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) ->
                AndroidUtilities.runOnUIThread(() -> {
                    if (nicknameSyncRequestToken != requestTokenHolder[0]) {
                        return;
                    }
                    nicknameSyncRequestToken = 0;
                    clearNicknameSyncTimeout();
                    if (isFinished || currentAccount != UserConfig.selectedAccount
                            || UserConfig.getInstance(currentAccount).getClientUserId() != expectedUserId) {
                        return;
                    }
                    String failedTitle = StringDecoder.decode("").intern();
                    if (error != null || !(response instanceof TLRPC.User) || response instanceof TLRPC.TL_userEmpty) {
                        showModal(failedTitle, StringDecoder.decode("").intern());
                        refreshProfileIfIdle();
                        return;
                    }
                    TLRPC.User user = (TLRPC.User) response;
                    // Accepted only when the server returns the same live user with exactly the
                    // sent first name and no last name; otherwise the user is told it failed.
                    if (user.id != expectedUserId || user.deleted || user.min
                            || !TextUtils.equals(user.first_name, localNickname)
                            || !TextUtils.isEmpty(user.last_name)) {
                        showModal(failedTitle, StringDecoder.decode("").intern());
                        refreshProfileIfIdle();
                        return;
                    }
                    confirmedNickname = localNickname;
                    MessagesController.getInstance(currentAccount).putUser(user, false);
                    ArrayList<TLRPC.User> users = new ArrayList<>();
                    users.add(user);
                    MessagesStorage.getInstance(currentAccount).putUsersAndChats(
                            users, null, false, true);
                    UserConfig.getInstance(currentAccount).setCurrentUser(user);
                    UserConfig.getInstance(currentAccount).saveConfig(true);
                    GatProfileSettingsCache.save(currentAccount, localNickname, zodiac, region);
                    notifyCurrentUserProfileChanged(MessagesController.UPDATE_MASK_NAME);
                    refreshProfileIfIdle();
                }), ConnectionsManager.RequestFlagFailOnServerErrors);
        nicknameSyncTimeout = () -> {
            if (nicknameSyncRequestToken != requestTokenHolder[0]) {
                return;
            }
            nicknameSyncRequestToken = 0;
            ConnectionsManager.getInstance(currentAccount).cancelRequest(requestTokenHolder[0], false);
            nicknameSyncTimeout = null;
            if (UserConfig.getInstance(currentAccount).getClientUserId() == expectedUserId) {
                showModal(StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern());
            }
            refreshProfileIfIdle();
        };
        AndroidUtilities.runOnUIThread(nicknameSyncTimeout, 12000);
    }

    /**
     * Makes a TextView with a scaled size in dp rather than sp, so the system font scale does not
     * change this layout.
     */
    private TextView text(Context context, String value, int sourceSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sourceSp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    /**
     * Centers texts containing one fixed marker or equal to one of three fixed values; others are
     * left-aligned and vertically centered.
     */
    private int textGravity(String value) {
        String center = StringDecoder.decode("").intern();
        if (value.contains(center)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)) {
            return Gravity.CENTER;
        }
        return Gravity.CENTER_VERTICAL | Gravity.LEFT;
    }

    /**
     * Checks that editing is allowed, flips the flag, applies it to the device at once, re-renders
     * and then saves.
     */
    private void toggleNotificationSetting(Context context, Runnable change) {
        if (!canEditSettings(context,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern())) {
            return;
        }
        change.run();
        applyNativeNotificationSettings();
        render(context);
        saveAppSettings(context);
    }

    /**
     * Same order as toggleNotificationSetting without applying anything to the device.
     */
    private void toggleSetting(Context context, Runnable change) {
        if (!canEditSettings(context,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern())) {
            return;
        }
        change.run();
        render(context);
        saveAppSettings(context);
    }

    /**
     * Sets the fallback preview to 17 dp times the value's multiplier, then by scaleFactor, so 1.2
     * gives 20.4 dp at scale 1; on the sliced page there is no preview text and it does nothing.
     */
    private void updateFontPreview(String value) {
        if (fontPreviewText == null) {
            return;
        }
        float multiplier = GatChatAppearanceSettings.getFontScaleForValue(value);
        float baseSourceSp = 17f;
        fontPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                scaleFloat(multiplier * baseSourceSp));
    }

    /**
     * Converts the touch x, in pixels within the strip, to design dp, adds the strip's 53 dp left
     * edge, clamps between the first and last stop, snaps and moves knob and preview. Example at
     * scale 1 and density 2: x 140 px is 70 dp, plus 53 gives 123, nearest stop 106.33 (index 1).
     * Only a release with a changed size saves.
     */
    private void updateFontSliderFromTouch(Context context, ImageView knob, MotionEvent event,
                                           boolean persist) {
        float trackStartDp = event.getX() / AndroidUtilities.density / scaleFactor
                + FONT_SLIDER_TOUCH_LEFT_DP;
        float clampedDp = clamp(trackStartDp, FONT_SLIDER_STOP_CENTERS_DP[0],
                FONT_SLIDER_STOP_CENTERS_DP[FONT_SLIDER_STOP_CENTERS_DP.length - 1]);
        float snappedDp = snapFontSliderCenterDp(clampedDp);
        String nextFontSize = fontSizeFromSliderCenterDp(snappedDp);
        setFontSliderKnobCenter(knob, snappedDp);
        updateFontPreview(nextFontSize);
        if (persist && !TextUtils.equals(fontSize, nextFontSize)) {
            fontSize = nextFontSize;
            GatChatAppearanceSettings.save(currentAccount, fontSize, chatBackground);
            if (!useLocalPsdMock()) {
                saveAppSettings(context);
            }
        }
    }

    /**
     * On the live profile page content is moved into a ScrollView so the taller page with its
     * level row can scroll; on other pages it goes back to the root and the level request is
     * reset. When content is already in the right container nothing changes.
     */
    private void updateProfileContainer(Context context) {
        if (currentPage == PAGE_PROFILE && !useLocalPsdMock()) {
            if (profileScroll == null) {
                rootLayout.removeView(content);
                profileScroll = new ScrollView(context);
                profileScroll.setFillViewport(true);
                profileScroll.setVerticalScrollBarEnabled(false);
                profileScroll.addView(content, new FrameLayout.LayoutParams(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                rootLayout.addView(profileScroll, LayoutHelper.createFrame(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            }
            return;
        }
        if (profileScroll == null) {
            return;
        }
        cancelProfileLevelRequest();
        profileLevelRequested = false;
        profileScroll.removeView(content);
        rootLayout.removeView(profileScroll);
        profileScroll = null;
        rootLayout.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT));
    }

    /**
     * Uses the fetched identity or the default user badge, with the level or a fixed placeholder
     * as text; a fetched membership identity is turned into one for the current level and shows
     * its own name. With a separate VIP badge, that badge ends at 335 dp and the main one ends 5
     * dp left of it; otherwise the VIP view is hidden and the main badge ends at 335 dp.
     */
    private void updateProfileLevelBadge() {
        if (profileLevelView == null) {
            return;
        }
        GatIdentityBadge identity = profileIdentityBadge != null
                ? profileIdentityBadge : GatIdentityBadge.user();
        String text = profileLevel != null && !profileLevel.isEmpty() ? profileLevel
                : StringDecoder.decode("").intern();
        if (profileIdentityBadge != null) {
            identity = identity.isMembershipBadge() ? identity.membershipBadge(profileLevel)
                    : identity;
            text = identity.name;
        }
        int managementBadgeRightPx = AndroidUtilities.dp(scaleFloat(335f));
        int regularBadgeGapPx = AndroidUtilities.dp(scaleFloat(5f));
        profileVipView.setVisibility(identity.hasSeparateVip() ? View.VISIBLE : View.GONE);
        if (identity.hasSeparateVip()) {
            GatIdentityBadge vipIdentity = identity.membershipBadge(profileLevel);
            styleProfileBadge(profileVipView, vipIdentity, vipIdentity.name,
                    managementBadgeRightPx);
            FrameLayout.LayoutParams vipParams = (FrameLayout.LayoutParams)
                    profileVipView.getLayoutParams();
            managementBadgeRightPx = vipParams.leftMargin - regularBadgeGapPx;
        }
        styleProfileBadge(profileLevelView, identity, text, managementBadgeRightPx);
    }

    /**
     * Falls back to a scale of 1 when the display width is not known yet, that is 0 or less.
     */
    private void updateScaleFactor() {
        float screenWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidth <= 0) {
            screenWidth = DESIGN_WIDTH_DP;
        }
        scaleFactor = screenWidth / DESIGN_WIDTH_DP;
    }

    /**
     * Maps eleven fixed zodiac values to icons; any other value, null included, gets the rat icon
     * in its open or closed form depending on zodiacExpanded.
     */
    private int zodiacIconRes(String value) {
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_ox;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_tiger;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_rabbit;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_dragon;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_snake;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_horse;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_goat;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_monkey;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_rooster;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_dog;
        }
        if (StringDecoder.decode("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_pig;
        }
        return zodiacExpanded ? R.drawable.im_settings_zodiac_rat_expanded
                : R.drawable.im_settings_zodiac_rat_collapsed;
    }
}
