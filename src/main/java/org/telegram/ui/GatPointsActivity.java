/*
 * Builds a points screen: a card with the point balance, a tabbed, paged record list, and a pop-up
 * panel that trades points for a flow balance kept in hundredths. Views sit at fixed coordinates
 * on a 375-wide design grid scaled by screen width, and render either rebuilds the tree from
 * fields or, with the panel open, refreshes its texts. GatNativeChat replies are filtered by
 * AccountReads, HistoryCursor and an exchange generation, so replies outliving a pause, user
 * switch or newer request are dropped. A stored exchange intent is resent as a recovery request on
 * resume and after summary replies. QA mode, set before createView, seeds fixed data and sends
 * nothing.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatPointsActivity extends BaseFragment {
    /**
     * Height of the scrollable content in design units, scaled like every other coordinate, so on
     * a screen about 411 dp wide it becomes about 891.
     */
    private static final int CONTENT_HEIGHT_DP = 812;
    /**
     * Reference width of the layout; updateScaleFactor divides the real screen width in dp by it,
     * so every design coordinate and text size grows or shrinks in proportion.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Entry modes for setInitialModeForQa; they only pick the starting tab and whether the
     * exchange panel opens, and any value other than the exchange, consume and flow-exchange modes
     * lands on the sign tab.
     */
    public static final int MODE_QA_ALL = 0;
    public static final int MODE_QA_SIGN = 1;
    public static final int MODE_QA_EXCHANGE = 2;
    public static final int MODE_QA_CONSUME = 3;
    public static final int MODE_QA_FLOW_EXCHANGE = 4;
    static final String PREF_PENDING_EXCHANGE_OPERATION = "";
    static final String PREF_PENDING_EXCHANGE_AMOUNT = "";
    static final String PREF_PENDING_EXCHANGE_RATIO = "";
    /**
     * The top bar is drawn below a plain white strip of this height, and the bar image and title
     * are offset down by it.
     */
    private static final int STATUS_OFFSET_DP = 38;
    private static final int TOP_BAR_HEIGHT_DP = 55;
    private static final String TYPE_SIGN = "";
    private static final String TYPE_EXCHANGE = "";
    private static final String TYPE_CONSUME = "";
    /**
     * Tab ids stored in selectedTab; currentTabType maps them to the record type sent with page
     * requests, and pointerLeft maps them to the pointer position.
     */
    private static final int TAB_SIGN = 1;
    private static final int TAB_EXCHANGE = 2;
    private static final int TAB_CONSUME = 3;

    /**
     * Set only by setInitialModeForQa; when true no request is sent, data comes from
     * seedDefaultRows, and tab switches only re-render.
     */
    private boolean qaMode;
    /**
     * Starts on the sign tab; it changes on tab taps, in QA setup, and when a completed exchange
     * jumps to the exchange tab.
     */
    private int selectedTab = TAB_SIGN;
    /**
     * Screen width divided by the design width, set in createView; it stays 1 until then.
     */
    private float scaleFactor = 1f;
    /**
     * Root of the hand-laid tree inside the outer scroll view; render does nothing while it is
     * null, and it is refilled in place rather than replaced.
     */
    private FrameLayout content;
    /**
     * Views kept from the last full build so render can update the open exchange panel without
     * rebuilding it and losing the typed input.
     */
    private TextView pointsValueView;
    private TextView flowAmountView;
    private TextView exchangeRuleView;
    private TextView exchangeConfirmView;
    /**
     * Non-null only while the exchange panel of the current tree exists; render clears it before a
     * full rebuild.
     */
    private EditText exchangeInput;
    /**
     * Viewport of the current rows list; the scroll listener and the posted scroll restore compare
     * against it so viewports from earlier builds stop acting.
     */
    private ScrollView recordsViewport;
    /**
     * Last scroll position of the rows list, carried across rebuilds and reset to the top whenever
     * the list restarts from its first page.
     */
    private int recordsScrollY;
    private boolean showExchangePanel;
    /**
     * True while a summary request is in flight; flowAmountText shows a loading text for it, and
     * onPause turns it into a reload on resume.
     */
    private boolean loadingData;
    /**
     * Set when a summary load is asked for while paused or is cut short by a pause; onResume
     * reloads and loadPointsSummary clears it.
     */
    private boolean summaryOnResume;
    /**
     * Tells onResume to re-request the same page that a pause cut short.
     */
    private boolean recordsRetryOnResume;
    /**
     * Tells onResume to restart the list from its first page.
     */
    private boolean recordsReloadOnResume;
    /**
     * True from sending an exchange until its reply, its timeout or a pause; it blocks new
     * submissions and pending-intent recovery.
     */
    private boolean submittingExchange;
    /**
     * Set once the fragment is destroyed, so no stored exchange is resumed and exchange replies
     * are ignored.
     */
    private boolean exchangeDestroyed;
    /**
     * Bumped on every exchange send, handled reply, timeout, pause and destroy; a callback or
     * timeout acts only if the value it captured is still current. Example: a send captures 5, the
     * 25 s timeout makes it 6, so a reply arriving afterwards no longer drives the screen.
     */
    private int exchangeGeneration;
    /**
     * Timeout of the latest exchange request, cancelled when its reply is handled or the screen
     * pauses or is destroyed.
     */
    private Runnable exchangeTimeout;
    /**
     * Set when a page request fails, so an empty list shows the footer with its failure text
     * instead of the empty-state text.
     */
    private boolean recordsFailed;
    private int currentPoints;
    /**
     * Flow balance in hundredths; flowAmountText splits it into whole units and remainder, and
     * flowLoaded tells whether it has come from a reply yet.
     */
    private long currentFlowCents;
    private boolean flowLoaded;
    /**
     * Copy of the stored pending exchange, refreshed by restorePendingExchange; a non-empty
     * operation id blocks new exchanges, record clearing and deletion.
     */
    private String pendingExchangeOperationId = "";
    /**
     * Amount of the stored exchange, 0 when none and -1 after a failed load; submitExchange
     * compares it with the typed amount.
     */
    private int pendingExchangeAmount;
    private JSONObject pendingExchangeIntent;
    /**
     * Exchange rules (enabled flag, minimum, ratio, rule text) taken from summary, page and
     * exchange replies.
     */
    private final GatRewardRules rewardRules = new GatRewardRules();
    /**
     * Paging state of the record list; it begins on a default type, and loadPointsRecords resets
     * it to the current tab's type.
     */
    private final HistoryCursor recordPages =
        new HistoryCursor(StringDecoder._se_v1("").intern());
    /**
     * Shared staleness filter for summary reads, page reads, posted view work and modals; onPause
     * pauses it and onResume resumes it.
     */
    private final AccountReads accountReads = new AccountReads();
    /**
     * Most recent summary read; a summary reply is handled only while it is still this object.
     */
    private AccountReads.Read summaryRead;
    /**
     * Helper for the clear-all dialog; it can flag a refresh that onResume picks up.
     */
    private final GatRecordClearController recordClearController =
        new GatRecordClearController(this);
    /**
     * All loaded rows for the cursor's type; rowsForCurrentTab filters them again by the selected
     * tab.
     */
    private final ArrayList<RecordRow> recordRows = new ArrayList<>();

    /**
     * Content is created before prepareInitialData and render because render returns early while
     * content is null; the loads follow the first render so their loading state is drawn into a
     * built tree.
     */
    @Override
    public View createView(Context context) {
        // The fragment draws its own top bar, so the shared action bar is kept out of the
        // container.
        actionBar.setAddToContainer(false);
        // Must run before any scaleDp call, including the content height below.
        updateScaleFactor();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);

        ScrollView scrollView = new ScrollView(context);
        // The content has a fixed scaled height, so the viewport is not stretched to the screen.
        scrollView.setFillViewport(false);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        content = new FrameLayout(context);
        scrollView.addView(content, LayoutHelper.createScroll(ViewGroup.LayoutParams.MATCH_PARENT, scaleDp(CONTENT_HEIGHT_DP), Gravity.TOP));

        prepareInitialData();
        render(context);
        // QA mode keeps the seeded data and sends nothing.
        if (!qaMode) {
            loadPointsSummary(context);
            loadPointsRecords(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Must be called before createView, since prepareInitialData and every load read qaMode; it
     * returns this so it can be chained onto the constructor. The panel flag is cleared first so
     * only the flow-exchange mode opens it.
     */
    public GatPointsActivity setInitialModeForQa(int mode) {
        qaMode = true;
        showExchangePanel = false;
        switch (mode) {
            case MODE_QA_EXCHANGE:
                selectedTab = TAB_EXCHANGE;
                break;
            case MODE_QA_CONSUME:
                selectedTab = TAB_CONSUME;
                break;
            case MODE_QA_FLOW_EXCHANGE:
                selectedTab = TAB_SIGN;
                showExchangePanel = true;
                break;
            case MODE_QA_SIGN:
            case MODE_QA_ALL:
            default:
                selectedTab = TAB_SIGN;
                break;
        }
        return this;
    }

    /**
     * QA seeds 1200 points, 300000 hundredths (3000 whole units and 0) and ten fixed rows.
     * Otherwise the screen starts from zero with flow marked unloaded, and reads any stored
     * pending exchange so the guards against new exchanges hold before the first reply.
     */
    private void prepareInitialData() {
        if (qaMode) {
            currentPoints = 1200;
            currentFlowCents = 300000L;
            flowLoaded = true;
            loadingData = false;
            seedDefaultRows();
            return;
        }
        currentPoints = 0;
        currentFlowCents = 0;
        flowLoaded = false;
        loadingData = false;
        recordRows.clear();
        restorePendingExchange();
    }

    /**
     * Loads balance and rules. While paused the load is only remembered for onResume. If a load is
     * already running and its read is still the newest for this user, it just re-renders instead
     * of sending a duplicate. Otherwise a new read begins and flowLoaded is cleared, so the panel
     * shows the loading text until the reply.
     */
    private void loadPointsSummary(Context context) {
        if (!accountReads.active()) {
            summaryOnResume = true;
            return;
        }
        summaryOnResume = false;
        if (loadingData
            && accountReads.balanceCurrent(
                summaryRead, getUserConfig().getClientUserId())) {
            render(context); return;
        }
        loadingData = true;
        flowLoaded = false;
        final AccountReads.Read read = summaryRead = accountReads.begin(
            getUserConfig().getClientUserId());
        render(context);
        // The reply is dropped if a newer summary read replaced this one or a pause or user change
        // made it stale; accept also refuses balances older than the newest applied read or
        // exchange, and an error shows only for a reply that is still the newest.
        GatNativeChat.request(this, "", null, (ok, error, result) -> {
            if (summaryRead != read
                || !accountReads.current(
                    read, getUserConfig().getClientUserId())) return;
            loadingData = false;
            if (ok && result != null) {
                if (accountReads.accept(
                    read, getUserConfig().getClientUserId())) {
                    applyPointsData(result);
                }
            } else if (!ok && !TextUtils.isEmpty(error)
                && accountReads.balanceCurrent(
                    read, getUserConfig().getClientUserId())) {
                showModal("", GatUserMessage.forDisplay(
                    error, ""));
            }
            if (content != null) render(context);
            // Every non-stale summary reply, success or failure, is also a chance to resend a
            // stored exchange.
            resolvePendingExchange(context);
        });
    }

    /**
     * Points default to the current value. Flow prefers the hundredths field; without it the
     * whole-unit field is multiplied by 100, so 30 becomes 3000. Rules are applied from the same
     * object.
     */
    private void applyPointsData(JSONObject result) {
        currentPoints = result.optInt(StringDecoder._se_v1("").intern(), currentPoints);
        long fallbackCents = result.optLong(StringDecoder._se_v1("").intern(), currentFlowCents / 100L) * 100L;
        currentFlowCents = result.optLong(StringDecoder._se_v1("").intern(), fallbackCents);
        flowLoaded = true;
        rewardRules.apply(result);
    }

    /**
     * Restarts the record list at its first page for the current tab; while paused only the reload
     * flag is set. Rows are cleared at once only when the type changes, so for the same type the
     * old rows stay visible until the first page replaces them.
     */
    private void loadPointsRecords(Context context) {
        if (!accountReads.active()) {
            recordsReloadOnResume = true; return;
        }
        recordsRetryOnResume = recordsReloadOnResume = false;
        // An empty tab type falls back to a default, so the cursor and the request always carry a
        // type.
        String type = TextUtils.isEmpty(currentTabType()) ? StringDecoder._se_v1("").intern() : currentTabType();
        if (!type.equals(recordPages.type())) {
            recordRows.clear();
        }
        // reset bumps the cursor generation, so any page still in flight for the old state is
        // ignored.
        recordPages.reset(type);
        recordsFailed = false;
        recordsScrollY = 0;
        requestPointsPage(context);
    }

    /**
     * Requests the cursor's next page of 20 rows from the stored offset. begin returns null while
     * a page is in flight or after the last page, which turns repeated footer taps into no-ops.
     */
    private void requestPointsPage(Context context) {
        if (qaMode || !accountReads.active()) return;
        final HistoryCursor.Page page = recordPages.begin();
        if (page == null) return;
        // Page reads share the account filter, so a pause or user switch also drops page replies.
        final AccountReads.Read read =
            accountReads.begin(getUserConfig().getClientUserId());
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), page.type);
            params.put(StringDecoder._se_v1("").intern(), page.offset);
            params.put(StringDecoder._se_v1("").intern(), 20);
        } catch (Exception e) {
            // Finishing as failed clears the cursor's loading flag so the page can be tried again.
            recordPages.finish(page, false, null);
            recordsFailed = true;
            render(context);
            return;
        }
        recordsFailed = false;
        // Render now so the footer or empty state shows the loading text.
        render(context);
        GatNativeChat.request(this, StringDecoder._se_v1("").intern(), params, (ok, error, result) -> {
            if (!accountReads.current(
                    read, getUserConfig().getClientUserId())
                || !recordPages.current(page)) {
                return;
            }
            JSONArray list = result == null ? null : result.optJSONArray(
                StringDecoder._se_v1("").intern());
            // A reply counts only if it succeeded, has a list, echoes the requested type and
            // carries its next offset as a string; finish then also checks that the offset moves
            // forward.
            boolean valid = ok && list != null
                && page.type.equals(result.optString(StringDecoder._se_v1("").intern()))
                && result.opt(StringDecoder._se_v1("").intern()) instanceof String;
            // On success the reply's balance fields are applied if still newest, and rows replace
            // the list for the first page or are appended for later ones. On failure the offset is
            // kept, so a footer tap retries the same page.
            if (recordPages.finish(
                page, valid,
                valid ? result.optString(StringDecoder._se_v1("").intern()) : null)) {
                if (accountReads.accept(
                    read, getUserConfig().getClientUserId())) {
                    applyPointsData(result);
                }
                applyPointRows(
                    list, page.offset.isEmpty());
            } else {
                recordsFailed = true;
                showModal(StringDecoder._se_v1("").intern(), GatUserMessage.forDisplay(
                    error, StringDecoder._se_v1("").intern()));
            }
            if (content != null) render(context);
        });
    }

    /**
     * Reloads the stored intent and, unless in QA, destroyed, already sending or with nothing
     * stored, resends it as a recovery request.
     */
    private void resolvePendingExchange(Context context) {
        restorePendingExchange();
        if (qaMode || exchangeDestroyed || submittingExchange
            || pendingExchangeIntent == null) return;
        requestExchange(context, pendingExchangeIntent, true);
    }

    /**
     * Refreshes the pending-exchange copies from GatCommerceIntent for this account and user; no
     * intent gives an empty id and amount 0, and any exception drops the intent and sets the
     * amount to -1.
     */
    private void restorePendingExchange() {
        if (qaMode) return;
        try {
            pendingExchangeIntent =
                GatCommerceIntent.loadPoints(currentAccount, getUserConfig().getClientUserId());
            pendingExchangeOperationId = pendingExchangeIntent == null
                ? "" : pendingExchangeIntent.optString(StringDecoder._se_v1("").intern());
            pendingExchangeAmount = pendingExchangeIntent == null
                ? 0 : pendingExchangeIntent.optInt(StringDecoder._se_v1("").intern());
        } catch (Exception e) {
            pendingExchangeIntent = null;
            pendingExchangeOperationId = StringDecoder._se_v1("").intern();
            pendingExchangeAmount = -1;
        }
    }

    /**
     * Adds a page of rows. The identity set starts from rows already kept, so a record repeated
     * within the page or across pages is added once. Items missing a title, time or value are
     * skipped, the record id falls back to the id field, and rows with an empty id are never
     * deduplicated.
     */
    private void applyPointRows(
        JSONArray array, boolean replace) {
        if (replace) recordRows.clear();
        HashSet<String> identities = new HashSet<>();
        for (RecordRow row : recordRows) {
            if (!TextUtils.isEmpty(row.recordId)) {
                identities.add(row.recordId);
            }
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString(StringDecoder._se_v1("").intern(), "");
            String recordId = item.optString(StringDecoder._se_v1("").intern(), id);
            String type = item.optString(StringDecoder._se_v1("").intern(), "");
            String title = item.optString(StringDecoder._se_v1("").intern(), "");
            String time = item.optString(StringDecoder._se_v1("").intern(), "");
            String value = item.optString(StringDecoder._se_v1("").intern(), "");
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(time)
                || TextUtils.isEmpty(value)) {
                continue;
            }
            if (TextUtils.isEmpty(recordId)
                || identities.add(recordId)) {
                recordRows.add(new RecordRow(
                    recordId, type, title, time, value));
            }
        }
    }

    /**
     * Paused or unbuilt screens are not drawn.
     */
    private void render(Context context) {
        if (!accountReads.active() || content == null) return;
        // While the panel's input is attached, only the balance and the panel texts are refreshed,
        // keeping the typed number and focus; the record list stays as last built.
        if (showExchangePanel && exchangeInput != null
            && exchangeInput.getParent() != null) {
            pointsValueView.setText(String.valueOf(currentPoints));
            flowAmountView.setText(flowAmountText());
            exchangeRuleView.setText(exchangeRuleText());
            exchangeConfirmView.setText(submittingExchange ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            exchangeConfirmView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(submittingExchange ? 13f : 18f));
            return;
        }
        // References into the old tree are dropped before it is removed, so the old viewport's
        // callbacks see a different object and stop acting.
        exchangeInput = null;
        recordsViewport = null;
        content.removeAllViews();
        content.setBackgroundColor(0xffffffff);

        // Build order is draw order: later views overlap earlier ones, so the exchange panel and
        // its dismiss areas go last to cover the rest.
        buildTopBar(context);
        buildPointsCard(context);
        buildRecordPanel(context);
        if (showExchangePanel) {
            buildExchangePanel(context);
        }
    }

    /**
     * The white strip fills the status area, then the bar image, back arrow and shadowed title sit
     * below it; the title spans the full bar width so centering places it mid-screen.
     */
    private void buildTopBar(Context context) {
        View statusFill = new View(context);
        statusFill.setBackgroundColor(0xffffffff);
        addView(content, statusFill, DESIGN_WIDTH_DP, STATUS_OFFSET_DP, 0, 0);
        addImage(content, context, R.drawable.im_points_top_bar, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP, ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(content, context, R.drawable.im_points_back_arrow, 16, 21, 20, 55, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(view -> finishFragment());

        TextView title = text(context, StringDecoder._se_v1("").intern(), 22, 0xffffffff, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(scaledPixels(2), 0, scaledPixels(1), 0x99000000);
        addView(content, title, DESIGN_WIDTH_DP, TOP_BAR_HEIGHT_DP, 0, STATUS_OFFSET_DP);
    }

    /**
     * Card art, label and balance are stacked at fixed design coordinates. The flow button opens
     * or closes the panel: opening outside QA reloads the summary, which renders, while closing
     * only renders. The open state reuses the selected-tab background with white text.
     */
    private void buildPointsCard(Context context) {
        addImage(content, context, R.drawable.im_points_header_bg, 358, 158, 9, 97, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_points_card_art, 243, 115, 66, 109, ImageView.ScaleType.FIT_XY);

        TextView pointsText = text(context, StringDecoder._se_v1("").intern(), 17, 0xffffffff, true);
        pointsText.setGravity(Gravity.CENTER);
        pointsText.setShadowLayer(scaledPixels(2), 0, scaledPixels(1), 0x99000000);
        addView(content, pointsText, 160, 30, 108, 123);

        FrameLayout pointsValueBox = new FrameLayout(context);
        addView(content, pointsValueBox, 57, 18, 159, 159);
        ImageView pointsValueBg = cutImage(context, R.drawable.im_points_score_bg, ImageView.ScaleType.FIT_XY);
        pointsValueBox.addView(pointsValueBg, LayoutHelper.createFrame(-1, -1));
        pointsValueView = text(context, String.valueOf(currentPoints), 13, Color.BLACK, true);
        pointsValueView.setGravity(Gravity.CENTER);
        pointsValueBox.addView(pointsValueView, LayoutHelper.createFrame(-1, -1));

        FrameLayout flowButton = imageButton(context, showExchangePanel ? R.drawable.im_points_tab_selected_bg : R.drawable.im_points_flow_button_bg, 67, 19, 289, 230, view -> {
            showExchangePanel = !showExchangePanel;
            if (showExchangePanel && !qaMode) {
                loadPointsSummary(context);
            } else {
                render(context);
            }
        });
        TextView flowText = text(context, StringDecoder._se_v1("").intern(), 12, showExchangePanel ? 0xffffffff : 0xff0036b8, true);
        flowText.setGravity(Gravity.CENTER_VERTICAL);
        flowText.setSingleLine();
        flowText.setTextScaleX(0.86f);
        // The label box is 56 wide at left 3 inside the 67-wide button, leaving room for the
        // arrow, which is a 14x12 down arrow when open and a 13x15 right arrow when closed.
        flowButton.addView(flowText, LayoutHelper.createFrame(scaleDp(56), -1, Gravity.LEFT | Gravity.TOP, scaleDp(3), 0, 0, 0));
        int narrow = showExchangePanel ? R.drawable.im_points_flow_arrow_down : R.drawable.im_points_flow_arrow_right;
        int narrowWidth = showExchangePanel ? 14 : 13;
        int narrowHeight = showExchangePanel ? 12 : 15;
        ImageView arrow = cutImage(context, narrow, ImageView.ScaleType.FIT_CENTER);
        flowButton.addView(arrow, LayoutHelper.createFrame(scaleDp(narrowWidth), scaleDp(narrowHeight), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, scaleDp(4), 0));
    }

    /**
     * The panel background starts at y 263, the tabs 14 below it and the clipped rows box at y
     * 316; the pointer and clear button are added after the box so they draw above it.
     */
    private void buildRecordPanel(Context context) {
        addImage(content, context, R.drawable.im_points_panel_bg, 356, 458, 10, 263, ImageView.ScaleType.FIT_XY);
        buildTabs(context, 263);
        FrameLayout rowsBox = new FrameLayout(context);
        rowsBox.setClipChildren(true);
        rowsBox.setClipToPadding(true);
        addView(content, rowsBox, 331, 395, 22, 316);
        addImage(rowsBox, context, R.drawable.im_points_list_bg, 331, 395, 0, 0, ImageView.ScaleType.FIT_XY);
        addImage(content, context, R.drawable.im_points_tab_pointer, 11, 9, pointerLeft(), 307, ImageView.ScaleType.FIT_CENTER);
        buildClearButton(context, 308);
        buildRowsViewport(context, rowsBox);
    }

    /**
     * The trash icon is 12 wide at left 4, so the label is indented 16 to start after it; tapping
     * the button goes through clearRecords.
     */
    private void buildClearButton(Context context, int topY) {
        FrameLayout clearButton = imageButton(context, R.drawable.im_points_clear_bg, 58, 22, 294, topY, view -> clearRecords(context));
        ImageView trash = cutImage(context, R.drawable.im_points_trash_icon, ImageView.ScaleType.FIT_CENTER);
        clearButton.addView(trash, LayoutHelper.createFrame(scaleDp(12), scaleDp(13), Gravity.LEFT | Gravity.CENTER_VERTICAL, scaleDp(4), 0, 0, 0));
        TextView clearText = text(context, StringDecoder._se_v1("").intern(), 10, Color.BLACK, true);
        clearText.setGravity(Gravity.CENTER_VERTICAL);
        clearText.setSingleLine();
        clearText.setTextScaleX(0.96f);
        clearButton.addView(clearText, LayoutHelper.createFrame(-1, -1, Gravity.LEFT | Gravity.TOP, scaleDp(16), 0, 0, 0));
    }

    /**
     * Tabs are 62 wide at left 55, 157 and 259, 102 apart, and 14 below the given top.
     */
    private void buildTabs(Context context, int topY) {
        addTab(context, StringDecoder._se_v1("").intern(), TAB_SIGN, 55, topY + 14);
        addTab(context, StringDecoder._se_v1("").intern(), TAB_EXCHANGE, 157, topY + 14);
        addTab(context, StringDecoder._se_v1("").intern(), TAB_CONSUME, 259, topY + 14);
    }

    /**
     * Tapping a tab closes the panel and, outside QA, reloads records for the new type, which
     * re-renders through requestPointsPage; in QA the local rows are only filtered again.
     */
    private void addTab(Context context, String label, int tabIndex, int left, int top) {
        boolean selected = selectedTab == tabIndex;
        FrameLayout tab = imageButton(context, selected ? R.drawable.im_points_tab_selected_bg : R.drawable.im_points_tab_bg, 62, 29, left, top, view -> {
            selectedTab = tabIndex;
            showExchangePanel = false;
            if (qaMode) {
                render(context);
            } else {
                loadPointsRecords(context);
            }
        });
        TextView text = text(context, label, 14, selected ? 0xffffffff : 0xff0036b8, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine();
        text.setTextScaleX(0.94f);
        tab.addView(text, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * Always attaches to content at scaled design coordinates, with the image stretched under any
     * children added later.
     */
    private FrameLayout imageButton(Context context, int imageRes, int width, int height, int left, int top, View.OnClickListener listener) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(listener);
        addView(content, button, width, height, left, top);
        ImageView image = cutImage(context, imageRes, ImageView.ScaleType.FIT_XY);
        button.addView(image, LayoutHelper.createFrame(-1, -1));
        return button;
    }

    /**
     * Builds the scrolling list inside rowsBox from the current tab's rows and restores the saved
     * scroll offset after layout.
     */
    private void buildRowsViewport(Context context, FrameLayout rowsBox) {
        ArrayList<RecordRow> rows = rowsForCurrentTab();
        ScrollView viewport = new ScrollView(context);
        viewport.setFillViewport(true);
        viewport.setClipChildren(true);
        viewport.setClipToPadding(true);
        viewport.setVerticalScrollBarEnabled(false);
        viewport.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // User touches must directly control this inner viewport instead of
        // being consumed by the outer activity scroll view.
        viewport.setOnTouchListener((view, event) -> {
            // Returning false leaves the scroll view's own handling intact; the listener only
            // toggles whether ancestors may intercept, releasing that when the gesture ends.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return false;
        });
        addView(rowsBox, viewport, 328, 378, 1, 12);

        // Rows are 54 tall with 8 extra below, and outside QA 34 more leaves room for the 30-tall
        // footer; the minimum 378 equals the viewport height. Example: 10 rows outside QA give 540
        // + 8 + 34 = 582, with the footer at 548.
        int contentSize = Math.max(378, rows.size() * 54 + 8 + (qaMode ? 0 : 34));
        FrameLayout rowContent = new FrameLayout(context);
        viewport.addView(rowContent, LayoutHelper.createScroll(
            ViewGroup.LayoutParams.MATCH_PARENT,
            scaleDp(contentSize), Gravity.TOP));
        recordsViewport = viewport;
        // Saves the offset only while this viewport is current and reads are active, so a replaced
        // or paused list does not overwrite it.
        AndroidUtilities.addOnScrollChangedListenerWhileAttached(viewport, () -> {
            if (recordsViewport == viewport && accountReads.active()) {
                recordsScrollY = viewport.getScrollY();
            }
        });
        // The offset and epoch are captured now and applied after layout; the scroll is skipped if
        // the tree was rebuilt or a pause bumped the epoch in between.
        final int restoreY = recordsScrollY;
        final int viewEpoch = accountReads.epoch();
        viewport.post(() -> {
            if (recordsViewport == viewport
                && accountReads.viewCurrent(viewEpoch)) {
                viewport.scrollTo(0, restoreY); }
        });

        // The first page is loading and nothing is cached, so only the loading text shows, without
        // a footer.
        if (!qaMode && recordPages.loading() && rows.isEmpty()) {
            TextView empty = text(
                context, StringDecoder._se_v1("").intern(),
                13, 0xff999999, true);
            empty.setGravity(Gravity.CENTER);
            addView(rowContent, empty, 180, 24, 75, 76);
            return;
        }
        // No rows and no failure shows the empty text. With no rows after a failure the code falls
        // through to the footer at 76 with its failure text, which can be tapped to retry.
        if (rows.isEmpty() && !recordsFailed) {
            TextView empty = text(context, StringDecoder._se_v1("").intern(), 13, 0xff999999, true);
            empty.setGravity(Gravity.CENTER);
            addView(rowContent, empty, 180, 24, 75, 76);
            return;
        }

        for (int i = 0; i < rows.size(); i++) {
            RecordRow record = rows.get(i);
            // Each row starts 2 below its 54-tall slot and its divider sits 47 down, leaving 6
            // blank before the next slot.
            int rowTop = i * 54;
            addRecordRow(rowContent, context, record, rowTop + 2);
            addImage(rowContent, context, R.drawable.im_points_divider, 326, 1, 0, rowTop + 47, ImageView.ScaleType.FIT_XY);
        }
        // The footer text reflects loading, failure, more pages or the end, in that priority; a
        // tap requests the next page, which begin ignores while loading or after the end.
        if (!qaMode) {
            TextView page = text(context,
                recordPages.loading() ? StringDecoder._se_v1("").intern()
                    : (recordsFailed ? StringDecoder._se_v1("").intern()
                        : (recordPages.hasMore() ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern())),
                12, 0xff777777, false);
            page.setGravity(Gravity.CENTER);
            page.setOnClickListener(view -> requestPointsPage(context));
            addView(rowContent, page, 326, 30, 0,
                rows.isEmpty() ? 76 : rows.size() * 54 + 8);
        }
    }

    /**
     * A transparent hit target is laid first under the texts; the text views are not clickable, so
     * taps on them reach it. A tap opens the record's detail and a long press asks to delete it.
     */
    private void addRecordRow(FrameLayout rowsBox, Context context, RecordRow record, int rowTop) {
        View hitTarget = new View(context);
        hitTarget.setBackgroundColor(Color.TRANSPARENT);
        hitTarget.setClickable(true);
        hitTarget.setOnClickListener(view ->
            openPointRecordDetail(record.recordId, record.value));
        hitTarget.setOnLongClickListener(view -> {
            confirmRecordDeletion(StringDecoder._se_v1("").intern(), () ->
                deleteRecord(context, record));
            return true;
        });
        addView(rowsBox, hitTarget, 328, 48, 0, rowTop);

        TextView title = text(context, record.title, 14, 0xff333333, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setSingleLine();
        addView(rowsBox, title, 170, 26, 16, rowTop);

        TextView time = text(context, record.time, 10, 0xff555555, true);
        time.setGravity(Gravity.CENTER_VERTICAL);
        time.setSingleLine();
        addView(rowsBox, time, 190, 18, 16, rowTop + 28);

        // The value is right-aligned and cut with an ellipsis within its 95-unit box.
        TextView value = text(context, record.value, 16, 0xff000000, true);
        value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        value.setSingleLine();
        value.setEllipsize(TextUtils.TruncateAt.END);
        addView(rowsBox, value, 95, 32, 226, rowTop + 7);
    }

    /**
     * Four transparent areas around the panel, which spans 88 to 359 across and 261 to 408 down,
     * close it on tap. They lie above the dim layer, and the top one covers the top bar and flow
     * button, so while the panel is open a tap on the back arrow or flow button closes the panel
     * instead.
     */
    private void addDismissArea(Context context) {
        View center = dismissView(context);
        addView(content, center, 375, 249, 0, 0);
        View left = dismissView(context);
        addView(content, left, 88, 159, 0, 249);
        View right = dismissView(context);
        addView(content, right, 16, 159, 359, 249);
        View bottom = dismissView(context);
        addView(content, bottom, 375, 404, 0, 408);
    }

    /**
     * Each area closes the panel and rebuilds the whole tree.
     */
    private View dismissView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setClickable(true);
        view.setOnClickListener(v -> {
            showExchangePanel = false;
            render(context);
        });
        return view;
    }

    /**
     * A blank id shows a modal instead of opening the detail; pointDetailMode picks the detail
     * mode from the value's sign, and an unparsable value also shows a modal.
     */
    private void openPointRecordDetail(
        String recordId, String value) {
        if (TextUtils.isEmpty(recordId)
            || TextUtils.isEmpty(recordId.trim())) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        int mode = pointDetailMode(value);
        if (mode < 0) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()); return;
        }
        presentFragment(new GatOrderDetailActivity(mode, recordId.trim()));
    }

    /**
     * Builds the panel over the list: a translucent layer from y 250 down closes it on tap, a
     * pointer at x 318 sits under the flow button, and the clickable panel swallows its own taps
     * so they do not reach the layers below. Its flow text, digit-only input, confirm label and
     * rule line are kept in fields for in-place updates.
     */
    private void buildExchangePanel(Context context) {
        View dimBackground = new View(context);
        dimBackground.setBackgroundColor(0x99ffffff);
        dimBackground.setClickable(true);
        dimBackground.setOnClickListener(view -> {
            showExchangePanel = false;
            render(context);
        });
        addView(content, dimBackground, 375, 562, 0, 250);

        addDismissArea(context);

        addImage(content, context, R.drawable.im_points_exchange_pointer, 15, 13, 318, 249, ImageView.ScaleType.FIT_CENTER);

        FrameLayout panel = new FrameLayout(context);
        panel.setClickable(true);
        addView(content, panel, 271, 147, 88, 261);
        ImageView panelBg = cutImage(context, R.drawable.im_points_exchange_panel_bg, ImageView.ScaleType.FIT_XY);
        panel.addView(panelBg, LayoutHelper.createFrame(-1, -1));

        FrameLayout flowBox = new FrameLayout(context);
        panel.addView(flowBox, LayoutHelper.createFrame(scaleDp(171), scaleDp(30), Gravity.LEFT | Gravity.TOP, scaleDp(48), scaleDp(14), 0, 0));
        ImageView flowBg = cutImage(context, R.drawable.im_points_exchange_flow_bg, ImageView.ScaleType.FIT_XY);
        flowBox.addView(flowBg, LayoutHelper.createFrame(-1, -1));
        flowAmountView = text(context, "", 17, 0xff555555, true);
        flowAmountView.setGravity(Gravity.CENTER);
        flowAmountView.setText(flowAmountText());
        flowBox.addView(flowAmountView, LayoutHelper.createFrame(-1, -1));

        FrameLayout inputBox = new FrameLayout(context);
        panel.addView(inputBox, LayoutHelper.createFrame(scaleDp(150), scaleDp(32), Gravity.LEFT | Gravity.TOP, scaleDp(63), scaleDp(52), 0, 0));
        ImageView inputBg = cutImage(context, R.drawable.im_points_exchange_input_bg, ImageView.ScaleType.FIT_XY);
        inputBox.addView(inputBg, LayoutHelper.createFrame(-1, -1));
        exchangeInput = new EditText(context);
        exchangeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(14));
        exchangeInput.setTextColor(Color.BLACK);
        exchangeInput.setHint(StringDecoder._se_v1("").intern());
        exchangeInput.setHintTextColor(0xff9a9a9a);
        exchangeInput.setSingleLine(true);
        exchangeInput.setIncludeFontPadding(false);
        exchangeInput.setGravity(Gravity.CENTER_VERTICAL);
        exchangeInput.setPadding(scaledPixels(12), 0, scaledPixels(8), 0);
        exchangeInput.setBackgroundColor(Color.TRANSPARENT);
        exchangeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputBox.addView(exchangeInput, LayoutHelper.createFrame(-1, -1));

        FrameLayout confirmButton = new FrameLayout(context);
        confirmButton.setClickable(true);
        confirmButton.setOnClickListener(view -> submitExchange(context));
        panel.addView(confirmButton, LayoutHelper.createFrame(scaleDp(62), scaleDp(33), Gravity.LEFT | Gravity.TOP, scaleDp(104), scaleDp(91), 0, 0));
        ImageView confirmBg = cutImage(context, R.drawable.im_points_exchange_confirm_bg, ImageView.ScaleType.FIT_XY);
        confirmButton.addView(confirmBg, LayoutHelper.createFrame(-1, -1));
        // The confirm label and its size (13 against 18) switch while a submission is in flight.
        exchangeConfirmView = text(context,
            submittingExchange ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), submittingExchange ? 13 : 18, Color.WHITE, true);
        exchangeConfirmView.setGravity(Gravity.CENTER);
        confirmButton.addView(exchangeConfirmView, LayoutHelper.createFrame(-1, -1));

        exchangeRuleView = text(context, "", 9, 0xffc00000, true);
        exchangeRuleView.setGravity(Gravity.CENTER);
        exchangeRuleView.setSingleLine();
        exchangeRuleView.setTextScaleX(0.9f);
        exchangeRuleView.setText(exchangeRuleText());
        panel.addView(exchangeRuleView, LayoutHelper.createFrame(scaleDp(250), scaleDp(20), Gravity.LEFT | Gravity.TOP, scaleDp(10), scaleDp(124), 0, 0));
    }

    /**
     * Empty or unparsable input, including numbers beyond int range, shows a modal. The stored
     * intent is reloaded first: if one exists, a matching amount resumes it as recovery and any
     * other amount is refused, so no new exchange starts while one is stored. The minimum applies
     * only when rules are loaded and enabled; otherwise the rule text is shown and nothing is
     * sent.
     */
    private void submitExchange(Context context) {
        if (qaMode || submittingExchange) return;
        String raw = exchangeInput == null ? "" : exchangeInput.getText().toString().trim();
        if (TextUtils.isEmpty(raw)) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        int points;
        try {
            points = Integer.parseInt(raw);
        } catch (Exception e) {
            showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            return;
        }
        restorePendingExchange();
        if (!TextUtils.isEmpty(pendingExchangeOperationId)) {
            if (pendingExchangeAmount != points) {
                showModal(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            } else {
                resolvePendingExchange(context);
            }
            return;
        }
        if (rewardRules.loaded && rewardRules.exchangeEnabled && points < rewardRules.minimumPoints) {
            showModal(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
                    + rewardRules.minimumPoints
                    + StringDecoder._se_v1("").intern());
            return;
        }
        if (!rewardRules.loaded || !rewardRules.exchangeEnabled) {
            showModal(StringDecoder._se_v1("").intern(), rewardRules.flowRule);
            return;
        }
        // A fresh operation id is a prefix plus a lower-case random UUID, sent with the current
        // ratio.
        performExchange(context,
            StringDecoder._se_v1("").intern()
                + UUID.randomUUID().toString().toLowerCase(Locale.US),
            points, rewardRules.flowPerPoint);
    }

    /**
     * Wraps the operation id under two keys, the points and the ratio in an intent, passes it to
     * GatCommerceIntent.save and sends the returned object as a first attempt; an exception while
     * building or saving shows a modal and sends nothing.
     */
    private void performExchange(
        Context context, String operationId, int points,
        int flowPerPoint) {
        try {
            JSONObject intent = new JSONObject()
                .put(StringDecoder._se_v1("").intern(), operationId)
                .put(StringDecoder._se_v1("").intern(), operationId)
                .put(StringDecoder._se_v1("").intern(), points)
                .put("", flowPerPoint);
            requestExchange(context,
                GatCommerceIntent.save(currentAccount,
                    getUserConfig().getClientUserId(), "", intent),
                false);
        } catch (Exception e) {
            showModal("", "");
        }
    }

    /**
     * Sends a first or recovery exchange request guarded by a generation number and a 25 s
     * timeout. The timeout bumps the generation, clears the sending state and shows a modal, so a
     * later reply no longer drives the screen.
     */
    private void requestExchange(
        Context context, JSONObject intent, boolean recovery) {
        // The user is captured so a reply arriving after an account switch is ignored entirely.
        final long owner = getUserConfig().getClientUserId();
        final int generation = ++exchangeGeneration;
        submittingExchange = true;
        restorePendingExchange();
        AndroidUtilities.runOnUIThread(exchangeTimeout = () -> {
            if (generation != exchangeGeneration || exchangeDestroyed) return;
            exchangeGeneration++;
            submittingExchange = false;
            render(context);
            showModal(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
        }, 25000);
        render(context);
        GatNativeChat.request(
            this,
            recovery ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern(),
            intent, (ok, error, result) -> {
            if (owner != getUserConfig().getClientUserId()) return;
            boolean completed = false;
            // Completion goes through GatCommerceIntent.complete before the generation check, so
            // it is also attempted for a reply that arrives after the timeout or a pause; it needs
            // a successful reply or the result flag, and any exception leaves it false.
            try {
                completed = (ok || result != null
                    && result.optBoolean(StringDecoder._se_v1("").intern()))
                    && GatCommerceIntent.complete(
                        currentAccount, owner,
                        StringDecoder._se_v1("").intern(), intent,
                        result);
            } catch (Exception ignored) {
            }
            // Only the reply to the newest request of an undestroyed fragment continues; bumping
            // the generation and cancelling the timeout stop the timeout from also firing.
            if (generation != exchangeGeneration || exchangeDestroyed) return;
            ++exchangeGeneration;
            AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
            submittingExchange = false;
            rewardRules.apply(result);
            // The stored intent, which completion may have changed, is reloaded before choosing
            // the outcome.
            restorePendingExchange();
            if (completed && ok) {
                finishCompletedExchange(context, result);
                return;
            }
            String replayedKey = StringDecoder._se_v1("").intern();
            // A recovery reply with its flag set, for an intent not yet marked replayed, is resent
            // as a first attempt with the same operation id, points and ratio.
            if (recovery && result != null
                && result.optBoolean(StringDecoder._se_v1("").intern())
                && !intent.optBoolean(replayedKey)) {
                performExchange(context,
                    intent.optString(StringDecoder._se_v1("").intern()),
                    intent.optInt(StringDecoder._se_v1("").intern()),
                    intent.optInt(StringDecoder._se_v1("").intern()));
                return;
            }
            // The message depends on whether completion was recorded and on the intent's replayed
            // flag.
            String message = completed
                ? GatUserMessage.forDisplay(error, StringDecoder._se_v1("").intern())
                : (intent.optBoolean(replayedKey)
                    ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
            showModal(StringDecoder._se_v1("").intern(), message);
            if (content != null) render(context);
        });
    }

    /**
     * appliedWrite moves the applied sequence past every read issued so far, so balances from
     * reads begun before the exchange cannot overwrite the new state. A result flag then asks for
     * a fresh summary, otherwise the result is applied directly. The screen switches to the
     * exchange tab, reloads its records and opens the order detail in mode 2, or shows a modal
     * when no order id came back.
     */
    private void finishCompletedExchange(
        Context context, JSONObject result) {
        accountReads.appliedWrite();
        if (result.optBoolean(StringDecoder._se_v1("").intern())) {
            loadPointsSummary(context);
        } else {
            applyPointsData(result);
        }
        restorePendingExchange();
        selectedTab = TAB_EXCHANGE;
        showExchangePanel = false;
        loadPointsRecords(context);
        String orderId = result.optString(
            StringDecoder._se_v1("").intern(), "").trim();
        if (TextUtils.isEmpty(orderId)) {
            showModal(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
            return;
        }
        presentFragment(new GatOrderDetailActivity(2, orderId));
    }

    /**
     * Clearing is refused while an exchange is stored; otherwise the controller shows its dialog,
     * and its callback reloads both summary and records.
     */
    private void clearRecords(Context context) {
        if (!TextUtils.isEmpty(pendingExchangeOperationId)) {
            showModal(StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern());
            return;
        }
        recordClearController.show(
            context, StringDecoder._se_v1("").intern(), qaMode,
            () -> {
                loadPointsSummary(context);
                loadPointsRecords(context);
            });
    }

    /**
     * QA rows without an id are removed locally. Outside QA a row needs an id, no stored exchange,
     * and an id with the expected prefix whose rest after the first six characters is non-empty;
     * that rest is the order id.
     */
    private void deleteRecord(
        Context context, RecordRow record) {
        if (record == null) return;
        if (qaMode && TextUtils.isEmpty(record.recordId)) {
            recordRows.remove(record);
            render(context);
            return;
        }
        String title = StringDecoder._se_v1("").intern();
        if (TextUtils.isEmpty(record.recordId)) {
            showModal(title,
                StringDecoder._se_v1("").intern());
            return;
        }
        if (!TextUtils.isEmpty(pendingExchangeOperationId)) {
            showModal(title,
                StringDecoder._se_v1("").intern());
            return;
        }
        JSONObject params = new JSONObject();
        String orderId = record.recordId.startsWith(StringDecoder._se_v1("").intern())
            ? record.recordId.substring(6) : "";
        if (TextUtils.isEmpty(orderId)) {
            showModal(title, StringDecoder._se_v1("").intern()); return;
        }
        try {
            params.put(StringDecoder._se_v1("").intern(), record.recordId);
            params.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        } catch (Exception e) {
            showModal(title, StringDecoder._se_v1("").intern()); return;
        }
        // Success needs a successful reply with several matching fields, including the same order
        // id echoed back and a non-negative number; then records reload from the first page. Any
        // other reply shows the server error or a fixed message.
        GatNativeChat.request(this,
            StringDecoder._se_v1("").intern(), params,
            (ok, error, result) -> {
                if (ok && result != null
                    && result.optBoolean(StringDecoder._se_v1("").intern(), false)
                    && StringDecoder._se_v1("").intern().equals(
                        result.optString(StringDecoder._se_v1("").intern(), ""))
                    && StringDecoder._se_v1("").intern().equals(
                        result.optString(StringDecoder._se_v1("").intern(), ""))
                    && orderId.equals(
                        result.optString(StringDecoder._se_v1("").intern(), ""))
                    && result.optLong(StringDecoder._se_v1("").intern(), -1L) >= 0) {
                    loadPointsRecords(context);
                    return;
                }
                showModal(StringDecoder._se_v1("").intern(),
                    TextUtils.isEmpty(error)
                        ? StringDecoder._se_v1("").intern()
                        : GatUserMessage.forDisplay(
                            error, StringDecoder._se_v1("").intern()));
            });
    }

    /**
     * Does nothing without an activity or an action; the action runs only on the positive button.
     */
    private void confirmRecordDeletion(String message, Runnable action) {
        if (getParentActivity() == null || action == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(
            getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(message);
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(),
            (dialog, which) -> action.run());
        showDialog(builder.create());
    }

    /**
     * Dropped while reads are paused or no activity is attached.
     */
    private void showModal(String title, String message) {
        if (!accountReads.active()) return;
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * An empty type for the selected tab means every row is shown.
     */
    private ArrayList<RecordRow> rowsForCurrentTab() {
        ArrayList<RecordRow> rows = new ArrayList<>();
        String type = currentTabType();
        for (RecordRow row : recordRows) {
            if (TextUtils.isEmpty(type) || TextUtils.equals(type, row.type)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Unknown tab values give an empty type, which rowsForCurrentTab treats as all rows and
     * loadPointsRecords replaces with its default.
     */
    private String currentTabType() {
        if (selectedTab == TAB_SIGN) return StringDecoder._se_v1("").intern();
        if (selectedTab == TAB_EXCHANGE) return StringDecoder._se_v1("").intern();
        if (selectedTab == TAB_CONSUME) return StringDecoder._se_v1("").intern();
        return "";
    }

    /**
     * The pointer sits 26 right of its tab's left edge: 55 + 26 = 81, so the 11-wide pointer's
     * centre (86.5) lines up with the 62-wide tab's centre (86).
     */
    private int pointerLeft() {
        if (selectedTab == TAB_EXCHANGE) return 183;
        if (selectedTab == TAB_CONSUME) return 285;
        return 81;
    }

    /**
     * Shows a loading text during a summary load, whole units and hundredths once loaded (300000
     * gives 3000 and 0 as format arguments), or a placeholder before any reply. Everything from
     * the seventh character on is black and bold.
     */
    private SpannableString flowAmountText() {
        StringBuilder builder = new StringBuilder(StringDecoder._se_v1("").intern());
        builder.append(loadingData ? StringDecoder._se_v1("").intern()
            : (flowLoaded ? String.format(Locale.US, StringDecoder._se_v1("").intern(),
                currentFlowCents / 100, currentFlowCents % 100)
                : StringDecoder._se_v1("").intern()));
        String text = builder.toString();
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 6, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 6, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * The first five characters of the rule text are grey and the rest red.
     */
    private SpannableString exchangeRuleText() {
        SpannableString spannable = new SpannableString(rewardRules.flowRule);
        spannable.setSpan(new ForegroundColorSpan(0xff555555), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(0xffc00000), 5, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Creates an image and places it at scaled design coordinates in the given parent.
     */
    private ImageView addImage(FrameLayout parent, Context context, int imageRes, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView image = cutImage(context, imageRes, scaleType);
        addView(parent, image, width, height, left, top);
        return image;
    }

    private ImageView cutImage(Context context, int imageRes, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(imageRes);
        image.setScaleType(scaleType);
        return image;
    }

    /**
     * All four design values pass through scaleDp; the right and bottom margins stay 0.
     */
    private void addView(FrameLayout parent, View childView, int width, int height, int left, int top) {
        parent.addView(childView, LayoutHelper.createFrame(scaleDp(width), scaleDp(height), Gravity.LEFT | Gravity.TOP, scaleDp(left), scaleDp(top), 0, 0));
    }

    /**
     * Text size is scaled like coordinates, font padding is off, and bold uses the app's bold
     * typeface.
     */
    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Ten QA rows across three types; none has a record id, so none is deduplicated, opening one
     * shows a modal, and a long-press delete removes it locally.
     */
    private void seedDefaultRows() {
        recordRows.clear();
        String firstType = StringDecoder._se_v1("").intern();
        String firstTitle = StringDecoder._se_v1("").intern();
        String secondType = StringDecoder._se_v1("").intern();
        String secondTitle = StringDecoder._se_v1("").intern();
        String thirdType = StringDecoder._se_v1("").intern();
        String thirdTitle = StringDecoder._se_v1("").intern();
        recordRows.add(new RecordRow(firstType, firstTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(firstType, firstTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(secondType, secondTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(thirdType, thirdTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(firstType, firstTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(thirdType, thirdTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(secondType, secondTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(firstType, firstTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(thirdType, thirdTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
        recordRows.add(new RecordRow(secondType, secondTitle, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()));
    }

    /**
     * Immutable list entry; the four-argument constructor gives an empty record id.
     */
    private static class RecordRow {
        final String recordId;
        final String type;
        final String title;
        final String time;
        final String value;

        RecordRow(String type, String title, String time, String value) {
            this("", type, title, time, value);
        }

        RecordRow(
            String recordId, String type, String title, String time,
            String value) {
            this.recordId = recordId;
            this.type = type;
            this.title = title;
            this.time = time;
            this.value = value;
        }
    }

    /**
     * Turns in-flight work into resume flags, then invalidates it: the cursor and reads are
     * cancelled, bumping their generation and epoch, the exchange generation is bumped, the
     * sending state cleared and the timeout cancelled. An interrupted exchange is picked up again
     * by onResume through resolvePendingExchange.
     */
    @Override
    public void onPause() {
        summaryOnResume |= loadingData || submittingExchange;
        recordsRetryOnResume |= recordPages.loading();
        loadingData = false;
        recordPages.cancel();
        accountReads.pause();
        exchangeGeneration++;
        submittingExchange = false;
        AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
        super.onPause();
    }

    /**
     * Like onPause, but also marks the fragment destroyed so no stored exchange is resumed and
     * exchange replies are ignored.
     */
    @Override
    public void onFragmentDestroy() {
        exchangeDestroyed = true;
        accountReads.pause();
        recordPages.cancel();
        exchangeGeneration++;
        AndroidUtilities.cancelRunOnUIThread(exchangeTimeout);
        super.onFragmentDestroy();
    }

    @Override
    public void onResume() {
        // Reads must be reactivated before any load, since every load returns early while they are
        // paused.
        super.onResume();
        accountReads.resume();
        if (qaMode) return;
        if (content == null) return;
        Context contentContext = content.getContext();
        // A refresh flagged by the clear controller forces both reloads.
        if (recordClearController.consumeRefresh()) {
            recordsReloadOnResume = summaryOnResume = true;
        }
        if (summaryOnResume) loadPointsSummary(contentContext);
        // A full reload supersedes a retry, since it restarts the cursor anyway.
        if (recordsReloadOnResume) {
            loadPointsRecords(contentContext);
        } else if (recordsRetryOnResume) {
            recordsRetryOnResume = false;
            requestPointsPage(contentContext);
        }
        // Always tries a stored exchange, including one interrupted by the pause.
        resolvePendingExchange(contentContext);
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Negative numbers give mode 1, other numbers mode 2, and unparsable or null values -1.
     * Example: " -50 " gives 1, "20" gives 2, "2.5" gives -1.
     */
    static int pointDetailMode(String value) {
        try {
            return Long.parseLong(value.trim()) < 0 ? 1 : 2;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Checks that a reply has its success flag, the same operation id, the same point count (a
     * missing count reads as -1) and a non-empty value in another field; operationId must not be
     * null because equals is called on it.
     */
    static boolean isCompletedExchangeReceipt(
        JSONObject result, String operationId,
        int redeemPoints) {
        return result != null
            && result.optBoolean(StringDecoder._se_v1("").intern())
            && operationId.equals(result.optString(StringDecoder._se_v1("").intern()))
            && result.optInt(StringDecoder._se_v1("").intern(), -1) == redeemPoints
            && !TextUtils.isEmpty(result.optString(
                StringDecoder._se_v1("").intern()));
    }

    // Paging cursor for one record type; the generation counter makes
    // results of cancelled or superseded requests stale.
    static final class HistoryCursor {
        /**
         * Snapshot of the cursor when a page request began; current compares it field by field.
         */
        static final class Page {
            final int generation;
            final String type;
            final String offset;

            Page(
                int generation, String type, String offset) {
                this.generation = generation;
                this.type = type;
                this.offset = offset;
            }
        }

        /**
         * Increments on every reset and cancel, making older pages stale.
         */
        private int generation;
        private String type;
        /**
         * Empty means the first page; otherwise it is the last next offset that finish accepted.
         */
        private String offset = "";
        private boolean more = true;
        private boolean loading;
        /**
         * Set by begin and cleared only by reset.
         */
        private boolean requested;
        /**
         * The page in flight, compared by identity in current.
         */
        private Page active;

        HistoryCursor(String initialType) { reset(initialType); }

        /**
         * Starts a new list of the given type at the first page, assumes more pages, and
         * invalidates any page in flight.
         */
        void reset(String nextType) {
            ++generation;
            type = nextType;
            offset = "";
            more = true;
            loading = requested = false;
            active = null;
        }

        /**
         * At most one page at a time, and none once the end was reached.
         */
        Page begin() {
            if (loading || !more) return null;
            requested = loading = true;
            return active = new Page(generation, type, offset);
        }

        /**
         * Stale pages return false without touching state. For the current page loading ends;
         * failure or a null offset keeps offset and more, so the same page can be retried. A
         * non-empty next offset must match the pattern and exceed the current one: from "" (read
         * as 0) "40" is accepted, then "40" again or "30" is refused. An empty next offset marks
         * the end.
         */
        boolean finish(Page page, boolean ok, String nextOffset) {
            if (!current(page)) return false;
            loading = false;
            if (!ok || nextOffset == null) return false;
            if (!nextOffset.isEmpty()) {
                try {
                    // The next cursor must be well-formed and move strictly forward.
                    if (!nextOffset.matches(StringDecoder._se_v1("").intern())
                        || Long.parseLong(nextOffset)
                            <= (page.offset.isEmpty() ? 0L : Long.parseLong(page.offset))) {
                        return false;
                    }
                } catch (NumberFormatException unsafeCursor) {
                    return false;
                }
            }
            offset = nextOffset;
            more = !nextOffset.isEmpty();
            return true;
        }

        /**
         * Invalidates the page in flight but keeps offset and more, so a later request resumes at
         * the same page.
         */
        void cancel() { ++generation; loading = false; active = null; }
        /**
         * A page is current only while loading, if it is the active object of this generation and
         * neither type nor offset has moved since.
         */
        boolean current(Page page) {
            return loading && page == active && page.generation == generation
                && type.equals(page.type) && offset.equals(page.offset);
        }
        boolean loading() { return loading; }
        boolean requested() { return requested; }
        boolean hasMore() { return more; }
        String type() { return type; }
    }

    // Tracks reads per account and pause epoch so late responses are ignored.
    static final class AccountReads {
        /**
         * Captured at begin: pause epoch, increasing sequence and user id.
         */
        static final class Read {
            final int epoch;
            final long sequence;
            final long owner;

            Read(int epoch, long sequence, long owner) {
                this.epoch = epoch;
                this.sequence = sequence;
                this.owner = owner;
            }
        }

        /**
         * epoch grows on every pause, issued counts reads and writes, and applied holds the
         * sequence of the newest accepted read or write.
         */
        private int epoch;
        private boolean active = true;
        private long issued, applied;

        /**
         * Each read gets the next sequence; nothing is recorded until accept.
         */
        Read begin(long owner) { return new Read(epoch, ++issued, owner); }
        /**
         * Current means still active, the same epoch and the same user; user ids of 0 or less are
         * never current.
         */
        boolean current(Read read, long owner) {
            return read != null && active && read.epoch == epoch
                && owner > 0 && read.owner == owner;
        }
        /**
         * Also refuses reads older than the newest applied one. Example: reads 3 and 4 are issued,
         * 4 is accepted so applied is 4, then 3 arrives and is refused.
         */
        boolean balanceCurrent(Read read, long owner) {
            return current(read, owner) && read.sequence >= applied;
        }
        /**
         * Applies only current reads that are not older, and records their sequence.
         */
        boolean accept(Read read, long owner) {
            if (!balanceCurrent(read, owner)) return false;
            applied = read.sequence; return true;
        }
        /**
         * Counts a write as newer than every issued read, so balanceCurrent refuses each read
         * begun before it.
         */
        void appliedWrite() { applied = ++issued; }
        /**
         * Bumping the epoch makes every outstanding read and captured view epoch stale, even after
         * resume.
         */
        void pause() { active = false; ++epoch; }
        void resume() { active = true; }
        boolean active() { return active; }
        int epoch() { return epoch; }
        /**
         * Used by posted view work to check that no pause came between capture and run.
         */
        boolean viewCurrent(int captured) {
            return active && epoch == captured;
        }
    }

    /**
     * Scales text sizes and other float measures by the same factor as coordinates.
     */
    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Negative values pass unchanged so layout constants such as MATCH_PARENT (-1) stay intact.
     * Example: with factor 1.097, 55 becomes round(60.3) = 60.
     */
    private int scaleDp(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    /**
     * Scales a design value first, then converts the scaled dp to pixels.
     */
    private int scaledPixels(int designDp) {
        return AndroidUtilities.dp(scaleDp(designDp));
    }

    /**
     * Uses the display width in dp; a zero or negative width falls back to the design width,
     * giving factor 1. Example: 1080 px at density 2.625 is about 411.4 dp, a factor of about
     * 1.097.
     */
    private void updateScaleFactor() {
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (screenWidthDp <= 0) {
            screenWidthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = screenWidthDp / DESIGN_WIDTH_DP;
    }
}
