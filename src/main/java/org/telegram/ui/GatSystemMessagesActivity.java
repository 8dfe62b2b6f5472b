/*
 * Shows a scrollable list of system messages under a hand-built header. Tapping a message opens it
 * in a modal card. When the server grants permission, the user can switch on a delete mode and
 * remove single messages. Any state change that affects the screen ends in rebuild, which throws
 * away the whole view tree and recreates it from the fields, so the fields alone decide what is
 * shown. Loading walks pages from the repository by chaining callbacks on a returned timestamp. A
 * generation counter drops late responses from an older load or a destroyed fragment. An injected
 * QA JSON object replaces network loading and deletion.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Fragment whose UI is rebuilt from scratch on each state change instead of being updated in
 * place.
 */
public class GatSystemMessagesActivity extends BaseFragment {
    /**
     * Reference width for all layout sizes. The scale factor is screen width divided by 375, so a
     * 411 dp screen gives about 1.096, and a 61 dp row becomes round(66.86) = 67 dp.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int TOP_BAR_HEIGHT_DP = 50;
    private static final int MESSAGE_ROW_HEIGHT_DP = 61;
    /**
     * Each request asks for 50 records. The page chain stops after page index 99, so one load
     * sends at most 100 requests.
     */
    private static final int PAGE_LIMIT = 50;
    private static final int MAX_PAGE_COUNT = 100;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    /**
     * Messages in arrival order across all pages. Cleared at the start of every load.
     */
    private final List<SystemMessageItem> messages = new ArrayList<>();
    /**
     * Ids already shown. Only positive ids are recorded, so records with id 0 are never
     * deduplicated.
     */
    private final Set<Long> messageIds = new HashSet<>();

    /**
     * When non-null, this data replaces all network loading and deletion.
     */
    private JSONObject qaMessages;
    private FrameLayout root;
    private LinearLayout list;
    private boolean canDelete;
    private boolean deleteMode;
    private boolean loading;
    private boolean loadFailed;
    private boolean deleting;
    private boolean detailVisible;
    private SystemMessageItem selectedMessage;
    /**
     * Incremented by each network load and by fragment destruction. Page callbacks compare it
     * against the value they captured and stop if it has moved on.
     */
    private int loadGeneration;
    /**
     * Stays 1 until createView measures the screen.
     */
    private float scaleFactor = 1f;

    @Override
    public View createView(Context context) {
        // The standard action bar is left out because buildHeader draws its own bar.
        actionBar.setAddToContainer(false);
        // Must run before the first rebuild, because every size and text size passes through
        // scaleDp or scaleFloat.
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        rebuild(context);
        loadAllMessages(context);
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public boolean onBackPressed(boolean canReplaceForActivity) {
        // With the detail card open, back closes the card instead of the fragment. Returning false
        // keeps the fragment open even when the card cannot be rebuilt.
        if (detailVisible) {
            if (canReplaceForActivity && root != null) {
                detailVisible = false;
                selectedMessage = null;
                rebuild(root.getContext());
            }
            return false;
        }
        return super.onBackPressed(canReplaceForActivity);
    }

    @Override
    public void onFragmentDestroy() {
        // Bumping the generation makes any page callback still in flight fail its check and return
        // without touching views.
        loadGeneration++;
        super.onFragmentDestroy();
    }

    /**
     * Must be called before createView, because loadAllMessages reads this field when the first
     * load starts.
     */
    public GatSystemMessagesActivity setMessagesForQa(JSONObject messages) {
        qaMessages = messages;
        return this;
    }

    /**
     * Re-adds views in z-order: header, then list, then overlay last, so the overlay draws on top
     * and takes touches.
     */
    private void rebuild(Context context) {
        root.removeAllViews();
        buildHeader(context);
        buildMessageList(context);
        if (detailVisible) {
            buildDetailOverlay(context);
        }
    }

    private void buildHeader(Context context) {
        int statusBarHeightDp = statusBarHeightDp();
        View statusColor = new View(context);
        statusColor.setBackgroundColor(Color.WHITE);
        // A white strip the height of the status bar, so the image bar starts just below it.
        root.addView(statusColor, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, statusBarHeightDp, Gravity.TOP | Gravity.LEFT));

        ImageView bar = image(context, R.drawable.im_main_top_bg, ImageView.ScaleType.FIT_XY);
        root.addView(bar, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.LEFT, 0, statusBarHeightDp, 0, 0));

