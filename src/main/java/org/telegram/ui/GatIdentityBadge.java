/*
 * Builds a display badge (name, code, background, text and border colors) from a JSON profile
 * object and sizes it for layout. fromJson is the main entry. readIdentity first tries a nested
 * badge object via firstObject and fromObject, then flat name fields, a legacy-compatible field, a
 * boolean flag and a level field, each mapped to a palette by fromLegacy. fromJson then adjusts
 * the result for membership and writes the mutable vip and publicMembershipName fields, which
 * hasVip and membershipBadge read later. Colors come from JSON strings through parseColor, falling
 * back to the legacy palette.
 */
package org.telegram.ui;

import android.graphics.Color;
import android.text.TextUtils;

import apkmanager.stringen.decode.StringDecoder;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Instances are immutable except vip and publicMembershipName, which only fromJson sets after
 * construction.
 */
final class GatIdentityBadge {

    static final String DEFAULT_NAME = "";
    private static final int DEFAULT_USER_BG_COLOR = 0xfff8fafc;
    private static final int DEFAULT_USER_TEXT_COLOR = 0xff64748b;
    private static final int DEFAULT_USER_BORDER_COLOR = 0xffcbd5e1;
    private static final int DEFAULT_VIP_BG_COLOR = 0xfffff7d6;
    private static final int DEFAULT_VIP_TEXT_COLOR = 0xffd48806;
    private static final int DEFAULT_VIP_BORDER_COLOR = 0xffffe58f;
    private static final int DEFAULT_SPECIAL_BG_COLOR = 0xffffaa00;
    private static final int DEFAULT_TEXT_COLOR = 0xffffffff;

    final String name;
    final String code;
    final int bgColor;
    final int textColor;
    final int borderColor;
    final boolean hasBorderColor;
    /**
     * False unless fromJson copies in the result of hasMembership.
     */
    private boolean vip;
    /**
     * Keeps this initial value unless fromJson replaces it with the resolved level;
     * membershipBadge falls back to it.
     */
    private String publicMembershipName = StringDecoder.decode("").intern();

    /**
     * Keeps code and name non-null, so callers can call startsWith and equals on them without null
     * checks.
     */
    private GatIdentityBadge(String code, String name, int bgColor, int textColor, int borderColor, boolean hasBorderColor) {
        this.code = code == null ? "" : code;
        this.name = TextUtils.isEmpty(name) ? StringDecoder.decode("").intern() : name;
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.hasBorderColor = hasBorderColor;
    }

    /**
     * Returns the first key whose value parses as a color, otherwise the fallback, so a malformed
     * early key does not block a valid later one.
     */
    private static int firstColor(JSONObject object, int fallback, String... keys) {
        Integer color = firstColorOrNull(object, keys);
        return color != null ? color : fallback;
    }

