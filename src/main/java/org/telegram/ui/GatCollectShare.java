/*
 * Builds and parses short share messages that describe a collect entry as a prefixed JSON object
 * holding a token, a title and an image count. message() copies those three fields from a collect
 * object and returns the text only if parse() accepts it, so every message it returns will parse.
 * parse() checks the prefix, a 1024-character length limit and the field ranges, and it returns
 * null on any bad input.
 */
package org.telegram.ui;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONObject;

    final class GatCollectShare {
        static final String PREFIX = "";
        final String token;
        final String title;
        final int imageCount;

        private GatCollectShare(String token, String title, int imageCount) {
            this.token = token;
            this.title = title;
            this.imageCount = imageCount;
        }

        static String message(JSONObject collect) {
            String image = StringDecoder._se_v1("").intern();
            String title = StringDecoder._se_v1("").intern();
            String id = StringDecoder._se_v1("").intern();
            String msgPrefix = StringDecoder._se_v1("").intern();
            if (collect == null) {
                return null;
            }
            try {
                JSONObject share = new JSONObject();
                // A missing id becomes "" and a missing image count becomes 0.
                share.put(id, collect.optString(id, ""));
                share.put(title, collect.optString(
                        title,
                        StringDecoder._se_v1("").intern()));
                share.put(image, collect.optInt(image, 0));
                String message = msgPrefix + share;
                // Only hand out messages that parse back successfully.
                return parse(message) == null ? null : message;
            } catch (Exception e) {
                return null;
            }
        }

        static GatCollectShare parse(String value) {
            if (value == null || !value.startsWith(StringDecoder._se_v1("").intern())
                    || value.length() > 1024) {
                return null;
            }
            try {
                // The first six characters are dropped as the prefix before the rest is read as
                // JSON.
                JSONObject share = new JSONObject(value.substring(6).trim());
                String token = share.optString(StringDecoder._se_v1("").intern(), "");
                String name = share.optString(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                int count = share.optInt(StringDecoder._se_v1("").intern(), 0);
                // Rejects a token that does not match the pattern, a title over 160 characters, or
                // a count outside 0 to 9, so count 10 returns null.
                if (!token.matches(StringDecoder._se_v1("").intern()) || name.length() > 160 || count < 0 || count > 9)
                    return null;
                return new GatCollectShare(token, name, count);
            } catch (Exception e) {
                return null;
            }
        }
    }