        ImageView back = image(context, R.drawable.ic_gat_back_arrow, ImageView.ScaleType.CENTER);
        back.setContentDescription(StringDecoder._se_v1("").intern());
        back.setClickable(true);
        back.setOnClickListener(v -> finishFragment());
        root.addView(back, LayoutHelper.createFrame(52, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.LEFT, 2, statusBarHeightDp, 0, 0));

        TextView title = text(context, StringDecoder._se_v1("").intern(), 27, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(AndroidUtilities.dp(1.5f), AndroidUtilities.dp(1f), AndroidUtilities.dp(2f), 0xff24548d);
        root.addView(title, LayoutHelper.createFrame(240, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, statusBarHeightDp, 0, 0));
        ImageView publish = image(context, R.drawable.ic_ab_plus, ImageView.ScaleType.CENTER);
        publish.setOnClickListener(v -> presentFragment(new GatSystemMessagePublishActivity()));
        // With the delete button shown, the right margin of 60 is the delete button's 6 dp margin
        // plus its 54 dp width, which places the plus icon just to its left.
        root.addView(publish, LayoutHelper.createFrame(48, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.RIGHT, 0, statusBarHeightDp, canDelete ? 60 : 6, 0));

        if (canDelete) {
            TextView deleteButton = text(context, deleteMode ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15, Color.WHITE, true);
            deleteButton.setGravity(Gravity.CENTER);
            deleteButton.setOnClickListener(v -> {
                // Rebuilding lets the rows add or drop their delete buttons and switch between the
                // narrow and wide preview widths.
                deleteMode = !deleteMode;
                rebuild(context);
            });
            root.addView(deleteButton, LayoutHelper.createFrame(54, TOP_BAR_HEIGHT_DP, Gravity.TOP | Gravity.RIGHT, 0, statusBarHeightDp, 6, 0));
        }
    }

    private void buildMessageList(Context context) {
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        // The top margin puts the list directly under the status strip and the image bar.
        root.addView(scrollView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, contentTopDp(), 0, 0));

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        scrollView.addView(list, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // With no messages, a single placeholder row is shown. Its text checks loading first, then
        // loadFailed. Only the failed state is tappable, and tapping restarts the whole load.
        if (messages.isEmpty()) {
            TextView empty = text(context, loading ? StringDecoder._se_v1("").intern() : loadFailed ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 15, 0xff666666, true);
            empty.setGravity(Gravity.CENTER);
            if (loadFailed) {
                empty.setClickable(true);
                empty.setOnClickListener(v -> loadAllMessages(context));
            }
            list.addView(empty, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(scaleDp(150))));
            return;
        }

