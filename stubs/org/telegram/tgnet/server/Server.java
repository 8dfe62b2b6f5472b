/*
 * Stands in for the messenger's server, which isn't part of this project. It runs in process and keeps its state in
 * memory: accounts, sessions, private and group (channel) chats and their messages, with one id space for users,
 * channels and messages. Every reply is computed from that state; updates go to each signed-in session.
 */
package org.telegram.tgnet.server;

import android.graphics.BitmapFactory;
import android.util.Log;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;
import org.telegram.tgnet.tl.TL_account;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.function.Supplier;

public class Server {
    static final SecureRandom random = new SecureRandom();
    private static final Server instance = new Server();
    private static final int CODE_TTL = 300;
    private static final int ONLINE_TTL = 300;

    public static Server get() {
        return instance;
    }

    public static class SentCode {
        public final String hash;
        public final String code;
        final int expires;

        SentCode(String hash, String code, int expires) {
            this.hash = hash;
            this.code = code;
            this.expires = expires;
        }
    }

    static class ServerError extends Exception {
        final int code;

        ServerError(int code, String text) {
            super(text, null, false, false);
            this.code = code;
        }
    }

    static class Account {
        long id;
        long accessHash;
        String phone;
        String firstName = "";
        String lastName = "";
        byte[] salt;
        byte[] passwordHash;
        TLRPC.Photo photo;
        int pts;
        int wasOnline;
        final HashMap<Long, DialogState> dialogs = new HashMap<>();
        final HashMap<Long, Msg> sentByRandomId = new HashMap<>();
    }

    static class DialogState {
        int readInboxMaxId;
        int availableMinId;
        boolean unreadMark;
    }

    static class Channel {
        long id;
        long accessHash;
        long creator;
        String title;
        int date;
        int availableMinId;
        TLRPC.Photo photo;
        final LinkedHashSet<Long> members = new LinkedHashSet<>();
    }

    static class Msg {
        int id;
        int date;
        long fromId;
        long toId;
        long channelId;
        long randomId;
        String text;
        TLRPC.MessageMedia media;
        int replyTo;
        String quote;
        boolean forwarded;
        final HashSet<Long> hiddenFor = new HashSet<>();
    }

    private int lastId = 1000000;
    private final HashMap<Long, Account> accounts = new HashMap<>();
    private final HashMap<String, Account> phones = new HashMap<>();
    private final HashMap<Long, Channel> channels = new HashMap<>();
    private final TreeMap<Integer, Msg> messages = new TreeMap<>();
    private final HashMap<String, SentCode> codes = new HashMap<>();
    private final HashMap<Long, TLRPC.Document> documents = new HashMap<>();
    private final ArrayList<ServerConnection> connections = new ArrayList<>();
    private final Timer scheduler = new Timer("serverScheduler", true);

    private Server() {
    }

    long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private int now() {
        return (int) (currentTimeMillis() / 1000);
    }

    private int nextId() {
        return ++lastId;
    }

    public synchronized SentCode sendCode(String phoneNumber) {
        String phone = phone(phoneNumber);
        if (phone == null) {
            throw new IllegalArgumentException("PHONE_NUMBER_INVALID");
        }
        byte[] hash = new byte[8];
        random.nextBytes(hash);
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        SentCode code = new SentCode(hex.toString(), String.format("%05d", random.nextInt(100000)), now() + CODE_TTL);
        codes.put(phone, code);
        return code;
    }

    public synchronized long createChannel(long creatorId, String title, long... memberIds) {
        Account creator = accounts.get(creatorId);
        if (creator == null || title == null || title.trim().isEmpty()) {
            throw new IllegalArgumentException("CHAT_TITLE_EMPTY");
        }
        Channel channel = new Channel();
        channel.id = nextId();
        channel.accessHash = random.nextLong();
        channel.creator = creatorId;
        channel.title = title.trim();
        channel.date = now();
        channel.members.add(creatorId);
        for (long memberId : memberIds) {
            if (accounts.containsKey(memberId)) {
                channel.members.add(memberId);
            }
        }
        channels.put(channel.id, channel);
        for (long memberId : channel.members) {
            state(accounts.get(memberId), -channel.id);
        }
        return channel.id;
    }

    synchronized long connect(ServerConnection connection, boolean online) {
        if (!connections.contains(connection)) {
            connections.add(connection);
        }
        update(connection, true, online, connection.userId);
        for (TLRPC.Updates updates : connection.pendingUpdates) {
            connection.delegate.onUpdates(updates);
        }
        connection.pendingUpdates.clear();
        return currentTimeMillis();
    }

    synchronized void disconnect(ServerConnection connection) {
        update(connection, false, false, connection.userId);
    }

    synchronized void setUserId(ServerConnection connection, long id) {
        if (connection.userId != id) {
            update(connection, connection.connected, connection.online, 0);
        }
    }

    private void update(ServerConnection connection, boolean connected, boolean online, long userId) {
        Account[] affected = {accounts.get(connection.userId), accounts.get(userId)};
        boolean[] wasOnline = {affected[0] != null && isOnline(affected[0]), affected[1] != null && isOnline(affected[1])};
        connection.connected = connected;
        connection.online = online;
        connection.userId = userId;
        for (int i = 0; i < affected.length; i++) {
            Account account = affected[i];
            if (account == null || wasOnline[i] == isOnline(account) || i == 1 && account == affected[0]) {
                continue;
            }
            if (wasOnline[i]) {
                account.wasOnline = now();
            }
            for (Account viewer : audience(account)) {
                push(viewer, null, () -> {
                    TLRPC.TL_updateUserStatus status = new TLRPC.TL_updateUserStatus();
                    status.user_id = account.id;
                    status.status = user(account, viewer).status;
                    return updates(viewer, status, null);
                });
            }
        }
    }

    private boolean isOnline(Account account) {
        for (ServerConnection connection : connections) {
            if (connection.userId == account.id && connection.connected && connection.online) {
                return true;
            }
        }
        return false;
    }

