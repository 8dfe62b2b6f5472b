/*
 * Builds one line from a timestamp, the device manufacturer and model, an event and optional
 * details. It sends the line to logcat and appends it to a file in both the external and internal
 * files directories. Both appends run under one lock, so concurrent lines do not interleave or
 * race a rotation. Each file moves to a single backup once it passes 512 KiB, and file errors are
 * swallowed.
 */
package org.telegram.messenger;

import android.os.Build;
import android.util.Log;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Простейший диагностический лог: пишет строки в файл во внешнем и во внутреннем
 * каталоге файлов приложения.
 */
public final class GatChannelDiagLogger {

    public static final String TAG = "";
    public static final String FILE_NAME = "";
    private static final long MAX_LOG_BYTES = 512L * 1024L;

    private static final Object LOCK = new Object();

    private GatChannelDiagLogger() {
    }

    /**
     * safe() turns line breaks in every field into spaces, so each entry stays on one line. The
     * details segment is left out when details is null or empty.
     */
    public static void log(String event, String details) {
        String line = new StringBuilder()
                .append(StringDecoder._se_v1("").intern())
                .append(System.currentTimeMillis())
                .append(StringDecoder._se_v1("").intern())
                .append(safe(Build.MANUFACTURER + StringDecoder._se_v1("").intern() + Build.MODEL))
                .append(StringDecoder._se_v1("").intern())
                .append(safe(event))
                .append(details == null || details.length() == 0 ? "" : (StringDecoder._se_v1("").intern() + safe(details))).toString();
        Log.d(TAG, line);
        synchronized (LOCK) {
            appendLine(externalFile(), line);
            appendLine(internalFile(), line);
        }
    }

    /**
     * A location that is unavailable shows as an empty path.
     */
    public static String pathSummary() {
        File ext = externalFile();
        File intFile = internalFile();
        return new StringBuilder()
                .append(StringDecoder._se_v1("").intern())
                .append(ext == null ? "" : ext.getAbsolutePath())
                .append(StringDecoder._se_v1("").intern())
                .append(intFile == null ? "" : intFile.getAbsolutePath()).toString();
    }

    private static File externalFile() {
        // Returns null before the application context is set. getExternalFilesDir can also return
        // null when shared storage is unavailable.
        if (ApplicationLoader.applicationContext == null) return null;
        File dir = ApplicationLoader.applicationContext.getExternalFilesDir(null);
        return dir == null ? null : new File(dir, StringDecoder._se_v1("").intern());
    }

    private static File internalFile() {
        if (ApplicationLoader.applicationContext == null) return null;
        File dir = ApplicationLoader.applicationContext.getFilesDir();
        return dir == null ? null : new File(dir, StringDecoder._se_v1("").intern());
    }

    private static void appendLine(File file, String line) {
        if (file == null) return;
        try {
            File parent = file.getParentFile();
            // If the directory cannot be created, this line is skipped for this file only.
            if (parent != null && !parent.exists() && !parent.mkdirs()) return;
            // Rotation runs before the write. A 600 KB file is moved aside, and the new line
            // starts a fresh file.
            rotateIfNeeded(file);
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (Throwable ignore) {
        }
    }

    private static void rotateIfNeeded(File file) throws IOException {
        if (!file.exists() || file.length() <= MAX_LOG_BYTES) return;
        File backup = new File(file.getParentFile(), StringDecoder._se_v1("").intern());
        // Only one backup is kept. If the old backup cannot be deleted, rotation is skipped and
        // the file keeps growing.
        if (backup.exists() && !backup.delete()) return;
        // If the rename fails, the file is truncated instead, which discards its old contents.
        if (!file.renameTo(backup) && file.exists()) {
            new FileWriter(file, false).close();
        }
    }

    /**
     * Null becomes an empty string, and CR/LF become spaces before trimming.
     */
    private static String safe(String value) {
        if (value == null) return "";
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }
}
