/*
 * Formats text for display through the application context: resource strings, plural strings
 * looked up by name, and dates given in Unix seconds. Each date helper multiplies by 1000 for
 * DateUtils and picks its format flags by how far the date lies from now.
 */
package org.telegram.messenger;

import android.content.Context;
import android.text.format.DateUtils;

import org.telegram.tgnet.TLRPC;

import java.util.Calendar;

public class LocaleController {

    public static String getString(int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String formatPluralString(String key, int count) {
        Context context = ApplicationLoader.applicationContext;
        // Looks the plural resource up by name at runtime. If none exists the bare number is
        // returned, e.g. count 3 gives 3.
        int id = context.getResources().getIdentifier(key, "plurals", context.getPackageName());
        if (id == 0) {
            return String.valueOf(count);
        }
        return context.getResources().getQuantityString(id, count, count);
    }

    public static String formatDateTime(long date, boolean useToday) {
        long ms = date * 1000L;
        int flags = DateUtils.FORMAT_SHOW_TIME;
        // A time from today shows only the clock time; any other day adds the date.
        if (!DateUtils.isToday(ms)) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }
        return DateUtils.formatDateTime(ApplicationLoader.applicationContext, ms, flags);
    }

    public static String stringForMessageListDate(long date) {
        long ms = date * 1000L;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        int flags;
        // Today shows the time. Within seven days before or after now it shows the abbreviated
        // weekday, later in the same calendar year the day with a short month, and otherwise a
        // numeric date.
        if (DateUtils.isToday(ms)) {
            flags = DateUtils.FORMAT_SHOW_TIME;
        } else if (Math.abs(now.getTimeInMillis() - ms) < 7 * DateUtils.DAY_IN_MILLIS) {
            flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        }
        return DateUtils.formatDateTime(ApplicationLoader.applicationContext, ms, flags);
    }

    public static String formatDateOnline(long date, boolean[] madeShorter) {
        long now = System.currentTimeMillis();
        // Future times are clamped to now so the text never reads as a time in the future.
        long ms = Math.min(date * 1000L, now);
        return DateUtils.getRelativeTimeSpanString(ms, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatUserStatus(int currentAccount, TLRPC.User user) {
        // Returns an empty string for a missing user or status, or an expiry of zero or less;
        // otherwise the expiry is formatted as a relative time.
        if (user == null || user.status == null || user.status.expires <= 0) {
            return "";
        }
        return formatDateOnline(user.status.expires, null);
    }
}