    synchronized TLObject invoke(ServerConnection connection, TLObject request) {
        try {
            connection.dateActive = now();
            if (request instanceof TLRPC.TL_biz_invokeBizDataRaw) {
                throw new ServerError(400, "BIZ_METHOD_UNKNOWN");
            } else if (request instanceof TLRPC.TL_auth_signIn) {
                return signIn(connection, (TLRPC.TL_auth_signIn) request);
            } else if (request instanceof TLRPC.TL_auth_signUpByPassword) {
                return signUp(connection, (TLRPC.TL_auth_signUpByPassword) request);
            } else if (request instanceof TLRPC.TL_auth_resetPasswordByCode) {
                return resetPassword((TLRPC.TL_auth_resetPasswordByCode) request);
            }
            Account self = accounts.get(connection.userId);
            if (self == null) {
                throw new ServerError(401, "AUTH_KEY_UNREGISTERED");
            }
            if (request instanceof TLRPC.TL_messages_sendMessage) {
                TLRPC.TL_messages_sendMessage req = (TLRPC.TL_messages_sendMessage) request;
                long dialogId = dialogId(self, req.peer);
                TLObject sent = resent(self, req.random_id);
                if (sent != null) {
                    return sent;
                }
                if (req.message == null || req.message.trim().isEmpty()) {
                    throw new ServerError(400, "MESSAGE_EMPTY");
                }
                return send(connection, self, dialogId, req.message, null, req.random_id, req.reply_to, req.schedule_date);
            } else if (request instanceof TLRPC.TL_messages_sendMedia) {
                TLRPC.TL_messages_sendMedia req = (TLRPC.TL_messages_sendMedia) request;
                long dialogId = dialogId(self, req.peer);
                TLObject sent = resent(self, req.random_id);
                return sent != null ? sent : send(connection, self, dialogId, req.message, media(connection, req.media), req.random_id, req.reply_to, req.schedule_date);
            } else if (request instanceof TLRPC.TL_messages_forwardMessages) {
                return forwardMessages(connection, self, (TLRPC.TL_messages_forwardMessages) request);
            } else if (request instanceof TLRPC.TL_messages_getHistory) {
                return getHistory(self, (TLRPC.TL_messages_getHistory) request);
            } else if (request instanceof TLRPC.TL_messages_getMessages) {
                return getMessages(self, 0, ((TLRPC.TL_messages_getMessages) request).id);
            } else if (request instanceof TLRPC.TL_channels_getMessages) {
                TLRPC.TL_channels_getMessages req = (TLRPC.TL_channels_getMessages) request;
                return getMessages(self, channel(self, req.channel, true).id, req.id);
            } else if (request instanceof TLRPC.TL_messages_getDialogs) {
                return getDialogs(self, (TLRPC.TL_messages_getDialogs) request);
            } else if (request instanceof TLRPC.TL_messages_getPinnedDialogs) {
                // This stub always answers with an empty pinned-dialog list and ignores the
                // request's fields, whereas the real server returns the dialogs the account has
                // pinned.
                return new TLRPC.TL_messages_peerDialogs();
            } else if (request instanceof TLRPC.TL_messages_readHistory) {
                return readHistory(connection, self, (TLRPC.TL_messages_readHistory) request);
            } else if (request instanceof TLRPC.TL_messages_markDialogUnread) {
                return markDialogUnread(connection, self, (TLRPC.TL_messages_markDialogUnread) request);
            } else if (request instanceof TLRPC.TL_messages_deleteMessages) {
                return deleteMessages(connection, self, (TLRPC.TL_messages_deleteMessages) request);
            } else if (request instanceof TLRPC.TL_messages_deleteHistory) {
                return deleteHistory(connection, self, (TLRPC.TL_messages_deleteHistory) request);
            } else if (request instanceof TLRPC.TL_channels_deleteHistory) {
                return deleteChannelHistory(connection, self, (TLRPC.TL_channels_deleteHistory) request);
            } else if (request instanceof TLRPC.TL_messages_getChats) {
                // The requested ids are ignored and an empty chat list always comes back, while
                // the real server returns the basic groups it is asked for.
                return new TLRPC.messages_Chats();
            } else if (request instanceof TLRPC.TL_channels_getChannels) {
                return getChannels(self, (TLRPC.TL_channels_getChannels) request);
            } else if (request instanceof TLRPC.TL_messages_getOnlines) {
                return getOnlines(self, (TLRPC.TL_messages_getOnlines) request);
            } else if (request instanceof TLRPC.TL_users_getUsers) {
                return getUsers(self, (TLRPC.TL_users_getUsers) request);
            } else if (request instanceof TLRPC.TL_messages_transcribeAudio) {
                return transcribeAudio(self, (TLRPC.TL_messages_transcribeAudio) request);
            } else if (request instanceof TLRPC.TL_upload_saveFilePart) {
                return saveFilePart(connection, (TLRPC.TL_upload_saveFilePart) request);
            } else if (request instanceof TLRPC.TL_messages_uploadMedia) {
                TLRPC.TL_messages_uploadMedia req = (TLRPC.TL_messages_uploadMedia) request;
                dialogId(self, req.peer);
                return media(connection, req.media);
            } else if (request instanceof TLRPC.TL_photos_uploadProfilePhoto) {
                return uploadProfilePhoto(connection, self, (TLRPC.TL_photos_uploadProfilePhoto) request);
            } else if (request instanceof TL_account.getAuthorizations) {
                return getAuthorizations(connection, self);
            } else if (request instanceof TL_account.resetAuthorization) {
                return resetAuthorization(connection, self, (TL_account.resetAuthorization) request);
            } else if (request instanceof TL_account.updateProfile) {
                return updateProfile(connection, self, (TL_account.updateProfile) request);
            } else if (request instanceof TLRPC.TL_auth_logOut) {
                update(connection, connection.connected, connection.online, 0);
                return new TLRPC.TL_boolTrue();
            } else if (request instanceof TLRPC.TL_contacts_getContacts) {
                // This stub always reports an empty contact list, while the real server returns
                // the account's saved contacts.
                return new TLRPC.TL_contacts_contacts();
            } else if (request instanceof TLRPC.TL_messages_getStickerSet) {
                // Every sticker set lookup fails here with STICKERSET_INVALID, while the real
                // server returns the set's documents for a valid input.
                throw new ServerError(400, "STICKERSET_INVALID");
            } else if (request instanceof TLRPC.TL_channels_getFullChannel) {
                return getFullChannel(self, channel(self, ((TLRPC.TL_channels_getFullChannel) request).channel, true));
            } else if (request instanceof TLRPC.TL_channels_editPhoto) {
                return editChannelPhoto(connection, self, (TLRPC.TL_channels_editPhoto) request);
            }
            // Any request type not matched above gets a 400 error whose text ends with the
            // request's class name. The real server implements many more methods than this
            // dispatch covers.
            throw new ServerError(400, "INPUT_METHOD_INVALID_" + request.getClass().getSimpleName());
        } catch (ServerError e) {
            return error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            Log.e("server", request.getClass().getSimpleName(), e);
            return error(500, "INTERNAL_SERVER_ERROR");
        }
    }

    private static TLRPC.TL_error error(int code, String text) {
        TLRPC.TL_error error = new TLRPC.TL_error();
        error.code = code;
        error.text = text;
        return error;
    }

    // sign-in and accounts

    private static String phone(String value) {
        String phone = value == null ? "" : value.replaceAll("[\\s+()-]", "");
        return phone.matches("[0-9]{5,15}") ? phone : null;
    }

    private void checkCode(String phone, String code) throws ServerError {
        SentCode sent = codes.get(phone);
        if (sent == null || sent.expires < now()) {
            throw new ServerError(400, "PHONE_CODE_EXPIRED");
        }
        if (code == null || code.isEmpty()) {
            throw new ServerError(400, "PHONE_CODE_EMPTY");
        }
        if (!sent.code.equals(code)) {
            throw new ServerError(400, "PHONE_CODE_INVALID");
        }
    }

