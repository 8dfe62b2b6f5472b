package org.telegram.ui;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatNotificationSettings;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;

public class GatGroupInfoActivity extends BaseFragment
    implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {

  private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

  private long chatId;
  private float scaleFactor = 1f;
  private String groupTitle = "";
  private boolean groupProfileLoading;
  private boolean groupProfileLoaded;
  private boolean groupProfileLoadFailed;
  private String groupProfileErrorText = "";
  private boolean groupProfileNeedsRefresh;
  private int groupProfileReadGeneration;
  private int groupSettingsGeneration;
  private boolean groupSettingsSaving;
  private boolean groupDissolved;
  private boolean groupCanInvite;
  private String groupMemberStatus = StringDecoder._se_v1("").intern();
  private String groupJoinRequestStatus = "";
  private boolean showMembershipActionPanel;
  private boolean groupJoinSubmitting;
  private boolean messageMuted;
  private boolean groupIsOwner;
  private boolean groupIsAdmin;

  private int infoCardRowHeight(int index) {
    return index > 0 ? evenRowHeight(210, 5, index - 1) : 60;
  }

  private int infoCardRowTop(int index) {
    return index <= 0 ? 0 : evenRowTop(210, 5, index - 1) + 60;
  }

  private int infoCardTopDp() {
    return memberStripHeightDp() + 14;
  }

  private int manageCardTopDp() {
    return infoCardTopDp() + 284 + membershipPanelOffsetDp();
  }

  private int mineCardTopDp() {
    int manageCardTopDp = manageCardTopDp();
    return shouldShowManageCard() ? manageCardTopDp + 182 : manageCardTopDp;
  }

  private int memberStripHeightDp() {
    return shouldShowAllMembersEntry() ? 148 : 106;
  }

  private int membershipPanelOffsetDp() {
    return shouldShowMembershipActionPanel() ? 58 : 0;
  }

  private int memberAvatarColor(long userId) {
    return (new int[]{})[userId > 0L ? (int) (Math.abs(userId) % 5) : 0];
  }

  private boolean isRestrictedGroupCardView() {
    return showMembershipActionPanel && (!groupProfileLoaded || !isActiveGroupMember());
  }

  private boolean isCurrentUserGroupManagerRole() {
    return isManagerInfoRole();
  }

  private boolean isOwnerInfoRole() {
    return hasActiveLoadedGroupProfile() && groupIsOwner;
  }

  private boolean isAdminInfoRole() {
    return hasActiveLoadedGroupProfile() && !groupIsOwner && groupIsAdmin;
  }

  private boolean isManagerInfoRole() {
    return isOwnerInfoRole() || isAdminInfoRole();
  }

  private boolean jsonBoolean(JSONObject object, String key, boolean fallback) {
    if (object == null || TextUtils.isEmpty(key) || !object.has(key) || object.isNull(key)) {
      return fallback;
    }
    Object value = object.opt(key);
    if (value instanceof Boolean) return (Boolean) value;
    if (value instanceof Number) return ((Number) value).intValue() != 0;
    String text = String.valueOf(value).trim().toLowerCase();
    if (StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)) return true;
    if (StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)
        || StringDecoder._se_v1("").intern().equals(text)) return false;
    return fallback;
  }

  private boolean isGroupAccessBlocked() {
    return groupDissolved
        || (groupProfileLoaded
            && !TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus));
  }

  private boolean hasActiveLoadedGroupProfile() {
    return groupProfileLoaded && isActiveGroupMember();
  }

  private boolean isActiveGroupMember() {
    return TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus);
  }

  private void loadGroupProfile(Context context) {
    if (groupProfileLoaded
        || groupProfileLoading
        || groupSettingsSaving) {
      return;
    }
    groupProfileLoading = true;
    groupProfileNeedsRefresh = false;
    final int requestGeneration = ++groupProfileReadGeneration;
    final int settingsSnapshot = ++groupSettingsGeneration;
    final long accountSnapshot = UserConfig.getInstance(currentAccount).getClientUserId();
    JSONObject payload = new JSONObject();
    try {
      putGroupPayload(payload);
    } catch (Exception ignored) {
    }
    protocolRepository.invokeBizRaw(
        StringDecoder._se_v1("").intern(),
        payload,
        (success, message, result) -> {
          // Drop responses that belong to an outdated request or another account.
          if (requestGeneration != groupProfileReadGeneration
              || settingsSnapshot != groupSettingsGeneration
              || accountSnapshot != UserConfig.getInstance(currentAccount).getClientUserId()
              || currentAccount != UserConfig.selectedAccount) {
            return;
          }
          groupProfileLoading = false;
          groupProfileLoaded = success;
          if (success && result != null) {
            groupProfileLoadFailed = false;
            groupProfileErrorText = "";
            applyGroupProfile(result);
            JSONObject group = result.optJSONObject(StringDecoder._se_v1("").intern());
            if (group != null && group.has(StringDecoder._se_v1("").intern())) {
              GatNotificationSettings.setDialogMuted(currentAccount, -chatId, messageMuted);
            }
            if (fragmentView != null) {
              rebuild(context);
            }
            return;
          }
          applyGroupProfileLoadFailure(context, message);
        });
  }

  private void loadGroupAdminDashboard(Context context) {
    if (groupProfileLoaded
        || groupProfileLoading
        || groupSettingsSaving) {
      return;
    }
    groupProfileLoading = true;
    groupProfileNeedsRefresh = false;
    final int requestGeneration = ++groupProfileReadGeneration;
    final int settingsSnapshot = ++groupSettingsGeneration;
    final long accountSnapshot = UserConfig.getInstance(currentAccount).getClientUserId();
    JSONObject payload = new JSONObject();
    try {
      putGroupPayload(payload);
    } catch (Exception ignored) {
    }
    protocolRepository.invokeBizRaw(
        StringDecoder._se_v1("").intern(),
        payload,
        (success, message, result) -> {
          // Drop responses that belong to an outdated request or another account.
          if (requestGeneration != groupProfileReadGeneration
              || settingsSnapshot != groupSettingsGeneration
              || accountSnapshot != UserConfig.getInstance(currentAccount).getClientUserId()
              || currentAccount != UserConfig.selectedAccount) {
            return;
          }
          groupProfileLoading = false;
          groupProfileLoaded = success;
          if (success && result != null) {
            groupProfileLoadFailed = false;
            groupProfileErrorText = "";
            applyGroupProfile(result);
            JSONObject group = result.optJSONObject(StringDecoder._se_v1("").intern());
            if (group != null && group.has(StringDecoder._se_v1("").intern())) {
              GatNotificationSettings.setDialogMuted(currentAccount, -chatId, messageMuted);
            }
            if (fragmentView != null) {
              rebuild(context);
            }
            return;
          }
          applyGroupProfileLoadFailure(context, message);
        });
  }

  private void putGroupPayload(JSONObject payload) {
    if (payload == null) {
      return;
    }
    try {
      payload.put(StringDecoder._se_v1("").intern(), currentGroupId());
      if (chatId > 0) {
        payload.put(StringDecoder._se_v1("").intern(), chatId);
      }
    } catch (Exception ignored) {
    }
  }

  private boolean membershipActionEnabled() {
    if (groupProfileLoading || groupJoinSubmitting || (!groupProfileLoaded && !groupProfileLoadFailed)) {
      return false;
    }
    if (chatId <= 0) {
      return false;
    }
    if (groupProfileLoadFailed) {
      return true;
    }
    if (isActiveGroupMember()) {
      return true;
    }
    return !groupDissolved
        && !TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)
        && !TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)
        && !isJoinPending();
  }

  private String membershipActionTitle() {
    String loadingTitle = StringDecoder._se_v1("").intern();
    if (groupProfileLoading) {
      return loadingTitle;
    }
    if (groupJoinSubmitting) {
      return StringDecoder._se_v1("").intern();
    }
    if (!groupProfileLoaded && !groupProfileLoadFailed) {
      return loadingTitle;
    }
    if (groupProfileLoadFailed) {
      return StringDecoder._se_v1("").intern();
    }
    if (chatId <= 0) {
      return StringDecoder._se_v1("").intern();
    }
    if (isActiveGroupMember()) {
      return StringDecoder._se_v1("").intern();
    }
    if (groupDissolved || TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)) {
      return StringDecoder._se_v1("").intern();
    }
    if (TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)) {
      return StringDecoder._se_v1("").intern();
    }
    if (isJoinPending()) {
      return StringDecoder._se_v1("").intern();
    }
    if (isJoinRejected()) {
      return StringDecoder._se_v1("").intern();
    }
    return StringDecoder._se_v1("").intern();
  }

  private void handleMembershipAction(Context context) {
    if (groupProfileLoading) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    if (groupProfileLoadFailed) {
      reloadGroupProfile(context);
      return;
    }
    if (chatId <= 0) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    if (isActiveGroupMember()) {
      openGroupChat(context);
      return;
    }
    if (groupDissolved
        || TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    if (TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberStatus)) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    if (isJoinPending()) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    submitGroupJoinRequest(context);
  }

  private boolean isJoinPending() {
    String pendingStatus = StringDecoder._se_v1("").intern();
    return TextUtils.equals(pendingStatus, groupMemberStatus)
        || TextUtils.equals(pendingStatus, groupJoinRequestStatus);
  }

  private boolean isJoinRejected() {
    String rejectedStatus = StringDecoder._se_v1("").intern();
    return TextUtils.equals(rejectedStatus, groupMemberStatus)
        || TextUtils.equals(rejectedStatus, groupJoinRequestStatus);
  }

  private String normalizedGroupRole(String role) {
    String normalized = role == null ? "" : role.trim().toLowerCase();
    // Each canonical role is matched by its normalized spellings and by its raw labels.
    String canonical = StringDecoder._se_v1("").intern();
    if (canonical.equals(normalized)
        || StringDecoder._se_v1("").intern().equals(normalized)
        || StringDecoder._se_v1("").intern().equals(role)) {
      return canonical;
    }
    canonical = StringDecoder._se_v1("").intern();
    if (canonical.equals(normalized)
        || StringDecoder._se_v1("").intern().equals(normalized)
        || StringDecoder._se_v1("").intern().equals(normalized)
        || StringDecoder._se_v1("").intern().equals(role)
        || StringDecoder._se_v1("").intern().equals(role)) {
      return canonical;
    }
    canonical = StringDecoder._se_v1("").intern();
    if (canonical.equals(normalized)
        || StringDecoder._se_v1("").intern().equals(normalized)
        || StringDecoder._se_v1("").intern().equals(role)
        || StringDecoder._se_v1("").intern().equals(role)) {
      return canonical;
    }
    return normalized;
  }

  private void openMembersPage(Context context, int mode) {
    if (!requireActiveGroup(context)) {
      return;
    }
    if (mode == 1 && !requireGroupManage(context, StringDecoder._se_v1("").intern())) {
      return;
    }
    if (mode == 4 && !requireGroupOwner(context, StringDecoder._se_v1("").intern())) {
      return;
    }
    if (mode == 2 && !requireGroupManage(context, StringDecoder._se_v1("").intern())) {
      return;
    }
    if (mode == 0 && !canViewGroupMembers(context)) {
      return;
    }
    if (mode == 3 && !groupCanInvite && !canUseGroupManageActions()) {
      Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
      return;
    }
    presentFragment(
        new GatGroupMembersActivity()
            .setGroupContext(currentGroupId(), chatId, groupTitle)
            .setMode(mode)
            .setActorPermissions(canUseGroupManageActions(), groupIsOwner));
  }

  // 1 = owner menu, 3 = manager menu, 2 = member menu.
  private int menuModeForCurrentRole() {
    if (isOwnerInfoRole()) {
      return 1;
    }
    if (isManagerInfoRole()) {
      return 3;
    }
    return 2;
  }

  private void openGroupChat(Context context) {
    if (chatId <= 0) {
      Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
      return;
    }
    GatChatListActivity.rememberRecentlyTouchedGroupPeer(UserConfig.selectedAccount, chatId);
    GatNativeChat.openGroup(
        this, currentGroupId(), chatId, firstNonEmpty(groupTitle, StringDecoder._se_v1("").intern()));
  }

  private int px(float dpSize) {
    return AndroidUtilities.dp(dpSize * scaleFactor);
  }
}
