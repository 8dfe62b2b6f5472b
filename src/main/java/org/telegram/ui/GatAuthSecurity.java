/*
 * Runs a multi-step verification flow in dialogs and hands the caller a Base64 payload built from
 * a server flow id and an SMS code, plus a separately entered PIN. prepare opens or reuses a
 * server flow, and may show a drag captcha first. sendCode and showSms obtain and collect the SMS
 * code, and complete and deliver finish the flow. Every server call goes through request, which
 * sends JSON inside TL_biz_invokeBizDataRaw on the selected account, uses a generation counter to
 * drop stale replies and enforces a 15-second timeout. The busy flag allows one authorize or
 * requestCode at a time. fail and cancel tear everything down and always answer the pending
 * callbacks.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import apkmanager.stringen.decode.StringDecoder;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

/**
 * Keeps all flow state for one activity; closed is only ever set to true, so after close() every
 * public entry point answers its callback with a failure at once.
 */
final class GatAuthSecurity {
    /**
     * On success it receives the payload, the SMS code and the PIN; every cancel or failure path
     * calls it once with (null, "", "").
     */
    interface AuthCallback {
        void done(String payload, String smsCode, String googlePin);
    }

    /**
     * Receives true and the remaining resend seconds after a code was sent or is still valid; on
     * cancel it receives false and either 0 or, for account verification, the remaining resend
     * seconds.
     */
    interface CodeCallback {
        void done(boolean sent, int retryAfter);
    }

    @Nullable
    private AuthCallback authCallback;
    /**
     * Set by authorize and requestCode; cleared only in deliver and finishCode, and cancel always
     * reaches finishCode, so every failure path releases it.
     */
    private boolean busy;
    private final Activity activity;
    @Nullable
    private CodeCallback codeCallback;
    @Nullable
    private AlertDialog dialog;
    /**
     * Account index captured by prepare; -1 until then, and cancel skips cancelRequest while it is
     * negative.
     */
    private int connectionAccount = -1;
    /**
     * Bumped by cancel, by each request, by a timeout and by a captcha retry; replies and timeouts
     * compare the value they captured, so only the newest request may act.
     */
    private int generation;
    /**
     * Deadline of the current flow in elapsedRealtime milliseconds, at most 900 seconds after the
     * flow response.
     */
    private long expiresAt;
    /**
     * Earliest elapsedRealtime at which another SMS may be requested; 0 means no wait.
     */
    private long resendAt;
    /**
     * Token of the request in flight, or 0 when none is pending.
     */
    private int requestToken;
    @Nullable
    private Runnable requestTimeout;
    @Nullable
    private Runnable smsCountdown;
    private String account = "";
    private String purpose = "";
    /**
     * An empty value means there is no usable flow; many error paths clear it so the next call
     * starts a new flow.
     */
    private String flowId = "";
    private String loginRetryAccount = "";
    /**
     * Login cooldown recorded from a server wait error; loginRetrySeconds applies it only to the
     * same account and two login purposes.
     */
    private long loginRetryAt;
    private boolean smsRequired;
    private boolean googleRequired;
    /**
     * True when the server required no captcha or the captcha passed; prepare reuses an existing
     * flow only while this holds.
     */
    private boolean captchaVerified;
    private boolean smsSent;
    /**
     * Capped at expiresAt in every assignment, so an SMS code never outlives its flow.
     */
    private long smsExpiresAt;
    /**
     * Lets showSms auto-send only on the first opening per flow; prepare resets it.
     */
    private boolean smsSendAttempted;
    /**
     * Guards against sending a second SMS request while one is in flight; sendCode returns
     * silently while it is set.
     */
    private boolean smsSending;
    private boolean closed;

