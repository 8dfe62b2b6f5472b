/*
 * Runs raw business calls through GatProtocolRepository for debugging, and only in debug or beta
 * builds. It takes a flow name or a method name, JSON params and a timeout from the launch extras.
 * onCreate either hands a flow to runFlow, which fills default params and may chain two calls, or
 * invokes the named method directly. invoke logs each request and reply to logcat and to an
 * append-only file, then passes the outcome on. finishWithResult closes the activity at most once,
 * so a late reply and the delayed timeout cannot both finish it.
 */
package org.telegram.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.UserConfig;

public class GatBizRawDebugActivity extends Activity {
    private static final String TAG = "";
    private static final String RESULT_MARKER = "";
    /**
     * Used when the extras carry no timeout. onCreate raises any smaller value to 3,000 ms, so an
     * extra of 1000 becomes 3000.
     */
    private static final long DEFAULT_TIMEOUT_MS = 15_000L;

    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The first finishWithResult sets this flag; later results and the timeout runnable then
     * return without doing anything.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Same shape as the repository reply; invoke forwards ok, message and result unchanged.
     */
    private interface ResultCallback {
        void onResult(boolean ok, String message, JSONObject result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged before the build check, so refused launches still leave a line in the log.
        resultLog("");
        if (!isAllowed()) {
            resultLog("");
            finish();
            return;
        }

        // Application and display setup runs before any account lookup or protocol call.
        ApplicationLoader.postInitApplication();
        AndroidUtilities.checkDisplaySize(this, getResources().getConfiguration());

        // A missing intent or empty extras leaves the bundle null; each extra helper then returns
        // its default.
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        String flow = stringExtra(extras, StringDecoder._se_v1("").intern(), "");
        String method = stringExtra(extras, StringDecoder._se_v1("").intern(), "");
        JSONObject params = jsonExtra(extras, StringDecoder._se_v1("").intern());
        // Math.max sets the floor, e.g. a timeout extra of 500 still gives 3000 ms.
        long timeoutMs = Math.max(3_000L, longExtra(extras, StringDecoder._se_v1("").intern(), DEFAULT_TIMEOUT_MS));

        UserConfig userConfig = UserConfig.getInstance(UserConfig.selectedAccount);
        resultLog(StringDecoder._se_v1("").intern() + UserConfig.selectedAccount
                + StringDecoder._se_v1("").intern() + userConfig.isClientActivated()
                + StringDecoder._se_v1("").intern() + userConfig.getClientUserId()
                + "" + flow
                + "" + method
                + "" + params);

        // Posted before dispatch so every path ends, even a call that never replies. If a result
        // came first, finishWithResult ignores this call.
        handler.postDelayed(() -> finishWithLog(false, StringDecoder._se_v1("").intern()), timeoutMs);

        // A flow wins over a method: when both extras are set, the method is ignored.
        if (!TextUtils.isEmpty(flow)) {
            runFlow(flow, params);
            return;
        }

        if (TextUtils.isEmpty(method)) {
            finishWithLog(false, StringDecoder._se_v1("").intern());
            return;
        }

        invoke(method, params, StringDecoder._se_v1("").intern(), this::finishWithResult);
    }

    private void runFlow(String flow, JSONObject params) {
        // Flow names are matched exactly. An unknown name finishes as a failure with the name
        // appended to the message.
        if (flow.equals(StringDecoder._se_v1("").intern())) {
            runMemberGroupTransfer(params);
        } else if (flow.equals(StringDecoder._se_v1("").intern())) {
            runMemberGroupRedPacket(params);
        } else if (flow.equals(StringDecoder._se_v1("").intern())) {
            runMemberGroupReport(params);
        } else if (flow.equals(StringDecoder._se_v1("").intern())) {
            // This flow needs no chaining: it fills one default and makes a single call.
            JSONObject flowParams = withDefaults(params, StringDecoder._se_v1("").intern());
            invoke(StringDecoder._se_v1("").intern(), flowParams, StringDecoder._se_v1("").intern(), this::finishWithResult);
        } else {
            finishWithLog(false, StringDecoder._se_v1("").intern() + flow);
        }
    }

