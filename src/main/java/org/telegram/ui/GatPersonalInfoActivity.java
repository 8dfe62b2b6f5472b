/*
 * Builds a full-screen profile page for one account out of image slices, text views and
 * transparent touch views, all placed in the coordinates of a 1125-unit-wide design and scaled to
 * the screen width. Data reaches its fields from a prefetched JSON profile, the cached own-account
 * settings, the local user object and server replies sent as JSON inside a raw business-data
 * request, and each applied reply ends in a full rebuild of the view tree. Three modes pick the
 * artwork, rows and buttons, and a shared-contact-card flow shows the full page only once a
 * strictly validated profile reply has arrived, with its own timeout. Generation counters, a
 * revision counter and isProfileEditing drop stale replies and hold refreshes back until saves,
 * uploads and dialogs finish. Own-account avatar changes go through ImageUpdater and the photo
 * upload call, then update caches and notify other screens.
 */
package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatBlockedUsers;
import org.telegram.messenger.GatProfileSettingsCache;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Acts as a NotificationCenter observer so name and avatar updates for the shown user reach the
 * page, and as the ImageUpdater delegate so a picked photo can be uploaded as the own avatar.
 */
public class GatPersonalInfoActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate, ImageUpdater.ImageUpdaterDelegate {
    /**
     * The three mode values select background, back arrow, avatar position, row layout and action
     * buttons; the mode given here can later be replaced by the debug QA setting or by the
     * relation field of a profile reply.
     */
    public static final int MODE_MANAGER_VIEW_MEMBER = 0;
    public static final int MODE_MEMBER_VIEW_MEMBER = 1;
    public static final int MODE_MEMBER_VIEW_MANAGER = 2;

    /**
     * Layout numbers are in design units three times the size of dp: dividing by 3 maps the
     * 1125-unit-wide design onto the 375-dp base width below, e.g. x 432 becomes 144 dp before
     * screen scaling.
     */
    private static final float SOURCE_SCALE = 3.0f;
    private static final int DESIGN_WIDTH_DP = 375;

    private FrameLayout root;
    private ImageUpdater imageUpdater;
    private boolean groupMemberQa;
    private boolean fromGroup;
    private boolean fromSharedContactCard;
    private boolean returnToExistingChat;
    private boolean isFriend;
    private boolean friendshipLoaded;
    private boolean friendRequestPending;
    private boolean savingProfile;
    private boolean profilePrefetched;
    private boolean profileRefreshPending;
    private boolean profileRebuildPending;
    private boolean currentUserSettingsLoaded;
    private boolean canViewLevel;
    private boolean blacklisted;
    private boolean publicVipKnown;
    /**
     * Ratio of the real screen width in dp to the 375-dp design width; set by updateScaleFactor
     * before any view is built and applied by scaleToPx and scaleToFloat.
     */
    private float scaleFactor = 1;
    private int mode;
    private long targetUserId = 984305;
    private String nickname = H2725822d._se_v1("").intern();
    private String memberId = H2725822d._se_v1("").intern();
    private String attribute = H2725822d._se_v1("").intern();
    private String userLevel = H2725822d._se_v1("").intern();
    private GatIdentityBadge identityBadge = GatIdentityBadge.user();
    private String lastLoginTime = H2725822d._se_v1("").intern();
    private String region = H2725822d._se_v1("").intern();
    private String remarkName = "";
    private TLRPC.FileLocation avatarSmall;
    private TLRPC.FileLocation avatarBig;
    /**
     * Non-zero while the avatar photo upload request is in flight; isProfileEditing treats that as
     * editing so refreshes wait, and onFragmentDestroy cancels it.
     */
    private int avatarUploadRequest;
    /**
     * Bumped when a notification changes the shown user's data; save and load callbacks compare it
     * with the value they started with to learn that their reply may be older than the local
     * state.
     */
    private int profileRevision;
    /**
     * Holds the token of the most recent sendBizRaw call, overwritten by each new request, and is
     * what onFragmentDestroy cancels.
     */
    private int profileRequestToken;
    /**
     * Each load increments its own counter and keeps the value; a reply is applied only if no
     * newer load of the same kind was started in the meantime.
     */
    private int memberProfileGeneration;
    private int currentSettingsGeneration;
    /**
     * Set only by setPrefetchedProfile after the profile passes the id checks, and applied once in
     * createView so the page can show data before any network reply.
     */
    private JSONObject prefetchedProfile;
    private ProfileDelegate profileDelegate;
    /**
     * State for the shared-contact-card flow: loading and loaded gate what the card shows, limited
     * means the reply exposed only a reduced profile, and the two can flags decide whether the
     * action button chats or sends a friend request.
     */
    private boolean sharedProfileLoading;
    private boolean sharedProfileLoaded;
    private boolean sharedProfileLimited;
    private boolean sharedCanChat;
    private boolean sharedCanAddFriend;
    private String sharedProfileMessage = "";

    public interface ProfileDelegate {
        void onProfileUpdated(long userId, String displayUid, String nickname, String remarkName);

        void onReturnToExistingChat(long userId);
    }

    private interface BizRawCallback {
        void onResult(boolean success, String errorText, JSONObject response);
    }

    /**
     * Default constructor opens the manager-views-member layout.
     */
    public GatPersonalInfoActivity() {
        this(MODE_MANAGER_VIEW_MEMBER);
    }

    /**
     * The level row is allowed in every mode except member viewing member; applyProfile may change
     * this later.
     */
    public GatPersonalInfoActivity(int mode) {
        this.mode = mode;
        canViewLevel = mode != MODE_MEMBER_VIEW_MEMBER;
    }

    /**
     * A positive target id clears the member id, so the page shows no display id until a profile
     * reply or setInitialProfile fills it.
     */
    public GatPersonalInfoActivity(int mode, long targetUserId) {
        this.mode = mode;
        canViewLevel = mode != MODE_MEMBER_VIEW_MEMBER;
        this.targetUserId = targetUserId;
        if (targetUserId > 0) {
            memberId = "";
        }
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().addObserver(this, NotificationCenter.mainUserInfoChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        getNotificationCenter().removeObserver(this, NotificationCenter.mainUserInfoChanged);
        if (profileRequestToken != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(profileRequestToken, true);
            profileRequestToken = 0;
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

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        applyDebugQaMode();
        // In mock mode the prefetched profile is ignored so the fixed QA values set by
        // applyDebugQaMode stay on screen.
        if (!shouldUsePsdMock() && prefetchedProfile != null) {
            applyProfile(prefetchedProfile);
        }
        if (!shouldUsePsdMock() && isCurrentUserProfile()) {
            applyCurrentUserProfileSnapshot();
            applyCachedCurrentUserSettings();
        }

        root = new FrameLayout(context);
        root.setClipChildren(true);
        root.setClipToPadding(true);
        rebuild(context);
        if (!shouldUsePsdMock()) {
            // A valid prefetched profile stands in for the first member load; onResume still
            // reloads for group and shared-card entry.
            if (!profilePrefetched) {
                loadMemberProfile(context);
            }
            if (isCurrentUserProfile()) {
                loadCurrentUserSettings(context);
            }
        }

        fragmentView = root;
        return fragmentView;
    }

    /**
     * For example a 411-dp-wide screen gives 411 / 375 ≈ 1.096; a zero or negative width falls
     * back to 375 so the factor becomes 1 and layout does not collapse.
     */
    private void updateScaleFactor() {
        float widthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (widthDp <= 0) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    /**
     * Converts design units to base dp: 1125 / 3 = 375.
     */
    private float source(float value) {
        return value / SOURCE_SCALE;
    }

    private float scaleToFloat(float px) {
        return px * scaleFactor;
    }

    /**
     * Negative inputs are rounded but not scaled, so special size values such as -1 passed to
     * LayoutHelper keep their meaning; positive ones are multiplied by scaleFactor, e.g. 144 ×
     * 1.096 rounds to 158.
     */
    private int scaleToPx(float px) {
        if (px < 0) {
            return Math.round(px);
        }
        return Math.round(px * scaleFactor);
    }

    /**
     * Every data change rebuilds the whole tree from scratch rather than updating individual
     * views, so any view reference held across a rebuild is stale afterwards.
     */
    private void rebuild(Context context) {
        root.removeAllViews();
        buildBackground(context);
        buildTopBar(context);
        // A shared contact card shows only the reduced card until a full, non-limited profile has
        // been validated; a limited reply keeps the reduced card with its message.
        if (fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLimited)) {
            buildSharedContactCard(context);
            return;
        }
        buildAvatar(context);
        if (!shouldUsePsdMock() && !isCurrentUserProfile()) {
            buildPublicBadges(context);
        }
        buildInfoRows(context);
        buildActions(context);
    }

    /**
     * When loaded, shows the name row; below it shows either the loading text or the server's
     * message, and finally the action button.
     */
    private void buildSharedContactCard(Context context) {
        if (sharedProfileLoaded) {
            addSourceImage(root, context, R.drawable.im_profile_s2_005_name_row, 97, 440, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 167, 461, 97, 46, 48, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, nickname, 461, 46, 48);
        }
        String message = sharedProfileLoading ? H2725822d._se_v1("").intern() : sharedProfileMessage;
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = text(context, GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), 14, Color.WHITE, false);
            messageView.setGravity(Gravity.CENTER);
            addSourceView(root, messageView, 97, 610, 932, 240);
        }
        // The button appears while nothing is loaded yet, so the user can retry, or for another
        // user's card when chatting, adding or a pending request makes the action meaningful;
        // while loading there is no button.
        if (!sharedProfileLoading && (!sharedProfileLoaded
                || !isCurrentUserProfile() && (sharedCanChat || sharedCanAddFriend || friendRequestPending))) {
            addActionButton(context, R.drawable.im_profile_s2_009_chat_button, 359, 910, 407, 155, groupActionLabel(), Color.WHITE, v -> openGroupAction(context));
        }
    }

    private void buildBackground(Context context) {
        addSourceImage(root, context, pageBackgroundRes(), 0, 0, 1125, 2436, ImageView.ScaleType.FIT_XY);
    }

    /**
     * The transparent back touch area spans 260 by 170 design units, much larger than the 48-by-63
     * arrow, so the arrow is easy to hit.
     */
    private void buildTopBar(Context context) {
        addSourceImage(root, context, backArrowRes(), 81, 203, 48, 63, ImageView.ScaleType.FIT_CENTER);

        View backTouch = new View(context);
        backTouch.setClickable(true);
        backTouch.setOnClickListener(v -> finishFragment());
        addSourceView(root, backTouch, 0, 150, 260, 170);

        addTextMapLabel(context, H2725822d._se_v1("").intern(), 465, 206, 189, 46, 48, Color.WHITE, Gravity.CENTER, 0);
    }

