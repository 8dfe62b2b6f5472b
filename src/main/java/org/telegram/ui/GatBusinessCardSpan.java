/*
 * Renders a message's structured text payload (a group bot draw, collect share, red packet,
 * transfer, contact card, group card, finance order or public sell card) as one inline card drawn
 * in place of the text. The constructor runs every payload parser on the message text. It builds a
 * vertical LinearLayout for the first match in a fixed priority order, then measures and lays it
 * out once at the computed width. getSize then reports that size and draw paints the prebuilt view
 * through a rounded clip. The inputs captured at construction feed matches, so callers reuse a
 * span only while text, direction, statuses, width and font settings are unchanged.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;

/**
 * Only footer and groupBotDraw are reassigned after construction, and only by the builder methods
 * the constructor calls.
 */
public final class GatBusinessCardSpan extends ReplacementSpan {
    /**
     * These strings are kept only so matches can compare them. publicSellKey is empty when no
     * public sell card was given.
     */
    private final String source, orderRole, packetStatus, orderStatus, publicSellKey;
    private final boolean outgoing, groupBotMentionContext;
    /**
     * width comes from widthFor; height is the card's measured height at that width, so the span's
     * line box is exactly card-sized.
     */
    private final int width, height;
    /**
     * Snapshot of the font settings the card was measured with. matches compares them with the
     * current values to detect a stale layout.
     */
    private final float fontScale;
    private final int messageFontSize, currentAccount;
    private final Path cardClip;
    private final LinearLayout card;
    /**
     * Set by footer(); every constructor branch calls footer, so getFooterHeight has a view to
     * read after construction.
     */
    private TextView footer;
    /**
     * Assigned only by buildGroupBot; when null, containsGroupBotDraw and usesNativeBubble return
     * false.
     */
    private View groupBotDraw;
    GatBusinessCardSpan(MessageObject message, String orderRole, String packetStatus,
                                String orderStatus, GatPublicSellCard publicSell, boolean groupBotMentionContext) {
        Context context = ApplicationLoader.applicationContext;
        source = message.messageOwner.message;
        outgoing = message.isOutOwner();
        // The requested mention flag is kept only if the message itself qualifies under
        // isGroupBotMentionContext.
        this.groupBotMentionContext = isGroupBotMentionContext(message, groupBotMentionContext);
        currentAccount = message.currentAccount;
        this.orderRole = orderRole;
        this.packetStatus = packetStatus;
        this.orderStatus = orderStatus;
        // width must be known before any builder runs, because the builders size children from it.
        publicSellKey = publicSell == null ? "" : publicSell.key(); width = widthFor(message);
        fontScale = context.getResources().getConfiguration().fontScale;
        messageFontSize = SharedConfig.fontSize;
        card = column(context);
        // All parsers run on the same text, but only the first non-null result in the branch order
        // below is used; a public sell card overrides all of them.
        GatChatActivity.RedPacketPayload packet = GatChatActivity.RedPacketPayload.parse(source);
        GatChatActivity.TransferPayload transfer = GatChatActivity.TransferPayload.parse(source);
        GatChatActivity.ContactCardPayload contact = GatChatActivity.ContactCardPayload.parse(source);
        GatChatActivity.GroupCardPayload group = GatChatActivity.GroupCardPayload.parse(source);
        GatCollectShare collect = GatCollectShare.parse(source);
        GatGroupBotCard ai = GatGroupBotCard.parse(source);
        if (publicSell != null) {
            card.addView(publicSell.createView(context, width));
            // The public sell footer is empty and unpadded, but still exists with an 18dp minimum
            // height so getFooterHeight stays valid.
            footer("", 0); footer.setPadding(0, 0, 0, 0);
            footer.setMinimumHeight(AndroidUtilities.dp(18));
        } else if (ai != null) {
            buildGroupBot(ai);
        } else if (collect != null) {
            buildCollect(collect);
        } else if (packet != null) {
            buildPacket(packet);
        } else if (transfer != null) {
            buildTransfer(transfer);
        } else if (contact != null) {
            buildIdentity(false, contact.displayName(), "");
        } else if (group != null) {
            buildIdentity(true, group.displayTitle(), group.memberLine());
        } else buildOrder(GatChatActivity.FinanceOrderPayload.parse(source));
        // Exact width with an unspecified height lets the content decide the height; laying out at
        // the origin lets draw paint the card with no parent view.
        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = card.getMeasuredHeight(); card.layout(0, 0, width, height);
        cardClip = new Path();
        // Corners are rounded by 10dp except for public sell cards, which get a square clip.
        cardClip.addRoundRect(0, 0, width, height, publicSell == null ? AndroidUtilities.dp(10) : 0, publicSell == null ? AndroidUtilities.dp(10) : 0, Path.Direction.CW);
    }
    /**
     * Adds a single-line, end-ellipsized black line and returns it so the caller can resize or
     * restyle it.
     */
    private TextView addOrderText(LinearLayout parent, String value, int size, boolean bold, int marginDp) {
        TextView view = text(value, size, Color.BLACK, bold); view.setIncludeFontPadding(false); view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = AndroidUtilities.dp(marginDp); parent.addView(view, params); return view;
    }
    /**
     * Null or empty values add nothing, so optional lines such as an empty subtitle take neither
     * space nor a top margin.
     */
    private void addText(LinearLayout parent, String value, int size, int color, boolean bold, int marginDp) {
        if (TextUtils.isEmpty(value)) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = AndroidUtilities.dp(marginDp); parent.addView(text(value, size, color, bold), params);
    }
    /**
     * White variant for the transfer card; unlike addText it adds the view even when the value is
     * empty.
     */
    private void addTransferText(LinearLayout parent, String value, int size, boolean bold,
                                 int marginDp) {
        TextView view = text(value, size, Color.WHITE, bold); view.setIncludeFontPadding(false); view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = AndroidUtilities.dp(marginDp); parent.addView(view, params);
    }

