/*
 * Turns a JSON payment-message summary into an immutable value and rewrites its preview text into
 * display form. parse is the entry point. It checks field types, the unread count range and the
 * cursor formats first, and returns null rather than throwing when any check fails. Only after
 * that does it call the private constructor, which copies the fields. While the constructor runs,
 * localizePreview cuts the preview into a leading title, an optional middle token and a status. It
 * sends the title through localizeProductName and localizeTitle, and the status through
 * localizeStatus. previewWithRealNameStatus and readKey then derive display text and a combined
 * cursor key from the stored fields.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Instances come only from parse, so every field holds a value that already passed its checks; all
 * fields are final and set once.
 */
final class GatPaymentMessageSummary {
    final String preview;
    final String time;
    final String readCursor;
    /**
     * Null when the key is absent from the JSON. This is distinct from a present value, which
     * parse has already required to be a non-empty cursor.
     */
    final String pointReadCursor;
    final String exchangeReadCursor;
    final String latestRecordId;
    final String latestType;
    /**
     * Guaranteed by parse to lie between 0 and Integer.MAX_VALUE, so the narrowing cast in parse
     * cannot wrap.
     */
    final int unreadCount;
    final boolean noDisturb;
    final boolean serviceStopped;

    /**
     * Assumes parse has validated the object. The optString and optBoolean reads therefore fall
     * back to their defaults only for keys that parse does not check.
     */
    private GatPaymentMessageSummary(JSONObject item, int unreadCount) {
        // The preview is localized once here, so later readers of preview, such as
        // previewWithRealNameStatus, see the rewritten text and not the raw JSON value.
        preview = localizePreview(item.optString(StringDecoder._se_v1("").intern()));
        time = item.optString(StringDecoder._se_v1("").intern());
        readCursor = item.optString(StringDecoder._se_v1("").intern());
        String pointKey = StringDecoder._se_v1("").intern();
        // The has check makes an absent key yield null, where optString would yield an empty
        // string; readKey and previewWithRealNameStatus depend on that difference.
        pointReadCursor = item.has(pointKey) ? item.optString(pointKey) : null;
        String exchangeKey = StringDecoder._se_v1("").intern();
        exchangeReadCursor = item.has(exchangeKey) ? item.optString(exchangeKey) : null;
        latestRecordId = item.optString(StringDecoder._se_v1("").intern(), "");
        latestType = item.optString(StringDecoder._se_v1("").intern(), "");
        this.unreadCount = unreadCount;
        // optBoolean gives false when the key is missing or not a boolean, so a summary without
        // this flag counts as disturb-enabled.
        noDisturb = item.optBoolean(StringDecoder._se_v1("").intern());
        serviceStopped = item.optBoolean(StringDecoder._se_v1("").intern(), false);
    }

    /**
     * Returns null for a null object or for any failed check, and never throws for badly shaped
     * data. Checks run cheapest first, and construction happens only after all of them pass.
     */
    static GatPaymentMessageSummary parse(JSONObject data) {
        // The instanceof tests demand exact JSON types: a number where a string is expected, or a
        // string "true" where a Boolean is expected, fails the check.
        if (data == null ||
                !(data.opt(StringDecoder._se_v1("").intern()) instanceof String) ||
                !(data.opt(StringDecoder._se_v1("").intern()) instanceof String) ||
                !(data.opt(StringDecoder._se_v1("").intern()) instanceof Boolean)) {
            return null;
        }
        String readCursorKey = StringDecoder._se_v1("").intern();
        if (!(data.opt(readCursorKey) instanceof String)) {
            return null;
        }
        String unreadCountKey = StringDecoder._se_v1("").intern();
        Object unreadCount = data.opt(unreadCountKey);
        // Only integral JSON numbers pass. A Double such as 3.0, or a numeric string such as "3",
        // is rejected even though optLong could coerce it.
        if (!(unreadCount instanceof Integer) && !(unreadCount instanceof Long)) {
            return null;
        }
        // The -1 default cannot be reached here because the type check above already ensured a
        // Integer or Long value.
        long unreadCountValue = data.optLong(unreadCountKey, -1L);
        // The upper bound keeps the int cast in the constructor call exact. For example, a Long of
        // 3000000000 is rejected instead of becoming a negative int.
        if (unreadCountValue < 0L || unreadCountValue > Integer.MAX_VALUE ||
                !isValidCursor(data.opt(readCursorKey))) {
            return null;
        }
        String pointKey = StringDecoder._se_v1("").intern();
        // Optional cursors are validated only when present. A present JSON null arrives from opt
        // as a non-String and fails isValidCursor, so it is rejected.
        if (data.has(pointKey) && !isValidCursor(data.opt(pointKey))) {
            return null;
        }
        String exchangeKey = StringDecoder._se_v1("").intern();
        if (data.has(exchangeKey) && !isValidCursor(data.opt(exchangeKey))) {
            return null;
        }
        return new GatPaymentMessageSummary(data, (int) unreadCountValue);
    }

