package org.telegram.ui;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate,
    NotificationCenter.NotificationCenterDelegate {

  private void addContactCardMessageContent(Context context, FrameLayout layout, ChatMessageItem item, int width, int height) {
    ContactCardPayload payload = item.contactCardPayload();
    if (payload == null) {
      return;
    }
    int headerH = (item.hasReplySummary() ? 78 : 0);
    int cardH = Math.max(330, height - headerH);
    FrameLayout card = new CardClipFrameLayout(context, px(14.0f));
    card.setBackground(roundRect(-1, 14, -2893592));
    card.setElevation(px(2.0f));
    card.setClickable(false);
    card.setClipToOutline(true);
    GatSliceStateRenderer.addViewPx(layout, card, 0, headerH, width, cardH);
    View headerBar = new View(context);
    headerBar.setBackgroundColor(-13792001);
    GatSliceStateRenderer.addViewPx(card, headerBar, 0, 0, width, 16);
    GatSliceStateRenderer.addViewPx(card, contactPickerAvatar(context, payload), 32, 76, 104, 104);
    GatSliceStateRenderer.addViewPx(card, cardTypeText(context, StringDecoder.decode("").intern(), -13797930), 166, 42, 240, 64);
    TextView nameTxt = text(context, payload.displayName(), 16, -16777216, true);
    nameTxt.setGravity(19);
    nameTxt.setSingleLine(true);
    nameTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, nameTxt, 166, 112, width - 204, 92);
    View footerLine = new View(context);
    footerLine.setBackgroundColor(-788742);
    GatSliceStateRenderer.addViewPx(card, footerLine, 4, cardH - 76, width - 8, 56);
    TextView actionTxt = text(context, StringDecoder.decode("").intern(), 11, -9734000, false);
    actionTxt.setGravity(19);
    actionTxt.setSingleLine(true);
    GatSliceStateRenderer.addViewPx(card, actionTxt, 36, cardH - 72, 230, 42);
    TextView timeTxt = text(context, item.timeText, 11, -9734000, false);
    timeTxt.setGravity(21);
    GatSliceStateRenderer.addViewPx(card, timeTxt, width - 134, cardH - 72, 98, 42);
  }

  private void addContactCardsFromJson(ArrayList<ContactCardPayload> list, JSONArray array) {
    if (array == null) {
      return;
    }
    for (int i = 0; i < array.length(); ++i) {
      ContactCardPayload payload;
      JSONObject object = array.optJSONObject(i);
      if (object != null && (payload = ContactCardPayload.fromJson(object)) != null) {
        if (payload.userId <= 0L || containsContactCard(list, payload.userId)) {
          continue;
        }
        list.add(payload);
      }
    }
  }

  private void addContactCardsFromTelegramContacts(ArrayList<ContactCardPayload> list) {
    ContactsController contactsController = ContactsController.getInstance(this.currentAccount);
    if (contactsController == null || contactsController.contacts == null) {
      return;
    }
    MessagesController messagesController = MessagesController.getInstance(this.currentAccount);
    ArrayList<TLRPC.TL_contact> contacts = new ArrayList<TLRPC.TL_contact>(contactsController.contacts);
    for (TLRPC.TL_contact contact: contacts) {
      if (contact == null || contact.user_id <= 0L) {
        continue;
      }
      if (containsContactCard(list, contact.user_id)) {
        continue;
      }
      TLRPC.User user = messagesController.getUser(Long.valueOf(contact.user_id));
      String str = (user == null) ? "" : UserObject.getUserName(user);
      if (TextUtils.isEmpty(str)) {
        str = StringDecoder.decode("").intern();
      }
      list.add(new ContactCardPayload(contact.user_id, "", str, "", "", ""));
    }
  }

  private void addEmojiGridIcon(Context context, FrameLayout panelView, int res, int x, int y) {
    ImageView emojiIcon = cutImage(context, res, ImageView.ScaleType.FIT_CENTER);
    emojiIcon.setClickable(true);
    panelView.addView(emojiIcon, LayoutHelper.createFrame(s(54), s(54), 51, s(x * 62 + 5), s(y * 46 + 57), 0.0f, 0.0f));
  }

  private FrameLayout addEmojiTab(Context context, FrameLayout parent, int iconRes, String text, int leftPx, boolean isSelected) {
    FrameLayout tabContainer = new FrameLayout(context);
    tabContainer.setClickable(true);
    parent.addView(tabContainer, LayoutHelper.createFrame(s(58), s(55), 51, s(leftPx), s(1), 0.0f, 0.0f));
    View rightSeparator = new View(context);
    rightSeparator.setBackgroundColor(-5592406);
    tabContainer.addView(rightSeparator, LayoutHelper.createFrame(1, -1, 5));
    if (iconRes != 0) {
      ImageView tabIcon = cutImage(context, iconRes, ImageView.ScaleType.FIT_CENTER);
      tabContainer.addView(tabIcon, LayoutHelper.createFrame(s(38), s(38), 17));
    } else {
      TextView tabLabel = text(context, text, 21, -8947849, true);
      tabLabel.setGravity(17);
      tabLabel.setSingleLine(true);
      applySafeTinyTextMetrics(tabLabel);
      tabContainer.addView(tabLabel, LayoutHelper.createFrame(-1, -1.0f));
    }
    if (isSelected) {
      View activeIndicator = new View(context);
      activeIndicator.setBackgroundColor(-12415745);
      tabContainer.addView(activeIndicator, LayoutHelper.createFrame(s(34), s(4), 81));
    }
    return tabContainer;
  }

  private void addEmojiTabs(Context context, FrameLayout panelView, int selectedTab) {
    addPanelSlicePx(context, panelView, R.drawable.im_chat_detail_s2_5_x0_y1784_w1125_h861, 0, 1, 1125, 861);
    addPanelSlicePx(context, panelView, R.drawable.im_chat_detail_s2_6_x0_y1783_w1125_h137, 0, 0, 1125, 137);
    addPanelSlicePx(context, panelView, R.drawable.im_chat_detail_s2_4_x45_y1796_w104_h110, 45, 13, 104, 110);
    addPanelSlicePx(context, panelView, R.drawable.im_chat_detail_s2_3_x218_y1800_w110_h103, 218, 17, 110, 103);
    int favoriteColor = (selectedTab == 2) ? -16777216 : -9474193;
    addPanelTextPx(context, panelView, StringDecoder.decode("").intern(), 416, 40, 116, 57, favoriteColor);
    int settingsColor = (selectedTab == 3) ? -16777216 : -9474193;
    addPanelTextPx(context, panelView, StringDecoder.decode("").intern(), 621, 40, 112, 56, settingsColor);
    addSelectedEmojiTabLine(context, panelView, selectedTab);
    addPanelHitPx(panelView, 0, 0, 185, 137, () -> switchFavoritePanel(context, 3));
    addPanelHitPx(panelView, 185, 0, 185, 137, () -> switchFavoritePanel(context, 1));
    addPanelHitPx(panelView, 370, 0, 210, 137, () -> switchFavoritePanel(context, 4));
    addPanelHitPx(panelView, 580, 0, 220, 137, () -> switchFavoritePanel(context, 5));
  }

  private void addFileMessageContent(Context context, FrameLayout parent, ChatMessageItem item, int maxWidth, int maxHeight) {
    int headerH = item.hasReplySummary() ? 70 : 0;
    int cardH = Math.max(268, maxHeight - headerH);
    FrameLayout card = new CardClipFrameLayout(context, px(14.0f));
    card.setBackground(roundRect(item.outgoing ? -1441822 : -1, 14, -3024666));
    card.setElevation(px(2.0f));
    card.setClipToOutline(true);
    GatSliceStateRenderer.addViewPx(parent, card, 0, headerH, maxWidth, cardH);
    TextView fileIconTxt = text(context, StringDecoder.decode("").intern(), 20, -1, true);
    fileIconTxt.setGravity(17);
    fileIconTxt.setBackground(roundRect(-15299073, 12, 0));
    GatSliceStateRenderer.addViewPx(card, fileIconTxt, 30, 42, 86, 86);
    TextView audioNameTxt = text(context, firstNonEmpty(item.content, StringDecoder.decode("").intern()), 15, -16777216, true);
    audioNameTxt.setGravity(19);
    audioNameTxt.setSingleLine(true);
    audioNameTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, audioNameTxt, 136, 38, maxWidth - 166, 48);
    TextView audioMetaTxt = text(context, firstNonEmpty(item.durationText, StringDecoder.decode("").intern()), 12, -10063739, false);
    audioMetaTxt.setGravity(19);
    audioMetaTxt.setSingleLine(true);
    audioMetaTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, audioMetaTxt, 136, 88, maxWidth - 166, 42);
    View separator = new View(context);
    separator.setBackgroundColor(-1643790);
    GatSliceStateRenderer.addViewPx(card, separator, 24, cardH - 78, maxWidth - 48, 2);
    TextView footerHint = text(context, StringDecoder.decode("").intern(), 11, -9734000, false);
    applySafeTinyTextMetrics(footerHint);
    footerHint.setGravity(19);
    GatSliceStateRenderer.addViewPx(card, footerHint, 32, cardH - 72, 210, 52);
    TextView footerTime = text(context, item.timeText, 11, -9734000, false);
    applySafeTinyTextMetrics(footerTime);
    footerTime.setGravity(21);
    GatSliceStateRenderer.addViewPx(card, footerTime, maxWidth - 126, cardH - 72, 96, 52);
  }

  private void addFinanceOrderActionButton(Context context, FrameLayout parent, ChatMessageItem item, FinanceOrderPayload payload, String action, int leftPx, int widthPx, boolean primary) {
    FrameLayout button = new FrameLayout(context);
    button.setClickable(true);
    disableTapFeedback(button);
    button.setOnClickListener((view) -> performFinanceOrderAction(context, item, payload, action));
    GatSliceStateRenderer.addViewPx(parent, button, leftPx, 240, widthPx, 66);
    int bgRes;
    if (primary) {
      bgRes = R.drawable.im_online_recharge_s2_016;
    } else {
      bgRes = item.outgoing ? R.drawable.im_online_recharge_s1_015 : R.drawable.im_online_recharge_s2_015;
    }
    button.addView(cutImage(context, bgRes, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(-1, -1.0f));
    FinanceOrderRuntimeState state = financeOrderRuntimeState(payload, false);
    boolean viewerIsSender = (state != null && StringDecoder.decode("").intern()
        .equals(state.viewerRole));
    String buttonLabel;
    if (primary) {
      buttonLabel = StringDecoder.decode("").intern();
    } else {
      buttonLabel = viewerIsSender ? StringDecoder.decode("").intern()
          : StringDecoder.decode("").intern();
    }
    TextView buttonText = text(context, buttonLabel, 15, -1, true);
    buttonText.setGravity(17);
    button.addView(buttonText, LayoutHelper.createFrame(-1, -1.0f));
  }

  private void addFinanceOrderMessageContent(Context context, FrameLayout parent, ChatMessageItem item, int maxWidth, int maxHeight) {
    FinanceOrderPayload payload = item.financeOrderPayload();
    if (payload == null) {
      return;
    }
    FinanceOrderRuntimeState runtime = financeOrderRuntimeState(payload, true);
    int headerH = item.hasReplySummary() ? 78 : 0;
    int cardH = Math.max(330, maxHeight - headerH);
    FrameLayout card = new FrameLayout(context);
    card.setBackgroundColor(0);
    GatSliceStateRenderer.addViewPx(parent, card, 0, headerH, maxWidth, cardH);
    int bgRes;
    if (payload.isWithdraw()) {
      bgRes = R.drawable.im_finance_order_withdraw_bg;
    } else {
      bgRes = R.drawable.im_finance_order_recharge_bg;
    }
    GatSliceStateRenderer.addViewPx(card, cutImage(context, bgRes, ImageView.ScaleType.FIT_XY), 0, 0, maxWidth, cardH);
    String method;
    if (runtime != null && !TextUtils.isEmpty(runtime.method)) {
      method = runtime.method;
    } else {
      method = payload.method;
    }
    GatSliceStateRenderer.addViewPx(card, cutImage(context, financeOrderMethodIcon(method), ImageView.ScaleType.FIT_CENTER), 30, 24, 60, 60);
    boolean viewerIsInitiator = runtime == null || !runtime.loaded ? item.outgoing : StringDecoder.decode("").intern()
        .equals(runtime.viewerRole);
    String titleStr = viewerIsInitiator
        ? financeOrderMethodLabel(method)
        + StringDecoder.decode("").intern()
        : payload.isWithdraw() ? StringDecoder.decode("").intern()
        : StringDecoder.decode("").intern();
    TextView titleTxt = text(context, titleStr, 14, -16777216, true);
    titleTxt.setGravity(19);
    titleTxt.setSingleLine(false);
    titleTxt.setMaxLines(2);
    titleTxt.setEllipsize((TextUtils.TruncateAt) null);
    GatSliceStateRenderer.addViewPx(card, titleTxt, 108, 18, maxWidth - 138, 66);
    String subtitleStr = viewerIsInitiator ? (payload.isWithdraw() ? StringDecoder.decode("").intern()
        : StringDecoder.decode("").intern()) : StringDecoder.decode("").intern();
    TextView subtitleTxt = text(context, subtitleStr, 12, -16777216, false);
    subtitleTxt.setGravity(16);
    GatSliceStateRenderer.addViewPx(card, subtitleTxt, 108, 90, 120, 60);
    String amountStr;
    if (runtime != null && !TextUtils.isEmpty(runtime.amountDisplay)) {
      amountStr = runtime.amountDisplay;
    } else {
      amountStr = payload.amountDisplay();
    }
    GatSliceStateRenderer.addViewPx(card, cutImage(context, item.outgoing ? R.drawable.im_online_recharge_s1_014 : R.drawable.im_online_recharge_s2_014, ImageView.ScaleType.FIT_XY), 228, 90, 210, 60);
    TextView amountTxt = text(context, amountStr, 12, -16777216, false);
    amountTxt.setGravity(17);
    amountTxt.setSingleLine(true);
    GatSliceStateRenderer.addViewPx(card, amountTxt, 228, 90, 210, 60);
    if (viewerIsInitiator) {
      String hintStr = financeOrderCustomerHint(method, payload.isWithdraw());
      TextView labelTxt = text(context, hintStr, 10, -16777216, false);
      labelTxt.setGravity(51);
      labelTxt.setSingleLine(false);
      labelTxt.setMaxLines(2);
      labelTxt.setEllipsize((TextUtils.TruncateAt) null);
      GatSliceStateRenderer.addViewPx(card, labelTxt, 30, 158, maxWidth - 60, 66);
      TextView detailTxt = text(context, StringDecoder.decode("").intern(), 10, -10066330, false);
      detailTxt.setGravity(17);
      detailTxt.setMaxLines(2);
      GatSliceStateRenderer.addViewPx(card, detailTxt, 30, 240, maxWidth - 60, 66);
    }
    String primaryAction;
    if (runtime != null) {
      primaryAction = StringDecoder.decode("").intern();
      if (!runtime.allows(primaryAction)) {
        primaryAction = StringDecoder.decode("").intern();
      }
    } else {
      primaryAction = StringDecoder.decode("").intern();
    }
    String secondaryAction = StringDecoder.decode("").intern();
    if (runtime != null && runtime.loaded && !runtime.loading && runtime.allows(primaryAction)
        && runtime.allows(secondaryAction)) {
      addFinanceOrderActionButton(context, card, item, payload, StringDecoder.decode("").intern(), 96, 180, false);
      addFinanceOrderActionButton(context, card, item, payload, primaryAction, maxWidth - 276, 180, true);
    } else {
      String singleAction = financeOrderPrimaryAction(runtime);
      if (!TextUtils.isEmpty(singleAction)) {
        int buttonWidth = viewerIsInitiator && secondaryAction
            .equals(singleAction) ? 210 : 180;
        int buttonLeft = (maxWidth - buttonWidth) / 2;
        addFinanceOrderActionButton(context, card, item, payload, singleAction, buttonLeft, buttonWidth, !secondaryAction
            .equals(singleAction));
      }
    }
    loadFinanceOrderStateIfNeeded(context, item, payload, runtime);
  }

  private void addGroupCardMessageContent(Context context, FrameLayout parent, ChatMessageItem item, int maxWidth, int maxHeight) {
    GroupCardPayload payload = item.groupCardPayload();
    if (payload == null) {
      return;
    }
    int headerH = item.hasReplySummary() ? 78 : 0;
    int cardH = Math.max(330, maxHeight - headerH);
    FrameLayout card = new CardClipFrameLayout(context, px(14.0f));
    card.setBackground(roundRect(-1, 14, -2893592));
    card.setElevation(px(2.0f));
    card.setClickable(false);
    card.setClipToOutline(true);
    GatSliceStateRenderer.addViewPx(parent, card, 0, headerH, maxWidth, cardH);
    View topAccent = new View(context);
    topAccent.setBackgroundColor(-15485017);
    GatSliceStateRenderer.addViewPx(card, topAccent, 0, 0, maxWidth, 16);
    GatSliceStateRenderer.addViewPx(card, groupPickerAvatar(context, payload), 32, 76, 104, 104);
    GatSliceStateRenderer.addViewPx(card, cardTypeText(context, StringDecoder.decode("").intern(), -15627648), 166, 42, 240, 64);
    TextView titleTxt = text(context, payload.displayTitle(), 16, -16777216, true);
    titleTxt.setGravity(19);
    titleTxt.setSingleLine(true);
    titleTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, titleTxt, 166, 112, maxWidth - 204, 60);
    TextView memberTxt = text(context, payload.memberLine(), 11, -10066330, false);
    memberTxt.setGravity(19);
    memberTxt.setSingleLine(true);
    memberTxt.setEllipsize(TextUtils.TruncateAt.END);
    GatSliceStateRenderer.addViewPx(card, memberTxt, 166, 174, maxWidth - 204, 44);
    View footerLine = new View(context);
    footerLine.setBackgroundColor(-788742);
    GatSliceStateRenderer.addViewPx(card, footerLine, 4, cardH - 76, maxWidth - 8, 56);
    TextView actionTxt = text(context, StringDecoder.decode("").intern(), 11, -9734000, false);
    actionTxt.setGravity(19);
    actionTxt.setSingleLine(true);
    GatSliceStateRenderer.addViewPx(card, actionTxt, 36, cardH - 72, 250, 42);
    TextView timeTxt = text(context, item.timeText, 11, -9734000, false);
    timeTxt.setGravity(21);
    GatSliceStateRenderer.addViewPx(card, timeTxt, maxWidth - 134, cardH - 72, 98, 42);
  }

  private void addGroupCardsFromJson(ArrayList<GroupCardPayload> list, JSONArray array) {
    if (array == null) {
      return;
    }
    for (int i = 0; i < array.length(); ++i) {
      GroupCardPayload groupCardPayload;
      JSONObject object = array.optJSONObject(i);
      if (object != null && (groupCardPayload = GroupCardPayload.fromJson(object)) != null) {
        if (groupCardPayload.chatId <= 0L || containsGroupCard(list, groupCardPayload.chatId)) {
          continue;
        }
        list.add(groupCardPayload);
      }
    }
  }

  private static class CardClipFrameLayout extends FrameLayout {
    private final Path path = new Path();
    private final float radius;

    CardClipFrameLayout(Context context, float radius) {
      super(context);
      this.radius = radius;
      setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      int save = canvas.save();
      canvas.clipPath(path);
      super.dispatchDraw(canvas);
      canvas.restoreToCount(save);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      path.reset();
      path.addRoundRect(0.0f, 0.0f, width, height, radius, radius, Path.Direction.CW);
    }
  }
}