    private static String checkPhone(String value) throws ServerError {
        String phone = phone(value);
        if (phone == null) {
            throw new ServerError(400, "PHONE_NUMBER_INVALID");
        }
        return phone;
    }

    private static String checkName(String value, boolean first) throws ServerError {
        String name = value == null ? "" : value.trim();
        if (name.length() > 64 || first && name.isEmpty()) {
            throw new ServerError(400, first ? "FIRSTNAME_INVALID" : "LASTNAME_INVALID");
        }
        return name;
    }

    private static void setPassword(Account account, String password) throws ServerError {
        if (password == null || password.isEmpty()) {
            throw new ServerError(400, "PASSWORD_EMPTY");
        }
        account.salt = new byte[16];
        random.nextBytes(account.salt);
        account.passwordHash = hash(account.salt, password);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private TLObject signIn(ServerConnection connection, TLRPC.TL_auth_signIn req) throws ServerError {
        String phone = checkPhone(req.phone_number);
        SentCode sent = codes.get(phone);
        Account account = phones.get(phone);
        // When the account exists and no unexpired code is pending, this stub treats phone_code as
        // the account password and checks its salted SHA-256 hash. The real server takes no
        // password in auth.signIn; two-step passwords there go through a separate SRP-based check.
        if (account != null && (sent == null || sent.expires < now())) {
            if (req.phone_code == null || !MessageDigest.isEqual(account.passwordHash, hash(account.salt, req.phone_code))) {
                throw new ServerError(400, "PASSWORD_HASH_INVALID");
            }
            return authorize(connection, account);
        }
        if (sent != null && !sent.hash.equals(req.phone_code_hash)) {
            throw new ServerError(400, "PHONE_CODE_HASH_INVALID");
        }
        checkCode(phone, req.phone_code);
        if (account == null) {
            return new TLRPC.TL_auth_authorizationSignUpRequired();
        }
        codes.remove(phone);
        return authorize(connection, account);
    }

    private TLObject signUp(ServerConnection connection, TLRPC.TL_auth_signUpByPassword req) throws ServerError {
        String phone = checkPhone(req.phone_number);
        if (phones.containsKey(phone)) {
            throw new ServerError(400, "PHONE_NUMBER_OCCUPIED");
        }
        checkCode(phone, req.phone_code);
        Account account = new Account();
        account.firstName = checkName(req.first_name, true);
        setPassword(account, req.password);
        codes.remove(phone);
        account.id = nextId();
        account.accessHash = random.nextLong();
        account.phone = phone;
        accounts.put(account.id, account);
        phones.put(phone, account);
        return authorize(connection, account);
    }

    private TLObject resetPassword(TLRPC.TL_auth_resetPasswordByCode req) throws ServerError {
        String phone = checkPhone(req.phone_number);
        Account account = phones.get(phone);
        if (account == null) {
            throw new ServerError(400, "PHONE_NUMBER_UNOCCUPIED");
        }
        checkCode(phone, req.phone_code);
        setPassword(account, req.new_password);
        codes.remove(phone);
        TLRPC.TL_auth_authorization result = new TLRPC.TL_auth_authorization();
        result.user = user(account, account);
        return result;
    }

    private TLObject authorize(ServerConnection connection, Account account) {
        update(connection, connection.connected, connection.online, account.id);
        TLRPC.TL_auth_authorization result = new TLRPC.TL_auth_authorization();
        result.user = user(account, account);
        return result;
    }

    private TLObject getAuthorizations(ServerConnection current, Account self) {
        TL_account.authorizations result = new TL_account.authorizations();
        for (ServerConnection connection : connections) {
            if (connection.userId != self.id) {
                continue;
            }
            TLRPC.TL_authorization authorization = new TLRPC.TL_authorization();
            authorization.current = connection == current;
            authorization.flags = authorization.current ? 1 : 0;
            authorization.hash = connection.hash;
            authorization.device_model = connection.deviceModel;
            authorization.platform = connection.platform;
            authorization.system_version = connection.systemVersion;
            authorization.date_active = connection.dateActive;
            result.authorizations.add(authorization);
        }
        return result;
    }

    private TLObject resetAuthorization(ServerConnection current, Account self, TL_account.resetAuthorization req) throws ServerError {
        for (ServerConnection connection : connections) {
            if (connection != current && connection.userId == self.id && connection.hash == req.hash) {
                update(connection, connection.connected, connection.online, 0);
                return new TLRPC.TL_boolTrue();
            }
        }
        throw new ServerError(400, "HASH_INVALID");
    }

    private TLObject updateProfile(ServerConnection current, Account self, TL_account.updateProfile req) throws ServerError {
        String firstName = (req.flags & 1) != 0 ? checkName(req.first_name, true) : self.firstName;
        String lastName = (req.flags & 2) != 0 ? checkName(req.last_name, false) : self.lastName;
        if (!firstName.equals(self.firstName) || !lastName.equals(self.lastName)) {
            self.firstName = firstName;
            self.lastName = lastName;
            for (Account account : audience(self)) {
                push(account, current, () -> {
                    TLRPC.TL_updateUserName update = new TLRPC.TL_updateUserName();
                    update.user_id = self.id;
                    update.first_name = firstName;
                    update.last_name = lastName;
                    return updates(account, update, self);
                });
            }
        }
        return user(self, self);
    }

    private TLObject getUsers(Account self, TLRPC.TL_users_getUsers req) {
        Vector result = new Vector();
        for (TLRPC.InputUser input : req.id) {
            Account account = accounts.get(input.user_id);
            if (account != null && account.accessHash == input.access_hash) {
                result.objects.add(user(account, self));
            } else {
                TLRPC.TL_userEmpty empty = new TLRPC.TL_userEmpty();
                empty.id = input.user_id;
                result.objects.add(empty);
            }
        }
        return result;
    }

    private ArrayList<Account> audience(Account self) {
        LinkedHashSet<Account> result = new LinkedHashSet<>();
        result.add(self);
        for (long dialogId : self.dialogs.keySet()) {
            if (dialogId > 0 && accounts.containsKey(dialogId)) {
                result.add(accounts.get(dialogId));
            } else if (dialogId < 0) {
                for (long member : channels.get(-dialogId).members) {
                    result.add(accounts.get(member));
                }
            }
        }
        return new ArrayList<>(result);
    }

    // files

    private TLObject saveFilePart(ServerConnection connection, TLRPC.TL_upload_saveFilePart req) throws ServerError {
        if (req.bytes == null || req.bytes.length == 0) {
            throw new ServerError(400, "FILE_PART_EMPTY");
        }
        if (req.file_part < 0 || req.file_part >= 4000 || req.bytes.length > 512 * 1024) {
            throw new ServerError(400, "FILE_PART_INVALID");
        }
        connection.uploads.computeIfAbsent(req.file_id, k -> new TreeMap<>()).put(req.file_part, req.bytes);
        return new TLRPC.TL_boolTrue();
    }

    private static byte[] takeUpload(ServerConnection connection, TLRPC.InputFile file) throws ServerError {
        TreeMap<Integer, byte[]> parts = file == null ? null : connection.uploads.get(file.id);
        if (parts == null || file.parts <= 0 || parts.size() != file.parts || parts.lastKey() != file.parts - 1) {
            throw new ServerError(400, "FILE_PARTS_INVALID");
        }
        connection.uploads.remove(file.id);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts.values()) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private TLRPC.MessageMedia media(ServerConnection connection, TLRPC.InputMedia input) throws ServerError {
        if (input instanceof TLRPC.TL_inputMediaUploadedPhoto) {
            TLRPC.TL_messageMediaPhoto media = new TLRPC.TL_messageMediaPhoto();
            media.photo = photo(connection, ((TLRPC.TL_inputMediaUploadedPhoto) input).file);
            media.flags |= 1;
            return media;
        }
        TLRPC.Document document;
        if (input instanceof TLRPC.TL_inputMediaUploadedDocument) {
            TLRPC.TL_inputMediaUploadedDocument uploaded = (TLRPC.TL_inputMediaUploadedDocument) input;
            byte[] data = takeUpload(connection, uploaded.file);
            document = new TLRPC.TL_document();
            document.id = nextId();
            document.access_hash = random.nextLong();
            document.mime_type = uploaded.mime_type == null || uploaded.mime_type.isEmpty() ? "application/octet-stream" : uploaded.mime_type;
            document.size = data.length;
            document.attributes.addAll(uploaded.attributes);
            documents.put(document.id, document);
        } else if (input instanceof TLRPC.TL_inputMediaDocument) {
            TLRPC.TL_inputMediaDocument existing = (TLRPC.TL_inputMediaDocument) input;
            document = existing.id == null ? null : documents.get(existing.id.id);
            if (document == null || document.access_hash != existing.id.access_hash) {
                throw new ServerError(400, "MEDIA_INVALID");
            }
        } else {
            throw new ServerError(400, "MEDIA_INVALID");
        }
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        media.document = document;
        media.flags |= 1;
        return media;
    }

    private TLRPC.Photo photo(ServerConnection connection, TLRPC.InputFile file) throws ServerError {
        if (file == null) {
            throw new ServerError(400, "PHOTO_FILE_MISSING");
        }
        byte[] data = takeUpload(connection, file);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new ServerError(400, "IMAGE_PROCESS_FAILED");
        }
        TLRPC.TL_photo photo = new TLRPC.TL_photo();
        photo.id = nextId();
        int[] boxes = {160, 640, Math.max(options.outWidth, options.outHeight)};
        String[] types = {"a", "c", "w"};
        for (int i = 0; i < boxes.length; i++) {
            float scale = Math.min(1f, boxes[i] / (float) Math.max(options.outWidth, options.outHeight));
            TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
            size.type = types[i];
            size.w = Math.max(1, Math.round(options.outWidth * scale));
            size.h = Math.max(1, Math.round(options.outHeight * scale));
            size.location = new TLRPC.TL_fileLocationToBeDeprecated();
            // Every photo size here points at datacenter 1, with the photo id as volume and the
            // size index plus one as local id. The real server fills these from where the file is
            // actually stored.
            size.location.dc_id = 1;
            size.location.volume_id = photo.id;
            size.location.local_id = i + 1;
            if (i == boxes.length - 1) {
                size.size = data.length;
            }
            photo.sizes.add(size);
        }
        return photo;
    }

