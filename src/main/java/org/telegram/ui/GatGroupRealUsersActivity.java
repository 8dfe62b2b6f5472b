/*
 * Shows a paged, selectable roster of one group's members, loaded from a backend through
 * GatProtocolRepository, and lets the user create members, switch selected members online or
 * offline, or remove them. Loads build a body with groupBody and send it through request, which
 * tags each call with a generation number and a 25-second timeout so only the newest reply reaches
 * its callback. Validated rows are merged into members, then renderList rebuilds the rows and
 * updateControls refreshes labels and enabled states. Mutations go through mutate, which checks
 * the reply's counts and then reloads from page one. After a presence change, the reload keeps
 * paging until every target is seen in its new state, and canOperate blocks other actions until
 * then.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupRealUsersActivity extends BaseFragment
        implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Rows requested per load; the server's page number together with this size selects the slice
     * returned.
     */
    private static final int PAGE_SIZE = 20;
    private static final int BLUE = 0xFF4A90F5;

    private final GatProtocolRepository protocolRepository =
            new GatProtocolRepository();
    /**
     * Merged roster across all loaded pages, in arrival order; loadPage skips ids it already
     * holds, so each user appears once.
     */
    private final ArrayList<Member> members = new ArrayList<>();
    /**
     * Checked member ids; cleared on reset loads and after each successful mutation, and the
     * checkbox listener caps them at 200.
     */
    private final HashSet<Long> selectedIds = new HashSet<>();
    /**
     * Targets of the last successful presence change awaiting confirmation; while non-empty,
     * canOperate is false and each load runs the verification pass.
     */
    private final HashSet<Long> presenceCheckIds = new HashSet<>();
    /**
     * Checkboxes of the current render, kept so updateControls can enable or disable them; rebuilt
     * on every renderList.
     */
    private final ArrayList<CheckBox> selectionViews = new ArrayList<>();

    private FrameLayout root;
    private LinearLayout list;
    private ScrollView scroll;
    private TextView summary;
    private TextView selectionText;
    private TextView addButton;
    private TextView onlineButton;
    private TextView offlineButton;
    private TextView removeButton;
    /**
     * Non-null only while the create dialog is showing; it blocks a second dialog and lets
     * updateControls lock the dialog during submission.
     */
    private AlertDialog createDialog;
    private EditText createCountInput;
    /**
     * Ratio of screen width in dp to a 375 dp reference, applied to text sizes, margins and row
     * heights.
     */
    private float scaleFactor = 1f;

    private String groupId = "";
    /**
     * Must be positive for any load to be sent; groupBody leaves it out otherwise.
     */
    private long chatId;
    private String groupTitle = "";

    private boolean loading;
    private boolean loaded;
    private boolean submitting;
    private boolean destroyed;
    /**
     * Set on pause so onResume reloads from page one after the pause cancelled any pending
     * request.
     */
    private boolean reloadOnResume;
    private boolean hasMore;
    /**
     * Tells the retry footer whether to restart from page one or request nextPage again.
     */
    private boolean retryReset;
    /**
     * Server-reported member count; -1 means unknown, which updateControls shows as a placeholder
     * summary.
     */
    private int total = -1;
    private int nextPage = 1;
    private String loadError = "";
    /**
     * Bumped for each request and on invalidation; a reply or timeout whose captured value no
     * longer matches is dropped.
     */
    private int requestGeneration;
    private Runnable requestTimeout;
    private boolean presenceCheckOnline;
    /**
     * Number of pages that were loaded when the presence change succeeded; verification reads at
     * least this many again.
     */
    private int presenceCheckPages;
    /**
     * Kept while the requested count stays the same, so resubmitting a failed creation of the same
     * size sends the same id.
     */
    private String createRequestId;
    private int createCount = 1;

    /**
     * Builds the layout with absolute scaled offsets, then starts the first load. Earlier requests
     * are invalidated first, so replies addressed to a previous view are ignored.
     */
    @Override
    public View createView(Context context) {
        invalidateRequest();
        destroyed = false;
        actionBar.setAddToContainer(false);
        // Example: a 1080 px wide screen at density 3 is 360 dp, giving 360 / 375 = 0.96.
        scaleFactor = AndroidUtilities.displaySize.x / AndroidUtilities.density / 375f;
        if (scaleFactor <= 0f) scaleFactor = 1f;

        root = new FrameLayout(context);
        root.setBackgroundColor(0xFFEDEDED);
        buildTopBar(context);

        summary = text(context, groupTitle, 13, 0xFF777777, false);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        // The summary sits just below the top bar's divider, which is at scaled offset 108.
        root.addView(summary, LayoutHelper.createFrame(-1, scaleSize(42),
                Gravity.TOP, scaleSize(18), scaleSize(112), scaleSize(18), 0));

        scroll = new ScrollView(context);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The scroll area fills the space between the summary and the bottom selection text and
        // action bar, which take the lowest scaled 100.
        root.addView(scroll, LayoutHelper.createFrame(-1, -1,
                Gravity.TOP, 0, scaleSize(158), 0, scaleSize(100)));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(px(15), 0, px(15), px(16));
        scroll.addView(list, new FrameLayout.LayoutParams(
                -1, ViewGroup.LayoutParams.WRAP_CONTENT));
        buildActions(context);
        fragmentView = root;
        // A reset load requests page one and clears any selection.
        loadPage(true);
        return root;
    }

    /**
     * The title bar is drawn as a white strip with the back control, title and add control layered
     * over it at the same scaled offsets.
     */
    private void buildTopBar(Context context) {
        View topBar = new View(context);
        topBar.setBackgroundColor(0xFFFFFFFF);
        root.addView(topBar, LayoutHelper.createFrame(-1, scaleSize(58),
                Gravity.TOP, 0, scaleSize(50), 0, 0));
        FrameLayout back = new FrameLayout(context);
        back.setContentDescription(StringDecoder._se_v1("").intern());
        back.setOnClickListener(view -> finishFragment());
        root.addView(back, LayoutHelper.createFrame(scaleSize(44), scaleSize(44),
                Gravity.TOP | Gravity.LEFT, scaleSize(8), scaleSize(57), 0, 0));
        ImageView backIcon = new ImageView(context);
        backIcon.setImageResource(R.drawable.im_group_info_back_arrow);
        backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        back.addView(backIcon, LayoutHelper.createFrame(
                scaleSize(18), scaleSize(23), Gravity.CENTER));
        TextView title = text(context, StringDecoder._se_v1("").intern(), 22, 0xFF000000, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title, LayoutHelper.createFrame(-1, scaleSize(58),
                Gravity.TOP, scaleSize(72), scaleSize(50), scaleSize(72), 0));
        addButton = text(context, StringDecoder._se_v1("").intern(), 15, BLUE, true);
        addButton.setGravity(Gravity.CENTER);
        addButton.setContentDescription(StringDecoder._se_v1("").intern());
        addButton.setOnClickListener(view -> showCreateDialog());
        root.addView(addButton, LayoutHelper.createFrame(scaleSize(64), scaleSize(58),
                Gravity.TOP | Gravity.RIGHT, 0, scaleSize(50), scaleSize(7), 0));
        View divider = new View(context);
        divider.setBackgroundColor(0xFFCCCCCC);
        root.addView(divider, LayoutHelper.createFrame(-1, 1,
                Gravity.TOP, 0, scaleSize(108), 0, 0));
    }

    /**
     * The selection line sits above a bar of three equal buttons: online, offline and the red
     * remove button.
     */
    private void buildActions(Context context) {
        selectionText = text(context, StringDecoder._se_v1("").intern(), 13, 0xFF777777, false);
        selectionText.setGravity(Gravity.CENTER);
        root.addView(selectionText, LayoutHelper.createFrame(-1, scaleSize(28),
                Gravity.BOTTOM, 0, 0, 0, scaleSize(64)));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(bar, LayoutHelper.createFrame(-1, scaleSize(44),
                Gravity.BOTTOM, scaleSize(11), 0, scaleSize(11), scaleSize(16)));
        onlineButton = actionButton(context, bar, StringDecoder._se_v1("").intern(), BLUE);
        offlineButton = actionButton(context, bar, StringDecoder._se_v1("").intern(), BLUE);
        removeButton = actionButton(context, bar, StringDecoder._se_v1("").intern(), 0xFFE35B5B);
        onlineButton.setOnClickListener(view -> setPresence(true));
        offlineButton.setOnClickListener(view -> setPresence(false));
        removeButton.setOnClickListener(view -> confirmRemove());
    }

    /**
     * A zero width with weight 1 gives each button an equal share of the bar.
     */
    private TextView actionButton(Context context, LinearLayout bar,
                                  String label, int color) {
        TextView button = text(context, label, 15, 0xFFFFFFFF, true);
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(px(7));
        button.setBackground(background);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, -1, 1f);
        params.leftMargin = px(4);
        params.rightMargin = px(4);
        bar.addView(button, params);
        return button;
    }

    /**
     * Builds a numeric input dialog prefilled with the last requested count; it returns early
     * while one is already open or while operations are blocked.
     */
    private void showCreateDialog() {
        if (!canOperate() || getParentActivity() == null
                || createDialog != null) {
            return;
        }
        Activity activity = getParentActivity();
        EditText input = new EditText(activity);
        createCountInput = input;
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setText(String.valueOf(createCount));
        input.setSelectAllOnFocus(true);
        input.setContentDescription(StringDecoder._se_v1("").intern());
        input.setHint(StringDecoder._se_v1("").intern());
        input.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(12),
                AndroidUtilities.dp(20), AndroidUtilities.dp(12));
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity);
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(StringDecoder._se_v1("").intern());
        builder.setView(input);
        // The positive button only validates and submits; the dialog stays open so an input error
        // can be shown, and mutate dismisses it on success.
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) ->
                createUsers(input));
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), (dialog, which) -> dialog.dismiss());
        createDialog = builder.create();
        createDialog.setDismissDialogByButtons(false);
        // showDialog returns null when it does not show the dialog; the fields are then cleared at
        // once, since the dismiss listener will never clear them.
        if (showDialog(createDialog, dismissed -> {
            createDialog = null;
            createCountInput = null;
        }) == null) {
            createDialog = null;
            createCountInput = null;
        }
    }

    /**
     * Validates the count, then sends a create request carrying the count and a request id. On bad
     * input it marks an error on the field and sends nothing.
     */
    private void createUsers(EditText input) {
        if (!canOperate()) return;
        final int count;
        try {
            String value = input.getText().toString().trim();
            // The text must match the required pattern before parsing, and the parsed value must
            // lie in 1..200; for example "250" fails the range check.
            if (!value.matches(StringDecoder._se_v1("").intern())) throw new IllegalArgumentException();
            count = Integer.parseInt(value);
            if (count < 1 || count > 200) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ignored) {
            input.setError(StringDecoder._se_v1("").intern());
            return;
        }
        // Example: a failed request for 5 followed by another try with 5 reuses the id, while
        // changing to 6 makes a fresh one.
        if (createRequestId == null || createCount != count) {
            createRequestId = UUID.randomUUID().toString();
        }
        createCount = count;
        JSONObject body = groupBody();
        try {
            body.put(StringDecoder._se_v1("").intern(), count);
            body.put(StringDecoder._se_v1("").intern(), createRequestId);
        } catch (Exception ignored) {
        }
        // created is true, so mutate checks a creation count in the reply instead of comparing it
        // with selected ids.
        mutate(StringDecoder._se_v1("").intern(), body,
                StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern(), true);
    }

    /**
     * Loads page one when reset is true and nextPage otherwise. It is ignored while destroyed or
     * while another request is pending.
     */
    private void loadPage(boolean reset) {
        if (destroyed || loading || submitting) return;
        // Without a chat id no request is sent; the error footer is shown instead.
        if (chatId <= 0L) {
            loadError = StringDecoder._se_v1("").intern();
            renderList();
            return;
        }
        int requestedPage = reset ? 1 : nextPage;
        retryReset = reset;
        loading = true;
        loadError = "";
        if (reset) selectedIds.clear();
        // Rendering here swaps the footer to the loading state before the request goes out.
        renderList();
        JSONObject body = groupBody();
        try {
            body.put(StringDecoder._se_v1("").intern(), requestedPage);
            body.put(StringDecoder._se_v1("").intern(), PAGE_SIZE);
        } catch (Exception ignored) {
        }
        request(StringDecoder._se_v1("").intern(), body, (ok, code, data) -> {
            loading = false;
            JSONArray rows = data == null
                    ? null : data.optJSONArray(StringDecoder._se_v1("").intern());
            // Strictly validate all entries before mutating the list so a malformed
            // server response cannot partially change the visible user set.
            boolean validPage = rows != null;
            // A row is valid only with a positive id and a true Boolean value under the status
            // key; one bad row rejects the whole page.
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject item = rows.optJSONObject(i);
                    if (item == null
                            || item.optLong(StringDecoder._se_v1("").intern(), 0L) <= 0L
                            || !(item.opt(StringDecoder._se_v1("").intern()) instanceof Boolean)) {
                        validPage = false;
                        break;
                    }
                }
            }
            // A reply is also rejected when it names another chat, another page number, or a
            // missing or negative total.
            if (!ok || !validPage
                    || data.optLong(StringDecoder._se_v1("").intern(), 0L) != chatId
                    || data.optInt(StringDecoder._se_v1("").intern(), 0) != requestedPage
                    || data.optInt(StringDecoder._se_v1("").intern(), -1) < 0) {
                // A reply that arrived but failed validation gets a generic message; a failed call
                // shows its code, or a fallback when the code is empty.
                loadError = ok ? StringDecoder._se_v1("").intern()
                        : TextUtils.isEmpty(code) ? StringDecoder._se_v1("").intern() : code;
                toast(loadError);
                renderList();
                return;
            }
            // Rows are cleared only after validation, so a failed reset load keeps the old roster
            // visible.
            if (reset) members.clear();
            int before = members.size();
            // Ids already loaded are skipped, so rows that shift between pages when members change
            // are not shown twice.
            HashSet<Long> seen = new HashSet<>();
            for (Member existing : members) seen.add(existing.userId);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                if (item == null) continue;
                long id = item.optLong(StringDecoder._se_v1("").intern(), 0L);
                if (id <= 0L || !seen.add(id)) continue;
                members.add(new Member(id,
                        item.optString(StringDecoder._se_v1("").intern(), String.valueOf(id)),
                        item.optString(StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern() + id),
                        (Boolean) item.opt(StringDecoder._se_v1("").intern())));
            }
            total = data.optInt(StringDecoder._se_v1("").intern());
            nextPage = requestedPage + 1;
            // Example: with a total of 45 and 40 rows loaded, more remain; once a third page
            // brings 5 more, 45 is not less than 45 and paging stops. An empty page also stops it.
            hasMore = rows.length() > 0
                    && members.size() < total;
            loaded = true;
            // Verification runs only after a presence change, which left target ids pending.
            if (!presenceCheckIds.isEmpty()) {
                HashSet<Long> found = new HashSet<>();
                // Becomes false if any found target still shows the old status.
                boolean matched = true;
                for (Member member : members) {
                    if (presenceCheckIds.contains(member.userId)) {
                        found.add(member.userId);
                        matched &= member.online == presenceCheckOnline;
                    }
                }
                // Example: presenceCheckPages 3 means pages 2 and 3 are requested even if every
                // target already appeared on page 1. Paging also stops when a page adds no new
                // rows.
                if (hasMore && (requestedPage < presenceCheckPages
                        || found.size() < presenceCheckIds.size())
                        && members.size() > before) {
                    // Keep consuming only pages discovered by the current server
                    // total. Confirmation below still requires the full roster to
                    // be verified and repeated total reads cannot loop indefinitely.
                    loadPage(false);
                    return;
                }
                // Success requires every target to be found and every found target to match the
                // requested status.
                if (found.size() == presenceCheckIds.size() && matched) {
                    toast(StringDecoder._se_v1("").intern()
                            + (presenceCheckOnline ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern())
                            + presenceCheckIds.size() + StringDecoder._se_v1("").intern());
                } else {
                    // A mismatch leaves an error, so canOperate stays false; retryReset makes the
                    // retry footer reload from page one.
                    loadError = (presenceCheckOnline ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern())
                            + StringDecoder._se_v1("").intern();
                    retryReset = true;
                    toast(loadError);
                }
                // Clearing the pending ids unblocks operations. On rejected replies they stay
                // pending, so the retry verifies again.
                presenceCheckIds.clear();
            }
            renderList();
        });
    }

    /**
     * The body is built before the dialog opens, so the removal targets the members selected at
     * that moment.
     */
    private void confirmRemove() {
        if (!canOperate() || selectedIds.isEmpty()
                || getParentActivity() == null) return;
        JSONObject body = selectedBody();
        int count = selectedIds.size();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getParentActivity());
        builder.setTitle(StringDecoder._se_v1("").intern());
        builder.setMessage(StringDecoder._se_v1("").intern() + count + StringDecoder._se_v1("").intern());
        builder.setNegativeButton(StringDecoder._se_v1("").intern(), null);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), (dialog, which) -> {
            // State may have changed while the dialog was open, so the gate is checked again
            // before sending.
            if (canOperate()) {
                mutate(StringDecoder._se_v1("").intern(), body,
                        StringDecoder._se_v1("").intern(), false);
            }
        });
        showDialog(builder.create());
    }

    /**
     * Sends the selected ids with the requested status. mutate records them for verification
     * instead of toasting success right away.
     */
    private void setPresence(boolean online) {
        if (!canOperate() || selectedIds.isEmpty()) return;
        JSONObject body = selectedBody();
        try {
            body.put(StringDecoder._se_v1("").intern(), online);
        } catch (Exception ignored) {
        }
        String action = online ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        mutate(StringDecoder._se_v1("").intern(), body, action, false);
    }

    /**
     * Sends a mutation with controls locked, accepts the reply only if its counts agree, then
     * reloads from page one.
     */
    private void mutate(String method, JSONObject body,
                        String successMessage, boolean created) {
        if (!canOperate()) return;
        // Target ids come from the body's id array; create bodies have none, so the set stays
        // empty.
        HashSet<Long> targetIds = new HashSet<>();
        JSONArray array = body.optJSONArray(StringDecoder._se_v1("").intern());
        if (array != null) for (int i = 0; i < array.length(); i++) {
            targetIds.add(array.optLong(i));
        }
        submitting = true;
        updateControls();
        request(method, body, (ok, code, data) -> {
            String message = successMessage;
            submitting = false;
            // The count key depends on the operation: one for creation, and for the others one
            // chosen by comparing the method name.
            String countKey = created ? StringDecoder._se_v1("").intern() :
                    StringDecoder._se_v1("").intern().equals(method)
                            ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            // For removal and presence changes the reported count must equal the number of
            // targets; for example, 3 selected but 2 reported counts as a failure.
            if (!ok || data == null
                    || data.optLong(StringDecoder._se_v1("").intern(), 0L) != chatId
                    || data.optInt(countKey, -1) < 0
                    || (!created
                    && data.optInt(countKey, -1) != targetIds.size())) {
                // Failure keeps the selection and pending state, so the user can try again;
                // updateControls re-enables controls after submitting was cleared.
                toast(ok ? StringDecoder._se_v1("").intern()
                        : TextUtils.isEmpty(code) ? StringDecoder._se_v1("").intern() : code);
                updateControls();
                return;
            }
            if (created) {
                // Clearing the id means the next creation gets a fresh one even if it uses the
                // same count.
                createRequestId = null;
                if (createDialog != null) createDialog.dismiss();
            }
            selectedIds.clear();
            if (StringDecoder._se_v1("").intern().equals(method)) {
                presenceCheckIds.addAll(targetIds);
                presenceCheckOnline = body.optBoolean(StringDecoder._se_v1("").intern());
                // Example: nextPage 4 after three pages gives 3; before a second page it is 1, the
                // minimum.
                presenceCheckPages = Math.max(1, nextPage - 1);
            } else {
                if (created) {
                    // The creation message is one fixed text when a flag in the reply is true;
                    // otherwise it includes the reply's count.
                    message = data.optBoolean(StringDecoder._se_v1("").intern())
                            ? StringDecoder._se_v1("").intern()
                            : StringDecoder._se_v1("").intern()
                            + data.optInt(StringDecoder._se_v1("").intern())
                            + StringDecoder._se_v1("").intern();
                }
                toast(message);
            }
            // submitting was cleared above, so this reload passes loadPage's guard and runs the
            // verification pass when ids are pending.
            loadPage(true);
        });
    }

    /**
     * Wraps the repository call so the callback runs at most once, either with the reply or a
     * timeout failure. Replies from a stale generation, a destroyed screen or a switched account
     * are dropped.
     */
    private void request(String method, JSONObject body,
                         GatProtocolRepository.BizRawCallback callback) {
        // A request from a screen whose account is no longer selected fails at once with an empty
        // code.
        if (getCurrentAccount() != UserConfig.selectedAccount) {
            callback.onResult(false, "", null);
            return;
        }
        int generation = requestGeneration + 1;
        requestGeneration = generation;
        int account = getCurrentAccount();
        // After 25 s, if this request is still current, the generation is bumped so a late reply
        // is dropped, and failure is reported with a timeout code.
        requestTimeout = () -> {
            if (destroyed || generation != requestGeneration
                    || account != UserConfig.selectedAccount) return;
            requestGeneration += 1;
            requestTimeout = null;
            callback.onResult(false, StringDecoder._se_v1("").intern(), null);
        };
        AndroidUtilities.runOnUIThread(requestTimeout, 25000L);
        protocolRepository.invokeBizRaw(method, body,
                (ok, code, data) -> {
                    if (destroyed || generation != requestGeneration
                            || account != UserConfig.selectedAccount) return;
                    requestGeneration += 1;
                    // The timeout is cancelled once the reply is accepted, so the callback cannot
                    // fire twice.
                    AndroidUtilities.cancelRunOnUIThread(requestTimeout);
                    requestTimeout = null;
                    callback.onResult(ok, code, data);
                });
    }

    /**
     * Bumping the generation makes any pending reply or timeout return early. The flags are
     * cleared so the next loadPage or mutate is not blocked.
     */
    private void invalidateRequest() {
        requestGeneration += 1;
        if (requestTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(requestTimeout);
        }
        requestTimeout = null;
        loading = false;
        submitting = false;
    }

    /**
     * Rebuilds every row from members and adds at most one footer after the empty-state line. It
     * keeps the scroll offset read before the rebuild.
     */
    private void renderList() {
        if (root == null || destroyed) return;
        int scrollTo = scroll.getScrollY();
        list.removeAllViews();
        selectionViews.clear();
        for (Member member : members) addMemberRow(member);
        // The empty-state text appears only when nothing is loading and no error is shown.
        if (members.isEmpty() && !loading && TextUtils.isEmpty(loadError)) {
            addStateText(StringDecoder._se_v1("").intern(), null);
        }
        // Footer priority: loading text, then a retry entry when an error is present, then a
        // load-more entry while hasMore is true.
        if (loading) {
            addStateText(StringDecoder._se_v1("").intern(), null);
        } else if (!TextUtils.isEmpty(loadError)) {
            addStateText(StringDecoder._se_v1("").intern(), () -> loadPage(retryReset));
        } else if (hasMore) {
            addStateText(StringDecoder._se_v1("").intern(), () -> loadPage(false));
        }
        updateControls();
        // Restore the scroll position after the rows have been rebuilt.
        scroll.post(() -> {
            // Skipped if the screen was destroyed before the posted action ran.
            if (!destroyed) scroll.scrollTo(0, scrollTo);
        });
    }

    /**
     * Builds one white row with name, uid line, status text and checkbox; the checkbox state comes
     * from selectedIds, so selections survive re-renders.
     */
    private void addMemberRow(Member member) {
        Context context = root.getContext();
        FrameLayout row = new FrameLayout(context);
        row.setBackgroundColor(Color.WHITE);
        list.addView(row, new LinearLayout.LayoutParams(-1, px(76)));
        TextView name = text(context, member.nickname, 16, 0xFF000000,
                true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(name, LayoutHelper.createFrame(-1, scaleSize(30),
                Gravity.TOP, scaleSize(14), scaleSize(10), scaleSize(95), 0));
        TextView uid = text(context, StringDecoder._se_v1("").intern() + member.displayUid, 12,
                0xFF777777, false);
        uid.setSingleLine(true);
        uid.setEllipsize(TextUtils.TruncateAt.END);
        uid.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(uid, LayoutHelper.createFrame(-1, scaleSize(26),
                Gravity.TOP, scaleSize(14), scaleSize(40), scaleSize(95), 0));
        TextView status = text(context, member.online ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(),
                12, member.online ? 0xFF38A56B : 0xFF999999, false);
        status.setGravity(Gravity.CENTER);
        row.addView(status, LayoutHelper.createFrame(scaleSize(40), scaleSize(76),
                Gravity.RIGHT, 0, 0, scaleSize(47), 0));

        CheckBox checkBox = new CheckBox(context);
        checkBox.setButtonTintList(ColorStateList.valueOf(BLUE));
        checkBox.setChecked(selectedIds.contains(member.userId));
        checkBox.setContentDescription(StringDecoder._se_v1("").intern() + member.displayUid);
        checkBox.setOnCheckedChangeListener((button, checked) -> {
            // Checking a 201st member is undone at once and a toast is shown instead.
            if (checked && selectedIds.size() >= 200) {
                button.setChecked(false);
                toast("");
                return;
            }
            if (checked) selectedIds.add(member.userId);
            else selectedIds.remove(member.userId);
            updateControls();
        });
        FrameLayout.LayoutParams checkParams = LayoutHelper.createFrame(
                scaleSize(44), scaleSize(48), Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                0, 0, scaleSize(4), 0);
        row.addView(checkBox, checkParams);
        selectionViews.add(checkBox);
        row.setOnClickListener(view -> {
            // Tapping the row toggles the checkbox, which fires the listener above, but only while
            // operations are allowed.
            if (canOperate()) checkBox.setChecked(!checkBox.isChecked());
        });

        View separator = new View(context);
        separator.setBackgroundColor(0xFFEDEDED);
        row.addView(separator, LayoutHelper.createFrame(-1, 1,
                Gravity.BOTTOM, scaleSize(14), 0, scaleSize(14), 0));
    }

    /**
     * A footer with a click action is drawn in blue and runs that action when tapped; one without
     * is gray.
     */
    private void addStateText(String value, Runnable click) {
        TextView view = text(root.getContext(), value, 14,
                click == null ? 0xFF888888 : BLUE, false);
        view.setGravity(Gravity.CENTER);
        list.addView(view, new LinearLayout.LayoutParams(-1, px(64)));
        if (click != null) view.setOnClickListener(item -> click.run());
    }

    /**
     * Recomputes the summary, the selection line and enabled states from the current fields; it is
     * called after every render, selection change and submit.
     */
    private void updateControls() {
        if (root == null || destroyed) return;
        int online = 0;
        for (Member member : members) if (member.online) online += 1;
        String suffix = StringDecoder._se_v1("").intern();
        // Example: total 45, 40 loaded, 12 online gives the partial form built from 40, 45 and 12;
        // with all 45 loaded, the online and offline counts are shown instead.
        String overview = total < 0 ? StringDecoder._se_v1("").intern()
                : members.size() == total
                ? StringDecoder._se_v1("").intern() + total + StringDecoder._se_v1("").intern() + online
                + StringDecoder._se_v1("").intern() + (members.size() - online) + suffix
                : StringDecoder._se_v1("").intern() + members.size() + StringDecoder._se_v1("").intern() + total
                + StringDecoder._se_v1("").intern() + online + suffix;
        summary.setText(overview + (TextUtils.isEmpty(groupTitle)
                ? "" : StringDecoder._se_v1("").intern() + groupTitle));
        // Priority: submitting text, then the pending-verification text with the requested status,
        // then the selected count.
        selectionText.setText(submitting ? StringDecoder._se_v1("").intern()
                : !presenceCheckIds.isEmpty()
                ? StringDecoder._se_v1("").intern()
                + (presenceCheckOnline ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern())
                + StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern() + selectedIds.size() + suffix);
        setControlEnabled(addButton, canOperate());
        boolean selectionEnabled = canOperate() && !selectedIds.isEmpty();
        setControlEnabled(onlineButton, selectionEnabled);
        setControlEnabled(offlineButton, selectionEnabled);
        setControlEnabled(removeButton, selectionEnabled);
        for (CheckBox view : selectionViews) view.setEnabled(canOperate());
        // While submitting, the open create dialog's input, buttons and cancel-by-back are
        // disabled.
        if (createDialog != null) {
            if (createCountInput != null) createCountInput.setEnabled(!submitting);
            setControlEnabled(createDialog.getButton(DialogInterface.BUTTON_POSITIVE),
                    !submitting);
            setControlEnabled(createDialog.getButton(DialogInterface.BUTTON_NEGATIVE),
                    !submitting);
            createDialog.setCancelable(!submitting);
        }
    }

    /**
     * Operations require a finished, error-free load with no request in flight and no presence
     * verification pending, on the currently selected account.
     */
    private boolean canOperate() {
        return !destroyed && loaded && !loading && !submitting
                && TextUtils.isEmpty(loadError) && presenceCheckIds.isEmpty()
                && getCurrentAccount() == UserConfig.selectedAccount;
    }

    private JSONObject groupBody() {
        JSONObject body = new JSONObject();
        try {
            body.put(StringDecoder._se_v1("").intern(), groupId);
            // The chat id is added only when positive; loadPage never sends without one.
            if (chatId > 0L) body.put(StringDecoder._se_v1("").intern(), chatId);
        } catch (Exception ignored) {
        }
        return body;
    }

    /**
     * Adds the selected ids to the group body; ids of members no longer in the loaded roster are
     * left out.
     */
    private JSONObject selectedBody() {
        JSONObject body = groupBody();
        JSONArray ids = new JSONArray();
        // Preserve the currently visible member order rather than HashSet order.
        for (Member member : members) if (selectedIds.contains(member.userId)) {
            ids.put(member.userId);
        }
        try {
            body.put(StringDecoder._se_v1("").intern(), ids);
        } catch (Exception ignored) {
        }
        return body;
    }

    private void setControlEnabled(View view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
        // Disabled controls are dimmed to 45% opacity as well as made unclickable.
        view.setAlpha(enabled ? 1f : 0.45f);
    }

    /**
     * Builds a label whose dp text size is multiplied by scaleFactor.
     */
    private TextView text(Context context, String value, int sizeDp,
                          int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                sizeDp * scaleFactor);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return view;
    }

    /**
     * Scales dp first, then converts to pixels; for example 15 at 0.96 gives dp(14.4).
     */
    private int px(int dp) {
        return AndroidUtilities.dp(dp * scaleFactor);
    }

    /**
     * Negative sizes, such as the -1 used for full width, pass through unchanged; for example 42
     * at 0.96 rounds to 40.
     */
    private int scaleSize(int size) {
        return size < 0 ? size
                : Math.round(size * scaleFactor);
    }

    private void toast(String message) {
        if (!destroyed && getParentActivity() != null) {
            // The message goes through GatUserMessage.forDisplay with a fallback text before
            // display.
            Toast.makeText(getParentActivity(),
                    GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always false, so swipes on this screen never slide the parent tabs.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean backward) {
        return false;
    }

    /**
     * Sets the target group and resets roster, selection, verification and creation state; it
     * returns this for chaining. Pending requests are invalidated so old replies cannot fill the
     * new group.
     */
    public GatGroupRealUsersActivity setGroupContext(String groupId,
                                                     long chatId,
                                                     String title) {
        invalidateRequest();
        // Null id and title become empty strings; groupBody and the summary rely on non-null
        // values.
        this.groupId = groupId == null ? "" : groupId;
        this.chatId = chatId;
        this.groupTitle = title == null ? "" : title;
        members.clear();
        selectedIds.clear();
        presenceCheckIds.clear();
        total = -1;
        loaded = false;
        createRequestId = null;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload happens only after a pause, which cancelled whatever was pending.
        if (reloadOnResume && root != null && !destroyed) {
            reloadOnResume = false;
            loadPage(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending requests are dropped, so the resume reload is what restores the roster.
        invalidateRequest();
        reloadOnResume = true;
    }

    @Override
    public void onFragmentDestroy() {
        // destroyed is set before invalidation so any late callback, render or toast returns
        // early.
        destroyed = true;
        invalidateRequest();
        if (createDialog != null) createDialog.dismiss();
        super.onFragmentDestroy();
    }

    /**
     * Immutable snapshot of one roster row; its online value is read both for display and for
     * presence verification.
     */
    private static class Member {
        final long userId;
        final String displayUid;
        final String nickname;
        final boolean online;

        Member(long userId, String displayUid, String nickname,
               boolean online) {
            this.userId = userId;
            this.displayUid = displayUid;
            this.nickname = nickname;
            this.online = online;
        }
    }
}
