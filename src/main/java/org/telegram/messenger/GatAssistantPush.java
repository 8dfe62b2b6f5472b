/*
 * Validates an incoming push payload and, if it targets this account's activated client user,
 * hands its nested message object to the UI through NotificationCenter. message() does all the
 * validation and returns null on any mismatch. receive() parses the payload, passes the client
 * user ID (or 0 when inactive) to message(), and posts on the UI thread. It repeats the activation
 * and ID check there, because activation can change between parsing and dispatch.
 */
package org.telegram.messenger;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class GatAssistantPush {

    public static final String TYPE = "";

    private GatAssistantPush() {
    }

    /**
     * Returns the nested message only when every check passes: a flag field equals 1, the target
     * user ID equals clientUserId, the channel is one of two accepted values, and the nested
     * object has a positive number, an expected string, the same channel and a nested object.
     */
    static JSONObject message(JSONObject data, long clientUserId) {
        // A clientUserId of 0 is how receive() marks an inactive client, so it rejects every
        // payload.
        if (clientUserId <= 0L
                || data.optInt(StringDecoder._se_v1("").intern()) != 1
                || data.optLong(StringDecoder._se_v1("").intern()) != clientUserId) {
            return null;
        }
        String channel = data.optString(StringDecoder._se_v1("").intern());
        if (!StringDecoder._se_v1("").intern().equals(channel)
                && !StringDecoder._se_v1("").intern().equals(channel)) return null;
        JSONObject message = data.optJSONObject(StringDecoder._se_v1("").intern());
        return message != null
                && message.optLong(StringDecoder._se_v1("").intern()) > 0
                && StringDecoder._se_v1("").intern().equals(message.optString(StringDecoder._se_v1("").intern()))
                && channel.equals(message.optString(StringDecoder._se_v1("").intern()))
                && message.optJSONObject(StringDecoder._se_v1("").intern()) != null
                ? message
                : null;
    }

    public static void receive(int currentAccount, String payload) {
        // Payloads longer than 65536 characters are dropped before any parsing.
        if (payload == null || payload.length() > 65536) return;
        try {
            JSONObject data = new JSONObject(payload);
            UserConfig config = UserConfig.getInstance(currentAccount);
            JSONObject message = message(data, config.isClientActivated()
                    ? config.getClientUserId() : 0);
            if (message == null) return;
            String messageId = data.optString("");
            long clientUserId = data.optLong("");
            AndroidUtilities.runOnUIThread(() -> {
                if (config.isClientActivated()
                        && config.getClientUserId() == clientUserId) {
                    NotificationCenter.getInstance(currentAccount).postNotificationName(
                            NotificationCenter.assistantMessageReceived,
                            messageId,
                            message
                    );
                }
            });
        } catch (JSONException ignore) {
            // Некорректный payload игнорируется.
        }
    }
}
