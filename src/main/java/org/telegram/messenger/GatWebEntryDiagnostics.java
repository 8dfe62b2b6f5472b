/*
 * Builds one-line diagnostic records about web entry events and appends them to a log file in the
 * app's logs directory on the global background queue. host reduces a URL to its lowercase host,
 * or to "" when the URL fails its checks. record checks every field against decoded patterns and
 * silently drops the whole record on any mismatch, so only well-formed lines reach the file. Once
 * the file reaches 128 KiB it is moved to a single archive file, or truncated if that move fails,
 * before the next line is appended.
 */
package org.telegram.messenger;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.util.Locale;

public final class GatWebEntryDiagnostics {
    /**
     * 128 * 1024 = 131072 bytes; the size is checked before each append, so the file can pass this
     * limit by up to one line.
     */
    private static final long MAX_BYTES = 128L * 1024L;

    private GatWebEntryDiagnostics() {
    }

    public static String host(String rawUrl) {
        try {
            // A malformed URL or a null rawUrl throws here, and the catch below turns that into
            // "".
            URI uri = new URI(rawUrl);
            String host = uri.getHost();
            // A host is accepted only if the scheme matches a decoded value case-insensitively,
            // the URL carries no user info, and the host is at most 253 characters and matches a
            // decoded pattern.
            if (StringDecoder.decode("").intern().equalsIgnoreCase(uri.getScheme())
                    && uri.getRawUserInfo() == null
                    && host != null && host.length() <= 253
                    && host.matches(StringDecoder.decode("").intern())) {
                // Locale.US keeps lowercasing independent of the device language.
                return host.toLowerCase(Locale.US);
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * All string fields must be non-null and valid, or nothing is written; attempt is written
     * unchecked.
     */
    public static void record(
            String surface,
            String tab,
            String event,
            String stage,
            String code,
            String host,
            int attempt,
            long elapsedMs,
            String appVersion,
            String osVersion,
            String extra
    ) {
        // tab must equal one of two decoded values; a null tab fails both equals calls and ends
        // the method here.
        if (surface == null || !surface.matches(StringDecoder.decode("").intern())
                || (!StringDecoder.decode("").intern().equals(tab)
                && !StringDecoder.decode("").intern().equals(tab))
                || event == null) {
            return;
        }
        // event and stage share the same pattern
        String namePattern = StringDecoder.decode("").intern();
        if (!event.matches(namePattern)
                || code == null || !code.matches(StringDecoder.decode("").intern())
                || stage == null || !stage.matches(namePattern)
                || !version(appVersion) || !version(osVersion) || !version(extra)
                || host == null || host.length() > 253 || !host.matches(StringDecoder.decode("").intern())) {
            return;
        }
        // The line is built on the calling thread, so its timestamp marks the moment of the call
        // and not the moment of the write. elapsedMs is clamped, so -5 is written as elapsed_ms=0.
        String line = StringDecoder.decode("").intern()
                + System.currentTimeMillis()
                + StringDecoder.decode("").intern()
                + surface
                + " tab=" + tab
                + " event=" + event
                + " stage=" + stage
                + " code=" + code
                + " host=" + host
                + " attempt=" + attempt
                + " elapsed_ms=" + Math.max(0L, elapsedMs)
                + " app_version=" + appVersion
                + " os_version=" + osVersion
                + "" + extra;
        // File I/O runs on the global queue, off the caller's thread; any failure inside is
        // swallowed, and the record is lost.
        Utilities.globalQueue.postRunnable(() -> {
            try {
                File directory = AndroidUtilities.getLogsDir();
                if (directory == null) {
                    return;
                }
                File file = new File(directory, StringDecoder.decode("").intern());
                // Rotate the log once it is full; truncate it if rotation fails
                if (file.length() >= MAX_BYTES) {
                    File archived = new File(directory, StringDecoder.decode("").intern());
                    // A stale archive is deleted first so the rename has a free target. If the
                    // delete or the rename fails, the log is truncated instead, so it cannot keep
                    // growing.
                    if (!archived.exists() || archived.delete()) {
                        if (!file.renameTo(archived)) {
                            try (FileWriter writer = new FileWriter(file, false)) {
                                writer.write("");
                            }
                        }
                    } else {
                        try (FileWriter writer = new FileWriter(file, false)) {
                            writer.write("");
                        }
                    }
                }
                // Opened in append mode; each record ends with a newline, one record per line.
                try (FileWriter writer = new FileWriter(file, true)) {
                    writer.write(line);
                    writer.write('\n');
                }
            } catch (Exception ignore) {
            }
        });
    }

    /**
     * Applied to appVersion, osVersion and extra: non-null, at most 40 characters, and matching a
     * decoded pattern.
     */
    private static boolean version(String value) {
        return value != null && value.length() <= 40 && value.matches(StringDecoder.decode("").intern());
    }
}