    /**
     * Adds a row of an icon plus a weighted text column to the card and returns the column.
     * Callers reach the row through the column's parent to repad it or to fetch the icon at index
     * 0.
     */
    private LinearLayout body(int icon, int iconWidthDp, int iconHeightDp) {
        LinearLayout row = new LinearLayout(card.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16));
        row.setMinimumHeight(AndroidUtilities.dp(82));
        card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(icon(icon), new LinearLayout.LayoutParams(AndroidUtilities.dp(iconWidthDp), AndroidUtilities.dp(iconHeightDp)));
        LinearLayout text = column(card.getContext());
        // Zero width with weight 1 makes the text column take whatever the row has left after the
        // icon and the 12dp margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.leftMargin = AndroidUtilities.dp(12); row.addView(text, params);
        return text;
    }

    private void buildCollect(GatCollectShare collect) {
        card.setBackgroundColor(0xFFFFFFFF);
        LinearLayout text = body(R.drawable.im_collect_empty_icon, 32, 36);
        TextView title = text(collect.title, 15, 0xFF222222, true); title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Prefixes the image count only when it is positive; otherwise a fixed label is shown.
        addText(text, collect.imageCount > 0
                ? collect.imageCount + StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(),
                12, 0xFF777777, false, 8);
        footer(StringDecoder._se_v1("").intern(), 0xFFF3F6FA);
    }
    private void buildGroupBot(GatGroupBotCard ai) {
        card.setBackgroundColor(0xFFFFFFFF);
        // split is the index of the first newline, or the text length when there is none. For
        // "A\nB", split is 1, the header candidate is "A" and the prompt is "B".
        String content = ai.text; int split = content.indexOf('\n'); if (split < 0) split = content.length();
        // In a mention context a matching first line becomes a sender header and is cut from the prompt
        String header = StringDecoder._se_v1("").intern(); boolean hasHeader = groupBotMentionContext && header.equals(content.substring(0, split));
        // Checking split against the length keeps substring(split + 1) from running past the end
        // when the text has no newline.
        String prompt = hasHeader ? (split == content.length() ? "" : content.substring(split + 1)) : content;
        if (hasHeader) {
            TextView sender = text(content.substring(0, split), messageFontSize,
                    Theme.getColor(outgoing ? Theme.key_chat_messageLinkOut : Theme.key_chat_messageLinkIn), false);
            // Unit 0 is pixels, so the sender line is sized from the user's message font setting
            // through dp rather than as scaled sp.
            sender.setTextSize(0, AndroidUtilities.dp(messageFontSize));
            sender.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(2), AndroidUtilities.dp(10),
                    AndroidUtilities.dp(2));
            card.addView(sender, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        float drawWidthDp = GatAssistantDrawCard.widthDp(ai.draw);
        // The draw view is scaled by width over its design width in pixels. Its height keeps the
        // design aspect ratio: a 240x180dp design at a width of 480px gets a height of 360px.
        groupBotDraw = GatAssistantDrawCard.create(card.getContext(), width / (float) AndroidUtilities.dp(drawWidthDp), ai.draw, "");
        card.addView(groupBotDraw, new LinearLayout.LayoutParams(width, Math.round(width *
                GatAssistantDrawCard.heightDp(ai.draw) / drawWidthDp)));
        if (!prompt.isEmpty()) {
            TextView replyTitle = text(prompt, 13, Color.BLACK, false);
            replyTitle.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(6), AndroidUtilities.dp(10), AndroidUtilities.dp(6));
            card.addView(replyTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // In a mention context the footer loses its vertical padding, uses 10px text and shrinks
        // to a 22dp minimum height.
        footer("", 0xFFFFFFFF);
        if (groupBotMentionContext) {
            footer.setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(90), 0);
            footer.setTextSize(0, AndroidUtilities.dp(10));
            footer.setMinimumHeight(AndroidUtilities.dp(22));
        }
    }
    /**
     * Bordered white card with a 4dp top marker whose color tells group from contact, then a kind
     * label, a bold title and an optional subtitle.
     */
    private void buildIdentity(boolean group, String title, String subtitle) {
        GradientDrawable cardBackground = new GradientDrawable(); cardBackground.setColor(0xFFFFFFFF); cardBackground.setCornerRadius(AndroidUtilities.dp(10));
        cardBackground.setStroke(AndroidUtilities.dp(1), 0xFFD3D8E8);
        card.setBackground(cardBackground); card.setClipToOutline(true);
        View marker = new View(card.getContext()); marker.setBackgroundColor(group ? 0xFF13B7A7 : 0xFF2D8CFF);
        card.addView(marker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(4)));
        LinearLayout text = body(group ? R.drawable.im_chat_more_group_card : R.drawable.im_chat_more_card, 36, 36);
        addText(text, group ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 11, group ? 0xFF118A80 : 0xFF2D75D6, false, 0);
        addText(text, title, 16, Color.BLACK, true, 5); addText(text, subtitle, 11, 0xFF666666, false, 5);
        footer(group ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 0xFFF3F6FA);
    }
    private void buildOrder(GatChatActivity.FinanceOrderPayload payload) {
        GradientDrawable backgroundDrawable = new GradientDrawable();
        String mutedStatus = StringDecoder._se_v1("").intern();
        String accentStatus = StringDecoder._se_v1("").intern();
        String otherMutedStatus = StringDecoder._se_v1("").intern();
        // Both muted statuses give gray, the accent status gives green, and any other status,
        // including null, gives orange; the footer below uses a paler shade of the same choice.
        backgroundDrawable.setColor(mutedStatus.equals(orderStatus) || otherMutedStatus.equals(orderStatus)
                ? 0xFFDADDE3 : accentStatus.equals(orderStatus)
                ? 0xFFA9D6BC : 0xFFF3BF87);
        backgroundDrawable.setCornerRadius(AndroidUtilities.dp(10));
        card.setBackground(backgroundDrawable);
        card.setClipToOutline(true);
        // Lowercasing with Locale.US keeps the key comparison independent of the device locale. An
        // unmatched key keeps the default icon and falls back to the default label.
        String methodKey = payload.method.toLowerCase(Locale.US).replace(StringDecoder._se_v1("").intern(), "");
        int iconResId = R.drawable.im_bind_wechat_icon;
        String methodLabel;
        if (methodKey.equals(StringDecoder._se_v1("").intern())) {
            iconResId = R.drawable.im_bind_alipay_icon; methodLabel = StringDecoder._se_v1("").intern();
        } else if (methodKey.equals(StringDecoder._se_v1("").intern())) {
            iconResId = R.drawable.im_bind_bank_icon; methodLabel = StringDecoder._se_v1("").intern();
        } else if (methodKey.equals(StringDecoder._se_v1("").intern())) {
            iconResId = R.drawable.im_bind_usdt_icon; methodLabel = StringDecoder._se_v1("").intern();
        } else {
            methodLabel = StringDecoder._se_v1("").intern();
        }
        LinearLayout text = body(iconResId, 32, 32);
        ((View) text.getParent()).setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(8),
                AndroidUtilities.dp(14), AndroidUtilities.dp(8));
        TextView amountView = addOrderText(text, payload.amountDisplay(), 20, true, 0);
        // Width left for the amount is the card width minus row padding (2 x 14dp), the 32dp icon,
        // the 12dp margin and 1dp of slack. At density 2 with width 480px that is 480 - 56 - 64 -
        // 24 - 2 = 334px.
        int availableAmountWidth = width - AndroidUtilities.dp(14) * 2 - AndroidUtilities.dp(32)
                - AndroidUtilities.dp(12) - AndroidUtilities.dp(1);
        // Flooring at 1 keeps the divisor below positive on very narrow cards.
        float availableWidth = Math.max(1, availableAmountWidth);
        float measuredWidth = amountView.getPaint().measureText(payload.amountDisplay());
        // Shrink the amount so it fits on one line
        if (measuredWidth > availableWidth) {
            // The size scales in proportion: an amount measured at 400px in 334px of space has its
            // text size multiplied by 0.835.
            amountView.setTextSize(0, amountView.getTextSize() * availableWidth / measuredWidth);
        }
        addOrderText(text, methodLabel + GatNativeChat.orderTitle(payload.isWithdraw(), orderRole),
                13, true, 2);
        // The status line becomes a white rounded pill in the status color.
        TextView stateView = addOrderText(text, orderStatus, 11, true, 2);
        stateView.setTextColor(GatNativeChat.orderStatusColor(orderStatus));
        stateView.setPadding(AndroidUtilities.dp(6), AndroidUtilities.dp(2), AndroidUtilities.dp(6),
                AndroidUtilities.dp(2));
        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setColor(0xFFFFFFFF); labelBackground.setCornerRadius(AndroidUtilities.dp(4));
        stateView.setBackground(labelBackground);
        // Switching the width to WRAP_CONTENT after adding makes the pill hug its text; it takes
        // effect because measuring happens later in the constructor.
        stateView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        footer(payload.isWithdraw() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(),
                mutedStatus.equals(orderStatus) || otherMutedStatus.equals(orderStatus)
                    ? 0xFFEEF0F3 : accentStatus.equals(orderStatus)
                    ? 0xFFEAF5EE : 0xFFFFF3E5);
        // The footer text is green for withdrawals and red otherwise, whatever the status.
        footer.setTextColor(payload.isWithdraw() ? 0xFF168342 : 0xFFC10000);
    }
    private void buildPacket(GatChatActivity.RedPacketPayload packet) {
        // opened is one status; finished is true for it and for five more statuses.
        boolean opened = StringDecoder._se_v1("").intern().equals(packetStatus);
        boolean finished = opened ||
                StringDecoder._se_v1("").intern().equals(packetStatus) ||
                StringDecoder._se_v1("").intern().equals(packetStatus) ||
                StringDecoder._se_v1("").intern().equals(packetStatus) ||
                StringDecoder._se_v1("").intern().equals(packetStatus) ||
                StringDecoder._se_v1("").intern().equals(packetStatus);
        // This status also counts as finished while no cached claim state exists
        if (StringDecoder._se_v1("").intern().equals(packetStatus) &&
                GatPaymentCardStateCache.get(currentAccount,
                        StringDecoder._se_v1("").intern(), packet.redPacketId) == null) {
            finished = true;
        }
        // Finished packets get a pale background and muted text; active ones are red with a yellow
        // greeting.
        card.setBackgroundColor(finished ? 0xFFE4B1A9 : 0xFFC74430);
        LinearLayout text = body(R.drawable.im_group_redpacket_icon, 32, 41);
        if (finished) {
            // body added the icon as the row's first child, so index 0 is the ImageView.
            ImageView image = (ImageView) ((LinearLayout) text.getParent()).getChildAt(0);
            // Saturation 0.2 and alpha 140 of 255 dim the icon to show the packet is no longer
            // claimable.
            ColorMatrix grayscale = new ColorMatrix(); grayscale.setSaturation(0.2f);
            image.setColorFilter(new ColorMatrixColorFilter(grayscale));
            image.setImageAlpha(140);
        }
        addText(text, packet.greeting, 14, finished ? 0xFF98665C : 0xFFFFFF00, true, 0);
        addText(text, packetStatus, 11, finished ? 0xFF876B65 : 0xFFFFFFFF, false, 6);
        int color = finished ? 0xFFF7EEEC : 0xFFFFF2EE;
        footer(StringDecoder._se_v1("").intern(), color);
    }
    /**
     * Orange card showing the amount, then a prefixed target name, then the memo only when
     * hasUserMemo is true.
     */
    private void buildTransfer(GatChatActivity.TransferPayload payload) {
        card.setBackgroundColor(0xFFFF9F18);
        LinearLayout text = body(R.drawable.im_transfer_card_icon, 39, 32);
        ((View) text.getParent()).setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(8),
                AndroidUtilities.dp(14), AndroidUtilities.dp(8));
        addTransferText(text, payload.amountDisplay, 18, true, 0);
        addTransferText(text, StringDecoder._se_v1("").intern() + payload.targetName, 11, false, 2);
        if (payload.hasUserMemo()) {
            addTransferText(text, payload.memo, 11, false, 2);
        }
        footer(StringDecoder._se_v1("").intern(), 0xFFFFF6E9);
    }

    private static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context); column.setOrientation(LinearLayout.VERTICAL); return column;
    }
    /**
     * Each call replaces the footer field. The 90dp right padding keeps footer text clear of the
     * card's right side.
     */
    private void footer(String value, int background) {
        footer = text(value, 10, 0xFF6B7890, false); footer.setBackgroundColor(background);
        footer.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(6), AndroidUtilities.dp(90), AndroidUtilities.dp(6));
        footer.setGravity(Gravity.CENTER_VERTICAL); footer.setMinimumHeight(AndroidUtilities.dp(30));
        card.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns null for null or non-text messages, for text that is not Spanned, and when the text
     * holds zero spans or more than one.
     */
    public static GatBusinessCardSpan fromMessage(MessageObject message) {
        if (message == null || message.type != MessageObject.TYPE_TEXT || !(message.messageText instanceof Spanned)) return null;
        GatBusinessCardSpan[] spans = ((Spanned) message.messageText).getSpans(0, message.messageText.length(), GatBusinessCardSpan.class);
        return spans.length == 1 ? spans[0] : null;
    }

    private ImageView icon(int resId) {
        ImageView view = new ImageView(card.getContext());
        view.setImageResource(resId); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }
    /**
     * True only when requested and the message is in a negative-id dialog whose chat or channel id
     * equals the negated dialog id, for example dialog -123 with chat_id 123, and the message is
     * neither forwarded nor any kind of preview.
     */
    private static boolean isGroupBotMentionContext(MessageObject message, boolean requested) {
        return requested && message.getDialogId() < 0 &&
                message.messageOwner.peer_id != null && (message.messageOwner.peer_id.chat_id == -message.getDialogId() ||
                message.messageOwner.peer_id.channel_id == -message.getDialogId()) &&
                message.messageOwner.fwd_from == null && !message.preview && !message.previewForward &&
                !message.sendPreview && !message.isRepostPreview;
    }
    private void skin(View view, int drawable) {
        view.setBackground(new InsetDrawable(view.getContext().getDrawable(drawable), 0) {
            @Override public int getMinimumWidth() { return 0; }
            @Override public int getMinimumHeight() { return 0; }
        });
    }
    /**
     * True when any parser accepts the value; the public sell card is not checked here because the
     * constructor receives it separately.
     */
    static boolean supports(String value) { return GatGroupBotCard.parse(value) != null || GatCollectShare.parse(value) != null || GatChatActivity.RedPacketPayload.parse(value) != null || GatChatActivity.TransferPayload.parse(value) != null || GatChatActivity.FinanceOrderPayload.parse(value) != null || GatChatActivity.ContactCardPayload.parse(value) != null || GatChatActivity.GroupCardPayload.parse(value) != null; }
    private TextView text(String value, int sp, int color, boolean bold) {
        // The one-argument setTextSize uses sp, so these sizes follow the system font scale that
        // matches checks.
        TextView view = new TextView(card.getContext()); view.setText(value); view.setTextSize(sp);
        view.setTextColor(color); view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(true); return view;
    }
    /**
     * Caps the width at 240dp and otherwise leaves 4dp of the maximum text width, never below 1px.
     * A 600px maximum at density 2 gives 592px, which is capped to 480px.
     */
    static int widthFor(MessageObject message) { return Math.max(1, Math.min(AndroidUtilities.dp(240), message.getMaxMessageTextWidth() - AndroidUtilities.dp(4))); }
    /**
     * bottom is the span's bottom edge in the caller's coordinates, so the card top is bottom -
     * height. x is compared with the child's card-local left and right, so the caller must pass x
     * relative to the card's left edge.
     */
    public boolean containsGroupBotDraw(float x, float y, int bottom) {
        if (!groupBotMentionContext || groupBotDraw == null) return false;
        float drawTop = bottom - height + groupBotDraw.getTop();
        return x >= groupBotDraw.getLeft() && x <= groupBotDraw.getRight() &&
                y >= drawTop && y <= drawTop + groupBotDraw.getHeight();
    }
    /**
     * ascent and top of -height with descent and bottom of 0 make the line exactly as tall as the
     * card, with the baseline at its bottom.
     */
    @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) { fm.ascent = fm.top = -height; fm.descent = fm.bottom = 0; }
        return width;
    }
    @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // Translating to y - height sets the card's bottom on the baseline. Clipping before
        // drawing keeps child backgrounds inside the rounded corners, and save/restore undoes both
        // for later text.
        canvas.save(); canvas.translate(x, y - height); canvas.clipPath(cardClip); card.draw(canvas); canvas.restore();
    }
    /**
     * Reads the height measured in the constructor; no new measure happens here.
     */
    public int getFooterHeight() { return footer.getMeasuredHeight(); }
    public int getArtworkInset(boolean fill) {
        // Zero without a public sell card; otherwise width * 8/539 when filling, else 7/539,
        // rounded. For width 480 that is 7 and 6 pixels.
        return publicSellKey.isEmpty() ? 0 : Math.round(width * (fill ? 8 : 7) / 539f);
    }
    public int getCardWidth() { return width; }
    /**
     * Recomputes the mention context and width from the message and compares every other input
     * that shaped the layout; any difference means the span must be rebuilt.
     */
    boolean matches(MessageObject message, String role, String packet, String order, GatPublicSellCard publicSell, boolean mentionContext) { return source.equals(message.messageOwner.message) && outgoing == message.isOutOwner() && groupBotMentionContext == isGroupBotMentionContext(message, mentionContext) && orderRole.equals(role) && packetStatus.equals(packet) && orderStatus.equals(order) && publicSellKey.equals(publicSell == null ? "" : publicSell.key()) && width == widthFor(message) && messageFontSize == SharedConfig.fontSize && fontScale == ApplicationLoader.applicationContext.getResources().getConfiguration().fontScale; }
    /**
     * True only for a mention-context group bot card, the one case where groupBotDraw is set and
     * hit-tested.
     */
    public boolean usesNativeBubble() { return groupBotMentionContext && groupBotDraw != null; }
}
