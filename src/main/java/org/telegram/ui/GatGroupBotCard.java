/*
 * Validates a prefixed bot message and turns it into a card that holds the draw JSON and its text,
 * or returns null for anything malformed. parse checks the prefix, the size limits and a version
 * equal to 1. Each game then gets its own limits on number count, value range and uniqueness. A
 * card with a status must have no numbers or colors and a date matching its close time. A card
 * without a status has its numbers and colors checked one by one. Any exception returns null.
 * summary turns a parsed draw into one line with GatAssistantDrawCard helpers.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.StringDecoder;

import j$.util.DesugarTimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances come only from parse, so draw has always passed validation.
 */
public final class GatGroupBotCard {
    public final JSONObject draw;
    public final String text;

    private GatGroupBotCard(JSONObject draw, String text) {
        this.draw = draw;
        this.text = text;
    }

    public static GatGroupBotCard parse(String value) {
        try {
            String titleKey = StringDecoder.decode("").intern();
            String gameKey = StringDecoder.decode("").intern();
            String textKey = StringDecoder.decode("").intern();
            String versionKey = StringDecoder.decode("").intern();
            String closeKey = StringDecoder.decode("").intern();
            String pendingKey = StringDecoder.decode("").intern();
            // Inputs over 8192 characters or without the prefix are rejected before any JSON
            // parsing; the JSON is read from the eighth character on.
            if (value == null
                    || value.length() > 8192
                    || !value.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            JSONObject root = new JSONObject(value.substring(7));
            // The version must be a JSON number equal to 1, so 1 and 1.0 pass and the string "1"
            // fails; the text must be a string.
            if (!(root.get(versionKey) instanceof Number) || root.getDouble(versionKey) != 1d
                    || !(root.get(textKey) instanceof String)) {
                return null;
            }

            String text = root.getString(textKey);
            // Counts code points, so a character stored as a surrogate pair counts once toward the
            // 1000 limit.
            if (text.codePointCount(0, text.length()) > 1000) {
                return null;
            }
            // getJSONObject throws when the card is missing, which the outer catch turns into
            // null.
            JSONObject card = root.getJSONObject(StringDecoder.decode("").intern());
            if (!(card.get(gameKey) instanceof String) || !(card.get(titleKey) instanceof String)) {
                return null;
            }
            String game = card.getString(gameKey);
            String title = card.getString(titleKey);

            String secondaryGame = StringDecoder.decode("").intern();
            String sumGame = StringDecoder.decode("").intern();
            String symbolGame = StringDecoder.decode("").intern();
            int maxCount = 10;
            String primaryGame = StringDecoder.decode("").intern();
            int maxNumber;
            int minNumber;
            boolean allowsPending;
            // Number limits per game: maximum count, value range and whether values must be unique
            if (game.equals(primaryGame) || game.equals(secondaryGame) || game.equals(StringDecoder.decode("").intern())) {
                maxNumber = 49;
                maxCount = 7;
                allowsPending = true;
                minNumber = 1;
            } else if (game.equals(symbolGame)) {
                maxNumber = 0;
                allowsPending = false;
                minNumber = 0;
                maxCount = 1;
            } else if (game.equals(sumGame) || game.equals(StringDecoder.decode("").intern())
                    || game.equals(StringDecoder.decode("").intern()) || game.equals(StringDecoder.decode("").intern())) {
                allowsPending = false;
                minNumber = 0;
                maxNumber = 9;
                maxCount = 3;
            } else if (game.equals(StringDecoder.decode("").intern())) {
                allowsPending = false;
                minNumber = 0;
                maxNumber = 9;
                maxCount = 5;
            } else if (game.equals(StringDecoder.decode("").intern()) || game.equals(StringDecoder.decode("").intern())) {
                allowsPending = false;
                maxNumber = 10;
                minNumber = 1;
            } else {
                return null;
            }

            // Only two of the three games in the first branch count as primary.
            boolean primary = primaryGame.equals(game) || secondaryGame.equals(game);
            if (title.length() > 64) {
                return null;
            }

            if (!(card.get(closeKey) instanceof Number)) {
                return null;
            }
            // getLong truncates, so comparing it with getDouble rejects fractional values such as
            // 1.5; zero, negatives and values above the bound fail too.
            long close = card.getLong(closeKey);
            if (close <= 0 || close > 253402300799L || card.getDouble(closeKey) != close) {
                return null;
            }

            // A marker must be boolean true, on a game that allows pending, with the status equal
            // to one decoded value. Either the marker or a status equal to pendingKey makes the
            // card pending.
            boolean hasMarker = card.has(pendingKey);
            String statusKey = StringDecoder.decode("").intern();
            if (hasMarker && (!Boolean.TRUE.equals(card.get(pendingKey)) || !allowsPending
                    || !StringDecoder.decode("").intern().equals(card.optString(statusKey)))) {
                return null;
            }
            boolean pending = hasMarker || pendingKey.equals(card.optString(statusKey));

            JSONArray numbers = card.getJSONArray(StringDecoder.decode("").intern());
            String colorsKey = StringDecoder.decode("").intern();
            JSONArray colors;
            // Colors may be absent only on non-primary, non-pending cards; otherwise getJSONArray
            // throws on a missing array and parse returns null.
            if (!primary && !pending && (!card.has(colorsKey) || card.isNull(colorsKey))) {
                colors = new JSONArray();
            } else {
                colors = card.getJSONArray(colorsKey);
            }

            String dateKey = StringDecoder.decode("").intern();
            // The string-type check applies only to non-primary or pending cards; for the rest,
            // optString converts non-string values.
            if ((!primary || pending) && (card.has(statusKey) && !(card.get(statusKey) instanceof String)
                    || card.has(dateKey) && !(card.get(dateKey) instanceof String))) {
                return null;
            }
            String status = card.optString(statusKey, "");
            String date = card.optString(dateKey, "");
            // The date must match the pattern and survive a strict parse and format round trip. An
            // impossible day makes the strict parse throw, which returns null. A value that
            // formats back differently, such as one with other padding, fails the equality test.
            if ((!primary || pending) && !date.isEmpty()) {
                if (!date.matches(StringDecoder.decode("").intern())) {
                    return null;
                }
                SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode("").intern(), Locale.US);
                formatter.setTimeZone(DesugarTimeZone.getTimeZone(StringDecoder.decode("").intern()));
                formatter.setLenient(false);
                if (!date.equals(formatter.format(formatter.parse(date)))) {
                    return null;
                }
            }
            // A status that is not pending must belong to a game that allows pending and be one of
            // two values. A card with any status, pending included, must carry no numbers and no
            // colors.
            if (!status.isEmpty()) {
                if (!pending && (!allowsPending
                        || !StringDecoder.decode("").intern().equals(status)
                        && !StringDecoder.decode("").intern().equals(status))
                        || numbers.length() != 0 || colors.length() != 0) {
                    return null;
                }

                SimpleDateFormat formatter = new SimpleDateFormat(StringDecoder.decode("").intern(), Locale.US);
                formatter.setTimeZone(DesugarTimeZone.getTimeZone(StringDecoder.decode("").intern()));
                // A given date must equal the close time, converted from seconds to milliseconds,
                // in this second format.
                if (!date.isEmpty() && !date.equals(formatter.format(new Date(close * 1000L)))) {
                    return null;
                }
                // An empty title passes only on a non-pending card of primaryGame that has a date.
                if (title.trim().isEmpty() && (pending || !primaryGame.equals(game) || date.isEmpty())) {
                    return null;
                }
            } else {
                // The sum game allows a fourth entry beyond its maxCount of 3 for the checked
                // total; with only three entries no total is checked.
                boolean withSum = sumGame.equals(game);
                if (title.trim().isEmpty() || numbers.length() < 1 || numbers.length() > (withSum ? 4 : maxCount)
                        || colors.length() > numbers.length()) {
                    return null;
                }

                HashSet<Integer> unique = new HashSet<>();
                int sum = 0;
                for (int index = 0; index < numbers.length(); index++) {
                    if (!(numbers.get(index) instanceof String)) {
                        return null;
                    }

                    String number = numbers.getString(index);
                    // Symbol entries must be single characters from an allowed set and skip all
                    // numeric checks.
                    if (symbolGame.equals(game)) {
                        if (number.length() != 1 || !StringDecoder.decode("").intern().contains(number)) {
                            return null;
                        }

                        continue;
                    }

                    int parsed;
                    try {
                        if (!number.matches(StringDecoder.decode("")
                                .intern())) {
                            return null;
                        }

                        parsed = Integer.parseInt(number);
                    } catch (Exception e) {
                        return null;
                    }

                    // The fourth number must equal the sum of the first three
                    if (withSum && index == 3) {
                        if (parsed != sum) {
                            return null;
                        }

                        continue;
                    }
                    // Uniqueness is enforced only when minNumber is nonzero, so the 0 to 9 games
                    // allow repeats. In the sum game, "2","3","4","9" passes because the running
                    // sum is 9 at the fourth entry; "2","3","4","8" fails.
                    if (parsed < minNumber || parsed > maxNumber || minNumber != 0 && !unique.add(parsed)) {
                        return null;
                    }

                    sum += parsed;
                }

                // Each color is empty or one character from an allowed set, and there are at most
                // as many colors as numbers.
                for (int index = 0; index < colors.length(); index++) {
                    if (!(colors.get(index) instanceof String)) {
                        return null;
                    }

                    String color = colors.getString(index);
                    boolean colorCode = color.length() == 1 && StringDecoder.decode("").intern().contains(color);
                    if (!color.isEmpty() && !colorCode) {
                        return null;
                    }
                }
            }

            if (hasMarker) {
                // A marked card is returned as a copy whose status is set to pendingKey, so a
                // parsed pending card always carries that status.
                card = new JSONObject(card.toString());
                card.put(statusKey, pendingKey);
            }
            return new GatGroupBotCard(card, text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The status label is picked by comparing one draw field against three decoded values, with a
     * fourth as the fallback; game name, issue heading and label are joined with decoded
     * separators.
     */
    public String summary() {
        String type = GatAssistantDrawCard.gameName(draw.optString(StringDecoder.decode("").intern()), "");
        String gameId = draw.optString(StringDecoder.decode("").intern());
        String status = StringDecoder.decode("").intern().equals(gameId) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern().equals(gameId) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern().equals(gameId) ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
        return type + StringDecoder.decode("").intern() + GatAssistantDrawCard.issueHeading(draw) + StringDecoder.decode("").intern() + status;
    }
}
