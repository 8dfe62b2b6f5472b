/*
 * Returns the first of several strings that, once trimmed and upper-cased, fully matches a fixed
 * pattern; label substitutes fixed text when nothing matches.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

final class GatDisplayUid {
    private GatDisplayUid() {}

    static String value(String... values) {
        for (String value : values) {
            if (value == null) {
                continue;
            }
            // Locale.ROOT keeps the upper-casing the same on every device locale, for example for
            // a Turkish dotted i.
            String normalized = value.trim().toUpperCase(Locale.ROOT);
            if (normalized.matches(StringDecoder._se_v1("").intern())) {
                return normalized;
            }
        }
        return "";
    }

    static String label(String raw) {
        String value = value(raw);
        return value.isEmpty() ? StringDecoder._se_v1("").intern() : value;
    }
}
