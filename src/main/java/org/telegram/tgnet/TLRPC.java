/*
 * Nested data classes for protocol objects, each a plain holder of public fields. Many subclasses
 * add no fields: the concrete class itself carries the variant, and other code tells variants
 * apart with instanceof, as UserObject does for TL_userEmpty and ConnectionsManager does for
 * TL_error. Only FileLocation, InputFile and Document read themselves from SerializedData, each
 * through a static TLdeserialize keyed by a 4-byte tag the caller has already read; FileLocation
 * and InputFile also write themselves back, tag first. List fields start as empty ArrayLists, so
 * they are not null unless reassigned.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {

    /**
     * Single-bit masks: flags & MESSAGE_FLAG_HAS_MEDIA is non-zero for flags 0x300 or 0x200 and
     * zero for 0x100, so both message flags can be set at once without clashing.
     */
    public static final int MESSAGE_FLAG_HAS_FROM_ID = 0x00000100;
    public static final int MESSAGE_FLAG_HAS_MEDIA = 0x00000200;
    public static final int USER_FLAG_PHOTO = 0x00000020;

    /**
     * Tags that open each serialized object; the writers emit them first, and the TLdeserialize
     * methods expect the caller to have read them already. They must stay distinct from each
     * other, since the tag alone picks the class to build.
     */
    private static final int TAG_FILE_LOCATION = 0x7a4c0001;
    private static final int TAG_FILE_LOCATION_UNAVAILABLE = 0x7a4c0002;
    private static final int TAG_INPUT_FILE = 0x7a4c0003;
    private static final int TAG_DOCUMENT = 0x7a4c0004;

    /**
     * Shared fallback for an unrecognised tag: with exception set it throws a RuntimeException
     * naming the tag in hex, otherwise it returns null, which each caller casts and returns as its
     * own type.
     */
    private static TLObject unknownTag(int tag, boolean exception) {
        if (exception) {
            throw new RuntimeException("unknown tag " + Integer.toHexString(tag));
        }
        return null;
    }

    /**
     * ConnectionsManager both builds one locally with code 401 and inspects text for
     * AUTH_KEY_UNREGISTERED on server responses; RequestDelegate receives it in place of a
     * response.
     */
    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    public static class TL_boolTrue extends TLObject {
    }

    /**
     * Every Peer subclass carries all three ids; which one applies is known only from the subclass
     * (TL_peerUser, TL_peerChat, TL_peerChannel), since the fields themselves do not restrict it.
     */
    public static class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class TL_peerChat extends Peer {
    }

    public static class TL_peerChannel extends Peer {
    }

    /**
     * Like Peer but with access_hash as well; request classes such as TL_messages_sendMessage and
     * TL_messages_getHistory take this form. TL_inputPeerEmpty and TL_inputPeerSelf inherit all
     * the id fields too, so only the class marks them.
     */
    public static class InputPeer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputPeerEmpty extends InputPeer {
    }

    public static class TL_inputPeerSelf extends InputPeer {
    }

    public static class TL_inputPeerUser extends InputPeer {
    }

    public static class TL_inputPeerChat extends InputPeer {
    }

    public static class TL_inputPeerChannel extends InputPeer {
    }

    /**
     * InputUser and InputChannel pair an id with access_hash the same way InputPeer does;
     * TL_users_getUsers and the TL_channels_ requests take them.
     */
    public static class InputUser extends TLObject {
        public long user_id;
        public long access_hash;
    }

    public static class TL_inputUser extends InputUser {
    }

    public static class InputChannel extends TLObject {
        public long channel_id;
        public long access_hash;
    }

    public static class TL_inputChannel extends InputChannel {
    }

    /**
     * TL_messages_markDialogUnread uses this wrapper around an InputPeer, while
     * TL_updateDialogUnreadMark uses DialogPeer, which wraps a plain Peer.
     */
    public static class InputDialogPeer extends TLObject {
        public InputPeer peer;
    }

    public static class TL_inputDialogPeer extends InputDialogPeer {
    }

    public static class DialogPeer extends TLObject {
        public Peer peer;
    }

    public static class TL_dialogPeer extends DialogPeer {
    }

    /**
     * Serialized as tag, dc_id, volume_id, local_id: 4 + 4 + 8 + 4 = 20 bytes, big-endian.
     */
    public static class FileLocation extends TLObject {
        public int dc_id;
        public long volume_id;
        public int local_id;

        /**
         * The caller reads the tag and passes it in: TAG_FILE_LOCATION yields
         * TL_fileLocationToBeDeprecated and TAG_FILE_LOCATION_UNAVAILABLE yields
         * TL_fileLocationUnavailable. With exception false a short stream does not fail; fields
         * past the end read as 0, so a stream cut after dc_id returns an object with volume_id 0
         * and local_id 0.
         */
        public static FileLocation TLdeserialize(SerializedData stream, int tag, boolean exception) {
            FileLocation result;
            if (tag == TAG_FILE_LOCATION) {
                result = new TL_fileLocationToBeDeprecated();
            } else if (tag == TAG_FILE_LOCATION_UNAVAILABLE) {
                result = new TL_fileLocationUnavailable();
            } else {
                return (FileLocation) unknownTag(tag, exception);
            }
            result.dc_id = stream.readInt32(exception);
            result.volume_id = stream.readInt64(exception);
            result.local_id = stream.readInt32(exception);
            return result;
        }

        /**
         * The tag is chosen by instanceof: only TL_fileLocationUnavailable writes
         * TAG_FILE_LOCATION_UNAVAILABLE, any other FileLocation writes TAG_FILE_LOCATION and so
         * reads back as TL_fileLocationToBeDeprecated. The field order here must match
         * TLdeserialize.
         */
        @Override
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(this instanceof TL_fileLocationUnavailable ? TAG_FILE_LOCATION_UNAVAILABLE : TAG_FILE_LOCATION);
            stream.writeInt32(dc_id);
            stream.writeInt64(volume_id);
            stream.writeInt32(local_id);
        }
    }

    public static class TL_fileLocationToBeDeprecated extends FileLocation {
    }

    public static class TL_fileLocationUnavailable extends FileLocation {
    }

    /**
     * Serialized as tag, id, parts, then name as a length-prefixed UTF-8 string; name "a.jpg"
     * makes 4 + 8 + 4 + 4 + 5 = 25 bytes, and a null name writes length -1 and reads back as null.
     */
    public static class InputFile extends TLObject {
        public long id;
        public int parts;
        public String name;

        /**
         * Unlike FileLocation this builds the base class itself, so a deserialized InputFile is
         * never a subclass; an unknown tag throws or returns null as unknownTag decides.
         */
        public static InputFile TLdeserialize(SerializedData stream, int tag, boolean exception) {
            if (tag != TAG_INPUT_FILE) {
                return (InputFile) unknownTag(tag, exception);
            }
            InputFile result = new InputFile();
            result.id = stream.readInt64(exception);
            result.parts = stream.readInt32(exception);
            result.name = stream.readString(exception);
            return result;
        }

        @Override
        public void serializeToStream(SerializedData stream) {
            stream.writeInt32(TAG_INPUT_FILE);
            stream.writeInt64(id);
            stream.writeInt32(parts);
            stream.writeString(name);
        }
    }

    /**
     * type, w, h and size sit beside a FileLocation, which can be written and read with the
     * FileLocation tag format.
     */
    public static class PhotoSize extends TLObject {
        public String type;
        public FileLocation location;
        public int w;
        public int h;
        public int size;
    }

    public static class TL_photoSize extends PhotoSize {
    }

    /**
     * sizes starts empty; TL_photo and TL_photoEmpty share every field and differ only by class.
     */
    public static class Photo extends TLObject {
        public long id;
        public int date;
        public byte[] file_reference;
        public ArrayList<PhotoSize> sizes = new ArrayList<>();
    }

    public static class TL_photo extends Photo {
    }

    public static class TL_photoEmpty extends Photo {
    }

    public static class VideoSize extends TLObject {
    }

    public static class InputStickerSet extends TLObject {
    }

    public static class TL_inputStickerSetEmpty extends InputStickerSet {
    }

    /**
     * The only InputStickerSet variant with data; TL_inputStickerSetEmpty carries nothing.
     */
    public static class TL_inputStickerSetShortName extends InputStickerSet {
        public String short_name;
    }

    /**
     * w, h and duration sit on the base, so every attribute subclass has them whether or not it
     * sets them; subclasses add only their own extras, such as alt and stickerset for stickers,
     * the streaming and round flags for video, or voice and waveform for audio.
     */
    public static class DocumentAttribute extends TLObject {
        public int w;
        public int h;
        public double duration;
    }

    public static class TL_documentAttributeImageSize extends DocumentAttribute {
    }

    public static class TL_documentAttributeAnimated extends DocumentAttribute {
    }

    public static class TL_documentAttributeSticker extends DocumentAttribute {
        public String alt;
        public InputStickerSet stickerset;
    }

    public static class TL_documentAttributeVideo extends DocumentAttribute {
        public boolean supports_streaming;
        public boolean round_message;
    }

    public static class TL_documentAttributeAudio extends DocumentAttribute {
        public boolean voice;
        public byte[] waveform;
    }

    public static class TL_documentAttributeFilename extends DocumentAttribute {
        public String file_name;
    }

    /**
     * size is a long here, while PhotoSize.size is an int.
     */
    public static class Document extends TLObject {
        public long id;
        public long access_hash;
        public byte[] file_reference;
        public int date;
        public String mime_type;
        public long size;
        public ArrayList<PhotoSize> thumbs = new ArrayList<>();
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();

        /**
         * On a matching tag this reads only id, access_hash, file_reference, date, mime_type and
         * size, in that order, into a TL_document; thumbs and attributes remain the empty lists
         * from the initialisers. file_reference and mime_type come back null when stored with
         * length -1.
         */
        public static Document TLdeserialize(SerializedData stream, int tag, boolean exception) {
            if (tag != TAG_DOCUMENT) {
                return (Document) unknownTag(tag, exception);
            }
            Document result = new TL_document();
            result.id = stream.readInt64(exception);
            result.access_hash = stream.readInt64(exception);
            result.file_reference = stream.readByteArray(exception);
            result.date = stream.readInt32(exception);
            result.mime_type = stream.readString(exception);
            result.size = stream.readInt64(exception);
            return result;
        }
    }

    public static class TL_document extends Document {
    }

    /**
     * An id plus access_hash, wrapped by TL_inputMediaDocument.
     */
    public static class TL_inputDocument extends TLObject {
        public long id;
        public long access_hash;
    }

    /**
     * TL_inputMediaUploadedPhoto and TL_inputMediaUploadedDocument refer to an InputFile,
     * TL_inputMediaDocument to a TL_inputDocument; TL_messages_sendMedia and
     * TL_messages_uploadMedia take any of them as media.
     */
    public static class InputMedia extends TLObject {
    }

    public static class TL_inputMediaUploadedPhoto extends InputMedia {
        public InputFile file;
    }

    public static class TL_inputMediaDocument extends InputMedia {
        public TL_inputDocument id;
    }

    public static class TL_inputMediaUploadedDocument extends InputMedia {
        public boolean nosound_video;
        public InputFile file;
        public String mime_type;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
    }

    /**
     * The base holds both a photo and a document slot; the subclass (TL_messageMediaEmpty,
     * TL_messageMediaPhoto, TL_messageMediaDocument) is the only marker of the kind, as the fields
     * do not stop both from being set.
     */
    public static class MessageMedia extends TLObject {
        public int flags;
        public Photo photo;
        public Document document;
        public int ttl_seconds;
        public boolean spoiler;
    }

    public static class TL_messageMediaEmpty extends MessageMedia {
    }

    public static class TL_messageMediaPhoto extends MessageMedia {
    }

    public static class TL_messageMediaDocument extends MessageMedia {
    }

    public static class MessageExtendedMedia extends TLObject {
    }

    public static class WebPage extends TLObject {
    }

    public static class KeyboardButton extends TLObject {
    }

    public static class ReactionCount extends TLObject {
    }

    public static class TodoItem extends TLObject {
    }

    /**
     * url lives on the base, so every entity kind carries it; TL_messageEntityTextUrl adds nothing
     * of its own.
     */
    public static class MessageEntity extends TLObject {
        public int offset;
        public int length;
        public String url;
    }

    public static class TL_messageEntityTextUrl extends MessageEntity {
    }

    /**
     * Discard reasons carry no data; only the subclass tells missed, hangup and busy apart.
     */
    public static class PhoneCallDiscardReason extends TLObject {
    }

    public static class TL_phoneCallDiscardReasonMissed extends PhoneCallDiscardReason {
    }

    public static class TL_phoneCallDiscardReasonHangup extends PhoneCallDiscardReason {
    }

    public static class TL_phoneCallDiscardReasonBusy extends PhoneCallDiscardReason {
    }

    /**
     * users starts empty; all MessageAction subclasses share user_id and users, and
     * TL_messageActionPhoneCall adds its own call fields, with reason holding one of the
     * PhoneCallDiscardReason subclasses.
     */
    public static class MessageAction extends TLObject {
        public long user_id;
        public ArrayList<Long> users = new ArrayList<>();
    }

    public static class TL_messageActionEmpty extends MessageAction {
    }

    public static class TL_messageActionChatAddUser extends MessageAction {
    }

    public static class TL_messageActionHistoryClear extends MessageAction {
    }

    public static class TL_messageActionPhoneCall extends MessageAction {
        public int flags;
        public boolean video;
        public long call_id;
        public PhoneCallDiscardReason reason;
        public int duration;
    }

    /**
     * TL_inputReplyToMessage, used by the send requests, holds the same reply_to_msg_id and
     * quote_text plus a quote_offset.
     */
    public static class MessageReplyHeader extends TLObject {
        public int flags;
        public boolean quote;
        public int reply_to_msg_id;
        public String quote_text;
    }

    public static class TL_messageReplyHeader extends MessageReplyHeader {
    }

    public static class MessageFwdHeader extends TLObject {
    }

    /**
     * Shared by TL_message, TL_messageService and TL_messageEmpty; entities starts empty while
     * media, action, reply_to and both Peer fields start null.
     */
    public static class Message extends TLObject {
        public int id;
        public int flags;
        public boolean out;
        public boolean unread;
        public boolean media_unread;
        public boolean noforwards;
        public Peer from_id;
        public Peer peer_id;
        public MessageFwdHeader fwd_from;
        public MessageReplyHeader reply_to;
        public int date;
        public String message;
        public MessageMedia media;
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public MessageAction action;
        public int ttl;
        public long dialog_id;
        public long random_id;
        public int local_id;
        public int send_state;
        public String attachPath;
        public String voiceTranscription;
        public boolean voiceTranscriptionOpen;
        public boolean voiceTranscriptionFinal;
        public long voiceTranscriptionId;
    }

    public static class TL_message extends Message {
    }

    public static class TL_messageService extends Message {
    }

    public static class TL_messageEmpty extends Message {
    }

    /**
     * UserObject.hasPhoto treats a null photo and TL_userProfilePhotoEmpty alike as no photo; any
     * other subclass counts as one.
     */
    public static class UserProfilePhoto extends TLObject {
        public long photo_id;
        public byte[] stripped_thumb;
        public FileLocation photo_small;
        public FileLocation photo_big;
        public int dc_id;
    }

    public static class TL_userProfilePhoto extends UserProfilePhoto {
    }

    public static class TL_userProfilePhotoEmpty extends UserProfilePhoto {
    }

    /**
     * expires sits on the base, so online and offline statuses both carry it.
     */
    public static class UserStatus extends TLObject {
        public int expires;
    }

    public static class TL_userStatusOnline extends UserStatus {
    }

    public static class TL_userStatusOffline extends UserStatus {
    }

    /**
     * When a User has one, UserObject.getColorId returns color unchanged instead of deriving a
     * value from the id.
     */
    public static class PeerColor extends TLObject {
        public int color;
    }

    /**
     * UserObject reads this class: deleted and the TL_userEmpty class both make isDeleted true,
     * self is what isUserSelf returns, first_name, last_name and phone build the display name, and
     * photo and color feed hasPhoto and getColorId.
     */
    public static class User extends TLObject {
        public long id;
        public int flags;
        public boolean self;
        public boolean contact;
        public boolean mutual_contact;
        public boolean deleted;
        public boolean bot;
        public boolean min;
        public long access_hash;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public UserProfilePhoto photo;
        public UserStatus status;
        public PeerColor color;
    }

    public static class TL_user extends User {
    }

    public static class TL_userEmpty extends User {
    }

    /**
     * profile_photo is a full Photo, unlike the UserProfilePhoto held by User.
     */
    public static class UserFull extends TLObject {
        public long id;
        public boolean video_calls_available;
        public Photo profile_photo;
    }

    public static class TL_contact extends TLObject {
        public long user_id;
    }

    /**
     * TL_chatPhotoEmpty adds no field, so an empty photo is recognisable only by its class.
     */
    public static class ChatPhoto extends TLObject {
        public long photo_id;
        public FileLocation photo_small;
    }

    public static class TL_chatPhotoEmpty extends ChatPhoto {
    }

    public static class TL_chatBannedRights extends TLObject {
        public boolean send_messages;
        public boolean send_media;
        public boolean send_plain;
    }

    /**
     * All five Chat subclasses, from TL_chat to TL_channelForbidden, share these fields and differ
     * only by class; photo and default_banned_rights start null.
     */
    public static class Chat extends TLObject {
        public long id;
        public int flags;
        public boolean creator;
        public boolean left;
        public boolean kicked;
        public boolean min;
        public boolean megagroup;
        public long access_hash;
        public String title;
        public ChatPhoto photo;
        public int participants_count;
        public TL_chatBannedRights default_banned_rights;
    }

    public static class TL_chat extends Chat {
    }

    public static class TL_channel extends Chat {
    }

    public static class TL_chatEmpty extends Chat {
    }

    public static class TL_chatForbidden extends Chat {
    }

    public static class TL_channelForbidden extends Chat {
    }

    /**
     * The participant subclasses add nothing beyond user_id, so creator and admin differ only by
     * class; ChatParticipants.participants starts empty.
     */
    public static class ChatParticipant extends TLObject {
        public long user_id;
    }

    public static class TL_chatParticipantCreator extends ChatParticipant {
    }

    public static class TL_chatParticipantAdmin extends ChatParticipant {
    }

    public static class ChatParticipants extends TLObject {
        public ArrayList<ChatParticipant> participants = new ArrayList<>();
    }

    public static class ChatFull extends TLObject {
        public long id;
        public ChatParticipants participants;
    }

    /**
     * Bundles a ChatFull with lists of chats and users, both starting empty.
     */
    public static class TL_messages_chatFull extends TLObject {
        public ChatFull full_chat;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class InputChatPhoto extends TLObject {
    }

    public static class TL_inputChatUploadedPhoto extends InputChatPhoto {
        public InputFile file;
    }

    public static class TL_chatOnlines extends TLObject {
        public int onlines;
    }

    public static class PeerNotifySettings extends TLObject {
        public int flags;
        public int mute_until;
    }

    public static class TL_peerNotifySettings extends PeerNotifySettings {
    }

    /**
     * Holds both a Peer and a numeric id; peer and notify_settings start null.
     */
    public static class Dialog extends TLObject {
        public Peer peer;
        public long id;
        public int top_message;
        public int read_inbox_max_id;
        public int read_outbox_max_id;
        public int unread_count;
        public boolean unread_mark;
        public int last_message_date;
        public PeerNotifySettings notify_settings;
    }

    public static class TL_dialog extends Dialog {
    }

    /**
     * Update carries no fields; every variant below adds its own, and code tells them apart by
     * class. TL_updateDeleteMessages.messages starts empty.
     */
    public static class Update extends TLObject {
    }

    public static class TL_updateReadHistoryInbox extends Update {
        public Peer peer;
        public int max_id;
        public int still_unread_count;
    }

    public static class TL_updateReadHistoryOutbox extends Update {
        public Peer peer;
        public int max_id;
    }

    public static class TL_updateDeleteMessages extends Update {
        public ArrayList<Integer> messages = new ArrayList<>();
    }

    public static class TL_updateUserStatus extends Update {
        public long user_id;
        public UserStatus status;
    }

    public static class TL_updateNewMessage extends Update {
        public Message message;
    }

    /**
     * Pairs an id with a random_id, the same long type that TL_messages_sendMessage and
     * TL_messages_sendMedia carry as random_id.
     */
    public static class TL_updateMessageID extends Update {
        public int id;
        public long random_id;
    }

    public static class TL_updateChannelAvailableMessages extends Update {
        public long channel_id;
        public int available_min_id;
    }

    public static class TL_updateDialogUnreadMark extends Update {
        public boolean unread;
        public DialogPeer peer;
    }

    public static class TL_updateUser extends Update {
        public long user_id;
    }

    public static class TL_updateUserName extends Update {
        public long user_id;
        public String first_name;
        public String last_name;
    }

    public static class TL_updateUserPhoto extends Update {
        public long user_id;
    }

    public static class TL_updateServiceNotification extends Update {
        public String type;
        public String message;
    }

    /**
     * Can carry a list of updates and also a single update; TL_updates, TL_updateShort and
     * TL_updateShortSentMessage share both, the last adding id, pts and pts_count, and
     * ConnectionsManager.onUpdates passes any of them on unchanged.
     */
    public static class Updates extends TLObject {
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public Update update;
        public int date;
    }

    public static class TL_updates extends Updates {
    }

    public static class TL_updateShort extends Updates {
    }

    public static class TL_updateShortSentMessage extends Updates {
        public int id;
        public int pts;
        public int pts_count;
    }

    /**
     * All lists start empty. The two messages_Messages subclasses add nothing, nor do
     * TL_messages_dialogs and TL_messages_dialogsNotModified, so only the class marks the variant.
     */
    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_messages extends messages_Messages {
    }

    public static class TL_messages_messagesSlice extends messages_Messages {
    }

    public static class messages_Dialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_dialogs extends messages_Dialogs {
    }

    public static class TL_messages_dialogsNotModified extends messages_Dialogs {
    }

    public static class TL_messages_peerDialogs extends TLObject {
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    /**
     * contacts holds TL_contact entries, each just a user_id, alongside the full User objects in
     * users.
     */
    public static class TL_contacts_contacts extends TLObject {
        public ArrayList<TL_contact> contacts = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_messages_stickerSet extends TLObject {
    }

    public static class messages_Chats extends TLObject {
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    /**
     * TL_messages_affectedHistory has the same pts and pts_count and adds offset.
     */
    public static class TL_messages_affectedMessages extends TLObject {
        public int pts;
        public int pts_count;
    }

    public static class TL_messages_affectedHistory extends TLObject {
        public int pts;
        public int pts_count;
        public int offset;
    }

    /**
     * Message has voiceTranscription, voiceTranscriptionId and voiceTranscriptionFinal fields of
     * the same types as text, transcription_id and pending here.
     */
    public static class TL_messages_transcribedAudio extends TLObject {
        public boolean pending;
        public long transcription_id;
        public String text;
    }

    public static class TL_photos_photo extends TLObject {
        public Photo photo;
    }

    public static class TL_bizDataRaw extends TLObject {
        public byte[] data;
    }

    /**
     * Carries a TL_bizDataRaw, which in turn carries the raw bytes in data.
     */
    public static class TL_biz_invokeBizDataRaw extends TLObject {
        public TL_bizDataRaw biz_data;
    }

    /**
     * Base with only flags; TL_inputReplyToMessage adds the message id, quote text and quote
     * offset.
     */
    public static class InputReplyTo extends TLObject {
        public int flags;
    }

    public static class TL_inputReplyToMessage extends InputReplyTo {
        public int reply_to_msg_id;
        public String quote_text;
        public int quote_offset;
    }

    /**
     * Request classes from here on are field holders only: none overrides serializeToStream, and
     * sendRequest passes them to connection.invoke as they are.
     */
    public static class TL_messages_sendMessage extends TLObject {
        public int flags;
        public boolean no_webpage;
        public boolean clear_draft;
        public InputPeer peer;
        public InputReplyTo reply_to;
        public String message;
        public long random_id;
        public boolean silent;
        public int schedule_date;
    }

    public static class TL_messages_sendMedia extends TLObject {
        public boolean silent;
        public InputPeer peer;
        public InputReplyTo reply_to;
        public InputMedia media;
        public String message;
        public long random_id;
        public int schedule_date;
    }

    public static class TL_messages_forwardMessages extends TLObject {
        public int flags;
        public boolean silent;
        public boolean drop_author;
        public InputPeer from_peer;
        /**
         * id and random_id are two separate lists, both starting empty.
         */
        public ArrayList<Integer> id = new ArrayList<>();
        public ArrayList<Long> random_id = new ArrayList<>();
        public InputPeer to_peer;
        public int schedule_date;
        public int schedule_repeat_period;
    }

    public static class TL_messages_deleteMessages extends TLObject {
        public boolean revoke;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_messages_readHistory extends TLObject {
        public InputPeer peer;
        public int max_id;
    }

    /**
     * Takes any InputPeer, while TL_channels_deleteHistory takes an InputChannel and has its own
     * for_everyone flag.
     */
    public static class TL_messages_deleteHistory extends TLObject {
        public boolean just_clear;
        public boolean revoke;
        public InputPeer peer;
        public int max_id;
    }

    public static class TL_messages_getHistory extends TLObject {
        public InputPeer peer;
        public int offset_id;
        public int max_id;
        public int limit;
    }

    public static class TL_messages_getDialogs extends TLObject {
        public int flags;
        public boolean exclude_pinned;
        public int offset_date;
        public int offset_id;
        public InputPeer offset_peer;
        public int limit;
    }

    public static class TL_messages_getPinnedDialogs extends TLObject {
    }

    public static class TL_messages_markDialogUnread extends TLObject {
        public boolean unread;
        public InputDialogPeer peer;
    }

    /**
     * The get-by-id requests differ in id type: getMessages and channels getMessages use Integer
     * ids, getChats uses Long ids, and getChannels and getUsers take input objects carrying
     * access_hash.
     */
    public static class TL_messages_getMessages extends TLObject {
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_messages_getChats extends TLObject {
        public ArrayList<Long> id = new ArrayList<>();
    }

    public static class TL_messages_getOnlines extends TLObject {
        public InputPeer peer;
    }

    public static class TL_messages_transcribeAudio extends TLObject {
        public InputPeer peer;
        public int msg_id;
    }

    public static class TL_messages_uploadMedia extends TLObject {
        public InputPeer peer;
        public InputMedia media;
    }

    public static class TL_messages_getStickerSet extends TLObject {
        public InputStickerSet stickerset;
    }

    public static class TL_channels_getFullChannel extends TLObject {
        public InputChannel channel;
    }

    public static class TL_channels_editPhoto extends TLObject {
        public InputChannel channel;
        public InputChatPhoto photo;
    }

    public static class TL_contacts_getContacts extends TLObject {
    }

    public static class TL_channels_deleteHistory extends TLObject {
        public boolean for_everyone;
        public InputChannel channel;
        public int max_id;
    }

    public static class TL_channels_getChannels extends TLObject {
        public ArrayList<InputChannel> id = new ArrayList<>();
    }

    public static class TL_channels_getMessages extends TLObject {
        public InputChannel channel;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_users_getUsers extends TLObject {
        public ArrayList<InputUser> id = new ArrayList<>();
    }

    /**
     * Holds file_id, the file_part number and the bytes of that part.
     */
    public static class TL_upload_saveFilePart extends TLObject {
        public long file_id;
        public int file_part;
        public byte[] bytes;
    }

    /**
     * file and video are both InputFile; video_start_ts is a double and video_emoji_markup a
     * VideoSize, which has no fields.
     */
    public static class TL_photos_uploadProfilePhoto extends TLObject {
        public int flags;
        public InputFile file;
        public InputFile video;
        public double video_start_ts;
        public VideoSize video_emoji_markup;
    }

    /**
     * All three auth requests share phone_number and phone_code; TL_auth_signIn also keeps
     * phone_code_hash.
     */
    public static class TL_auth_signIn extends TLObject {
        public int flags;
        public String phone_number;
        public String phone_code_hash;
        public String phone_code;
    }

    public static class TL_auth_signUpByPassword extends TLObject {
        public String phone_number;
        public String phone_code;
        public String first_name;
        public String password;
        public String invite_code;
    }

    public static class TL_auth_resetPasswordByCode extends TLObject {
        public String phone_number;
        public String phone_code;
        public String new_password;
    }

    public static class TL_auth_logOut extends TLObject {
    }

    /**
     * Carries the User and a future_auth_token byte array; TL_auth_authorizationSignUpRequired has
     * no fields, so its class alone marks that result.
     */
    public static class TL_auth_authorization extends TLObject {
        public byte[] future_auth_token;
        public User user;
    }

    public static class TL_auth_authorizationSignUpRequired extends TLObject {
    }

    public static class TL_authorization extends TLObject {
        public int flags;
        public boolean current;
        public long hash;
        public String device_model;
        public String platform;
        public String system_version;
        public String ip;
        public String country;
        public String region;
        public int date_active;
    }
}