    /**
     * Real data uses the live avatar view; in mock mode a fixed picture per mode is drawn at the
     * same spot.
     */
    private void buildAvatar(Context context) {
        if (!shouldUsePsdMock()) {
            addProfileAvatar(context);
            return;
        }
        if (mode == MODE_MANAGER_VIEW_MEMBER) {
            addSourceImage(root, context, R.drawable.im_profile_s1_013_avatar, 432, 383, 261, 269, ImageView.ScaleType.FIT_CENTER);
        } else if (mode == MODE_MEMBER_VIEW_MEMBER) {
            addSourceImage(root, context, R.drawable.im_profile_s2_002_avatar, 444, 440, 261, 269, ImageView.ScaleType.FIT_CENTER);
        } else {
            addSourceImage(root, context, R.drawable.im_profile_s3_002_avatar, 441, 403, 261, 269, ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Position depends on mode but size is fixed at 261 by 269 design units; tapping the avatar
     * opens the upload flow, which accepts only the signed-in user's own profile.
     */
    private void addProfileAvatar(Context context) {
        float avatarX;
        float avatarY;
        if (mode == MODE_MANAGER_VIEW_MEMBER) {
            avatarX = 432;
            avatarY = 383;
        } else if (mode == MODE_MEMBER_VIEW_MEMBER) {
            avatarX = 444;
            avatarY = 440;
        } else {
            avatarX = 441;
            avatarY = 403;
        }
        TLRPC.User user = resolveProfileUser();
        BackupImageView avatarImage = new BackupImageView(context);
        // The radius is converted twice, design units then scale then dp: 130 / 3 ≈ 43.3, ×1.096 ≈
        // 47 on a 411-dp screen, then AndroidUtilities.dp turns it into pixels.
        avatarImage.setRoundRadius(AndroidUtilities.dp(scaleToPx(source(130))));
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(AndroidUtilities.dp(scaleToPx(source(54))));
        avatarDrawable.setInfo(currentAccount, user);
        avatarImage.setForUserOrChat(user, avatarDrawable);
        avatarImage.setClickable(true);
        avatarImage.setOnClickListener(v -> openAvatarUploadMenu(context));
        addSourceView(root, avatarImage, avatarX, avatarY, 261, 269);
    }

    /**
     * Places one image slice at a design rectangle; FIT_XY stretches row backgrounds, FIT_CENTER
     * keeps icon proportions.
     */
    private ImageView addSourceImage(FrameLayout target, Context context, int resId, float x, float y, float width, float height, ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addSourceView(target, imageView, x, y, width, height);
        return imageView;
    }

    /**
     * Converts a rectangle given in design units to base dp before addView scales it to the
     * screen.
     */
    private void addSourceView(FrameLayout target, View view, float x, float y, float width, float height) {
        addView(target, view, source(width), source(height), source(x), source(y));
    }

    /**
     * Every child is anchored at the top-left with margins, so all placement is absolute in the
     * root FrameLayout.
     */
    private void addView(FrameLayout target, View view, float width, float height, float x, float y) {
        target.addView(view, LayoutHelper.createFrame(scaleToPx(width), scaleToPx(height), Gravity.TOP | Gravity.LEFT, scaleToPx(x), scaleToPx(y), 0, 0));
    }

    /**
     * Centers a box on the center of the design rectangle and grows it so text is not clipped: for
     * x 167, width 97, height 46, font 48 the center is (167 + 48.5) / 3 ≈ 71.8, width 97 / 3 + 8
     * ≈ 40.3, height max(15.3, 16) + 10 = 26, so the box starts at about 51.7 dp.
     */
    private TextView addTextMapLabel(Context context, String value, float x, float y, float originalWidth, float originalHeight, float originalFontSize, int color, int gravity, float originalMinWidth) {
        float centerX = source(x + originalWidth / 2f);
        float centerY = source(y + originalHeight / 2f);
        float minWidth = Math.max(source(originalWidth), source(originalMinWidth)) + 8;
        float minHeight = Math.max(source(originalHeight) + 10, source(originalFontSize) + 10);
        return addTextFrame(context, value, centerX - minWidth / 2f, centerY - minHeight / 2f, minWidth, minHeight, source(originalFontSize), color, gravity);
    }

    /**
     * Same sizing as addTextMapLabel but the right edge is pinned, so longer values grow
     * leftwards; e.g. right edge (531 + 420) / 3 = 317 dp with width 140 + 8 = 148 puts the left
     * edge at 169 dp.
     */
    private TextView addRightAnchoredTextMapLabel(Context context, String value, float rightX, float y, float originalWidth, float originalHeight, float originalFontSize, int color, int gravity, float originalMinWidth) {
        float right = source(rightX + originalWidth);
        float centerY = source(y + originalHeight / 2f);
        float minWidth = Math.max(source(originalWidth), source(originalMinWidth)) + 8;
        float minHeight = Math.max(source(originalHeight) + 10, source(originalFontSize) + 10);
        return addTextFrame(context, value, right - minWidth, centerY - minHeight / 2f, minWidth, minHeight, source(originalFontSize), color, gravity);
    }

    /**
     * Single-line with an end ellipsis, so values wider than the computed box are truncated rather
     * than wrapped.
     */
    private TextView addTextFrame(Context context, String value, float x, float y, float width, float height, float fontSize, int color, int gravity) {
        TextView textView = text(context, value, fontSize, color, true);
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(root, textView, width, height, x, y);
        return textView;
    }

    /**
     * Own profiles with real data get a reduced row set; all other cases lay out rows per mode,
     * with labels in the left column and values right-aligned.
     */
    private void buildInfoRows(Context context) {
        if (!shouldUsePsdMock() && isCurrentUserProfile()) {
            buildCurrentUserInfoRows(context);
            return;
        }

        // shouldShowLevelRow requires the shown user to be the signed-in account, and that case
        // already returned above unless mock data is on, so the level row appears here only for
        // the own profile in mock mode.
        boolean levelVisible = shouldShowLevelRow();
        int shift = 0;
        // Without the level row the rows below it move up by 184 units, exactly the gap between
        // the level row at 1349 and the next row at 1533.
        if (mode == MODE_MANAGER_VIEW_MEMBER) {
            if (!levelVisible) {
                shift -= 184;
            }
            addSourceImage(root, context, R.drawable.im_profile_s1_002_name_row, 97, 726, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 167, 754, 97, 46, 48, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, nickname, 753, 46, 48);

            addSourceImage(root, context, R.drawable.im_profile_s1_003_id_row, 97, 877, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 168, 909, 49, 36, 48, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, memberId, 908, 38, 48);

            // Remark row geometry is passed as row, label, value and edit-icon rectangles so the
            // three modes can share one builder with different artwork.
            addRemarkRow(context, R.drawable.im_profile_s1_008_remark_row, R.drawable.im_profile_s1_012_edit_icon, 96, 1016, 933, 124, 153, 1058, 103, 35, 785, 1058, 70, 35, 881, 1040, 70, 70);

            addSourceImage(root, context, R.drawable.im_profile_s1_004_attribute_row, 96, 1175, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 154, 1216, 70, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addAttributeZodiacLogo(context, 1175);

            if (levelVisible) {
                addSourceImage(root, context, R.drawable.im_profile_s1_005_last_login_row, 96, 1349, 933, 124, ImageView.ScaleType.FIT_XY);
                addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, 1391, 90, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
                addDynamicInfoValue(context, userLevel, 1390, 36, 36);
            }

            addSourceImage(root, context, R.drawable.im_profile_s1_006_region_row, 96, 1533 + shift, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, 1575 + shift, 214, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, lastLoginTime, 1573 + shift, 38, 36);

            addSourceImage(root, context, R.drawable.im_profile_s1_007_ip_row, 96, 1701 + shift, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 159, 1743 + shift, 153, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, region, 1741 + shift, 38, 36);
        } else if (mode == MODE_MEMBER_VIEW_MEMBER) {
            addSourceImage(root, context, R.drawable.im_profile_s2_005_name_row, 97, 820, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 167, 841, 97, 46, 48, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, nickname, 841, 46, 48);

            addSourceImage(root, context, R.drawable.im_profile_s2_006_id_row, 97, 944, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 168, 977, 49, 36, 48, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, memberId, 975, 38, 48);

            addRemarkRow(context, R.drawable.im_profile_s2_003_remark_row, R.drawable.im_profile_s2_010_edit_icon, 96, 1097, 933, 124, 153, 1139, 103, 35, 784, 1138, 70, 35, 881, 1119, 70, 69);

            addSourceImage(root, context, R.drawable.im_profile_s2_007_attribute_row, 96, 1270, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 153, 1308, 70, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addAttributeZodiacLogo(context, 1270);

            if (levelVisible) {
                addSourceImage(root, context, R.drawable.im_profile_s2_004_last_login_row, 96, 1446, 933, 124, ImageView.ScaleType.FIT_XY);
                addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, 1489, 90, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
                addDynamicInfoValue(context, userLevel, 1487, 36, 36);
            }

            // This mode expresses the level shift inline: each later row sits at its own position
            // or 176 units lower when the level row is shown, e.g. 1446 becomes 1622.
            addSourceImage(root, context, R.drawable.im_profile_s2_004_last_login_row, 96, levelVisible ? 1622 : 1446, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, levelVisible ? 1665 : 1489, 214, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, lastLoginTime, levelVisible ? 1663 : 1487, 36, 36);

            addSourceImage(root, context, R.drawable.im_profile_s2_004_last_login_row, 96, levelVisible ? 1798 : 1622, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, levelVisible ? 1841 : 1665, 153, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, region, levelVisible ? 1839 : 1663, 38, 36);
        } else {
            // Member viewing manager uses a 168-unit shift, matching its level row at 1425 and the
            // next row at 1593.
            if (!levelVisible) {
                shift -= 168;
            }
            addSourceImage(root, context, R.drawable.im_profile_s3_004_name_row, 97, 820, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 151, 841, 97, 46, 48, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, nickname, 841, 46, 48);

            addSourceImage(root, context, R.drawable.im_profile_s3_005_id_row, 97, 944, 932, 106, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, 977, 49, 36, 48, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, memberId, 975, 38, 48);

            addRemarkRow(context, R.drawable.im_profile_s3_003_remark_row, R.drawable.im_profile_s3_009_edit_icon, 96, 1089, 933, 124, 153, 1131, 103, 35, 784, 1130, 70, 35, 881, 1106, 70, 69);

            addSourceImage(root, context, R.drawable.im_profile_s3_006_last_login_row, 96, 1257, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, 1300, 90, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addAttributeZodiacLogo(context, 1257);

            if (levelVisible) {
                addSourceImage(root, context, R.drawable.im_profile_s3_006_last_login_row, 96, 1425, 933, 124, ImageView.ScaleType.FIT_XY);
                addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, 1468, 90, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
                addDynamicInfoValue(context, userLevel, 1466, 36, 36);
            }

            addSourceImage(root, context, R.drawable.im_profile_s3_006_last_login_row, 96, 1593 + shift, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, 1636 + shift, 214, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, lastLoginTime, 1634 + shift, 36, 36);

            addSourceImage(root, context, R.drawable.im_profile_s3_006_last_login_row, 96, 1761 + shift, 933, 124, ImageView.ScaleType.FIT_XY);
            addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, 1804 + shift, 153, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
            addDynamicInfoValue(context, region, 1802 + shift, 38, 36);
        }
    }

    /**
     * All value texts share the same right column: right edge at 531 + 420 = 951 units and a
     * minimum width of 420 units, so only the vertical position and text sizes vary.
     */
    private void addDynamicInfoValue(Context context, String value, float y, float originalHeight, float originalFontSize) {
        addRightAnchoredTextMapLabel(context, value, 531, y, 420, originalHeight, originalFontSize, Color.WHITE, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 420);
    }

    /**
     * The icon is inset 21 units down inside the 124-unit row, leaving it vertically centered as
     * an 82-unit square.
     */
    private void addAttributeZodiacLogo(Context context, float y) {
        addSourceImage(root, context, zodiacIconRes(attribute), 869, y + 21, 82, 82, ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Compares the attribute exactly against eleven fixed values in turn; anything else, including
     * an empty or unset attribute, falls through to the last drawable.
     */
    private int zodiacIconRes(String value) {
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_ox;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_tiger;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_rabbit;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_dragon;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_snake;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_horse;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_goat;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_monkey;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_rooster;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_dog;
        }
        if (H2725822d._se_v1("").intern().equals(value)) {
            return R.drawable.im_settings_zodiac_pig;
        }
        return R.drawable.im_settings_zodiac_rat;
    }

    /**
     * Own profile: name, display id, attribute and region only, with a shared fallback text for
     * empty name and region; no remark row and, per buildActions, no action buttons.
     */
    private void buildCurrentUserInfoRows(Context context) {
        String fallbackValue = H2725822d._se_v1("").intern();
        addSourceImage(root, context, R.drawable.im_profile_s2_005_name_row, 97, 820, 932, 106, ImageView.ScaleType.FIT_XY);
        addTextMapLabel(context, H2725822d._se_v1("").intern(), 167, 841, 97, 46, 48, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        addRightAnchoredTextMapLabel(context, firstNonEmpty(nickname, fallbackValue), 531, 841, 420, 46, 48, Color.WHITE, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 420);

        addSourceImage(root, context, R.drawable.im_profile_s2_006_id_row, 97, 944, 932, 106, ImageView.ScaleType.FIT_XY);
        addTextMapLabel(context, H2725822d._se_v1("").intern(), 168, 977, 49, 36, 48, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        // The id row always runs memberId through GatDisplayUid.label, unlike other modes which
        // show the raw field.
        addRightAnchoredTextMapLabel(context, GatDisplayUid.label(memberId), 531, 975, 420, 38, 48, Color.WHITE, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 420);

        addSourceImage(root, context, R.drawable.im_profile_s2_007_attribute_row, 96, 1097, 933, 124, ImageView.ScaleType.FIT_XY);
        addTextMapLabel(context, H2725822d._se_v1("").intern(), 153, 1135, 70, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        addAttributeZodiacLogo(context, 1097);

        addSourceImage(root, context, R.drawable.im_profile_s2_004_last_login_row, 96, 1270, 933, 124, ImageView.ScaleType.FIT_XY);
        addTextMapLabel(context, H2725822d._se_v1("").intern(), 152, 1313, 153, 35, 36, Color.WHITE, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        addRightAnchoredTextMapLabel(context, firstNonEmpty(region, fallbackValue), 531, 1311, 420, 38, 36, Color.WHITE, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 420);
    }

    /**
     * Besides permission and the own-account check, the trimmed level must not equal any of three
     * placeholder values, the last compared case-insensitively.
     */
    private boolean shouldShowLevelRow() {
        return isCurrentUserProfile() && canViewLevel && !TextUtils.isEmpty(userLevel) && !H2725822d._se_v1("").intern().equals(userLevel.trim()) && !H2725822d._se_v1("").intern().equals(userLevel.trim()) && !H2725822d._se_v1("").intern().equalsIgnoreCase(userLevel.trim());
    }

    /**
     * Skips badges entirely when the identity is the default user and no VIP information was seen,
     * so ordinary profiles show none.
     */
    private void buildPublicBadges(Context context) {
        boolean defaultBadge = identityBadge.isDefaultUser();
        if (!publicVipKnown && defaultBadge) {
            return;
        }
        String levelForDisplay = isCurrentUserProfile() && canViewLevel ? userLevel : "";
        // For a membership identity the primary badge is re-derived with the level, which is
        // passed only for the own profile with level permission and is empty otherwise.
        GatIdentityBadge primaryBadge = identityBadge.isMembershipBadge() ? identityBadge.membershipBadge(levelForDisplay) : identityBadge;
        // Badge widths are converted from dp to design units by multiplying by 3; the default
        // badge uses a fixed 42 dp.
        float identityWidth = defaultBadge ? 42 * 3f : primaryBadge.widthDp(110) * 3f;
        GatIdentityBadge vipBadge = primaryBadge.hasSeparateVip() ? primaryBadge.membershipBadge(levelForDisplay) : null;
        float vipWidth = vipBadge == null ? 0 : vipBadge.widthDp(70) * 3f;
        float gap = vipBadge == null ? 0 : 6 * 3f;
        // Centers the badges as a group on the design midline 562.5: a lone default badge is 126
        // units wide, so it starts at 562.5 − 63 = 499.5; with a VIP badge the 18-unit gap and its
        // width join the total.
        float startX = 1125 / 2f - (identityWidth + gap + vipWidth) / 2f;
        float y = mode == MODE_MANAGER_VIEW_MEMBER ? 670 : (mode == MODE_MEMBER_VIEW_MEMBER ? 738 : 714);
        addPublicBadge(context, primaryBadge.name, startX, y, identityWidth, primaryBadge.bgColor, primaryBadge.textColor, primaryBadge.hasBorderColor ? primaryBadge.borderColor : Color.TRANSPARENT);
        if (vipBadge != null) {
            addPublicBadge(context, vipBadge.name, startX + identityWidth + gap, y, vipWidth, vipBadge.bgColor, vipBadge.textColor, vipBadge.borderColor);
        }
    }

    /**
     * Draws a rounded badge with an optional 1-dp border, skipped when the border color is
     * transparent; height is fixed at 16 dp expressed as 48 design units.
     */
    private void addPublicBadge(Context context, String value, float x, float y, float originalWidth, int backgroundColor, int textColor, int borderColor) {
        TextView badge = new TextView(context);
        badge.setText(value);
        badge.setTextColor(textColor);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleToPx(11));
        badge.setTypeface(AndroidUtilities.bold());
        badge.setGravity(Gravity.CENTER);
        badge.setIncludeFontPadding(false);
        badge.setSingleLine(true);
        badge.setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(AndroidUtilities.dp(scaleToPx(3)));
        if (borderColor != Color.TRANSPARENT) {
            background.setStroke(AndroidUtilities.dp(1), borderColor);
        }
        badge.setBackground(background);
        addSourceView(root, badge, x, y, originalWidth, 16 * 3);
    }

    /**
     * The remark value uses a smaller minimum width of 180 units, so long remarks ellipsize inside
     * the row instead of pushing over the label.
     */
    private void addRemarkRow(Context context, int rowRes, int editRes, float rowX, float rowY, float rowWidth, float rowHeight, float labelX, float labelY, float labelWidth, float labelHeight, float valueX, float valueY, float valueWidth, float valueHeight, float editX, float editY, float editWidth, float editHeight) {
        addSourceImage(root, context, rowRes, rowX, rowY, rowWidth, rowHeight, ImageView.ScaleType.FIT_XY);
        addTextMapLabel(context, H2725822d._se_v1("").intern(), labelX, labelY, labelWidth, labelHeight, 36, Color.BLACK, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0);
        addRightAnchoredTextMapLabel(context, remarkDisplayName(), valueX, valueY, valueWidth, valueHeight, 36, Color.BLACK, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 180);
        addSourceImage(root, context, editRes, editX, editY, editWidth, editHeight, ImageView.ScaleType.FIT_CENTER);

        View editTouch = new View(context);
        editTouch.setClickable(true);
        editTouch.setOnClickListener(v -> showRemarkEditor(context));
        // The touch area covers the whole row, not only the edit icon, and is added last so it
        // sits above the images and texts and receives the taps.
        addSourceView(root, editTouch, rowX, rowY, rowWidth, rowHeight);
    }

    /**
     * Own profiles with real data have no buttons; the vertical shift mirrors the row shift in
     * buildInfoRows so buttons stay under the last row.
     */
    private void buildActions(Context context) {
        if (!shouldUsePsdMock() && isCurrentUserProfile()) {
            return;
        }
        boolean levelVisible = shouldShowLevelRow();
        if (mode == MODE_MANAGER_VIEW_MEMBER) {
            int shift = levelVisible ? 0 : -184;
            // Tapping toggles the current blacklist state; the label switches between two fixed
            // texts for the two states.
            addActionButton(context, R.drawable.im_profile_s1_010_blacklist_button, 120, 1964 + shift, 413, 153, blacklisted ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), Color.BLACK, v -> setBlacklisted(context, !blacklisted));
            addActionButton(context, R.drawable.im_profile_s1_011_chat_button, 616, 1962 + shift, 407, 155, groupActionLabel(), Color.WHITE, v -> openGroupAction(context));
        } else if (mode == MODE_MEMBER_VIEW_MEMBER) {
            int shift = levelVisible ? 176 : 0;
            addActionButton(context, R.drawable.im_profile_s2_011_blacklist_button, 129, 1848 + shift, 413, 153, blacklisted ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), 0xFF0B0B0B, v -> setBlacklisted(context, !blacklisted));
            addActionButton(context, R.drawable.im_profile_s2_009_chat_button, 593, 1846 + shift, 407, 155, groupActionLabel(), Color.WHITE, v -> openGroupAction(context));
        } else {
            int shift = levelVisible ? 0 : -168;
            addActionButton(context, R.drawable.im_profile_s3_008_chat_button, 366, 1962 + shift, 407, 155, groupActionLabel(), Color.WHITE, v -> openGroupAction(context));
        }
    }

    /**
     * Layers an image, a centered label and a transparent touch view on the same rectangle; the
     * touch view is added last so it wins taps.
     */
    private void addActionButton(Context context, int resId, float x, float y, float width, float height, String label, int textColor, View.OnClickListener listener) {
        addSourceImage(root, context, resId, x, y, width, height, ImageView.ScaleType.FIT_XY);
        TextView textView = text(context, label, 20, textColor, true);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        addSourceView(root, textView, x, y, width, height);

        View touch = new View(context);
        touch.setClickable(true);
        touch.setOnClickListener(listener);
        addSourceView(root, touch, x, y, width, height);
    }

    /**
     * Unknown mode values fall back to the manager-views-member artwork.
     */
    private int pageBackgroundRes() {
        if (mode == MODE_MEMBER_VIEW_MEMBER) {
            return R.drawable.im_profile_s2_001_page_background;
        }
        if (mode == MODE_MEMBER_VIEW_MANAGER) {
            return R.drawable.im_profile_s3_001_page_background;
        }
        return R.drawable.im_profile_s1_001_page_background;
    }

    private int backArrowRes() {
        if (mode == MODE_MEMBER_VIEW_MEMBER) {
            return R.drawable.im_profile_s2_008_back_arrow;
        }
        if (mode == MODE_MEMBER_VIEW_MANAGER) {
            return R.drawable.im_profile_s3_007_back_arrow;
        }
        return R.drawable.im_profile_s1_009_back_arrow;
    }

    /**
     * Debug builds only: a stored QA setting can force one of the three modes, and when mock data
     * is on, fixed sample values replace every profile field, with the level sample depending on
     * the forced mode.
     */
    private void applyDebugQaMode() {
        if (!BuildVars.DEBUG_VERSION) {
            return;
        }
        String qaMode = ApplicationLoader.applicationContext.getSharedPreferences(H2725822d._se_v1("").intern(), Context.MODE_PRIVATE).getString(H2725822d._se_v1("").intern(), "");
        if (H2725822d._se_v1("").intern().equals(qaMode)) {
            mode = MODE_MEMBER_VIEW_MEMBER;
        } else if (H2725822d._se_v1("").intern().equals(qaMode)) {
            mode = MODE_MEMBER_VIEW_MANAGER;
        } else if (H2725822d._se_v1("").intern().equals(qaMode)) {
            mode = MODE_MANAGER_VIEW_MEMBER;
        }
        // Recomputed because the mode may have changed above.
        canViewLevel = mode != MODE_MEMBER_VIEW_MEMBER;
        if (!shouldUsePsdMock()) {
            return;
        }
        nickname = H2725822d._se_v1("").intern();
        memberId = H2725822d._se_v1("").intern();
        remarkName = H2725822d._se_v1("").intern();
        attribute = H2725822d._se_v1("").intern();
        userLevel = mode == MODE_MEMBER_VIEW_MANAGER ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
        lastLoginTime = H2725822d._se_v1("").intern();
        region = H2725822d._se_v1("").intern();
    }

    /**
     * Mock mode is on for a QA group member, or in debug builds when a stored preference flag is
     * set.
     */
    private boolean shouldUsePsdMock() {
        return groupMemberQa || (BuildVars.DEBUG_VERSION && ApplicationLoader.applicationContext.getSharedPreferences(H2725822d._se_v1("").intern(), Context.MODE_PRIVATE).getBoolean(H2725822d._se_v1("").intern(), false));
    }

    /**
     * Builder-style setters return this so callers can chain them; they only have effect if called
     * before createView, since the layout reads the flags when it is built.
     */
    public GatPersonalInfoActivity setFromGroup(boolean fromGroup) {
        this.fromGroup = fromGroup;
        return this;
    }

    public GatPersonalInfoActivity setFromSharedContactCard(boolean fromSharedContactCard) {
        this.fromSharedContactCard = fromSharedContactCard;
        return this;
    }

    public GatPersonalInfoActivity setReturnToExistingChat(boolean returnToExistingChat) {
        this.returnToExistingChat = returnToExistingChat;
        return this;
    }

    /**
     * Seeds the header with values known to the caller; empty arguments leave the current field
     * untouched rather than clearing it.
     */
    public GatPersonalInfoActivity setInitialProfile(String uid, String nickname, String remarkName) {
        if (!TextUtils.isEmpty(uid)) {
            memberId = GatDisplayUid.value(uid);
        }
        if (!TextUtils.isEmpty(nickname)) {
            this.nickname = nickname;
        }
        if (!TextUtils.isEmpty(remarkName)) {
            this.remarkName = remarkName;
        }
        return this;
    }

    /**
     * Must be called after the target id and setFromSharedContactCard are set, because the profile
     * is kept only if it belongs to that target and, for shared cards, also passes
     * isSharedContactProfile; otherwise the prefetched profile is cleared.
     */
    public GatPersonalInfoActivity setPrefetchedProfile(JSONObject profile) {
        profilePrefetched = isProfileFor(profile, targetUserId) && (!fromSharedContactCard || isSharedContactProfile(profile, targetUserId, UserConfig.getInstance(currentAccount).getClientUserId()));
        prefetchedProfile = profilePrefetched ? profile : null;
        return this;
    }

    public GatPersonalInfoActivity setProfileDelegate(ProfileDelegate delegate) {
        profileDelegate = delegate;
        return this;
    }

    /**
     * Guarded to debug builds; switches on mock mode and fixes friendship as loaded with the given
     * value so the group action paths can be exercised without a server.
     */
    public GatPersonalInfoActivity setGroupMemberForQa(boolean isFriend) {
        if (!BuildVars.DEBUG_VERSION) {
            throw new IllegalStateException(H2725822d._se_v1("").intern());
        }
        groupMemberQa = true;
        fromGroup = true;
        friendshipLoaded = true;
        this.isFriend = isFriend;
        nickname = H2725822d._se_v1("").intern();
        memberId = H2725822d._se_v1("").intern();
        attribute = H2725822d._se_v1("").intern();
        region = H2725822d._se_v1("").intern();
        return this;
    }

    /**
     * Profiles for other users are ignored; shared cards apply their extra state first and stop if
     * the reply fails validation or is limited, since limited replies clear all detail fields.
     */
    private void applyProfile(JSONObject json) {
        if (!isProfileFor(json, targetUserId)) {
            return;
        }
        if (fromSharedContactCard && (!applySharedContactProfile(json) || sharedProfileLimited)) {
            return;
        }
        String friendKey = H2725822d._se_v1("").intern();
        if (json.has(friendKey)) {
            friendshipLoaded = true;
            isFriend = json.optBoolean(friendKey);
        }
        boolean currentUser = isCurrentUserProfile();
        if (currentUser) {
            // The own profile first takes name and id from the local user object, so server fields
            // below do not overwrite the own nickname, attribute or region.
            applyCurrentUserProfileSnapshot();
        }
        Object nicknameValue = json.opt(H2725822d._se_v1("").intern());
        if (!currentUser && nicknameValue instanceof String && !((String) nicknameValue).trim().isEmpty()) {
            nickname = ((String) nicknameValue).trim();
        }
        // The display id is built from two server fields via GatDisplayUid.value.
        memberId = GatDisplayUid.value(json.optString(H2725822d._se_v1("").intern()), json.optString(H2725822d._se_v1("").intern()));
        String remarkKey = H2725822d._se_v1("").intern();
        if (json.has(remarkKey)) {
            remarkName = json.optString(remarkKey, "");
        }
        String attributeKey = H2725822d._se_v1("").intern();
        String serverAttribute = safeString(json, attributeKey, "");
        // A server attribute replaces the current one only for other users and only when it is not
        // empty or one of the placeholder values.
        if (!currentUser && isMeaningfulOwnAttribute(serverAttribute)) {
            attribute = safeString(json, attributeKey, attribute);
        }
        lastLoginTime = safeString(json, H2725822d._se_v1("").intern(), lastLoginTime);
        String regionKey = H2725822d._se_v1("").intern();
        String serverRegion = safeString(json, regionKey, "");
        // Region is replaced only when the key is present; a placeholder or empty value is shown
        // as a fixed fallback text.
        if (!currentUser && json.has(regionKey)) {
            region = isMeaningfulOwnRegion(serverRegion) ? serverRegion : H2725822d._se_v1("").intern();
        }
        String blockKey = H2725822d._se_v1("").intern();
        // A missing block key keeps the current state; when present for another user the state is
        // also written to GatBlockedUsers so other screens agree.
        blacklisted = json.optBoolean(blockKey, blacklisted);
        if (!currentUser && json.has(blockKey)) {
            GatBlockedUsers.setBlocked(currentAccount, targetUserId, blacklisted);
        }
        applyViewMode(json.optString(H2725822d._se_v1("").intern(), ""));
        String levelAllowedKey = H2725822d._se_v1("").intern();
        // This overrides the canViewLevel just set by applyViewMode: the level is viewable only on
        // the own profile and only when the permission field is literally Boolean true.
        canViewLevel = currentUser && Boolean.TRUE.equals(json.opt(levelAllowedKey));
        String levelKey = H2725822d._se_v1("").intern();
        userLevel = canViewLevel ? safeString(json, levelKey, userLevel) : "";
        Object publicVip = json.opt(H2725822d._se_v1("").intern());
        Object publicLevelValue = json.opt(H2725822d._se_v1("").intern());
        String publicLevel = publicLevelValue instanceof String ? (String) publicLevelValue : "";
        // If no public level string is given but level viewing is allowed, the private level
        // string serves as the public level.
        if (!(publicLevelValue instanceof String) && Boolean.TRUE.equals(json.opt(levelAllowedKey)) && json.opt(levelKey) instanceof String) {
            publicLevel = (String) json.opt(levelKey);
        }
        String normalizedVipLevel = GatMineActivity.normalizedVipLevel(publicLevel);
        // VIP state counts as known if the VIP field is a Boolean or the public level normalizes
        // to a non-empty VIP level; buildPublicBadges uses it to decide whether to draw default
        // badges.
        publicVipKnown = publicVip instanceof Boolean || (!publicLevel.trim().isEmpty() && !normalizedVipLevel.isEmpty());
        identityBadge = GatIdentityBadge.fromJson(json);
        // With level permission the level row shows the badge name derived from the whole reply
        // rather than the raw level field.
        if (canViewLevel) {
            userLevel = identityBadge.name;
        }
    }

    /**
     * Returns false and resets the chat, add and friendship state when the reply fails validation,
     * leaving a fixed message for the card; on success records loaded, limited and friendship
     * flags from the reply.
     */
    private boolean applySharedContactProfile(JSONObject json) {
        if (!isSharedContactProfile(json, targetUserId, UserConfig.getInstance(currentAccount).getClientUserId())) {
            sharedCanAddFriend = false;
            sharedCanChat = false;
            friendshipLoaded = false;
            sharedProfileLoaded = false;
            sharedProfileMessage = H2725822d._se_v1("").intern();
            return false;
        }
        sharedProfileLoaded = true;
        String addState = json.optString(H2725822d._se_v1("").intern());
        sharedProfileLimited = H2725822d._se_v1("").intern().equals(addState);
        friendshipLoaded = true;
        boolean friend = json.optBoolean(H2725822d._se_v1("").intern());
        isFriend = friend;
        // A limited reply carries the pending request state itself; otherwise the earlier pending
        // flag survives only while the user is not yet a friend.
        friendRequestPending = sharedProfileLimited ? json.optBoolean(H2725822d._se_v1("").intern()) : friendRequestPending && !friend;
        String canChatKey = H2725822d._se_v1("").intern();
        String waitingKey = H2725822d._se_v1("").intern();
        boolean waitingReason = json.optBoolean(waitingKey);
        // Chat is possible only for a friend with the can-chat flag, and for full replies only
        // when no waiting reason is set.
        sharedCanChat = isFriend && json.optBoolean(canChatKey) && (sharedProfileLimited || !waitingReason);
        // Adding a friend requires another user who is neither a friend nor already requested;
        // limited replies use their own permission flag, full replies require chat permission
        // without a waiting reason.
        sharedCanAddFriend = !isCurrentUserProfile() && !isFriend && !friendRequestPending && (sharedProfileLimited ? json.optBoolean(H2725822d._se_v1("").intern()) : json.optBoolean(canChatKey) && !json.optBoolean(waitingKey));
        sharedProfileMessage = sharedProfileLimited ? json.optString(H2725822d._se_v1("").intern()) : json.optBoolean(waitingKey) ? H2725822d._se_v1("").intern() : "";
        // A limited reply keeps only the nickname and clears every other detail, badge and avatar
        // location, and drops any prefetched profile, so no earlier data leaks onto the reduced
        // card.
        if (sharedProfileLimited) {
            nickname = json.optString(H2725822d._se_v1("").intern()).trim();
            attribute = "";
            region = "";
            lastLoginTime = "";
            userLevel = "";
            remarkName = "";
            memberId = "";
            publicVipKnown = false;
            blacklisted = false;
            canViewLevel = false;
            identityBadge = GatIdentityBadge.user();
            avatarSmall = null;
            avatarBig = null;
            prefetchedProfile = null;
        }
        return true;
    }

    /**
     * Maps the relation field to a mode; unknown or empty values keep the current mode, but
     * canViewLevel is always recomputed from whichever mode results.
     */
    private void applyViewMode(String relation) {
        if (H2725822d._se_v1("").intern().equals(relation)) {
            mode = MODE_MANAGER_VIEW_MEMBER;
        } else if (H2725822d._se_v1("").intern().equals(relation)) {
            mode = MODE_MEMBER_VIEW_MANAGER;
        } else if (H2725822d._se_v1("").intern().equals(relation)) {
            mode = MODE_MEMBER_VIEW_MEMBER;
        }
        canViewLevel = mode != MODE_MEMBER_VIEW_MEMBER;
    }

    /**
     * Accepts the user id field as an Integer, Long or a string matching a fixed pattern that
     * parses to the same id; doubles, nulls, a non-positive target or an unparsable string all
     * return false.
     */
    static boolean isProfileFor(JSONObject json, long userId) {
        if (json == null || userId <= 0) {
            return false;
        }
        Object profileUserId = json.opt(H2725822d._se_v1("").intern());
        if (profileUserId instanceof Integer || profileUserId instanceof Long) {
            return ((Number) profileUserId).longValue() == userId;
        }
        // The pattern check runs before parsing and the catch covers strings that still fail
        // Long.parseLong, for example values too large for a long.
        if (profileUserId instanceof String && ((String) profileUserId).matches(H2725822d._se_v1("").intern())) {
            try {
                return Long.parseLong((String) profileUserId) == userId;
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    /**
     * Strict shape check for shared-card replies: right user, a valid signed-in account, a
     * non-empty string state and Boolean friend and can-chat fields, with further rules for the
     * two accepted current-state values.
     */
    static boolean isSharedContactProfile(JSONObject json, long expectedUserId, long clientUserId) {
        if (!isProfileFor(json, expectedUserId) || clientUserId <= 0) {
            return false;
        }
        String state = H2725822d._se_v1("").intern();
        if (!(json.opt(state) instanceof String) || json.optString(state).trim().isEmpty()) {
            return false;
        }
        String friendKey = H2725822d._se_v1("").intern();
        String canChatKey = H2725822d._se_v1("").intern();
        if (!(json.opt(friendKey) instanceof Boolean) || !(json.opt(canChatKey) instanceof Boolean)) {
            return false;
        }
        Object currentState = json.opt(H2725822d._se_v1("").intern());
        String limited = H2725822d._se_v1("").intern();
        // An absent current state is allowed; any value other than the two accepted ones rejects
        // the reply.
        if (currentState != null && !H2725822d._se_v1("").intern().equals(currentState) && !limited.equals(currentState)) {
            return false;
        }
        boolean friend = json.optBoolean(friendKey);
        boolean canChat = json.optBoolean(canChatKey);
        // A reply about the signed-in account that claims chat is possible is rejected.
        if (expectedUserId == clientUserId && canChat) {
            return false;
        }
        // Non-limited replies need a Boolean in one further field and a reason matching one of
        // three fixed values.
        if (!limited.equals(currentState)) {
            String reason = json.optString(H2725822d._se_v1("").intern());
            return json.opt(H2725822d._se_v1("").intern()) instanceof Boolean
                    && (H2725822d._se_v1("").intern().equals(reason) || H2725822d._se_v1("").intern().equals(reason) || H2725822d._se_v1("").intern().equals(reason));
        }
        String canAddKey = H2725822d._se_v1("").intern();
        String waitingChatKey = H2725822d._se_v1("").intern();
        String messageKey = H2725822d._se_v1("").intern();
        boolean waitingPermission = json.opt(canAddKey) instanceof Boolean
                && json.opt(waitingChatKey) instanceof Boolean
                && json.opt(messageKey) instanceof String;
        boolean canAdd = json.optBoolean(canAddKey);
        boolean waitingChat = json.optBoolean(waitingChatKey);
        // Limited replies are rejected when flags contradict: chat without friendship, add
        // permission for a friend or for oneself, or a waiting-chat flag alongside friendship, add
        // permission or one's own account.
        if ((canChat && !friend) || (canAdd && (friend || expectedUserId == clientUserId))
                || (waitingChat && (friend || canAdd || expectedUserId == clientUserId))) {
            return false;
        }
        // Besides correct field types, a limited reply must carry at least one positive signal, be
        // about oneself, or include a non-blank message.
        return waitingPermission && (canChat || waitingChat || canAdd || expectedUserId == clientUserId
                || !json.optString(messageKey).trim().isEmpty());
    }

    /**
     * Reads a nested profile object and returns a tri-state: null when the object is missing, not
     * for this user, lacks either Boolean, or both Booleans agree; otherwise the requested flag,
     * e.g. enabled false and requested true gives true.
     */
    static Boolean sharedFriendRequestPending(JSONObject json, long expectedUserId) {
        JSONObject profile = json == null ? null : json.optJSONObject(H2725822d._se_v1("").intern());
        if (isProfileFor(profile, expectedUserId)) {
            String enabledKey = H2725822d._se_v1("").intern();
            String requestedKey = H2725822d._se_v1("").intern();
            if (profile.opt(enabledKey) instanceof Boolean && profile.opt(requestedKey) instanceof Boolean) {
                boolean enabled = profile.optBoolean(enabledKey);
                boolean requested = profile.optBoolean(requestedKey);
                if (enabled == requested) {
                    return null;
                }
                return requested;
            }
        }
        return null;
    }

    /**
     * optString turns a missing key into the fallback, and this also maps an empty string to the
     * fallback.
     */
    private String safeString(JSONObject json, String key, String fallback) {
        String value = json.optString(key, fallback);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Returns the first non-empty argument, or an empty string when there is none or the array is
     * null.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private void loadCurrentUserSettings(Context context) {
        loadCurrentUserSettings(context, false);
    }

    /**
     * The silent variant suppresses the error toast; it is used by background refreshes.
     */
    private void loadCurrentUserSettings(Context context, boolean silent) {
        final int generation = ++currentSettingsGeneration;
        final int startedRevision = profileRevision;
        final long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        sendBizRaw("", null, (ok, errorText, json) -> {
            // Drops the reply if a newer settings load started or the signed-in account changed
            // while waiting.
            if (generation != currentSettingsGeneration || clientUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            // If local data changed or an edit is in progress, the reply may be stale, so instead
            // of applying it a silent reload is scheduled for when the page is idle.
            if (startedRevision != profileRevision || isProfileEditing()) {
                profileRefreshPending = true;
                refreshProfileIfIdle();
                return;
            }
            if (ok && json != null) {
                currentUserSettingsLoaded = true;
                applyCurrentUserSettings(json);
            } else if (!ok && !silent && !TextUtils.isEmpty(errorText)) {
                showToast(GatUserMessage.forDisplay(errorText, H2725822d._se_v1("").intern()));
            }
            // Rebuilds even after a failure so loading-dependent text and buttons update.
            if (root != null) {
                rebuild(context);
            }
        });
    }

    private void loadMemberProfile(Context context) {
        loadMemberProfile(context, false);
    }

    /**
     * For shared cards a second load while one is running is ignored; the card is reset to its
     * loading state and redrawn immediately so the button shows the loading label.
     */
    private void loadMemberProfile(Context context, boolean silent) {
        if (fromSharedContactCard) {
            if (sharedProfileLoading) {
                return;
            }
            sharedProfileLoading = true;
            sharedProfileLoaded = false;
            sharedCanAddFriend = false;
            sharedCanChat = false;
            sharedProfileMessage = "";
            friendshipLoaded = false;
            if (root != null) {
                rebuild(context);
            }
        }
        // The generation, revision, target and account are captured so the callback can tell
        // whether this reply is still the newest and still relevant.
        final int generation = ++memberProfileGeneration;
        final int startedRevision = profileRevision;
        final long startedTargetUserId = targetUserId;
        final long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        JSONObject body = new JSONObject();
        try {
            body.put(H2725822d._se_v1("").intern(), startedTargetUserId);
            if (fromSharedContactCard) {
                body.put(H2725822d._se_v1("").intern(), true);
            }
        } catch (Exception ignored) {
        }
        // Shared cards go through sendSharedContactRequest, which adds a timeout; other entries
        // use sendBizRaw directly.
        sendSharedContactRequest("", body, (ok, errorText, json) -> {
            // A stale reply returns before sharedProfileLoading is cleared, leaving that to the
            // newer load's reply.
            if (generation != memberProfileGeneration || startedTargetUserId != targetUserId
                    || clientUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            if (fromSharedContactCard) {
                sharedProfileLoading = false;
            }
            if (startedRevision != profileRevision || isProfileEditing()) {
                profileRefreshPending = true;
                refreshProfileIfIdle();
                return;
            }
            // A reply is applied only if it is for the same target and, on shared cards, passes
            // the strict validation; profileDelegate is then told about the new values.
            if (ok && isProfileFor(json, startedTargetUserId)
                    && (!fromSharedContactCard || isSharedContactProfile(json, startedTargetUserId, clientUserId))) {
                applyProfile(json);
                notifyProfileUpdated();
            } else if (fromSharedContactCard) {
                sharedProfileLoaded = false;
                sharedProfileMessage = ok || TextUtils.isEmpty(errorText)
                        ? H2725822d._se_v1("").intern() : errorText;
            } else if (ok && !silent) {
                showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            } else if (!ok && !silent && !TextUtils.isEmpty(errorText)) {
                showModal(H2725822d._se_v1("").intern(), GatUserMessage.forDisplay(errorText, H2725822d._se_v1("").intern()));
            }
            if (root != null) {
                rebuild(context);
            }
        });
    }

    /**
     * The own nickname and attribute are replaced only when the reply is not the default bundle;
     * the region is replaced whenever its key is present, and the resulting values are saved to
     * GatProfileSettingsCache.
     */
    private void applyCurrentUserSettings(JSONObject json) {
        boolean defaultBundle = isDefaultAppSettingsBundle(json);
        String serverNickname = json.optString(H2725822d._se_v1("").intern(), "");
        // The server nickname must also differ from one fixed placeholder value to count.
        if (!defaultBundle && !TextUtils.isEmpty(serverNickname) && !H2725822d._se_v1("").intern().equals(serverNickname)) {
            nickname = serverNickname;
        }
        String serverAttr = json.optString(H2725822d._se_v1("").intern(), "");
        if (!defaultBundle && !TextUtils.isEmpty(serverAttr)) {
            attribute = serverAttr;
        }
        String regionKey = H2725822d._se_v1("").intern();
        String serverRegion = json.optString(regionKey, "");
        if (json.has(regionKey)) {
            region = isMeaningfulOwnRegion(serverRegion) ? serverRegion : H2725822d._se_v1("").intern();
        }
        GatProfileSettingsCache.save(currentAccount, nickname, attribute, region);
    }

    /**
     * A null reply counts as default; otherwise default means four fields each equal a fixed
     * value.
     */
    private boolean isDefaultAppSettingsBundle(JSONObject json) {
        if (json == null) {
            return true;
        }
        return H2725822d._se_v1("").intern().equals(json.optString(H2725822d._se_v1("").intern(), ""))
                && H2725822d._se_v1("").intern().equals(json.optString(H2725822d._se_v1("").intern(), ""))
                && H2725822d._se_v1("").intern().equals(json.optString(H2725822d._se_v1("").intern(), ""))
                && H2725822d._se_v1("").intern().equals(json.optString(H2725822d._se_v1("").intern(), ""));
    }

    /**
     * Applies the cached own settings; a usable cached nickname also marks settings as loaded,
     * which stops applyCurrentUserProfileSnapshot from replacing it with the account name.
     */
    private void applyCachedCurrentUserSettings() {
        GatProfileSettingsCache.Snapshot snapshot = GatProfileSettingsCache.load(currentAccount);
        if (snapshot == null) {
            return;
        }
        if (isMeaningfulServerProfileValue(snapshot.nickname)) {
            currentUserSettingsLoaded = true;
            nickname = snapshot.nickname;
        }
        if (!TextUtils.isEmpty(snapshot.zodiac)) {
            attribute = snapshot.zodiac;
        }
        if (!TextUtils.isEmpty(snapshot.region)) {
            region = snapshot.region;
        }
    }

    /**
     * Points the page at the signed-in user and fills nickname and display id from the local user
     * object, then replaces an empty or placeholder attribute or region with a fixed unset text.
     */
    private void applyCurrentUserProfileSnapshot() {
        TLRPC.User user = currentUser();
        if (user == null) {
            return;
        }
        targetUserId = user.id;
        String userName = userDisplayName(user);
        if (!currentUserSettingsLoaded && !TextUtils.isEmpty(userName)) {
            nickname = userName;
        }
        // The id is rebuilt when it is empty, equals the raw numeric user id, or equals a fixed
        // placeholder.
        if (TextUtils.isEmpty(memberId) || TextUtils.equals(memberId, String.valueOf(targetUserId)) || TextUtils.equals(memberId, H2725822d._se_v1("").intern())) {
            memberId = userDisplayId(user);
        }
        String unsetValue = H2725822d._se_v1("").intern();
        if (!isMeaningfulOwnAttribute(attribute)) {
            attribute = unsetValue;
        }
        if (!isMeaningfulOwnRegion(region)) {
            region = unsetValue;
        }
    }

    /**
     * False while no account is signed in, since the client id is then not positive.
     */
    private boolean isCurrentUserProfile() {
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        return clientUserId > 0 && targetUserId == clientUserId;
    }

    /**
     * Rejects empty values, two fixed placeholders and anything starting with a fixed prefix.
     */
    private boolean isMeaningfulServerProfileValue(String value) {
        return !TextUtils.isEmpty(value)
                && !H2725822d._se_v1("").intern().equals(value)
                && !H2725822d._se_v1("").intern().equals(value)
                && !value.startsWith(H2725822d._se_v1("").intern());
    }

    /**
     * Rejects empty values and three fixed placeholders.
     */
    private boolean isMeaningfulOwnAttribute(String value) {
        return !TextUtils.isEmpty(value)
                && !H2725822d._se_v1("").intern().equals(value)
                && !H2725822d._se_v1("").intern().equals(value)
                && !H2725822d._se_v1("").intern().equals(value);
    }

    /**
     * Rejects empty values and two fixed placeholders.
     */
    private boolean isMeaningfulOwnRegion(String value) {
        return !TextUtils.isEmpty(value)
                && !H2725822d._se_v1("").intern().equals(value)
                && !H2725822d._se_v1("").intern().equals(value);
    }

    /**
     * Falls back to the stored current user and caches it in MessagesController so later lookups
     * by id find it.
     */
    private TLRPC.User currentUser() {
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(clientUserId);
        if (user == null) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) {
                MessagesController.getInstance(currentAccount).putUser(user, false);
            }
        }
        return user;
    }

    /**
     * Wraps a JSON payload in TL_biz_invokeBizDataRaw and delivers the decoded JSON reply to the
     * callback on the UI thread; success and error text come from two reply fields, and every
     * failure path calls the callback with false and a null reply.
     */
    private int sendBizRaw(String method, JSONObject body, BizRawCallback callback) {
        String tag = H2725822d._se_v1("").intern();
        try {
            // A caller's body object is reused and gains the method field, so the same object
            // should not be sent twice.
            JSONObject payload = body == null ? new JSONObject() : body;
            payload.put(H2725822d._se_v1("").intern(), method);
            if (BuildVars.DEBUG_VERSION) {
                FileLog.d(tag + method + H2725822d._se_v1("").intern() + UserConfig.selectedAccount + H2725822d._se_v1("").intern()
                        + UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()
                        + H2725822d._se_v1("").intern() + UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId()
                        + H2725822d._se_v1("").intern() + payload);
            }
            TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
            request.biz_data = new TLRPC.TL_bizDataRaw();
            request.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The reply handler runs on the UI thread so callbacks may touch views and fields
            // without locking.
            profileRequestToken = ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                String debugTag = H2725822d._se_v1("").intern();
                // A finished page gets no callback at all, so its state is not touched after
                // destruction.
                if (isFinished) {
                    return;
                }
                if (error != null) {
                    if (BuildVars.DEBUG_VERSION) FileLog.d(H2725822d._se_v1("").intern() + method + H2725822d._se_v1("").intern() + error.text);
                    callback.onResult(false, TextUtils.isEmpty(error.text) ? H2725822d._se_v1("").intern() : error.text, null);
                    return;
                }
                // Any reply type other than TL_bizDataRaw, including null, is reported as a
                // failure with a fixed text.
                if (!(response instanceof TLRPC.TL_bizDataRaw)) {
                    if (BuildVars.DEBUG_VERSION) FileLog.d(H2725822d._se_v1("").intern() + method + H2725822d._se_v1("").intern() + (response == null ? H2725822d._se_v1("").intern() : response.getClass().getName()));
                    callback.onResult(false, H2725822d._se_v1("").intern(), null);
                    return;
                }
                try {
                    TLRPC.TL_bizDataRaw raw = (TLRPC.TL_bizDataRaw) response;
                    // Null data is read as empty bytes, which makes the JSON parser throw and the
                    // catch below report a failure.
                    byte[] bytes = raw.data == null ? new byte[0] : raw.data;
                    JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    if (BuildVars.DEBUG_VERSION) FileLog.d(debugTag + method + H2725822d._se_v1("").intern() + json);
                    callback.onResult(json.optBoolean(H2725822d._se_v1("").intern()), json.optString(H2725822d._se_v1("").intern(), ""), json);
                } catch (Exception e) {
                    FileLog.e(e);
                    callback.onResult(false, H2725822d._se_v1("").intern(), null);
                }
            }), 2);
            return profileRequestToken;
        } catch (Exception e) {
            FileLog.e(e);
            callback.onResult(false, "", null);
            return 0;
        }
    }

    /**
     * Adds a 30-second timeout for shared cards; otherwise it is a plain sendBizRaw call with no
     * timeout.
     */
    private void sendSharedContactRequest(String method, JSONObject body, BizRawCallback callback) {
        if (!fromSharedContactCard) {
            sendBizRaw(method, body, callback);
            return;
        }
        // Whichever of the response and the timeout comes first is delivered; the other is dropped.
        final boolean[] responded = new boolean[1];
        // One-element arrays let the two lambdas share and update the flag and token.
        final int[] requestToken = new int[1];
        final long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        Runnable timeout = () -> {
            if (responded[0]) return;
            responded[0] = true;
            if (requestToken[0] != 0) {
                ConnectionsManager.getInstance(currentAccount).cancelRequest(requestToken[0], true);
            }
            // The timeout cancels the request and reports a failure whose text depends on the
            // method, unless the page finished or the account changed.
            if (!isFinished && clientUserId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                callback.onResult(false, H2725822d._se_v1("").intern().equals(method)
                        ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), null);
            }
        };
        // A reply that wins the race cancels the pending timeout before delivering, so the
        // callback runs once.
        requestToken[0] = sendBizRaw(method, body, (ok, message, json) -> {
            if (responded[0]) return;
            responded[0] = true;
            AndroidUtilities.cancelRunOnUIThread(timeout);
            if (!isFinished && clientUserId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                callback.onResult(ok, message, json);
            }
        });
        // sendBizRaw can call back synchronously on error, which already sets responded; the
        // timeout is then not scheduled at all.
        if (!responded[0]) {
            AndroidUtilities.runOnUIThread(timeout, 30_000);
        }
    }

    /**
     * Ignored on a shared card that is unloaded or limited; mock mode toggles locally without a
     * request, and a save already in progress blocks a second one.
     */
    private void setBlacklisted(Context context, boolean value) {
        if (fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLimited)) {
            return;
        }
        if (shouldUsePsdMock()) {
            blacklisted = value;
            rebuild(context);
            return;
        }
        if (savingProfile) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put(H2725822d._se_v1("").intern(), targetUserId);
            body.put(H2725822d._se_v1("").intern(), value);
        } catch (Exception e) {
            showModal("", "");
            return;
        }
        // The revision is captured so a reply that raced with a user update is not applied over
        // newer data.
        final int startedRevision = profileRevision;
        savingProfile = true;
        sendBizRaw("", body, (ok, errorText, json) -> {
            savingProfile = false;
            if (ok && json != null) {
                // If the revision moved, only the requested block state is kept and a full reload
                // is scheduled instead of applying the possibly stale reply.
                if (startedRevision == profileRevision) {
                    applyProfile(json);
                } else {
                    blacklisted = value;
                    profileRefreshPending = true;
                }
                notifyProfileUpdated();
            }
            // Any message text in the reply is shown, with a different default wording for success
            // and failure.
            if (!TextUtils.isEmpty(errorText)) {
                String defaultMessage = ok && json != null ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
                showModal(H2725822d._se_v1("").intern(), GatUserMessage.forDisplay(errorText, defaultMessage));
            }
            if (root != null) {
                rebuild(context);
            }
            // Runs after savingProfile was cleared, so deferred rebuilds and reloads queued during
            // the save now run.
            refreshProfileIfIdle();
        });
    }

    /**
     * Sends the trimmed remark; an empty string clears it. Mock mode, limited or unloaded shared
     * cards and a save in progress all return without sending.
     */
    private void saveRemark(Context context, String value) {
        if (shouldUsePsdMock() || (fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLimited))) {
            return;
        }
        if (savingProfile) {
            return;
        }
        String normalized = value == null ? "" : value.trim();
        JSONObject body = new JSONObject();
        try {
            body.put(H2725822d._se_v1("").intern(), targetUserId);
            body.put(H2725822d._se_v1("").intern(), normalized);
        } catch (Exception e) {
            showModal("", "");
            return;
        }
        final int startedRevision = profileRevision;
        savingProfile = true;
        sendBizRaw("", body, (ok, errorText, json) -> {
            savingProfile = false;
            if (ok) {
                // A success without a reply body, or one that raced with an update, keeps the sent
                // value locally; a race also schedules a reload.
                if (json != null && startedRevision == profileRevision) {
                    applyProfile(json);
                } else {
                    remarkName = normalized;
                    profileRefreshPending |= startedRevision != profileRevision;
                }
                notifyProfileUpdated();
            }
            // Clearing the remark successfully shows a fixed confirmation instead of the server's
            // text.
            String text = ok && TextUtils.isEmpty(normalized) ? H2725822d._se_v1("").intern() : errorText;
            if (!TextUtils.isEmpty(text)) {
                String defaultMessage = ok ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
                showModal(H2725822d._se_v1("").intern(), GatUserMessage.forDisplay(text, defaultMessage));
            }
            if (root != null) {
                rebuild(context);
            }
            refreshProfileIfIdle();
        });
    }

    /**
     * Shared cards decide in order: busy states do nothing, an unloaded card reloads, the own card
     * does nothing, a chattable friend opens the chat, a pending request toasts, and a card with
     * no add permission shows its message; only the add case reaches the friend-request dialog
     * below.
     */
    private void openGroupAction(Context context) {
        if (fromSharedContactCard) {
            if (sharedProfileLoading || savingProfile) {
                return;
            }
            if (!sharedProfileLoaded) {
                loadMemberProfile(context);
                return;
            }
            if (isCurrentUserProfile()) {
                return;
            }
            if (isFriend && sharedCanChat) {
                openChat(context);
                return;
            }
            if (friendRequestPending) {
                showToast(H2725822d._se_v1("").intern());
                return;
            }
            if (!sharedCanAddFriend) {
                showToast(firstNonEmpty(sharedProfileMessage,
                        isFriend
                                ? H2725822d._se_v1("").intern()
                                : H2725822d._se_v1("").intern()));
                return;
            }
        }
        // Outside shared cards, chat opens directly unless the page came from a group and the user
        // is not a friend.
        if (!fromSharedContactCard && (!fromGroup || isFriend)) {
            openChat(context);
            return;
        }
        // Group entry with unknown friendship loads the profile first; the user must tap again
        // once it is known.
        if (!friendshipLoaded) {
            loadMemberProfile(context);
            return;
        }
        if (friendRequestPending || savingProfile) {
            return;
        }
        // The confirmation message embeds the nickname between two fixed texts.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(H2725822d._se_v1("").intern())
                .setMessage(new StringBuilder(H2725822d._se_v1("").intern()).append(nickname)
                        .append(H2725822d._se_v1("").intern()).toString())
                .setNegativeButton(H2725822d._se_v1("").intern(), null);
        // The shared-card conditions are checked again at click time, since a reload may have
        // changed them while the dialog was open.
        AlertDialog.OnButtonClickListener clickListener = (dialog, which) -> {
            if (fromSharedContactCard) {
                if (!sharedProfileLoaded || sharedProfileLoading || savingProfile || isCurrentUserProfile() || isFriend || friendRequestPending || !sharedCanAddFriend) {
                    return;
                }
            }
            if (shouldUsePsdMock()) {
                showToast("");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("", targetUserId);
                body.put("", H2725822d._se_v1("").intern());
            } catch (Exception e) {
                return;
            }
            savingProfile = true;
            // Marks a save as in progress so isProfileEditing defers refreshes and a second tap is
            // ignored until the reply.
            sendSharedContactRequest("", body, (ok, errorText, json) -> {
                savingProfile = false;
                String sentText = H2725822d._se_v1("").intern();
                String failedText = H2725822d._se_v1("").intern();
                if (fromSharedContactCard) {
                    // Shared cards trust only the server's tri-state pending value; when it is
                    // null the local pending flag stays and a failure text is shown, then the card
                    // reloads.
                    Boolean serverPending = ok ? sharedFriendRequestPending(json, targetUserId) : null;
                    if (serverPending != null) {
                        friendRequestPending = serverPending;
                    }
                    String text = serverPending != null ? GatUserMessage.forDisplay(errorText,
                            serverPending ? sentText : H2725822d._se_v1("").intern())
                            : (ok ? failedText : GatUserMessage.forDisplay(errorText, failedText));
                    showToast(text);
                    loadMemberProfile(context);
                    return;
                }
                // Outside shared cards the pending flag simply follows the call's success, which
                // changes the button label on rebuild.
                friendRequestPending = ok;
                showToast(GatUserMessage.forDisplay(errorText, ok ? sentText : failedText));
                if (root != null) {
                    rebuild(context);
                }
                refreshProfileIfIdle();
            });
        };
        showDialog(builder.setPositiveButton(H2725822d._se_v1("").intern(), clickListener).create());
    }

    /**
     * Shared cards open chat only for a loaded, chattable friend; QA members and invalid target
     * ids show a message instead.
     */
    private void openChat(Context context) {
        if (fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLoading || !isFriend || !sharedCanChat)) {
            return;
        }
        if (groupMemberQa) {
            showToast("");
            return;
        }
        if (targetUserId <= 0) {
            showModal("", H2725822d._se_v1("").intern());
            return;
        }
        // When opened from an existing chat, the page closes without animation and tells the
        // delegate after a 16 ms delay rather than opening a second chat.
        if (returnToExistingChat) {
            finishFragment(false);
            if (profileDelegate != null) {
                AndroidUtilities.runOnUIThread(() -> profileDelegate.onReturnToExistingChat(targetUserId), 16);
            }
            return;
        }
        GatNativeChat.openPrivate(this, targetUserId, memberId, nickname, remarkName);
    }

    /**
     * Label choice mirrors openGroupAction: loading, unloaded, pending, unavailable, then chat or
     * add for shared cards; outside them chat unless from a group, then unknown, friend or pending
     * states.
     */
    private String groupActionLabel() {
        if (fromSharedContactCard) {
            if (sharedProfileLoading) {
                return H2725822d._se_v1("").intern();
            }
            if (!sharedProfileLoaded) {
                return H2725822d._se_v1("").intern();
            }
            if (friendRequestPending) {
                return H2725822d._se_v1("").intern();
            }
            if (!sharedCanChat && !sharedCanAddFriend) {
                return H2725822d._se_v1("").intern();
            }
            return isFriend ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
        }
        if (!fromGroup) {
            return H2725822d._se_v1("").intern();
        }
        if (!friendshipLoaded) {
            return H2725822d._se_v1("").intern();
        }
        if (isFriend) {
            return H2725822d._se_v1("").intern();
        }
        return friendRequestPending ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
    }

    /**
     * An empty remark shows a fixed placeholder text.
     */
    private String remarkDisplayName() {
        return TextUtils.isEmpty(remarkName) ? H2725822d._se_v1("").intern() : remarkName;
    }

    /**
     * The font size is in base dp and scaled by scaleFactor, e.g. source(48) = 16 becomes about
     * 17.5 dp on a 411-dp screen.
     */
    private TextView text(Context context, String value, float fontSize, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleToFloat(fontSize));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        return textView;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * Needs a parent activity for the dialog; the positive button sends the field text through
     * saveRemark, which trims it.
     */
    private void showRemarkEditor(Context context) {
        if (shouldUsePsdMock() || (fromSharedContactCard && (!sharedProfileLoaded || sharedProfileLimited)) || getParentActivity() == null) {
            return;
        }
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setText(remarkName);
        editText.setSelectAllOnFocus(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setTextColor(Color.BLACK);
        editText.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        editText.setIncludeFontPadding(false);
        editText.setBackground(null);
        editText.setPadding(0, AndroidUtilities.dp(2), 0, AndroidUtilities.dp(2));
        FrameLayout container = new FrameLayout(context);
        container.setMinimumHeight(AndroidUtilities.dp(58));
        container.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        container.addView(editText, LayoutHelper.createFrame(-1, 46, Gravity.TOP | Gravity.LEFT));
        View ruleView = new View(context);
        ruleView.setBackgroundColor(0xFF8A8A8A);
        container.addView(ruleView, LayoutHelper.createFrame(-1, 1f, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 6));
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity())
                .setTitle(H2725822d._se_v1("").intern())
                .setView(container)
                .setNegativeButton(H2725822d._se_v1("").intern(), null)
                .setPositiveButton(H2725822d._se_v1("").intern(), (dialog, which) -> saveRemark(context, editText.getText() == null ? "" : editText.getText().toString()));
        showDialog(builder.create());
    }

    /**
     * Without a parent activity the modal is skipped silently.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * Falls back to the application context so toasts still work after the page has been detached.
     */
    private void showToast(String text) {
        Context context = getParentActivity() != null ? getParentActivity() : ApplicationLoader.applicationContext;
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When no user object is known, a placeholder user is built so AvatarDrawable can draw
     * initials from the remark, nickname, id or a fixed text, tried in that order.
     */
    private TLRPC.User resolveProfileUser() {
        long clientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(targetUserId);
        if (user == null && targetUserId == clientUserId) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) {
                MessagesController.getInstance(currentAccount).putUser(user, false);
            }
        }
        if (user == null) {
            user = new TLRPC.TL_user();
            user.id = targetUserId;
            user.first_name = firstNonEmpty(remarkName, nickname, memberId, H2725822d._se_v1("").intern());
            user.last_name = "";
        }
        return user;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (imageUpdater != null) {
            imageUpdater.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshProfileIfIdle();
        if ((fromGroup || fromSharedContactCard) && !shouldUsePsdMock() && root != null) {
            loadMemberProfile(root.getContext());
        }
        if (imageUpdater != null) {
            imageUpdater.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (imageUpdater != null) {
            imageUpdater.onPause();
        }
    }

    @Override
    protected void onDialogDismiss(Dialog dialog) {
        super.onDialogDismiss(dialog);
        // Deferred to a later UI-thread pass so the refresh check runs after the dismissal has
        // finished rather than inside its callback.
        AndroidUtilities.runOnUIThread(this::refreshProfileIfIdle);
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (imageUpdater != null) {
            imageUpdater.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (account != currentAccount || isFinished || root == null || shouldUsePsdMock()) {
            return;
        }
        boolean contentChanged = false;
        boolean profileSourceChanged = false;
        if (id == NotificationCenter.updateInterfaces) {
            // The first argument is treated as the update mask, defaulting to 0 when missing or of
            // another type.
            int mask = args.length > 0 && args[0] instanceof Integer ? (Integer) args[0] : 0;
            if (args.length > 1 && args[1] instanceof ArrayList) {
                for (Object object : (ArrayList) args[1]) {
                    // A name update sets the nickname directly and bumps the revision; a general
                    // user update also schedules a server reload; a photo update only needs a
                    // rebuild.
                    if (object instanceof TLRPC.TL_updateUserName && ((TLRPC.TL_updateUserName) object).user_id == targetUserId) {
                        TLRPC.TL_updateUserName update = (TLRPC.TL_updateUserName) object;
                        nickname = ContactsController.formatName(update.first_name, update.last_name);
                        contentChanged = true;
                        profileRevision++;
                    } else if (object instanceof TLRPC.TL_updateUser && ((TLRPC.TL_updateUser) object).user_id == targetUserId) {
                        contentChanged = true;
                        profileSourceChanged = true;
                        profileRevision++;
                    } else if (object instanceof TLRPC.TL_updateUserPhoto && ((TLRPC.TL_updateUserPhoto) object).user_id == targetUserId) {
                        contentChanged = true;
                    }
                }
            } else if (isCurrentUserProfile()) {
                // Without an update list, only the own profile reacts, and only to the avatar bit
                // of the mask.
                contentChanged = (mask & MessagesController.UPDATE_MASK_AVATAR) != 0;
            }
        } else if (id == NotificationCenter.mainUserInfoChanged && isCurrentUserProfile()) {
            contentChanged = true;
            profileRevision++;
            applyCachedCurrentUserSettings();
            String currentName = userDisplayName(currentUser());
            if (!TextUtils.isEmpty(currentName)) {
                nickname = currentName;
            }
        }
        // Flags are OR-ed so changes arriving while editing accumulate until the page is idle.
        profileRebuildPending |= contentChanged;
        profileRefreshPending |= profileSourceChanged;
        refreshProfileIfIdle();
    }

    /**
     * Moves the locally stored upload files onto the server photo's paths and rekeys the memory
     * cache, so the new avatar shows without downloading it again; both stored locations are
     * cleared afterwards.
     */
    private void replaceAvatarCache(TLRPC.User user, TLRPC.PhotoSize small, TLRPC.PhotoSize big) {
        if (small != null && avatarSmall != null) {
            File temp = FileLoader.getInstance(currentAccount).getPathToAttach(small, true);
            FileLoader.getInstance(currentAccount).getPathToAttach(avatarSmall, true).renameTo(temp);
            String separator = H2725822d._se_v1("").intern();
            String suffix = H2725822d._se_v1("").intern();
            // Cache keys join volume id and local id with a fixed separator and suffix, matching
            // the small size's old and new locations.
            String oldKey = avatarSmall.volume_id + separator + avatarSmall.local_id + suffix;
            String newKey = small.location.volume_id + separator + small.location.local_id + suffix;
            ImageLoader.getInstance().replaceImageInCache(oldKey, newKey, ImageLocation.getForUserOrChat(user, ImageLocation.TYPE_SMALL), false);
        }
        if (big != null && avatarBig != null) {
            File temp = FileLoader.getInstance(currentAccount).getPathToAttach(big, true);
            FileLoader.getInstance(currentAccount).getPathToAttach(avatarBig, true).renameTo(temp);
        }
        avatarSmall = null;
        avatarBig = null;
    }

    @Override
    public void didUploadPhoto(TLRPC.InputFile file, TLRPC.InputFile video, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize emojiMarkup) {
        AndroidUtilities.runOnUIThread(() -> {
            if (file == null && video == null && emojiMarkup == null) {
                avatarSmall = smallSize != null ? smallSize.location : null;
                avatarBig = bigSize != null ? bigSize.location : null;
                showToast(H2725822d._se_v1("").intern());
                return;
            }
            TLRPC.TL_photos_uploadProfilePhoto request = new TLRPC.TL_photos_uploadProfilePhoto();
            if (file != null) {
                request.file = file;
                // Each optional field sets its flag bit so the request serializes only the fields
                // that are present.
                request.flags |= 1;
            }
            if (video != null) {
                request.video = video;
                request.flags |= 2;
                request.video_start_ts = videoStartTimestamp;
                request.flags |= 4;
            }
            if (emojiMarkup != null) {
                request.video_emoji_markup = emojiMarkup;
                request.flags |= 16;
            }
            // The result is handled on the UI thread; the stored token keeps isProfileEditing true
            // until the reply arrives.
            avatarUploadRequest = ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> handleAvatarUploadResult(response, error)));
        });
    }

    /**
     * Clears the upload token first so editing ends on every path; failures show the server text
     * or a fixed fallback.
     */
    private void handleAvatarUploadResult(TLObject response, TLRPC.TL_error error) {
        avatarUploadRequest = 0;
        String failureTitle = H2725822d._se_v1("").intern();
        if (error != null || !(response instanceof TLRPC.TL_photos_photo)) {
            String fallback = H2725822d._se_v1("").intern();
            showModal(failureTitle, GatUserMessage.forDisplay(error != null && !TextUtils.isEmpty(error.text) ? error.text : fallback, fallback));
            return;
        }
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(UserConfig.getInstance(currentAccount).getClientUserId());
        // The user object is taken from MessagesController or the stored current user, and the two
        // stores are synced in whichever direction is missing.
        if (user == null) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user == null) {
                showModal(failureTitle, H2725822d._se_v1("").intern());
                return;
            }
            MessagesController.getInstance(currentAccount).putUser(user, false);
        } else {
            UserConfig.getInstance(currentAccount).setCurrentUser(user);
        }
        TLRPC.TL_photos_photo photo = (TLRPC.TL_photos_photo) response;
        ArrayList<TLRPC.PhotoSize> sizes = photo.photo.sizes;
        // Picks the sizes closest to 150 and 800 for the small and big avatar locations; a missing
        // size leaves that location unset.
        TLRPC.PhotoSize small = FileLoader.getClosestPhotoSizeWithSize(sizes, 150);
        TLRPC.PhotoSize big = FileLoader.getClosestPhotoSizeWithSize(sizes, 800);
        user.photo = new TLRPC.TL_userProfilePhoto();
        user.photo.photo_id = photo.photo.id;
        user.flags |= TLRPC.USER_FLAG_PHOTO;
        if (small != null) {
            user.photo.photo_small = small.location;
            user.photo.dc_id = small.location.dc_id;
        }
        if (big != null) {
            user.photo.photo_big = big.location;
        }
        // After the cache swap, the photo is added first in the user's photo list, the user is
        // written to storage and the config is saved, so the new avatar survives a restart.
        replaceAvatarCache(user, small, big);
        MessagesController.getInstance(currentAccount).getDialogPhotos(user.id).addPhotoAtStart(photo.photo);
        ArrayList<TLRPC.User> users = new ArrayList<>();
        users.add(user);
        MessagesStorage.getInstance(currentAccount).putUsersAndChats(users, null, false, true);
        UserConfig.getInstance(currentAccount).saveConfig(true);
        // Posts the avatar update mask and own-info change so other screens and this page redraw.
        notifyAvatarChanged();
        showToast(H2725822d._se_v1("").intern());
        if (root != null) {
            rebuild(root.getContext());
        }
        refreshProfileIfIdle();
    }

    @Override
    public void didStartUpload(boolean fromAvatarConstructor, boolean isVideo) {
    }

    @Override
    public void didUploadFailed() {
        showToast(H2725822d._se_v1("").intern());
    }

    @Override
    public void onUploadProgressChanged(float progress) {
    }

    /**
     * Only the own profile may change the avatar; other profiles show a toast. A system chooser is
     * tried first and, if starting it throws, the ImageUpdater gallery is used instead.
     */
    private void openAvatarUploadMenu(Context context) {
        if (!isCurrentUserProfile()) {
            showToast(H2725822d._se_v1("").intern());
            return;
        }
        if (shouldUsePsdMock()) {
            return;
        }
        ensureImageUpdater();
        Intent intent;
        try {
            intent = new Intent(H2725822d._se_v1("").intern());
            intent.setType(H2725822d._se_v1("").intern());
            intent.addCategory(H2725822d._se_v1("").intern());
            startActivityForResult(Intent.createChooser(intent, H2725822d._se_v1("").intern()), 14);
        } catch (Exception e) {
            FileLog.e(e);
            imageUpdater.openGallery();
        }
    }

    /**
     * Lazily creates one ImageUpdater for user avatars with video selection off, bound to this
     * page as parent and delegate.
     */
    private void ensureImageUpdater() {
        if (imageUpdater != null) {
            return;
        }
        imageUpdater = new ImageUpdater(false, ImageUpdater.FOR_TYPE_USER, false);
        imageUpdater.setCanSelectVideo(false);
        imageUpdater.parentFragment = this;
        imageUpdater.setDelegate(this);
    }

    private void notifyAvatarChanged() {
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.mainUserInfoChanged);
    }

    /**
     * Reports id, display id, nickname and remark so the calling screen can update its copy.
     */
    private void notifyProfileUpdated() {
        if (profileDelegate != null) {
            profileDelegate.onProfileUpdated(targetUserId, memberId, nickname, remarkName);
        }
    }

    /**
     * Nulls become empty and parts are trimmed; the outer trim removes the separator when one part
     * is empty.
     */
    private String joinName(String first, String last) {
        String firstName = first == null ? "" : first.trim();
        String lastName = last == null ? "" : last.trim();
        return (firstName + H2725822d._se_v1("").intern() + lastName).trim();
    }

    /**
     * Returns memberId as is for a null user, and otherwise the memberId passed through
     * GatDisplayUid.value; the user's own fields are not read.
     */
    private String userDisplayId(TLRPC.User user) {
        if (user == null) {
            return memberId;
        }
        return GatDisplayUid.value(memberId);
    }

    /** True while a save, an avatar upload or a dialog is in progress; refreshes wait until then. */
    private boolean isProfileEditing() {
        return savingProfile || avatarUploadRequest != 0 || (visibleDialog != null && visibleDialog.isShowing());
    }

    /**
     * Does nothing while finished, unbuilt, editing or in mock mode; once idle, a pending rebuild
     * runs first, then a pending silent reload of the member profile and, for the own profile, of
     * the settings.
     */
    private void refreshProfileIfIdle() {
        if (isFinished || root == null || isProfileEditing() || shouldUsePsdMock()) {
            return;
        }
        if (profileRebuildPending) {
            profileRebuildPending = false;
            rebuild(root.getContext());
            notifyProfileUpdated();
        }
        if (profileRefreshPending) {
            profileRefreshPending = false;
            loadMemberProfile(root.getContext(), true);
            if (isCurrentUserProfile()) {
                loadCurrentUserSettings(root.getContext(), true);
            }
        }
    }

    /**
     * Falls back from the full name to username, phone and then a fixed prefix joined with the
     * numeric id; a non-positive id gives an empty string.
     */
    private String userDisplayName(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String fullName = joinName(user.first_name, user.last_name);
        return firstNonEmpty(fullName, user.username, user.phone, user.id > 0 ? H2725822d._se_v1("").intern() + user.id : "");
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }
}
