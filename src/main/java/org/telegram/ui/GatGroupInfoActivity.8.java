package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;

public class GatGroupInfoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate, NotificationCenter.NotificationCenterDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private long chatId;
    private int groupProfileReadGeneration;
    private int groupSettingsGeneration;
    private int groupLifecycleGeneration;
    private boolean groupProfileLoading;
    private boolean groupProfileLoaded;
    private boolean groupProfileForQa;
    private boolean groupProfileNeedsRefresh;
    private boolean groupMemberVisible;
    private boolean memberPsdLayout;
    private float scaleFactor = 1f;
    private boolean chatPinned;
    private boolean messageMuted;
    private boolean showMembershipActionPanel;
    private boolean groupJoinSubmitting;
    private boolean groupLifecycleSubmitting;
    private Runnable groupLifecycleTimeout;
    private boolean groupSettingsSaving;
    private String groupDescription = "";
    private String groupMemberStatus = H2725822d._se_v1("").intern();
    private String groupJoinRequestStatus = "";
    private String groupRejectReason = "";
    private FrameLayout root;

    private void saveGroupSettings(Context context, String field, boolean value) {
        if (groupSettingsSaving || !requireActiveGroup(context)) {
            return;
        }
        final long requestUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        if (requestUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        final int generation = ++groupSettingsGeneration;
        groupProfileLoading = false;
        final boolean previousPinned = chatPinned;
        final boolean previousMuted = messageMuted;
        if (H2725822d._se_v1("").intern().equals(field)) {
            chatPinned = value;
            GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        } else if (H2725822d._se_v1("").intern().equals(field)) {
            messageMuted = value;
            GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
        }
        rebuild(context);
        groupSettingsSaving = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(H2725822d._se_v1("").intern(), field);
            payload.put(field, value);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", payload, (requestSuccess, requestError, result) -> {
            if (generation != groupSettingsGeneration
                || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()
                || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            groupSettingsSaving = false;
            groupSettingsGeneration++;
            String muteKey = H2725822d._se_v1("").intern();
            String pinKey = H2725822d._se_v1("").intern();
            if (requestSuccess && result != null) {
                applyGroupProfile(result);
                JSONObject settings = result.optJSONObject(H2725822d._se_v1("").intern());
                if (settings != null && settings.opt(pinKey) instanceof Boolean) {
                    GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
                }
                if (settings != null && settings.opt(muteKey) instanceof Boolean) {
                    GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
                }
            } else if (!requestSuccess) {
                if (pinKey.equals(field)) {
                    chatPinned = previousPinned;
                    GatChatListActivity.rememberGroupChatPinned(currentAccount, chatId, chatPinned);
                } else if (muteKey.equals(field)) {
                    messageMuted = previousMuted;
                    GatChatListActivity.rememberGroupChatMuted(currentAccount, chatId, messageMuted);
                }
            }
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            rebuild(context);
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                reloadGroupProfile(context);
            }
            Toast.makeText(context, requestSuccess ? H2725822d._se_v1("").intern() : (TextUtils.isEmpty(requestError) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(requestError, H2725822d._se_v1("").intern())), Toast.LENGTH_SHORT).show();
        });
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    private boolean shouldShowAllMembersEntry() {
        return isManagerInfoRole() || groupMemberVisible;
    }

    private boolean shouldShowManageCard() {
        return isManagerInfoRole();
    }

    private boolean shouldShowMembershipActionPanel() {
        return showMembershipActionPanel || (groupProfileLoaded && !isActiveGroupMember());
    }

    private void showGroupDescription(Context context) {
        showDialog(new AlertDialog.Builder(context)
            .setTitle(H2725822d._se_v1("").intern())
            .setMessage(TextUtils.isEmpty(groupDescription) ? H2725822d._se_v1("").intern() : groupDescription)
            .setPositiveButton(H2725822d._se_v1("").intern(), null)
            .create());
    }

    private void showGroupLifecycleConfirm(Context context, String action) {
        if (!requireActiveGroup(context)) {
            return;
        }
        boolean skipOwnerCheck = H2725822d._se_v1("").intern().equals(action);
        String ownerActionTitle = H2725822d._se_v1("").intern();
        if (!skipOwnerCheck && !requireGroupOwner(context, ownerActionTitle)) {
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(skipOwnerCheck ? H2725822d._se_v1("").intern() : ownerActionTitle);
        builder.setMessage(skipOwnerCheck ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
        builder.setNegativeButton(H2725822d._se_v1("").intern(), null);
        builder.setPositiveButton(skipOwnerCheck ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), (dialog, which) -> submitGroupLifecycle(context, action));
        showDialog(builder.create());
    }

    private void showGroupQrDialog(Context context) {
        if (!requireActiveGroup(context)) {
            return;
        }
        if (getParentActivity() == null) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(H2725822d._se_v1("").intern());
        builder.setMessage(new StringBuilder(H2725822d._se_v1("").intern()).append(currentGroupId()).toString());
        builder.setPositiveButton(H2725822d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    private void submitGroupJoinRequest(Context context) {
        String requestNoPrefix = H2725822d._se_v1("").intern();
        if (groupJoinSubmitting) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (chatId <= 0) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        groupJoinSubmitting = true;
        rebuild(context);
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(H2725822d._se_v1("").intern(), showMembershipActionPanel ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
            payload.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            payload.put(H2725822d._se_v1("").intern(), new StringBuilder(requestNoPrefix).append(chatId).append(H2725822d._se_v1("").intern()).append(System.currentTimeMillis()).toString());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(H2725822d._se_v1("").intern(), payload, (success, errorText, result) -> {
            groupJoinSubmitting = false;
            if (success && result != null) {
                String statusKey = H2725822d._se_v1("").intern();
                String status = result.optString(statusKey, "");
                JSONObject profile = result.optJSONObject(H2725822d._se_v1("").intern());
                if (profile != null) {
                    status = firstNonEmpty(status, profile.optString(statusKey, ""));
                }
                if (TextUtils.equals(H2725822d._se_v1("").intern(), status)) {
                    groupMemberStatus = H2725822d._se_v1("").intern();
                    groupJoinRequestStatus = "";
                } else {
                    groupJoinRequestStatus = groupMemberStatus = H2725822d._se_v1("").intern();
                }
                groupRejectReason = "";
                reloadGroupProfile(context);
            } else if (fragmentView != null) {
                rebuild(context);
            }
            Toast.makeText(context,
                success ? H2725822d._se_v1("").intern() : firstNonEmpty(GatUserMessage.forDisplay(errorText, H2725822d._se_v1("").intern()), H2725822d._se_v1("").intern()),
                Toast.LENGTH_SHORT).show();
        });
    }

    private void submitGroupLifecycle(Context context, String action) {
        if (groupLifecycleSubmitting) {
            return;
        }
        if (!requireActiveGroup(context)) {
            return;
        }
        if (H2725822d._se_v1("").intern().equals(action) && !requireGroupOwner(context, H2725822d._se_v1("").intern())) {
            return;
        }
        long requestUserId = getUserConfig().getClientUserId();
        if (requestUserId <= 0 || currentAccount != UserConfig.selectedAccount) {
            return;
        }
        long requestChatId = chatId;
        if (requestChatId <= 0) {
            return;
        }
        String requestGroupId = currentGroupId();
        int generation = ++groupLifecycleGeneration;
        groupLifecycleSubmitting = true;
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(H2725822d._se_v1("").intern(), action);
        } catch (Exception ignored) {
        }
        groupLifecycleTimeout = () -> {
            if (generation != groupLifecycleGeneration
                || requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()) {
                return;
            }
            groupLifecycleGeneration++;
            groupLifecycleSubmitting = false;
            groupLifecycleTimeout = null;
            rebuild(context);
            if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                reloadGroupProfile(context);
            }
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        };
        AndroidUtilities.runOnUIThread(groupLifecycleTimeout, 15000L);
        GatNativeChat.request(this, H2725822d._se_v1("").intern(), payload, (success, errorText, result) -> {
            if (generation != groupLifecycleGeneration) {
                return;
            }
            clearGroupLifecycleTimeout();
            groupLifecycleSubmitting = false;
            if (requestUserId != UserConfig.getInstance(currentAccount).getClientUserId()
                || currentAccount != UserConfig.selectedAccount) {
                return;
            }
            if (success && result != null) {
                groupProfileForQa = false;
                groupProfileReadGeneration++;
                groupProfileLoading = false;
                groupProfileLoaded = false;
                if (H2725822d._se_v1("").intern().equals(action)) {
                    GatChatListActivity.forgetGroupChatGuidance(currentAccount, requestChatId);
                    GatNativeChat.invokeOnShared(currentAccount, H2725822d._se_v1("").intern(),
                        requestGroupId, H2725822d._se_v1("").intern(), null, null, (sharedResult, sharedError) -> {
                        if (sharedResult == null || sharedResult.has(H2725822d._se_v1("").intern())) {
                            GatAppConfig.reportLocalMaintenanceFailure(H2725822d._se_v1("").intern(),
                                H2725822d._se_v1("").intern(), sharedResult != null ? sharedResult.optString(H2725822d._se_v1("").intern()) : sharedError);
                        }
                    });
                    getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                    removeSelfFromChatList(requestChatId, true);
                    Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    finishForCurrentAccount(requestUserId);
                    return;
                }
                GatChatListActivity.syncGroupChatFirstEntryGuidance(currentAccount, requestChatId, result.optJSONObject(H2725822d._se_v1("").intern()));
                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                reloadGroupProfile(context);
                Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            } else {
                rebuild(context);
                if (groupProfileNeedsRefresh && !isPaused() && !isFinished && currentAccount == UserConfig.selectedAccount) {
                    reloadGroupProfile(context);
                }
                Toast.makeText(context,
                    firstNonEmpty(GatUserMessage.forDisplay(errorText, H2725822d._se_v1("").intern()), H2725822d._se_v1("").intern()),
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void syncClearGroupHistoryAction(Context context) {
        String clientMsgId = H2725822d._se_v1("").intern() + System.currentTimeMillis();
        JSONObject payload = new JSONObject();
        try {
            putGroupPayload(payload);
            payload.put(H2725822d._se_v1("").intern(), clientMsgId);
            payload.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            payload.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            payload.put(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw("", payload, (success, errorText, result) -> {
            if (!success) {
                Toast.makeText(context, TextUtils.isEmpty(errorText) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(errorText, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private void toggleGroupAllMuted(Context context, boolean muted) {
        if (!requireGroupManage(context, muted ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern())) {
            return;
        }
        saveGroupManageAllMuted(context, muted);
    }

    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0f) {
            width = 375f;
        }
        scaleFactor = width / 375f;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean backward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        GatProtocolRepository.listenComplaintReport(currentAccount, root, () -> rebuild(context));
        root.setBackgroundColor(0xffededed);
        rebuild(context);
        if (!memberPsdLayout) {
            loadGroupProfile(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id != NotificationCenter.gatGroupMemberMuteChanged || account != currentAccount
            || args.length < 2 || !(args[0] instanceof Long) || ((Long) args[0]) != chatId
            || !(args[1] instanceof Long) || ((Long) args[1]) != getUserConfig().getClientUserId()
            || groupProfileForQa || isFinished) {
            return;
        }
        groupProfileReadGeneration++;
        groupProfileLoading = false;
        groupProfileNeedsRefresh = true;
        if (account == UserConfig.selectedAccount && !isPaused() && fragmentView != null) {
            reloadGroupProfile(fragmentView.getContext());
        }
    }

}