    private TLObject uploadProfilePhoto(ServerConnection connection, Account self, TLRPC.TL_photos_uploadProfilePhoto req) throws ServerError {
        TLRPC.Photo photo = photo(connection, req.file);
        self.photo = photo;
        for (Account account : audience(self)) {
            push(account, connection, () -> {
                TLRPC.TL_updateUserPhoto update = new TLRPC.TL_updateUserPhoto();
                update.user_id = self.id;
                return updates(account, update, self);
            });
        }
        TLRPC.TL_photos_photo result = new TLRPC.TL_photos_photo();
        result.photo = photo;
        return result;
    }

    // peers and their views

    private DialogState state(Account account, long dialogId) {
        return account.dialogs.computeIfAbsent(dialogId, k -> new DialogState());
    }

    private static int readInbox(Account account, long dialogId) {
        DialogState state = account == null ? null : account.dialogs.get(dialogId);
        return state == null ? 0 : state.readInboxMaxId;
    }

    private long dialogId(Account self, TLRPC.InputPeer peer) throws ServerError {
        if (peer instanceof TLRPC.TL_inputPeerSelf) {
            return self.id;
        } else if (peer instanceof TLRPC.TL_inputPeerUser) {
            Account account = accounts.get(peer.user_id);
            if (account == null || account.accessHash != peer.access_hash) {
                throw new ServerError(400, "PEER_ID_INVALID");
            }
            return account.id;
        } else if (peer instanceof TLRPC.TL_inputPeerChannel) {
            TLRPC.TL_inputChannel input = new TLRPC.TL_inputChannel();
            input.channel_id = peer.channel_id;
            input.access_hash = peer.access_hash;
            return -channel(self, input, true).id;
        }
        throw new ServerError(400, "PEER_ID_INVALID");
    }

    private Channel channel(Account self, TLRPC.InputChannel input, boolean member) throws ServerError {
        Channel channel = input == null ? null : channels.get(input.channel_id);
        if (channel == null || channel.accessHash != input.access_hash) {
            throw new ServerError(400, "CHANNEL_INVALID");
        }
        if (member && !channel.members.contains(self.id)) {
            throw new ServerError(400, "CHANNEL_PRIVATE");
        }
        return channel;
    }

    private static TLRPC.Peer peer(long dialogId) {
        TLRPC.Peer peer;
        if (dialogId > 0) {
            peer = new TLRPC.TL_peerUser();
            peer.user_id = dialogId;
        } else {
            peer = new TLRPC.TL_peerChannel();
            peer.channel_id = -dialogId;
        }
        return peer;
    }

    private TLRPC.User user(Account account, Account viewer) {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = account.id;
        user.access_hash = account.accessHash;
        user.first_name = account.firstName;
        user.last_name = account.lastName;
        user.flags = 1 | 2 | 4 | 64;
        user.self = account == viewer;
        if (user.self) {
            user.phone = account.phone;
            user.flags |= 16 | 1024;
        }
        if (account.photo != null) {
            user.photo = new TLRPC.TL_userProfilePhoto();
            user.photo.photo_id = account.photo.id;
            user.photo.photo_small = account.photo.sizes.get(0).location;
            user.photo.photo_big = account.photo.sizes.get(account.photo.sizes.size() - 1).location;
            user.photo.dc_id = user.photo.photo_small.dc_id;
            user.flags |= TLRPC.USER_FLAG_PHOTO;
        } else {
            user.photo = new TLRPC.TL_userProfilePhotoEmpty();
        }
        if (isOnline(account)) {
            user.status = new TLRPC.TL_userStatusOnline();
            user.status.expires = now() + ONLINE_TTL;
        } else {
            user.status = new TLRPC.TL_userStatusOffline();
            user.status.expires = account.wasOnline;
        }
        return user;
    }