    private static Integer firstColorOrNull(JSONObject object, String... keys) {
        for (String key : keys) {
            Integer color = parseColor(stringValue(object, key));
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    /**
     * Skips nulls, empty strings and a sentinel string compared case-insensitively after trimming,
     * and returns the first survivor trimmed. A null varargs array or no survivor gives "".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && !StringDecoder.decode("").intern().equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Accepts either a real nested JSONObject or a string that starts and ends with the given
     * markers and parses as JSON. Parse failures are swallowed and the next key is tried, so null
     * means that no key held a usable object.
     */
    private static JSONObject firstObject(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            if (value instanceof String) {
                String text = ((String) value).trim();
                if (text.startsWith(StringDecoder.decode("").intern()) && text.endsWith(StringDecoder.decode("").intern())) {
                    try {
                        return new JSONObject(text);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Boolean.TRUE.equals and Boolean.FALSE.equals below only react to real JSON booleans, not to
     * strings such as "true".
     */
    static GatIdentityBadge fromJson(JSONObject badge) {
        GatIdentityBadge result = readIdentity(badge);
        boolean vip = hasMembership(badge);
        String membership = GatMineActivity.normalizedVipLevel(stringValue(badge, StringDecoder.decode("").intern()));
        if (!membership.matches(StringDecoder.decode("").intern()) && badge != null && Boolean.TRUE.equals(badge.opt(StringDecoder.decode("").intern()))) {
            membership = GatMineActivity.normalizedVipLevel(stringValue(badge, StringDecoder.decode("").intern()));
        }
        // Ensures membership always carries the level prefix: it becomes the identity's own name
        // if that starts with the prefix, otherwise the bare prefix.
        String levelPrefix = StringDecoder.decode("").intern();
        if (!membership.startsWith(levelPrefix)) {
            membership = result.name.startsWith(levelPrefix) ? result.name : levelPrefix;
        }
        // A plain default identity on a member is upgraded to the level's palette; an existing
        // membership badge keeps its colors and only takes the level as its name.
        if (result.isDefaultUser() && !isSpecialistCode(result.code) && vip) {
            result = fromLegacy(membership);
        } else if (result.isMembershipBadge() && result.name.startsWith(levelPrefix) && vip) {
            result = new GatIdentityBadge(result.code, membership, result.bgColor, result.textColor, result.borderColor, result.hasBorderColor);
        }
        // An explicit false flag downgrades a membership badge to the default user, and this runs
        // after the upgrades so it wins over them.
        if (result.isMembershipBadge() && result.name.startsWith(levelPrefix) && badge != null && Boolean.FALSE.equals(badge.opt(StringDecoder.decode("").intern()))) {
            result = user();
        }
        // Written onto whichever instance was chosen above, which is why user() and fromLegacy
        // must return fresh objects.
        result.vip = vip;
        result.publicMembershipName = membership;
        return result;
    }

    /**
     * Only names that match the listed legacy values, or start with the given prefix, get a
     * palette; anything else collapses to the default user.
     */
    private static GatIdentityBadge fromKnownLegacy(String value) {
        String normalized = normalizeName(value);
        if (normalized.startsWith(StringDecoder.decode("").intern())
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)) {
            return fromLegacy(normalized);
        }
        return user();
    }

    /**
     * The palette depends only on the normalized name, and the code is always empty. Names with
     * the prefix get the same colors as the DEFAULT_VIP constants, and one name gets the
     * DEFAULT_USER colors. Unrecognized names get DEFAULT_SPECIAL_BG_COLOR with DEFAULT_TEXT_COLOR
     * and no border.
     */
    static GatIdentityBadge fromLegacy(String badge) {
        String name = normalizeName(badge);
        if (StringDecoder.decode("").intern().equals(name)) {
            return user();
        }
        if (name.startsWith(StringDecoder.decode("").intern())) {
            return new GatIdentityBadge("", name, 0xfffff7d6, 0xffd48806, 0xffffe58f, true);
        }
        if (StringDecoder.decode("").intern().equals(name)) {
            return new GatIdentityBadge("", name, 0xfff8fafc, 0xff64748b, 0xffcbd5e1, true);
        }
        if (StringDecoder.decode("").intern().equals(name)
                || StringDecoder.decode("").intern().equals(name)
                || StringDecoder.decode("").intern().equals(name)) {
            return new GatIdentityBadge("", name, 0xfffff3e0, 0xfffa8c16, 0xffffd591, true);
        }
        if (StringDecoder.decode("").intern().equals(name)) {
            return new GatIdentityBadge("", name, 0xffeaf8f0, 0xff059669, 0xffa7f3d0, true);
        }
        if (StringDecoder.decode("").intern().equals(name)) {
            return new GatIdentityBadge("", name, 0xffe8f3ff, 0xff1677ff, 0xff91caff, true);
        }
        if (StringDecoder.decode("").intern().equals(name)) {
            return new GatIdentityBadge("", name, 0xfff3e8ff, 0xff722ed1, 0xffd3adf7, true);
        }
        return new GatIdentityBadge("", name, DEFAULT_SPECIAL_BG_COLOR, DEFAULT_TEXT_COLOR, 0, false);
    }

    /**
     * Null means there is no nested object and tells readIdentity to keep searching, while a
     * disabled object returns the default user instead.
     */
    private static GatIdentityBadge fromObject(JSONObject badge) {
        if (badge == null) {
            return null;
        }
        if (isDisabled(badge)) {
            return user();
        }
        String code = firstNonEmpty(
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern()));
        String name = publicName(firstNonEmpty(
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern())), code);
        // A specialist code picks the palette by code, so its display name can be any text;
        // otherwise the normalized name picks it.
        GatIdentityBadge legacy = fromLegacy(isSpecialistCode(code) ? code : name);
        int bg = firstColor(badge, legacy.bgColor,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
        int text = firstColor(badge, legacy.textColor,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
        Integer borderOverride = firstColorOrNull(badge,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern());
        // A border key in the JSON turns the border on even when the legacy palette has none. With
        // no border key and the special fallback palette, the border is 0 and hasBorderColor is
        // false.
        int border = borderOverride == null ? legacy.borderColor : borderOverride;
        boolean hasBorder = borderOverride != null || legacy.hasBorderColor;
        return new GatIdentityBadge(code, name, bg, text, border, hasBorder);
    }

    /**
     * A boolean field decides outright, so false wins even when a level string is present.
     * Otherwise the normalized level must start with the prefix.
     */
    static boolean hasMembership(JSONObject badge) {
        if (badge == null) {
            return false;
        }
        Object vip = badge.opt(StringDecoder.decode("").intern());
        if (vip instanceof Boolean) {
            return (Boolean) vip;
        }
        String level = GatMineActivity.normalizedVipLevel(stringValue(badge, StringDecoder.decode("").intern()));
        return level.startsWith(StringDecoder.decode("").intern());
    }

    /**
     * Checks the raw trimmed value by exact match and by substring, and the lowercased underscore
     * form by exact match only.
     */
    private static boolean isDefaultOrLegacyName(String value, String normalized) {
        return StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || value.contains(StringDecoder.decode("").intern())
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || StringDecoder.decode("").intern().equals(value)
                || value.contains(StringDecoder.decode("").intern())
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized);
    }

    /**
     * The badge must be non-null because optBoolean is called on it directly; fromObject checks
     * null first. JSONObject.optBoolean also accepts the strings "true" and "false".
     */
    static boolean isDisabled(JSONObject badge) {
        // The same key doubles as a disabling status value below.
        String disabledFlag = StringDecoder.decode("").intern();
        if (badge.optBoolean(disabledFlag, false)
                || badge.optBoolean(StringDecoder.decode("").intern(), false)) {
            return true;
        }
        // Missing enabled or active keys count as enabled; only a key that is present and false
        // disables the badge.
        String enabledKey = StringDecoder.decode("").intern();
        if (badge.has(enabledKey) && !badge.optBoolean(enabledKey, true)) {
            return true;
        }
        String activeKey = StringDecoder.decode("").intern();
        if (badge.has(activeKey) && !badge.optBoolean(activeKey, true)) {
            return true;
        }
        // The status is lowercased with Locale.US so that matching does not depend on the device
        // locale.
        String status = stringValue(badge, StringDecoder.decode("").intern()).toLowerCase(Locale.US);
        return disabledFlag.equals(status)
                || StringDecoder.decode("").intern().equals(status)
                || StringDecoder.decode("").intern().equals(status)
                || StringDecoder.decode("").intern().equals(status)
                || StringDecoder.decode("").intern().equals(status)
                || StringDecoder.decode("").intern().equals(status);
    }

    static boolean isSpecialistCode(String code) {
        return StringDecoder.decode("").intern().equals(code)
                || StringDecoder.decode("").intern().equals(code)
                || StringDecoder.decode("").intern().equals(code)
                || StringDecoder.decode("").intern().equals(code)
                || StringDecoder.decode("").intern().equals(code)
                || StringDecoder.decode("").intern().equals(code);
    }

    /**
     * Returns a canonical name or the trimmed input. Null, empty or the sentinel value become the
     * default name.
     */
    private static String normalizeName(String badge) {
        if (badge == null) {
            badge = "";
        } else {
            badge = badge.trim();
        }
        String canonical = StringDecoder.decode("").intern();
        if (TextUtils.isEmpty(badge) || StringDecoder.decode("").intern().equalsIgnoreCase(badge)) {
            return canonical;
        }
        // The normalized form lowercases the name and turns '-' and ' ' into '_', so "Foo Bar" and
        // "foo-bar" both become "foo_bar" for the alias checks.
        String normalized = badge.toLowerCase(Locale.US).replace('-', '_').replace(' ', '_');
        if (normalized.startsWith(StringDecoder.decode("").intern())) {
            // The level is normalized from the original text, not the underscore form.
            String level = GatMineActivity.normalizedVipLevel(badge);
            return TextUtils.isEmpty(level) ? StringDecoder.decode("").intern() : level;
        }
        if (isDefaultOrLegacyName(badge, normalized)) {
            return canonical;
        }
        // Each alias group maps to its canonical name, which is also the group's first alias.
        canonical = StringDecoder.decode("").intern();
        if (canonical.equals(badge)
                || StringDecoder.decode("").intern().equals(badge)
                || StringDecoder.decode("").intern().equals(badge)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)) {
            return canonical;
        }
        canonical = StringDecoder.decode("").intern();
        if (canonical.equals(badge)
                || StringDecoder.decode("").intern().equals(badge)
                || StringDecoder.decode("").intern().equals(badge)
                || StringDecoder.decode("").intern().equals(badge)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)) {
            return canonical;
        }
        canonical = StringDecoder.decode("").intern();
        if (canonical.equals(badge)
                || StringDecoder.decode("").intern().equals(badge)
                || StringDecoder.decode("").intern().equals(badge)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)) {
            return canonical;
        }
        canonical = StringDecoder.decode("").intern();
        if (canonical.equals(badge)
                || StringDecoder.decode("").intern().equals(badge)
                || StringDecoder.decode("").intern().equals(badge)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)
                || StringDecoder.decode("").intern().equals(normalized)) {
            return canonical;
        }
        if (StringDecoder.decode("").intern().equals(normalized)) {
            return StringDecoder.decode("").intern();
        }
        if (StringDecoder.decode("").intern().equals(normalized)) {
            return StringDecoder.decode("").intern();
        }
        // Unmatched names come back trimmed with their original case.
        return badge;
    }