    /**
     * Two stages: the string must match a pattern, and then parse as a long of zero or more. Both
     * must hold.
     */
    private static boolean isValidCursor(Object cursor) {
        if (!(cursor instanceof String) || !((String) cursor).matches(StringDecoder._se_v1("").intern())) {
            return false;
        }
        try {
            // parseLong catches what the pattern may let through. A twenty-digit string overflows
            // and throws, which returns false, and a parsed negative value also returns false. An
            // empty string throws too, so a valid cursor is never empty.
            return Long.parseLong((String) cursor) >= 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Splits on the first space only. Everything before it is the title. The first word of the
     * trimmed rest is a candidate token, and the remainder after that token is the status. A null
     * preview becomes an empty string via localizeProductName and then goes through localizeTitle
     * alone.
     */
    static String localizePreview(String preview) {
        preview = localizeProductName(preview);
        // Runs on the product-name-rewritten text, so a replacement that adds or removes spaces
        // changes where the split falls.
        int firstSpace = preview.indexOf(' ');
        String head = firstSpace < 0 ? preview : preview.substring(0, firstSpace);
        String title = localizeTitle(head, head);
        // A single-word preview has no token or status, so only the localized title is returned.
        if (firstSpace < 0) {
            return title;
        }
        // The trim lets runs of spaces after the title be skipped. Because of it, tokenEnd is
        // never 0 for non-empty text: it is -1 when the rest is one word or empty.
        String tail = preview.substring(firstSpace + 1).trim();
        int tokenEnd = tail.indexOf(' ');
        // When there is no second word, or the token fails the pattern, the original remainder is
        // appended unchanged, leading space included. Only the title is localized in that case.
        if (tokenEnd <= 0 || !tail.substring(0, tokenEnd).matches(StringDecoder._se_v1("").intern())) {
            return title + preview.substring(firstSpace);
        }
        String separator = StringDecoder._se_v1("").intern();
        // Example: with "A 12 done", head is "A", tail is "12 done", tokenEnd is 2 and the token
        // is "12". If "12" matches the pattern, the result is the localized title, separator,
        // "12", separator, and localizeStatus of the localized title and "done".
        return title + separator + tail.substring(0, tokenEnd) + separator +
                localizeStatus(title, tail.substring(tokenEnd + 1));
    }

    /**
     * Replacement order matters: the first substitution runs on the raw text before the other two,
     * and the later two both map to the same replacement text.
     */
    static String localizeProductName(String title) {
        if (title == null) {
            return "";
        }
        String replaced = title.replace(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
        String target = StringDecoder._se_v1("").intern();
        String replacement = StringDecoder._se_v1("").intern();
        return replaced
                .replace(target, replacement)
                .replace(StringDecoder._se_v1("").intern(), replacement);
    }

    /**
     * Normalizes a free-form status into one of a fixed set of display texts. The choice can
     * depend on the title, which is first passed through localizeTitle so callers may pass either
     * raw or already-localized titles.
     */
    static String localizeStatus(String title, String status) {
        if (status == null) {
            status = "";
        }
        status = status.trim();
        title = localizeTitle(title, title);
        String firstPointTitle = StringDecoder._se_v1("").intern();
        boolean isFirstPointTitle = firstPointTitle.equals(title);
        String secondPointTitle = StringDecoder._se_v1("").intern();
        String thirdPointTitle = StringDecoder._se_v1("").intern();
        String fourthPointTitle = StringDecoder._se_v1("").intern();
        // point is true for any of the four special titles. The cases at 381 and 405 use it to
        // prefix the title to the result.
        boolean point = isFirstPointTitle || fourthPointTitle.equals(title)
                || thirdPointTitle.equals(title) || secondPointTitle.equals(title);
        // Locale.ROOT keeps case folding independent of the device locale. The Turkish locale, for
        // instance, would map "I" to a dotless i and break the matches below.
        String lower = status.toLowerCase(Locale.ROOT);
        String firstStatus = StringDecoder._se_v1("").intern();
        String secondStatus = StringDecoder._se_v1("").intern();
        String thirdStatus = StringDecoder._se_v1("").intern();
        String fourthStatus = StringDecoder._se_v1("").intern();
        String fifthStatus = StringDecoder._se_v1("").intern();
        String sixthStatus = StringDecoder._se_v1("").intern();
        String seventhStatus = StringDecoder._se_v1("").intern();
        String eighthStatus = StringDecoder._se_v1("").intern();
        // Match the lower-cased status against the known status texts by hash, then by value
        int match = -1;
        // Hash-then-equals is the expansion of a string switch. Hash collisions are settled by the
        // equals test, so a matching hash alone never sets match.
        switch (lower.hashCode()) {
            case -1918711096:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 0;
                }
                break;
            case -1867169789:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 1;
                }
                break;
            case -1548853502:
                // Some branches compare against the same prefetched texts that are later returned.
                // A status already in its display form therefore maps back to itself.
                if (lower.equals(seventhStatus)) {
                    match = 2;
                }
                break;
            case -1402931637:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 3;
                }
                break;
            case -1313911455:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 4;
                }
                break;
            case -1309235419:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 5;
                }
                break;
            case -1281977283:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 6;
                }
                break;
            case -1086574198:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 7;
                }
                break;
            case -934813832:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 8;
                }
                break;
            case -840336155:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 9;
                }
                break;
            case -707924457:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 10;
                }
                break;
            case -682587753:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 11;
                }
                break;
            case -608496514:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 12;
                }
                break;
            case -123173735:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 13;
                }
                break;
            case -121578658:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 14;
                }
                break;
            case 693362:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 15;
                }
                break;
            case 743956:
                if (lower.equals(sixthStatus)) {
                    match = 16;
                }
                break;
            case 799375:
                if (lower.equals(fifthStatus)) {
                    match = 17;
                }
                break;
            case 3089282:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 18;
                }
                break;
            case 3433164:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 19;
                }
                break;
            case 23389270:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 20;
                }
                break;
            case 23805412:
                if (lower.equals(eighthStatus)) {
                    match = 21;
                }
                break;
            case 23911425:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 22;
                }
                break;
            case 23928765:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 23;
                }
                break;
            case 24152491:
                if (lower.equals(fourthStatus)) {
                    match = 24;
                }
                break;
            case 24235463:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 25;
                }
                break;
            case 24253180:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 26;
                }
                break;
            case 24277072:
                if (lower.equals(thirdStatus)) {
                    match = 27;
                }
                break;
            case 24282288:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 28;
                }
                break;
            case 24490811:
                if (lower.equals(secondStatus)) {
                    match = 29;
                }
                break;
            case 422194963:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 30;
                }
                break;
            case 476588369:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 31;
                }
                break;
            case 493044106:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 32;
                }
                break;
            case 725263682:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 33;
                }
                break;
            case 725627364:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 34;
                }
                break;
            case 823780243:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 35;
                }
                break;
            case 842414370:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 36;
                }
                break;
            case 945734241:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 37;
                }
                break;
            case 1009579904:
                if (lower.equals(firstStatus)) {
                    match = 38;
                }
                break;
            case 1028554472:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 39;
                }
                break;
            case 1616220184:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 40;
                }
                break;
            default:
                break;
        }
        // Each group of match indexes collapses many accepted spellings into one output. Adding a
        // new spelling needs both a hash case above and its index placed in the correct group
        // here.
        switch (match) {
            case 0:
            case 29:
            case 36:
                return secondStatus;
            case 1:
            case 3:
            case 17:
            case 18:
            case 19:
            case 22:
            case 34:
            case 37:
                // The title checks are ordered. The fourth and first special titles get their own
                // texts, the second and third get the title plus a suffix, and any other title
                // gets either a specific text for one more title or fifthStatus.
                if (fourthPointTitle.equals(title)) {
                    return StringDecoder._se_v1("").intern();
                }
                if (firstPointTitle.equals(title)) {
                    return StringDecoder._se_v1("").intern();
                }
                if (!thirdPointTitle.equals(title) && !secondPointTitle.equals(title)) {
                    if (StringDecoder._se_v1("").intern().equals(title)) {
                        return StringDecoder._se_v1("").intern();
                    }
                    return fifthStatus;
                }
                return title + StringDecoder._se_v1("").intern();
            case 2:
            case 11:
            case 20:
            case 25:
            case 26:
            case 30:
            case 32:
            case 39:
            case 40:
                return seventhStatus;
            case 4:
            case 5:
                // Same inputs, two shapes: point titles get the title followed by a fixed suffix,
                // and all other titles get a fixed text without the title.
                return point ? title + StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern();
            case 6:
            case 7:
            case 16:
                return sixthStatus;
            case 8:
            case 10:
            case 27:
            case 28:
                return thirdStatus;
            case 9:
            case 14:
            case 24:
            case 35:
                return fourthStatus;
            case 12:
            case 23:
            case 33:
            case 38:
                return firstStatus;
            case 13:
            case 15:
            case 21:
            case 31:
                return point ? title + eighthStatus : eighthStatus;
            default:
                // An unrecognized status is kept only if it matches the pattern. Otherwise,
                // including the empty string unless it matches, it is replaced by a fixed text.
                return status.matches(StringDecoder._se_v1("").intern()) ? status : StringDecoder._se_v1("").intern();
        }
    }

    /**
     * Two lookups in sequence. The first compares the rewritten, trimmed title exactly, with case
     * intact. The second compares a lower-cased key case-insensitively. fallback is consulted only
     * when the title is empty, and it is used as given, with no product-name rewrite.
     */
    static String localizeTitle(String fallback, String title) {
        // The trim means titles that differ only by surrounding spaces resolve identically.
        String name = localizeProductName(title).trim();
        // Exact titles that map directly to a localized title
        int match = -1;
        switch (name.hashCode()) {
            case 28030262:
                if (name.equals(StringDecoder._se_v1("").intern())) {
                    match = 0;
                }
                break;
            case 1168101183:
                if (name.equals(StringDecoder._se_v1("").intern())) {
                    match = 1;
                }
                break;
            case 1168304217:
                if (name.equals(StringDecoder._se_v1("").intern())) {
                    match = 2;
                }
                break;
            case 1168452336:
                if (name.equals(StringDecoder._se_v1("").intern())) {
                    match = 3;
                }
                break;
            default:
                break;
        }
        switch (match) {
            case 0:
                return StringDecoder._se_v1("").intern();
            case 1:
                return StringDecoder._se_v1("").intern();
            case 2:
                return StringDecoder._se_v1("").intern();
            case 3:
                return StringDecoder._se_v1("").intern();
            default:
                break;
        }
        // An empty title falls back to the given fallback text for the case-insensitive lookup
        String key;
        // Example: for title "" and fallback "X", the key becomes "x" after lower-casing. If "x"
        // matches nothing, the default branch still returns a fixed text for the empty name rather
        // than "X".
        if (name.isEmpty()) {
            key = fallback == null ? "" : fallback;
        } else {
            key = name;
        }
        String lower = key.toLowerCase(Locale.ROOT);
        match = -1;
        switch (lower.hashCode()) {
            case -1080103064:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 0;
                }
                break;
            case -976764559:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 1;
                }
                break;
            case -940242166:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 2;
                }
                break;
            case -806191449:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 3;
                }
                break;
            case -795192327:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 4;
                }
                break;
            case -726840256:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 5;
                }
                break;
            case -716198952:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 6;
                }
                break;
            case -441505167:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 7;
                }
                break;
            case -430045096:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 8;
                }
                break;
            case -215223434:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 9;
                }
                break;
            case -81172717:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 10;
                }
                break;
            case 3059345:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 11;
                }
                break;
            case 155886778:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 12;
                }
                break;
            case 538013598:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 13;
                }
                break;
            case 1102969846:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 14;
                }
                break;
            case 1259510343:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 15;
                }
                break;
            case 1280882667:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 16;
                }
                break;
            case 1874684019:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 17;
                }
                break;
            case 1904804784:
                if (lower.equals(StringDecoder._se_v1("").intern())) {
                    match = 18;
                }
                break;
            default:
                break;
        }
        switch (match) {
            case 0:
            case 5:
            case 13:
                return StringDecoder._se_v1("").intern();
            case 1:
            case 4:
            case 8:
                return StringDecoder._se_v1("").intern();
            case 2:
            case 9:
                return StringDecoder._se_v1("").intern();
            case 3:
            case 10:
                return StringDecoder._se_v1("").intern();
            case 6:
            case 12:
            case 18:
                return StringDecoder._se_v1("").intern();
            case 7:
            case 15:
            case 17:
                return StringDecoder._se_v1("").intern();
            case 11:
                return StringDecoder._se_v1("").intern();
            case 14:
                return StringDecoder._se_v1("").intern();
            case 16:
                return StringDecoder._se_v1("").intern();
            default:
                // Unmatched non-empty titles come back as the rewritten, trimmed name, not as the
                // raw input or the fallback.
                return name.isEmpty() ? StringDecoder._se_v1("").intern() : name;
        }
    }

    /**
     * The replacement text is returned only when every condition holds. The user must be
     * authenticated, the service running and the unread count zero. The preview must equal one
     * specific text, and the record, type and cursors must all be in their initial state. Any
     * other combination returns preview unchanged.
     */
    String previewWithRealNameStatus(boolean realNameAuthenticated) {
        if (!realNameAuthenticated || serviceStopped || unreadCount != 0 ||
                !StringDecoder._se_v1("").intern().equals(preview)) {
            return preview;
        }
        String initialCursor = StringDecoder._se_v1("").intern();
        // Absent optional cursors (null) do not block the replacement, but a present cursor must
        // equal the initial value. latestType must be empty, which is also its default when the
        // JSON omits it.
        if (!initialCursor.equals(latestRecordId) ||
                !latestType.isEmpty() ||
                !initialCursor.equals(readCursor) ||
                (pointReadCursor != null && !initialCursor.equals(pointReadCursor)) ||
                (exchangeReadCursor != null && !initialCursor.equals(exchangeReadCursor))) {
            return preview;
        }
        return StringDecoder._se_v1("").intern();
    }

    /**
     * Joins the three cursors with a separator. An absent optional cursor contributes an empty
     * segment. For example, read cursor "5", no point cursor and exchange cursor "7" give "5",
     * separator, empty, separator, "7". Equal cursors always produce equal keys.
     */
    String readKey() {
        String separator = StringDecoder._se_v1("").intern();
        return readCursor + separator + (pointReadCursor == null ? "" : pointReadCursor) +
                separator + (exchangeReadCursor == null ? "" : exchangeReadCursor);
    }
}