    private TLRPC.Chat chat(Channel channel, Account viewer) {
        TLRPC.Chat chat = channel.members.contains(viewer.id) ? new TLRPC.TL_channel() : new TLRPC.TL_channelForbidden();
        chat.id = channel.id;
        chat.access_hash = channel.accessHash;
        chat.title = channel.title;
        // Every channel in this stub is presented as a megagroup, while the real server also has
        // broadcast channels, where megagroup is false.
        chat.megagroup = true;
        chat.creator = channel.creator == viewer.id;
        chat.left = !channel.members.contains(viewer.id);
        chat.participants_count = channel.members.size();
        if (channel.photo != null) {
            chat.photo = new TLRPC.ChatPhoto();
            chat.photo.photo_id = channel.photo.id;
            chat.photo.photo_small = channel.photo.sizes.get(0).location;
        } else {
            chat.photo = new TLRPC.TL_chatPhotoEmpty();
        }
        return chat;
    }

    private boolean visible(Account viewer, Msg msg) {
        if (msg.hiddenFor.contains(viewer.id)) {
            return false;
        }
        if (msg.channelId != 0) {
            Channel channel = channels.get(msg.channelId);
            DialogState state = viewer.dialogs.get(-msg.channelId);
            return channel.members.contains(viewer.id) && msg.id > channel.availableMinId
                    && (state == null || msg.id > state.availableMinId);
        }
        return msg.fromId == viewer.id || msg.toId == viewer.id;
    }

    private static long dialogOf(Account viewer, Msg msg) {
        return msg.channelId != 0 ? -msg.channelId : msg.fromId == viewer.id ? msg.toId : msg.fromId;
    }

    private ArrayList<Msg> history(Account viewer, long dialogId) {
        ArrayList<Msg> result = new ArrayList<>();
        for (Msg msg : messages.values()) {
            if (visible(viewer, msg) && dialogOf(viewer, msg) == dialogId) {
                result.add(msg);
            }
        }
        return result;
    }

    // How many messages of a history others sent after maxId.
    private static int unread(Account self, ArrayList<Msg> history, int maxId) {
        int unread = 0;
        for (Msg msg : history) {
            if (msg.fromId != self.id && msg.id > maxId) {
                unread++;
            }
        }
        return unread;
    }

    private ArrayList<Account> recipients(Msg msg) {
        ArrayList<Account> result = new ArrayList<>();
        if (msg.channelId != 0) {
            for (long member : channels.get(msg.channelId).members) {
                result.add(accounts.get(member));
            }
        } else {
            result.add(accounts.get(msg.fromId));
            if (msg.toId != msg.fromId) {
                result.add(accounts.get(msg.toId));
            }
        }
        return result;
    }

