/*
 * Shows a fixed, screen-scaled page with two balances and moves an amount between them through
 * GatProtocolRepository, keeping a pending record in shared preferences so an interrupted transfer
 * can be settled later. createView builds the layout from rectangles in source-image pixels, and
 * onResume loads the summaries and checks any stored record. startTransfer checks the input and
 * opens a payment password dialog. submitTransfer saves the record before sending.
 * finishPendingTransfer removes the record only when a returned status matches its token and, for
 * success, its amount and direction. Each async callback captures pageEpoch and is dropped by
 * isCurrentPage once the page pauses, is destroyed or the account changes.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.H2725822d;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.GatPaymentPasswordDialog;
import org.telegram.ui.Components.LayoutHelper;

public class GatBalanceConversionActivity extends BaseFragment {
    /**
     * Width in dp that the layout was drawn for; updateScaleFactor divides the screen width by it,
     * so a 411dp-wide screen gives a scale of about 1.096.
     */
    private static final float DESIGN_WIDTH_DP = 375f;
    /**
     * Design height of the scrolling content, scaled by the same factor as every other size.
     */
    private static final float CONTENT_HEIGHT_DP = 812f;

    private static final String BALANCE_LOADING_TEXT = "";
    private static final String BALANCE_ERROR_TEXT = "";

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private long ownerUserId;
    /**
     * Incremented on pause, on destroy and when onResume reactivates the page; callbacks compare
     * their captured copy through isCurrentPage, so a stale response never touches state.
     */
    private int pageEpoch;
    private boolean pageActive;
    /**
     * True while a summary request chain is in flight; it stops duplicate loads and makes
     * checkPlatformAvailable refuse transfers.
     */
    private boolean summaryLoading;
    /**
     * Set only by finishPendingTransfer for a retryable failure; it lets startTransfer resend the
     * stored record instead of querying its status again. Starting any request or pausing clears
     * it.
     */
    private boolean retryOriginalAllowed;
    /**
     * True while a submit or status request is outstanding, so no second request can start at the
     * same time.
     */
    private boolean submitting;
    /**
     * Set when a preferences commit fails; no code here resets it, so transfers and status checks
     * stay blocked for the rest of this fragment's life.
     */
    private boolean storageFailed;
    private float scaleFactor = 1f;

    private FrameLayout content;
    private EditText amountInput;
    private TextView walletBalanceView;
    private TextView platformAvailableView;
    private String walletBalanceText = H2725822d._se_v1("").intern();
    private String platformAvailableText = walletBalanceText;
    /**
     * Parsed available amount, or null when unknown or after an error; checkPlatformAvailable
     * refuses while it is null.
     */
    private BigDecimal platformAvailableAmount;
    /**
     * When set through setSummaryForQa, this fixed summary replaces network loading and every
     * transfer attempt ends in a modal.
     */
    private JSONObject qaSummary;
    /**
     * Becomes true after the first summary with a wallet value; from then on a failed load keeps
     * the last wallet text instead of showing error text.
     */
    private boolean summaryLoaded;

    @Override
    public View createView(Context context) {
        // The owner is fixed at the first view creation; a later account switch makes
        // isCurrentPage false instead of changing the owner.
        if (ownerUserId == 0L) {
            ownerUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        }
        // The page draws its own header and back button, so the shared action bar is not added.
        actionBar.setAddToContainer(false);
        // Must run before buildPage, because every size and position is multiplied by scaleFactor.
        updateScaleFactor();

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffbde4fc);
        root.setPadding(0, AndroidUtilities.statusBarHeight, 0, 0);
        // Keep the page below the status bar and any display cutout
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top = Math.max(AndroidUtilities.statusBarHeight, insets.getSystemWindowInsetTop());
            // Display cutouts are reported only from API 28, so older devices use the status bar
            // and system inset alone.
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
            }
            view.setPadding(0, top, 0, 0);
            return insets;
        });

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, LayoutHelper.createFrame(-1, -1));

        content = new FrameLayout(context);
        // The content keeps a fixed scaled height, so on short screens the scroll view scrolls
        // instead of squeezing the layout.
        scrollView.addView(content, LayoutHelper.createScroll(-1, scaleDesignDp(CONTENT_HEIGHT_DP), Gravity.TOP));

        buildPage(context);
        fragmentView = root;
        // Shows fixed summary figures as soon as the views exist, without waiting for onResume.
        if (qaSummary != null) {
            applyWalletSummary(qaSummary, true);
        }
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        pageActive = false;
        // Invalidates every in-flight callback, so none updates views of a destroyed page.
        pageEpoch++;
        super.onFragmentDestroy();
    }

    @Override
    public void onPause() {
        pageActive = false;
        pageEpoch++;
        // These flags are cleared here because their callbacks will be dropped by the epoch
        // change; otherwise the page would stay locked after returning.
        submitting = false;
        retryOriginalAllowed = false;
        summaryLoading = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The epoch changes only on becoming active, so a repeated onResume does not cancel
        // requests made during the same active period.
        if (!pageActive) {
            pageActive = true;
            pageEpoch++;
        }
        // Before createView there are no views to fill, so loading waits for a later resume.
        if (fragmentView == null) return;
        loadWalletSummary();
        // Passing false hides the retryable-failure and still-unresolved modals; a finished
        // transfer still shows its result.
        resolvePendingTransfer(false);
    }

    public GatBalanceConversionActivity setSummaryForQa(JSONObject summary) {
        qaSummary = summary;
        return this;
    }

    private void buildPage(Context context) {
        // Coordinates are pixels in source images 1125 wide, three times the design width;
        // addSourceRect converts them through designSize.
        addSlice(context, R.drawable.im_balance_conversion_background, 0, 168, 1125, 2268, ImageView.ScaleType.FIT_XY);
        addSlice(context, R.drawable.im_balance_conversion_header, 0, 0, 1125, 168, ImageView.ScaleType.FIT_XY);

        TextView title = text(context, H2725822d._se_v1("").intern(), 16f, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(designPx(2), 0, designPx(1), 0x99000000);
        addSourceRect(content, title, 350, 38, 425, 86);

        addSlice(context, R.drawable.im_balance_conversion_back, 51, 50, 46, 62, ImageView.ScaleType.FIT_CENTER);
        View backHit = new View(context);
        backHit.setClickable(true);
        backHit.setOnClickListener(view -> finishFragment());
        // The touch area covers the whole 160 by 168 top-left corner, much larger than the 46 by
        // 62 arrow.
        addSourceRect(content, backHit, 0, 0, 160, 168);

        addSlice(context, R.drawable.im_balance_conversion_panel, 77, 299, 970, 941, ImageView.ScaleType.FIT_XY);
        addSlice(context, R.drawable.im_balance_conversion_refresh, 513, 334, 98, 80, ImageView.ScaleType.FIT_CENTER);
        View refreshHit = new View(context);
        refreshHit.setClickable(true);
        // A manual refresh passes true, so the user gets a modal when the stored transfer's status
        // is not final.
        refreshHit.setOnClickListener(view -> {
            loadWalletSummary();
            resolvePendingTransfer(true);
        });
        addSourceRect(content, refreshHit, 496, 308, 132, 132);

        addSlice(context, R.drawable.im_balance_conversion_wallet_logo, 262, 486, 95, 95, ImageView.ScaleType.FIT_CENTER);
        addSlice(context, R.drawable.im_balance_conversion_platform_logo, 756, 487, 95, 94, ImageView.ScaleType.FIT_CENTER);
        addSlice(context, R.drawable.im_balance_conversion_wallet_balance_bg, 122, 632, 375, 97, ImageView.ScaleType.FIT_XY);
        addSlice(context, R.drawable.im_balance_conversion_available_bg, 587, 633, 423, 96, ImageView.ScaleType.FIT_XY);

        TextView walletBalanceLabel = text(context, H2725822d._se_v1("").intern(), 12.6f, 0xff464646, false);
        String labelFont = H2725822d._se_v1("").intern();
        walletBalanceLabel.setTypeface(Typeface.create(labelFont, Typeface.NORMAL));
        walletBalanceLabel.setSingleLine(true);
        walletBalanceLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addSourceRect(content, walletBalanceLabel, 148, 646, 155, 66);

        // Created with the current text, so a summary applied earlier is shown at once.
        walletBalanceView = text(context, walletBalanceText, 12f, Color.BLACK, true);
        walletBalanceView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        walletBalanceView.setSingleLine(true);
        addSourceRect(content, walletBalanceView, 321, 646, 158, 66);

        TextView platformAvailableLabel = text(context, H2725822d._se_v1("").intern(), 12.6f, 0xff464646, false);
        platformAvailableLabel.setTypeface(Typeface.create(labelFont, Typeface.NORMAL));
        platformAvailableLabel.setSingleLine(true);
        platformAvailableLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addSourceRect(content, platformAvailableLabel, 609, 646, 196, 66);

        platformAvailableView = text(context, platformAvailableText, 12f, Color.BLACK, true);
        platformAvailableView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        platformAvailableView.setSingleLine(true);
        addSourceRect(content, platformAvailableView, 817, 646, 171, 66);

        addSlice(context, R.drawable.im_balance_conversion_input_bg, 374, 885, 381, 92, ImageView.ScaleType.FIT_XY);
        amountInput = new EditText(context);
        amountInput.setSingleLine(true);
        // Digits and one decimal point, at most 12 characters; normalizedAmount later rejects more
        // than two decimal places.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(16f));
        amountInput.setTextColor(Color.BLACK);
        amountInput.setHintTextColor(0xff818181);
        amountInput.setHint(H2725822d._se_v1("").intern());
        amountInput.setGravity(Gravity.CENTER);
        amountInput.setIncludeFontPadding(false);
        amountInput.setPadding(0, 0, 0, 0);
        amountInput.setBackgroundColor(Color.TRANSPARENT);
        addSourceRect(content, amountInput, 385, 889, 360, 84);

        addSlice(context, R.drawable.im_balance_conversion_to_wallet_bg, 226, 1049, 218, 89, ImageView.ScaleType.FIT_XY);
        addSlice(context, R.drawable.im_balance_conversion_to_platform_bg, 667, 1049, 232, 89, ImageView.ScaleType.FIT_XY);
        String walletDirection = H2725822d._se_v1("").intern();
        // Each button passes a fixed direction string that startTransfer, checkPlatformAvailable
        // and resolvePendingTransfer compare against.
        addActionButton(context, H2725822d._se_v1("").intern(), 227, 1050, 217, 80, walletDirection);
        String platformDirection = H2725822d._se_v1("").intern();
        addActionButton(context, H2725822d._se_v1("").intern(), 668, 1050, 230, 80, platformDirection);
        updateBalanceViews();
    }

    private void addActionButton(Context context, String label, int x, int y, int w, int h, String direction) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(view -> startTransfer(direction));
        addSourceRect(content, button, x, y, w, h);
        TextView text = text(context, label, 13.2f, Color.WHITE, true);
        text.setGravity(Gravity.CENTER);
        button.addView(text, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * Checks run in order: fixed summary mode, page state and busy flag, storage failure, existing
     * record, amount, available balance; only then does the password dialog open.
     */
    private void startTransfer(String selectedDirection) {
        String title = H2725822d._se_v1("").intern();
        if (qaSummary != null) {
            showModal(title, H2725822d._se_v1("").intern());
            return;
        }
        if (!isCurrentPage(pageEpoch) || submitting) return;
        if (storageFailed) {
            showModal(title, H2725822d._se_v1("").intern());
            return;
        }
        JSONObject pending = pendingTransfer();
        // An existing record blocks a new transfer; unless a retryable failure was confirmed, the
        // status is queried again instead.
        if (pending != null && !retryOriginalAllowed) {
            resolvePendingTransfer(true);
            return;
        }
        // On a retry the direction and amount come from the stored record, whatever button was
        // pressed or text was typed.
        String direction = pending == null ? selectedDirection : pending.optString(H2725822d._se_v1("").intern());
        String amount;
        if (pending == null) {
            String input = amountInput == null || amountInput.getText() == null ? "" : amountInput.getText().toString().trim();
            // normalizedAmount gives "1.50" for "1.5" and empty text for "1.234", "0" or
            // non-numbers, and empty text shows the invalid-amount modal below.
            amount = normalizedAmount(input);
        } else {
            amount = pending.optString(H2725822d._se_v1("").intern());
        }
        if (amount.isEmpty()) {
            showModal(title, H2725822d._se_v1("").intern());
            return;
        }
        // Only one direction is checked against the available amount; checkPlatformAvailable
        // passes the other at once.
        if (!checkPlatformAvailable(direction, amount)) return;
        AndroidUtilities.hideKeyboard(amountInput);
        // Captured so a password entered after the page paused or the account changed is dropped.
        int epoch = pageEpoch;
        showDialog(new GatPaymentPasswordDialog(getParentActivity() == null ? amountInput.getContext() : getParentActivity(), password -> {
            if (isCurrentPage(epoch)) submitTransfer(direction, amount, password);
        }, null));
    }

    /**
     * State may change while the password dialog is open, so every check runs again before
     * anything is stored or sent.
     */
    private void submitTransfer(String direction, String amount, String password) {
        String tokenPrefix = H2725822d._se_v1("").intern();
        if (!isCurrentPage(pageEpoch) || submitting || storageFailed) return;
        JSONObject pending = pendingTransfer();
        String amountKey = H2725822d._se_v1("").intern();
        String directionKey = H2725822d._se_v1("").intern();
        // A stored record may only be resent after a confirmed retryable failure and only for
        // exactly the direction and amount the dialog was opened with; otherwise its status is
        // queried.
        if (pending != null && (!retryOriginalAllowed
                || !direction.equals(pending.optString(directionKey))
                || !amount.equals(pending.optString(amountKey)))) {
            resolvePendingTransfer(true);
            return;
        }
        if (!checkPlatformAvailable(direction, amount)) return;
        String tokenKey = H2725822d._se_v1("").intern();
        // A new record gets a random UUID token; a retry sends the stored token again rather than
        // creating a new one.
        if (pending == null) {
            pending = new JSONObject();
            try {
                pending.put(tokenKey, tokenPrefix + UUID.randomUUID());
                pending.put(amountKey, amount);
                pending.put(directionKey, direction);
            } catch (Exception e) {
                return;
            }
        }
        // commit is synchronous and must succeed before the request is sent, so a transfer is
        // never sent without a record that the next resume can settle.
        if (!transferPreferences().edit().putString(pendingPreferenceKey(), pending.toString()).commit()) {
            storageFailed = true;
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }
        int epoch = pageEpoch;
        JSONObject submitted = pending;
        // The retry permission is used up by this send.
        retryOriginalAllowed = false;
        submitting = true;
        protocolRepository.submitServiceBalanceTransfer(currentAccount, pending.optString(tokenKey),
                direction, amount, password, (success, message, status) -> {
                    // Dropped if the page changed or the stored record was removed or replaced by
                    // one with a different token.
                    if (!isCurrentPage(epoch) || !isPending(submitted)) return;
                    submitting = false;
                    // A successful call whose status is accepted by finishPendingTransfer is fully
                    // handled; any other outcome falls through to a message.
                    if (success && finishPendingTransfer(submitted, status, true)) return;
                    if (requiresPasswordSetup(message)) {
                        showPasswordSetupPrompt(message);
                    } else {
                        String title = H2725822d._se_v1("").intern();
                        // Two specific failure messages get their own handling; any other text
                        // goes through GatUserMessage.forDisplay with a fallback and a suffix.
                        if (!success && H2725822d._se_v1("").intern().equals(message)) {
                            showModal(title, H2725822d._se_v1("").intern());
                        } else if (!success && H2725822d._se_v1("").intern().equals(message)) {
                            showModal(title, message);
                        } else {
                            showModal(title, firstNonEmpty(GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), H2725822d._se_v1("").intern())
                                    + H2725822d._se_v1("").intern());
                        }
                    }
                    // After a message the stored record is queried quietly, since the send may
                    // have reached the server anyway.
                    resolvePendingTransfer(false);
                });
    }

    private void resolvePendingTransfer(boolean allowQueued) {
        // Does nothing in fixed summary mode, while another request is out, or after a storage
        // failure.
        if (qaSummary != null || !isCurrentPage(pageEpoch) || submitting || storageFailed) return;
        JSONObject pending = pendingTransfer();
        if (pending == null) return;
        String token = pending.optString(H2725822d._se_v1("").intern());
        String amountKey = H2725822d._se_v1("").intern();
        String directionKey = H2725822d._se_v1("").intern();
        // A record with no token, an invalid amount or a direction other than the two known values
        // shows a modal and stays stored; unparseable stored text also ends here, because
        // pendingTransfer returns an empty object for it.
        if (token.isEmpty() || normalizedAmount(pending.optString(amountKey)).isEmpty()
                || (!H2725822d._se_v1("").intern().equals(pending.optString(directionKey))
                && !H2725822d._se_v1("").intern().equals(pending.optString(directionKey)))) {
            showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            return;
        }
        // Puts the outstanding amount back in the input so the user sees what is being settled.
        if (amountInput != null) amountInput.setText(pending.optString(amountKey));
        int epoch = pageEpoch;
        retryOriginalAllowed = false;
        submitting = true;
        protocolRepository.getServiceBalanceTransferStatus(currentAccount, token, (success, message, status) -> {
            if (!isCurrentPage(epoch) || !isPending(pending)) return;
            submitting = false;
            if (success && finishPendingTransfer(pending, status, allowQueued)) return;
            // Status not final: only a manual check shows a modal, and the record stays for the
            // next attempt.
            if (allowQueued) {
                showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
            }
        });
    }

    /**
     * Returns true when it handled the status, including a storage failure, and false to keep the
     * record as it is. It requires a set flag, a matching token and a non-empty field before
     * reading the state.
     */
    private boolean finishPendingTransfer(JSONObject pending, JSONObject status, boolean showModal) {
        if (status == null || !isPending(pending)
                || !status.optBoolean(H2725822d._se_v1("").intern())) {
            return false;
        }
        String tokenKey = H2725822d._se_v1("").intern();
        if (!pending.optString(tokenKey).equals(status.optString(tokenKey))
                || status.optString(H2725822d._se_v1("").intern()).isEmpty()) {
            return false;
        }
        // Lowercased with Locale.US so device locale rules, such as Turkish dotted I, do not
        // change the comparison.
        String state = status.optString(H2725822d._se_v1("").intern()).trim().toLowerCase(Locale.US);
        boolean completed = H2725822d._se_v1("").intern().equals(state)
                || H2725822d._se_v1("").intern().equals(state);
        boolean retryable = status.optBoolean(H2725822d._se_v1("").intern());
        // A second flag must be set, and a completed state that is also marked retryable is not
        // accepted.
        if (!status.optBoolean(H2725822d._se_v1("").intern()) || (completed && retryable)) {
            return false;
        }
        boolean success = status.optBoolean(H2725822d._se_v1("").intern());
        String summaryKey = H2725822d._se_v1("").intern();
        String title = H2725822d._se_v1("").intern();
        if (success) {
            String directionKey = H2725822d._se_v1("").intern();
            // Direction must match, and the returned amount is normalized first, so "10" matches a
            // stored "10.00".
            if (!pending.optString(directionKey).equals(status.optString(directionKey))) return false;
            String amountKey = H2725822d._se_v1("").intern();
            if (!pending.optString(amountKey).equals(normalizedAmount(status.optString(amountKey)))) return false;
            boolean terminal = H2725822d._se_v1("").intern().equals(state)
                    || H2725822d._se_v1("").intern().equals(state)
                    || H2725822d._se_v1("").intern().equals(state)
                    || H2725822d._se_v1("").intern().equals(state);
            // A success state that is not completed clears the record only if it is one of four
            // terminal states and marked retryable.
            if (!completed && (!terminal || !retryable)) return false;
        } else {
            // A retryable failure keeps the pending record so the original transfer can be resent
            if (!H2725822d._se_v1("").intern().equals(state) || !retryable) return false;
            // Lets startTransfer resend the stored token, direction and amount without new input.
            retryOriginalAllowed = true;
            if (status.optBoolean(summaryKey)) applyWalletSummary(status, true);
            if (showModal) showModal(title, H2725822d._se_v1("").intern());
            return true;
        }
        // Kept so that, if removing fails, the record can be written back rather than left in an
        // unknown state.
        String previousPending = transferPreferences().getString(pendingPreferenceKey(), "");
        if (!transferPreferences().edit().remove(pendingPreferenceKey()).commit()) {
            transferPreferences().edit().putString(pendingPreferenceKey(), previousPending).commit();
            storageFailed = true;
            showModal(title, H2725822d._se_v1("").intern());
            return true;
        }
        // The input is cleared only when the state is completed.
        if (completed && amountInput != null) amountInput.setText("");
        // A summary included in the status is shown directly; otherwise both summaries are loaded
        // again.
        if (status.optBoolean(summaryKey)) applyWalletSummary(status, true); else loadWalletSummary();
        // This result modal appears even when showModal is false.
        showModal(title, completed ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern());
        return true;
    }

    /**
     * Applies only to one direction. It refuses while summaries load, while the amount is unknown
     * or zero, and when the request is larger: with 50.00 available, "50.01" is refused and
     * "50.00" passes.
     */
    private boolean checkPlatformAvailable(String direction, String amount) {
        if (!H2725822d._se_v1("").intern().equals(direction)) return true;
        String title = H2725822d._se_v1("").intern();
        if (summaryLoading) {
            showModal(title, H2725822d._se_v1("").intern());
            return false;
        }
        if (platformAvailableAmount == null) {
            showModal(title, H2725822d._se_v1("").intern());
            return false;
        }
        if (platformAvailableAmount.signum() == 0) {
            showModal(title, H2725822d._se_v1("").intern());
            return false;
        }
        // amount is already normalized by the caller, so the BigDecimal parse matches the stored
        // form.
        if (new BigDecimal(amount).compareTo(platformAvailableAmount) > 0) {
            showModal(title, H2725822d._se_v1("").intern());
            return false;
        }
        return true;
    }

    /**
     * Loads the summary with true first and shows only the wallet part, then with false, which
     * also updates the available amount.
     */
    private void loadWalletSummary() {
        if (qaSummary != null) {
            applyWalletSummary(qaSummary, true);
            return;
        }
        if (summaryLoading || !isCurrentPage(pageEpoch)) return;
        int epoch = pageEpoch;
        summaryLoading = true;
        protocolRepository.getServiceWalletSummary(currentAccount, true, (walletSuccess, walletMessage, walletSummary) -> {
            if (!isCurrentPage(epoch)) return;
            summaryLoading = false;
            if (walletSuccess && walletSummary != null) {
                applyWalletSummary(walletSummary, false);
                // Set again so transfers stay refused until the second request returns.
                summaryLoading = true;
                protocolRepository.getServiceWalletSummary(currentAccount, false, (platformSuccess, platformMessage, platformSummary) -> {
                    if (!isCurrentPage(epoch)) return;
                    summaryLoading = false;
                    if (platformSuccess && platformSummary != null) {
                        applyWalletSummary(platformSummary, true);
                    } else {
                        platformAvailableText = H2725822d._se_v1("").intern();
                        platformAvailableAmount = null;
                        updateBalanceViews();
                    }
                });
                return;
            }
            String errorText = H2725822d._se_v1("").intern();
            // Before any success the wallet shows error text; after one, the old value stays and
            // the server message is shown in a modal instead.
            if (!summaryLoaded) {
                walletBalanceText = errorText;
            } else if (!TextUtils.isEmpty(walletMessage)) {
                String displayMessage = GatUserMessage.forDisplay(walletMessage, H2725822d._se_v1("").intern());
                showModal(H2725822d._se_v1("").intern(), displayMessage);
            }
            platformAvailableText = errorText;
            platformAvailableAmount = null;
            updateBalanceViews();
        });
    }

    /**
     * Wallet text is the first non-empty of two keys, then of two keys in a nested object, each
     * formatted by moneyText. The platform value must match a pattern before it is formatted.
     */
    private void applyWalletSummary(JSONObject summary, boolean updatePlatform) {
        String walletRaw = firstNonEmpty(summary.optString(H2725822d._se_v1("").intern(), ""),
                summary.optString(H2725822d._se_v1("").intern(), ""));
        String walletValue = moneyText(walletRaw);
        String platformRaw = summary.optString(H2725822d._se_v1("").intern(), "").trim();
        String platformValue = platformRaw.matches(H2725822d._se_v1("").intern()) ? moneyText(platformRaw) : "";
        JSONObject gameSummary = summary.optJSONObject(H2725822d._se_v1("").intern());
        if (gameSummary != null) {
            walletValue = firstNonEmpty(walletValue,
                    moneyText(gameSummary.optString(H2725822d._se_v1("").intern(), "")),
                    moneyText(gameSummary.optString(H2725822d._se_v1("").intern(), "")));
        }
        String errorText = H2725822d._se_v1("").intern();
        // No wallet value: the old wallet text stays once loaded, and platform figures are cleared
        // only when updatePlatform is set or nothing was loaded yet.
        if (TextUtils.isEmpty(walletValue)) {
            if (!summaryLoaded) walletBalanceText = errorText;
            if (!summaryLoaded || updatePlatform) {
                platformAvailableText = errorText;
                platformAvailableAmount = null;
                updateBalanceViews();
            }
            return;
        }
        walletBalanceText = walletValue;
        if (updatePlatform) {
            // The amount is parsed from the raw text, not the formatted one, and only when a flag
            // (default true) is set and the pattern matched.
            platformAvailableAmount = summary.optBoolean(H2725822d._se_v1("").intern(), true)
                    && !TextUtils.isEmpty(platformValue) ? new BigDecimal(platformRaw) : null;
            platformAvailableText = platformAvailableAmount == null ? errorText : platformValue;
        }
        summaryLoaded = true;
        updateBalanceViews();
    }

    /**
     * Each value is shrunk horizontally to fit its field; text measuring 200px in a 150px field
     * gets a scale of 0.75.
     */
    private void updateBalanceViews() {
        if (walletBalanceView != null) {
            walletBalanceView.setText(walletBalanceText);
            // Reset first so the width is measured at normal scale, not the previous shrink.
            walletBalanceView.setTextScaleX(1f);
            float width = walletBalanceView.getPaint().measureText(walletBalanceText);
            float maxWidth = AndroidUtilities.dp(designSize(158));
            if (width > maxWidth) walletBalanceView.setTextScaleX(maxWidth / width);
        }
        if (platformAvailableView != null) {
            platformAvailableView.setText(platformAvailableText);
            platformAvailableView.setTextScaleX(1f);
            float width = platformAvailableView.getPaint().measureText(platformAvailableText);
            float maxWidth = AndroidUtilities.dp(designSize(171));
            if (width > maxWidth) platformAvailableView.setTextScaleX(maxWidth / width);
        }
    }

    /**
     * Shown when the server asks for a password to be set; the positive button opens
     * GatWalletEncryptActivity.
     */
    private void showPasswordSetupPrompt(String message) {
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(H2725822d._se_v1("").intern());
        builder.setMessage(firstNonEmpty(message, H2725822d._se_v1("").intern()));
        builder.setNegativeButton(H2725822d._se_v1("").intern(), null);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), (dialog, which) -> presentFragment(new GatWalletEncryptActivity()));
        showDialog(builder.create());
    }

    /**
     * Dropped silently when the fragment has no activity.
     */
    private void showModal(String title, String message) {
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    private boolean requiresPasswordSetup(String message) {
        // Both substrings must appear for the password setup prompt to be shown.
        return !TextUtils.isEmpty(message)
                && message.contains(H2725822d._se_v1("").intern())
                && message.contains(H2725822d._se_v1("").intern());
    }

    /**
     * True only for an active, unfinished page with the same epoch, a known owner, and that owner
     * still signed in on the selected account.
     */
    private boolean isCurrentPage(int epoch) {
        return pageActive && !isFinished && pageEpoch == epoch && ownerUserId > 0L
                && UserConfig.selectedAccount == currentAccount
                && UserConfig.getInstance(currentAccount).getClientUserId() == ownerUserId;
    }

    /**
     * Returns null when nothing is stored, and an empty object for unparseable text, so such a
     * record counts as present but malformed.
     */
    private JSONObject pendingTransfer() {
        String raw = transferPreferences().getString(pendingPreferenceKey(), "");
        if (raw.isEmpty()) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Compares tokens with the record stored now; an empty token never matches, so a malformed
     * record is never treated as this request's record.
     */
    private boolean isPending(JSONObject candidate) {
        JSONObject pending = pendingTransfer();
        if (pending == null) return false;
        String tokenKey = H2725822d._se_v1("").intern();
        return !candidate.optString(tokenKey).isEmpty()
                && candidate.optString(tokenKey).equals(pending.optString(tokenKey));
    }

    private SharedPreferences transferPreferences() {
        return MessagesController.getMainSettings(currentAccount);
    }

    /**
     * The owner id suffix gives each user on this account storage a separate record.
     */
    private String pendingPreferenceKey() {
        return H2725822d._se_v1("").intern() + ownerUserId;
    }

    /**
     * setScale with UNNECESSARY throws when more than two decimals would be lost, and
     * longValueExact throws when the amount does not fit in a long. For example "12.3" gives
     * "12.30", while "0" and "0.001" both give empty text.
     */
    private String normalizedAmount(String value) {
        try {
            BigDecimal amount = new BigDecimal(value).setScale(2, RoundingMode.UNNECESSARY);
            return amount.movePointRight(2).longValueExact() > 0L ? amount.toPlainString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private String firstNonEmpty(String... values) {
        // Returns empty text when every value is null or empty.
        if (values == null) return "";
        for (String value : values) if (!TextUtils.isEmpty(value)) return value;
        return "";
    }

    private String moneyText(String value) {
        if (value == null) return "";
        // Three separator strings are removed before parsing; whatever does not then parse as a
        // double gives empty text.
        String number = value.trim().replace(H2725822d._se_v1("").intern(), "")
                .replace(H2725822d._se_v1("").intern(), "").replace(H2725822d._se_v1("").intern(), "");
        if (number.length() == 0) return "";
        try {
            // Locale.US keeps the decimal separator fixed whatever the device locale.
            return String.format(Locale.US, H2725822d._se_v1("").intern(), Double.parseDouble(number));
        } catch (Exception e) {
            return "";
        }
    }

    private void updateScaleFactor() {
        // Converts screen pixels to dp; a zero width before the display is measured falls back to
        // a scale of 1.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0.0f) width = DESIGN_WIDTH_DP;
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    private int scaleDesignDp(float value) {
        return Math.round(value * scaleFactor);
    }

    private float scaleFloat(float value) {
        return value * scaleFactor;
    }

    /**
     * Scales a design dp value, then converts it to screen pixels.
     */
    private int designPx(int value) {
        return AndroidUtilities.dp(scaleDesignDp(value));
    }

    // Source slices are drawn at three times the design width
    private int designSize(float value) {
        // With scale 1, 1125 source pixels become 375dp and 168 become 56dp.
        return Math.round(value / 3.0f * scaleFactor);
    }

    private TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // Sizes are in dip, not sp, so text scales with the layout and ignores the system font
        // size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sp));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        return view;
    }

    private ImageView addSlice(Context context, int resId, float x, float y, float w, float h, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        addSourceRect(content, view, x, y, w, h);
        return view;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView view = new ImageView(context);
        view.setImageResource(resId);
        view.setScaleType(scaleType);
        return view;
    }

    private void addSourceRect(FrameLayout parent, View view, float x, float y, float w, float h) {
        // Every child is placed absolutely by left and top margins inside content, with size and
        // margins from the same source rectangle.
        parent.addView(view, LayoutHelper.createFrame(designSize(w), designSize(h), Gravity.LEFT | Gravity.TOP, designSize(x), designSize(y), 0, 0));
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }
}
