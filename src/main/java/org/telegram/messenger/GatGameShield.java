/*
 * Starts a native shield on a background thread and hands its local port to ConnectionsManager.
 * start() first sets the port to 0. A worker thread then reads a JSON seed from the app assets,
 * checks its version field, adds the unmasked client key, creates the shield and opens a rule that
 * returns a port. On success the port and the instance are stored under the class lock. On failure
 * the half-created instance is closed and the error is logged, and some statuses schedule a
 * delayed retry with a doubling delay. start() returns early while shield, starting or retryTask
 * is set, so overlapping calls don't launch a second attempt.
 */
package org.telegram.messenger;

import android.util.Log;

import apkmanager.stringen.decode.StringDecoder;

import com.norbetro.ydt.YdtException;
import com.norbetro.ydt.YdtGameShield;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;

public final class GatGameShield {
    /**
     * Set only after a port was accepted; once it is non-null, start() does nothing further.
     */
    private static YdtGameShield shield;
    /**
     * The retry currently posted to the handler; a posted task acts only while it is still the
     * value held here.
     */
    private static Runnable retryTask;
    /**
     * The delay for the next retry runs 1 s, 2 s, 4 s, 8 s, 16 s, then is capped at 30 s, and it
     * goes back to 1 s after a successful start.
     */
    private static long retryDelay = 1_000L;
    /**
     * True from the thread launch until the worker's finally block runs.
     */
    private static boolean starting;

    private GatGameShield() {
    }

    // Unmasks the client key and wipes the temporary buffer afterwards.
    private static String clientKey() {
        // Each byte is XORed with the byte at the same index of the mask, so the mask must be at
        // least as long as the masked array.
        byte[] key = new byte[BuildConfig.YDT_SHIELD_KEY_MASKED.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (BuildConfig.YDT_SHIELD_KEY_MASKED[i] ^ BuildConfig.YDT_SHIELD_KEY_MASK[i]);
        }
        try {
            return new String(key, StandardCharsets.US_ASCII);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Called only from the worker's finally block, with the class lock held.
     */
    private static void scheduleRetry() {
        // The current delay is captured before doubling, so the first retry waits 1000 ms and the
        // next 2000 ms; at 16000 ms the doubled 32000 is capped to 30000.
        final long delay = retryDelay;
        retryDelay = Math.min(retryDelay * 2, 30_000L);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (GatGameShield.class) {
                    // A task that was replaced or cleared since posting exits here. retryTask must
                    // be cleared before start(), because start() returns early while it is set.
                    if (retryTask != this) {
                        return;
                    }
                    retryTask = null;
                    start();
                }
            }
        };
        retryTask = task;
        try {
            // With no handler, or a rejected post, retryTask is cleared so start() isn't blocked
            // by a task that will never run.
            if (ApplicationLoader.applicationHandler == null
                    || !ApplicationLoader.applicationHandler.postDelayed(task, delay)) {
                retryTask = null;
            }
        } catch (RuntimeException exception) {
            retryTask = null;
            Log.e(StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern() + exception.getClass().getSimpleName());
        }
    }

    public static synchronized void start() {
        if (shield != null || starting || retryTask != null) {
            return;
        }
        // Port 0 is handed to the connection layer until this attempt succeeds.
        ConnectionsManager.native_setShieldPort(0);

        Thread worker = new Thread(() -> {
            YdtGameShield created = null;
            String phase = StringDecoder._se_v1("").intern();
            boolean retryable = false;
            try {
                String seedJson;
                try (InputStream input = ApplicationLoader.applicationContext.getAssets()
                        .open(StringDecoder._se_v1("").intern())) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // The whole asset is read into memory in 4 KB chunks before it is decoded as
                    // UTF-8.
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    seedJson = new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
                JSONObject config = new JSONObject(seedJson);
                // The seed's version field must equal 268; otherwise the attempt fails with status
                // -1, which is never retried.
                if (config.getInt(StringDecoder._se_v1("").intern()) != 268) {
                    throw new IllegalStateException(StringDecoder._se_v1("").intern());
                }
                config.put(StringDecoder._se_v1("").intern(), clientKey());

                created = YdtGameShield.create(ApplicationLoader.applicationContext, config.toString());
                // phase changes after creation, so the log line shows whether the failure came
                // before or after the shield was created.
                phase = StringDecoder._se_v1("").intern();
                int port = created.startAndOpenRule(StringDecoder._se_v1("").intern());
                // Only ports 1 to 65535 are accepted; any other value fails the attempt.
                if (port <= 0 || port > 0xFFFF) {
                    throw new IllegalStateException(StringDecoder._se_v1("").intern());
                }
                // The port, the instance and the delay reset are stored together under the class
                // lock, so start() and retries see one consistent state.
                synchronized (GatGameShield.class) {
                    ConnectionsManager.native_setShieldPort(port);
                    shield = created;
                    retryDelay = 1_000L;
                }
            } catch (Exception | LinkageError error) {
                // Errors other than the shield library's exception keep status -1.
                int status = -1;
                if (error instanceof YdtException) {
                    status = ((YdtException) error).getStatus();
                }
                // A retry is only safe when no half-created shield is left behind.
                boolean cleanedUp = created == null;
                if (created != null) {
                    try {
                        created.close();
                        cleanedUp = true;
                    } catch (Exception | LinkageError closeFailure) {
                        Log.e(StringDecoder._se_v1("").intern(),
                                StringDecoder._se_v1("").intern() + closeFailure.getClass().getSimpleName());
                    }
                }
                // For example, a status 3 error after create() is retryable when close() succeeds,
                // but not when close() fails.
                retryable = cleanedUp && (status == 3 || status == 4);
                String reason = StringDecoder._se_v1("").intern();
                String message = error.getMessage();
                // Known exception messages map to a short reason; any other message, including
                // null, keeps the default reason.
                if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                } else if (StringDecoder._se_v1("").intern().equals(message)) {
                    reason = StringDecoder._se_v1("").intern();
                }
                Log.e(StringDecoder._se_v1("").intern(),
                        StringDecoder._se_v1("").intern() + phase
                        + StringDecoder._se_v1("").intern() + status
                        + StringDecoder._se_v1("").intern() + reason
                        + StringDecoder._se_v1("").intern() + error.getClass().getSimpleName());
            } finally {
                synchronized (GatGameShield.class) {
                    starting = false;
                    // A retry is scheduled only if no shield was stored meanwhile. This runs under
                    // the lock, which scheduleRetry relies on.
                    if (retryable && shield == null) {
                        scheduleRetry();
                    }
                }
            }
        }, StringDecoder._se_v1("").intern());
        // The flag is set while this thread still holds the lock, so the worker's finally block
        // cannot clear it before this call returns.
        starting = true;
        try {
            worker.start();
        } catch (RuntimeException | Error failure) {
            starting = false;
            throw failure;
        }
    }
}
