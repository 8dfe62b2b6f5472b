package org.telegram.ui;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.ImageUpdater;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {

    private static class GroupMemberPreview {
        final long userId;
        final String name;
        final String role;

        GroupMemberPreview(long userId, String name, String role) {
            this.userId = userId;
            this.name = name;
            this.role = role;
        }
    }

    private FrameLayout root;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private ScrollView groupInfoScrollView;

    private long chatId;

    private boolean groupProfileLoading;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoadFailed;
    private boolean groupMembersLoaded;
    private boolean groupProfileNeedsRefresh;
    private boolean memberPsdLayout;
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    private float scaleFactor = 1.0f;
    private int menuMode = 0;
    private boolean allMuted;
    private boolean groupSettingsSaving;
    private int groupSettingsGeneration;
    private int groupAvatarSaveGeneration;
    private boolean groupAvatarSaving;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;
    private boolean groupProfileSaving;
    private boolean groupIsOwner;
    private boolean groupCanManage;
    private boolean groupNicknameCanModify = true;
    private boolean nicknameSaving;
    private String groupProfileErrorText = "";
    private boolean groupHideMemberCount = true;

    private View realMemberAvatar(Context context, GroupMemberPreview preview) {
        if (preview == null || preview.userId <= 0) {
            return circleText(context, avatarInitial(preview == null ? "" : preview.name), 22, -1, memberAvatarColor(preview == null ? 0 : preview.userId));
        }
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(preview.userId);
        if (user == null && preview.userId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (user != null) MessagesController.getInstance(currentAccount).putUser(user, false);
        }
        if (user == null) {
            user = new TLRPC.TL_user();
            user.id = preview.userId;
            user.first_name = firstNonEmpty(preview.name, StringDecoder.decode("").intern());
            user.last_name = "";
        }
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(px(20));
        avatarDrawable.setInfo(currentAccount, user);
        BackupImageView avatar = new BackupImageView(context);
        avatar.getImageReceiver().setCurrentAccount(currentAccount);
        avatar.setRoundRadius(px(26));
        avatar.setForUserOrChat(user, avatarDrawable);
        return avatar;
    }

    private void rebuild(Context context) {
        int savedScrollY = currentScrollY();
        root.removeAllViews();
        root.setBackgroundColor(-1184275);
        groupInfoScrollView = null;
        if (memberPsdLayout) {
            buildMemberGroupInfoSliceState(context, menuMode == 2 ? 6 : 5);
            return;
        }
        buildScrollableContent(context);
        buildTopBar(context);
        if (menuMode == 1) buildOwnerMenu(context);
        else if (menuMode == 3) buildAdminMenu(context);
        else if (menuMode == 2) buildExitMenu(context);
        if (introDialogVisible) buildIntroDialog(context);
        if (nickDialogVisible) buildNickDialog(context);
        restoreScrollY(savedScrollY);
    }

    private void reloadGroupProfile(Context context) {
        groupProfileLoaded = false;
        groupProfileLoading = false;
        groupProfileLoadFailed = false;
        groupMembersLoaded = false;
        groupProfileErrorText = "";
        groupMemberPreviews.clear();
        if (memberPsdLayout) {
            loadGroupProfile(context);
        } else {
            loadGroupProfile(context);
        }
    }

    private boolean requireActiveGroup(Context context) {
        if (chatId <= 0) {
            android.widget.Toast.makeText(context, StringDecoder.decode("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (groupProfileLoading) {
            android.widget.Toast.makeText(context, StringDecoder.decode("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (groupProfileLoadFailed) {
            android.widget.Toast.makeText(context, firstNonEmpty(GatUserMessage.forDisplay(groupProfileErrorText, StringDecoder.decode("").intern()), StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (isGroupAccessBlocked()) {
            android.widget.Toast.makeText(context, groupAccessStateText(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean requireGroupManage(Context context, String action) {
        if (!requireActiveGroup(context)) return false;
        if (!groupProfileLoaded) {
            android.widget.Toast.makeText(context, StringDecoder.decode("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!groupCanManage) {
            android.widget.Toast.makeText(context, TextUtils.isEmpty(action) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern() + action, android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean requireGroupOwner(Context context, String action) {
        if (!requireGroupManage(context, action)) return false;
        if (!groupIsOwner) {
            android.widget.Toast.makeText(context, TextUtils.isEmpty(action) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern() + action, android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // Later sources override earlier ones; the last key, when present, holds the inverted value.
    private boolean resolveHideMemberCountSetting(JSONObject source, JSONObject data) {
        boolean resolved = this.groupHideMemberCount;
        String key = StringDecoder.decode("").intern();
        resolved = jsonBoolean(source, key, resolved);
        resolved = jsonBoolean(data, key, resolved);
        resolved = jsonBoolean(data, StringDecoder.decode("").intern(), resolved);
        if (data != null) {
            String invertedKey = StringDecoder.decode("").intern();
            if (data.has(invertedKey)) {
                resolved = !jsonBoolean(data, invertedKey, !resolved);
            }
        }
        return resolved;
    }

    private void restoreScrollY(int value) {
        if (value <= 0 || groupInfoScrollView == null) return;
        final ScrollView content = groupInfoScrollView;
        content.post(() -> content.scrollTo(0, value));
    }

    private GradientDrawable roundRect(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) drawable.setStroke(px(1), strokeColor);
        return drawable;
    }

    private int s(int value) {
        if (value < 0) return value;
        return Math.round(value * scaleFactor);
    }

    private int safeBottomDp() {
        if (AndroidUtilities.navigationBarHeight <= 0 || AndroidUtilities.density <= 0f) return 0;
        return Math.round(AndroidUtilities.navigationBarHeight / AndroidUtilities.density);
    }

    private void saveGroupAvatarProfile() {
        String photoIdPrefix = StringDecoder.decode("").intern();
        long savedClientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (savedClientUserId <= 0 || currentAccount != UserConfig.selectedAccount) return;
        int settingsGeneration = groupSettingsGeneration;
        Context context = getParentActivity();
        JSONObject profileData = new JSONObject();
        long photoId = currentChatPhotoId();
        try {
            putGroupPayload(profileData);
            profileData.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            if (photoId > 0) {
                profileData.put(StringDecoder.decode("").intern(), photoId);
                profileData.put(StringDecoder.decode("").intern(), photoIdPrefix + photoId);
            }
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), profileData, (success, message, result) -> {
            Context toastContext = context;
            if (savedClientUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) return;
            groupAvatarSaving = false;
            groupAvatarSaveGeneration++;
            // Drop the result if the group settings changed while the request was running.
            if (settingsGeneration != groupSettingsGeneration) return;
            if (success && result != null) {
                applyGroupProfile(result);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
                if (fragmentView != null) rebuild(fragmentView.getContext());
            }
            if (toastContext == null) toastContext = getParentActivity();
            if (toastContext != null) {
                android.widget.Toast.makeText(toastContext, success ? StringDecoder.decode("").intern() : firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveGroupManageAllMuted(Context context, boolean enabled) {
        if (groupSettingsSaving) return;
        boolean oldValue = allMuted;
        allMuted = enabled;
        rebuild(context);
        groupSettingsSaving = true;
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decode("").intern(), enabled);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), data, (success, message, result) -> {
            groupSettingsSaving = false;
            if (success && result != null) {
                JSONObject state = result.optJSONObject(StringDecoder.decode("").intern());
                allMuted = state != null ? state.optBoolean(StringDecoder.decode("").intern(), enabled) : enabled;
                reloadGroupProfile(context);
            } else if (success) {
                allMuted = enabled;
                reloadGroupProfile(context);
            } else {
                allMuted = oldValue;
                rebuild(context);
            }
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) reloadGroupProfile(context);
            android.widget.Toast.makeText(context, success ? enabled ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern() : firstNonEmpty(GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
        });
    }

    private void saveGroupNickname(Context context, String nickname) {
        if (nicknameSaving) return;
        if (!groupNicknameCanModify) {
            android.widget.Toast.makeText(context, StringDecoder.decode("").intern(), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (!requireActiveGroup(context)) return;
        nicknameSaving = true;
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decode("").intern(), nickname);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), data, (success, message, result) -> {
            nicknameSaving = false;
            if (success && result != null) {
                applyGroupProfile(result);
                nickDialogVisible = false;
                rebuild(context);
            }
            android.widget.Toast.makeText(context, success ? StringDecoder.decode("").intern() : TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
        });
    }

    private void saveGroupProfile(Context context, String name, String photo, String intro) {
        if (groupProfileSaving) return;
        if (!requireGroupManage(context, StringDecoder.decode("").intern())) return;
        long savedClientUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (savedClientUserId <= 0 || currentAccount != UserConfig.selectedAccount) return;
        int settingsGeneration = groupSettingsGeneration;
        groupProfileSaving = true;
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decode("").intern(), name);
            if (photo != null) data.put("", photo);
            if (intro != null) data.put("", intro);
        } catch (Exception ignored) {}
        protocolRepository.invokeBizRaw("", data, (success, message, result) -> {
            if (savedClientUserId != UserConfig.getInstance(currentAccount).getClientUserId() || currentAccount != UserConfig.selectedAccount) return;
            groupProfileSaving = false;
            // Drop the result if the group settings changed while the request was running.
            if (settingsGeneration != groupSettingsGeneration) return;
            if (success && result != null) {
                applyGroupProfile(result);
                introDialogVisible = false;
                nickDialogVisible = false;
                rebuild(context);
            }
            android.widget.Toast.makeText(context, success ? StringDecoder.decode("").intern() : TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), android.widget.Toast.LENGTH_SHORT).show();
        });
    }

}
