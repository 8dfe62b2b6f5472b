package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.List;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {
    private int qaChatState = 0;

    private String draftText = "";
    private boolean chatSendSubmitting;
    private EditText messageInput;
    private TextView voiceInputButton;

    private View inputBarView;
    private View inlineSendButton;
    private FrameLayout root;
    private FrameLayout content;
    private FrameLayout activeLongPressOverlay;
    private final ArrayList<View> plusButtonSliceViews = new ArrayList<>();

    private boolean qaMatchPsdMessages;
    private int longPressMode;
    private boolean multiSelectMode;

    private void buildInputBar(Context context) {
        if (multiSelectMode) {
            buildMultiSelectToolbar(context);
            return;
        }

        buildReplyPreview(context);

        FrameLayout inputBar = new FrameLayout(context);
        inputBar.setClipChildren(false);
        inputBar.setClipToPadding(false);
        root.addView(inputBar, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                s(80),
                Gravity.BOTTOM,
                0,
                0,
                0,
                s(panelHeightDp())));
        inputBarView = inputBar;
        applyKeyboardInsetToInputStack();
        inputBar.bringToFront();
        inputBar.addView(cutImage(context, R.drawable.im_chat_detail_input_bar_bg, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // 语音切换图标
        ImageView mic = cutImage(context, R.drawable.im_chat_detail_mic_icon, ImageView.ScaleType.FIT_CENTER);
        mic.setClickable(true);
        mic.setOnClickListener(v -> toggleVoiceInputMode(context));
        inputBar.addView(mic,
                LayoutHelper.createFrame(
                        s(35), s(35),
                        Gravity.LEFT | Gravity.TOP,
                        s(15), s(23), 0, 0));

        // input_box
        FrameLayout inputBox = new FrameLayout(context);
        inputBox.setClickable(true);
        inputBox.setFocusable(false);
        inputBox.setOnClickListener(v -> requestKeyboardForInput(context));
        inputBar.addView(inputBox,
                LayoutHelper.createFrame(
                        s(213), s(54),
                        Gravity.LEFT | Gravity.TOP,
                        s(62), s(13), 0, 0));
        inputBox.addView(cutImage(context, R.drawable.im_chat_detail_input_box, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // 真实输入框
        messageInput = new EditText(context);
        messageInput.setText(draftText);
        messageInput.setSelection(messageInput.getText().length());
        final float inputFontScale = GatChatAppearanceSettings.getFontScale(currentAccount);
        messageInput.setSingleLine(false);
        messageInput.setMinLines(1);
        messageInput.setMaxLines(inputFontScale >= 1.14f ? 2 : 3);
        messageInput.setHorizontallyScrolling(false);
        messageInput.setVerticalScrollBarEnabled(false);
        messageInput.setTextColor(0xff000000);
        messageInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(inputFontScale * 15.0f));
        messageInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        messageInput.setPadding(0, 0, 0, 0);
        messageInput.setIncludeFontPadding(false);
        messageInput.setBackgroundColor(Color.TRANSPARENT);
        messageInput.setHint("");
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        messageInput.setEnabled(!chatSendSubmitting);
        messageInput.setFocusable(true);
        messageInput.setFocusableInTouchMode(true);
        messageInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                keepRealMessagesAtBottomDuringKeyboardTransition();
            }
        });
        messageInput.setOnClickListener(v -> requestKeyboardForInput(context));
        messageInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendCurrentDraft(context);
                return true;
            }
            return false;
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                draftText = s == null ? "" : s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateInlineSendButtonVisibility();
            }
        });
        inputBox.addView(messageInput,
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT,
                        Gravity.LEFT | Gravity.TOP, s(10), 0, s(10), 0));

        voiceInputButton = text(context, StringDecoder._se_v1("").intern(), 15,
                0xFF000000, true);
        voiceInputButton.setGravity(Gravity.CENTER);
        voiceInputButton.setSingleLine(true);
        voiceInputButton.setClickable(true);
        voiceInputButton.setOnTouchListener((v, event) -> handleVoiceTouch(context, event));
        inputBox.addView(voiceInputButton,
                LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        updateVoiceInputModeViews();

        // 表情
        FrameLayout emojiButton = new FrameLayout(context);
        emojiButton.setClickable(true);
        emojiButton.setOnClickListener(v -> toggleEmojiPanel(context));
        inputBar.addView(emojiButton,
                LayoutHelper.createFrame(
                        s(48), LayoutHelper.MATCH_PARENT,
                        Gravity.LEFT | Gravity.TOP,
                        s(279), 0, 0, 0));
        emojiButton.addView(cutImage(context, R.drawable.im_chat_detail_emoji_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(
                        s(32), s(32),
                        Gravity.LEFT | Gravity.TOP,
                        s(8), s(26), 0, 0));

        // 加号
        FrameLayout plusButton = new FrameLayout(context);
        plusButton.setClickable(true);
        plusButton.setOnClickListener(v -> toggleMorePanel(context));
        inputBar.addView(plusButton,
                LayoutHelper.createFrame(
                        s(48), LayoutHelper.MATCH_PARENT,
                        Gravity.LEFT | Gravity.TOP,
                        s(322), 0, 0, 0));
        plusButton.addView(cutImage(context, R.drawable.im_chat_detail_plus_icon, ImageView.ScaleType.FIT_CENTER),
                LayoutHelper.createFrame(
                        s(32), s(33),
                        Gravity.LEFT | Gravity.TOP,
                        s(8), s(28), 0, 0));
        plusButtonSliceViews.add(plusButton);

        inlineSendButton = new SendCircleButton(context);
        inlineSendButton.setContentDescription(StringDecoder._se_v1("").intern());
        inlineSendButton.setClickable(true);
        inlineSendButton.setOnClickListener(v -> sendCurrentDraft(context));
        inputBar.addView(inlineSendButton,
                LayoutHelper.createFrame(
                        s(32), s(32),
                        Gravity.LEFT | Gravity.TOP,
                        s(330), s(26), 0, 0));
        updateInlineSendButtonVisibility();

        addPanelSeamCover(context);
    }

    private void buildLongPressOverlay(Context context) {
        removeLongPressOverlay();

        FrameLayout overlay = new FrameLayout(context);
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> dismissLongPressOverlay());
        root.addView(overlay, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        activeLongPressOverlay = overlay;

        if (shouldDimLongPress()) {
            View scrim = new View(context);
            scrim.setBackgroundColor(0x99ffffff);
            scrim.setClickable(false);
            overlay.addView(scrim,
                    LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }

        if (shouldUseRealChatData()) {
            buildRuntimeLongPressMenu(context, overlay);
            return;
        }

        if (isMemberLongPressMode()) {
            buildMemberLongPressSliceOverlay(context, overlay);
            return;
        }

        String forward = StringDecoder._se_v1("").intern();
        String recall = StringDecoder._se_v1("").intern();
        String addEmoji = StringDecoder._se_v1("").intern();
        String copy = StringDecoder._se_v1("").intern();
        String delete = StringDecoder._se_v1("").intern();
        String reply = StringDecoder._se_v1("").intern();
        switch (longPressMode) {
            case 1:
                addLongPressTextTarget(context, overlay, false, 171, 296,
                        StringDecoder._se_v1("").intern());
                addLongPressShortMenu(context, overlay, 91, 365,
                        R.drawable.im_chat_longpress_panel_short5,
                        new String[]{copy, reply, addEmoji, delete, recall},
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_delete,
                                R.drawable.im_chat_longpress_icon_recall
                        });
                break;
            case 2:
                addLongPressImageTarget(context, overlay, 96, 388);
                addLongPressShortMenu(context, overlay, 94, 539,
                        R.drawable.im_chat_longpress_panel_short5,
                        new String[]{forward, reply, addEmoji, delete, recall},
                        new int[]{
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_delete,
                                R.drawable.im_chat_longpress_icon_recall
                        });
                break;
            case 3: {
                addLongPressTextTarget(context, overlay, false, 172, 349,
                        StringDecoder._se_v1("").intern());
                String pinLabel = StringDecoder._se_v1("").intern();
                String deleteLabel = StringDecoder._se_v1("").intern();
                addLongPressFullMenu(context, overlay, 43, 289,
                        new String[]{
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                pinLabel,
                                deleteLabel
                        },
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_multi,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin,
                                R.drawable.im_chat_longpress_icon_delete
                        }, shouldShowRecallStatusSubMenu());
                break;
            }
            case 4: {
                addLongPressImageTarget(context, overlay, 176, 353);
                String pinLabel = StringDecoder._se_v1("").intern();
                String deleteLabel = StringDecoder._se_v1("").intern();
                addLongPressFullMenu(context, overlay, 39, 288,
                        new String[]{
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                pinLabel,
                                deleteLabel
                        }, new int[]{
                                R.drawable.im_chat_longpress_icon_save,
                                R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin,
                                R.drawable.im_chat_longpress_icon_delete
                        }, false);
                break;
            }
            case 5: {
                addLongPressTextTarget(context, overlay, false, 172, 349,
                        StringDecoder._se_v1("").intern());
                String pinLabel = StringDecoder._se_v1("").intern();
                String deleteLabel = StringDecoder._se_v1("").intern();
                addLongPressFullMenu(context, overlay, 43, 289,
                        new String[]{
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                pinLabel,
                                deleteLabel
                        },
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_multi,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin,
                                R.drawable.im_chat_longpress_icon_delete
                        }, false);
                break;
            }
            case 6: {
                addLongPressImageTarget(context, overlay, 176, 353);
                String pinLabel = StringDecoder._se_v1("").intern();
                String deleteLabel = StringDecoder._se_v1("").intern();
                addLongPressFullMenu(context, overlay, 39, 288,
                        new String[]{
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern(),
                                pinLabel,
                                deleteLabel
                        }, new int[]{
                                R.drawable.im_chat_longpress_icon_save,
                                R.drawable.im_chat_longpress_icon_add_emoji,
                                R.drawable.im_chat_longpress_icon_recall,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_favorite,
                                R.drawable.im_chat_longpress_icon_pin,
                                R.drawable.im_chat_longpress_icon_delete
                        }, false);
                break;
            }
            case 7:
                addLongPressTextTarget(context, overlay, false, 171, 296,
                        StringDecoder._se_v1("").intern());
                addLongPressShortMenu(context, overlay, 91, 365,
                        R.drawable.im_chat_longpress_panel_short3,
                        new String[]{copy, reply, delete},
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_delete
                        });
                break;
            case 8:
                addLongPressImageTarget(context, overlay, 96, 388);
                addLongPressShortMenu(context, overlay, 94, 539,
                        R.drawable.im_chat_longpress_panel_short4,
                        new String[]{copy, forward, reply, delete},
                        new int[]{
                                R.drawable.im_chat_longpress_icon_copy,
                                R.drawable.im_chat_longpress_icon_forward,
                                R.drawable.im_chat_longpress_icon_reply,
                                R.drawable.im_chat_longpress_icon_delete
                        });
                break;
        }
    }

    private void buildMemberLongPressSliceOverlay(Context context, FrameLayout overlay) {
        int state = memberLongPressState();
        final int[] menuOffset = memberLongPressMenuOffsetPx(state);
        final List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberLongPressMenuOverlay(overlay, context, state,
                        menuOffset[0], menuOffset[1]);
        alignMemberLongPressPointer(slices, state, menuOffset[0], menuOffset[1]);
        applyMemberReportMenuEntry(context, overlay, slices, state, menuOffset[0], menuOffset[1]);
        bindMemberLongPressMenuSlices(slices);
    }

    private void buildMemberLongPressSliceState(Context context) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(Color.WHITE);
        List<GatSliceStateRenderer.RenderedSlice> slices =
                GatSliceStateRenderer.drawMemberLongPressState(root, context,
                        memberLongPressState());
        bindClick(slices, 58, 208, 46, 62, this::finishFragment);
        bindMemberLongPressMenuSlices(slices);
    }

    private void buildMessageArea(Context context) {
        content = new FrameLayout(context);
        content.setBackgroundColor(0xffededed);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT,
                Gravity.LEFT | Gravity.TOP);
        contentParams.topMargin = AndroidUtilities.dp(s(108));
        contentParams.bottomMargin = inputStackBottomMarginPx(panelHeightDp() + 80);
        root.addView(content, contentParams);

        final String customBackground =
                GatChatAppearanceSettings.getBackground(currentAccount);
        if (!StringDecoder._se_v1("").intern().equals(customBackground)) {
            content.addView(GatChatAppearanceSettings.createBackgroundView(
                            context, currentAccount, 0xffededed),
                    LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                            LayoutHelper.MATCH_PARENT));
        }

        final String left = qaMatchPsdMessages
                ? ""
                : StringDecoder._se_v1("").intern();
        final String right = !qaMatchPsdMessages
                ? StringDecoder._se_v1("").intern()
                : "";
        boolean tallChatCanvas = usesTallChatArtboardCoordinates();
        addLeftMessage(context, qaMatchPsdMessages ? (tallChatCanvas ? 0 : 19) : 35, left);
        addRightMessage(context, qaMatchPsdMessages ? (tallChatCanvas ? 112 : 131) : 146, right);
        if (qaChatState == 3) {
            addCallStatusBubble(context, 232, true,
                    StringDecoder._se_v1("").intern());
            addCallStatusBubble(context, 318, false,
                    StringDecoder._se_v1("").intern());
            return;
        }
        if (qaChatState == 1 || qaChatState == 2) {
            addSendFailureNotice(context,
                    qaChatState == 1
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern());
        }
        if (!shouldHideCallCardForQa()) {
            addCallCard(context, qaMatchPsdMessages ? 225 : 289);
        }
    }
}
