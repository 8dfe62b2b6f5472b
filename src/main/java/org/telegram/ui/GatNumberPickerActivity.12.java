package org.telegram.ui;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatNumberPickerActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private int mode = 1;
    private boolean panelVisible = false;
    private boolean topMenuVisible = false;
    private boolean moreMenuVisible = false;
    private boolean formulaLayout = false;
    private boolean leftDropdownVisible = false;
    private boolean centerDropdownVisible = false;
    private boolean rightDropdownVisible = false;
    private boolean showMoreBottomButton = false;
    private boolean showPanelCloseButton = false;
    private boolean animalOnlyContent = false;
    private int bottomSelection = 0;
    private int filterStyle = 0;
    private int requestGeneration = 0;
    private boolean qaPreview;
    private boolean destroyed;
    private final String[] selectedFormulaKeys = new String[]{"", "", "", ""};

    private FrameLayout root;
    private FrameLayout recordMenu;
    private JSONObject openedResult;
    private boolean preparingRecords;
    private boolean selectingRecords;
    private boolean sharing;
    private int historyGeneration;
    private int recordSelectionGeneration;
    private final Runnable rebuildForSize = () -> {
        if (!destroyed && root != null) rebuild(root.getContext());
    };
    private final long sessionUserId = UserConfig.getInstance(currentAccount).getClientUserId();
    private long appearanceRevision;
    private String sharingSelection = "";
    private String shareOperation = "";

    // Shares the result to the chosen dialogs; results that reference a file send that file instead.
    boolean forwardResultToDialogs(
            JSONObject result,
            DialogsActivity dialogsFragment,
            DialogsActivity dialogFragment,
            ArrayList topics,
            CharSequence caption,
            boolean param,
            boolean notify,
            int scheduleDate,
            int replyToId,
            TopicsFragment topicFragment
    ) {
        if (!isCurrentNumber() || sharing || topics == null || topics.isEmpty()) return false;
        if (!result.optString(StringDecoder.decode("").intern()).isEmpty()) {
            referenceFile(result, file -> Utilities.globalQueue.postRunnable(() -> {
                TLRPC.TL_photo photo = SendMessagesHelper.getInstance(currentAccount).generatePhotoSizes(file.getAbsolutePath(), null);
                AndroidUtilities.runOnUIThread(() -> {
                    if (!isCurrentNumber() || photo == null) return;
                    for (MessagesStorage.TopicKey key : (ArrayList<MessagesStorage.TopicKey>) topics) {
                        SendMessagesHelper.getInstance(currentAccount).sendMessage(
                                SendMessagesHelper.SendMessageParams.of(photo, null, key.dialogId, null, null, null, null, null, null, notify, scheduleDate, 0, 0, null, false));
                    }
                    dialogsFragment.finishFragment();
                });
            }));
            return true;
        }
        sharing = true;
        String selectionKey = StringDecoder.decode("").intern();
        // A new selection gets a new operation id; retrying the same selection reuses it.
        if (!sharingSelection.equals(result.optString(selectionKey))) {
            sharingSelection = result.optString(selectionKey);
            shareOperation = UUID.randomUUID().toString();
        }
        JSONObject request = new JSONObject();
        try {
            request.put(selectionKey, sharingSelection);
            request.put(StringDecoder.decode("").intern(), shareOperation);
        } catch (Exception e) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), request, (success, error, response) -> {
            sharing = false;
            if (!isCurrentNumber()) return;
            String message = success ? GatCollectShare.message(response) : null;
            if (message == null) {
                showModal("", TextUtils.isEmpty(error) ? "" : GatUserMessage.forDisplay(error, ""));
                return;
            }
            for (MessagesStorage.TopicKey key : (ArrayList<MessagesStorage.TopicKey>) topics) {
                SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(message, key.dialogId));
            }
            dialogsFragment.finishFragment();
            sharingSelection = "";
            shareOperation = "";
            Toast.makeText(root.getContext(), "", Toast.LENGTH_SHORT).show();
        });
        return true;
    }

    void preparePhotoRecord(ArrayList records, int index, ArrayList photos, File file) {
        Utilities.globalQueue.postRunnable(() -> {
            TLRPC.TL_photo photo = SendMessagesHelper.getInstance(currentAccount).generatePhotoSizes(file.getAbsolutePath(), null);
            AndroidUtilities.runOnUIThread(() -> {
                if (!recordSelectionCurrent(records, index)) {
                    recordPreparationFailed(index, StringDecoder.decode("").intern());
                } else if (photo == null) {
                    recordPreparationFailed(index, StringDecoder.decode("").intern());
                } else {
                    photos.add(photo);
                    prepareSelectedRecords(records, photos, index);
                }
            });
        });
    }

    void saveReferenceCopy(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        MediaController.saveFile(
                file.getAbsolutePath(),
                getParentActivity(),
                0,
                new StringBuilder(StringDecoder.decode("").intern()).append(file.getName()).toString(),
                options.outMimeType == null ? StringDecoder.decode("").intern() : options.outMimeType,
                uri -> AndroidUtilities.runOnUIThread(() -> {
                    if (isCurrentNumber()) Toast.makeText(root.getContext(), uri == null ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                })
        );
    }

    boolean showRecordForwardChooser(
            boolean[] forwarded,
            ArrayList records,
            int index,
            GatForwardPermissions[] permissions,
            DialogsActivity forwardFragment,
            ArrayList items,
            DialogsActivity dialogFragment,
            ArrayList topics,
            CharSequence caption,
            boolean param,
            boolean notify,
            int scheduleDate,
            int replyToId,
            TopicsFragment topicFragment
    ) {
        if (forwarded[0]) return false;
        if (!recordSelectionCurrent(records, index) || topics == null || topics.isEmpty()) return false;
        GatForwardPermissions current = permissions[0];
        if (current != null && current.isPending()) return false;
        if (current != null) current.cancel();

        ArrayList snapshot = new ArrayList(topics);
        long generation = forwardFragment.gatForwardSelectionRevision;
        BooleanSupplier effectiveValid = () -> !forwarded[0]
                && recordSelectionCurrent(records, index)
                && forwardFragment.getParentActivity() != null
                && !forwardFragment.isFinished
                && !forwardFragment.isPaused()
                && forwardFragment.gatForwardSelectionRevision == generation;
        Runnable forward = () -> {
            if (!effectiveValid.getAsBoolean()) return;
            forwarded[0] = true;
            for (MessagesStorage.TopicKey key : (ArrayList<MessagesStorage.TopicKey>) snapshot) {
                for (Object item : items) {
                    SendMessagesHelper.SendMessageParams params = item instanceof TLRPC.TL_photo
                            ? SendMessagesHelper.SendMessageParams.of((TLRPC.TL_photo) item, null, key.dialogId, null, null, null, null, null, null, notify, scheduleDate, replyToId, 0, null, false)
                            : SendMessagesHelper.SendMessageParams.of((String) item, key.dialogId, null, null, null, true, null, null, null, notify, scheduleDate, replyToId, null, false);
                    params.params = new HashMap<>();
                    params.params.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                    SendMessagesHelper.getInstance(currentAccount).sendMessage(params);
                }
            }
            forwardFragment.finishFragment();
            cancelRecordSelection();
            Toast.makeText(root.getContext(), StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        };

        boolean chatOrTopic = false;
        for (MessagesStorage.TopicKey key : (ArrayList<MessagesStorage.TopicKey>) snapshot) if (DialogObject.isChatDialog(key.dialogId)) chatOrTopic = true;
        if (!chatOrTopic) { forward.run(); return forwarded[0]; }

        // One sample message per content kind, used to check forwarding permissions in chats.
        ArrayList<MessageObject> copyGate = new ArrayList<>();
        boolean media = false;
        boolean text = false;
        for (Object item : items) {
            if (item instanceof TLRPC.TL_photo ? media : text) continue;
            TLRPC.TL_message message = new TLRPC.TL_message();
            message.message = "";
            message.from_id = new TLRPC.TL_peerUser();
            message.from_id.user_id = sessionUserId;
            message.peer_id = message.from_id;
            if (item instanceof TLRPC.TL_photo) {
                message.flags = 512;
                message.media = new TLRPC.TL_messageMediaPhoto();
                message.media.photo = (TLRPC.TL_photo) item;
                media = true;
            } else text = true;
            copyGate.add(new MessageObject(currentAccount, message, false, false));
        }
        permissions[0] = new GatForwardPermissions(
                forwardFragment,
                effectiveValid,
                snapshot,
                copyGate,
                false,
                forward::run
        );
        permissions[0].start();
        return false;
    }

    @Override
    public boolean onBackPressed(boolean isBackButton) {
        if (recordMenu != null) {
            if (isBackButton) dismissRecordMenu();
            return false;
        }
        if (selectingRecords) {
            if (isBackButton) cancelRecordSelection();
            return false;
        }
        if (openedResult != null) {
            if (isBackButton) closeResult();
            return false;
        }
        if (hasVisibleOverlay()) {
            if (isBackButton && root != null) {
                closeAllMenus();
                rebuild(root.getContext());
            }
            return false;
        }
        return super.onBackPressed(isBackButton);
    }

    @Override
    public void onFragmentDestroy() {
        destroyed = true;
        recordSelectionGeneration++;
        requestGeneration++;
        historyGeneration++;
        AndroidUtilities.cancelRunOnUIThread(expireHistory);
        if (root != null) root.removeCallbacks(rebuildForSize);
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (preparingRecords) {
            preparingRecords = false;
            recordSelectionGeneration++;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (root != null && (selectingRecords || appearanceRevision != GatChatAppearanceSettings.getRevision(currentAccount)))
            rebuild(root.getContext());
        removeExpiredHistory();
        scheduleHistoryExpiry();
    }

    public GatNumberPickerActivity setInitialStateForQa(String packageId) {
        qaPreview = true;
        panelVisible = true;
        mode = 0;
        topMenuVisible = !packageId.startsWith(StringDecoder.decode("").intern()) && !packageId.startsWith(StringDecoder.decode("").intern());
        moreMenuVisible = false;
        leftDropdownVisible = false;
        centerDropdownVisible = false;
        rightDropdownVisible = false;
        formulaLayout = false;
        showMoreBottomButton = false;
        showPanelCloseButton = false;
        animalOnlyContent = false;
        bottomSelection = 0;
        filterStyle = 0;
        for (int i = 0; i < selectedFormulaKeys.length; i++) selectedFormulaKeys[i] = "";
        if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 1;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 4;
            formulaLayout = true;
            filterStyle = 3;
            bottomSelection = 1;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 1;
            filterStyle = 1;
            showMoreBottomButton = true;
            showPanelCloseButton = true;
            animalOnlyContent = true;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 5;
            filterStyle = 2;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 1;
            selectedFormulaKeys[0] = StringDecoder.decode("").intern();
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 3;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 0;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 2;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 6;
            filterStyle = 2;
            showMoreBottomButton = true;
            bottomSelection = 2;
            moreMenuVisible = true;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 4;
            formulaLayout = true;
            filterStyle = 3;
            bottomSelection = 1;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 1;
            formulaLayout = true;
            filterStyle = 4;
            bottomSelection = 1;
            centerDropdownVisible = true;
            animalOnlyContent = true;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 0;
            formulaLayout = true;
            filterStyle = 5;
            bottomSelection = 1;
            centerDropdownVisible = true;
        } else if (StringDecoder.decode("").intern().equals(packageId)) {
            mode = 6;
            formulaLayout = true;
            filterStyle = 3;
            bottomSelection = 1;
            leftDropdownVisible = true;
            centerDropdownVisible = true;
        }
        return this;
    }

    @Override
    public String toString() {
        return StringDecoder.decode("").intern();
    }

}