    /**
     * Returns null instead of throwing for empty, malformed or wrongly sized input, so firstColor
     * can fall back.
     */
    private static Integer parseColor(String value) {
        String hexPrefix = StringDecoder.decode("").intern();
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        value = value.trim();
        try {
            if (value.startsWith(StringDecoder.decode("").intern())
                    || value.startsWith(StringDecoder.decode("").intern())) {
                // Drops the two-character prefix and parses the rest as hex into a long, which
                // avoids overflow for eight digits with a high alpha byte.
                long parsed = Long.parseLong(value.substring(2), 16);
                // Short forms carry no alpha, so make them opaque.
                if (value.length() <= 8) {
                    parsed |= 0xff000000L;
                }
                return (int) parsed;
            }
            if (!value.startsWith(hexPrefix)) {
                value = hexPrefix + value;
            }
            // Only the 6- and 8-digit forms reach Color.parseColor; any other length returns null.
            // Color.parseColor throws on bad input, which the catch turns into null.
            if (value.length() == 7 || value.length() == 9) {
                return Color.parseColor(value);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * A specialist code keeps the name exactly as given, apart from trimming. Otherwise the name,
     * or the code if the name is empty, is normalized. The emptiness test runs before trimming, so
     * a name of only spaces with a specialist code comes back as "".
     */
    static String publicName(String name, String code) {
        if (!TextUtils.isEmpty(name) && isSpecialistCode(code)) {
            return name.trim();
        }
        return normalizeName(firstNonEmpty(name, code));
    }

    /**
     * Fallback order: nested object, then the first non-empty flat name field, then a
     * legacy-compatible field, then a boolean flag, then a level string.
     */
    private static GatIdentityBadge readIdentity(JSONObject badge) {
        if (badge == null) {
            return user();
        }
        String primaryKey = StringDecoder.decode("").intern();
        String secondaryKey = StringDecoder.decode("").intern();
        GatIdentityBadge nested = fromObject(firstObject(badge,
                primaryKey,
                secondaryKey,
                StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern()));
        if (nested != null) {
            return nested;
        }
        String legacyName = firstNonEmpty(
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, primaryKey),
                stringValue(badge, secondaryKey),
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern()),
                stringValue(badge, StringDecoder.decode("").intern()));
        if (!TextUtils.isEmpty(legacyName)) {
            return fromLegacy(legacyName);
        }
        GatIdentityBadge compatible = fromKnownLegacy(stringValue(badge, StringDecoder.decode("").intern()));
        String vipName = StringDecoder.decode("").intern();
        // A compatible result is used only if it is neither the default user nor the bare member
        // name; those two cases defer to the flag and level fields below.
        if (!compatible.isDefaultUser() && !vipName.equals(compatible.name)) {
            return compatible;
        }
        Object vip = badge.opt(StringDecoder.decode("").intern());
        if (vip instanceof Boolean) {
            return fromLegacy(((Boolean) vip) ? vipName : StringDecoder.decode("").intern());
        }
        String level = stringValue(badge, StringDecoder.decode("").intern());
        if (!TextUtils.isEmpty(level)) {
            return fromLegacy(GatMineActivity.normalizedVipLevel(level));
        }
        // With none of the fields present this is fromKnownLegacy's result, usually the default
        // user.
        return compatible;
    }

    /**
     * Null, JSON null and nested objects give ""; numbers and booleans are stringified and
     * trimmed, so 5 becomes "5".
     */
    private static String stringValue(JSONObject object, String key) {
        if (object == null || TextUtils.isEmpty(key)) {
            return "";
        }
        Object value = object.opt(key);
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * Always a new instance, so that fromJson can set vip and publicMembershipName on it without
     * affecting other badges.
     */
    static GatIdentityBadge user() {
        return new GatIdentityBadge("", StringDecoder.decode("").intern(), 0xfff8fafc, 0xff64748b, 0xffcbd5e1, true);
    }

    boolean hasVip() {
        // True if fromJson marked the badge, or if a non-specialist name carries the level prefix.
        return vip || (!isSpecialistCode(code) && name.startsWith(StringDecoder.decode("").intern()));
    }

    boolean hasSeparateVip() {
        return false;
    }

    boolean isDefaultUser() {
        return StringDecoder.decode("").intern().equals(name);
    }

    boolean isMembershipBadge() {
        return !isSpecialistCode(code) && (StringDecoder.decode("").intern().equals(name)
                || StringDecoder.decode("").intern().equals(name)
                || name.matches(StringDecoder.decode("").intern()));
    }

    /**
     * Returns this unchanged when the level fails the pattern and this is already a membership
     * badge. Otherwise it builds a code-less badge named after the level, using this badge's
     * colors or the prefix's legacy palette.
     */
    GatIdentityBadge membershipBadge(String level) {
        level = GatMineActivity.normalizedVipLevel(level);
        if (!level.matches(StringDecoder.decode("").intern()) && isMembershipBadge()) {
            return this;
        }
        String levelPrefix = StringDecoder.decode("").intern();
        GatIdentityBadge source = isMembershipBadge() && name.startsWith(levelPrefix)
                ? this
                : fromLegacy(levelPrefix);
        // A level without the prefix is replaced by publicMembershipName, which holds the resolved
        // level only on badges built by fromJson.
        if (!level.startsWith(levelPrefix)) {
            level = publicMembershipName;
        }
        return new GatIdentityBadge("", level, source.bgColor, source.textColor, source.borderColor, source.hasBorderColor);
    }

    /**
     * Shrinks text horizontally for longer names; for example, 5 characters give 0.84, and 3 or
     * fewer give 1.
     */
    float textScaleX() {
        int length = name.length();
        if (length >= 6) {
            return 0.78F;
        }
        if (length >= 5) {
            return 0.84F;
        }
        if (length >= 4) {
            return 0.92F;
        }
        return 1F;
    }

    int widthDp() {
        return widthDp(86);
    }

    /**
     * The default user gets at most 42 dp. Other names grow 13 dp per character beyond two,
     * clamped between 56 and max. For example, 5 characters give 42 + 3 * 13 = 81 dp, 2 characters
     * give 56 dp, and 7 characters give 107 dp, capped at 86 by default.
     */
    int widthDp(int max) {
        if (isDefaultUser()) {
            return Math.min(max, 42);
        }
        int badgeLength = Math.max(2, name.length());
        int width = 42 + (badgeLength - 2) * 13;
        return Math.min(max, Math.max(56, width));
    }
}