    GatAuthSecurity(@NonNull Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts or reuses a flow, runs the captcha, SMS and PIN steps as needed, and ends in deliver
     * or in fail; both paths answer the callback exactly once.
     */
    void authorize(String account, String purpose, @Nullable String prefilledSmsCode, @NonNull AuthCallback callback) {
        if (busy || !alive()) {
            callback.done(null, "", "");
            return;
        }
        busy = true;
        authCallback = callback;
        // Checks the remembered login cooldown before any network call, so a server wait is
        // honoured locally.
        int retryAfter = loginRetrySeconds(account, purpose);
        if (retryAfter > 0) {
            fail(errorMessage(StringDecoder._se_v1("").intern() + retryAfter));
            return;
        }
        prepare(account, purpose, () -> {
            if (smsRequired) {
                // A prefilled code skips the SMS dialog only while the last sent code is still
                // valid and the text matches the expected pattern; otherwise the SMS dialog opens.
                if (hasSmsCode() && prefilledSmsCode != null && prefilledSmsCode.matches(StringDecoder._se_v1("").intern())) {
                    complete(prefilledSmsCode);
                } else {
                    showSms();
                }
            } else {
                complete("");
            }
        });
    }

    /**
     * Final shutdown: cancel answers pending callbacks with a failure and dismisses any dialog,
     * and alive() stays false from then on.
     */
    void close() {
        closed = true;
        invalidate();
    }

    String flowId() {
        return flowId;
    }

    boolean hasFlow(String account, String purpose) {
        // A flow is usable only with a non-empty id, the same account and purpose, the same
        // selected Telegram account, and a deadline not yet reached; switching accounts therefore
        // invalidates it.
        return !flowId.isEmpty() && this.account.equals(account) && this.purpose.equals(purpose) && connectionAccount == UserConfig.selectedAccount && SystemClock.elapsedRealtime() < expiresAt;
    }

    void invalidate() {
        // cancel runs first so pending callbacks see a failure; clearing flowId afterwards forces
        // the next call through a fresh prepare.
        cancel();
        flowId = "";
    }

    void requestAccountCode(String account, String purpose, @NonNull CodeCallback callback) {
        // Adds the account-verification prefix; prepare and sendCode later drop the first nine
        // characters of such a purpose to get the server purpose.
        String fullPurpose = StringDecoder._se_v1("").intern() + purpose;
        // Once the resend wait for an existing flow is over, the flow is dropped so prepare opens
        // a fresh one; during the wait it is kept so requestCode can report the remaining seconds.
        if (hasFlow(account, fullPurpose) && resendSeconds() <= 0) {
            flowId = "";
        }
        requestCode(account, fullPurpose, callback);
    }

    /**
     * Only sends an SMS code and reports the outcome through the CodeCallback; it never opens the
     * SMS entry dialog.
     */
    void requestCode(String account, String purpose, @NonNull CodeCallback callback) {
        if (busy || !alive()) {
            callback.done(false, 0);
            return;
        }
        busy = true;
        codeCallback = callback;
        int retryAfter = loginRetrySeconds(account, purpose);
        if (retryAfter > 0) {
            fail(errorMessage(StringDecoder._se_v1("").intern() + retryAfter));
            return;
        }
        prepare(account, purpose, () -> {
            if (!smsRequired) {
                // A flow without SMS cannot deliver a code; the failure text depends on whether
                // the flow wants a Google PIN instead.
                fail(googleRequired ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
                return;
            }
            int currentRetryAfter = resendSeconds();
            // During the resend wait, a still-valid code counts as success and returns the
            // remaining seconds; with no valid code the caller gets a wait message instead.
            if (currentRetryAfter > 0) {
                if (hasSmsCode()) {
                    finishCode(true, currentRetryAfter);
                } else {
                    fail(StringDecoder._se_v1("").intern() + currentRetryAfter + StringDecoder._se_v1("").intern());
                }
                return;
            }
            sendCode(response -> finishCode(true, resendSeconds()), error -> fail(smsErrorMessage(error)));
        });
    }

    boolean requiresSms() {
        return smsRequired;
    }

    /**
     * Lets the caller pass back a server error from its own submission; returns true when the
     * error was handled with a dialog, false when the caller should handle it.
     */
    boolean showError(@Nullable String error) {
        // This error voids the sent code, so the next attempt has to request a new SMS.
        if (StringDecoder._se_v1("").intern().equals(error)) {
            smsSent = false;
            smsExpiresAt = 0;
        }
        // Wait-type errors are first recorded as a login cooldown, then shown.
        if (error != null && (error.startsWith(StringDecoder._se_v1("").intern()) || error.startsWith(StringDecoder._se_v1("").intern()) || error.equals(StringDecoder._se_v1("").intern()))) {
            rememberLoginRetry(error);
            fail(errorMessage(error));
            return true;
        }
        // These errors end the flow, so the next attempt starts a new one.
        if (error != null && (error.startsWith(StringDecoder._se_v1("").intern()) || error.startsWith(StringDecoder._se_v1("").intern())
            || error.startsWith(StringDecoder._se_v1("").intern()) || error.startsWith(StringDecoder._se_v1("").intern())
            || error.contains(StringDecoder._se_v1("").intern()))) {
            flowId = "";
            fail(errorMessage(error));
            return true;
        }
        return false;
    }

    private boolean accountVerification() {
        // The prefix added by requestAccountCode marks account verification, which changes request
        // bodies, methods, wrapping and login flags.
        return purpose.startsWith(StringDecoder._se_v1("").intern());
    }

    private boolean alive() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Teardown order matters. Bumping generation first makes any reply still in flight harmless.
     * Timers and dialogs go next. The callbacks fire last, each cleared before it is invoked so a
     * re-entrant call cannot fire it twice.
     */
    private void cancel() {
        generation++;
        if (requestToken != 0 && connectionAccount >= 0) {
            ConnectionsManager.getInstance(connectionAccount).cancelRequest(requestToken, false);
        }
        requestToken = 0;
        clearRequestTimeout();
        clearSmsCountdown();
        smsSending = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        AuthCallback auth = authCallback;
        authCallback = null;
        // Also clears busy; for account verification it passes the remaining resend seconds so the
        // caller can still show a countdown.
        finishCode(false, accountVerification() ? resendSeconds() : 0);
        if (auth != null) {
            auth.done(null, "", "");
        }
    }

    private void clearRequestTimeout() {
        if (requestTimeout != null) {
            AndroidUtilities.cancelRunOnUIThread(requestTimeout);
        }
        requestTimeout = null;
    }

    private void clearSmsCountdown() {
        if (smsCountdown != null) {
            AndroidUtilities.cancelRunOnUIThread(smsCountdown);
        }
        smsCountdown = null;
    }

    private void complete(String smsCode) {
        // Checks the flow again because time spent in earlier dialogs may have let it expire.
        if (!hasFlow(account, purpose)) {
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        if (googleRequired) {
            LinearLayout layout = form();
            EditText pin = input(StringDecoder._se_v1("").intern(), true, 6);
            layout.addView(pin);
            AlertDialog dialog = makeDialog(StringDecoder._se_v1("").intern(), layout);
            // The click listener is set on the positive button after show, replacing the default
            // handler, so invalid PIN input keeps the dialog open with an error.
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String value = pin.getText().toString().trim();
                if (!value.matches(StringDecoder._se_v1("").intern())) {
                    pin.setError(StringDecoder._se_v1("").intern());
                    return;
                }
                dialog.dismiss();
                deliver(smsCode, value);
            }));
            dialog.show();
            return;
        }
        deliver(smsCode, "");
    }

