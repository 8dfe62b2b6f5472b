package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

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

    private final ArrayList<GroupMemberPreview> groupMemberPreviews = new ArrayList<>();
    private int menuMode = 0;
    private String groupId = StringDecoder.decode("").intern();
    private String groupTitle = "";
    private String groupNotice = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private boolean groupNicknameCanModify = true;
    private boolean groupNicknameModifiedThisMonth;
    private String groupAvatarKey = StringDecoder.decode("").intern();
    private long groupAvatarPhotoId;
    private boolean groupAvatarSaving;
    private int groupAvatarSaveGeneration;
    private ImageUpdater groupAvatarUpdater;
    private int groupProfileReadGeneration;
    private boolean groupProfileNeedsRefresh;
    private long chatId;
    private int groupMemberCount;
    private int groupMutedCount = -1;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoading;
    private boolean groupProfileForQa;
    private boolean groupProfileLoadFailed;
    private boolean groupMembersLoaded;
    private String groupProfileErrorText = "";
    private boolean groupCanManage;
    private boolean groupIsOwner;
    private boolean groupIsAdmin;
    private boolean groupCanInvite;
    private String groupMemberStatus = StringDecoder.decode("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";
    private boolean groupDissolved;
    private boolean groupMemberVisible;
    private boolean groupHideMemberCount = true;
    private boolean memberPsdLayout;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;

    private boolean showMembershipActionPanel;

    private int groupSettingsGeneration;

    @Override
    public void didStartUpload(boolean isVideo, boolean isSecret) {
        ImageUpdater.ImageUpdaterDelegate.super.didStartUpload(isVideo, isSecret);
    }

    @Override
    public void didUploadFailed() {
        if (getParentActivity() != null) {
            Toast.makeText(getParentActivity(), StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void didUploadPhoto(TLRPC.InputFile file, TLRPC.InputFile video, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize, boolean isVideo, TLRPC.VideoSize videoSize) {
        AndroidUtilities.runOnUIThread(() -> {
            if (file == null && video == null && videoSize == null) {
                Activity parentActivity = getParentActivity();
                if (parentActivity != null) {
                    Toast.makeText(parentActivity, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            groupAvatarSaving = true;
            int generation = ++groupAvatarSaveGeneration;
            MessagesController.getInstance(currentAccount).changeChatAvatar(chatId, null, file, video, videoSize, videoStartTimestamp, videoPath, smallSize != null ? smallSize.location : null, bigSize != null ? bigSize.location : null, this::saveGroupAvatarProfile);
            // Report a failure if the avatar save has not completed in time
            AndroidUtilities.runOnUIThread(() -> {
                if (!groupAvatarSaving || groupAvatarSaveGeneration != generation) {
                    return;
                }
                groupAvatarSaving = false;
                Activity activity = getParentActivity();
                if (activity != null) {
                    Toast.makeText(activity, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                }
            }, 20_000L);
        });
    }

    @Override
    public PhotoViewer.PlaceProviderObject getCloseIntoObject() {
        return ImageUpdater.ImageUpdaterDelegate.super.getCloseIntoObject();
    }

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    @Override
    public String getInitialSearchString() {
        return ImageUpdater.ImageUpdaterDelegate.super.getInitialSearchString();
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        if (!super.onFragmentCreate()) return false;
        getNotificationCenter().addObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.gatGroupMemberMuteChanged);
        groupProfileReadGeneration++;
        groupLifecycleGeneration++;
        AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
        groupSettingsGeneration++;
        super.onFragmentDestroy();
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.clear();
            groupAvatarUpdater = null;
        }
    }

    @Override
    public void onParentScrollToTop() {
        MainTabsActivity.TabFragmentDelegate.super.onParentScrollToTop();
    }

    @Override
    public void onPause() {
        super.onPause();
        groupProfileReadGeneration++;
        groupProfileLoading = false;
        groupProfileNeedsRefresh = true;
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!groupProfileForQa && chatId > 0) {
            JSONObject payload = new JSONObject();
            try {
                putGroupPayload(payload);
            } catch (Exception ignored) {
            }
            protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), payload, (ok, msg, resp) -> {
                if (isPaused() || isFinished || fragmentView == null) {
                    return;
                }
                GatGroupMessageDeletion.record(currentAccount, getUserConfig().getClientUserId(), StringDecoder.decode("").intern(), payload, ok ? resp : null);
                rebuild(fragmentView.getContext());
            });
        }
        if (groupAvatarUpdater != null) {
            groupAvatarUpdater.onResume();
        }
        if (applyCachedMemberVisibility() && fragmentView != null) {
            rebuild(fragmentView.getContext());
        }
        if (!groupProfileForQa && fragmentView != null && (groupProfileNeedsRefresh || (groupProfileLoaded && !groupProfileLoading))) {
            reloadGroupProfile(fragmentView.getContext());
        }
    }

    @Override
    public void onUploadProgressChanged(float progress) {
        ImageUpdater.ImageUpdaterDelegate.super.onUploadProgressChanged(progress);
    }

    @Override
    public int parentTabsDimColor() {
        return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
    }

    public GatGroupInfoActivity setGroupCardEntryContext(String id, long groupChatId, String title, int memberCount) {
        setGroupContext(id, groupChatId, title, memberCount);
        showMembershipActionPanel = true;
        memberPsdLayout = false;
        menuMode = 0;
        return this;
    }

    public GatGroupInfoActivity setGroupContext(String id, long groupChatId, String title) {
        if (!TextUtils.isEmpty(id)) {
            groupId = id;
        } else if (groupChatId > 0) {
            groupId = String.valueOf(groupChatId);
        }
        chatId = groupChatId;
        if (!TextUtils.isEmpty(title)) {
            groupTitle = title;
        }
        if (groupChatId > 0) {
            groupNotice = "";
            groupDescription = "";
            groupOwner = "";
            groupNickname = "";
            groupNicknameModifiedThisMonth = false;
            groupNicknameCanModify = true;
            groupAvatarKey = StringDecoder.decode("").intern();
            groupAvatarPhotoId = 0;
            groupMutedCount = -1;
            groupProfileLoaded = false;
            groupProfileLoading = false;
            groupProfileLoadFailed = false;
            groupMembersLoaded = false;
            groupProfileErrorText = "";
            groupCanManage = false;
            groupIsOwner = false;
            groupIsAdmin = false;
            groupCanInvite = false;
            groupDissolved = false;
            groupMemberVisible = false;
            groupHideMemberCount = true;
            groupMemberStatus = StringDecoder.decode("").intern();
            groupJoinRequestStatus = "";
            groupRejectReason = "";
            groupMemberPreviews.clear();
        }
        return this;
    }

    public GatGroupInfoActivity setGroupContext(String id, long groupChatId, String title, int memberCount) {
        setGroupContext(id, groupChatId, title);
        if (memberCount > 0) {
            groupMemberCount = memberCount;
        }
        return this;
    }

    public GatGroupInfoActivity setGroupProfileForQa(JSONObject data) {
        setGroupContext(StringDecoder.decode("").intern(), 9906001L, "");
        groupProfileForQa = true;
        applyGroupProfile(data);
        groupProfileLoaded = true;
        return this;
    }

    public GatGroupInfoActivity setInitialModeForQa(String mode) {
        memberPsdLayout = mode != null && mode.startsWith(StringDecoder.decode("").intern());
        if (StringDecoder.decode("").intern().equals(mode) || StringDecoder.decode("").intern().equals(mode)) {
            menuMode = 2;
        } else if (StringDecoder.decode("").intern().equals(mode)) {
            menuMode = 1;
        } else {
            menuMode = 0;
        }
        introDialogVisible = StringDecoder.decode("").intern().equals(mode);
        nickDialogVisible = StringDecoder.decode("").intern().equals(mode);
        return this;
    }

    public GatGroupInfoActivity setShowMembershipActionPanel(boolean show) {
        showMembershipActionPanel = show;
        return this;
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    @Override
    public boolean supportsBulletin() {
        return ImageUpdater.ImageUpdaterDelegate.super.supportsBulletin();
    }

    @Override
    public String toString() {
        return StringDecoder.decode("").intern();
    }

    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xffb6b5b6);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, px(1)));
            paint.setPathEffect(new DashPathEffect(new float[]{px(5), px(4)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }

    private int groupLifecycleGeneration;
    private boolean groupLifecycleSubmitting;
    private Runnable groupLifecycleTimeout;

    // Called when a membership change request got no answer in time; reloads the profile.
    void onGroupLifecycleTimeout(int generation, long requestAccountUserId, Context context) {
        if (generation != groupLifecycleGeneration || isFinished || requestAccountUserId != getUserConfig().getClientUserId() || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        groupLifecycleGeneration++;
        groupLifecycleSubmitting = false;
        groupProfileLoaded = false;
        Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        loadGroupProfile(context);
    }

    // Handles the server answer to a membership change request.
    void onGroupLifecycleResult(int generation, long requestAccountUserId, String finalAction, long targetChatId, String requestedGroupId, Context context, boolean ok, String msg, JSONObject data) {
        if (generation != groupLifecycleGeneration || isFinished || requestAccountUserId != getUserConfig().getClientUserId() || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        groupLifecycleSubmitting = false;
        AndroidUtilities.cancelRunOnUIThread(groupLifecycleTimeout);
        String dialogAction = StringDecoder.decode("").intern();
        boolean isDialogAction = dialogAction.equals(finalAction);
        String dialogStatus = StringDecoder.decode("").intern();
        String otherStatus = StringDecoder.decode("").intern();
        String expectedStatus = isDialogAction ? dialogStatus : otherStatus;
        if (ok && data != null && data.optLong(StringDecoder.decode("").intern()) == targetChatId) {
            String resultKey = StringDecoder.decode("").intern();
            if ((requestedGroupId.equals(data.optString(resultKey)) || (StringDecoder.decode("").intern() + targetChatId).equals(data.optString(resultKey))) && expectedStatus.equals(data.optString(StringDecoder.decode("").intern()))) {
                groupMemberStatus = expectedStatus;
                groupDissolved = otherStatus.equals(expectedStatus);
                if (dialogAction.equals(finalAction)) {
                    showDialog(GatNativeChat.createGroupMembershipDialog(this, dialogStatus), dialog -> {
                        if (requestAccountUserId != getUserConfig().getClientUserId() || currentAccount != UserConfig.selectedAccount) {
                            return;
                        }
                        getMessagesController().removeGroupDialogAfterMembershipEnded(targetChatId, requestAccountUserId, false);
                        getNotificationCenter().postNotificationName(NotificationCenter.closeChatActivity, -targetChatId, true);
                        finishFragment();
                        getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                    });
                } else {
                    Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                    getMessagesController().removeGroupDialogAfterMembershipEnded(targetChatId, requestAccountUserId, false);
                    getNotificationCenter().postNotificationName(NotificationCenter.closeChatActivity, -targetChatId, true);
                    finishFragment();
                }
                return;
            }
        }
        Toast.makeText(context, !TextUtils.isEmpty(msg) && !StringDecoder.decode("").intern().equals(msg) ? GatUserMessage.forDisplay(msg, StringDecoder.decode("").intern()) : StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        groupProfileLoaded = false;
        loadGroupProfile(context);
    }
}
