/*
 * Turns a raw error string into text for the user. The trimmed input is first looked up among
 * fixed codes by knownCode. Failing that, it is tested against the FLOOD_WAIT pattern to build a
 * wait message that includes a seconds count. Otherwise the raw text is shown as-is if it holds a
 * CJK ideograph, and a fallback is used if not. hasChinese decides both whether the raw text is
 * shown and whether the caller's fallback is good enough. The only shared state is the compiled
 * pattern.
 */
package org.telegram.messenger;

import apkmanager.stringen.decode.StringDecoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GatUserMessage {
    /**
     * Compiled once and reused by every call. forDisplay needs the whole trimmed value to match
     * and parses capture group 1 as a long, so the pattern must keep at least one capturing group
     * holding the number.
     */
    private static final Pattern FLOOD_WAIT = Pattern.compile(StringDecoder.decode("").intern());

    /**
     * Only static helpers exist, so the class cannot be instantiated.
     */
    private GatUserMessage() {
    }

    /**
     * The order of checks sets priority: empty input, then exact known codes, then the flood-wait
     * pattern, then raw CJK text, then the fallback. A string matching the flood pattern never
     * reaches the raw or fallback steps, even when the seconds are out of range.
     */
    public static String forDisplay(String raw, String fallback) {
        // Decoded on every call, even though only the flood-wait branch with a valid seconds count
        // uses it.
        String prefix = StringDecoder.decode("").intern();
        // The caller's fallback is used only if it contains a CJK ideograph. A null fallback fails
        // hasChinese, so the decoded default is used instead; a fallback of "Error" is likewise
        // replaced by the default.
        String genericFallback = hasChinese(fallback) ? fallback : StringDecoder.decode("").intern();
        // Covers null as well as whitespace-only input such as "   ", both of which give the
        // fallback before any lookup.
        if (raw == null || raw.trim().isEmpty()) {
            return genericFallback;
        }
        // Matching uses the trimmed copy, so surrounding spaces or newlines do not stop an exact
        // code or the pattern from matching.
        String value = raw.trim();
        // Exact codes are tried before the pattern, so a known code wins even if it would also
        // match FLOOD_WAIT.
        String known = knownCode(value);
        if (known != null) {
            return known;
        }
        Matcher matcher = FLOOD_WAIT.matcher(value);
        // matches() requires the pattern to cover the entire trimmed string, not just a part of
        // it.
        if (matcher.matches()) {
            try {
                // The digits can overflow long, for example a 20-digit capture. That throws
                // NumberFormatException, which is swallowed so control reaches the generic wait
                // message.
                long seconds = Long.parseLong(matcher.group(1));
                // Only 1 to 2147483647 seconds are shown. A capture of "30" yields prefix + "30" +
                // suffix, while "0" or "3000000000" falls through to the fixed message below.
                if (seconds > 0 && seconds <= Integer.MAX_VALUE) {
                    return prefix + seconds + StringDecoder.decode("").intern();
                }
            } catch (NumberFormatException ignored) {
            }
            // Reached for every pattern match whose number is zero, too large or unparsable, so
            // such input still gets a flood-wait message rather than the raw text.
            return StringDecoder.decode("").intern();
        }
        // Tests raw, not the trimmed value, and returns it untrimmed, so " 错误 " comes back with
        // its spaces.
        if (hasChinese(raw)) {
            return raw;
        }
        return genericFallback;
    }

    /**
     * Returns true on the first code point inside one of three CJK ideograph ranges, and false for
     * null, empty or any string without one.
     */
    private static boolean hasChinese(String value) {
        if (value == null) {
            return false;
        }
        // Steps by code point, not by char, so a supplementary character such as U+20000 (a
        // surrogate pair) is read whole, and index advances by 2.
        for (int index = 0; index < value.length(); index += Character.charCount(value.codePointAt(index))) {
            int codePoint = value.codePointAt(index);
            // Covers U+3400 to U+9FFF (Extension A and the main unified block, plus the symbols
            // lying between them), the compatibility ideographs at U+F900 to U+FAFF, and the
            // supplementary ideographic planes from U+20000 to U+2FA1F.
            if ((codePoint >= 0x3400 && codePoint <= 0x9FFF)
                    || (codePoint >= 0xF900 && codePoint <= 0xFAFF)
                    || (codePoint >= 0x20000 && codePoint <= 0x2FA1F)) {
                return true;
            }
        }
        return false;
    }

    // Maps a known error code to its display text; null when the code is not known.
    private static String knownCode(String value) {
        // -1 means no code has been confirmed. It stays -1 unless a hash case also passes its
        // equals check, and it leads to the null default below.
        int match = -1;
        // Lookup runs in two stages. The hash picks at most one candidate constant, and equals
        // confirms it, because different strings can share a hash. A confirmed match sets an index
        // from 0 to 45. The caller must pass a non-null value, which forDisplay ensures.
        switch (value.hashCode()) {
            case -2138810177:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 0;
                }
                break;
            case -2096232277:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 1;
                }
                break;
            case -2076245302:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 2;
                }
                break;
            case -1813346101:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 3;
                }
                break;
            case -1808289264:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 4;
                }
                break;
            case -1755013292:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 5;
                }
                break;
            case -1736137222:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 6;
                }
                break;
            case -1498807316:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 7;
                }
                break;
            case -1463451737:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 8;
                }
                break;
            case -1225198076:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 9;
                }
                break;
            case -1156776448:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 10;
                }
                break;
            case -1144062453:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 11;
                }
                break;
            case -1085988462:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 12;
                }
                break;
            case -1049881117:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 13;
                }
                break;
            case -1039281038:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 14;
                }
                break;
            case -784238410:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 15;
                }
                break;
            case -744018507:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 16;
                }
                break;
            case -732054030:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 17;
                }
                break;
            case -700573375:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 18;
                }
                break;
            case -531026660:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 19;
                }
                break;
            case -446466679:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 20;
                }
                break;
            case -389839347:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 21;
                }
                break;
            case -120967562:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 22;
                }
                break;
            case -63926907:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 23;
                }
                break;
            case -39123162:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 24;
                }
                break;
            case 86317810:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 25;
                }
                break;
            case 469767429:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 26;
                }
                break;
            case 494920266:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 27;
                }
                break;
            case 767065520:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 28;
                }
                break;
            case 788688112:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 29;
                }
                break;
            case 809611355:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 30;
                }
                break;
            case 963091938:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 31;
                }
                break;
            case 1078245948:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 32;
                }
                break;
            case 1094597652:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 33;
                }
                break;
            case 1100757753:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 34;
                }
                break;
            case 1141576252:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 35;
                }
                break;
            case 1146489803:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 36;
                }
                break;
            case 1167301807:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 37;
                }
                break;
            case 1355367367:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 38;
                }
                break;
            case 1479055995:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 39;
                }
                break;
            case 1530200162:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 40;
                }
                break;
            case 1623167701:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 41;
                }
                break;
            case 1701620704:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 42;
                }
                break;
            case 1758025548:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 43;
                }
                break;
            case 1916725894:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 44;
                }
                break;
            case 2043822294:
                if (value.equals(StringDecoder.decode("").intern())) {
                    match = 45;
                }
                break;
            // An unlisted hash leaves match at -1.
            default:
                break;
        }
        // Maps the confirmed index to display text. Several indices share one result, so distinct
        // codes can give the same message.
        switch (match) {
            case 0:
                return StringDecoder.decode("").intern();
            case 1:
                return StringDecoder.decode("").intern();
            case 2:
                return StringDecoder.decode("").intern();
            case 3:
                return StringDecoder.decode("").intern();
            case 4:
                return StringDecoder.decode("").intern();
            case 5:
                return StringDecoder.decode("").intern();
            // Indices 6 and 39 share one message.
            case 6:
            case 39:
                return StringDecoder.decode("").intern();
            // Indices 7, 23, 30 and 45 use the localized InvalidCode resource from
            // LocaleController instead of a decoded constant.
            case 7:
            case 23:
            case 30:
            case 45:
                return LocaleController.getString(R.string.InvalidCode);
            case 8:
                return StringDecoder.decode("").intern();
            case 9:
            // Indices 9 and 40 share the localized CodeExpired resource.
            case 40:
                return LocaleController.getString(R.string.CodeExpired);
            case 10:
                return StringDecoder.decode("").intern();
            case 11:
                return StringDecoder.decode("").intern();
            case 12:
            // Three indices (12, 16 and 35) share one message.
            case 16:
            case 35:
                return StringDecoder.decode("").intern();
            case 13:
                return StringDecoder.decode("").intern();
            case 14:
                return StringDecoder.decode("").intern();
            case 15:
                return StringDecoder.decode("").intern();
            case 17:
                // Only index 17 uses the localized InvalidPhoneNumber resource.
                return LocaleController.getString(R.string.InvalidPhoneNumber);
            case 18:
                return StringDecoder.decode("").intern();
            case 19:
                return StringDecoder.decode("").intern();
            case 20:
                return StringDecoder.decode("").intern();
            case 21:
                return StringDecoder.decode("").intern();
            case 22:
                return StringDecoder.decode("").intern();
            case 24:
            // Indices 24 and 25 share one message.
            case 25:
                return StringDecoder.decode("").intern();
            case 26:
                return StringDecoder.decode("").intern();
            case 27:
                return StringDecoder.decode("").intern();
            case 28:
                return StringDecoder.decode("").intern();
            case 29:
            // Indices 29 and 31 share one message.
            case 31:
                return StringDecoder.decode("").intern();
            case 32:
                return StringDecoder.decode("").intern();
            case 33:
                return StringDecoder.decode("").intern();
            case 34:
                return StringDecoder.decode("").intern();
            case 36:
                return StringDecoder.decode("").intern();
            case 37:
                return StringDecoder.decode("").intern();
            case 38:
                return StringDecoder.decode("").intern();
            case 41:
                return StringDecoder.decode("").intern();
            case 42:
                return StringDecoder.decode("").intern();
            case 43:
                return StringDecoder.decode("").intern();
            case 44:
                return StringDecoder.decode("").intern();
            // Null tells forDisplay the code is not known, so it goes on to the pattern and
            // fallback checks.
            default:
                return null;
        }
    }
}
