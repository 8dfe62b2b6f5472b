package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    private FrameLayout root;

    private int menuMode = 0;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;
    private boolean memberPsdLayout;
    private boolean groupCanManage;
    private boolean groupCanDeleteNotices;
    private boolean groupCanClearHistoryForAll;
    private boolean groupCanInvite;
    private boolean groupIsOwner;
    private boolean groupIsAdmin;
    private boolean groupDissolved;
    private boolean groupNicknameCanModify = true;


    private String groupTitle = "";
    private String groupNotice = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private String groupAvatarKey = StringDecoder._se_v1("").intern();
    private int groupMemberCount;
    private boolean groupMembersLoaded;

    private long groupAvatarPhotoId;

    private boolean groupProfileLoadFailed;
    private String groupProfileErrorText = "";
    private int groupMutedCount = -1;
    private boolean canViewMemberProfiles;
    private boolean chatPinned;
    private boolean messageMuted;
    private boolean allMuted;
    private JSONObject muteSchedule;
    private boolean groupMemberVisible;
    private boolean groupHideMemberCount = true;
    private String groupMemberStatus = StringDecoder._se_v1("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";

    private boolean groupNicknameModifiedThisMonth;

    private long chatId;

    private void applyGroupProfile(JSONObject root) {
        canViewMemberProfiles = GatGroupPrivacy.canViewProfiles(root);
        JSONObject group = root.optJSONObject(StringDecoder._se_v1("").intern());
        if (group == null) group = root.optJSONObject(StringDecoder._se_v1("").intern());
        if (group == null) group = root;
        String settingsKey = StringDecoder._se_v1("").intern();
        if (group != null) {
            groupTitle = group.optString(StringDecoder._se_v1("").intern(), groupTitle);
            groupNotice = group.optString(StringDecoder._se_v1("").intern(), groupNotice);
            groupDescription = group.optString(StringDecoder._se_v1("").intern(), groupDescription);
            groupOwner = group.optString(StringDecoder._se_v1("").intern(), groupOwner);
            groupNickname = group.optString(StringDecoder._se_v1("").intern(), groupNickname);
            groupAvatarKey = group.optString(StringDecoder._se_v1("").intern(), groupAvatarKey);
            groupAvatarPhotoId = group.optLong(StringDecoder._se_v1("").intern(), groupAvatarPhotoId);
            String memberCountKey = StringDecoder._se_v1("").intern();
            int baseMemberCount = group.optInt(memberCountKey, groupMemberCount);
            JSONObject profileCount = root.optJSONObject(settingsKey);
            // an explicit member count is extended by a clamped extra count from the settings object
            if (group.has(memberCountKey) && profileCount != null) {
                int memberCountOffset = Math.max(0, Math.min(200000, profileCount.optInt(StringDecoder._se_v1("").intern(), 0)));
                baseMemberCount += memberCountOffset;
            }
            if (baseMemberCount > 0) groupMemberCount = baseMemberCount;
        }
        applyGroupMembers(root.optJSONArray(StringDecoder._se_v1("").intern()));
        if (groupMembersLoaded && groupMemberCount <= 0) groupMemberCount = groupMemberPreviews.size();
        groupNickname = root.optString(StringDecoder._se_v1("").intern(), groupNickname);
        if (TextUtils.isEmpty(groupNickname)) {
            TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
            groupNickname = user == null ? "" : UserObject.getUserName(user);
        }
        JSONObject groupSetting = root.optJSONObject(settingsKey);
        if (groupSetting != null) {
            chatPinned = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), chatPinned);
            messageMuted = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), messageMuted);
            allMuted = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), allMuted);
            groupMutedCount = groupSetting.optInt(StringDecoder._se_v1("").intern(), groupMutedCount);
            muteSchedule = groupSetting.optJSONObject(StringDecoder._se_v1("").intern());
            groupMemberVisible = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), groupMemberVisible);
            groupHideMemberCount = resolveHideMemberCountSetting(group, groupSetting);
            groupNicknameModifiedThisMonth = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), groupNicknameModifiedThisMonth);
            groupNicknameCanModify = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), !groupNicknameModifiedThisMonth);
        }
        applyCachedMemberVisibility();
        JSONObject groupMember = root.optJSONObject(StringDecoder._se_v1("").intern());
        String memberStatusKey = StringDecoder._se_v1("").intern();
        groupMemberStatus = firstNonEmpty(group.optString(memberStatusKey, ""), groupMember != null ? groupMember.optString(memberStatusKey, "") : "", groupSetting != null ? groupSetting.optString(memberStatusKey, "") : "", groupMemberStatus);
        String groupJoinRequestValue = group.optString(StringDecoder._se_v1("").intern(), "");
        String joinRequestStatusKey = StringDecoder._se_v1("").intern();
        groupJoinRequestStatus = firstNonEmpty(groupJoinRequestValue, groupMember != null ? groupMember.optString(joinRequestStatusKey, "") : "", groupSetting != null ? groupSetting.optString(joinRequestStatusKey, "") : "", groupJoinRequestStatus);
        String rejectReasonKey = StringDecoder._se_v1("").intern();
        groupRejectReason = firstNonEmpty(group.optString(rejectReasonKey, ""), groupMember != null ? groupMember.optString(rejectReasonKey, "") : "", groupSetting != null ? groupSetting.optString(rejectReasonKey, "") : "", groupRejectReason);
        String roleKey = StringDecoder._se_v1("").intern();
        String groupMemberRole = normalizedGroupRole(firstNonEmpty(group.optString(roleKey, ""), groupMember != null ? groupMember.optString(roleKey, "") : ""));
        boolean derivedOwner = TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberRole);
        groupIsOwner = jsonBoolean(groupMember, StringDecoder._se_v1("").intern(), derivedOwner);
        boolean derivedAdmin = TextUtils.equals(StringDecoder._se_v1("").intern(), groupMemberRole);
        groupIsAdmin = jsonBoolean(groupMember, StringDecoder._se_v1("").intern(), derivedAdmin);
        boolean privileged = groupIsOwner || groupIsAdmin;
        String manageKey = StringDecoder._se_v1("").intern();
        boolean groupManagePermission = jsonBoolean(groupMember, manageKey, jsonBoolean(group, manageKey, privileged));
        groupCanManage = groupIsOwner || (groupIsAdmin && groupManagePermission);
        groupCanDeleteNotices = group.optBoolean(StringDecoder._se_v1("").intern(), groupCanManage);
        groupCanClearHistoryForAll = group.optBoolean(StringDecoder._se_v1("").intern(), false);
        boolean derivedCanInvite = groupCanManage || groupCanInvite;
        derivedCanInvite = jsonBoolean(groupSetting, StringDecoder._se_v1("").intern(), derivedCanInvite);
        String inviteKey = StringDecoder._se_v1("").intern();
        groupCanInvite = jsonBoolean(groupMember, inviteKey, jsonBoolean(groupSetting, inviteKey, derivedCanInvite));
        // the same string serves as the flag key and as the dissolved member status
        String dissolvedKey = StringDecoder._se_v1("").intern();
        groupDissolved = jsonBoolean(groupMember, dissolvedKey, dissolvedKey.equals(groupMemberStatus));
    }

    private void applyGroupProfileLoadFailure(android.content.Context context, String reason) {
        groupProfileLoadFailed = true;
        groupMembersLoaded = true;
        groupMemberPreviews.clear();
        groupProfileErrorText = firstNonEmpty(reason, StringDecoder._se_v1("").intern());
        if (fragmentView != null) rebuild(context);
    }

    private String avatarInitial(String value) {
        boolean empty = TextUtils.isEmpty(value);
        String fallback = StringDecoder._se_v1("").intern();
        if (empty) return fallback;
        String trimmed = value.trim();
        if (trimmed.length() == 0) return fallback;
        return trimmed.substring(0, 1);
    }
    private void bindAction(View view, String description, Runnable action) {
        if (view == null || action == null) return;
        view.setClickable(true);
        view.setFocusable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (!TextUtils.isEmpty(description)) view.setContentDescription(description);
        view.setOnClickListener(view1 -> action.run());

    }
    private void bindMemberGroupInfoSlice(java.util.List<GatSliceStateRenderer.RenderedSlice> renderedSlices, int index, Runnable action) {
        for (GatSliceStateRenderer.RenderedSlice slice : renderedSlices) {
            if (slice.index != index) continue;
            slice.view.setClickable(true);
            slice.view.setOnClickListener(view -> {
                if (action != null) action.run();
            });
        }
    }
    private int bottomScrollViewportInsetDp() {
        return Math.max(18, safeBottomDp());
    }

    private void buildAdminMenu(Context context) {
        addMenuMask(context);
        root.addView(cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(18), 51, s(331), s(102), 0, 0));
        FrameLayout menu = new FrameLayout(context);
        addView(root, menu, 149, 98, 215, 124);
        menu.addView(cutImage(context, R.drawable.im_group_owner_menu_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1));
        addMenuButton(context, menu, StringDecoder._se_v1("").intern(), 14, () -> {
            menuMode = 0;
            if (requireGroupManage(context, StringDecoder._se_v1("").intern())) presentFragment(new GatGroupManagementActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
            else rebuild(context);
        });
        addMenuButton(context, menu, StringDecoder._se_v1("").intern(), 56, () -> showGroupLifecycleConfirm(context, StringDecoder._se_v1("").intern()));
    }
    private void buildDialogMask(Context context) {
        View mask = new View(context);
        mask.setBackgroundColor(0xAAFFFFFF);
        mask.setClickable(true);
        mask.setOnClickListener(view -> {
            introDialogVisible = false;
            nickDialogVisible = false;
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(-1, -1));
    }
    private void buildExitMenu(Context context) {
        addMenuMask(context);
        root.addView(cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(22), s(18), 51, s(331), s(102), 0, 0));
        FrameLayout menu = new FrameLayout(context);
        addView(root, menu, 149, 55, 215, 124);
        menu.setBackground(roundRect(0xffffffff, 10, 0xff777777));
        menu.setElevation(px(5));
        addMenuButton(context, menu, memberPsdLayout ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 10, () -> showGroupLifecycleConfirm(context, StringDecoder._se_v1("").intern()));
    }
}