    /**
     * Two chained calls. The first uses the caller's params plus defaults. Only on success is a
     * second call made, built from one value in the first reply.
     */
    private void runMemberGroupTransfer(JSONObject params) {
        JSONObject transferParams = withDefaults(params, StringDecoder._se_v1("").intern());
        putIfEmpty(transferParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        putIfEmpty(transferParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        putIfEmpty(transferParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        putIfEmpty(transferParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        // Unless the caller set it, this value ends with the current time in milliseconds, so it
        // differs between runs.
        putIfEmpty(transferParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + System.currentTimeMillis());

        invoke("", transferParams, "", (ok, msg, result) -> {
            if (!ok) {
                finishWithResult(ok, msg, result);
                return;
            }
            // Second step: call again with a value taken from the first response.
            JSONObject nested = result != null ? result.optJSONObject(StringDecoder._se_v1("").intern()) : null;
            String valueKey = StringDecoder._se_v1("").intern();
            String value = nested != null ? nested.optString(valueKey, "") : "";
            JSONObject followUpParams = new JSONObject();
            put(followUpParams, valueKey, value);
            String fallback = StringDecoder._se_v1("").intern();
            String extraKey = StringDecoder._se_v1("").intern();
            // params is the object withDefaults filled, so defaults written above are also seen
            // here.
            put(followUpParams, extraKey, params != null ? params.optString(extraKey, fallback) : fallback);
            String followUpMethod = StringDecoder._se_v1("").intern();
            invoke(followUpMethod, followUpParams, followUpMethod, this::finishWithResult);
        });
    }

    private void runMemberGroupReport(JSONObject params) {
        JSONObject reportParams = withDefaults(params, StringDecoder._se_v1("").intern());
        putIfEmpty(reportParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        putIfEmpty(reportParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        String reportMethod = StringDecoder._se_v1("").intern();
        invoke(reportMethod, reportParams, reportMethod, this::finishWithResult);
    }

    private void runMemberGroupRedPacket(JSONObject params) {
        JSONObject redPacketParams = withDefaults(params, StringDecoder._se_v1("").intern());
        putIfEmpty(redPacketParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        putIfEmpty(redPacketParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        String countKey = StringDecoder._se_v1("").intern();
        // has() is used rather than putIfEmpty, so any caller value for the count, even 0, is
        // kept; only a missing key gets 3.
        if (!redPacketParams.has(countKey)) {
            put(redPacketParams, countKey, 3);
        }
        putIfEmpty(redPacketParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        putIfEmpty(redPacketParams, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern() + System.currentTimeMillis());

        String redPacketMethod = StringDecoder._se_v1("").intern();
        invoke(redPacketMethod, redPacketParams, redPacketMethod, this::finishWithResult);
    }

    /**
     * Writes a request line, calls the repository, writes a reply line tagged with the same source
     * and method, then runs the callback.
     */
    private void invoke(String method, JSONObject params, String source, ResultCallback callback) {
        resultLog(new StringBuilder(StringDecoder._se_v1("").intern())
                .append(source)
                .append(StringDecoder._se_v1("").intern())
                .append(method)
                .append(StringDecoder._se_v1("").intern())
                .append(params)
                .toString());
        protocolRepository.invokeBizRaw(method, params, (ok, msg, result) -> {
            resultLog(new StringBuilder(StringDecoder._se_v1("").intern())
                    .append(source)
                    .append(StringDecoder._se_v1("").intern())
                    .append(method)
                    .append(StringDecoder._se_v1("").intern())
                    .append(ok)
                    .append(StringDecoder._se_v1("").intern())
                    .append(safe(msg))
                    .append(StringDecoder._se_v1("").intern())
                    .append(result != null ? result.toString() : StringDecoder._se_v1("").intern())
                    .toString());
            callback.onResult(ok, msg, result);
        });
    }

    /**
     * Returns the caller's object itself when it is non-null, so defaults are written into params
     * rather than into a copy.
     */
    private JSONObject withDefaults(JSONObject params, String defaultValue) {
        JSONObject result = params != null ? params : new JSONObject();
        putIfEmpty(result, StringDecoder._se_v1("").intern(), defaultValue);
        return result;
    }

    private void finishWithResult(boolean ok, String msg, JSONObject result) {
        // compareAndSet lets only the first caller through; every later result or timeout is
        // dropped.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        // A missing result is logged as fixed text instead of null.
        String resultText = result != null ? result.toString() : StringDecoder._se_v1("").intern();
        resultLog(new StringBuilder(StringDecoder._se_v1("").intern())
                .append(ok)
                .append(StringDecoder._se_v1("").intern())
                .append(safe(msg))
                .append(StringDecoder._se_v1("").intern())
                .append(resultText)
                .toString());
        finish();
    }

    /**
     * Used for outcomes with no reply object, such as the timeout or a missing method.
     */
    private void finishWithLog(boolean ok, String msg) {
        finishWithResult(ok, msg, null);
    }

    private boolean isAllowed() {
        return BuildVars.DEBUG_VERSION || BuildVars.isBetaApp();
    }

    /**
     * Writes each line to logcat at error level and appends it to a file in the app's files
     * directory, prefixed with the current time in milliseconds. File errors are swallowed so
     * logging never stops a flow.
     */
    private void resultLog(String text) {
        String payload = StringDecoder._se_v1("").intern() + text;
        Log.e(StringDecoder._se_v1("").intern(), payload);
        try {
            File file = new File(getFilesDir(), StringDecoder._se_v1("").intern());
            try (FileOutputStream stream = new FileOutputStream(file, true)) {
                stream.write((System.currentTimeMillis() + StringDecoder._se_v1("").intern() + payload + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * An empty string counts as missing and returns the default.
     */
    private static String stringExtra(Bundle bundle, String key, String def) {
        if (bundle == null) {
            return def;
        }
        String value = bundle.getString(key);
        return TextUtils.isEmpty(value) ? def : value;
    }

    private static long longExtra(Bundle bundle, String key, long def) {
        if (bundle == null || !bundle.containsKey(key)) {
            return def;
        }
        try {
            // A long extra is returned as it is. For other types getLong falls back to the parsed
            // string form, so a string "5000" or an int 5000 gives 5000. Text that does not parse
            // throws and returns def.
            return bundle.getLong(key, Long.parseLong(String.valueOf(bundle.get(key))));
        } catch (Exception ignore) {
            return def;
        }
    }

    /**
     * Never returns null. Text that is not valid JSON is wrapped under a single key, so params
     * always reach the flows as an object.
     */
    private static JSONObject jsonExtra(Bundle bundle, String key) {
        String raw = stringExtra(bundle, key, StringDecoder._se_v1("").intern());
        try {
            return new JSONObject(raw);
        } catch (Exception ignore) {
            JSONObject wrapper = new JSONObject();
            put(wrapper, StringDecoder._se_v1("").intern(), raw);
            return wrapper;
        }
    }

    /**
     * JSONException is swallowed, so a rejected key or value just leaves the object unchanged.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes only when the key is missing or its string form is empty. A numeric value such as 5
     * reads as "5" and is kept.
     */
    private static void putIfEmpty(JSONObject object, String key, String value) {
        if (object != null && TextUtils.isEmpty(object.optString(key, ""))) {
            put(object, key, value);
        }
    }

    /**
     * Null becomes an empty string.
     */
    private static String safe(String text) {
        return TextUtils.isEmpty(text) ? "" : text.replace('\n', ' ');
    }
}
