/*
 * Shows a group's notices as a scrollable list of cards and lets permitted users publish new
 * notices or select and delete existing ones. All UI is drawn from the fields of this class: every
 * handler changes flags such as manageMode, detailDialogVisible or editorDialogVisible and then
 * calls rebuild, which discards and re-creates the whole view tree. Server work goes through
 * protocolRepository.invokeBizRaw, and replies are fed into applyNoticeData, which replaces the
 * notice list and recomputes whether the user may manage notices. Positions and sizes are written
 * in design dp for a 375dp-wide screen and scaled to the real width. The setters on this class
 * must be called before createView, because createView starts loading at once.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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

import androidx.annotation.NonNull;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

/**
 * Acts as a tab page inside MainTabsActivity and keeps every piece of screen state in plain fields
 * so that rebuild can reproduce the screen at any time.
 */
public class GatGroupNoticeActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Reference width of the layout. Every x, y, width and height below is a dp value on this
     * 375dp design and is multiplied by scaleFactor before use.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Height of the status strip at the top. Every other top offset in the header is measured from
     * it.
     */
    private static final int STATUS_OFFSET_DP = 50;
    private static final int TOP_BAR_HEIGHT_DP = 58;
    /**
     * Vertical distance between list rows. It is 12dp larger than the 108dp card height, and that
     * leaves the gap between cards.
     */
    private static final int NOTICE_ROW_STEP_DP = 120;
    private static final int NOTICE_CARD_HEIGHT_DP = 108;
    /**
     * Upper limit, in Java chars, for a notice after trimming. The submit button in the editor
     * checks it.
     */
    private static final int NOTICE_MAX_LENGTH = 1000;
    private static final String DEFAULT_GROUP_ID = "";
    private static final String DEFAULT_NOTICE_ID = "";

    /**
     * Carries every server request of this screen: loading, publishing and deleting notices. Each
     * request reports success, a message and a JSON payload to a callback.
     */
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * The list is filled only by applyNoticeData, which clears it and rebuilds it from each reply.
     * displayNotices returns this same list object.
     */
    private final List<NoticeItem> notices = new ArrayList<>();
    /**
     * Holds the ids ticked in manage mode. Leaving manage mode or losing permission clears it, and
     * applyNoticeData drops ids that are no longer in the list.
     */
    private final HashSet<String> selectedNoticeIds = new HashSet<>();

    private FrameLayout root;
    /**
     * Ratio of the real screen width in dp to DESIGN_WIDTH_DP. It is 1 until updateScaleFactor
     * runs in createView.
     */
    private float scaleFactor = 1f;
    private boolean canManageNotices;
    /**
     * When true, publishing is hidden even for managers: both the top-bar publish button and the
     * editor dialog need it to be false.
     */
    private boolean deleteOnlyNotices;
    private boolean manageMode;
    /**
     * noticesLoading and noticesLoaded together stop loadNoticeList from sending a second request
     * and choose the placeholder text shown while the list is empty.
     */
    private boolean noticesLoading;
    private boolean noticesLoaded;
    /**
     * Set while a publish or delete request is in flight. New submits and deletes return early
     * until the reply clears it.
     */
    private boolean noticeSubmitting;
    private long chatId;
    private String groupId = StringDecoder.decode("").intern();
    private String groupTitle = StringDecoder.decode("").intern();
    /**
     * When non-null, this JSON is applied in place of a server load, and the publish and delete
     * paths refuse with a toast instead of sending requests.
     */
    private JSONObject qaNotices;
    /**
     * The notice shown in the detail dialog and used as the target of the id-based submit action.
     * applyNoticeData resets it to the first notice.
     */
    private NoticeItem selectedNotice;
    private boolean detailDialogVisible;
    private boolean editorDialogVisible;
    /**
     * Text handed to the editor when it is built. It is reset to empty when the editor opens or
     * closes, and it holds the value being submitted.
     */
    private String noticeDraft = "";

    /**
     * These delegate methods keep the interface's default behaviour. Only canParentTabsSlide below
     * is given its own result.
     */
    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    @Override
    public void onParentScrollToTop() {
        MainTabsActivity.TabFragmentDelegate.super.onParentScrollToTop();
    }

    @Override
    public int parentTabsDimColor() {
        return MainTabsActivity.TabFragmentDelegate.super.parentTabsDimColor();
    }

    @Override
    public View createView(Context context) {
        // The standard action bar is kept out of the container because buildTopBar draws its own
        // header.
        actionBar.setAddToContainer(false);

        // Must run before any build method, because scale, scaleFloat and px all read scaleFactor.
        updateScaleFactor();

        root = new FrameLayout(context);

        // The first rebuild shows an empty list with the loading or empty placeholder.
        // loadNoticeList then rebuilds again once data is present.
        rebuild(context);
        loadNoticeList(context);
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Clears root and re-adds every view in a fixed order. Later children of a FrameLayout draw
     * above earlier ones, so the dialogs are built last to cover the header and the list.
     */
    private void rebuild(Context context) {
        root.removeAllViews();
        root.setBackgroundColor(0xffededed);

        buildTopBar(context);
        buildNoticeList(context);
        if (detailDialogVisible) {
            buildDetailDialog(context);
        }
        // The same permission test as the publish button in buildTopBar, so a stale
        // editorDialogVisible flag cannot show the editor to someone who may not publish.
        if (canManageNotices && !deleteOnlyNotices && editorDialogVisible) {
            buildEditorDialog(context);
        }
    }

    private void buildTopBar(Context context) {
        View status = new View(context);
        status.setBackgroundColor(0xfff1f1f1);
        addView(root, status, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0, 0);

        View topBar = new View(context);
        topBar.setBackgroundColor(0xffffffff);
        addView(root, topBar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);

        // The two separators fall exactly on the bottom edges of the status strip (y=50) and the
        // top bar (y=108).
        addSeparator(root, STATUS_OFFSET_DP, 0xff8a8a8a);
        addSeparator(root, STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP, 0xff7d7d7d);

        FrameLayout back = new FrameLayout(context);
        // The back button's 44dp touch area starts at x=8, y=57, which centres it in the 58dp bar.
        // It holds an 18x23 arrow.
        addView(root, back, 44, 44, 8, STATUS_OFFSET_DP + 7);
        back.addView(cutImage(context, R.drawable.im_group_info_back_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scale(18), scale(23), Gravity.CENTER));
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());

        TextView title = text(context, StringDecoder.decode("").intern(), 22, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        // The title spans x=72 to 303, which leaves room for the back button on the left and the
        // publish button on the right.
        addView(root, title, 231, TOP_BAR_HEIGHT_DP, 72, STATUS_OFFSET_DP);

        // The publish button sits at x=307 with width 52, so its right edge is at 359, which gives
        // it a 16dp margin on the 375 design.
        if (canManageNotices && !deleteOnlyNotices) {
            FrameLayout publish = new FrameLayout(context);
            publish.setClickable(true);
            publish.setOnClickListener(v -> openNoticeEditor(context));
            addView(root, publish, 52, 28, 307, STATUS_OFFSET_DP + 15);
            publish.addView(cutImage(context, R.drawable.im_group_notice_publish_btn, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1.0f));
            TextView label = text(context, StringDecoder.decode("").intern(), 14, 0xffffffff, true);
            label.setGravity(Gravity.CENTER);
            publish.addView(label, LayoutHelper.createFrame(-1, -1.0f));
        }
    }

    private void buildNoticeList(Context context) {
        // Turns off manageMode when management is not allowed, for example when
        // setInitialModeForQa asked for it or a load failed.
        if (!canManageNotices) {
            manageMode = false;
        }
        // The mode toggle sits 14dp below the header: 50 + 58 + 14 = 122.
        int modeTopY = STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP + 14;
        if (canManageNotices) {
            TextView edit = text(context, manageMode ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 13, 0xff000000, true);
            edit.setGravity(Gravity.CENTER);
            edit.setBackground(roundRect(0xffffffff, 4, 0xffb6b6b6));
            edit.setElevation(px(3));
            edit.setClickable(true);
            edit.setOnClickListener(v -> {
                if (!canManageNotices) {
                    return;
                }
                // Switching mode closes both dialogs. Leaving manage mode also clears the ticks,
                // so re-entering starts with nothing selected.
                manageMode = !manageMode;
                if (!manageMode) {
                    selectedNoticeIds.clear();
                }
                detailDialogVisible = false;
                editorDialogVisible = false;
                rebuild(context);
            });
            addView(root, edit, 56, 28, 16, modeTopY);
        }

        List<NoticeItem> displayNotices = displayNotices();
        // For managers the list starts at 58 + 108 = 166, below the toggle that spans 122 to 150.
        // For others it starts at 16 + 108 = 124. In manage mode the bottom margin of 88 leaves
        // room for the 38dp delete button with its 24dp margin.
        int scrollTop = (canManageNotices ? 58 : 16) + STATUS_OFFSET_DP + TOP_BAR_HEIGHT_DP;
        int scrollBottom = canManageNotices && manageMode ? 88 : 24;
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // LayoutHelper.createFrame takes dp, so the already-scaled design values are passed
        // straight through and converted to pixels there.
        root.addView(scrollView, LayoutHelper.createFrame(-1, -1.0f, Gravity.TOP, 0, scale(scrollTop), 0, scale(scrollBottom)));

        FrameLayout listContainer = new FrameLayout(context);
        // FrameLayout.LayoutParams take pixels, so this height goes through px and not through
        // scale. It always covers at least one row: an empty list still gets 120dp.
        int rowHeight = px(NOTICE_ROW_STEP_DP * Math.max(1, displayNotices.size()));
        scrollView.addView(listContainer, new FrameLayout.LayoutParams(-1, rowHeight));

        int y = 0;
        for (NoticeItem item : displayNotices) {
            addNoticeItem(context, listContainer, y, item);
            y += NOTICE_ROW_STEP_DP;
        }
        if (displayNotices.isEmpty()) {
            // The placeholder is drawn over the same area as the scroll view. It shows the loading
            // text only while a request is running and nothing has loaded yet, and the empty text
            // otherwise.
            TextView empty = text(context, noticesLoading && !noticesLoaded ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 15, 0xff666666, true);
            empty.setGravity(Gravity.CENTER);
            root.addView(empty, LayoutHelper.createFrame(-1, -1.0f, Gravity.TOP, scale(24), scale(scrollTop), scale(24), scale(scrollBottom)));
        }

        // Radios and the delete button exist only in manage mode, so the rest of this method runs
        // only there.
        if (!canManageNotices || !manageMode) {
            return;
        }

        y = 0;
        for (NoticeItem item : displayNotices) {
            // Each radio sits at x=14, inside the 24dp strip that cards leave free when they move
            // right in manage mode, and 40dp down from the top of its row.
            addRadio(context, listContainer, item, 14, y + 40);
            y += NOTICE_ROW_STEP_DP;
        }

        FrameLayout delete = new FrameLayout(context);
        delete.setClickable(true);
        // The handler leaves checks and confirmation to deleteSelectedNotices, so the button is
        // active even when nothing is ticked.
        delete.setOnClickListener(v -> deleteSelectedNotices(context));
        root.addView(delete, LayoutHelper.createFrame(scale(89), scale(38), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, scale(24)));
        delete.addView(cutImage(context, R.drawable.im_group_notice_delete_btn, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1.0f));
        TextView label = text(context, StringDecoder.decode("").intern(), 23, 0xffff0000, true);
        label.setGravity(Gravity.CENTER);
        delete.addView(label, LayoutHelper.createFrame(-1, -1.0f));
    }

    private void addNoticeItem(Context context, FrameLayout parent, int y, NoticeItem item) {
        FrameLayout card = new FrameLayout(context);
        card.setClickable(true);
        // In manage mode a tap on the card toggles its tick, as the radio does. Otherwise it opens
        // the detail dialog for this notice.
        card.setOnClickListener(v -> {
            if (manageMode) {
                toggleNoticeSelection(item);
                rebuild(context);
                return;
            }
            selectedNotice = item;
            detailDialogVisible = true;
            rebuild(context);
        });
        // In manage mode the card moves from x=16 to x=40 and narrows from 343 to 319, so its
        // right edge stays at 359.
        int leftX = manageMode ? 40 : 16;
        int cardWidth = manageMode ? 319 : 343;
        addView(parent, card, cardWidth, NOTICE_CARD_HEIGHT_DP, leftX, y);
        card.addView(cutImage(context, R.drawable.im_group_notice_item_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1.0f));

        TextView title = text(context, StringDecoder.decode("").intern(), 14, 0xff000000, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The card is laid out from the top: title at 10, dashed line at 35, one-line preview at
        // 41, second line at 66 and time at 72, all within 108dp.
        card.addView(title, LayoutHelper.createFrame(scale(100), scale(20), Gravity.TOP | Gravity.LEFT, scale(20), scale(10), 0, 0));
        DashedLineView line1 = new DashedLineView(context);
        // The 1.0f height is passed as dp without scaling, so the divider stays one dp tall on
        // every screen width.
        card.addView(line1, LayoutHelper.createFrame(-1, 1.0f, Gravity.TOP | Gravity.LEFT, scale(20), scale(35), scale(20), 0));
        TextView preview = text(context, noticePreview(item.content), 13, 0xff000000, true);
        preview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        preview.setSingleLine(true);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(preview, LayoutHelper.createFrame(-1, scale(20), Gravity.TOP | Gravity.LEFT, scale(20), scale(41), scale(20), 0));
        DashedLineView line2 = new DashedLineView(context);
        card.addView(line2, LayoutHelper.createFrame(-1, 1.0f, Gravity.TOP | Gravity.LEFT, scale(20), scale(66), scale(20), 0));
        // A fixed prefix is followed by the notice time, or by a fallback string when the time
        // field was empty.
        TextView time = text(context, StringDecoder.decode("").intern() + (TextUtils.isEmpty(item.time) ? StringDecoder.decode("").intern() : item.time), 11, 0xff555555, false);
        time.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        time.setSingleLine(true);
        time.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(time, LayoutHelper.createFrame(-1, scale(16), Gravity.TOP | Gravity.LEFT, scale(20), scale(72), scale(20), 0));
    }

    private void addRadio(Context context, FrameLayout parent, NoticeItem item, int x, int y) {
        // A null item, or an id that is not in the set, is drawn unticked.
        boolean selected = item != null && selectedNoticeIds.contains(item.noticeId);
        TextView radio = text(context, selected ? StringDecoder.decode("").intern() : "", 12, 0xffffffff, true);
        radio.setGravity(Gravity.CENTER);
        radio.setClickable(true);
        radio.setOnClickListener(v -> {
            toggleNoticeSelection(item);
            rebuild(context);
        });
        // A ticked radio is a filled blue circle. Its stroke colour is 0, which circleDrawable
        // treats as no outline. An unticked radio is white with a grey outline.
        radio.setBackground(circleDrawable(selected ? 0xff168dff : 0xffffffff, selected ? 0 : 0xff777777));
        addView(parent, radio, 18, 18, x, y);
    }

    /**
     * The translucent mask covers the whole screen and closes the dialog on tap. The panel is
     * marked clickable so that taps inside it are consumed and do not reach the mask.
     */
    private void buildDetailDialog(Context context) {
        View mask = new View(context);
        mask.setBackgroundColor(0x77ffffff);
        mask.setClickable(true);
        mask.setOnClickListener(v -> {
            detailDialogVisible = false;
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(-1, -1.0f));

        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        root.addView(panel, LayoutHelper.createFrame(scale(330), scale(264), Gravity.CENTER));
        panel.addView(cutImage(context, R.drawable.im_group_notice_detail_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1.0f));

        TextView title = text(context, StringDecoder.decode("").intern(), 22, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, LayoutHelper.createFrame(-1, scale(34), Gravity.TOP | Gravity.LEFT, 0, scale(16), 0, 0));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackground(roundRect(0xffffffff, 10, 0xff777777));
        scrollView.setElevation(px(3));
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setPadding(px(10), px(9), px(9), px(8));
        panel.addView(scrollView, LayoutHelper.createFrame(scale(282), scale(145), Gravity.TOP | Gravity.LEFT, scale(24), scale(58), 0, 0));

        // Falls back to the first notice when none was chosen, as happens when setInitialModeForQa
        // opens the dialog directly. With no notices at all, a fixed fallback text is shown.
        NoticeItem currentNotice = selectedNotice != null ? selectedNotice : firstNotice();
        TextView content = text(context, currentNotice != null ? currentNotice.content : StringDecoder.decode("").intern(), 12, 0xff000000, true);
        content.setGravity(Gravity.TOP | Gravity.LEFT);
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
        back.setOnClickListener(v -> {
            detailDialogVisible = false;
            rebuild(context);
        });
        // The back button sits at y=215 on the 264dp panel, below the 145dp content box that
        // starts at 58.
        panel.addView(back, LayoutHelper.createFrame(scale(89), scale(38), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, scale(215), 0, 0));
        back.addView(cutImage(context, R.drawable.im_group_notice_back_btn, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1.0f));
        TextView label = text(context, StringDecoder.decode("").intern(), 22, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        back.addView(label, LayoutHelper.createFrame(-1, -1.0f));
    }

    private void openNoticeEditor(Context context) {
        // Repeats the publish permission check because this method is also reached from a click
        // handler created during an earlier rebuild.
        if (!canManageNotices || deleteOnlyNotices) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each opening starts from an empty draft and closes the detail dialog, so at most one
        // dialog is shown.
        noticeDraft = "";
        detailDialogVisible = false;
        editorDialogVisible = true;
        rebuild(context);
    }

    private void buildEditorDialog(Context context) {
        View mask = new View(context);
        mask.setBackgroundColor(0x77ffffff);
        mask.setClickable(true);
        // Closing through the mask and through the cancel button both throw away the draft.
        mask.setOnClickListener(v -> {
            editorDialogVisible = false;
            noticeDraft = "";
            rebuild(context);
        });
        root.addView(mask, LayoutHelper.createFrame(-1, -1.0f));

        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        root.addView(panel, LayoutHelper.createFrame(scale(330), scale(282), Gravity.CENTER));
        panel.setBackground(roundRect(0xffffffff, 14, 0xff999999));
        panel.setElevation(px(5));

        TextView title = text(context, StringDecoder.decode("").intern(), 22, 0xff000000, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, LayoutHelper.createFrame(-1, scale(40), Gravity.TOP | Gravity.LEFT, 0, scale(16), 0, 0));

        EditText input = new EditText(context);
        // Typed text is copied into noticeDraft only on submit, so a rebuild before that
        // re-creates this field from the last stored draft.
        input.setText(noticeDraft);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(14));
        input.setTextColor(0xff000000);
        input.setHint(StringDecoder.decode("").intern());
        input.setHintTextColor(0xff999999);
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setMinLines(5);
        input.setMaxLines(7);
        input.setPadding(px(10), px(8), px(10), px(8));
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setBackground(roundRect(0xffffffff, 8, 0xffb6b6b6));
        panel.addView(input, LayoutHelper.createFrame(scale(282), scale(142), Gravity.TOP | Gravity.LEFT, scale(24), scale(66), 0, 0));

        FrameLayout cancel = noticeDialogButton(context, StringDecoder.decode("").intern(), 0xff777777);
        cancel.setOnClickListener(v -> {
            // Hides the keyboard before rebuild removes the field that owns it. The mask path does
            // not do this.
            AndroidUtilities.hideKeyboard(input);
            editorDialogVisible = false;
            noticeDraft = "";
            rebuild(context);
        });
        panel.addView(cancel, LayoutHelper.createFrame(scale(92), scale(36), Gravity.TOP | Gravity.LEFT, scale(50), scale(226), 0, 0));

        // The label reflects noticeSubmitting only at build time. It changes when the reply
        // triggers another rebuild.
        FrameLayout submit = noticeDialogButton(context, noticeSubmitting ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 0xff168dff);
        submit.setOnClickListener(v -> {
            // Surrounding whitespace is trimmed before both checks, so input made only of spaces
            // counts as empty.
            String value = input.getText() == null ? "" : input.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            if (value.length() > NOTICE_MAX_LENGTH) {
                Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            noticeDraft = value;
            // Keeping the trimmed value in noticeDraft means a failed request leaves the text in
            // place for the next build of the editor.
            submitNotice(context, StringDecoder.decode("").intern(), value);
        });
        panel.addView(submit, LayoutHelper.createFrame(scale(92), scale(36), Gravity.TOP | Gravity.LEFT, scale(188), scale(226), 0, 0));
    }

    private void deleteSelectedNotices(Context context) {
        // Ignores the tap while another publish or delete request is in flight.
        if (noticeSubmitting) {
            return;
        }
        if (!canManageNotices) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedNoticeIds.isEmpty()) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // A snapshot of the ticked ids. Ticking or unticking while the confirmation is open does
        // not change the batch that gets deleted.
        final ArrayList<String> selectedIds = new ArrayList<>(selectedNoticeIds);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder.decode("").intern());
        // The confirmation message has the number of notices being deleted placed between two
        // fixed strings.
        builder.setMessage(StringDecoder.decode("").intern() + selectedIds.size() + StringDecoder.decode("").intern());
        builder.setNegativeButton(StringDecoder.decode("").intern(), null);
        builder.setPositiveButton(StringDecoder.decode("").intern(), (dialog, which) -> {
            // Checked again on confirm, because another request may have started while the dialog
            // was open.
            if (noticeSubmitting) {
                return;
            }
            noticeSubmitting = true;
            deleteNoticeAtIndex(context, selectedIds, 0, null);
        });
        showDialog(builder.create());
    }

    // Deletes the selected notices one request at a time, chaining on each successful reply.
    private void deleteNoticeAtIndex(Context context, ArrayList<String> selectedIds, int index, JSONObject latestData) {
        // Stops the chain and releases the in-flight flag if permission was revoked between
        // replies.
        if (!canManageNotices) {
            noticeSubmitting = false;
            return;
        }
        // With injected qaNotices no delete request is sent. The flag is released and a toast is
        // shown.
        if (qaNotices != null) {
            noticeSubmitting = false;
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached after the last id succeeds. Only the most recent reply payload is applied, then
        // manage mode ends and the screen is rebuilt.
        if (index >= selectedIds.size()) {
            noticeSubmitting = false;
            selectedNoticeIds.clear();
            if (latestData != null) {
                applyNoticeData(latestData);
            }
            manageMode = false;
            detailDialogVisible = false;
            editorDialogVisible = false;
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            rebuild(context);
            return;
        }
        // Each request carries the group fields, a fixed action value and the id at the current
        // index. JSON errors are ignored, so a partly built payload is still sent.
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            data.put(StringDecoder.decode("").intern(), selectedIds.get(index));
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), data, (success, message, deleteData) -> {
            // A failure ends the chain at this index. Notices already deleted earlier in the chain
            // stay deleted, and the list is redrawn from the data held before the batch.
            if (!success) {
                noticeSubmitting = false;
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), Toast.LENGTH_SHORT).show();
                rebuild(context);
                return;
            }
            // Keeps the previous payload when this reply has none, so a null reply does not
            // discard data returned by earlier deletions.
            deleteNoticeAtIndex(context, selectedIds, index + 1, deleteData != null ? deleteData : latestData);
        });
    }

    private void loadNoticeList(Context context) {
        // Injected data skips the network entirely and the noticesLoading and noticesLoaded guards
        // below.
        if (qaNotices != null) {
            applyNoticeData(qaNotices);
            rebuild(context);
            return;
        }
        // Prevents a second concurrent or repeated load.
        if (noticesLoaded || noticesLoading) {
            return;
        }
        noticesLoading = true;
        JSONObject data = new JSONObject();
        try {
            // putGroupPayload catches its own JSON errors, so this empty catch is only a guard.
            putGroupPayload(data);
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), data, (success, message, noticeData) -> {
            noticesLoading = false;
            if (success && noticeData != null) {
                applyNoticeData(noticeData);
                noticesLoaded = true;
                // Rebuilds only after createView has set fragmentView.
                if (fragmentView != null) {
                    rebuild(context);
                }
            } else {
                // A failed or empty load revokes management rights, so the manage controls
                // disappear and the empty placeholder is shown.
                setCanManageNotices(false);
                rebuild(context);
            }
        });
    }

    private void applyNoticeData(JSONObject data) {
        // Reads two nested objects. Both stay null when data is null, and that makes allowed false
        // and revokes management before the early return below.
        JSONObject info = data == null ? null : data.optJSONObject(StringDecoder.decode("").intern());
        JSONObject mine = data == null ? null : data.optJSONObject(StringDecoder.decode("").intern());
        // allowed needs a specific string in the group info, and needs the user object to be
        // absent or a certain flag in it to be false.
        boolean allowed = info != null && StringDecoder.decode("").intern().equals(info.optString(StringDecoder.decode("").intern())) && (mine == null || !mine.optBoolean(StringDecoder.decode("").intern()));
        boolean manageDefault = false;
        if (info != null) {
            String roleKey = StringDecoder.decode("").intern();
            // Both role checks read the same key of the info object and compare it against two
            // different constants.
            boolean groupOwner = StringDecoder.decode("").intern().equals(info.optString(roleKey));
            boolean groupAdmin = StringDecoder.decode("").intern().equals(info.optString(roleKey));
            boolean meAdmin = mine != null && (mine.optBoolean(StringDecoder.decode("").intern()) || mine.optBoolean(StringDecoder.decode("").intern()));
            manageDefault = groupOwner || groupAdmin || meAdmin;
        }
        // An explicit boolean in the info object overrides the role-based default. The result is
        // still ANDed with allowed, and info is non-null whenever allowed is true.
        setCanManageNotices(allowed && info.optBoolean(StringDecoder.decode("").intern(), manageDefault));
        if (data == null) {
            return;
        }
        if (info != null) {
            // Keeps the current title when the key is missing.
            groupTitle = info.optString(StringDecoder.decode("").intern(), groupTitle);
        }
        JSONArray array = data.optJSONArray(StringDecoder.decode("").intern());
        // With no array in the reply, the current list, the selection and noticesLoaded all stay
        // as they were.
        if (array == null) {
            return;
        }
        noticesLoaded = true;
        notices.clear();
        HashSet<String> existingNoticeIds = new HashSet<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String content = item.optString(StringDecoder.decode("").intern(), "");
            // Content is read from one key and then replaced by a second key when that key is
            // present. Entries with empty content are skipped.
            content = item.optString(StringDecoder.decode("").intern(), content);
            if (TextUtils.isEmpty(content)) {
                continue;
            }
            // The fallback id uses the index in the raw array, counting skipped entries. The third
            // entry, i=2, gets the prefix followed by 2 when it has no id.
            String fallbackId = StringDecoder.decode("").intern() + i;
            String itemId = item.optString(StringDecoder.decode("").intern(), fallbackId);
            String time = item.optString(StringDecoder.decode("").intern(), "");
            notices.add(new NoticeItem(itemId, content, time));
            existingNoticeIds.add(itemId);
        }
        // Drops ticks for notices that are no longer in the new list, so a later delete cannot
        // send an id that is gone.
        selectedNoticeIds.retainAll(existingNoticeIds);
        selectedNotice = firstNotice();
    }

    private void sendGroupNoticeMention(Context context, String noticeContent) {
        // Only a positive chatId is accepted. The chat is looked up as the negated id, which is
        // how MessagesController keys group dialogs.
        if (chatId <= 0) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        TLRPC.InputPeer peer = MessagesController.getInstance(currentAccount).getInputPeer(-chatId);
        if (peer == null) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }

        String content = noticeContent == null ? "" : noticeContent.trim();
        // The fixed prefix is added only when the text does not already start with it, so it is
        // never doubled.
        String message = content.startsWith(StringDecoder.decode("").intern()) ? content : StringDecoder.decode("").intern() + content;
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = peer;
        req.message = message;
        req.no_webpage = true;
        // Each send gets a fresh non-zero random_id.
        req.random_id = nextRandomId();
        // The reply is moved to the UI thread before toasts are shown.
        // RequestFlagFailOnServerErrors passes server errors to this callback as error.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error != null) {
                Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            // Asks dialog lists to reload so the new message appears in them.
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
    }

    private void submitNotice(Context context, String action) {
        submitNotice(context, action, noticeDraft);
    }

    private void submitNotice(Context context, String action, String content) {
        // The guards run in order: injected data, then a request in flight, then permission.
        // noticeSubmitting is set only after all three pass.
        if (qaNotices != null) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (noticeSubmitting) {
            return;
        }
        if (!canManageNotices) {
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        noticeSubmitting = true;
        JSONObject data = new JSONObject();
        try {
            putGroupPayload(data);
            data.put(StringDecoder.decode("").intern(), action);
            // One action value sends the id of the selected or first notice, or a fixed value when
            // there are none. Any other action sends the content under two keys.
            if (StringDecoder.decode("").intern().equals(action)) {
                NoticeItem target = selectedNotice != null ? selectedNotice : firstNotice();
                data.put(StringDecoder.decode("").intern(), target != null ? target.noticeId : StringDecoder.decode("").intern());
            } else {
                data.put(StringDecoder.decode("").intern(), content);
                data.put(StringDecoder.decode("").intern(), content);
            }
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder.decode("").intern(), data, (success, message, replyData) -> {
            // Cleared before the success check, so a failed request can be retried at once.
            noticeSubmitting = false;
            if (!success) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? StringDecoder.decode("").intern() : GatUserMessage.forDisplay(message, StringDecoder.decode("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            // A successful reply replaces the list and can also change management rights before
            // the screen is rebuilt.
            applyNoticeData(replyData);
            manageMode = false;
            detailDialogVisible = false;
            editorDialogVisible = false;
            noticeDraft = "";
            selectedNotice = firstNotice();
            rebuild(context);
            // For every action except the id-based one, the published text is also posted into the
            // chat. The id-based action shows a toast instead.
            if (!StringDecoder.decode("").intern().equals(action)) {
                sendGroupNoticeMention(context, content);
                return;
            }
            Toast.makeText(context, StringDecoder.decode("").intern(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Revoking rights also ends manage mode, closes the editor and drops ticks and draft. Granting
     * changes only the flag and does not rebuild.
     */
    public GatGroupNoticeActivity setCanManageNotices(boolean canManageNotices) {
        this.canManageNotices = canManageNotices;
        if (!canManageNotices) {
            manageMode = false;
            editorDialogVisible = false;
            noticeDraft = "";
            selectedNoticeIds.clear();
        }
        return this;
    }

    /**
     * Read by the build methods, so it takes effect on the next rebuild.
     */
    public GatGroupNoticeActivity setDeleteOnlyNotices(boolean deleteOnlyNotices) {
        this.deleteOnlyNotices = deleteOnlyNotices;
        return this;
    }

    /**
     * An empty groupId falls back to the decimal chatId when that is positive. chatId itself is
     * always replaced, but an empty title leaves the current one.
     */
    public GatGroupNoticeActivity setGroupContext(String groupId, long chatId, String groupTitle) {
        if (!TextUtils.isEmpty(groupId)) {
            this.groupId = groupId;
        } else if (chatId > 0) {
            this.groupId = String.valueOf(chatId);
        }
        this.chatId = chatId;
        if (!TextUtils.isEmpty(groupTitle)) {
            this.groupTitle = groupTitle;
        }
        return this;
    }

    /**
     * Must be set before createView, because loadNoticeList checks it only on the first load.
     */
    public GatGroupNoticeActivity setNoticesForQa(JSONObject qaNotices) {
        this.qaNotices = qaNotices;
        return this;
    }

    /**
     * The mode string is compared against two constants: one turns on manage mode and the other
     * opens the detail dialog. Any other string turns both off.
     */
    public GatGroupNoticeActivity setInitialModeForQa(String mode) {
        manageMode = StringDecoder.decode("").intern().equals(mode);
        detailDialogVisible = StringDecoder.decode("").intern().equals(mode);
        return this;
    }

    /**
     * Prefers the explicit group id, then the positive chatId as text, then a fixed fallback.
     */
    private String currentGroupId() {
        if (!TextUtils.isEmpty(groupId)) {
            return groupId;
        }
        return chatId > 0 ? String.valueOf(chatId) : StringDecoder.decode("").intern();
    }

    /**
     * Adds the group id to every request, and the numeric chat id only when it is positive.
     */
    private void putGroupPayload(JSONObject data) {
        if (data == null) {
            return;
        }
        try {
            data.put(StringDecoder.decode("").intern(), currentGroupId());
            if (chatId > 0) {
                data.put(StringDecoder.decode("").intern(), chatId);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean shouldDimParentTabs() {
        return MainTabsActivity.TabFragmentDelegate.super.shouldDimParentTabs();
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
        // Always false, so horizontal gestures on this page never switch parent tabs.
        return false;
    }

    private long nextRandomId() {
        long result = 0;
        // Loops until the value is non-zero.
        while (result == 0) {
            result = Utilities.random.nextLong();
        }
        return result;
    }

    private FrameLayout noticeDialogButton(Context context, String title, int background) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        // A stroke colour of 0 means no outline. The 18dp radius rounds the ends of the 36dp-tall
        // buttons into half circles.
        button.setBackground(roundRect(background, 18, 0));
        TextView label = text(context, title, 16, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        button.addView(label, LayoutHelper.createFrame(-1, -1.0f));
        return button;
    }

    /**
     * Returns null when there are no notices. Callers check for null before use.
     */
    private NoticeItem firstNotice() {
        if (!notices.isEmpty()) {
            return notices.get(0);
        }
        List<NoticeItem> list = displayNotices();
        return list.isEmpty() ? null : list.get(0);
    }

    private List<NoticeItem> displayNotices() {
        return notices;
    }

    /**
     * Applies a single string replacement before the text goes into the one-line ellipsized
     * preview.
     */
    private String noticePreview(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.replace(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
    }

    private void toggleNoticeSelection(NoticeItem item) {
        // Ignores taps outside manage mode, null items and items with an empty id, so the set
        // never holds an empty id.
        if (!canManageNotices || !manageMode || item == null || TextUtils.isEmpty(item.noticeId)) {
            return;
        }
        if (selectedNoticeIds.contains(item.noticeId)) {
            selectedNoticeIds.remove(item.noticeId);
        } else {
            selectedNoticeIds.add(item.noticeId);
        }
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private GradientDrawable circleDrawable(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fillColor);
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    /**
     * The radius and the 1dp stroke go through px, so they scale with the screen like everything
     * else.
     */
    private GradientDrawable roundRect(int fillColor, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(px(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(px(1), strokeColor);
        }
        return drawable;
    }

    private void addSeparator(FrameLayout parent, int y, int color) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(color);
        // Spans the full design width at a fixed 1dp height, which scale keeps at 1 on screens up
        // to about 1.5 times the design width.
        addView(parent, line, DESIGN_WIDTH_DP, 1, 0, y);
    }

    /**
     * Uses top-left gravity with only left and top margins, so every child is placed absolutely in
     * design coordinates.
     */
    private void addView(FrameLayout parent, View view, int width, int height, int left, int top) {
        parent.addView(view, LayoutHelper.createFrame(scale(width), scale(height), Gravity.TOP | Gravity.LEFT, scale(left), scale(top), 0, 0));
    }

    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        // Font sizes scale with the screen as layout does, so text keeps its proportion to cards
        // and dialogs.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            // Passes Typeface.BOLD along with the bold face from AndroidUtilities.
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    // Layout is designed for a 375dp wide screen and scaled to the actual width.
    private void updateScaleFactor() {
        float displayWidth = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        // A zero display size falls back to the design width, which gives a factor of 1. On a
        // 411dp-wide screen the factor is 411 / 375 ≈ 1.096.
        if (displayWidth <= 0f) {
            displayWidth = DESIGN_WIDTH_DP;
        }
        scaleFactor = displayWidth / DESIGN_WIDTH_DP;
    }

    // Negative values are LayoutHelper size constants and are passed through unscaled.
    private int scale(int value) {
        if (value < 0) {
            return value;
        }
        // Rounds to the nearest dp. For example, the 120dp row step becomes 120 × 1.096 = 131.5,
        // which rounds to 132 on a 411dp screen.
        return Math.round(value * scaleFactor);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Scales a design dp and converts it to pixels, for APIs such as padding, elevation and raw
     * LayoutParams that take pixels.
     */
    private int px(float dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    /**
     * Immutable record of one parsed notice. noticeId is the value sent when deleting and the key
     * used for selection.
     */
    private static class NoticeItem {
        final String noticeId;
        final String content;
        final String time;

        NoticeItem(String noticeId, String content, String time) {
            this.noticeId = noticeId;
            this.content = content;
            this.time = time;
        }
    }

    /**
     * Draws a one-line dashed rule along the top edge of its bounds, as a divider inside notice
     * cards.
     */
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xff999999);
            paint.setStyle(Paint.Style.STROKE);
            // At least one pixel wide, so the line stays visible when the scaled size rounds down.
            paint.setStrokeWidth(Math.max(1, px(1)));
            // Dashes of 5 scaled dp with 4 scaled dp gaps, starting at phase 0.
            paint.setPathEffect(new DashPathEffect(new float[]{px(5), px(4)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Returns a fixed string and not a description of the fragment's state.
        return StringDecoder.decode("").intern();
    }
}