    private TLRPC.Message message(Msg msg, Account viewer) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = msg.id;
        message.date = msg.date;
        message.message = msg.text == null ? "" : msg.text;
        message.out = msg.fromId == viewer.id;
        message.from_id = peer(msg.fromId);
        message.peer_id = peer(msg.channelId != 0 ? -msg.channelId : message.out ? msg.toId : msg.fromId);
        message.flags = TLRPC.MESSAGE_FLAG_HAS_FROM_ID | (message.out ? 2 : 0);
        if (message.out) {
            message.random_id = msg.randomId;
            message.unread = msg.toId != viewer.id;
            for (Account account : recipients(msg)) {
                if (account != viewer && readInbox(account, dialogOf(account, msg)) >= msg.id) {
                    message.unread = false;
                }
            }
        } else {
            message.unread = msg.id > readInbox(viewer, dialogOf(viewer, msg));
        }
        if (msg.media != null) {
            message.media = msg.media;
            message.flags |= TLRPC.MESSAGE_FLAG_HAS_MEDIA;
        } else {
            message.media = new TLRPC.TL_messageMediaEmpty();
        }
        if (msg.replyTo != 0) {
            message.reply_to = new TLRPC.TL_messageReplyHeader();
            message.reply_to.reply_to_msg_id = msg.replyTo;
            message.reply_to.flags = 0x10;
            if (msg.quote != null) {
                message.reply_to.quote = true;
                message.reply_to.quote_text = msg.quote;
                message.reply_to.flags |= 0x40 | 0x200;
            }
            message.flags |= 8;
        }
        if (msg.forwarded) {
            message.fwd_from = new TLRPC.MessageFwdHeader();
            message.flags |= 4;
        }
        return message;
    }

    private static class Peers {
        final LinkedHashMap<Long, TLRPC.User> users = new LinkedHashMap<>();
        final LinkedHashMap<Long, TLRPC.Chat> chats = new LinkedHashMap<>();
    }

    private void addPeer(Peers peers, Account viewer, long dialogId) {
        if (dialogId > 0 && !peers.users.containsKey(dialogId)) {
            peers.users.put(dialogId, user(accounts.get(dialogId), viewer));
        } else if (dialogId < 0 && !peers.chats.containsKey(-dialogId)) {
            peers.chats.put(-dialogId, chat(channels.get(-dialogId), viewer));
        }
    }

    private void addPeers(Peers peers, Account viewer, Msg msg) {
        addPeer(peers, viewer, msg.fromId);
        addPeer(peers, viewer, dialogOf(viewer, msg));
    }

    private TLRPC.TL_updates updates(Account viewer, TLRPC.Update update, Account user) {
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        updates.updates.add(update);
        if (user != null) {
            updates.users.add(user(user, viewer));
        }
        updates.date = now();
        return updates;
    }

    private TLRPC.TL_updates newMessageUpdates(Account viewer, ArrayList<Msg> list, boolean withIds) {
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        Peers peers = new Peers();
        for (Msg msg : list) {
            if (withIds && msg.randomId != 0) {
                TLRPC.TL_updateMessageID id = new TLRPC.TL_updateMessageID();
                id.id = msg.id;
                id.random_id = msg.randomId;
                updates.updates.add(id);
            }
            TLRPC.TL_updateNewMessage update = new TLRPC.TL_updateNewMessage();
            update.message = message(msg, viewer);
            updates.updates.add(update);
            addPeers(peers, viewer, msg);
        }
        updates.users.addAll(peers.users.values());
        updates.chats.addAll(peers.chats.values());
        updates.date = now();
        return updates;
    }

    private void push(Account account, ServerConnection except, Supplier<TLRPC.Updates> updates) {
        for (ServerConnection connection : connections) {
            if (connection.userId != account.id || connection == except) {
                continue;
            }
            if (connection.connected) {
                connection.delegate.onUpdates(updates.get());
            } else {
                connection.pendingUpdates.add(updates.get());
            }
        }
    }

    // messages

    private Msg newMessage(Account self, long dialogId, long randomId) {
        Msg msg = new Msg();
        msg.fromId = self.id;
        msg.toId = dialogId > 0 ? dialogId : 0;
        msg.channelId = dialogId < 0 ? -dialogId : 0;
        msg.randomId = randomId;
        return msg;
    }

    private void deliver(ServerConnection connection, Account self, Msg msg) {
        msg.id = nextId();
        msg.date = now();
        messages.put(msg.id, msg);
        if (msg.randomId != 0) {
            self.sentByRandomId.put(msg.randomId, msg);
        }
        ArrayList<Msg> list = new ArrayList<>();
        list.add(msg);
        for (Account account : recipients(msg)) {
            state(account, dialogOf(account, msg));
            account.pts++;
            push(account, account == self ? connection : null, () -> newMessageUpdates(account, list, account == self));
        }
    }

    private TLRPC.TL_updates resent(Account self, long randomId) {
        Msg sent = self.sentByRandomId.get(randomId);
        if (sent == null || !messages.containsKey(sent.id)) {
            return null;
        }
        ArrayList<Msg> list = new ArrayList<>();
        list.add(sent);
        return newMessageUpdates(self, list, true);
    }

    private TLObject send(ServerConnection connection, Account self, long dialogId, String text, TLRPC.MessageMedia media, long randomId, TLRPC.InputReplyTo replyTo, int scheduleDate) throws ServerError {
        if (text != null && text.length() > 4096) {
            throw new ServerError(400, "MESSAGE_TOO_LONG");
        }
        if (scheduleDate != 0 && scheduleDate <= now()) {
            throw new ServerError(400, "SCHEDULE_DATE_INVALID");
        }
        Msg msg = newMessage(self, dialogId, randomId);
        msg.text = text;
        msg.media = media;
        if (replyTo instanceof TLRPC.TL_inputReplyToMessage) {
            TLRPC.TL_inputReplyToMessage reply = (TLRPC.TL_inputReplyToMessage) replyTo;
            Msg target = messages.get(reply.reply_to_msg_id);
            if (target == null || !visible(self, target) || dialogOf(self, target) != dialogId) {
                throw new ServerError(400, "REPLY_MESSAGE_ID_INVALID");
            }
            msg.replyTo = target.id;
            msg.quote = (reply.flags & 4) != 0 ? reply.quote_text : null;
        }
        ArrayList<Msg> list = new ArrayList<>();
        list.add(msg);
        // A scheduled send only starts a timer and then empties the list, so the reply carries no
        // message. The real server answers a scheduled send with an update for the new scheduled
        // message, which the client can list and edit before it goes out.
        if (scheduleDate != 0) {
            schedule(self, list, (scheduleDate - now()) * 1000L, 0);
            list.clear();
        } else {
            deliver(connection, self, msg);
        }
        return newMessageUpdates(self, list, true);
    }

    private TLObject forwardMessages(ServerConnection connection, Account self, TLRPC.TL_messages_forwardMessages req) throws ServerError {
        long toId = dialogId(self, req.to_peer);
        long fromId = req.from_peer == null || req.from_peer instanceof TLRPC.TL_inputPeerEmpty ? 0 : dialogId(self, req.from_peer);
        if (req.id.isEmpty() || req.id.size() != req.random_id.size()) {
            throw new ServerError(400, req.id.isEmpty() ? "MESSAGE_IDS_EMPTY" : "RANDOM_ID_INVALID");
        }
        boolean scheduled = req.schedule_date != 0;
        if (scheduled && req.schedule_date <= now()) {
            throw new ServerError(400, "SCHEDULE_DATE_INVALID");
        }
        ArrayList<Msg> copies = new ArrayList<>();
        ArrayList<Msg> list = new ArrayList<>();
        for (int i = 0; i < req.id.size(); i++) {
            Msg source = messages.get(req.id.get(i));
            if (source == null || !visible(self, source) || (fromId == 0 ? source.channelId != 0 : dialogOf(self, source) != fromId)) {
                throw new ServerError(400, "MESSAGE_ID_INVALID");
            }
            Msg sent = self.sentByRandomId.get(req.random_id.get(i));
            if (sent != null && messages.containsKey(sent.id)) {
                list.add(sent);
                continue;
            }
            Msg copy = newMessage(self, toId, req.random_id.get(i));
            copy.text = source.text;
            copy.media = source.media;
            copy.forwarded = !req.drop_author;
            copies.add(copy);
        }
        if (scheduled) {
            schedule(self, copies, (req.schedule_date - now()) * 1000L, (req.flags & 16777216) != 0 ? req.schedule_repeat_period * 1000L : 0);
        } else {
            for (Msg copy : copies) {
                deliver(connection, self, copy);
                list.add(copy);
            }
        }
        return newMessageUpdates(self, list, true);
    }

    private void schedule(Account self, ArrayList<Msg> templates, long delay, long period) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (Server.this) {
                    for (Msg template : templates) {
                        Msg msg = newMessage(self, template.channelId != 0 ? -template.channelId : template.toId, 0);
                        msg.text = template.text;
                        msg.media = template.media;
                        msg.forwarded = template.forwarded;
                        msg.replyTo = messages.containsKey(template.replyTo) ? template.replyTo : 0;
                        msg.quote = template.quote;
                        deliver(null, self, msg);
                    }
                }
            }
        };
        if (period > 0) {
            scheduler.scheduleAtFixedRate(task, delay, period);
        } else {
            scheduler.schedule(task, delay);
        }
    }

    private TLObject getHistory(Account self, TLRPC.TL_messages_getHistory req) throws ServerError {
        ArrayList<Msg> all = history(self, dialogId(self, req.peer));
        int limit = req.limit <= 0 || req.limit > 100 ? 100 : req.limit;
        Peers peers = new Peers();
        ArrayList<TLRPC.Message> page = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0 && page.size() < limit; i--) {
            Msg msg = all.get(i);
            // Only offset_id and max_id narrow the page here. The real server also honours
            // add_offset, offset_date and min_id, so clients paging forward or by date get
            // different slices from this stub.
            if (req.offset_id > 0 && msg.id >= req.offset_id || req.max_id > 0 && msg.id >= req.max_id) {
                continue;
            }
            page.add(message(msg, self));
            addPeers(peers, self, msg);
        }
        TLRPC.messages_Messages result = page.size() == all.size() ? new TLRPC.TL_messages_messages() : new TLRPC.TL_messages_messagesSlice();
        result.messages.addAll(page);
        result.users.addAll(peers.users.values());
        result.chats.addAll(peers.chats.values());
        return result;
    }

    private TLObject getMessages(Account self, long channelId, ArrayList<Integer> ids) {
        TLRPC.TL_messages_messages result = new TLRPC.TL_messages_messages();
        Peers peers = new Peers();
        for (int id : ids) {
            Msg msg = messages.get(id);
            if (msg != null && msg.channelId == channelId && visible(self, msg)) {
                result.messages.add(message(msg, self));
                addPeers(peers, self, msg);
            } else {
                TLRPC.TL_messageEmpty empty = new TLRPC.TL_messageEmpty();
                empty.id = id;
                result.messages.add(empty);
            }
        }
        result.users.addAll(peers.users.values());
        result.chats.addAll(peers.chats.values());
        return result;
    }

    private TLObject getDialogs(Account self, TLRPC.TL_messages_getDialogs req) {
        ArrayList<Object[]> rows = new ArrayList<>();
        for (long dialogId : self.dialogs.keySet()) {
            ArrayList<Msg> history = history(self, dialogId);
            Msg top = history.isEmpty() ? null : history.get(history.size() - 1);
            int date = top != null ? top.date : dialogId < 0 ? channels.get(-dialogId).date : 0;
            rows.add(new Object[]{dialogId, top, date, unread(self, history, self.dialogs.get(dialogId).readInboxMaxId)});
        }
        rows.sort((a, b) -> (int) b[2] != (int) a[2] ? Integer.compare((int) b[2], (int) a[2]) : Integer.compare(topId(b), topId(a)));
        boolean offset = req.offset_date > 0 || req.offset_id > 0;
        int limit = req.limit <= 0 || req.limit > 100 ? 100 : req.limit;
        TLRPC.messages_Dialogs result = new TLRPC.TL_messages_dialogs();
        ArrayList<Object[]> page = new ArrayList<>();
        for (Object[] row : rows) {
            int date = (int) row[2];
            if (!offset || date < req.offset_date || date == req.offset_date && topId(row) < req.offset_id) {
                page.add(row);
            }
        }
        if (offset || page.size() > limit) {
            // With an offset, or when more rows match than the limit, this stub answers with the
            // base messages_Dialogs type, which carries no total count. The real server answers
            // such pages with a dialogs slice that includes the total count.
            result = new TLRPC.messages_Dialogs();
        }
        Peers peers = new Peers();
        for (Object[] row : page.subList(0, Math.min(limit, page.size()))) {
            long dialogId = (long) row[0];
            DialogState state = self.dialogs.get(dialogId);
            TLRPC.Dialog dialog = new TLRPC.TL_dialog();
            dialog.peer = peer(dialogId);
            dialog.id = dialogId;
            dialog.top_message = topId(row);
            dialog.unread_count = (int) row[3];
            dialog.read_inbox_max_id = state.readInboxMaxId;
            dialog.read_outbox_max_id = readOutbox(self, dialogId);
            dialog.unread_mark = state.unreadMark;
            dialog.last_message_date = (int) row[2];
            // Notification settings are always a fresh empty object here, while the real server
            // returns the settings the user set for that peer.
            dialog.notify_settings = new TLRPC.TL_peerNotifySettings();
            result.dialogs.add(dialog);
            addPeer(peers, self, dialogId);
            if (row[1] != null) {
                result.messages.add(message((Msg) row[1], self));
                addPeers(peers, self, (Msg) row[1]);
            }
        }
        result.users.addAll(peers.users.values());
        result.chats.addAll(peers.chats.values());
        return result;
    }

    private int readOutbox(Account self, long dialogId) {
        int max = 0;
        if (dialogId > 0) {
            max = dialogId == self.id ? readInbox(self, dialogId) : readInbox(accounts.get(dialogId), self.id);
        } else {
            for (long member : channels.get(-dialogId).members) {
                if (member != self.id) {
                    max = Math.max(max, readInbox(accounts.get(member), dialogId));
                }
            }
        }
        return max;
    }

    private static int topId(Object[] row) {
        return row[1] == null ? 0 : ((Msg) row[1]).id;
    }

    private TLObject readHistory(ServerConnection connection, Account self, TLRPC.TL_messages_readHistory req) throws ServerError {
        long dialogId = dialogId(self, req.peer);
        TLRPC.TL_messages_affectedMessages result = new TLRPC.TL_messages_affectedMessages();
        DialogState state = self.dialogs.get(dialogId);
        ArrayList<Msg> history = history(self, dialogId);
        int top = history.isEmpty() ? 0 : history.get(history.size() - 1).id;
        int maxId = req.max_id <= 0 ? top : Math.min(req.max_id, top);
        if (state != null && maxId > state.readInboxMaxId) {
            state.readInboxMaxId = maxId;
            state.unreadMark = false;
            self.pts++;
            result.pts_count = 1;
            int unread = unread(self, history, maxId);
            push(self, connection, () -> {
                TLRPC.TL_updateReadHistoryInbox inbox = new TLRPC.TL_updateReadHistoryInbox();
                inbox.peer = peer(dialogId);
                inbox.max_id = maxId;
                inbox.still_unread_count = unread;
                return updates(self, inbox, null);
            });
            ArrayList<Account> senders = new ArrayList<>();
            if (dialogId < 0) {
                for (long member : channels.get(-dialogId).members) {
                    senders.add(accounts.get(member));
                }
            } else {
                senders.add(accounts.get(dialogId));
            }
            for (Account sender : senders) {
                if (sender == self) {
                    continue;
                }
                sender.pts++;
                push(sender, null, () -> {
                    TLRPC.TL_updateReadHistoryOutbox outbox = new TLRPC.TL_updateReadHistoryOutbox();
                    outbox.peer = peer(dialogId < 0 ? dialogId : self.id);
                    outbox.max_id = maxId;
                    return updates(sender, outbox, null);
                });
            }
        }
        result.pts = self.pts;
        return result;
    }

    private TLObject markDialogUnread(ServerConnection connection, Account self, TLRPC.TL_messages_markDialogUnread req) throws ServerError {
        long dialogId = dialogId(self, req.peer == null ? null : req.peer.peer);
        DialogState state = self.dialogs.get(dialogId);
        if (state == null) {
            throw new ServerError(400, "PEER_ID_INVALID");
        }
        state.unreadMark = req.unread;
        push(self, connection, () -> {
            TLRPC.TL_updateDialogUnreadMark update = new TLRPC.TL_updateDialogUnreadMark();
            update.peer = new TLRPC.TL_dialogPeer();
            update.peer.peer = peer(dialogId);
            update.unread = req.unread;
            return updates(self, update, self);
        });
        return new TLRPC.TL_boolTrue();
    }

    private void delete(ServerConnection connection, Account self, ArrayList<Msg> list, boolean revoke) {
        LinkedHashMap<Account, ArrayList<Integer>> deleted = new LinkedHashMap<>();
        for (Msg msg : list) {
            if (revoke) {
                messages.remove(msg.id);
                accounts.get(msg.fromId).sentByRandomId.remove(msg.randomId);
                for (Account account : recipients(msg)) {
                    deleted.computeIfAbsent(account, k -> new ArrayList<>()).add(msg.id);
                }
            } else {
                msg.hiddenFor.add(self.id);
                deleted.computeIfAbsent(self, k -> new ArrayList<>()).add(msg.id);
            }
        }
        for (Map.Entry<Account, ArrayList<Integer>> entry : deleted.entrySet()) {
            Account account = entry.getKey();
            account.pts += entry.getValue().size();
            push(account, connection, () -> {
                TLRPC.TL_updateDeleteMessages update = new TLRPC.TL_updateDeleteMessages();
                update.messages.addAll(entry.getValue());
                return updates(account, update, null);
            });
        }
    }

    private TLObject deleteMessages(ServerConnection connection, Account self, TLRPC.TL_messages_deleteMessages req) throws ServerError {
        ArrayList<Msg> found = new ArrayList<>();
        for (int id : req.id) {
            Msg msg = messages.get(id);
            if (msg == null || !visible(self, msg)) {
                continue;
            }
            if (req.revoke && msg.channelId != 0 && msg.fromId != self.id && channels.get(msg.channelId).creator != self.id) {
                throw new ServerError(403, "MESSAGE_DELETE_FORBIDDEN");
            }
            found.add(msg);
        }
        delete(connection, self, found, req.revoke);
        TLRPC.TL_messages_affectedMessages result = new TLRPC.TL_messages_affectedMessages();
        result.pts = self.pts;
        result.pts_count = found.size();
        return result;
    }

    private TLObject deleteHistory(ServerConnection connection, Account self, TLRPC.TL_messages_deleteHistory req) throws ServerError {
        long dialogId = dialogId(self, req.peer);
        if (dialogId < 0) {
            throw new ServerError(400, "PEER_ID_INVALID");
        }
        int maxId = req.max_id <= 0 ? Integer.MAX_VALUE : req.max_id;
        ArrayList<Msg> found = new ArrayList<>();
        for (Msg msg : history(self, dialogId)) {
            if (msg.id <= maxId) {
                found.add(msg);
            }
        }
        delete(connection, self, found, req.revoke);
        if (!req.just_clear) {
            self.dialogs.remove(dialogId);
        }
        TLRPC.TL_messages_affectedHistory result = new TLRPC.TL_messages_affectedHistory();
        result.pts = self.pts;
        result.pts_count = found.size();
        return result;
    }

    private TLObject deleteChannelHistory(ServerConnection connection, Account self, TLRPC.TL_channels_deleteHistory req) throws ServerError {
        Channel channel = channel(self, req.channel, true);
        if (req.for_everyone && channel.creator != self.id) {
            throw new ServerError(403, "CHAT_ADMIN_REQUIRED");
        }
        ArrayList<Msg> history = history(self, -channel.id);
        int top = history.isEmpty() ? 0 : history.get(history.size() - 1).id;
        int minId = req.max_id <= 0 ? top : Math.min(req.max_id, top);
        ArrayList<Account> targets = new ArrayList<>();
        if (req.for_everyone) {
            channel.availableMinId = Math.max(channel.availableMinId, minId);
            minId = channel.availableMinId;
            for (long member : channel.members) {
                targets.add(accounts.get(member));
            }
        } else {
            DialogState state = state(self, -channel.id);
            state.availableMinId = Math.max(state.availableMinId, minId);
            minId = state.availableMinId;
            targets.add(self);
        }
        TLRPC.TL_updateChannelAvailableMessages update = new TLRPC.TL_updateChannelAvailableMessages();
        update.channel_id = channel.id;
        update.available_min_id = minId;
        for (Account account : targets) {
            push(account, connection, () -> chatUpdates(channel, account, update));
        }
        return chatUpdates(channel, self, update);
    }

    private TLObject getFullChannel(Account self, Channel channel) {
        TLRPC.TL_messages_chatFull result = new TLRPC.TL_messages_chatFull();
        result.full_chat = new TLRPC.ChatFull();
        result.full_chat.id = channel.id;
        result.full_chat.participants = new TLRPC.ChatParticipants();
        for (long member : channel.members) {
            TLRPC.ChatParticipant participant = member == channel.creator ? new TLRPC.TL_chatParticipantCreator() : new TLRPC.ChatParticipant();
            participant.user_id = member;
            result.full_chat.participants.participants.add(participant);
            result.users.add(user(accounts.get(member), self));
        }
        result.chats.add(chat(channel, self));
        return result;
    }

    private TLObject editChannelPhoto(ServerConnection connection, Account self, TLRPC.TL_channels_editPhoto req) throws ServerError {
        Channel channel = channel(self, req.channel, true);
        if (channel.creator != self.id) {
            throw new ServerError(403, "CHAT_ADMIN_REQUIRED");
        }
        if (!(req.photo instanceof TLRPC.TL_inputChatUploadedPhoto)) {
            throw new ServerError(400, "PHOTO_INVALID");
        }
        channel.photo = photo(connection, ((TLRPC.TL_inputChatUploadedPhoto) req.photo).file);
        for (long member : channel.members) {
            Account account = accounts.get(member);
            push(account, connection, () -> chatUpdates(channel, account, null));
        }
        return chatUpdates(channel, self, null);
    }

    private TLRPC.Updates chatUpdates(Channel channel, Account viewer, TLRPC.Update update) {
        TLRPC.TL_updates result = new TLRPC.TL_updates();
        if (update != null) {
            result.updates.add(update);
        }
        result.chats.add(chat(channel, viewer));
        result.date = now();
        return result;
    }

    private TLObject getChannels(Account self, TLRPC.TL_channels_getChannels req) throws ServerError {
        TLRPC.messages_Chats result = new TLRPC.messages_Chats();
        for (TLRPC.InputChannel input : req.id) {
            result.chats.add(chat(channel(self, input, false), self));
        }
        return result;
    }

    private TLObject getOnlines(Account self, TLRPC.TL_messages_getOnlines req) throws ServerError {
        long dialogId = dialogId(self, req.peer);
        if (dialogId > 0) {
            throw new ServerError(400, "PEER_ID_INVALID");
        }
        TLRPC.TL_chatOnlines result = new TLRPC.TL_chatOnlines();
        for (long member : channels.get(-dialogId).members) {
            if (isOnline(accounts.get(member))) {
                result.onlines++;
            }
        }
        return result;
    }

    private TLObject transcribeAudio(Account self, TLRPC.TL_messages_transcribeAudio req) throws ServerError {
        long dialogId = dialogId(self, req.peer);
        Msg msg = messages.get(req.msg_id);
        boolean audio = false;
        if (msg != null && msg.media != null && msg.media.document != null) {
            for (TLRPC.DocumentAttribute attribute : msg.media.document.attributes) {
                audio |= attribute instanceof TLRPC.TL_documentAttributeAudio;
            }
        }
        if (msg == null || !visible(self, msg) || dialogOf(self, msg) != dialogId || !audio) {
            throw new ServerError(400, "MSG_ID_INVALID");
        }
        // Even a valid, visible voice or audio message always ends in TRANSCRIPTION_FAILED in this
        // stub, while the real server can return a text transcription.
        throw new ServerError(400, "TRANSCRIPTION_FAILED");
    }
}