        // Only the first row gets the background with a top edge. Later rows use the variant
        // without one.
        for (int i = 0; i < messages.size(); i++) {
            final int index = i;
            list.addView(buildMessageRow(context, messages.get(index), index == 0), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(scaleDp(MESSAGE_ROW_HEIGHT_DP))));
        }
        // With some messages already shown, a footer shows either paging progress or a retry link
        // after a failure.
        if (loading) {
            TextView loadingText = text(context, StringDecoder._se_v1("").intern(), 12, 0xff777777, false);
            loadingText.setGravity(Gravity.CENTER);
            list.addView(loadingText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(scaleDp(42))));
        } else if (loadFailed) {
            TextView retry = text(context, StringDecoder._se_v1("").intern(), 12, 0xff777777, false);
            retry.setGravity(Gravity.CENTER);
            retry.setClickable(true);
            retry.setOnClickListener(v -> loadAllMessages(context));
            list.addView(retry, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(scaleDp(42))));
        }
    }

    private View buildMessageRow(Context context, SystemMessageItem item, boolean first) {
        FrameLayout row = new FrameLayout(context);
        row.setClickable(true);
        row.setContentDescription(StringDecoder._se_v1("").intern());
        // Selecting a row stores the item and rebuilds, and the rebuild then adds the detail
        // overlay.
        row.setOnClickListener(v -> {
            selectedMessage = item;
            detailVisible = true;
            rebuild(context);
        });

        row.addView(image(context, first ? R.drawable.im_chat_system_row_bg : R.drawable.im_chat_system_row_bg_no_top, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        row.addView(image(context, R.drawable.im_chat_system_bell, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(scaleDp(42), scaleDp(42), Gravity.LEFT | Gravity.TOP, scaleDp(13), scaleDp(7), 0, 0));

        TextView badge = text(context, StringDecoder._se_v1("").intern(), 9, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(round(0xffcf0000, 2, 0));
        row.addView(badge, LayoutHelper.createFrame(scaleDp(21), scaleDp(13), Gravity.LEFT | Gravity.TOP, scaleDp(52), scaleDp(5), 0, 0));

        // In delete mode, the preview background shrinks from 296 to 241 and the text from 285 to
        // 230. The 55 dp freed makes room for the 44 dp delete button at right margin 12.
        row.addView(image(context, R.drawable.im_chat_list_s1_037, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(scaleDp(canDelete && deleteMode ? 241 : 296), scaleDp(24), Gravity.LEFT | Gravity.TOP, scaleDp(67), scaleDp(17), 0, 0));
        // Line breaks are flattened so the single-line preview ellipsizes cleanly.
        TextView preview = text(context, preview(item.content), 13, 0xff000000, false);
        preview.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        preview.setSingleLine(true);
        preview.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(preview, LayoutHelper.createFrame(scaleDp(canDelete && deleteMode ? 230 : 285), scaleDp(24), Gravity.LEFT | Gravity.TOP, scaleDp(72), scaleDp(17), 0, 0));

        TextView time = text(context, StringDecoder._se_v1("").intern() + item.displayTime(), 10, 0xff000000, false);
        time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        time.setSingleLine(true);
        row.addView(time, LayoutHelper.createFrame(scaleDp(220), scaleDp(15), Gravity.RIGHT | Gravity.TOP, 0, scaleDp(42), scaleDp(12), 0));

        // The button appears only for positive ids, because the delete request sends the message
        // id.
        if (canDelete && deleteMode && item.messageId > 0) {
            TextView delete = text(context, StringDecoder._se_v1("").intern(), 12, 0xffff0000, true);
            delete.setGravity(Gravity.CENTER);
            delete.setBackground(round(Color.WHITE, 4, 0xffb6b6b6));
            delete.setOnClickListener(v -> confirmDelete(context, item));
            row.addView(delete, LayoutHelper.createFrame(scaleDp(44), scaleDp(24), Gravity.RIGHT | Gravity.TOP, 0, scaleDp(17), scaleDp(12), 0));
        }
        return row;
    }

    private void buildDetailOverlay(Context context) {
        View overlay = new View(context);
        overlay.setBackgroundColor(0x66ffffff);
        overlay.setClickable(true);
        // Tapping the dimmed area outside the card closes the detail.
        overlay.setOnClickListener(v -> closeDetail(context));
        root.addView(overlay, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(AndroidUtilities.dp(scaleDp(9)), 0, AndroidUtilities.dp(scaleDp(9)), AndroidUtilities.dp(scaleDp(10)));
        container.setBackground(round(0xff54a0ed, 8, 0));
        // Making the card clickable consumes taps inside it, so they do not reach the overlay
        // underneath and close it.
        container.setClickable(true);
        root.addView(container, LayoutHelper.createFrame(scaleDp(276), LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView title = text(context, StringDecoder._se_v1("").intern(), 20, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        container.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(scaleDp(50))));

        MaxHeightScrollView content = new MaxHeightScrollView(context);
        content.setFillViewport(false);
        content.setClipToPadding(false);
        content.setBackground(round(0xffffffff, 6, 0xffe2e2e2));
        content.setElevation(AndroidUtilities.dp(scaleDp(3)));
        // Caps the card's scroll area, so long messages scroll inside the card instead of growing
        // past the screen.
        content.setMaxHeight(resolveDetailMaxHeightDp());

        // A null selection shows a placeholder instead of failing. The text is selectable so it
        // can be copied.
        TextView body = text(context, selectedMessage == null ? StringDecoder._se_v1("").intern() : selectedMessage.content, 15, 0xff000000, false);
        body.setGravity(Gravity.LEFT | Gravity.TOP);
        body.setTextIsSelectable(true);
        body.setLineSpacing(AndroidUtilities.dp(scaleDp(3)), 1f);
        body.setMinHeight(AndroidUtilities.dp(scaleDp(68)));
        int padding = AndroidUtilities.dp(scaleDp(11));
        body.setPadding(padding, padding, padding, padding);
        content.addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        container.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void closeDetail(Context context) {
        detailVisible = false;
        selectedMessage = null;
        rebuild(context);
    }

    private void confirmDelete(Context context, SystemMessageItem item) {
        // Ignores taps when deleting is not allowed or while a delete request is still running.
        if (!canDelete || deleting) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(StringDecoder._se_v1("").intern());
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            // In QA mode the confirm button only shows a toast and sends nothing.
            if (qaMessages != null) {
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                return;
            }
            // Checked again because another delete may have started while this dialog was open.
            if (deleting) {
                return;
            }
            deleting = true;
            JSONObject params = new JSONObject();
            try {
                // JSONObject.put declares a checked exception. If it fails, the request goes out
                // without the id.
                params.put("", item.messageId);
            } catch (Exception ignored) {
            }
            protocolRepository.invokeBizRaw("", params, (ok, error, bizResponse) -> {
                // Cleared before the view check, so the flag cannot stay set after a late
                // callback.
                deleting = false;
                if (root == null || isFinished) {
                    return;
                }
                if (ok) {
                    // After a successful delete the whole list is reloaded from the first page,
                    // instead of the item being removed locally.
                    loadAllMessages(context);
                } else {
                    Toast.makeText(context, TextUtils.isEmpty(error) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                }
            });
        });
        showDialog(builder.create());
    }

    private void loadAllMessages(Context context) {
        // The QA path fills the list at once. It leaves the loading flags and the generation
        // alone, and no request is made.
        if (qaMessages != null) {
            messages.clear();
            messageIds.clear();
            canDelete = qaMessages.optBoolean(StringDecoder._se_v1("").intern());
            appendMessages(qaMessages.optJSONArray(StringDecoder._se_v1("").intern()));
            rebuild(context);
            return;
        }
        // A new generation makes pages from any earlier load in flight be ignored.
        final int generation = ++loadGeneration;
        messages.clear();
        messageIds.clear();
        loading = true;
        loadFailed = false;
        // The detail is closed because clearing the list drops the selected item.
        detailVisible = false;
        selectedMessage = null;
        rebuild(context);
        // An empty timestamp requests the first page. Page indices start at 0 for the cap check.
        loadMessagePage(context, "", 0, generation);
    }

    /**
     * Fetches one page, appends it, and then either calls itself for the next timestamp or ends
     * the load.
     */
    private void loadMessagePage(Context context, String timestamp, int pageIndex, int generation) {
        protocolRepository.getSystemMessages(timestamp, PAGE_LIMIT, (ok, error, response) -> {
            // Ignore responses that belong to a superseded load or a destroyed view.
            if (generation != loadGeneration || root == null) {
                return;
            }
            // Messages from earlier pages stay on screen. The retry footer or placeholder calls
            // loadAllMessages, which clears them and starts over.
            if (!ok || response == null) {
                loading = false;
                loadFailed = true;
                rebuild(context);
                Toast.makeText(context, TextUtils.isEmpty(error) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            // The permission is read from every page, so the last page received decides it. Delete
            // mode is switched off when the permission is missing.
            canDelete = response.optBoolean(StringDecoder._se_v1("").intern(), false);
            if (!canDelete) {
                deleteMode = false;
            }
            appendMessages(response.optJSONArray(StringDecoder._se_v1("").intern()));
            String nextTimestamp = response.optString(StringDecoder._se_v1("").intern(), "");
            // Paging continues only if the next timestamp is non-empty, differs from the current
            // one, and is under the cap. For example, at pageIndex 99, 100 < 100 fails, so the
            // 100th page ends the load.
            if (!TextUtils.isEmpty(nextTimestamp)
                    && !TextUtils.equals(nextTimestamp, timestamp)
                    && pageIndex + 1 < MAX_PAGE_COUNT) {
                // Rebuilding between pages shows partial results, with the loading footer under
                // them.
                rebuild(context);
                loadMessagePage(context, nextTimestamp, pageIndex + 1, generation);
                return;
            }
            loading = false;
            loadFailed = false;
            rebuild(context);
            // The read mark is sent once paging ends without a failure. Its result is not checked.
            protocolRepository.markSystemMessagesRead((readOk, readError, readResponse) -> {
            });
        });
    }

    /**
     * A null array is ignored and null entries are skipped.
     */
    private void appendMessages(JSONArray records) {
        if (records == null) {
            return;
        }
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            if (item == null) {
                continue;
            }
            long messageId = item.optLong(StringDecoder._se_v1("").intern(), 0L);
            // A positive id is added to the set before the content check. A record with an empty
            // body still claims its id, so a later duplicate is skipped as well.
            if (messageId > 0 && !messageIds.add(messageId)) {
                continue;
            }
            String title = item.optString(StringDecoder._se_v1("").intern(), "");
            // The body falls back to the title. A record with neither is not shown.
            String content = firstNonEmpty(item.optString(StringDecoder._se_v1("").intern(), ""), title);
            if (TextUtils.isEmpty(content)) {
                continue;
            }
            messages.add(new SystemMessageItem(messageId,
                    title,
                    content,
                    item.optString(StringDecoder._se_v1("").intern(), ""),
                    item.optLong(StringDecoder._se_v1("").intern(), 0L)));
        }
    }

    private String firstNonEmpty(String value, String fallback) {
        // Returns an empty string instead of null when the fallback is null.
        return TextUtils.isEmpty(value) ? (fallback == null ? "" : fallback) : value;
    }

    private String preview(String content) {
        // CR and LF become spaces one for one, so a CRLF pair turns into two spaces.
        return content == null ? "" : content.replace('\n', ' ').replace('\r', ' ');
    }

    private int statusBarHeightDp() {
        if (AndroidUtilities.statusBarHeight > 0 && AndroidUtilities.density > 0f) {
            // Converts the pixel height to dp, with a floor of 24. For example, 63 px at density
            // 2.625 gives 24 dp.
            return Math.max(24, Math.round(AndroidUtilities.statusBarHeight / AndroidUtilities.density));
        }
        // Used when the status bar height or the density is not yet known.
        return 38;
    }

    private int contentTopDp() {
        return statusBarHeightDp() + TOP_BAR_HEIGHT_DP;
    }

    private int resolveDetailMaxHeightDp() {
        float screenHeightDp = AndroidUtilities.displaySize.y / AndroidUtilities.density;
        if (screenHeightDp <= 0f) {
            screenHeightDp = 760f;
        }
        // Screen height minus 180, clamped to 220..420, then scaled. A 760 dp screen gives 580,
        // which is clamped to 420 and becomes 420 dp at scale 1.
        return scaleDp(Math.round(Math.min(420f, Math.max(220f, screenHeightDp - 180f))));
    }

    private void updateScaleFactor() {
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidthDp <= 0f) {
            // An unknown width falls back to the design width, which gives a factor of 1.
            screenWidthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = screenWidthDp / DESIGN_WIDTH_DP;
    }

    private int scaleDp(int value) {
        // Negative values pass through unscaled, so constants such as MATCH_PARENT (-1) and
        // WRAP_CONTENT (-2) keep their meaning.
        return value < 0 ? value : Math.round(value * scaleFactor);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    private ImageView image(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    private TextView text(Context context, String value, float sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        // Sizes are set in dip and scaled by width, so the text follows screen width and not the
        // user's font size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeSp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private GradientDrawable round(int color, float radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(AndroidUtilities.dp(scaleFloat(radiusDp)));
        // A stroke color of 0 means no border. The border width is at least 1 px even when scaling
        // rounds it down.
        if (strokeColor != 0) {
            drawable.setStroke(Math.max(1, AndroidUtilities.dp(scaleFloat(1))), strokeColor);
        }
        return drawable;
    }

    /**
     * One parsed record. The id is 0 when the server omits it.
     */
    private static class SystemMessageItem {
        final long messageId;
        final String title;
        final String content;
        final String time;
        final long publishedAt;

        SystemMessageItem(long messageId, String title, String content, String time, long publishedAt) {
            this.messageId = messageId;
            this.title = title;
            this.content = content;
            this.time = time;
            this.publishedAt = publishedAt;
        }

        String displayTime() {
            // publishedAt is read as seconds and multiplied by 1000 to get milliseconds. When it
            // is not positive, the raw time string is used, or a placeholder when that is empty.
            if (publishedAt > 0) {
                return new SimpleDateFormat(StringDecoder._se_v1("").intern(), Locale.CHINA).format(new Date(publishedAt * 1000L));
            }
            return TextUtils.isEmpty(time) ? StringDecoder._se_v1("").intern() : time;
        }
    }

    private static class MaxHeightScrollView extends ScrollView {
        private int maxHeightPx;

        MaxHeightScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // When a cap is set, the parent's height spec is replaced by AT_MOST the cap. The
            // content then wraps up to that height and scrolls beyond it.
            int adjustedHeightSpec = maxHeightPx > 0
                    ? MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
                    : heightMeasureSpec;
            super.onMeasure(widthMeasureSpec, adjustedHeightSpec);
        }

        /**
         * Converts dp to px. It must be called before measuring, and a value of 0 or less leaves
         * the height uncapped.
         */
        void setMaxHeight(int maxHeightDp) {
            maxHeightPx = AndroidUtilities.dp(maxHeightDp);
        }
    }
}
