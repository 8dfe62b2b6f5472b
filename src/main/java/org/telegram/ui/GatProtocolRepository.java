/*
 * Sends named business methods to the server as UTF-8 JSON inside a raw business-data request and
 * parses the JSON reply. The per-method helpers build params and go through invokeBizRaw on the
 * selected account. call then reads the outcome from the reply, and exchange builds the payload,
 * sends it through ConnectionsManager and delivers the result on the UI thread. Any reply that
 * carries a boolean complaint-report flag updates a per-account setting in SharedPreferences. The
 * listeners in the static map hear about the change while their view is attached.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Client of the server's business methods: JSON sent in a raw business-data request, JSON answered. */
public class GatProtocolRepository {

    /**
     * ok and error are read from fields of the reply, and data is the whole reply even when ok is
     * false; on a transport failure, data is null.
     */
    public interface BizRawCallback {
        void onResult(boolean ok, String error, JSONObject data);
    }

    /**
     * The same name is used as the preference key and as the reply field the setting is read from.
     */
    private static final String COMPLAINT_REPORT_KEY = "complaint_report_enabled";
    /**
     * Listeners are keyed by account number and shared by every instance; the shown register,
     * unregister and notify paths all run on the UI thread.
     */
    private static final HashMap<Integer, ArrayList<Runnable>> complaintListeners = new HashMap<>();

    public void invokeBizRaw(String method, JSONObject params, BizRawCallback callback) {
        // The account is read when the call is made, so switching accounts afterwards doesn't
        // redirect a request already sent.
        call(UserConfig.selectedAccount, method, params, callback);
    }

    static void call(int account, String method, JSONObject params, BizRawCallback callback) {
        call(account, method, params, 0, callback);
    }

    static void call(int account, String method, JSONObject params, int flags, BizRawCallback callback) {
        exchange(account, method, params, flags, (reply, error) -> {
            // A null reply covers a server error, an unexpected response type and unparsable data
            // alike.
            if (reply == null) {
                callback.onResult(false, error, null);
            } else {
                // A reply without the boolean field counts as not ok, and a missing error text
                // becomes empty.
                callback.onResult(reply.optBoolean(StringDecoder._se_v1("").intern()),
                        reply.optString(StringDecoder._se_v1("").intern(), ""), reply);
            }
        });
    }

