/*
 * Checks a push payload against a compiled pattern and takes the group id from its first capture
 * group. It then posts `gatGroupMemberMuteChanged` with that group id and the user id on the UI
 * thread, but only if the same activated user is still the client when the post runs.
 */
package org.telegram.messenger;

import apkmanager.stringen.decode.StringDecoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses group mute push payloads and republishes them for the active client account. */
public final class GatGroupMutePush {

    public static final String TYPE = "gat_group_mute_changed";
    private static final Pattern PAYLOAD = Pattern.compile(StringDecoder._se_v1("").intern());

    private GatGroupMutePush() {
    }

    public static void receive(int currentAccount, String payload) {
        UserConfig config = UserConfig.getInstance(currentAccount);
        long clientUserId = config.isClientActivated() ? config.getClientUserId() : 0L;
        // The length cap of 1024 characters is applied before the regex runs.
        if (clientUserId <= 0 || payload == null || payload.length() > 1024) {
            return;
        }
        Matcher matcher = PAYLOAD.matcher(payload);
        if (!matcher.matches()) {
            return;
        }
        try {
            long groupId = Long.parseLong(matcher.group(1));
            AndroidUtilities.runOnUIThread(() -> {
                // Checked again on the UI thread because the client user may change or be
                // deactivated between receipt and delivery.
                if (config.isClientActivated() && config.getClientUserId() == clientUserId) {
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.gatGroupMemberMuteChanged, groupId, clientUserId);
                }
            });
        } catch (NumberFormatException ignore) {
        }
    }
}
