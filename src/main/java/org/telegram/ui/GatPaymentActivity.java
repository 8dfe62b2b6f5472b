/*
 * Lists payment messages or bill records as rows in a scrolled column, choosing the server method
 * and its "type" parameter from the mode. createView builds a top bar with back and, outside bill
 * modes, a clear button that asks first, then draws any QA data and loads from the server unless
 * in QA. Load and clear tag their requests with a generation counter, so only the reply to the
 * latest one is applied, and a null list after destroy makes every callback stop. Rows and
 * exchange bills are drawn in that order. Tapping a row with an id opens its detail, and in bill
 * modes a long press deletes it after confirmation.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.LayoutHelper;

// Payment centre: modes 0-4 are the payment messages home and its record pages, modes 20-27 the bill list by kind (20 = all).
public class GatPaymentActivity extends BaseFragment {
    /**
     * Mode 0 loads the payment home; modes 1 to 4 load payment records with the mode as type.
     */
    private static final int MODE_HOME = 0;
    /**
     * Modes from this value up are bill lists whose type is the mode minus this value; for
     * example, mode 23 sends type 3.
     */
    private static final int MODE_BILLS = 20;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final int mode;
    /**
     * The main section, replaced whole by each successful load and filtered by each delete.
     */
    private JSONArray rows = new JSONArray();
    /**
     * Drawn after rows; only the QA setter fills it, and a successful clear empties it.
     */
    private JSONArray exchangeBills = new JSONArray();
    private boolean qaPreview;
    /**
     * Raised by each load and clear; a reply whose captured value no longer matches is dropped.
     */
    private int generation;
    /**
     * Null before createView and after destroy, and every callback checks it before touching the
     * views.
     */
    private LinearLayout list;

    public GatPaymentActivity() {
        this(MODE_HOME);
    }

    public GatPaymentActivity(int mode) {
        this.mode = mode;
    }

    public GatPaymentActivity setPaymentHomeForQa(JSONObject page) {
        qaPreview = true;
        // The page goes through the same unwrapping as a server reply, so QA data uses the reply's
        // shape.
        rows = rowsOf(page);
        return this;
    }

    public GatPaymentActivity setExchangeBillsForQa(JSONArray bills) {
        qaPreview = true;
        exchangeBills = bills;
        return this;
    }

    public GatPaymentActivity setBillRowsForQa(JSONArray bills) {
        qaPreview = true;
        rows = bills;
        return this;
    }

    // The record's time under the key: a text as given, or epoch seconds/milliseconds formatted; "" when absent.
    static String paymentRecordTime(JSONObject record, String key) {
        Object value = record == null ? null : record.opt(key);
        // A missing key, JSON null or a null record all give an empty text.
        String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
        // Only a string of 9 to 13 digits is taken as epoch time; anything else, such as a
        // preformatted date, is returned trimmed as it is.
        if (text.length() < 9 || text.length() > 13 || !TextUtils.isDigitsOnly(text)) {
            return text;
        }
        // Values below 100000000000 are taken as seconds and multiplied by 1000; for example,
        // "1700000000" has 10 digits and is scaled, while a 13-digit value is used as
        // milliseconds.
        long time = Long.parseLong(text);
        // The format uses a medium date and a short time with Locale.CHINA conventions, whatever
        // the device locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.CHINA)
                .format(new Date(time < 100000000000L ? time * 1000L : time));
    }

    // The reason a cancelled record gives, or "" when it gives none.
    static String cancellationReason(JSONObject record) {
        // The value is trimmed, so a reason made only of spaces counts as none and the normal
        // status is shown.
        return record.optString(StringDecoder._se_v1("").intern(), "").trim();
    }

    private boolean isBills() {
        return mode >= MODE_BILLS;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xfff1f1f1);

        FrameLayout topBar = new FrameLayout(context);
        topBar.setBackgroundColor(Color.WHITE);
        ImageView back = new ImageView(context);
        back.setImageResource(R.drawable.ic_gat_back_arrow);
        back.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        back.setOnClickListener(v -> finishFragment());
        topBar.addView(back, LayoutHelper.createFrame(48, 48, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // The clear button appears only in message modes, since clearing applies to payment
        // messages.
        if (!isBills()) {
            ImageView clear = new ImageView(context);
            clear.setImageResource(R.drawable.im_mall_dialog_close);
            clear.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // clearMessages runs only if the user presses OK in the dialog.
            clear.setOnClickListener(v -> confirm(this::clearMessages));
            topBar.addView(clear, LayoutHelper.createFrame(48, 48, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        }
        root.addView(topBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.TOP));

        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        // The 56 dp top margin matches the top bar height, so the list starts below the bar.
        root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 56, 0, 0));

        fragmentView = root;
        render();
        // QA data is drawn by the render above, and no request is made to replace it.
        if (!qaPreview) {
            load();
        }
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        list = null;
        super.onFragmentDestroy();
    }

    private void load() {
        JSONObject params = new JSONObject();
        String method;
        try {
            if (isBills()) {
                method = GatProtocolActions.GET_BILL_RECORDS;
                // Bill modes use the offset from MODE_BILLS as their type, so mode 20 sends type
                // 0.
                params.put("type", mode - MODE_BILLS);
            } else {
                // Record modes pass the mode itself as type, including 0 for the home.
                method = mode == MODE_HOME ? GatProtocolActions.GET_PAYMENT_HOME : GatProtocolActions.GET_PAYMENT_RECORDS;
                params.put("type", mode);
            }
        } catch (Exception e) {
            // If the params can't be built, no request is sent and the list keeps what it shows.
            return;
        }
        // The counter is raised before sending, so the callback can tell whether a newer load or
        // clear started meanwhile.
        int request = ++generation;
        protocolRepository.invokeBizRaw(method, params, (ok, error, data) -> {
            // A stale or post-destroy reply is ignored, without even an error toast.
            if (request != generation || list == null) {
                return;
            }
            if (!ok || data == null) {
                showError(error);
                return;
            }
            rows = rowsOf(data);
            render();
            // Messages are marked read only after the home loads successfully; that reply is
            // ignored.
            if (mode == MODE_HOME) {
                protocolRepository.invokeBizRaw(GatProtocolActions.MARK_PAYMENT_MESSAGES_READ, null, (readOk, readError, readData) -> {
                });
            }
        });
    }

    private void clearMessages() {
        // Clear shares the counter with load, so a load still pending when the clear starts is
        // discarded.
        int request = ++generation;
        protocolRepository.invokeBizRaw(GatProtocolActions.CLEAR_PAYMENT_MESSAGES, null, (ok, error, data) -> {
            if (request != generation || list == null) {
                return;
            }
            if (!ok) {
                showError(error);
                return;
            }
            // Both sections are emptied locally only after the server accepts the clear.
            rows = new JSONArray();
            exchangeBills = new JSONArray();
            render();
        });
    }

    // The bill is sent as listed, so the server finds it by its own fields.
    private void deleteBill(JSONObject bill, String recordId) {
        // The delete doesn't use the generation, so its reply filters whatever rows are shown when
        // it arrives.
        protocolRepository.invokeBizRaw(GatProtocolActions.DELETE_BILL_RECORD, bill, (ok, error, data) -> {
            if (list == null) {
                return;
            }
            if (!ok) {
                showError(error);
                return;
            }
            JSONArray kept = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // Every row with the deleted id is removed, including duplicates, and null entries
                // are dropped in the process.
                if (row != null && !recordId.equals(recordId(row))) {
                    kept.put(row);
                }
            }
            rows = kept;
            render();
        });
    }

    private void showError(String error) {
        AlertsCreator.showSimpleToast(this, GatUserMessage.forDisplay(error, ""));
    }

    private void confirm(Runnable action) {
        // Without an activity, no dialog is shown and the action never runs.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setPositiveButton(getParentActivity().getString(android.R.string.ok), (dialog, which) -> action.run());
        builder.setNegativeButton(getParentActivity().getString(android.R.string.cancel), null);
        showDialog(builder.create());
    }

    private static JSONArray rowsOf(JSONObject data) {
        // A reply carrying its list directly under the first key, or inside an object under that
        // key, is accepted.
        Object value = data == null ? null : data.opt(StringDecoder._se_v1("").intern());
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt(StringDecoder._se_v1("").intern());
        }
        // Any other shape, including a null reply, gives an empty list rather than an error.
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    private static String recordId(JSONObject row) {
        // Trimmed, and empty when absent, so callers treat a blank id as no id.
        return row.optString(StringDecoder._se_v1("").intern(), "").trim();
    }

    private void render() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        // Rows come first and exchange bills after; entries that are not objects are skipped.
        for (JSONArray section : new JSONArray[]{rows, exchangeBills}) {
            for (int i = 0; i < section.length(); i++) {
                JSONObject row = section.optJSONObject(i);
                if (row != null) {
                    // Each row is 64 dp high, with 8 dp above it.
                    list.addView(rowView(list.getContext(), row), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 64, 0, 8, 0, 0));
                }
            }
        }
    }

    private View rowView(Context context, JSONObject row) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);

        ImageView icon = new ImageView(context);
        icon.setImageResource(isBills() ? R.drawable.im_payment_wallet_icon : R.drawable.im_payment_transfer_icon);
        view.addView(icon, LayoutHelper.createLinear(36, 36));

        // The title is localized from two fields of the row.
        String title = GatPaymentMessageSummary.localizeTitle(row.optString(StringDecoder._se_v1("").intern()), row.optString(StringDecoder._se_v1("").intern()));
        String reason = cancellationReason(row);
        // A cancellation reason, when present, replaces the localized status on the right.
        String status = reason.isEmpty() ? GatPaymentMessageSummary.localizeStatus(title, row.optString(StringDecoder._se_v1("").intern())) : reason;
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(context, title, 15, 0xff000000));
        texts.addView(text(context, paymentRecordTime(row, StringDecoder._se_v1("").intern()), 12, 0xff888888));
        // The weight of 1 lets the title and time take the free width, while the amount column
        // wraps its content.
        view.addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 12, 0, 0, 0));

        LinearLayout amounts = new LinearLayout(context);
        amounts.setOrientation(LinearLayout.VERTICAL);
        amounts.setGravity(Gravity.RIGHT);
        amounts.addView(text(context, row.optString(StringDecoder._se_v1("").intern()), 15, 0xff000000));
        amounts.addView(text(context, status, 12, 0xff888888));
        view.addView(amounts, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        String recordId = recordId(row);
        // Rows without an id can't be opened, since the detail page needs the record id.
        if (!TextUtils.isEmpty(recordId)) {
            view.setOnClickListener(v -> presentFragment(new GatOrderDetailActivity(GatOrderDetailActivity.MODE_BILL_RECORD, recordId)));
        }
        // Long press to delete is offered only in bill modes and only for rows with an id.
        if (isBills() && !TextUtils.isEmpty(recordId)) {
            view.setOnLongClickListener(v -> {
                confirm(() -> deleteBill(row, recordId));
                return true;
            });
        }
        return view;
    }

    private static TextView text(Context context, String value, float size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        // With no unit given, the size is in sp, so it follows the user's font scale.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }
}