    // Sends the method and its params; the reply JSON, or null and the error text, comes back on the UI thread.
    static void exchange(int account, String method, JSONObject params, int flags, GatNativeChat.SharedCallback callback) {
        TLRPC.TL_biz_invokeBizDataRaw request = new TLRPC.TL_biz_invokeBizDataRaw();
        try {
            // Params are copied first and the method is put after, so a param with the method's
            // key is overwritten; a null method is sent as an empty name.
            JSONObject payload = new JSONObject();
            putAll(payload, params);
            payload.put(StringDecoder._se_v1("").intern(), method == null ? "" : method);
            request.biz_data = new TLRPC.TL_bizDataRaw();
            request.biz_data.data = payload.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // If the payload can't be built, no request is sent, and the failure still arrives on
            // the UI thread like a network error.
            AndroidUtilities.runOnUIThread(() -> callback.onResult(null, ""));
            return;
        }
        // The network callback only hops to the UI thread, so all parsing and callbacks run there.
        ConnectionsManager.getInstance(account).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error != null) {
                callback.onResult(null, error.text == null ? "" : error.text);
                return;
            }
            JSONObject reply = null;
            // Any response other than raw business data with bytes leaves the reply null, and it
            // is reported with an empty error text.
            if (response instanceof TLRPC.TL_bizDataRaw && ((TLRPC.TL_bizDataRaw) response).data != null) {
                try {
                    reply = new JSONObject(new String(((TLRPC.TL_bizDataRaw) response).data, StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }
            // Only a real boolean updates the setting; a missing or differently typed field leaves
            // it unchanged.
            if (reply != null && reply.opt(COMPLAINT_REPORT_KEY) instanceof Boolean) {
                setComplaintReportEnabled(account, reply.optBoolean(COMPLAINT_REPORT_KEY));
            }
            callback.onResult(reply, "");
        }), ConnectionsManager.RequestFlagFailOnServerErrors | flags);
    }

    /**
     * The copy is shallow, later keys overwrite earlier ones, and a null source adds nothing.
     */
    static void putAll(JSONObject target, JSONObject source) throws Exception {
        if (source != null) {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                target.put(key, source.get(key));
            }
        }
    }

    private static JSONObject params(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Pairs are key then value; a trailing key without a value is ignored. For example,
            // params("a", 1, "b", null) gives {"a":1}.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // A null value leaves its key out entirely, so optional fields are absent rather
                // than null.
                if (pairs[i + 1] != null) {
                    json.put((String) pairs[i], pairs[i + 1]);
                }
            }
        } catch (Exception ignored) {
        }
        return json;
    }

    private static SharedPreferences preferences(int account) {
        // Each account has its own file; for example, account 1 uses "gat_protocol1".
        return ApplicationLoader.applicationContext.getSharedPreferences("gat_protocol" + account, Context.MODE_PRIVATE);
    }

    public static boolean isComplaintReportEnabled(int account) {
        // The setting is off until a reply has turned it on.
        return preferences(account).getBoolean(COMPLAINT_REPORT_KEY, false);
    }

    static void setComplaintReportEnabled(int account, boolean enabled) {
        // An unchanged value causes no write and no notification, so listeners run only on a real
        // change.
        if (isComplaintReportEnabled(account) == enabled) {
            return;
        }
        preferences(account).edit().putBoolean(COMPLAINT_REPORT_KEY, enabled).apply();
        ArrayList<Runnable> listeners = complaintListeners.get(account);
        if (listeners != null) {
            // The listeners are iterated over a copy, so one that unregisters while running
            // doesn't break the loop.
            for (Runnable listener : new ArrayList<>(listeners)) {
                listener.run();
            }
        }
    }

    // The listener hears changes of the account's complaint-report setting while the view is attached.
    public static void listenComplaintReport(int account, View view, Runnable listener) {
        // The listener is registered on attach and removed on detach; the contains check keeps a
        // reattach from adding it twice.
        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ArrayList<Runnable> listeners = complaintListeners.get(account);
                if (listeners == null) {
                    complaintListeners.put(account, listeners = new ArrayList<>());
                }
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                ArrayList<Runnable> listeners = complaintListeners.get(account);
                if (listeners != null) {
                    listeners.remove(listener);
                }
            }
        };
        view.addOnAttachStateChangeListener(attachListener);
        // A view that is already attached won't get an attach event for this listener, so it is
        // registered at once.
        if (view.isAttachedToWindow()) {
            attachListener.onViewAttachedToWindow(view);
        }
    }

    public static boolean isGroupMemberMuteRequest(String method, JSONObject payload) {
        // Any role change that carries a "muted" key counts, whatever its value.
        return GatProtocolActions.SET_GROUP_MEMBER_ROLE.equals(method) && payload != null && payload.has("muted");
    }

    public void getMineHome(BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.GET_MINE_HOME, null, callback);
    }

    // The network repair runs from the signed-out screens, so its requests go without login as the sign-in requests do.
    public void getNetworkRepairLines(BizRawCallback callback) {
        call(UserConfig.selectedAccount, GatProtocolActions.GET_NETWORK_REPAIR_LINES, null, ConnectionsManager.RequestFlagWithoutLogin, callback);
    }

    public void checkNetworkRepairLine(String lineId, BizRawCallback callback) {
        // Line checks go without login as well, with the line id as the only param.
        call(UserConfig.selectedAccount, GatProtocolActions.CHECK_NETWORK_REPAIR_LINE, params("line_id", lineId),
                ConnectionsManager.RequestFlagWithoutLogin, callback);
    }

    public void switchNetworkRepairLine(String lineId, BizRawCallback callback) {
        call(UserConfig.selectedAccount, GatProtocolActions.SWITCH_NETWORK_REPAIR_LINE, params("line_id", lineId),
                ConnectionsManager.RequestFlagWithoutLogin, callback);
    }

    public void getChatEmojiCatalog(BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.GET_CHAT_EMOJI_CATALOG, null, callback);
    }

    public void addCustomChatEmoji(String title, String imageData, String mimeType, BizRawCallback callback) {
        // The image travels as a string param inside the JSON payload with its title and mime
        // type.
        invokeBizRaw(GatProtocolActions.ADD_CUSTOM_CHAT_EMOJI,
                params("title", title, "image_data", imageData, "mime_type", mimeType), callback);
    }

    public void deleteCustomChatEmoji(long emojiId, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.DELETE_CUSTOM_CHAT_EMOJI, params("emoji_id", emojiId), callback);
    }

    public void getChatInputPanelConfig(String scene, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.GET_CHAT_INPUT_PANEL_CONFIG, params("scene", scene), callback);
    }

    public void getPrivateChatSettings(long targetUserId, String chatId, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.GET_PRIVATE_CHAT_SETTINGS,
                params("target_user_id", targetUserId, "chat_id", chatId), callback);
    }

    public void savePrivateChatSettings(long targetUserId, String chatId, Boolean muted, Boolean pinned, Boolean blocked,
                                        Boolean chatMuted, BizRawCallback callback) {
        savePrivateChatSettings(targetUserId, chatId, muted, pinned, blocked, chatMuted, null, callback);
    }

    // A null setting stays as it is on the server.
    public void savePrivateChatSettings(long targetUserId, String chatId, Boolean muted, Boolean pinned, Boolean blocked,
                                        Boolean chatMuted, JSONObject extra, BizRawCallback callback) {
        // Null Booleans are dropped by params, so only the settings given are sent.
        JSONObject payload = params("target_user_id", targetUserId, "chat_id", chatId,
                "muted", muted, "pinned", pinned, "blocked", blocked, "chat_muted", chatMuted);
        try {
            // Extra fields are merged after the named ones and replace any with the same key; a
            // failed merge leaves the payload as built.
            putAll(payload, extra);
        } catch (Exception ignored) {
        }
        invokeBizRaw(GatProtocolActions.SAVE_PRIVATE_CHAT_SETTINGS, payload, callback);
    }

    public void markChatDialogRead(String dialogType, String peerUid, long targetUserId, long chatId, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.MARK_CHAT_DIALOG_READ, params("dialog_type", dialogType, "peer_uid", peerUid,
                "target_user_id", targetUserId, "chat_id", chatId), callback);
    }

    public void restoreChatDialog(String dialogType, String peerUid, long targetUserId, long chatId, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.RESTORE_CHAT_DIALOG, params("dialog_type", dialogType, "peer_uid", peerUid,
                "target_user_id", targetUserId, "chat_id", chatId), callback);
    }

    public void calculateNumberHelper(JSONObject body, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.CALCULATE_NUMBER_HELPER, body, callback);
    }

    public void clearNumberHelperRecords(JSONObject body, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.CLEAR_NUMBER_HELPER_RECORDS, body, callback);
    }

    public void getAssistantRetention(String assistantKey, BizRawCallback callback) {
        // Each assistant call sends the assistant key plus its own fields; their method names come
        // from the decoder rather than GatProtocolActions.
        invokeBizRaw(StringDecoder._se_v1("").intern(), params("assistant_key", assistantKey), callback);
    }

    public void saveAssistantRetention(String assistantKey, long retentionSeconds, BizRawCallback callback) {
        invokeBizRaw(StringDecoder._se_v1("").intern(),
                params("assistant_key", assistantKey, "retention_seconds", retentionSeconds), callback);
    }

    public void getAssistantMessages(String assistantKey, String offset, BizRawCallback callback) {
        invokeBizRaw(StringDecoder._se_v1("").intern(), params("assistant_key", assistantKey, "offset", offset), callback);
    }

    public void getNewAssistantMessages(String assistantKey, long cursor, BizRawCallback callback) {
        invokeBizRaw(StringDecoder._se_v1("").intern(), params("assistant_key", assistantKey, "cursor", cursor), callback);
    }

    public void sendAssistantMessage(JSONObject message, BizRawCallback callback) {
        // The message object is sent as it is, so the caller must include every field, the
        // assistant key among them.
        invokeBizRaw(StringDecoder._se_v1("").intern(), message, callback);
    }

    public void markAssistantRead(String assistantKey, long messageId, BizRawCallback callback) {
        invokeBizRaw(StringDecoder._se_v1("").intern(),
                params("assistant_key", assistantKey, "message_id", messageId), callback);
    }

    public void deleteAssistantMessage(String assistantKey, long messageId, BizRawCallback callback) {
        invokeBizRaw(StringDecoder._se_v1("").intern(),
                params("assistant_key", assistantKey, "message_id", messageId), callback);
    }

    public void saveAssistantMessageFavorite(String assistantKey, long messageId, String image, BizRawCallback callback) {
        invokeBizRaw(StringDecoder._se_v1("").intern(),
                params("assistant_key", assistantKey, "message_id", messageId, "image", image), callback);
    }

    public void assistantAuto(String assistantKey, String game, boolean enabled, boolean save, BizRawCallback callback) {
        invokeBizRaw(StringDecoder._se_v1("").intern(),
                params("assistant_key", assistantKey, "game", game, "enabled", enabled, "save", save), callback);
    }

    public void assistantGallery(String assistantKey, boolean favorite, String itemId, boolean save, BizRawCallback callback) {
        invokeBizRaw(StringDecoder._se_v1("").intern(),
                params("assistant_key", assistantKey, "favorite", favorite, "item_id", itemId, "save", save), callback);
    }

    public void getServiceWalletSummary(boolean wallet, BizRawCallback callback) {
        // This overload uses the selected account; the next one lets a caller pick another
        // account.
        getServiceWalletSummary(UserConfig.selectedAccount, wallet, callback);
    }

    public void getServiceWalletSummary(int account, boolean wallet, BizRawCallback callback) {
        // Wallet calls with an explicit account use call directly, bypassing the selected account.
        call(account, GatProtocolActions.GET_SERVICE_WALLET_SUMMARY, params("wallet", wallet), callback);
    }

    public void getServiceBalanceTransferStatus(int account, String token, BizRawCallback callback) {
        call(account, GatProtocolActions.GET_SERVICE_BALANCE_TRANSFER_STATUS, params("token", token), callback);
    }

    public void submitServiceBalanceTransfer(int account, String token, String direction, String amount, String password,
                                             BizRawCallback callback) {
        // The amount is passed as a string as given, with no number formatting here.
        call(account, GatProtocolActions.SUBMIT_SERVICE_BALANCE_TRANSFER, params("token", token, "direction", direction,
                "amount", amount, "password", password), callback);
    }

    public void getSystemMessages(BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.GET_SYSTEM_MESSAGES, null, callback);
    }

    public void getSystemMessages(String timestamp, int limit, BizRawCallback callback) {
        // The paged form adds a timestamp cursor and a limit; the plain form sends no params.
        invokeBizRaw(GatProtocolActions.GET_SYSTEM_MESSAGES, params("timestamp", timestamp, "limit", limit), callback);
    }

    public void markSystemMessagesRead(BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.MARK_SYSTEM_MESSAGES_READ, null, callback);
    }

    public void publishSystemMessage(String title, String content, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.PUBLISH_SYSTEM_MESSAGE, params("title", title, "content", content), callback);
    }

    public void getWalletPasswordStatus(BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.GET_WALLET_PASSWORD_STATUS, null, callback);
    }

    public void setWalletPassword(String password, String confirmPassword, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.SET_WALLET_PASSWORD,
                params("password", password, "confirm_password", confirmPassword), callback);
    }

    public void resetWalletPassword(String code, String password, String confirmPassword, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.RESET_WALLET_PASSWORD,
                params("code", code, "password", password, "confirm_password", confirmPassword), callback);
    }

    public void verifyWalletPassword(String password, String scene, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.VERIFY_WALLET_PASSWORD, params("password", password, "scene", scene), callback);
    }

    public void sendWalletPasswordCode(BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.SEND_WALLET_PASSWORD_CODE, null, callback);
    }

    public void searchUser(String uid, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.SEARCH_USER_BY_UID, params("uid", uid), callback);
    }

    public void sendFriendRequest(long targetUserId, String source, String inputUid, BizRawCallback callback) {
        // A null source or input uid is left out of the request.
        invokeBizRaw(GatProtocolActions.SEND_FRIEND_REQUEST,
                params("target_user_id", targetUserId, "source", source, "input_uid", inputUid), callback);
    }

    public void getYataiAssistantHome(BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.GET_YATAI_ASSISTANT_HOME, null, callback);
    }

    public void getYataiPlayState(String gameKey, int mode, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.GET_YATAI_PLAY_STATE, params("game_key", gameKey, "mode", mode), callback);
    }

    public void submitYataiQuery(String gameKey, String segment, String filterLabel, int mode, BizRawCallback callback) {
        invokeBizRaw(GatProtocolActions.SUBMIT_YATAI_QUERY, params("game_key", gameKey, "segment", segment,
                "filter_label", filterLabel, "mode", mode), callback);
    }

    public void saveYataiFormulaSelection(String gameKey, String categoryKey, String filterLabel, String formulaId, int mode,
                                          String valueType, BizRawCallback callback) {
        // Every named field is sent; any that is null is omitted, while mode is always present.
        invokeBizRaw(GatProtocolActions.SAVE_YATAI_FORMULA_SELECTION, params("game_key", gameKey, "category_key", categoryKey,
                "filter_label", filterLabel, "formula_id", formulaId, "mode", mode, "value_type", valueType), callback);
    }
}