    /**
     * Builds JSON with the flow id and SMS code, encodes it as UTF-8 in URL-safe Base64 without
     * padding or line breaks, and adds a fixed header; the PIN goes to the callback separately.
     * For example, a 30-byte JSON gives 40 Base64 characters.
     */
    private void deliver(String smsCode, String pin) {
        String header = StringDecoder._se_v1("").intern();
        if (!hasFlow(account, purpose)) {
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put(StringDecoder._se_v1("").intern(), flowId);
            object.put(StringDecoder._se_v1("").intern(), smsCode);
            String payload = header + Base64.encodeToString(object.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            // Callback and busy are cleared before the call so the callback can start a new
            // authorize.
            AuthCallback callback = authCallback;
            authCallback = null;
            busy = false;
            if (callback != null) {
                callback.done(payload, smsCode, pin);
            }
        } catch (Exception e) {
            fail(StringDecoder._se_v1("").intern());
        }
    }

    /**
     * Maps a server error code to user text with ordered checks where the first match wins, so
     * overlapping contains checks must keep this order; null and unmatched codes get fixed
     * fallbacks.
     */
    static String errorMessage(@Nullable String code) {
        if (code == null) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        // waitSeconds returns 0 when the prefix is missing or the number is outside 1 to 86400, so
        // these three checks fall through to the text checks.
        int seconds = waitSeconds(code, StringDecoder._se_v1("").intern());
        if (seconds > 0) {
            return StringDecoder._se_v1("").intern() + seconds + StringDecoder._se_v1("").intern();
        }
        seconds = waitSeconds(code, StringDecoder._se_v1("").intern());
        if (seconds > 0) {
            return StringDecoder._se_v1("").intern() + seconds + StringDecoder._se_v1("").intern();
        }
        seconds = waitSeconds(code, StringDecoder._se_v1("").intern());
        if (seconds > 0) {
            return StringDecoder._se_v1("").intern() + seconds + StringDecoder._se_v1("").intern();
        }
        if (code.startsWith(StringDecoder._se_v1("").intern()) || code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern()) || code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (code.contains(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * cancel comes first so callbacks report failure and old dialogs close; the alert is stored in
     * dialog so a later cancel dismisses it too.
     */
    private void fail(@NonNull String message) {
        cancel();
        if (alive()) {
            dialog = new AlertDialog.Builder(activity).setTitle(StringDecoder._se_v1("").intern()).setMessage(message).setPositiveButton(StringDecoder._se_v1("").intern(), null).create();
            dialog.show();
        }
    }

    /**
     * Safe to call repeatedly: a second call finds no callback but still clears busy.
     */
    private void finishCode(boolean sent, int retryAfter) {
        CodeCallback callback = codeCallback;
        codeCallback = null;
        busy = false;
        if (callback != null) {
            callback.done(sent, retryAfter);
        }
    }

    private LinearLayout form() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = AndroidUtilities.dp(20);
        layout.setPadding(padding, 0, padding, 0);
        return layout;
    }

    private boolean hasSmsCode() {
        return smsSent && SystemClock.elapsedRealtime() < smsExpiresAt;
    }

    /**
     * The length limit is a LengthFilter on input; numeric fields only switch the keyboard and
     * input type.
     */
    private EditText input(String hint, boolean numeric, int maxLength) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return edit;
    }

    /**
     * Rounds the remaining milliseconds up to whole seconds. For example, 1500 ms left gives
     * (1500+999)/1000 = 2, 1 ms gives 1, and any past deadline gives 0.
     */
    private int loginRetrySeconds(String account, String purpose) {
        if (!StringDecoder._se_v1("").intern().equals(purpose) && !StringDecoder._se_v1("").intern().equals(purpose)) {
            return 0;
        }
        if (!account.equals(loginRetryAccount)) {
            return 0;
        }
        return (int) Math.max(0, (loginRetryAt - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    /**
     * The positive button has no listener here; callers replace its handler or hide it after show.
     * Both the negative button and a back-press cancel run cancel, and the dialog is stored so
     * cancel can dismiss it.
     */
    private AlertDialog makeDialog(String title, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(view)
            .setNegativeButton(StringDecoder._se_v1("").intern(), (dialog, which) -> cancel())
            .setPositiveButton(StringDecoder._se_v1("").intern(), null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(shown -> cancel());
        this.dialog = dialog;
        return dialog;
    }

    /**
     * Reuses the current flow only while it is valid and the captcha is done; otherwise it resets
     * all SMS state, requests a new flow, validates the reply and runs ready directly or after the
     * captcha.
     */
    private void prepare(String account, String purpose, Runnable ready) {
        String type = StringDecoder._se_v1("").intern();
        String localFail = StringDecoder._se_v1("").intern();
        if (hasFlow(account, purpose) && captchaVerified) {
            ready.run();
            return;
        }
        this.account = account;
        this.purpose = purpose;
        connectionAccount = UserConfig.selectedAccount;
        flowId = "";
        smsSent = false;
        smsSendAttempted = false;
        smsExpiresAt = 0;
        resendAt = 0;

        JSONObject data = new JSONObject();
        try {
            data.put(StringDecoder._se_v1("").intern(), this.account);
            data.put(StringDecoder._se_v1("").intern(), this.purpose);
            data.put(type, 2);
        } catch (Exception e) {
            fail(localFail);
            return;
        }

        // Account verification replaces the body: the purpose without its nine-character prefix,
        // and the account under two keys.
        if (accountVerification()) {
            data = new JSONObject();
            try {
                data.put(StringDecoder._se_v1("").intern(), this.purpose.substring(9));
                data.put(StringDecoder._se_v1("").intern(), this.account);
                data.put(StringDecoder._se_v1("").intern(), this.account);
                data.put(type, 2);
            } catch (Exception e) {
                fail(localFail);
                return;
            }
        }

        String method = accountVerification() ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
        request(method, data, response -> {
            try {
                flowId = response.getString(StringDecoder._se_v1("").intern());
                smsRequired = response.getBoolean(StringDecoder._se_v1("").intern());
                googleRequired = response.getBoolean(StringDecoder._se_v1("").intern());
                boolean captcha = response.getBoolean(StringDecoder._se_v1("").intern());
                int ttl = response.getInt(StringDecoder._se_v1("").intern());
                // The reply must carry a flow id, a positive ttl and a non-empty field, must
                // require a captcha or a PIN, and must meet per-purpose rules; any breach throws
                // into the catch, which clears the flow and fails.
                if (flowId.isEmpty() || ttl <= 0 || response.optString(StringDecoder._se_v1("").intern()).isEmpty()
                    || (!captcha && !googleRequired)
                    || (StringDecoder._se_v1("").intern().equals(this.purpose) && !captcha)
                    || ((StringDecoder._se_v1("").intern().equals(this.purpose) || accountVerification()) && (!captcha || !smsRequired))) {
                    throw new IllegalArgumentException();
                }
                // This purpose is accepted only as SMS without a Google PIN.
                if (StringDecoder._se_v1("").intern().equals(this.purpose) && (!smsRequired || googleRequired)) {
                    fail(StringDecoder._se_v1("").intern());
                    return;
                }
                // The ttl is capped at 900 seconds: a ttl of 3600 gives a deadline 900000 ms from
                // now, while a ttl of 120 gives 120000 ms.
                expiresAt = SystemClock.elapsedRealtime() + Math.min(ttl, 900) * 1000L;
                captchaVerified = !captcha;
                if (captcha) {
                    showCaptcha(response, ready);
                } else {
                    ready.run();
                }
            } catch (Exception e) {
                flowId = "";
                fail(StringDecoder._se_v1("").intern());
            }
        });
    }

    /**
     * Only codes with the wait prefix and 1 to 86400 seconds are recorded, and they apply to the
     * stored account field, not to a parameter.
     */
    private void rememberLoginRetry(@Nullable String code) {
        int seconds = code == null ? 0 : waitSeconds(code, StringDecoder._se_v1("").intern());
        if (seconds > 0) {
            loginRetryAccount = account;
            loginRetryAt = SystemClock.elapsedRealtime() + seconds * 1000L;
        }
    }

    private void request(String method, JSONObject payload, Response success) {
        request(method, payload, success, null);
    }

    /**
     * Puts the method name into the payload and, except for account verification with most
     * methods, nests it in an envelope. The UTF-8 body must not exceed 4096 bytes. The reply is
     * handled on the UI thread, and a 15-second timeout is armed.
     */
    private void request(String method, JSONObject payload, Response success, @Nullable Failure failure) {
        String accountField = StringDecoder._se_v1("").intern();
        if (!alive()) {
            cancel();
            return;
        }
        // Capturing the new generation marks every older reply and timeout as stale.
        int requestGeneration = ++generation;
        try {
            payload.put(accountField, method);
            if (!accountVerification() || method.startsWith(StringDecoder._se_v1("").intern())) {
                JSONObject wrapped = new JSONObject();
                wrapped.put(accountField, StringDecoder._se_v1("").intern());
                wrapped.put(StringDecoder._se_v1("").intern(), payload);
                payload = wrapped;
            }
        } catch (Exception e) {
            fail(StringDecoder._se_v1("").intern());
            return;
        }

        TLRPC.TL_biz_invokeBizDataRaw invoke = new TLRPC.TL_biz_invokeBizDataRaw();
        invoke.biz_data = new TLRPC.TL_bizDataRaw();
        invoke.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (invoke.biz_data.data.length > 4096) {
            fail(StringDecoder._se_v1("").intern());
            return;
        }

        requestToken = ConnectionsManager.getInstance(connectionAccount).sendRequest(invoke, (result, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Stale or late replies are dropped without touching state, because a newer request or
            // a cancel already owns it.
            if (requestGeneration != generation || !alive()) {
                return;
            }
            clearRequestTimeout();
            requestToken = 0;
            // A reply for an account that is no longer selected would act on the wrong session, so
            // the flow is cancelled instead.
            if (connectionAccount != UserConfig.selectedAccount) {
                cancel();
                return;
            }
            if (error != null) {
                requestFailed(error.text, failure);
                return;
            }
            try {
                if (!(result instanceof TLRPC.TL_bizDataRaw)) {
                    throw new IllegalArgumentException();
                }
                JSONObject response = new JSONObject(new String(((TLRPC.TL_bizDataRaw) result).data, StandardCharsets.UTF_8));
                // A reply counts as success only when its flag is true; otherwise the error text
                // comes from the first of three fields present, else empty.
                if (!response.optBoolean(StringDecoder._se_v1("").intern(), false)) {
                    String responseError = response.optString(StringDecoder._se_v1("").intern(), response.optString(StringDecoder._se_v1("").intern(), response.optString(StringDecoder._se_v1("").intern(), "")));
                    // For this method and error, a cooldown of 0 to 900 seconds updates the SMS
                    // validity; a cooldown of 0 marks the code as gone.
                    if (StringDecoder._se_v1("").intern().equals(method) && responseError.startsWith(StringDecoder._se_v1("").intern())) {
                        int cooldown = response.optInt(StringDecoder._se_v1("").intern(), -1);
                        if (cooldown >= 0 && cooldown <= 900) {
                            smsExpiresAt = Math.min(expiresAt, SystemClock.elapsedRealtime() + cooldown * 1000L);
                            smsSent = cooldown > 0;
                        }
                    }
                    requestFailed(responseError, failure);
                    return;
                }
                success.done(response);
            } catch (Exception e) {
                requestFailed(StringDecoder._se_v1("").intern(), failure);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors | (accountVerification() ? 0 : ConnectionsManager.RequestFlagWithoutLogin));
        // If no reply arrives within 15 seconds, this bumps generation so a late reply is ignored,
        // cancels the request and reports a failure code.
        requestTimeout = () -> {
            if (requestGeneration != generation) {
                return;
            }
            generation++;
            ConnectionsManager.getInstance(connectionAccount).cancelRequest(requestToken, false);
            requestToken = 0;
            requestFailed(StringDecoder._se_v1("").intern(), failure);
        };
        AndroidUtilities.runOnUIThread(requestTimeout, 15000);
    }

    /**
     * With a failure handler, the code goes to it, with null turned into ""; without one, the flow
     * ends and a dialog shows the mapped message.
     */
    private void requestFailed(String code, @Nullable Failure failure) {
        rememberLoginRetry(code);
        if (failure != null) {
            failure.done(code == null ? "" : code);
        } else {
            flowId = "";
            fail(StringDecoder._se_v1("").intern().equals(code) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern().equals(code) ? StringDecoder._se_v1("").intern() : errorMessage(code));
        }
    }

    /**
     * Same round-up as loginRetrySeconds: 59001 ms left shows as 60 seconds.
     */
    private int resendSeconds() {
        return (int) Math.max(0, (resendAt - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    /**
     * The guards run in order: valid flow, login cooldown, a send already in flight (returns with
     * no callback), then resend wait. Only after they pass are the sending and attempted flags
     * set.
     */
    private void sendCode(Response success, Failure failure) {
        String localFail = StringDecoder._se_v1("").intern();
        if (!hasFlow(account, purpose)) {
            failure.done(StringDecoder._se_v1("").intern());
            return;
        }
        int retryAfter = loginRetrySeconds(account, purpose);
        if (retryAfter > 0) {
            failure.done(StringDecoder._se_v1("").intern() + retryAfter);
            return;
        }
        if (smsSending) {
            return;
        }
        retryAfter = resendSeconds();
        if (retryAfter > 0) {
            failure.done(StringDecoder._se_v1("").intern() + retryAfter);
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put(StringDecoder._se_v1("").intern(), flowId);
        } catch (Exception e) {
            failure.done(localFail);
            return;
        }
        smsSending = true;
        smsSendAttempted = true;
        String method = StringDecoder._se_v1("").intern();
        if (accountVerification()) {
            String actualPurpose = purpose.substring(9);
            try {
                data.put(StringDecoder._se_v1("").intern(), actualPurpose);
                data.put(StringDecoder._se_v1("").intern(), account);
                data.put(StringDecoder._se_v1("").intern(), account);
            } catch (Exception e) {
                failure.done(localFail);
                return;
            }
            // For account verification, the server method depends on the purpose without its
            // prefix.
            method = StringDecoder._se_v1("").intern().equals(actualPurpose) ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        }
        request(method, data, response -> {
            smsSending = false;
            try {
                int resend = response.getInt(StringDecoder._se_v1("").intern());
                int expire = response.getInt(StringDecoder._se_v1("").intern());
                // Rejects resend outside 1 to 86400 or expire outside 1 to 900. For example,
                // resend 60 and expire 300 set resendAt to now+60 s and smsExpiresAt to the
                // earlier of now+300 s and the flow deadline.
                if (resend < 1 || resend > 86400 || expire < 1 || expire > 900) {
                    throw new IllegalArgumentException();
                }
                // The flow may have expired while the request was in flight, so a late success is
                // turned into a failure.
                if (!hasFlow(account, purpose)) {
                    failure.done(StringDecoder._se_v1("").intern());
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                resendAt = now + resend * 1000L;
                smsExpiresAt = Math.min(expiresAt, now + expire * 1000L);
                smsSent = true;
                success.done(response);
            } catch (Exception e) {
                failure.done(StringDecoder._se_v1("").intern());
            }
        }, error -> {
            smsSending = false;
            // The wait may arrive under either of two prefixes, and the first match wins; setting
            // resendAt makes the countdown show it.
            int waitSeconds = waitSeconds(error, StringDecoder._se_v1("").intern());
            if (waitSeconds == 0) {
                waitSeconds = waitSeconds(error, StringDecoder._se_v1("").intern());
            }
            if (waitSeconds > 0) {
                resendAt = SystemClock.elapsedRealtime() + waitSeconds * 1000L;
            }
            // These errors end the flow, so the SMS dialog offers a restart instead of a resend.
            if (error.startsWith(StringDecoder._se_v1("").intern()) || error.startsWith(StringDecoder._se_v1("").intern()) || error.equals(StringDecoder._se_v1("").intern()) || error.equals(StringDecoder._se_v1("").intern())) {
                flowId = "";
            }
            failure.done(error);
        });
    }

    /**
     * Only one captcha type is accepted. The captcha view is built from the reply, and a build
     * failure ends the flow. The dialog offers a restart link and sends the drag answer for
     * verification; on success ready runs.
     */
    private void showCaptcha(JSONObject response, Runnable ready) {
        String type = response.optString(StringDecoder._se_v1("").intern());
        if (!StringDecoder._se_v1("").intern().equals(type)) {
            flowId = "";
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        GatCaptchaView captcha;
        try {
            captcha = new GatCaptchaView(activity, response);
        } catch (Exception e) {
            flowId = "";
            fail(StringDecoder._se_v1("").intern());
            return;
        }
        LinearLayout layout = form();
        TextView prompt = new TextView(activity);
        String instruction = response.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        // Instructions longer than 120 characters are replaced with fixed text.
        prompt.setText(instruction.length() <= 120 ? instruction : StringDecoder._se_v1("").intern());
        prompt.setPadding(0, 0, 0, AndroidUtilities.dp(12));
        layout.addView(prompt);
        layout.addView(captcha, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView retry = new TextView(activity);
        retry.setText(StringDecoder._se_v1("").intern());
        retry.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        layout.addView(retry);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        AlertDialog current = makeDialog(StringDecoder._se_v1("").intern(), scroll);
        // The flow id is captured so a drag finished after a restart or a new flow is ignored.
        String captchaFlow = flowId;
        retry.setOnClickListener(v -> {
            if (dialog != current || !alive()) {
                return;
            }
            current.dismiss();
            // A retry voids any request in flight and the flow, then repeats prepare with the same
            // ready step, which usually shows a new captcha.
            generation++;
            if (requestToken != 0) {
                ConnectionsManager.getInstance(connectionAccount).cancelRequest(requestToken, false);
            }
            requestToken = 0;
            clearRequestTimeout();
            flowId = "";
            prepare(account, purpose, ready);
        });
        captcha.setOnDragComplete(() -> {
            if (dialog != current || !alive() || !captchaFlow.equals(flowId)) {
                return;
            }
            if (!hasFlow(account, purpose)) {
                flowId = "";
                fail(StringDecoder._se_v1("").intern());
                return;
            }
            String answer = captcha.answer();
            // A null answer leaves the dialog open so the user can drag again.
            if (answer == null) {
                return;
            }
            captcha.setEnabled(false);
            retry.setEnabled(false);
            JSONObject data = new JSONObject();
            try {
                data.put(StringDecoder._se_v1("").intern(), captchaFlow);
                data.put(StringDecoder._se_v1("").intern(), answer);
            } catch (Exception e) {
                fail(StringDecoder._se_v1("").intern());
                return;
            }
            // This call has no failure handler, so a rejected answer ends the flow and shows an
            // error through requestFailed.
            request(StringDecoder._se_v1("").intern(), data, verified -> {
                captchaVerified = true;
                current.dismiss();
                ready.run();
            });
        });
        // The positive button is hidden because verification starts when the drag ends.
        current.setOnShowListener(shown -> current.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE));
        current.show();
    }

    /**
     * Builds the SMS dialog and a once-per-second countdown that derives the message and button
     * states from the shared fields. The send button sends a code or restarts an expired flow.
     * Save checks the code and passes it to complete.
     */
    private void showSms() {
        LinearLayout layout = form();
        int padding = AndroidUtilities.dp(24);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), 0xFFFFFFFF));

        TextView titleView = new TextView(activity);
        titleView.setText(StringDecoder._se_v1("").intern());
        titleView.setTextSize(18);
        titleView.setTextColor(0xFF333333);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        TextView message = new TextView(activity);
        message.setTextSize(15);
        message.setTextColor(0xFF666666);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16));
        layout.addView(message);

        EditText code = input(StringDecoder._se_v1("").intern(), true, 6);
        code.setTextSize(16);
        code.setTextColor(0xFF333333);
        code.setHintTextColor(0xFFA9A9A9);
        code.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        code.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), 0xFFF3F3F3));
        LinearLayout.LayoutParams codeLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48));
        layout.addView(code, codeLayout);

        Button send = smsButton(StringDecoder._se_v1("").intern(), false);
        send.setStateListAnimator(null);
        send.setFontFeatureSettings(StringDecoder._se_v1("").intern());
        LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(44));
        sendLayout.topMargin = AndroidUtilities.dp(12);
        layout.addView(send, sendLayout);

        LinearLayout row = new LinearLayout(activity);
        Button cancel = smsButton(StringDecoder._se_v1("").intern(), false);
        Button save = smsButton(StringDecoder._se_v1("").intern(), true);
        row.addView(cancel, new LinearLayout.LayoutParams(0, AndroidUtilities.dp(44), 1));
        LinearLayout.LayoutParams saveLayout = new LinearLayout.LayoutParams(0, AndroidUtilities.dp(44), 1);
        saveLayout.leftMargin = AndroidUtilities.dp(12);
        row.addView(save, saveLayout);
        LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout.topMargin = AndroidUtilities.dp(20);
        layout.addView(row, rowLayout);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        final AlertDialog current = new AlertDialog.Builder(activity).setView(scroll).create();
        current.setCanceledOnTouchOutside(false);
        current.setOnCancelListener(shown -> cancel());
        // Stops the countdown only when this dialog is still current, so a newer dialog's
        // countdown is not cleared.
        current.setOnDismissListener(shown -> {
            if (dialog == current) {
                clearSmsCountdown();
            }
        });
        dialog = current;
        String smsFlowId = flowId;
        // Holds the last send error in a one-element array so the lambdas can change it.
        String[] lastError = new String[]{""};
        Runnable sendSms = () -> {
            if (dialog != current || !alive() || !smsFlowId.equals(flowId)) {
                return;
            }
            lastError[0] = "";
            sendCode(response -> {
                if (smsCountdown != null) {
                    smsCountdown.run();
                }
            }, error -> {
                lastError[0] = error;
                // If the flow changed during the send, the dialog can no longer recover, so the
                // error closes it.
                if (!smsFlowId.equals(flowId)) {
                    fail(smsErrorMessage(error));
                    return;
                }
                if (smsCountdown != null) {
                    smsCountdown.run();
                }
            });
            if (smsCountdown != null) {
                smsCountdown.run();
            }
        };
        // Stops any countdown from an earlier SMS dialog so only one loop runs.
        clearSmsCountdown();
        Runnable countdown = new Runnable() {
            @Override
            public void run() {
                // Removes its own pending post first, so direct calls from send results do not
                // start a second one-second loop.
                AndroidUtilities.cancelRunOnUIThread(this);
                if (dialog != current || !alive() || !smsFlowId.equals(flowId)) {
                    return;
                }
                boolean hasFlow = hasFlow(account, purpose);
                int resendAfter = resendSeconds();
                int retryAfter = loginRetrySeconds(account, purpose);
                // Wait errors are cleared once their cooldown ends, so the text falls back to the
                // current state.
                if (resendAfter == 0 && (lastError[0].startsWith(StringDecoder._se_v1("").intern()) || lastError[0].startsWith(StringDecoder._se_v1("").intern()))) {
                    lastError[0] = "";
                }
                if (retryAfter == 0 && lastError[0].startsWith(StringDecoder._se_v1("").intern())) {
                    lastError[0] = "";
                }
                // Priority order: login cooldown, expired flow, sending, last error, valid code,
                // code sent but expired, nothing sent yet.
                String smsMessage = retryAfter > 0 ? errorMessage(StringDecoder._se_v1("").intern() + retryAfter)
                    : !hasFlow ? StringDecoder._se_v1("").intern()
                    : smsSending ? StringDecoder._se_v1("").intern()
                    : !lastError[0].isEmpty() ? smsErrorMessage(lastError[0])
                    : hasSmsCode() ? StringDecoder._se_v1("").intern()
                    : smsSent ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                if (!smsMessage.contentEquals(message.getText())) {
                    message.setText(smsMessage);
                }
                String buttonText = retryAfter > 0 ? retryAfter + StringDecoder._se_v1("").intern()
                    : !hasFlow ? StringDecoder._se_v1("").intern()
                    : smsSending ? StringDecoder._se_v1("").intern()
                    : resendAfter > 0 ? resendAfter + StringDecoder._se_v1("").intern()
                    : smsSendAttempted ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
                if (!buttonText.contentEquals(send.getText())) {
                    send.setText(buttonText);
                }
                // Send is enabled while the flow is expired, so a tap restarts it; with a live
                // flow it needs the resend wait to be over.
                boolean enabled = !smsSending && retryAfter == 0 && (!hasFlow || resendAfter == 0);
                if (send.isEnabled() != enabled) {
                    send.setEnabled(enabled);
                    send.setAlpha(enabled ? 1f : .5f);
                }
                enabled = hasFlow && hasSmsCode() && !smsSending && retryAfter == 0;
                if (save.isEnabled() != enabled) {
                    save.setEnabled(enabled);
                    save.setAlpha(enabled ? 1f : .5f);
                }
                // The loop stops once the flow has expired and no login cooldown remains, leaving
                // the last state on screen.
                if (hasFlow || retryAfter > 0) {
                    AndroidUtilities.runOnUIThread(this, 1000);
                }
            }
        };
        smsCountdown = countdown;
        send.setOnClickListener(v -> {
            if (dialog != current || !alive()) {
                return;
            }
            // An expired flow is rebuilt through prepare, which may show the captcha again before
            // a new SMS dialog opens.
            if (!hasFlow(account, purpose)) {
                current.dismiss();
                flowId = "";
                prepare(account, purpose, () -> {
                    if (smsRequired) {
                        showSms();
                    } else {
                        complete("");
                    }
                });
            } else {
                sendSms.run();
            }
        });
        cancel.setOnClickListener(v -> cancel());
        save.setOnClickListener(v -> {
            String value = code.getText().toString().trim();
            // Input is checked in order: flow still valid, a code sent and not expired, then the
            // code pattern.
            if (!hasFlow(account, purpose)) {
                if (smsCountdown != null) {
                    smsCountdown.run();
                }
                return;
            }
            if (!hasSmsCode()) {
                code.setError(StringDecoder._se_v1("").intern());
                return;
            }
            if (!value.matches(StringDecoder._se_v1("").intern())) {
                code.setError(StringDecoder._se_v1("").intern());
                return;
            }
            current.dismiss();
            complete(value);
        });
        current.show();
        Window window = current.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the smaller of 360dp and the screen width minus 48dp; for example, a
            // 1080 px screen at density 3 gives min(1080, 936) = 936 px.
            window.setLayout(Math.min(AndroidUtilities.dp(360), AndroidUtilities.displaySize.x - AndroidUtilities.dp(48)), WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Draws the first state at once, then auto-sends only if no send has been tried for this
        // flow.
        countdown.run();
        if (!smsSendAttempted && hasFlow(account, purpose)) {
            sendSms.run();
        }
    }

    /**
     * Active buttons are filled with white text; inactive ones are light with colored text.
     */
    private Button smsButton(String text, boolean active) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(active ? 0xFFFFFFFF : 0xFF2B3DDF);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), active ? 0xFF2B3DDF : 0xFFF3F3F3));
        return button;
    }

    /**
     * Maps SMS-specific errors to fixed text before using the general mapping.
     */
    private String smsErrorMessage(String error) {
        if (error.startsWith(StringDecoder._se_v1("").intern()) || error.startsWith(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        if (error.equals(StringDecoder._se_v1("").intern()) || error.equals(StringDecoder._se_v1("").intern()) || error.equals(StringDecoder._se_v1("").intern())) {
            return StringDecoder._se_v1("").intern();
        }
        return errorMessage(error);
    }

    /**
     * Parses the number after the prefix and accepts only 1 to 86400. With prefix P, P30 gives 30,
     * while P0, P90000 and Pabc all give 0.
     */
    private static int waitSeconds(String code, String prefix) {
        if (!code.startsWith(prefix)) {
            return 0;
        }
        try {
            int value = Integer.parseInt(code.substring(prefix.length()));
            return value > 0 && value <= 86400 ? value : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Receives the error code for a failed request; the result paths pass it an empty string
     * rather than null.
     */
    private interface Failure {
        void done(String error);
    }

    /**
     * Receives the parsed JSON of a successful reply, after its success flag was checked.
     */
    private interface Response {
        void done(JSONObject response);
    }
}
