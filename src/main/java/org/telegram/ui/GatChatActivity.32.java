package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate,
        NotificationCenter.NotificationCenterDelegate {

    private long appliedAppearanceRevision = -1L;

    private FrameLayout root;
    private EditText messageInput;
    private ImageView gatLockButton;

    private boolean chatHistoryLoaded;
    private boolean chatSendSubmitting;
    private boolean burnAfterReadingDraftMode;
    private int replyToMessageId;
    private String replyToSummary = "";
    private String draftText = "";
    private boolean multiSelectMode;
    private boolean forwardSubmitting;
    private int panelMode;
    private FrameLayout burnAfterReadingOverlay;
    private FrameLayout redPacketOverlay;
    private FrameLayout shareCardPickerOverlay;
    private int longPressMode;
    private FrameLayout imagePreviewOverlay;
    private String pendingCameraPhotoPath;
    private boolean pendingVoiceCallAfterPermission;
    private boolean pendingVideoCallAfterPermission;
    private boolean qaMatchPsdMessages;
    private boolean qaFocusInputOnCreate;
    private boolean qaNativeMessageLayoutPreview;
    private boolean qaFinanceOrderCardPreview;

    private boolean chatInfoNavigationInProgress;

    private long peerUserId;
    private String peerDisplayUid = "";
    private String peerName = "";
    private String peerRemark = "";
    private String peerAvatarKey = "";

    void forwardResponseReceived(int[] successCount, CharSequence additionalMessage, MessagesStorage.TopicKey key, boolean notifyUsers, int finalScheduleDate, int finalScheduleRepeatPeriod, String[] firstError, int[] pending, Context context, DialogsActivity dialogsFragment, int targetCount, TLObject response, TLRPC.TL_error error) {
        boolean hasSuccess = error == null && response instanceof TLRPC.Updates;
        if (hasSuccess) {
            MessagesController.getInstance(UserConfig.selectedAccount).processUpdates((TLRPC.Updates) response, false);
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (hasSuccess) {
                successCount[0]++;
                if (!TextUtils.isEmpty(additionalMessage)) {
                    SendMessagesHelper.getInstance(UserConfig.selectedAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(additionalMessage.toString(), key.dialogId, null, null, null, true, null, null, null, notifyUsers, finalScheduleDate, finalScheduleRepeatPeriod, null, false));
                }
            } else if (firstError[0] == null) {
                firstError[0] = error != null && !TextUtils.isEmpty(error.text) ? GatUserMessage.forDisplay(error.text,StringDecoder._se_v1("").intern())  : StringDecoder._se_v1("").intern() ;
            }
            pending[0]--;
            if (pending[0] != 0) {
                return;
            }
            forwardSubmitting = false;
            if (successCount[0] == 0) {
                String err = firstError[0];
                Toast.makeText(context,  err == null ?StringDecoder._se_v1("").intern() : err, Toast.LENGTH_SHORT).show();
                return;
            }
            getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
            dialogsFragment.finishFragment();
            dismissLongPressOverlay();
            String hint = targetCount == 1 ?StringDecoder._se_v1("").intern()  : (successCount[0] == targetCount ? new StringBuilder(StringDecoder._se_v1("").intern()).append(targetCount).append(StringDecoder._se_v1("").intern()).toString() : new StringBuilder(StringDecoder._se_v1("").intern()).append(successCount[0]).append(StringDecoder._se_v1("").intern()).append(targetCount).append(StringDecoder._se_v1("").intern()).toString());
            Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
        });
    }

    boolean forwardTargetChosen(Context context, MessageObject selectedForward, DialogsActivity dialogsFragment,
                                ArrayList<MessagesStorage.TopicKey> targets, CharSequence additionalMessage,
                                boolean sendableMessage, boolean notifyUsers, int scheduleDate,
                                int scheduleRepeatPeriod, TopicsFragment topicsFragment) {
        if (forwardSubmitting) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        ArrayList<MessagesStorage.TopicKey> realTargets = forwardTargets(targets);
        if (realTargets.isEmpty()) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return false;
        }
        forwardSelectedMessage(context, dialogsFragment, selectedForward, realTargets, additionalMessage, notifyUsers, scheduleDate, scheduleRepeatPeriod);
        return true;
    }

    void draftSendResponded(long sendStartedAt, String tempMessageId, String pendingDraft, boolean pendingBurn,
                            int pendingReplyMessageId, String pendingReplySummary, Context context,
                            String draftTextBeforeSend, TLObject response, TLRPC.TL_error error) {
        AndroidUtilities.runOnUIThread(() -> {
            chatSendSubmitting = false;
            logSendMessageResult(StringDecoder._se_v1("").intern(), response, error, sendStartedAt);
            if (error != null) {
                removeOptimisticTextSend(tempMessageId);
                draftText = pendingDraft;
                burnAfterReadingDraftMode = pendingBurn;
                replyToMessageId = pendingReplyMessageId;
                replyToSummary = pendingReplySummary;
                if (messageInput != null) {
                    messageInput.setText(pendingDraft);
                    messageInput.setEnabled(true);
                }
                updateInlineSendButtonVisibility();
                if (!TextUtils.isEmpty(tempMessageId) && root != null && !isImagePreviewVisible()) {
                    refreshMessagesOrRebuild(root.getContext());
                }
                Toast.makeText(context, userFacingPrivateChatError(error.text), Toast.LENGTH_SHORT).show();
                return;
            }
            boolean shouldClearPending =  TextUtils.isEmpty(tempMessageId);
            if (shouldClearPending) {
                draftText = "";
                clearReplyTarget();
            }
            boolean realMessageApplied = applySuccessfulTextSend(context, draftTextBeforeSend, sendStartedAt, response,
                    pendingReplyMessageId, pendingReplySummary, tempMessageId);
            if (!realMessageApplied && pendingBurn) {
                burnAfterReadingDraftMode = true;
            }
            if (messageInput != null) {
                messageInput.setText(!realMessageApplied ? draftText : "");
                messageInput.setEnabled(true);
            }
            updateInlineSendButtonVisibility();
            if (realMessageApplied) {
                chatHistoryLoaded = false;
                scheduleChatHistoryRefresh(900L);
            }
        });
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        // camera capture
        if (requestCode == 6403) {
            Context context = root == null ? null : root.getContext();
            String pendingCameraPath = pendingCameraPhotoPath;
            pendingCameraPhotoPath = null;
            if (resultCode != Activity.RESULT_OK) {
                if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(pendingCameraPath)) {
                if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            File photoFile = new File(pendingCameraPath);
            if (!photoFile.exists() || photoFile.length() <= 0) {
                if (context != null) Toast.makeText(context,  StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (context != null) {
                String cameraPath = pendingCameraPath;
                GatPhotoSendPreviewDialog.show(this, context, cameraPath, null,
                        sendOriginal -> sendPickedPhoto(cameraPath, null, sendOriginal));
            }
            return;
        }
        // custom emoji picked
        if (requestCode == 6406) {
            Context context = root == null ? null : root.getContext();
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                if (context != null && resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            Uri uri = data.getData();
            try {
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Exception ignored) {
            }
            if (context != null) saveCustomEmojiFromUri(context, uri);
            return;
        }
        // file picked
        if (requestCode == 6405) {
            Context context = root == null ? null : root.getContext();
            if (resultCode != Activity.RESULT_OK) {
                if (context != null) Toast.makeText(context,  StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data == null || data.getData() == null) {
                if (context != null) Toast.makeText(context,  StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = data.getData();
            try {
                if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                    ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Exception ignored) {
            }
            sendPickedFile(uri);
            return;
        }
        // photos picked from the gallery
        if (requestCode != 6401) return;
        Context context = root == null ? null : root.getContext();
        if (resultCode != Activity.RESULT_OK) {
            if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern() , Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Uri> selectedUris = selectedPhotoUris(data);
        if (selectedUris.isEmpty()) {
            if (context != null) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        persistSelectedPhotoAccess(data, selectedUris);
        if (context != null) {
            GatPhotoSendPreviewDialog.show(this, context, null, selectedUris.get(0), selectedUris.size(),
                    sendOriginal -> {
                        for (Uri uri : selectedUris) {
                            sendPickedPhoto(null, uri, sendOriginal);
                        }
                    });
        }
    }

    @Override
    public boolean onBackPressed(boolean canceling) {
        if (multiSelectMode) {
            if (canceling) {
                exitMultiSelectMode();
                if (root != null) rebuild(root.getContext());
            }
            return false;
        }
        if (shareCardPickerOverlay != null) {
            if (canceling) hideShareCardPicker();
            return false;
        }
        if (burnAfterReadingOverlay != null) {
            if (canceling) hideBurnAfterReadingOverlay(true);
            return false;
        }
        if (redPacketOverlay != null) {
            if (canceling) hideRedPacketOverlay();
            return false;
        }
        if (imagePreviewOverlay != null) {
            if (canceling) hideImagePreview();
            return false;
        }
        return super.onBackPressed(canceling);
    }

    @Override
    public void onFragmentDestroy() {
        stopChatAutoRefresh();
        unregisterNativeChatObservers();
        cancelVoiceRecording();
        super.onFragmentDestroy();
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        // camera permission
        if (requestCode == 6404) {
            Context context = root == null ? null : root.getContext();
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (context != null) openCameraEntry(context);
            } else if (context != null) {
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // private call permission
        if (requestCode != 6402) return;
        Context context = root == null ? null : root.getContext();
        boolean openVoice = pendingVoiceCallAfterPermission;
        boolean openVideo = pendingVideoCallAfterPermission;
        pendingVoiceCallAfterPermission = false;
        pendingVideoCallAfterPermission = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (context != null) {
                if (openVoice) {
                    openPrivateCallEntry(context, openVideo);
                } else {
                    Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (context != null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        chatInfoNavigationInProgress = false;
        if (root != null
                   && appliedAppearanceRevision != GatChatAppearanceSettings.getRevision(currentAccount)) {
            rebuild(root.getContext());
        }
        if (isIsolatedMessagePreview()) {
            GatLockPasswordController.updateFloatingLockButton(gatLockButton);
            return;
        }
        registerNativeChatObservers();
        requestNativeChatMessages(false,StringDecoder._se_v1("").intern());
        loadMessageActionPermissions(true);
        loadPrivateChatSettings(true);
        refreshTopBarIdentity();
        pruneHiddenMessagesAndRefresh();
        markCurrentChatRead(false);
        markBusinessDialogRead(false);
        startChatAutoRefresh();
        GatLockPasswordController.updateFloatingLockButton(gatLockButton);
    }

    public GatChatActivity setFinanceOrderCardForQa() {
        qaFinanceOrderCardPreview = true;
        qaMatchPsdMessages = false;
        peerUserId = 920387028241L;
        peerDisplayUid =StringDecoder._se_v1("").intern() ;
        peerName =  peerRemark = StringDecoder._se_v1("").intern() ;
        chatHistoryLoaded = true;
        return this;
    }

 public GatChatActivity setFocusInputOnCreateForQa(boolean enabled) {
        qaFocusInputOnCreate = enabled;
        return this;
    }

    public GatChatActivity setInitialLongPressModeForQa(String key) {
        qaMatchPsdMessages = true;
        panelMode = 0;
        if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 1;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 2;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 3;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 4;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 7;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 8;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 5;
        else if (StringDecoder._se_v1("").intern().equals(key)) longPressMode = 6;
        return this;
    }

    public GatChatActivity setInitialPanelForQa(String key) {
        qaMatchPsdMessages = true;
        applyInitialPanel(key);
        return this;
    }

    public GatChatActivity setInitialPanelForRealDebug(String key) {
        qaMatchPsdMessages = false;
        applyInitialPanel(key);
        return this;
    }

    public GatChatActivity setNativeMessageLayoutForQa() {
        qaNativeMessageLayoutPreview = true;
        qaMatchPsdMessages = false;
        peerUserId = 920387028241L;
        peerDisplayUid =StringDecoder._se_v1("").intern() ;
        peerName =  peerRemark = StringDecoder._se_v1("").intern() ;
        peerAvatarKey = StringDecoder._se_v1("").intern() ;
        chatHistoryLoaded = true;
        return this;
    }

 public GatChatActivity setPeer(long userId, String displayUid, String name, String remark) {
        peerUserId = userId;
        peerDisplayUid = displayUid == null ? ""  : displayUid;
        peerName = name == null ? "" : name;
        peerRemark = remark == null ? "" : remark;
        return this;
    }

    public GatChatActivity setPeerAvatarKey(String avatarKey) {
        peerAvatarKey = avatarKey == null ? "" : avatarKey.trim();
        return this;
    }

}
