package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatGroupMessageDeletion;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ImageUpdater;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupInfoActivity extends BaseFragment implements
        MainTabsActivity.TabFragmentDelegate,
        ImageUpdater.ImageUpdaterDelegate,
        NotificationCenter.NotificationCenterDelegate {

    private long chatId;
    private boolean chatPinned;
    private boolean memberPsdLayout;
    private boolean messageMuted;

    private FrameLayout root;
    private FrameLayout content;
    private ScrollView groupInfoScrollView;
    private int menuMode = 0;
    private boolean introDialogVisible;
    private boolean nickDialogVisible;
    private boolean groupMembersLoaded;
    private boolean groupProfileLoaded;
    private boolean groupProfileLoadFailed;
    private boolean groupIsOwner;
    private boolean groupCanInvite;
    private boolean groupIsAdmin;
    private boolean groupCanManage;
    private boolean groupCanClearHistoryForAll;
    private boolean groupNicknameCanModify = true;
    private boolean editingGroupTitle = true;
    private String groupTitle = "";
    private String groupDescription = "";
    private String groupOwner = "";
    private String groupNickname = "";
    private String groupProfileErrorText = "";
    private boolean groupHideMemberCount = true;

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

    private void buildMemberStrip(Context context) {
        FrameLayout strip = new FrameLayout(context);
        strip.setClipChildren(false);
        strip.setBackground(roundRect(Color.WHITE, 0, 0));
        strip.setElevation(px(4));
        addView(content, strip, 375, memberStripHeightDp(), 0, 0);
        if (memberPsdLayout) {
            addMember(context, strip, R.drawable.im_chat_avatar_nezha, StringDecoder.decode("").intern(), 30, 18);
            addMember(context, strip, R.drawable.im_chat_avatar_duck, StringDecoder.decode("").intern(), 98, 18);
            addMember(context, strip, R.drawable.im_chat_avatar_duck, StringDecoder.decode("").intern(), 166, 18);
            addMemberAction(context, strip, StringDecoder.decode("").intern(), true, 234, 18);
            addMemberAction(context, strip, StringDecoder.decode("").intern(), false, 302, 18);
        } else {
            buildRealMemberStrip(context, strip);
        }
        if (!shouldShowAllMembersEntry()) {
            return;
        }
        TextView all = text(context, StringDecoder.decode("").intern(), 18, Color.BLACK, true);
        all.setGravity(Gravity.CENTER);
        bindAction(all, StringDecoder.decode("").intern(), () -> openMembersPage(context, 0));
        strip.addView(all, LayoutHelper.createFrame(s(375), s(28), Gravity.LEFT | Gravity.TOP, 0, s(110), 0, 0));
        ImageView arrow = cutImage(context, R.drawable.im_chat_info_arrow, ImageView.ScaleType.FIT_CENTER);
        bindAction(arrow, StringDecoder.decode("").intern(), () -> openMembersPage(context, 0));
        strip.addView(arrow, LayoutHelper.createFrame(s(24), s(26), Gravity.LEFT | Gravity.TOP, s(260), s(111), 0, 0));
        FrameLayout allHit = new FrameLayout(context);
        bindAction(allHit, StringDecoder.decode("").intern(), () -> openMembersPage(context, 0));
        strip.addView(allHit, LayoutHelper.createFrame(-1, s(44), Gravity.LEFT | Gravity.TOP, 0, s(104), 0, 0));
    }

    private void buildMembershipActionPanel(Context context) {
        if (!shouldShowMembershipActionPanel()) {
            return;
        }

        TextView joinPanel = text(context, membershipActionTitle(), 17, Color.WHITE, true);
        joinPanel.setGravity(Gravity.CENTER);
        joinPanel.setSingleLine(true);
        joinPanel.setEllipsize(TextUtils.TruncateAt.END);
        joinPanel.setPadding(px(12), 0, px(12), 0);
        joinPanel.setBackground(roundRect(membershipActionEnabled() ? 0xff1976f8 : 0xffb8b8b8, 8, 0));
        joinPanel.setClickable(true);
        joinPanel.setOnClickListener(view -> handleMembershipAction(context));
        int panelTop = isRestrictedGroupCardView() ? 18 : (memberStripHeightDp() + 8);
        content.addView(joinPanel, LayoutHelper.createFrame(s(210), s(38), Gravity.LEFT | Gravity.TOP, s(82), s(panelTop), 0, 0));
    }

    private void buildMineCard(Context context) {
        FrameLayout card = addCard(15, mineCardTopDp(), 345, 168);
        int rows = 4;
        addInfoRow(context, card, StringDecoder.decode("").intern(), groupNickname, evenRowTop(168, rows, 0), evenRowHeight(168, rows, 0), true, () -> {
            if (!requireActiveGroup(context)) {
                return;
            }
            menuMode = 0;
            editingGroupTitle = false;
            nickDialogVisible = true;
            introDialogVisible = false;
            rebuild(context);
        });
        addInfoRow(context, card, StringDecoder.decode("").intern(), "", evenRowTop(168, rows, 1), evenRowHeight(168, rows, 1), false, null);
        addSwitchCentered(card, 272, evenRowTop(168, rows, 1), evenRowHeight(168, rows, 1), chatPinned, () -> {
            boolean pinned = !chatPinned;
            saveGroupSettings(context, StringDecoder.decode("").intern(), pinned);
        });
        addInfoRow(context, card, StringDecoder.decode("").intern(), "", evenRowTop(168, rows, 2), evenRowHeight(168, rows, 2), false, null);
        addSwitchCentered(card, 272, evenRowTop(168, rows, 2), evenRowHeight(168, rows, 2), messageMuted, () -> {
            boolean muted = !messageMuted;
            saveGroupSettings(context, StringDecoder.decode("").intern(), muted);
        });
        addInfoRow(context, card, StringDecoder.decode("").intern(), "", evenRowTop(168, rows, rows - 1), evenRowHeight(168, rows, rows - 1), false, () -> confirmGroupReport(context));
        if (hasActiveLoadedGroupProfile() && groupCanClearHistoryForAll && GatGroupMessageDeletion.canDelete(currentAccount, -chatId)) {
            TextView clearHistory = text(context, StringDecoder.decode("").intern(), 16, Color.RED, true);
            clearHistory.setGravity(Gravity.CENTER);
            clearHistory.setTextColor(Color.WHITE);
            clearHistory.setSingleLine(true);
            clearHistory.setBackground(roundRect(0xffe60012, 10, 0));
            clearHistory.setClickable(true);
            clearHistory.setOnClickListener(view -> confirmClearGroupChatHistory(context, true));
            content.addView(clearHistory, LayoutHelper.createFrame(s(345), s(42), Gravity.LEFT | Gravity.TOP, s(15), s(clearHistoryButtonTopDp()), 0, 0));
        } else {
            addClearHistoryButton(context, clearHistoryButtonTopDp());
        }
    }

    private void buildNickDialog(Context context) {
        buildDialogMask(context);

        boolean locked = !editingGroupTitle && !groupNicknameCanModify;
        int panelHeight = editingGroupTitle ? 174 : 204;
        int buttonTop = editingGroupTitle ? 120 : 150;
        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        root.addView(panel, LayoutHelper.createFrame(s(278), s(panelHeight), Gravity.CENTER));

        ImageView panelBg = cutImage(context, R.drawable.im_group_nick_dialog_panel, ImageView.ScaleType.FIT_XY);
        panel.addView(panelBg, LayoutHelper.createFrame(-1, -1.0f));

        TextView title = text(context, editingGroupTitle
                ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern(), 24, Color.BLACK, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, LayoutHelper.createFrame(-1, s(34), Gravity.LEFT | Gravity.TOP, 0, s(12), 0, 0));

        ImageView inputBg = cutImage(context, R.drawable.im_group_nick_input_bg, ImageView.ScaleType.FIT_XY);
        panel.addView(inputBg, LayoutHelper.createFrame(s(237), s(52), Gravity.LEFT | Gravity.TOP, s(20), s(55), 0, 0));

        EditText input = new EditText(context);
        input.setText(editingGroupTitle ? groupTitle : groupNickname);
        input.setSingleLine(true);
        input.setTextColor(Color.BLACK);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(20));
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        input.setIncludeFontPadding(false);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(0, 0, 0, 0);
        panel.addView(input, LayoutHelper.createFrame(s(210), s(38), Gravity.LEFT | Gravity.TOP, s(33), s(62), 0, 0));

        if (!editingGroupTitle) {
            TextView lockHint = text(context, locked
                    ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern(), 15, locked ? 0xffe24a4a : 0xff777777, false);
            lockHint.setGravity(Gravity.CENTER);
            panel.addView(lockHint, LayoutHelper.createFrame(-1, s(28), Gravity.LEFT | Gravity.TOP, 0, s(109), 0, 0));
            input.setEnabled(!locked);
        }

        addDialogButton(context, panel, StringDecoder.decode("").intern(), R.drawable.im_group_dialog_cancel_btn, 23, buttonTop, () -> {
            AndroidUtilities.hideKeyboard(input);
            nickDialogVisible = false;
            rebuild(context);
        });
        FrameLayout save = addDialogButton(context, panel, StringDecoder.decode("").intern(), R.drawable.im_group_dialog_confirm_btn, 166, buttonTop, () -> {
            String value = input.getText().toString();
            if (editingGroupTitle) {
                saveGroupProfile(context, StringDecoder.decode("").intern(), value, null);
            } else {
                saveGroupNickname(context, value);
            }
        });
        if (locked) {
            save.setEnabled(false);
            save.setAlpha(0.45f);
        }
    }

    private void buildOwnerMenu(Context context) {
        addMenuMask(context);
        ImageView tri = cutImage(context, R.drawable.im_group_owner_menu_triangle, ImageView.ScaleType.FIT_CENTER);
        root.addView(tri, LayoutHelper.createFrame(s(22), s(18), Gravity.LEFT | Gravity.TOP, s(331), s(102), 0, 0));

        FrameLayout menu = new FrameLayout(context);
        addView(root, menu, 149, 98, 215, 124);
        ImageView menuBg = cutImage(context, R.drawable.im_group_owner_menu_bg, ImageView.ScaleType.FIT_XY);
        menu.addView(menuBg, LayoutHelper.createFrame(-1, -1.0f));
        addMenuButton(context, menu, StringDecoder.decode("").intern(), 14, () -> openMembersPage(context, 4));
        addMenuButton(context, menu, StringDecoder.decode("").intern(), 56, () -> showGroupLifecycleConfirm(context, StringDecoder.decode("").intern()));
    }

    private void buildRealMemberStrip(Context context, FrameLayout strip) {
        if (chatId <= 0) {
            addMemberStripState(context, strip, StringDecoder.decode("").intern());
            return;
        }
        if (isGroupAccessBlocked()) {
            addMemberStripState(context, strip, groupAccessStateText());
            return;
        }
        if ( groupProfileLoadFailed ) {
            String error = firstNonEmpty(groupProfileErrorText, StringDecoder.decode("").intern());
            addMemberStripState(context, strip, error);
            return;
        }
        if (!groupMembersLoaded) {
            addMemberStripState(context, strip, StringDecoder.decode("").intern());
            return;
        }

        int[] slots = {22, 92, 162, 232, 302};
        boolean canManage = canUseGroupManageActions();
        boolean canInvite = canManage || groupCanInvite;
        // Action buttons take slots away from member avatars.
        int maxAvatars = 5 - (canInvite ? 1 : 0) - (canManage ? 1 : 0);
        int index = 0;
        for (GroupMemberPreview member : groupMemberPreviews) {
            if (index >= maxAvatars) {
                break;
            }
            if (member == null) {
                continue;
            }
            if (!shouldShowAllMembersEntry()
                    && !StringDecoder.decode("").intern().equals(member.role)
                    && !StringDecoder.decode("").intern().equals(member.role)) {
                continue;
            }
            addRealMember(context, strip, member, slots[index], 16);
            index++;
        }
        if (index == 0 && !canInvite) {
            addMemberStripState(context, strip, shouldShowAllMembersEntry()
                    ? StringDecoder.decode("").intern()
                    : StringDecoder.decode("").intern());
            return;
        }
        if (canInvite && index < 5) {
            addMemberAction(context, strip, StringDecoder.decode("").intern(), true, slots[index], 16, () -> openMembersPage(context, 3));
            index++;
        }
        if (canManage && index < 5) {
            addMemberAction(context, strip, StringDecoder.decode("").intern(), false, slots[index], 16, () -> openMembersPage(context, 1));
        }
    }

    private void buildRestrictedGroupCardInfo(Context context) {
        boolean showMemberCount = groupProfileLoaded && !groupHideMemberCount;
        int rows = showMemberCount ? 5 : 4;
        // First row is 60dp high, the following rows 42dp each.
        FrameLayout card = addCard(15, 72, 345, 60 + (rows - 1) * 42);
        int rowIndex = 0;
        addInfoRow(context, card, StringDecoder.decode("").intern(), "", rowIndex * 42, 60, false, null);
        card.addView(groupAvatarView(context, 42), LayoutHelper.createFrame(s(42), s(42), Gravity.LEFT | Gravity.TOP, s(258), s(centeredTop(rowIndex * 42, 60, 42)), 0, 0));
        rowIndex++;

        if (showMemberCount) {
            addInfoRow(context, card, StringDecoder.decode("").intern(), groupMemberCountText(), 60 + (rowIndex - 1) * 42, 42, false, null);
            rowIndex++;
        }
        addInfoRow(context, card, StringDecoder.decode("").intern(), groupTitle, 60 + (rowIndex - 1) * 42, 42, false, null);
        rowIndex++;
        addInfoRow(context, card, StringDecoder.decode("").intern(), groupDescription, 60 + (rowIndex - 1) * 42, 42, false, () -> showGroupDescription(context));
        rowIndex++;
        addInfoRow(context, card, StringDecoder.decode("").intern(), groupOwner, 60 + (rowIndex - 1) * 42, 42, false, null);
    }

    private void buildScrollableContent(Context context) {
        ScrollView scroll = new ScrollView(context);
        groupInfoScrollView = scroll;
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, px(24));
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scroll, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.TOP, 0, s(108), 0, s(bottomScrollViewportInsetDp())));

        content = new FrameLayout(context);
        content.setBackgroundColor(0xffededed);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        if (memberPsdLayout) {
            buildMemberPsdInfoContent(context);
            return;
        }
        if (isRestrictedGroupCardView()) {
            buildMembershipActionPanel(context);
            buildRestrictedGroupCardInfo(context);
            return;
        }
        buildMemberStrip(context);
        buildMembershipActionPanel(context);
        buildInfoCard(context);
        buildManageCard(context);
        buildMineCard(context);
    }

    private void buildTopBar(Context context) {
        View topLine = new View(context);
        topLine.setBackgroundColor(0xfff1f1f1);
        addView(root, topLine, 375, 50, 0, 0);

        View topWhite = new View(context);
        topWhite.setBackgroundColor(Color.WHITE);
        addView(root, topWhite, 375, 58, 0, 50);

        addSeparator(root, 50, 0xff8a8a8a);
        addSeparator(root, 108, 0xff7d7d7d);

        FrameLayout back = new FrameLayout(context);
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        addView(root, back, 64, 58, 0, 50);
        back.addView(cutImage(context, R.drawable.im_group_info_back_arrow, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(s(18), s(23), Gravity.LEFT | Gravity.TOP, s(21), s(20), 0, 0));

        TextView topTitle = text(context, StringDecoder.decode("").intern(), 22, Color.BLACK, true);
        topTitle.setGravity(Gravity.CENTER);
        addView(root, topTitle, 375, 58, 0, 50);

        if (isRestrictedGroupCardView()) {
            return;
        }

        FrameLayout menuHit = new FrameLayout(context);
        menuHit.setClickable(true);
        menuHit.setOnClickListener(v -> {
            menuMode = menuMode == 0 ? menuModeForCurrentRole() : 0;
            introDialogVisible = false;
            nickDialogVisible = false;
            rebuild(context);
        });
        TextView moreText = text(context, StringDecoder.decode("").intern(), 28, Color.BLACK, true);
        moreText.setGravity(Gravity.CENTER);
        moreText.setSingleLine(true);
        moreText.setIncludeFontPadding(false);
        menuHit.addView(moreText, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
        addView(root, menuHit, 58, 58, 312, 50);
    }

    private boolean canEditGroupProfile() {
        return canUseGroupManageActions();
    }

    private boolean canUseGroupManageActions() {
        return hasActiveLoadedGroupProfile() && groupCanManage && (groupIsOwner || groupIsAdmin);
    }

}
