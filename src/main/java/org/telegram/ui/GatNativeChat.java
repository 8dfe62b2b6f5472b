package org.telegram.ui;

import android.text.TextUtils;

import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.Iterator;
import java.util.UUID;

/** Business calls made for a screen, on the screen's account. */
public class GatNativeChat {

    public interface SharedCallback {
        void onResult(JSONObject result, String error);
    }

    public static void request(BaseFragment host, String method, JSONObject params, GatProtocolRepository.BizRawCallback callback) {
        GatProtocolRepository.call(host.getCurrentAccount(), method, params, callback);
    }

    // A group maintenance call that outlives the screen: the whole reply (or null and the error) is handed on.
    public static void invokeOnShared(int account, String method, String groupId, String operation, JSONObject params,
                                      String idempotencyKey, SharedCallback callback) {
        JSONObject body = new JSONObject();
        try {
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    body.put(key, params.get(key));
                }
            }
            body.put("group_id", groupId);
            body.put("operation", operation);
            body.put("idempotency_key", TextUtils.isEmpty(idempotencyKey) ? UUID.randomUUID().toString() : idempotencyKey);
        } catch (Exception e) {
            callback.onResult(null, "");
            return;
        }
        GatProtocolRepository.exchange(account, method, body, callback);
    }

    public static Boolean groupProfileCanSend(JSONObject response, long groupId) {
        if (response == null || response.optLong("group_id") != groupId) {
            return null;
        }
        Object canSend = response.opt("can_send");
        return canSend instanceof Boolean ? (Boolean) canSend : null;
    }

    public static String memberNickname(TLRPC.User user) {
        if (user == null) {
            return "";
        }
        String first = user.first_name == null ? "" : user.first_name.trim();
        String last = user.last_name == null ? "" : user.last_name.trim();
        String name = (first + " " + last).trim();
        if (name.isEmpty() && user.username != null) {
            name = user.username.trim();
        }
        return name;
    }
}
