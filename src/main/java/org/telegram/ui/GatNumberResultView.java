/*
 * Builds a rounded card for one JSON result item, sizing every box and font by a scale factor
 * (screen width over 1125 in the short constructor). A "plain" item gets a title row with a badge,
 * then a scrollable grid of balls laid out in one of four ways: by camp label, by groups, as a
 * flat number list, or as centred empty text. It ends with a footer holding purchase text, an
 * optional copy control, a timestamp and optional paging buttons that report an offset through the
 * IntConsumer. Any other item shows either a remote image or tappable fallback text, then returns
 * before the footer is built. The static helpers copy, copyText, time and title read only their
 * arguments.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.Components.BackupImageView;

/**
 * A vertical LinearLayout whose children are mostly placed at absolute offsets inside
 * FrameLayouts; every size is given in design units and converted by dp(), which multiplies by
 * scale rather than by screen density.
 */
final class GatNumberResultView extends LinearLayout {
    /**
     * Design-unit-to-pixel multiplier used by dp() and by label() for text size; it is fixed at
     * construction.
     */
    private final float scale;
    /**
     * The width argument is multiplied by 3 and reduced by both side paddings to give contentWidth
     * in design units. For example, width 360 with no camp label gives 1080 - 76 = 1004.
     */
    GatNumberResultView(Context context, JSONObject item, float width, float scale, IntConsumer pager) {
        super(context);
        this.scale = scale;
        setOrientation(VERTICAL);
        setBackground(background(0xfff0f0f0, 35));
        // The camp object is optional; its label string is empty when the object is missing, and
        // whether the label is empty drives most of the paddings, heights and layout choices
        // below.
        final JSONObject camp = item.optJSONObject(StringDecoder._se_v1("").intern());
        String label = camp == null ? "" : camp.optString(StringDecoder._se_v1("").intern());
        // No label means 38-unit side padding plus a 4-unit bottom pad; with a label the side
        // padding is 29 and there is no bottom pad.
        int horizontal = label.isEmpty() ? 38 : 29;
        setPadding(dp(horizontal), 0, dp(horizontal), label.isEmpty() ? dp(4) : 0);
        int contentWidth = Math.round(width * 3f) - horizontal * 2;
        // Picks the branch: true builds the ball grid and footer, false builds the image or
        // fallback view and returns early.
        boolean plain = StringDecoder._se_v1("").intern().equals(item.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        if (plain) {
            TextView title = label(title(item), 40, true);
            title.setLetterSpacing(.1f);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER);
            FrameLayout titleRow = new FrameLayout(context);
            // Title row height is 66 with no label, 71 for one particular decoded label and 77 for
            // any other label.
            int titleHeight = label.isEmpty() ? 66 : StringDecoder._se_v1("").intern().equals(label) ? 71 : 77;
            // Clipping is off so the badge can draw past the row's right edge when its right
            // margin is -4 in the no-label case.
            titleRow.setClipChildren(false);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -1);
            titleParams.leftMargin = titleParams.rightMargin = dp(60);
            titleRow.addView(title, titleParams);
            addView(titleRow, new LayoutParams(-1, dp(titleHeight)));
            ImageView badge = new ImageView(context);
            badge.setTag(StringDecoder._se_v1("").intern());
            boolean gang = StringDecoder._se_v1("").intern().equals(item.optString(StringDecoder._se_v1("").intern()));
            badge.setContentDescription(gang ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            badge.setImageResource(gang ? R.drawable.im_number_market_gangcai_202609 : R.drawable.im_number_market_aocai_202609);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(label.isEmpty() ? 56 : 55), dp(label.isEmpty() ? 56 : 55), Gravity.RIGHT | Gravity.TOP);
            badgeParams.topMargin = dp(label.isEmpty() ? 4 : 14);
            badgeParams.rightMargin = dp(label.isEmpty() ? -4 : 0);
            titleRow.addView(badge, badgeParams);
            var zodiac = item.optJSONArray(StringDecoder._se_v1("").intern());
            var groups = item.optJSONArray(StringDecoder._se_v1("").intern());
            FrameLayout texts = new FrameLayout(context);
            // -1 is opaque white, giving a white inner card with a 24-unit corner radius behind
            // all balls.
            texts.setBackground(background(-1, 24));
            // Camp used for balls when the result has no camp of its own
            String defaultCamp = StringDecoder._se_v1("").intern();
            int ballWidth = defaultCamp.equals(label) ? 66 : StringDecoder._se_v1("").intern().equals(label) ? 61 : 63;
            int contentHeight;
            if (!label.isEmpty()) {
                // Read with a default of 2 and clamped so at least two balls are drawn per entry.
                int constellationCount = Math.max(2, item.optInt(StringDecoder._se_v1("").intern(), 2));
                int ballHeight = defaultCamp.equals(label) ? 77 : 65;
                int spacing = defaultCamp.equals(label) ? 72 : 68;
                // Width of one entry's horizontal run of balls. With the default camp and count 3
                // it is (3 - 1) * 72 + 66 = 210.
                int ballSpan = (constellationCount - 1) * spacing + ballWidth;
                // Number of entries that fit side by side, each given 20 units of gap. With
                // contentWidth 1022 and ballSpan 210 it is 1016 / 230 = 4.
                int columns = Math.max(1, (contentWidth - 6) / (ballSpan + 20));
                if (zodiac != null) for (int i = 0; i < zodiac.length(); i++) {
                    String[] chosen = zodiac.optString(i).split(StringDecoder._se_v1("").intern());
                    // Columns are spread evenly so the first starts at 13 and the last ends 13
                    // units from the right edge. With 4 columns, column 3 starts at 13 + 3 * 786 /
                    // 3 = 799 and ends at 1009 = 1022 - 13.
                    int left = 13 + (columns > 1 ? (i % columns) * (contentWidth - ballSpan - 26) / (columns - 1) : 0);
                    int top = 9 + i / columns * ballHeight;
                    // Each entry string is split on a decoded separator, and each part becomes a
                    // ball shifted right by spacing.
                    for (int j = 0; j < chosen.length; j++) put(texts, ball(chosen[j], label), ballWidth, ballWidth, left + j * spacing, top);
                }
                // Ceiling division for the row count, kept at least 1 so a missing or empty zodiac
                // array still reserves one row.
                int rows = Math.max(1, (((zodiac == null ? 0 : zodiac.length()) + columns - 1) / columns));
                // The grid never gets shorter than 254 units for the default camp or 281 for other
                // labels, however few rows there are.
                contentHeight = Math.max(defaultCamp.equals(label) ? 254 : 281, 20 + ballWidth + (rows - 1) * ballHeight);
            } else if (groups != null && groups.length() > 0) {
                int y = 16;
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.optJSONObject(i);
                    if (group == null) continue;
                    JSONArray numbers = group.optJSONArray(StringDecoder._se_v1("").intern());
                    int x = 16;
                    // Group number label occupies a 100-unit column on the left; balls start right
                    // after it.
                    TextView number = label(group.optInt(StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern(), 42, true);
                    number.setGravity(Gravity.CENTER_VERTICAL);
                    put(texts, number, 100, 70, x, y);
                    x += 100;
                    if (numbers != null) for (int j = 0; j < numbers.length(); j++) {
                        // When the next ball would run too close to the right edge, wrapping moves
                        // to a new line that stays indented past the number column.
                        if (x + 128 > contentWidth) {
                            x = 16 + 100;
                            y += 74;
                        }
                        put(texts, ball(numbers.optString(j), defaultCamp), 66, 66, x, y);
                        x += 74;
                    }
                    ImageView copy = new ImageView(context);
                    copy.setImageResource(R.drawable.im_assistant_message_footer_copy);
                    copy.setColorFilter(0xff000000);
                    copy.setPadding(dp(12), dp(18), dp(12), dp(12));
                    copy.setContentDescription(StringDecoder._se_v1("").intern() + group.optInt(StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern());
                    // The listener captures this group's array; if it is null, joined() returns an
                    // empty string and copy() then does nothing.
                    copy.setOnClickListener(ignored -> copy(context, joined(numbers)));
                    put(texts, copy, 62, 70, x + 4, y);
                    y += 74;
                }
                // y has already moved 74 units past the last line of the final group, so this adds
                // only an 8-unit bottom margin.
                contentHeight = 8 + y;
            } else {
                JSONArray numbers = item.optJSONArray(StringDecoder._se_v1("").intern());
                if (numbers != null && numbers.length() != 0) {
                    // Flat list columns use a 74-unit pitch. With contentWidth 1004 that is 974 /
                    // 74 = 13 balls per row.
                    int columns = Math.max(1, (contentWidth - 30) / 74);
                    for (int i = 0; i < numbers.length(); i++) put(texts, ball(numbers.optString(i), defaultCamp), 66, 66, 15 + i % columns * 74, 12 + i / columns * 74);
                    // Rows are found by ceiling division, plus 24 units of padding; 14 numbers in
                    // 13 columns give 24 + 2 * 74 = 172.
                    contentHeight = 24 + (numbers.length() + columns - 1) / columns * 74;
                } else {
                    TextView empty = label(StringDecoder._se_v1("").intern(), 34, false);
                    empty.setGravity(Gravity.CENTER);
                    put(texts, empty, contentWidth, 100, 0, 0);
                    contentHeight = 100;
                }
            }
            ScrollView scroller = new ScrollView(context);
            scroller.setFillViewport(false);
            // The content keeps its full height while the scroller is capped at 720 units, so
            // taller grids scroll instead of growing the card.
            scroller.addView(texts, new FrameLayout.LayoutParams(-1, dp(contentHeight)));
            addView(scroller, new LayoutParams(-1, dp(Math.min(720, contentHeight))));
        } else {
            String imageUrl = item.optString(StringDecoder._se_v1("").intern());
            if (!imageUrl.isEmpty()) {
                BackupImageView preview = new BackupImageView(context);
                preview.getImageReceiver().setAspectFit(true);
                preview.setImage(imageUrl, null, new ColorDrawable(-1));
                // Fixed 1200-unit image slot with aspect fit and a white placeholder while the
                // image loads.
                addView(preview, new LayoutParams(-1, dp(1200)));
            } else {
                TextView imageFallback = label(StringDecoder._se_v1("").intern() + item.optString(StringDecoder._se_v1("").intern()), 34, true);
                imageFallback.setPadding(dp(12), dp(20), dp(12), dp(20));
                // Tapping the fallback text opens a dialog titled from the item, with one entry
                // that copies a field and a dismiss button.
                imageFallback.setOnClickListener(ignored -> new AlertDialog.Builder(context).setTitle(item.optString(StringDecoder._se_v1("").intern())).setItems(new String[] {StringDecoder._se_v1("").intern()}, (dialog, which) -> copy(context, item.optString(StringDecoder._se_v1("").intern()))).setNegativeButton(StringDecoder._se_v1("").intern(), null).show());
                addView(imageFallback);
                TextView image = label(StringDecoder._se_v1("").intern(), 30, true);
                image.setGravity(Gravity.CENTER);
                image.setOnClickListener(ignored -> copy(context, item.optString(StringDecoder._se_v1("").intern())));
                addView(image, new LayoutParams(-1, dp(65)));
            }
            // Non-plain results have no footer or paging
            return;
        }
        // Footer height is 56 with no label, 67 or 61 for two particular decoded labels and 64 for
        // any other label.
        int footerHeight = label.isEmpty() ? 56 : StringDecoder._se_v1("").intern().equals(label) ? 67 : StringDecoder._se_v1("").intern().equals(label) ? 61 : 64;
        FrameLayout footer = new FrameLayout(context);
        addView(footer, new LayoutParams(-1, dp(footerHeight)));
        // Chooses between two decoded text templates wrapped around the same kind of integer
        // field, depending on whether a label exists.
        TextView purchase = label(label.isEmpty() ? StringDecoder._se_v1("").intern() + item.optInt(StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern() + item.optInt(StringDecoder._se_v1("").intern()) + StringDecoder._se_v1("").intern(), 30, false);
        purchase.setGravity(Gravity.CENTER_VERTICAL);
        put(footer, purchase, 180, footerHeight, label.isEmpty() ? 6 : 14, 0);
        if (!label.isEmpty()) {
            FrameLayout text = new FrameLayout(context);
            text.setContentDescription(StringDecoder._se_v1("").intern());
            // copyText() may return null, for example when there are too many combinations, and
            // copy() turns that into a long toast instead of copying.
            text.setOnClickListener(ignored -> copy(context, copyText(item)));
            ImageView icon = new ImageView(context);
            icon.setImageResource(R.drawable.im_assistant_message_footer_copy);
            icon.setColorFilter(0xff000000);
            put(text, icon, 28, 31, 0, (footerHeight - 31) / 2);
            TextView copy = label(StringDecoder._se_v1("").intern(), 30, true);
            copy.setGravity(Gravity.CENTER_VERTICAL);
            put(text, copy, 90, footerHeight, 34, 0);
            put(footer, text, 150, footerHeight, 353, 0);
        }
        TextView stamp = label(StringDecoder._se_v1("").intern() + time(item), 30, false);
        stamp.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // The timestamp box is 390 units wide and placed so its right edge meets contentWidth,
        // with right-aligned text.
        put(footer, stamp, 390, footerHeight, contentWidth - 390, 0);
        // A default of -1 means no next offset; a limit above 0 means an earlier page exists.
        int current = item.optInt(StringDecoder._se_v1("").intern(), -1);
        int limit = item.optInt(StringDecoder._se_v1("").intern());
        // Paging appears only when a callback was given and at least one direction is available;
        // otherwise the card ends at the footer.
        if (pager != null && (current >= 0 || limit > 0)) {
            LinearLayout paging = new LinearLayout(context);
            for (int direction : new int[] {-1, 1}) {
                TextView button = label(direction < 0 ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 32, false);
                button.setTextColor(0xff0045c5);
                button.setGravity(Gravity.CENTER);
                button.setEnabled(direction < 0 ? limit > 0 : current >= 0);
                button.setAlpha(button.isEnabled() ? 1f : .35f);
                // Previous asks for limit - 50, floored at 0 (limit 120 gives 70, limit 30 gives
                // 0); next asks for current unchanged.
                button.setOnClickListener(ignored -> pager.accept(direction < 0 ? Math.max(0, limit - 50) : current));
                // Zero width with weight 1 splits the row equally between the two buttons.
                paging.addView(button, new LayoutParams(0, dp(65), 1));
            }
            addView(paging);
        }
    }
    /**
     * Scale comes from screen width over 1125, so a 1080-pixel-wide screen gives 0.96 pixels per
     * design unit.
     */
    GatNumberResultView(Context context, JSONObject item, float width, IntConsumer pager) {
        this(context, item, width, context.getResources().getDisplayMetrics().widthPixels / 1125f, pager);
    }
    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * For one decoded camp the value becomes a zodiac icon whose ring colour cycles red, green,
     * blue by the value's position in a decoded string. A value that is not found gives -1, which
     * is clamped to 0 and picks red. Any other camp gives a numbered text ball whose ring comes
     * from drawColor for one camp and is grey for the rest.
     */
    private View ball(String value, String camp) {
        if (StringDecoder._se_v1("").intern().equals(camp)) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(GatNumberPickerActivity.zodiacResource(value));
            int index = Math.max(0, StringDecoder._se_v1("").intern().indexOf(value));
            icon.setBackgroundResource(new int[] {R.drawable.im_assistant_draw_ring_red, R.drawable.im_assistant_draw_ring_green, R.drawable.im_assistant_draw_ring_blue}[index % 3]);
            icon.setPadding(dp(10), dp(10), dp(10), dp(10));
            icon.setContentDescription(value);
            return icon;
        }
        TextView numberView = label(value, 36, true);
        numberView.setGravity(Gravity.CENTER);
        int color = StringDecoder._se_v1("").intern().equals(camp) ? GatAssistantConversation.drawColor(StringDecoder._se_v1("").intern(), value) : 0xff858585;
        // Only three exact ARGB colours map to coloured rings; any other colour, including the
        // grey default, gets the grey ring.
        numberView.setBackgroundResource(color == 0xffeb1822 ? R.drawable.im_assistant_draw_ring_red : color == 0xff2344f0 ? R.drawable.im_assistant_draw_ring_blue : color == 0xff19b139 ? R.drawable.im_assistant_draw_ring_green : R.drawable.im_assistant_draw_ring_gray);
        return numberView;
    }
    /**
     * Null shows a long toast, empty text is ignored, and otherwise a short toast is shown only
     * when the clipboard call reports success.
     */
    static void copy(Context context, String text) {
        if (text == null) {
            Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_LONG).show();
            return;
        }
        if (text.isEmpty()) return;
        if (AndroidUtilities.addToClipboard(text)) Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
    }
    /**
     * Two modes are chosen by an integer field. When it is 0 or less, each group becomes its
     * number, a separator and its space-joined numbers, with groups joined by a decoded separator
     * and empty groups skipped; if nothing was written, the top-level array is joined instead.
     * Otherwise every combination is listed, or null is returned.
     */
    static String copyText(JSONObject item) {
        if (item.optInt(StringDecoder._se_v1("").intern()) <= 0) {
            JSONArray groups = item.optJSONArray(StringDecoder._se_v1("").intern());
            StringBuilder builder = new StringBuilder();
            if (groups != null) for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                if (group == null) continue;
                String text = joined(group.optJSONArray(StringDecoder._se_v1("").intern()));
                if (text.isEmpty()) continue;
                if (builder.length() > 0) builder.append(StringDecoder._se_v1("").intern());
                builder.append(group.optInt(StringDecoder._se_v1("").intern())).append(StringDecoder._se_v1("").intern()).append(text);
            }
            return builder.length() > 0 ? builder.toString() : joined(item.optJSONArray(StringDecoder._se_v1("").intern()));
        }
        JSONArray source = item.optJSONArray(StringDecoder._se_v1("").intern());
        int size = item.optInt(StringDecoder._se_v1("").intern());
        // Combinations are built only for sizes 2 to 5 from a source of at most 49 entries that
        // holds at least size entries.
        if (source == null || size < 2 || size > 5 || source.length() < size || source.length() > 49) return null;
        // Lists every combination of size entries in order; gives up once the text grows too long
        int[] indexes = new int[size];
        for (int i = 0; i < size; i++) indexes[i] = i;
        StringBuilder builder = new StringBuilder();
        // The length is checked before each line is added, so the result can end a little past
        // 180000 characters. If the limit is crossed before all combinations are written, the
        // method returns null. C(49,5) is about 1.9 million lines, so that case always returns
        // null.
        while (builder.length() <= 180_000) {
            if (builder.length() > 0) builder.append('\n');
            for (int i = 0; i < size; i++) {
                if (i > 0) builder.append(' ');
                builder.append(source.optString(indexes[i]));
            }
            // Advances to the next combination in lexicographic order. It finds the rightmost
            // index below its maximum (source.length - size + position), increments it and resets
            // every later index to follow consecutively. With 5 entries and size 2, [2,4] becomes
            // [3,4], and from [3,4] pointer drops below 0, which ends the list.
            int pointer = size - 1;
            while (pointer >= 0 && indexes[pointer] == source.length() - size + pointer) pointer--;
            if (pointer < 0) return builder.toString();
            indexes[pointer]++;
            while (++pointer < size) indexes[pointer] = indexes[pointer - 1] + 1;
        }
        return null;
    }
    /**
     * Space-separated values; a null array gives an empty string.
     */
    private static String joined(JSONArray numbers) {
        StringBuilder builder = new StringBuilder();
        if (numbers != null) for (int i = 0; i < numbers.length(); i++) {
            if (i > 0) builder.append(' ');
            builder.append(numbers.optString(i));
        }
        return builder.toString();
    }
    /**
     * The height argument is a text size in design units turned into pixels; font padding is
     * removed so the text fits the fixed boxes it is placed in.
     */
    private TextView label(String text, float height, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * scale);
        view.setTextColor(0xff000000);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold());
        return view;
    }
    private int dp(float value) { return Math.round(value * scale); }
    /**
     * Places a child at an absolute position inside a FrameLayout using left and top margins,
     * converting all four values through dp().
     */
    private void put(FrameLayout parent, View child, int width, int height, int left, int top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(width), dp(height));
        params.leftMargin = dp(left);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }
    /**
     * The end time defaults to the start time and is read as seconds (times 1000 for Date); a
     * value of 0 or less gives an empty string. The decoded pattern is formatted with
     * Locale.CHINA.
     */
    static String time(JSONObject item) {
        long start = item.optLong(StringDecoder._se_v1("").intern());
        long rawEnd = item.optLong(StringDecoder._se_v1("").intern(), start);
        return rawEnd > 0 ? new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.CHINA).format(new Date(rawEnd * 1000)) : "";
    }
    /**
     * A stored title is returned as is. Without one, a missing camp label gives a decoded default
     * title. Otherwise a count of 2 to 5 picks one of four decoded words at index count - 2, and
     * any other count is written as digits; the suffix depends on which label is set.
     */
    static String title(JSONObject item) {
        String stored = item.optString(StringDecoder._se_v1("").intern());
        if (!stored.isEmpty()) return stored;
        JSONObject camp = item.optJSONObject(StringDecoder._se_v1("").intern());
        String label = camp == null ? "" : camp.optString(StringDecoder._se_v1("").intern());
        if (label.isEmpty()) return StringDecoder._se_v1("").intern();
        int count = item.optInt(StringDecoder._se_v1("").intern(), 2);
        String number = count >= 2 && count <= 5 ? new String[] {StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()}[count - 2] : String.valueOf(count);
        return StringDecoder._se_v1("").intern() + number + (StringDecoder._se_v1("").intern().equals(label) ? StringDecoder._se_v1("").intern() + number : StringDecoder._se_v1("").intern().equals(label) ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
    }
}
