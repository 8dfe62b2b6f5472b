package org.telegram.ui;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.List;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupInfoActivity extends BaseFragment
        implements MainTabsActivity.TabFragmentDelegate, ImageUpdater.ImageUpdaterDelegate,
        NotificationCenter.NotificationCenterDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout root;
    private long chatId;
    private int menuMode = 0;
    private boolean allMuted;
    private boolean chatPinned;
    private boolean messageMuted;
    private JSONObject muteSchedule;
    private String groupTitle = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private int groupMutedCount = -1;
    private boolean nickDialogVisible;
    private boolean introDialogVisible;
    private boolean editingGroupTitle = true;
    private boolean groupCanDeleteNotices;

    /**
     * 群资料卡片：头像、成员数、群名称、群介绍、群公告、群主。
     */
    private void buildInfoCard(Context context) {
        FrameLayout panel = addCard(15, infoCardTopDp() + membershipPanelOffsetDp(), 345, 270);
        boolean canEdit = canEditGroupProfile();
        int nameTop = infoCardRowTop(0);
        int nameHeight = infoCardRowHeight(0);
        Runnable avatarAction = canEdit ? () -> handleGroupAvatarClick(context) : null;
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", nameTop, nameHeight, false, avatarAction);
        View avatarView = groupAvatarView(context, 42);
        if (canEdit)
            bindAction(avatarView, StringDecoder._se_v1("").intern(), () -> handleGroupAvatarClick(context));
        panel.addView(avatarView, LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(canEdit ? 245 : 279), s(centeredTop(nameTop, nameHeight, 42)), 0, 0));
        if (canEdit) {
            ImageView edit = cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER);
            bindAction(edit, StringDecoder._se_v1("").intern(), () -> handleGroupAvatarClick(context));
            panel.addView(edit, LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.TOP, s(293), s(centeredTop(nameTop, nameHeight, 24)), 0, 0));
        }
        String memberSummary = groupMemberCountText();
        int f1Top = infoCardRowTop(1);
        int f1Height = infoCardRowHeight(1);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), memberSummary, f1Top, f1Height, false, null);
        String nameValue = groupTitle;
        int f2Top = infoCardRowTop(2);
        int f2Height = infoCardRowHeight(2);
        Runnable nameAction = canEdit ? () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern()))
                return;
            menuMode = 0;
            editingGroupTitle = true;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        } : null;
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), nameValue, f2Top, f2Height, canEdit, nameAction);
        String introValue = groupDescription;
        int f3Top = infoCardRowTop(3);
        int f3Height = infoCardRowHeight(3);
        Runnable introAction = canEdit ? () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern()))
                return;
            menuMode = 0;
            introDialogVisible = true;
            nickDialogVisible = false;
            rebuild(context);
        } : () -> showGroupDescription(context);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), introValue, f3Top, f3Height, canEdit, introAction);
        String noticeValue = groupNoticeSummary();
        int f5Top = infoCardRowTop(4);
        int f5Height = infoCardRowHeight(4);
        Runnable noticeAction = () -> {
            if (canEdit || groupCanDeleteNotices) {
                presentFragment(new GatGroupNoticeActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
            } else {
                presentFragment(new GatGroupAnnouncementActivity().setGroupContext(currentGroupId(), chatId));
            }
        };
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), noticeValue, f5Top, f5Height, canEdit, noticeAction);
        String creatorName = groupOwner;
        int qrTop = infoCardRowTop(5);
        int qrHeight = infoCardRowHeight(5);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), creatorName, qrTop, qrHeight, false, null);
    }

    /** 群介绍编辑弹窗；面板设为可点击以拦截点击。 */
    private void buildIntroDialog(Context context) {
        buildDialogMask(context);
        FrameLayout dialog = new FrameLayout(context);
        dialog.setClickable(true);
        root.addView(dialog, LayoutHelper.createFrame(s(352), s(324), Gravity.CENTER));
        dialog.addView(cutImage(context, R.drawable.im_group_intro_dialog_panel, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        TextView title = text(context, StringDecoder._se_v1("").intern(), 24, 0xFF000000, true);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, s(38), Gravity.LEFT | Gravity.TOP, 0, s(12), 0, 0));
        FrameLayout indent = new FrameLayout(context);
        dialog.addView(indent, LayoutHelper.createFrame(s(292), s(175), Gravity.LEFT | Gravity.TOP, s(30), s(55), 0, 0));
        indent.addView(cutImage(context, R.drawable.im_group_intro_text_box, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        EditText body = new EditText(context);
        body.setText(groupDescription);
        body.setHint(StringDecoder._se_v1("").intern());
        body.setHintTextColor(0xFF777777);
        body.setTextColor(0xFF000000);
        body.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(19.0F));
        body.setGravity(Gravity.LEFT | Gravity.TOP);
        body.setIncludeFontPadding(false);
        body.setBackgroundColor(Color.TRANSPARENT);
        body.setPadding(0, 0, 0, 0);
        body.setSingleLine(false);
        body.setMaxLines(5);
        indent.addView(body, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, s(12), s(14), s(12), s(12)));
        for (int i = 0; i < 3; i++) {
            indent.addView(new DashedLineView(context), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1, Gravity.LEFT | Gravity.TOP, s(8), s(52 + i * 43), s(8), 0));
        }
        TextView counter = text(context, Math.min(groupDescription.length(), 500) + StringDecoder._se_v1("").intern(), 17, 0xFF777777, true);
        counter.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        dialog.addView(counter, LayoutHelper.createFrame(s(80), s(28), Gravity.RIGHT | Gravity.TOP, 0, s(236), s(30), 0));
        addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_cancel_btn, 55, 274, () -> {
            AndroidUtilities.hideKeyboard(body);
            introDialogVisible = false;
            rebuild(context);
        });
        addDialogButton(context, dialog, StringDecoder._se_v1("").intern(), R.drawable.im_group_dialog_confirm_btn, 208, 274, () -> saveGroupProfile(context, StringDecoder._se_v1("").intern(), null, body.getText().toString()));
    }

    private void buildManageCard(Context context) {
        if (!shouldShowManageCard())
            return;
        FrameLayout panel = addCard(15, manageCardTopDp(), 345, 168);
        int muteTop = evenRowTop(168, 4, 0);
        int muteHeight = evenRowHeight(168, 4, 0);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", muteTop, muteHeight, false, null);
        addSwitchCentered(panel, 272, muteTop, muteHeight, allMuted, () -> toggleGroupAllMuted(context, !allMuted));
        int scheduleTop = evenRowTop(168, 4, 1);
        int scheduleHeight = evenRowHeight(168, 4, 1);
        Runnable scheduleAction = () -> {
            if (!requireGroupManage(context, StringDecoder._se_v1("").intern()))
                return;
            JSONObject payload = new JSONObject();
            try {
                putGroupPayload(payload);
            } catch (Exception ignored) {
            }
            GatGroupMuteScheduleDialog.show(this, muteSchedule, protocolRepository, payload, (saved, message, result) -> {
                reloadGroupProfile(context);
                Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            });
        };
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", scheduleTop, scheduleHeight, false, scheduleAction);
        TextView scheduleStatus = text(context, muteSchedule != null && muteSchedule.optBoolean(StringDecoder._se_v1("").intern()) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 17, 0xFF000000, true);
        scheduleStatus.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        String scheduleLabel = StringDecoder._se_v1("").intern();
        bindAction(scheduleStatus, scheduleLabel, scheduleAction);
        panel.addView(scheduleStatus, LayoutHelper.createFrame(s(100), s(scheduleHeight), Gravity.RIGHT | Gravity.TOP, 0, s(scheduleTop), s(60), 0));
        ImageView scheduleArrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        bindAction(scheduleArrow, scheduleLabel, scheduleAction);
        panel.addView(scheduleArrow, LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(scheduleTop, scheduleHeight, 27)), s(28), 0));
        int mutedListTop = evenRowTop(168, 4, 2);
        int mutedListHeight = evenRowHeight(168, 4, 2);
        Runnable mutedMembersAction = () -> openMembersPage(context, 2);
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", mutedListTop, mutedListHeight, false, mutedMembersAction);
        TextView mutedStatus = text(context, groupMutedCount < 0 ? StringDecoder._se_v1("").intern() : groupMutedCount + StringDecoder._se_v1("").intern(), 17, 0xFF000000, true);
        mutedStatus.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        String mutedLabel = StringDecoder._se_v1("").intern();
        bindAction(mutedStatus, mutedLabel, mutedMembersAction);
        panel.addView(mutedStatus, LayoutHelper.createFrame(s(100), s(mutedListHeight), Gravity.RIGHT | Gravity.TOP, 0, s(mutedListTop), s(60), 0));
        ImageView mutedArrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        bindAction(mutedArrow, mutedLabel, () -> openMembersPage(context, 2));
        panel.addView(mutedArrow, LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(mutedListTop, mutedListHeight, 27)), s(28), 0));
        int settingsTop = evenRowTop(168, 4, 3);
        int settingsHeight = evenRowHeight(168, 4, 3);
        Runnable settingsAction = () -> {
            if (!canUseGroupManageActions() || isGroupAccessBlocked()) {
                Toast.makeText(context, groupAccessStateText(), Toast.LENGTH_SHORT).show();
                return;
            }
            presentFragment(new GatGroupManagementActivity().setGroupContext(currentGroupId(), chatId, groupTitle));
        };
        addInfoRow(context, panel, StringDecoder._se_v1("").intern(), "", settingsTop, settingsHeight, false, settingsAction);
        panel.addView(cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(27), Gravity.RIGHT | Gravity.TOP, 0, s(centeredTop(settingsTop, settingsHeight, 27)), s(28), 0));
    }

    private void buildMemberGroupInfoSliceState(Context context, int mode) {
        root.setClipChildren(false);
        root.setClipToPadding(false);
        if (mode == 6)
            GatSliceStateRenderer.drawMemberGroupPageState(root, context, 5);
        List<GatSliceStateRenderer.RenderedSlice> slices = GatSliceStateRenderer.drawMemberGroupPageState(root, context, mode);
        if (mode == 5) {
            bindMemberGroupInfoSlice(slices, 24, this::finishFragment);
            bindMemberGroupInfoSlice(slices, 23, () -> {
                menuMode = 2;
                rebuild(context);
            });
        } else {
            bindMemberGroupInfoSlice(slices, 6, this::finishFragment);
            bindMemberGroupInfoSlice(slices, 3, () -> {
                menuMode = 0;
                rebuild(context);
            });
            bindMemberGroupInfoSlice(slices, 1, this::finishFragment);
        }
    }

    private void buildMemberPsdInfoContent(Context context) {
        FrameLayout info = addCard(15, 25, 345, 195);
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), "", 0, false, null);
        info.addView(circleText(context, StringDecoder._se_v1("").intern(), 26, 0xFFFFFFFF, 0xFF0066FF), LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(258), s(14), 0, 0));
        info.addView(cutImage(context, R.drawable.im_group_info_edit, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(24), s(24), Gravity.LEFT | Gravity.TOP, s(309), s(22), 0, 0));
        String managedGroupTitle = groupTitle;
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), managedGroupTitle, 39, true, null);
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), "", 78, true, null);
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), "", 117, true, null);
        String managedOwner = groupOwner;
        addInfoRow(context, info, StringDecoder._se_v1("").intern(), managedOwner, 156, false, null);

        FrameLayout setting = addCard(15, 247, 345, 156);
        String managedNickname = groupNickname;
        Runnable personalNameAction = () -> {
            menuMode = 0;
            editingGroupTitle = false;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        };
        addInfoRow(context, setting, StringDecoder._se_v1("").intern(), managedNickname, 0, true, personalNameAction);
        addInfoRow(context, setting, StringDecoder._se_v1("").intern(), "", 39, false, null);
        addSwitch(setting, 270, 48, chatPinned, () -> {
            boolean nextValue = !chatPinned;
            saveGroupSettings(context, StringDecoder._se_v1("").intern(), nextValue);
        });
        addInfoRow(context, setting, StringDecoder._se_v1("").intern(), "", 78, false, null);
        addSwitch(setting, 270, 87, messageMuted, () -> {
            boolean nextValue = !messageMuted;
            saveGroupSettings(context, StringDecoder._se_v1("").intern(), nextValue);
        });
        addInfoRow(context, setting, StringDecoder._se_v1("").intern(), "", 117, false, null);
        addClearHistoryButton(context, 423);
    }

    /** 沿顶边绘制的水平虚线。 */
    private class DashedLineView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        DashedLineView(Context context) {
            super(context);
            paint.setColor(0xFFB6B6B6);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, GatGroupInfoActivity.this.px(1.0F)));
            paint.setPathEffect(new DashPathEffect(new float[]{GatGroupInfoActivity.this.px(5.0F), GatGroupInfoActivity.this.px(4.0F)}, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawLine(0, 0, getWidth(), 0, paint);
        }
    }
}
