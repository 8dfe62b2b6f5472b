package org.telegram.ui;
import android.text.TextUtils;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatChatActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate, NotificationCenter.NotificationCenterDelegate {

    private static class RedPacketRuntimeState {
        String status = "";
        String message = "";
        String redPacketId = "";
        String amountDisplay = "";
        String greeting = "";
        String senderName = "";
        String time = "";
        long senderUserId;
        int count = 1;
        int openedCount;
        boolean opened;
        boolean finished;
        boolean detailLoaded;
        String receiverName = "";
        String receiverTime = "";
        String receiverAmountDisplay = "";
        String claimAmountDisplay = "";
        long lastCardDetailRequestMs;
        boolean loading;

        void apply(JSONObject data) {
            if (data == null) {
                detailLoaded = true;
                return;
            }
            detailLoaded = true;
            opened = data.optBoolean(StringDecoder.decode("").intern(), opened);
            // the key of the finished flag doubles as a finished status value
            String finishedKey = StringDecoder.decode("").intern();
            finished = data.optBoolean(finishedKey, finished);
            redPacketId = data.optString(StringDecoder.decode("").intern(), redPacketId);
            status = data.optString(StringDecoder.decode("").intern(), status);
            if (finishedKey.equalsIgnoreCase(status) || StringDecoder.decode("").intern().equalsIgnoreCase(status)) {
                finished = true;
            }
            String amountKey = StringDecoder.decode("").intern();
            String amount = data.optString(amountKey, "");
            String amountReplacement = StringDecoder.decode("").intern();
            String amountTarget = StringDecoder.decode("").intern();
            if (!TextUtils.isEmpty(amount)) {
                amountDisplay = amount.replace(amountTarget, amountReplacement);
            }
            String claimAmount = data.optString(StringDecoder.decode("").intern(), "");
            if (TextUtils.isEmpty(claimAmount)) {
                claimAmount = data.optString(amountKey, "");
            }
            if (!TextUtils.isEmpty(claimAmount)) {
                claimAmountDisplay = claimAmount.replace(amountTarget, amountReplacement);
            }
            String greetingText = data.optString(StringDecoder.decode("").intern(), "");
            if (!TextUtils.isEmpty(greetingText)) {
                greeting = greetingText;
            }
            String name = data.optString(StringDecoder.decode("").intern(), "");
            if (!TextUtils.isEmpty(name)) {
                senderName = name;
            }
            senderUserId = data.optLong(StringDecoder.decode("").intern(), senderUserId);
            String timeKey = StringDecoder.decode("").intern();
            String packetTime = data.optString(timeKey, "");
            if (!TextUtils.isEmpty(packetTime)) {
                time = packetTime;
            }
            count = Math.max(1, data.optInt(StringDecoder.decode("").intern(), count));
            openedCount = Math.max(0, data.optInt(StringDecoder.decode("").intern(), openedCount));
            JSONArray receives = data.optJSONArray(StringDecoder.decode("").intern());
            if (receives != null && receives.length() > 0) {
                JSONObject first = receives.optJSONObject(0);
                if (first != null) {
                    receiverName = first.optString(StringDecoder.decode("").intern(), receiverName);
                    receiverTime = first.optString(timeKey, receiverTime);
                    String receiverAmount = first.optString(amountKey, receiverAmountDisplay);
                    if (!TextUtils.isEmpty(receiverAmount)) {
                        receiverAmountDisplay = receiverAmount.replace(amountTarget, amountReplacement);
                    }
                }
            }
        }

        boolean isExpired() {
            return StringDecoder.decode("").intern().equalsIgnoreCase(status);
        }
    }

    static class TransferPayload {
        final String orderId;
        final String amountDisplay;
        final String targetName;
        final String targetUserId;
        final String memo;
        final boolean memoExplicit;

        private TransferPayload(String orderId, String amountDisplay, String targetName, String targetUserId, String memo, boolean memoExplicit) {
            this.orderId = orderId;
            this.amountDisplay = TextUtils.isEmpty(amountDisplay) ? StringDecoder.decode("").intern() : amountDisplay.replace(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
            this.targetName = TextUtils.isEmpty(targetName) ? StringDecoder.decode("").intern() : targetName;
            this.targetUserId = targetUserId == null ? "" : targetUserId.trim();
            this.memo = memo == null ? "" : memo.trim();
            this.memoExplicit = memoExplicit;
        }

        static TransferPayload parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            String rawText = text.trim();
            if (!rawText.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            // fields are cut off the end of the body one by one: order, memo, uid, amount, target
            String body = rawText.substring(4).trim();
            int orderIndex = body.indexOf(StringDecoder.decode("").intern());
            String orderId = "";
            if (orderIndex >= 0) {
                orderId = body.substring(orderIndex + 3).trim();
                body = body.substring(0, orderIndex).trim();
            }
            String memo = "";
            boolean memoExplicit = false;
            int memoIndex = body.indexOf(StringDecoder.decode("").intern());
            if (memoIndex >= 0) {
                memo = body.substring(memoIndex + 4).trim();
                body = body.substring(0, memoIndex).trim();
                memoExplicit = true;
            } else {
                memoIndex = body.indexOf(StringDecoder.decode("").intern());
                if (memoIndex >= 0) {
                    memo = body.substring(memoIndex + 6).trim();
                    body = body.substring(0, memoIndex).trim();
                    memoExplicit = !StringDecoder.decode("").intern().equals(memo) && !StringDecoder.decode("").intern().equals(memo);
                }
            }
            String targetUserId = "";
            String uidToken = StringDecoder.decode("").intern();
            int uidIndex = body.indexOf(uidToken);
            if (uidIndex < 0) {
                uidToken = StringDecoder.decode("").intern();
                uidIndex = body.indexOf(uidToken);
            }
            if (uidIndex >= 0) {
                targetUserId = body.substring(uidIndex + uidToken.length()).trim();
                body = body.substring(0, uidIndex).trim();
            }
            String amountDisplay = "";
            int amountIndex = body.indexOf(StringDecoder.decode("").intern());
            int legacyAmountIndex = body.indexOf(StringDecoder.decode("").intern());
            amountIndex = Math.max(amountIndex, legacyAmountIndex);
            if (amountIndex >= 0) {
                String amountPart = body.substring(amountIndex).trim();
                int spaceIndex = amountPart.indexOf(' ');
                if (spaceIndex > 0) {
                    amountPart = amountPart.substring(0, spaceIndex).trim();
                }
                amountDisplay = amountPart;
            }
            String targetName = "";
            int arrowIndex = body.indexOf(StringDecoder.decode("").intern());
            if (arrowIndex >= 0) {
                targetName = body.substring(arrowIndex + 2).trim();
            }
            return new TransferPayload(orderId, amountDisplay, targetName, targetUserId, memo, memoExplicit);
        }

        String displayStatusLine(boolean ownMessage) {
            String action;
            if (ownMessage) {
                action = StringDecoder.decode("").intern();
            } else {
                action = StringDecoder.decode("").intern();
            }
            if (!TextUtils.isEmpty(targetName)) {
                return StringDecoder.decode("").intern() + targetName + StringDecoder.decode("").intern() + action;
            }
            return action;
        }

        boolean hasUserMemo() {
            return memoExplicit && !TextUtils.isEmpty(memo);
        }
    }

    static class ContactCardPayload {
        final long userId;
        final String displayUid;
        final String name;
        final String remarkName;
        final String avatarKey;
        final String vipLevel;

        private ContactCardPayload(long userId, String displayUid, String name, String remarkName, String avatarKey, String vipLevel) {
            this.userId = userId;
            this.displayUid = GatDisplayUid.value(displayUid);
            this.name = firstNonEmpty(name, remarkName, this.displayUid, userId > 0 ? String.valueOf(userId) : StringDecoder.decode("").intern());
            this.remarkName = remarkName == null ? "" : remarkName.trim();
            this.avatarKey = avatarKey == null ? "" : avatarKey.trim();
            this.vipLevel = vipLevel == null ? "" : vipLevel.trim();
        }

        static ContactCardPayload fromJson(JSONObject payload) {
            if (payload == null) {
                return null;
            }
            String idKey = StringDecoder.decode("").intern();
            long userId = payload.optLong(idKey, 0);
            String userIdKey = StringDecoder.decode("").intern();
            userId = payload.optLong(userIdKey, userId);
            if (userId <= 0) {
                userId = parseFlexibleLong(firstNonEmpty(
                        payload.optString(userIdKey, ""),
                        payload.optString(idKey, ""),
                        payload.optString(StringDecoder.decode("").intern(), "")
                ));
            }
            String displayUid = GatDisplayUid.value(
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""));
            String remarkKey = StringDecoder.decode("").intern();
            String name = firstNonEmpty(
                    payload.optString(remarkKey, ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    displayUid);
            String remarkName = payload.optString(remarkKey, "");
            String avatarKey = payload.optString(StringDecoder.decode("").intern(), "");
            String vipLevel = payload.optString(StringDecoder.decode("").intern(), "");
            return new ContactCardPayload(userId, displayUid, name, remarkName, avatarKey, vipLevel);
        }

        static ContactCardPayload parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            String raw = text.trim();
            if (!raw.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            String body = raw.substring(4).trim();
            if (body.startsWith("")) {
                try {
                    return fromJson(new JSONObject(body));
                } catch (Exception ignored) {
                }
            }
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            return new ContactCardPayload(0, "", body, "", "", "");
        }

        String displayName() {
            return firstNonEmpty(remarkName, name, StringDecoder.decode("").intern());
        }

        String toMessageContent() {
            JSONObject payload = new JSONObject();
            try {
                payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                payload.put(StringDecoder.decode("").intern(), userId);
                payload.put(StringDecoder.decode("").intern(), userId);
                payload.put(StringDecoder.decode("").intern(), displayUid);
                payload.put(StringDecoder.decode("").intern(), name);
                payload.put(StringDecoder.decode("").intern(), remarkName);
                payload.put(StringDecoder.decode("").intern(), avatarKey);
                payload.put(StringDecoder.decode("").intern(), vipLevel);
            } catch (Exception ignored) {
            }
            return StringDecoder.decode("").intern() + payload;
        }
    }

    static class GroupCardPayload {
        final String groupId;
        final long chatId;
        final String title;
        final int memberCount;
        final String avatarKey;

        private GroupCardPayload(String groupId, long chatId, String title, int memberCount, String avatarKey) {
            this.groupId = groupId == null ? "" : groupId.trim();
            this.chatId = chatId;
            this.title = firstNonEmpty(title, StringDecoder.decode("").intern());
            this.memberCount = Math.max(0, memberCount);
            this.avatarKey = avatarKey == null ? "" : avatarKey.trim();
        }

        static GroupCardPayload fromJson(JSONObject payload) {
            if (payload == null) {
                return null;
            }
            String firstIdValue = payload.optString(StringDecoder.decode("").intern(), "");
            String secondIdValue = payload.optString(StringDecoder.decode("").intern(), "");
            String chatIdKey = StringDecoder.decode("").intern();
            String groupId = firstNonEmpty(
                    firstIdValue,
                    secondIdValue,
                    payload.optString(chatIdKey, ""));
            long chatId = payload.optLong(chatIdKey, 0);
            if (chatId < 0) {
                chatId = -chatId;
            }
            if (chatId <= 0) {
                chatId = parseFlexibleLong(groupId);
            }
            if (TextUtils.isEmpty(groupId) && chatId > 0) {
                groupId = String.valueOf(chatId);
            }
            String title = firstNonEmpty(
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    payload.optString(StringDecoder.decode("").intern(), ""),
                    StringDecoder.decode("").intern());
            int memberCount = payload.optInt(StringDecoder.decode("").intern(), 0);
            String avatarKey = payload.optString(StringDecoder.decode("").intern(), "");
            return new GroupCardPayload(groupId, chatId, title, memberCount, avatarKey);
        }

        static GroupCardPayload parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            String raw = text.trim();
            if (!raw.startsWith(StringDecoder.decode("").intern())) {
                return null;
            }
            String body = raw.substring(5).trim();
            if (body.startsWith("")) {
                try {
                    return fromJson(new JSONObject(body));
                } catch (Exception ignored) {
                }
            }
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            return new GroupCardPayload("", 0, body, 0, "");
        }

        String displayTitle() {
            return firstNonEmpty(title, StringDecoder.decode("").intern());
        }

        String groupContextId(long currentChatId) {
            String prefix = StringDecoder.decode("").intern();
            return firstNonEmpty(groupId,
                    currentChatId > 0 ? prefix + currentChatId : "",
                    chatId > 0 ? prefix + chatId : "");
        }

        String memberLine() {
            return StringDecoder.decode("").intern();
        }

        String toMessageContent() {
            JSONObject payload = new JSONObject();
            try {
                payload.put(StringDecoder.decode("").intern(), StringDecoder.decode("").intern());
                payload.put(StringDecoder.decode("").intern(), groupId);
                payload.put(StringDecoder.decode("").intern(), chatId);
                payload.put(StringDecoder.decode("").intern(), title);
                payload.put(StringDecoder.decode("").intern(), memberCount);
                payload.put(StringDecoder.decode("").intern(), avatarKey);
            } catch (Exception ignored) {
            }
            return StringDecoder.decode("").intern() + payload;
        }
    }

}
