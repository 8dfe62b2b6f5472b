/*
 * A screen for a user's collected items that are kept by a remote collect service: it lists them
 * page by page, opens a row's source Telegram message or a detail page, shares, deletes, and edits
 * notes made of a title, text and picked images. Every state change writes fields (noteMode, the
 * loading flags, collectedMessages, the editor buffers) and then calls render, which tears down
 * and rebuilds the whole content layer. Server work goes through requestCollect as an action plus
 * a JSON payload, with an (ok, message, data) callback. List loads carry a generation number so
 * stale replies are dropped. Saving compresses images on a background queue, then submits on the
 * UI thread; sharing either forwards the source message or asks the service for text and sends it.
 */
package org.telegram.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class GatCollectActivity extends BaseFragment {
    /**
     * Reference width for all layout numbers: scaleFactor is the screen width in dp divided by
     * 375, so on a 360dp screen it is 0.96 and a 42-wide button becomes round(40.32) = 40.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final int PANEL_HEIGHT_DP = 577;
    private static final int PANEL_LEFT_DP = 16;
    private static final int PANEL_TOP_DP = 122;
    private static final int PANEL_WIDTH_DP = 342;
    /**
     * Request code matched in onActivityResultFragment to tell the note image picker's result
     * apart from other activity results.
     */
    private static final int REQUEST_PICK_NOTE_IMAGES = 6901;
    private static final int STATUS_OFFSET_DP = 55;
    private static final int TOP_BAR_HEIGHT_DP = 56;

    /**
     * Rows in display order; the first page replaces the list, later pages append, a saved note is
     * put at the front, and removeCollectedMessage drops duplicates by
     * CollectedMessageRow.matches.
     */
    private final List<CollectedMessageRow> collectedMessages = new ArrayList<>();
    /**
     * Multiplier applied by scaleDp and scaleFloat; it is set once in createView before any view
     * is built.
     */
    private float scaleFactor = 1f;
    private FrameLayout content;
    /**
     * True only on debug builds with a preference set; it stops network loading and lets the add
     * slice and the editor open even when canCreateNote is false.
     */
    private boolean qaMatchPsd;
    /**
     * Chooses between the note editor (true) and the list (false) in render, and also blocks
     * swipe-back.
     */
    private boolean noteMode;
    private boolean loadingNote;
    private boolean loadingMessages;
    private boolean messagesLoaded;
    private boolean savingCollectNote;
    private boolean sharingCollectNote;
    private boolean deletingCollectMessage;
    private boolean canCreateNote;
    private boolean loadingCollectedMedia;
    /**
     * Bumped by each list request and after a save; a list reply whose captured number no longer
     * equals this value is ignored.
     */
    private int collectListGeneration;
    /**
     * Cursor for the next page from the last reply; an empty value means no further page and hides
     * the "more" row.
     */
    private String nextOffset = "";
    /**
     * Scroll position of the list, kept across render rebuilds and reset to 0 after a save so the
     * new note at the top is visible.
     */
    private int listScrollY;
    private EditText titleInput;
    private EditText noteInput;
    /**
     * A new UUID each time the editor opens, sent with the save so repeated submits from one
     * editor session carry the same id.
     */
    private String saveOperationId;
    /**
     * Share id reused while retrying the same collectionId and cleared after a successful share or
     * a save.
     */
    private String shareOperationId;
    private long shareCollectionId;
    /**
     * Editor buffers that outlive render: the EditTexts are recreated on every render, so their
     * text is copied here before anything re-renders the editor.
     */
    private String savedTitle = "";
    private String savedNote = "";
    private final ArrayList<String> savedMediaUris = new ArrayList<>();
    /**
     * Row being edited, or null when the editor makes a new note.
     */
    private CollectedMessageRow editingRow;

    /**
     * One collected item as parsed by rowFromJson; the helpers below derive its kind, source peer
     * ids and display text from the string fields.
     */
    private static class CollectedMessageRow {
        long collectionId;
        long targetUserId;
        String chatId;
        String messageId;
        String messageType;
        String chatTitle;
        long collectedAt;
        String noteTitle;
        String senderName;
        String content;
        int imageCount;
        boolean canEdit;
        boolean canShare;
        final ArrayList<String> mediaUris = new ArrayList<>();

        /**
         * A legacy note is marked by chatId and messageId both equal to the same fixed value, not
         * by its type.
         */
        boolean isLegacyNote() {
            String legacyId = H2725822d._se_v1("").intern();
            return legacyId.equals(chatId) && legacyId.equals(messageId);
        }

        /**
         * A row counts as a note either by its type or by the legacy id pair, so old entries
         * without that type are still treated as notes.
         */
        boolean isNote() {
            if (H2725822d._se_v1("").intern().equals(messageType)) {
                return true;
            }
            String legacyId = H2725822d._se_v1("").intern();
            return legacyId.equals(chatId) && legacyId.equals(messageId);
        }

        /**
         * Editable means any note, or one of three further message types; rowFromJson uses this as
         * the default for canEdit and as one way to accept a row.
         */
        boolean isEditable() {
            return isNote() ||
                    H2725822d._se_v1("").intern().equals(messageType) ||
                    H2725822d._se_v1("").intern().equals(messageType) ||
                    H2725822d._se_v1("").intern().equals(messageType);
        }

        /**
         * Rows of these five types with no stored images stand for the original Telegram message,
         * so opening and sharing work on the source message instead of local content.
         */
        boolean isSourceMedia() {
            return imageCount == 0 && mediaUris.isEmpty() && (
                    H2725822d._se_v1("").intern().equals(messageType) ||
                            H2725822d._se_v1("").intern().equals(messageType) ||
                            H2725822d._se_v1("").intern().equals(messageType) ||
                            H2725822d._se_v1("").intern().equals(messageType) ||
                            H2725822d._se_v1("").intern().equals(messageType));
        }

        /**
         * Takes the numeric chat id from chatId: at most one known prefix is removed, the rest is
         * parsed, and the sign is dropped, so a parsed -42 gives 42; empty or non-numeric input
         * gives 0, and sourcePeerForCollect chooses the sign.
         */
        long sourceChatId() {
            if (TextUtils.isEmpty(chatId)) {
                return 0;
            }
            String value = chatId;
            String[] prefixes = {
                    H2725822d._se_v1("").intern(),
                    H2725822d._se_v1("").intern(),
                    H2725822d._se_v1("").intern()
            };
            // strip the first matching prefix before parsing the numeric id
            for (String prefix : prefixes) {
                // Only the first matching prefix is removed because of the break, so prefixes that
                // are prefixes of each other depend on the order of this array.
                if (value.startsWith(prefix)) {
                    value = value.substring(prefix.length());
                    break;
                }
            }
            try {
                return Math.abs(Long.parseLong(value));
            } catch (Exception ignore) {
                return 0;
            }
        }

        /**
         * Notes have no source message, so they give 0, as do empty or non-numeric ids; callers
         * treat any value of 0 or below as no source message.
         */
        int sourceMessageId() {
            if (isNote() || TextUtils.isEmpty(messageId)) {
                return 0;
            }
            try {
                return Integer.parseInt(messageId);
            } catch (Exception ignore) {
                return 0;
            }
        }

        /**
         * Title fallback chain: note title, chat title, sender name, then a fixed label chosen by
         * message type or chat id prefix.
         */
        String title() {
            if (!TextUtils.isEmpty(noteTitle)) {
                return noteTitle;
            }
            if (!TextUtils.isEmpty(chatTitle)) {
                return chatTitle;
            }
            if (!TextUtils.isEmpty(senderName)) {
                return senderName;
            }
            if (H2725822d._se_v1("").intern().equals(messageType)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(messageType)) {
                return H2725822d._se_v1("").intern();
            }
            if (chatId != null && chatId.startsWith(H2725822d._se_v1("").intern())) {
                return H2725822d._se_v1("").intern();
            }
            return H2725822d._se_v1("").intern();
        }

        /**
         * With images the text leads with the count max(imageCount, mediaUris.size()), so
         * imageCount 3 with no local URIs still shows 3, and any content is appended after it;
         * without images it shows content or a label chosen by type.
         */
        String displayContent() {
            if (imageCount > 0 || !mediaUris.isEmpty()) {
                String text = H2725822d._se_v1("").intern() + Math.max(imageCount, mediaUris.size())
                        + H2725822d._se_v1("").intern();
                if (!TextUtils.isEmpty(content)) {
                    text += H2725822d._se_v1("").intern() + content;
                }
                return text;
            }
            if (!TextUtils.isEmpty(content)) {
                return content;
            }
            if (H2725822d._se_v1("").intern().equals(messageType)
                    || H2725822d._se_v1("").intern().equals(messageType)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(messageType)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(messageType)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(messageType)) {
                return H2725822d._se_v1("").intern();
            }
            if (H2725822d._se_v1("").intern().equals(messageType)) {
                return H2725822d._se_v1("").intern();
            }
            return H2725822d._se_v1("").intern();
        }

        /**
         * Two rows are compared by collectionId when both have a positive one; otherwise by the
         * chatId and messageId pair, so rows without server ids still de-duplicate.
         */
        boolean matches(CollectedMessageRow other) {
            if (other == null) {
                return false;
            }
            if (collectionId > 0 && other.collectionId > 0) {
                return collectionId == other.collectionId;
            }
            return TextUtils.equals(chatId, other.chatId) && TextUtils.equals(messageId, other.messageId);
        }
    }

    @Override
    public View createView(Context context) {
        // The fragment's action bar is not added to the container; the back control is the drawn
        // slice bound in bindCollectBackAction.
        actionBar.setAddToContainer(false);
        // Must run before render, because every position and text size goes through scaleFactor.
        updateScaleFactor();
        // Read before the first render so a debug overlay preference can start the screen directly
        // in the editor.
        readQaState(context);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);

        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The first render shows the empty state; loadCollectMessages renders again when its reply
        // arrives.
        render(context);
        if (!qaMatchPsd) {
            loadCollectMessages(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Swipe-back is blocked while a save is running or the editor is open, so the draft can only
     * be left through the back handling below.
     */
    @Override
    public boolean canBeginSlide() {
        return !savingCollectNote && !noteMode;
    }

    /**
     * Returning false consumes back. While saving it does nothing; in the editor it goes back to
     * the list only when last is true, and it keeps savedTitle and savedNote, unlike the back
     * slice, which clears them.
     */
    @Override
    public boolean onBackPressed(boolean last) {
        if (savingCollectNote) {
            return false;
        }
        if (noteMode) {
            if (last && content != null) {
                noteMode = false;
                editingRow = null;
                render(content.getContext());
            }
            return false;
        }
        return super.onBackPressed(last);
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        super.onActivityResultFragment(requestCode, resultCode, data);
        // Picked images are added to the editor's list without duplicates, read access is made
        // persistable so the URIs can still be opened when the note is compressed at save time,
        // and the editor is rebuilt to show them.
        if (requestCode == REQUEST_PICK_NOTE_IMAGES && resultCode == android.app.Activity.RESULT_OK && data != null) {
            ArrayList<Uri> uris = selectedNoteImageUris(data);
            persistNoteImageAccess(data, uris);
            for (Uri uri : uris) {
                String value = uri.toString();
                if (!savedMediaUris.contains(value)) {
                    savedMediaUris.add(value);
                }
            }
            if (content != null) {
                render(content.getContext());
            }
        }
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
    }

    private void loadCollectMessages(Context context) {
        loadCollectMessages(context, "");
    }

    /**
     * Only one list request runs at a time. An empty cursor loads the first page and replaces the
     * list; a non-empty cursor appends that page. The page size is 20.
     */
    private void loadCollectMessages(Context context, String cursor) {
        if (loadingMessages) {
            return;
        }
        loadingMessages = true;
        // The generation is captured so a reply that arrives after a newer request, or after a
        // save bumped the counter, changes nothing.
        final int generation = ++collectListGeneration;
        JSONObject payload = new JSONObject();
        try {
            payload.put(H2725822d._se_v1("").intern(), cursor);
            payload.put(H2725822d._se_v1("").intern(), 20);
            payload.put(H2725822d._se_v1("").intern(), true);
        } catch (Exception ignore) {
        }
        requestCollect(H2725822d._se_v1("").intern(), payload, (ok, message, data) -> {
            // responses from an outdated request are ignored
            if (generation != collectListGeneration) {
                return;
            }
            loadingMessages = false;
            // The create permission is recomputed from every reply and becomes false on failure,
            // so a failed load hides the add slice and disables editing on rows parsed afterwards.
            canCreateNote = ok && data != null && data.optBoolean(H2725822d._se_v1("").intern(), false);
            if (ok && data != null) {
                if (cursor.isEmpty()) {
                    // canCreateNote is set above before rows are parsed, because rowFromJson folds
                    // it into canEdit and canShare.
                    applyCollectedMessages(data.optJSONArray(H2725822d._se_v1("").intern()));
                } else {
                    JSONArray items = data.optJSONArray(H2725822d._se_v1("").intern());
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            CollectedMessageRow row = rowFromJson(items.optJSONObject(i));
                            if (row != null) {
                                // A row already present is removed first, so an item that shows up
                                // again on a later page is kept once, at its newest position.
                                removeCollectedMessage(row);
                                collectedMessages.add(row);
                            }
                        }
                    }
                }
                nextOffset = data.optString(H2725822d._se_v1("").intern(), "");
            } else if (!ok && !TextUtils.isEmpty(message)) {
                showModal(H2725822d._se_v1("").intern(),
                        GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()));
            }
            // The list is not re-rendered while the editor is open, since render would recreate
            // the inputs; the list shows the new data when the user returns.
            if (content != null && !noteMode) {
                render(context);
            }
        });
    }

    /**
     * Loads a single saved title and note with no payload, fills the editor buffers on success,
     * shows the server message on failure, and re-renders.
     */
    private void loadCollectNote(Context context) {
        loadingNote = true;
        requestCollect(H2725822d._se_v1("").intern(), null, (ok, message, data) -> {
            loadingNote = false;
            if (ok && data != null) {
                savedTitle = data.optString(H2725822d._se_v1("").intern(), "");
                savedNote = data.optString(H2725822d._se_v1("").intern(), "");
            } else if (!ok && !TextUtils.isEmpty(message)) {
                showModal(H2725822d._se_v1("").intern(),
                        GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()));
            }
            if (content != null) {
                render(context);
            }
        });
    }

    /**
     * When the server knows the collection and reports images but none are held locally, the
     * id-based detail page is used; for example, collectionId 7 with imageCount 2 and no URIs.
     * Otherwise the detail shows the given title, content and URIs.
     */
    GatCollectDetailActivity createDetail(long collectionId, String fallbackTitle, String fallbackContent,
                                          List<String> fallbackMediaUris, int fallbackImageCount,
                                          Runnable onEdit) {
        if (collectionId > 0 && fallbackImageCount > 0 && fallbackMediaUris.isEmpty()) {
            return new GatCollectDetailActivity(collectionId, fallbackTitle, fallbackMediaUris, onEdit);
        }
        return new GatCollectDetailActivity(fallbackTitle, fallbackContent, fallbackMediaUris, onEdit);
    }

    private void applyCollectedMessages(JSONArray items) {
        // Marked loaded even for a null array, so a reply without items ends loading and shows the
        // empty state.
        messagesLoaded = true;
        collectedMessages.clear();
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            CollectedMessageRow row = rowFromJson(items.optJSONObject(i));
            if (row != null) {
                collectedMessages.add(row);
            }
        }
    }

    /**
     * Builds a row from one JSON item and returns null when the item is null, when chatId or
     * messageId is empty, or when the row is neither editable nor one of three further accepted
     * types.
     */
    private CollectedMessageRow rowFromJson(JSONObject item) {
        if (item == null) {
            return null;
        }
        CollectedMessageRow row = new CollectedMessageRow();
        row.collectionId = item.optLong(H2725822d._se_v1("").intern(), 0);
        row.targetUserId = item.optLong(H2725822d._se_v1("").intern(), 0);
        row.chatId = item.optString(H2725822d._se_v1("").intern(), "");
        row.messageId = item.optString(H2725822d._se_v1("").intern(), "");
        row.messageType = item.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        row.chatTitle = item.optString(H2725822d._se_v1("").intern(), "");
        row.senderName = item.optString(H2725822d._se_v1("").intern(), "");
        row.content = item.optString(H2725822d._se_v1("").intern(), "");
        row.noteTitle = item.optString(H2725822d._se_v1("").intern(), "");
        // Editing needs both the account-wide create permission and the item's flag; the flag
        // defaults to isEditable() when absent.
        row.canEdit = canCreateNote && item.optBoolean(H2725822d._se_v1("").intern(), row.isEditable());
        boolean canShare = false;
        // One message type can never be shared; for the rest the item's flag wins, and without a
        // flag the default is true when creation is allowed or the type is one of five types.
        if (!H2725822d._se_v1("").intern().equals(row.messageType)) {
            boolean defaultCanShare = canCreateNote
                    || H2725822d._se_v1("").intern().equals(row.messageType)
                    || H2725822d._se_v1("").intern().equals(row.messageType)
                    || H2725822d._se_v1("").intern().equals(row.messageType)
                    || H2725822d._se_v1("").intern().equals(row.messageType)
                    || H2725822d._se_v1("").intern().equals(row.messageType);
            canShare = item.optBoolean(H2725822d._se_v1("").intern(), defaultCanShare);
        }
        row.canShare = canShare;
        JSONArray media = item.optJSONArray(H2725822d._se_v1("").intern());
        if (media != null) {
            for (int i = 0; i < media.length(); i++) {
                String uri = media.optString(i, "");
                if (!TextUtils.isEmpty(uri)) {
                    row.mediaUris.add(uri);
                }
            }
        }
        // With a media array the count is the number of non-empty entries, so ["a", ""] gives 1;
        // without one the server count is used, clamped at 0.
        row.imageCount = media != null ? row.mediaUris.size()
                : Math.max(0, item.optInt(H2725822d._se_v1("").intern(), 0));
        long fallbackCollectedAt = item.optLong(H2725822d._se_v1("").intern(), 0);
        // The timestamp falls back to a second key, and to 0 when both are missing.
        row.collectedAt = item.optLong(H2725822d._se_v1("").intern(), fallbackCollectedAt);
        if (TextUtils.isEmpty(row.chatId) || TextUtils.isEmpty(row.messageId)) {
            return null;
        }
        if (row.isEditable()
                || H2725822d._se_v1("").intern().equals(row.messageType)
                || H2725822d._se_v1("").intern().equals(row.messageType)
                || H2725822d._se_v1("").intern().equals(row.messageType)) {
            return row;
        }
        return null;
    }

    /**
     * Binds the add action to the slices drawn at the add icon's two pixel rectangles; they are
     * hidden and not clickable unless creation is allowed or the debug flag is set.
     */
    private void bindCollectAddAction(List<GatSliceStateRenderer.RenderedSlice> hits) {
        Context context = content.getContext();
        Runnable action = () -> openNoteEditor(context, null);
        for (GatSliceStateRenderer.RenderedSlice hit : hits) {
            if (hit.matches(997, 212, 74, 71) || hit.matches(1011, 226, 41, 42)) {
                hit.view.setVisibility(canCreateNote || qaMatchPsd ? View.VISIBLE : View.GONE);
                hit.view.setClickable(canCreateNote || qaMatchPsd);
                hit.view.setOnClickListener(v -> action.run());
            }
        }
    }

    /**
     * Back from the editor discards the draft buffers and returns to the list; back from the list
     * closes the fragment; nothing happens while a save is running.
     */
    private void bindCollectBackAction(List<GatSliceStateRenderer.RenderedSlice> hits) {
        Context context = content.getContext();
        Runnable action = () -> {
            if (savingCollectNote) {
                return;
            }
            if (noteMode) {
                noteMode = false;
                editingRow = null;
                savedTitle = "";
                savedNote = "";
                render(context);
            } else {
                finishFragment();
            }
        };
        for (GatSliceStateRenderer.RenderedSlice hit : hits) {
            // The back control is found by the pixel rectangle it was drawn at, so changing the
            // slice art means changing these numbers.
            if (hit.matches(57, 218, 48, 59)) {
                hit.view.setClickable(true);
                hit.view.setOnClickListener(v -> action.run());
            }
        }
    }

    /**
     * The save button is placed in slice pixel coordinates through addViewPx, and its label is
     * lifted by one scaled dp.
     */
    private void addSaveButton(Context context) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.setOnClickListener(v -> saveCurrentNote(context));
        GatSliceStateRenderer.addViewPx(content, button, 985, 221, 111, 56);
        TextView label = text(context, H2725822d._se_v1("").intern(), 12, 0xffffffff, true);
        label.setGravity(Gravity.CENTER);
        label.setTranslationY(-toPixels(1));
        button.addView(label, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    private void updateScaleFactor() {
        // For example, a 411dp-wide screen gives scaleFactor 411 / 375 ≈ 1.096; a width of 0 or
        // less falls back to 375, which gives 1.
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    /**
     * Release builds always leave qaMatchPsd false; on debug builds the preferences can turn it on
     * and choose the editor overlay, and the note buffer and loading flag are reset first.
     */
    private void readQaState(Context context) {
        qaMatchPsd = false;
        if (!BuildVars.DEBUG_VERSION) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(H2725822d._se_v1("").intern(), Context.MODE_PRIVATE);
        qaMatchPsd = preferences.getBoolean(H2725822d._se_v1("").intern(), false);
        if (!qaMatchPsd) {
            return;
        }
        loadingNote = false;
        savedNote = "";
        String overlay = preferences.getString(H2725822d._se_v1("").intern(), "");
        noteMode = H2725822d._se_v1("").intern().equals(overlay);
    }

    /**
     * Rebuilds everything: all views, listeners and EditTexts are new, so text typed in the editor
     * must first be copied by persistEditorText, or it is lost.
     */
    private void render(Context context) {
        content.removeAllViews();
        // The list body appears only after a successful load with at least one row; otherwise the
        // slice renderer draws its empty state because the last argument is true.
        boolean hasCollectedList = !noteMode && !loadingNote && messagesLoaded && !collectedMessages.isEmpty();
        if (noteMode) {
            bindCollectBackAction(GatSliceStateRenderer.drawCollectState(content, context, 2, false));
            addSaveButton(context);
            buildNoteBody(context);
        } else {
            List<GatSliceStateRenderer.RenderedSlice> hits = GatSliceStateRenderer.drawCollectState(content, context,
                    1, !hasCollectedList);
            bindCollectBackAction(hits);
            bindCollectAddAction(hits);
            if (hasCollectedList) {
                // A white cover is laid over the slice's list region before the list is added on
                // top of it.
                coverMessageListArea(context);
                buildMessageListBody(context);
            }
        }
    }

    /**
     * Shows the list when loaded rows exist; otherwise it shows an icon, two lines that differ
     * between loading and idle, and a red action label.
     */
    private void buildEmptyBody(Context context) {
        if (!loadingNote && !loadingMessages && messagesLoaded && !collectedMessages.isEmpty()) {
            buildMessageListBody(context);
            return;
        }
        addImage(content, context, R.drawable.im_collect_empty_icon, 27, 31, 174, 210, ImageView.ScaleType.FIT_CENTER);
        String primary = loadingNote || loadingMessages ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
        TextView primaryView = text(context, primary, 13, 0xffb8b8b8, true);
        primaryView.setGravity(Gravity.CENTER);
        addView(content, primaryView, 180, 22, 98, 270);
        String secondary = loadingNote || loadingMessages ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern();
        TextView secondaryView = text(context, secondary, 13, 0xffb8b8b8, true);
        secondaryView.setGravity(Gravity.CENTER);
        addView(content, secondaryView, 280, 22, 48, 300);

        TextView action = text(context, H2725822d._se_v1("").intern(), 14, 0xffff0000, true);
        action.setGravity(Gravity.CENTER);
        addView(content, action, 180, 28, 82, 723);
    }

    /**
     * Lays out the rows absolutely inside a scrolling frame; each row is 66 scaled units below the
     * previous one, starting at 8, so the third row's text starts at y = 140.
     */
    private void buildMessageListBody(Context context) {
        ScrollView scrollView = new ScrollView(context);
        FrameLayout list = new FrameLayout(context);
        scrollView.addView(list, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        final int savedScrollY = listScrollY;
        // The listener keeps listScrollY current, and the scroll is restored after layout by
        // posting, because scrollTo before layout has no content height to scroll into.
        AndroidUtilities.addOnScrollChangedListenerWhileAttached(scrollView, () -> listScrollY = scrollView.getScrollY());
        scrollView.post(() -> scrollView.scrollTo(0, savedScrollY));
        addView(content, scrollView, 310, 549, 32, 134);

        int y = 8;
        for (int i = 0; i < collectedMessages.size(); i++) {
            CollectedMessageRow row = collectedMessages.get(i);
            FrameLayout item = new FrameLayout(context);
            item.setClickable(true);
            // A tap opens source-message rows in their chat or viewer, one row type opens the
            // id-based detail with no edit hook, and others open createDetail with an edit hook
            // only when editing is allowed.
            item.setOnClickListener(v -> {
                if (row.isSourceMedia()) {
                    openCollectedMedia(context, row);
                    return;
                }
                if ("".equals(row.messageType)) {
                    GatCollectDetailActivity fragment = new GatCollectDetailActivity(row.collectionId, row.noteTitle, row.mediaUris, null);
                    fragment.setCurrentAccount(currentAccount);
                    presentFragment(fragment);
                    return;
                }
                Runnable onEdit = canCreateNote && row.canEdit ? () -> openNoteEditor(context, row) : null;
                GatCollectDetailActivity fragment = createDetail(row.collectionId, row.noteTitle, row.content,
                        row.mediaUris, row.imageCount, onEdit);
                fragment.setCurrentAccount(currentAccount);
                presentFragment(fragment);
            });
            // A long press opens the same share flow as the share button, including its canShare
            // check.
            item.setOnLongClickListener(v -> {
                openShareTargetPicker(context, row);
                return true;
            });
            addView(list, item, 298, 56, 0, y - 3);
            TextView title = text(context, row.title(), 13, 0xff111111, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            addView(list, title, 190, 20, 6, y);
            TextView content = text(context, row.displayContent(), 12, 0xff6f6f6f, false);
            content.setSingleLine(true);
            content.setEllipsize(TextUtils.TruncateAt.END);
            addView(list, content, 190, 18, 6, y + 24);
            TextView shareButton = text(context, H2725822d._se_v1("").intern(), 12, 0xffffffff, true);
            shareButton.setGravity(Gravity.CENTER);
            shareButton.setBackground(roundRect(0xff4ca3f3, 8));
            shareButton.setClickable(true);
            shareButton.setOnClickListener(v -> openShareTargetPicker(context, row));
            // The share button is shown only for shareable rows; delete is always shown and asks
            // for confirmation first.
            shareButton.setVisibility(row.canShare ? View.VISIBLE : View.GONE);
            addView(list, shareButton, 42, 25, 214, y + 12);
            TextView deleteButton = text(context, H2725822d._se_v1("").intern(), 12, 0xffffffff, true);
            deleteButton.setGravity(Gravity.CENTER);
            deleteButton.setBackground(roundRect(0xffe64a4a, 8));
            deleteButton.setClickable(true);
            deleteButton.setOnClickListener(v -> confirmDeleteCollectMessage(context, row));
            addView(list, deleteButton, 42, 25, 262, y + 12);
            View divider = new View(context);
            divider.setBackgroundColor(0x11000000);
            addView(list, divider, 300, 1, 6, y + 52);
            y += 8 + 58;
        }

        // The "more" row appears while a next cursor exists, and its text depends on whether a
        // page is loading; taps during a load are ignored.
        if (!TextUtils.isEmpty(nextOffset)) {
            TextView more = text(context, loadingMessages ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), 14, 0xff258ce3, false);
            more.setGravity(Gravity.CENTER);
            more.setOnClickListener(v -> {
                if (!loadingMessages) {
                    loadCollectMessages(context, nextOffset);
                }
            });
            addView(list, more, 298, 44, 0, y);
            y += 44;
        }
        // The frame's height is the final y in scaled dp; for example, 3 rows plus the "more" row
        // give 8 + 3 × 66 + 44 = 250.
        list.setMinimumHeight(toPixels(y));
    }

    private void coverMessageListArea(Context context) {
        View cover = new View(context);
        cover.setBackgroundColor(0xffffffff);
        // Slice pixel rectangle that hides the empty-state art behind the list.
        GatSliceStateRenderer.addViewPx(content, cover, 72, 392, 978, 1570);
    }

    /**
     * Fetches the row's source message by id, from the channel when the peer is a channel and
     * otherwise from the user's messages, then opens it in a chat, a sticker dialog or the photo
     * viewer; only one fetch runs at a time.
     */
    private void openCollectedMedia(Context context, CollectedMessageRow row) {
        if (loadingCollectedMedia) {
            return;
        }
        int account = currentAccount;
        int messageId = row.sourceMessageId();
        TLRPC.InputPeer inputPeer = sourcePeerForCollect(row);
        long dialogId = DialogObject.getPeerDialogId(inputPeer);
        // Without a positive message id or a known peer, nothing is requested.
        if (messageId <= 0 || dialogId == 0) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }

        TLObject request;
        if (inputPeer.channel_id != 0) {
            TLRPC.TL_channels_getMessages req = new TLRPC.TL_channels_getMessages();
            req.channel = getMessagesController().getInputChannel(inputPeer.channel_id);
            req.id.add(messageId);
            request = req;
        } else {
            TLRPC.TL_messages_getMessages req = new TLRPC.TL_messages_getMessages();
            req.id.add(messageId);
            request = req;
        }

        loadingCollectedMedia = true;
        Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        int reqId = getConnectionsManager().sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingCollectedMedia = false;
            // The reply is dropped when the fragment is finished, detached, or the account changed
            // while waiting, so no UI is shown for the wrong account.
            if (isFinished || getParentActivity() == null || currentAccount != account || UserConfig.selectedAccount != account) {
                return;
            }
            if (error == null && response instanceof TLRPC.messages_Messages) {
                TLRPC.messages_Messages messagesRes = (TLRPC.messages_Messages) response;
                getMessagesController().putUsers(messagesRes.users, false);
                getMessagesController().putChats(messagesRes.chats, false);
                for (TLRPC.Message message : messagesRes.messages) {
                    // Only the requested, non-empty message is used, and only if it belongs to the
                    // expected dialog and is not protected from forwarding.
                    if (message.id != messageId || message instanceof TLRPC.TL_messageEmpty) {
                        continue;
                    }
                    MessageObject object = new MessageObject(account, message, false, true);
                    if (object.getDialogId() != dialogId || message.noforwards) {
                        continue;
                    }
                    String mediaType = GatCollectMedia.type(object);
                    if (mediaType.isEmpty()) {
                        continue;
                    }
                    if (H2725822d._se_v1("").intern().equals(mediaType) || H2725822d._se_v1("").intern().equals(mediaType)) {
                        Bundle args = new Bundle();
                        // A positive dialog id is a user and is passed under the user key; a
                        // negative one is a chat, passed as its absolute id.
                        args.putLong(dialogId > 0 ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), Math.abs(dialogId));
                        args.putInt(H2725822d._se_v1("").intern(), messageId);
                        ChatActivity chatActivity = new ChatActivity(args);
                        chatActivity.setCurrentAccount(account);
                        presentFragment(chatActivity);
                        return;
                    }
                    if (object.isSticker() || object.isAnimatedSticker()) {
                        BackupImageView imageView = new BackupImageView(context);
                        imageView.setAspectFit(true);
                        imageView.getImageReceiver().setAllowStartAnimation(true);
                        imageView.setImage(ImageLocation.getForDocument(object.getDocument()),
                                H2725822d._se_v1("").intern(), (Drawable) null, object);
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(H2725822d._se_v1("").intern())
                                .setView(imageView, 240)
                                .setPositiveButton(H2725822d._se_v1("").intern(), null)
                                .create();
                        // The sticker image is cleared when the dialog closes so the animation
                        // stops.
                        showDialog(dialog, d -> imageView.getImageReceiver().clearImage());
                        return;
                    }
                    PhotoViewer.getInstance().setParentActivity(this);
                    if (PhotoViewer.getInstance().openPhoto(object, dialogId, 0, 0,
                            new PhotoViewer.EmptyPhotoViewerProvider(), true)) {
                        return;
                    }
                }
            }
            // Reached when no message could be shown; the toast differs between a server error and
            // an empty or unusable reply.
            Toast.makeText(context, error == null ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
        // Binding to the class guid cancels the request when this fragment is destroyed.
        getConnectionsManager().bindRequestToGuid(reqId, getClassGuid());
    }

    /**
     * Editor body: a scrolling column with the title, the note text, one removable label plus
     * preview per image, and an add-images button showing the current count; the inputs are filled
     * from the saved buffers because render recreates them.
     */
    private void buildNoteBody(Context context) {
        ScrollView scrollView = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The scroll height is capped at 555 scaled dp, so the editor never grows past the
                // panel even when the parent offers more.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        Math.min(MeasureSpec.getSize(heightMeasureSpec), toPixels(555)), MeasureSpec.EXACTLY));
            }
        };
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(0xffffffff);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT);
        params.setMargins(toPixels(28), toPixels(132), toPixels(28), toPixels(24));
        content.addView(scrollView, params);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(toPixels(10), toPixels(8), toPixels(10), toPixels(24));
        scrollView.addView(column, new FrameLayout.LayoutParams(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT));

        TextView titleLabel = text(context, H2725822d._se_v1("").intern(), 14, 0xff555555, true);
        column.addView(titleLabel, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        titleInput = new EditText(context);
        titleInput.setTextSize(18);
        titleInput.setTextColor(0xff000000);
        titleInput.setHint(H2725822d._se_v1("").intern());
        titleInput.setSingleLine(true);
        // Titles are capped at 80 characters and notes at 2048 below.
        titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        titleInput.setBackgroundColor(0x00000000);
        titleInput.setPadding(0, toPixels(10), 0, toPixels(20));
        titleInput.setText(savedTitle);
        column.addView(titleInput, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        noteInput = new EditText(context);
        noteInput.setTextSize(16);
        noteInput.setTextColor(0xff000000);
        noteInput.setHint(H2725822d._se_v1("").intern());
        noteInput.setGravity(Gravity.TOP | Gravity.START);
        noteInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        noteInput.setBackgroundColor(0x00000000);
        noteInput.setPadding(0, 0, 0, toPixels(16));
        noteInput.setMinLines(6);
        noteInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)});
        noteInput.setHintTextColor(0xff777777);
        titleInput.setHintTextColor(0xff777777);
        noteInput.setText(savedNote);
        column.addView(noteInput, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        for (int i = 0; i < savedMediaUris.size(); i++) {
            TextView label = text(context, H2725822d._se_v1("").intern() + (i + 1) + H2725822d._se_v1("").intern(), 13,
                    0xff4ca3f3, false);
            label.setPadding(0, toPixels(12), 0, toPixels(4));
            // The index is captured per label; removeNoteImage checks it again because the list
            // may have changed before the tap.
            final int index = i;
            label.setOnClickListener(v -> {
                if (!savingCollectNote) {
                    removeNoteImage(context, index);
                }
            });
            column.addView(label, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            GatCollectDetailActivity.addImage(column, savedMediaUris.get(i));
        }

        TextView imageButton = text(context, H2725822d._se_v1("").intern() + savedMediaUris.size() + H2725822d._se_v1("").intern(), 15, 0xffffffff, true);
        imageButton.setGravity(Gravity.CENTER);
        imageButton.setBackground(roundRect(0xff4ca3f3, 8));
        imageButton.setOnClickListener(v -> {
            if (!savingCollectNote) {
                openNoteImagePicker(context);
            }
        });
        LinearLayout.LayoutParams imageButtonParams = new LinearLayout.LayoutParams(
                LayoutHelper.MATCH_PARENT, toPixels(44));
        imageButtonParams.topMargin = toPixels(20);
        column.addView(imageButton, imageButtonParams);
    }

    /**
     * Copies the typed text first, because the picker's result re-renders the editor. API 33 and
     * later use one action with MediaStore's pick limit; older versions use another action with a
     * category, a multiple-selection extra and read or persistable grant flags.
     */
    private void openNoteImagePicker(Context context) {
        persistEditorText();
        String mimeType = H2725822d._se_v1("").intern();
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(H2725822d._se_v1("").intern());
            intent.setType(mimeType);
            intent.putExtra(H2725822d._se_v1("").intern(), MediaStore.getPickImagesMaxLimit());
        } else {
            intent = new Intent(H2725822d._se_v1("").intern());
            intent.setType(mimeType);
            intent.addCategory(H2725822d._se_v1("").intern());
            intent.putExtra(H2725822d._se_v1("").intern(), true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        try {
            startActivityForResult(intent, REQUEST_PICK_NOTE_IMAGES);
        } catch (Exception ignore) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collects URIs from the clip data and from getData, in that order and without duplicates,
     * because multi-select results use the clip data while single picks may only set data.
     */
    private ArrayList<Uri> selectedNoteImageUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        Uri uri = data.getData();
        if (uri != null && !uris.contains(uri)) {
            uris.add(uri);
        }
        return uris;
    }

    private void persistNoteImageAccess(Intent data, ArrayList<Uri> uris) {
        // Only the read flag from the result is kept, and read is requested even when the result
        // carries no flags.
        int flags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if (flags == 0) {
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        }
        for (Uri uri : uris) {
            try {
                ApplicationLoader.applicationContext.getContentResolver().takePersistableUriPermission(uri, flags);
            } catch (Exception ignore) {
            }
        }
    }

    private void persistEditorText() {
        if (titleInput != null) {
            savedTitle = titleInput.getText().toString();
        }
        if (noteInput != null) {
            savedNote = noteInput.getText().toString();
        }
    }

    /**
     * Copies the text before removing, so the re-render keeps what was typed; an out-of-range
     * index does nothing.
     */
    private void removeNoteImage(Context context, int index) {
        if (index < 0 || index >= savedMediaUris.size()) {
            return;
        }
        persistEditorText();
        savedMediaUris.remove(index);
        render(context);
    }

    /**
     * Opening is refused without permission (unless debug) and for rows that can't be edited; an
     * open save also blocks it. A new operation id is made, and the buffers are loaded from the
     * row or cleared for a new note.
     */
    private void openNoteEditor(Context context, CollectedMessageRow row) {
        if (!canCreateNote && !qaMatchPsd) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (row != null && !row.canEdit) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (savingCollectNote) {
            return;
        }
        saveOperationId = UUID.randomUUID().toString();
        editingRow = row;
        savedTitle = row == null ? "" : row.noteTitle;
        savedNote = row != null ? row.content : "";
        savedMediaUris.clear();
        if (row != null) {
            savedMediaUris.addAll(row.mediaUris);
        }
        noteMode = true;
        render(context);
    }

    /**
     * Checks run in order: permission, then an open save, then a non-empty trimmed title, then
     * non-empty text or at least one image. The inputs are locked, and the image list is copied so
     * later edits can't change what the background task encodes.
     */
    private void saveCurrentNote(Context context) {
        String cannotSaveTitle = H2725822d._se_v1("").intern();
        if (!canCreateNote) {
            showModal(cannotSaveTitle, H2725822d._se_v1("").intern());
            return;
        }
        if (savingCollectNote || noteInput == null) {
            return;
        }
        final String noteValue = noteInput.getText().toString().trim();
        final String titleValue = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(titleValue)) {
            showModal(cannotSaveTitle, H2725822d._se_v1("").intern());
            return;
        }
        if (TextUtils.isEmpty(noteValue) && savedMediaUris.isEmpty()) {
            showModal(cannotSaveTitle, H2725822d._se_v1("").intern());
            return;
        }
        savingCollectNote = true;
        noteInput.setEnabled(false);
        titleInput.setEnabled(false);
        final ArrayList<String> mediaSnapshot = new ArrayList<>(savedMediaUris);
        // images are compressed and encoded off the UI thread
        Utilities.globalQueue.postRunnable(() -> {
            final ArrayList<String> stableMedia = encodeNoteMedia(mediaSnapshot);
            AndroidUtilities.runOnUIThread(() -> {
                // Null means at least one image failed, so nothing is sent: the save is all or
                // nothing, and the inputs are unlocked.
                if (stableMedia == null) {
                    savingCollectNote = false;
                    noteInput.setEnabled(true);
                    titleInput.setEnabled(true);
                    showModal(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
                    return;
                }
                submitCurrentNote(context, titleValue, noteValue, stableMedia);
            });
        });
    }

    /**
     * Sends the note; the collection id and type are added only when editing, so the service can
     * update the entry instead of creating one. A payload build failure unlocks the inputs without
     * sending.
     */
    private void submitCurrentNote(Context context, String titleValue, String noteValue, ArrayList<String> stableMedia) {
        JSONObject payload = new JSONObject();
        try {
            if (editingRow != null) {
                payload.put(H2725822d._se_v1("").intern(), editingRow.collectionId);
                payload.put(H2725822d._se_v1("").intern(), editingRow.messageType);
            }
            payload.put(H2725822d._se_v1("").intern(), saveOperationId);
            payload.put(H2725822d._se_v1("").intern(), titleValue);
            payload.put(H2725822d._se_v1("").intern(), noteValue);
            payload.put(H2725822d._se_v1("").intern(), true);
            JSONArray mediaArray = new JSONArray();
            for (String media : stableMedia) {
                mediaArray.put(media);
            }
            payload.put(H2725822d._se_v1("").intern(), mediaArray);
        } catch (Exception ignore) {
            savingCollectNote = false;
            noteInput.setEnabled(true);
            titleInput.setEnabled(true);
            return;
        }
        requestCollect(H2725822d._se_v1("").intern(), payload, (ok, message, data) -> {
            savingCollectNote = false;
            noteInput.setEnabled(true);
            titleInput.setEnabled(true);
            if (ok) {
                CollectedMessageRow row = data == null ? null :
                        rowFromJson(data.optJSONObject(H2725822d._se_v1("").intern()));
                // The returned row takes the locally encoded media list, so the list shows the
                // images at once; without a returned row the edited row is patched in place.
                if (row != null) {
                    row.mediaUris.clear();
                    row.mediaUris.addAll(stableMedia);
                    row.imageCount = stableMedia.size();
                    prependOrReplaceCollectedMessage(row);
                } else if (editingRow != null) {
                    editingRow.noteTitle = titleValue;
                    editingRow.content = noteValue;
                    editingRow.mediaUris.clear();
                    editingRow.mediaUris.addAll(stableMedia);
                    editingRow.imageCount = stableMedia.size();
                }
                shareOperationId = null;
                listScrollY = 0;
                savedTitle = titleValue;
                savedNote = noteValue;
                noteMode = false;
                editingRow = null;
                savedMediaUris.clear();
                // Bumping the generation and clearing loadingMessages drops any list reply still
                // in flight and lets refreshCollectMessages start a fresh load after the
                // re-render.
                collectListGeneration++;
                loadingMessages = false;
                if (content != null) {
                    render(context);
                    refreshCollectMessages();
                }
                String savedMessage = H2725822d._se_v1("").intern();
                Toast.makeText(context, TextUtils.isEmpty(message) ? savedMessage : GatUserMessage.forDisplay(message, savedMessage), Toast.LENGTH_SHORT).show();
            } else {
                String saveErrorMessage = TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern());
                showModal(H2725822d._se_v1("").intern(), saveErrorMessage);
            }
        });
    }

    /**
     * Runs off the UI thread. Embedded images, and existing entries of the edited row with one of
     * two prefixes, are kept as they are; every other URI is compressed and stored as a prefixed
     * base64 string. Any failed image or exception makes the whole result null.
     */
    private ArrayList<String> encodeNoteMedia(ArrayList<String> sourceMedia) {
        ArrayList<String> result = new ArrayList<>();
        // editingRow is read once here, so a change to the field during encoding does not change
        // which entries are kept.
        CollectedMessageRow editing = editingRow;
        try {
            for (String media : sourceMedia) {
                if (TextUtils.isEmpty(media)) {
                    continue;
                }
                if (isEmbeddedNoteImage(media) ||
                        editing != null && editing.mediaUris.contains(media) &&
                                (media.startsWith(H2725822d._se_v1("").intern()) || media.startsWith(H2725822d._se_v1("").intern()))) {
                    result.add(media);
                    continue;
                }
                byte[] bytes = compressNoteImage(Uri.parse(media));
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                result.add(H2725822d._se_v1("").intern() + Base64.encodeToString(bytes, Base64.NO_WRAP));
            }
            return result;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * An entry counts as embedded when it has the expected prefix and contains a second marker, so
     * it is passed on without decoding.
     */
    private boolean isEmbeddedNoteImage(String media) {
        return media != null && media.startsWith(H2725822d._se_v1("").intern()) && media.contains(H2725822d._se_v1("").intern());
    }

    /**
     * Two decode passes: the first reads only the dimensions, the second decodes with the sample
     * size found from them, so a large photo is never decoded at full size.
     */
    private byte[] compressNoteImage(Uri sourceUri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = ApplicationLoader.applicationContext.getContentResolver().openInputStream(sourceUri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }

        // pick a power-of-two sample size so the decoded bitmap stays near the limit
        int maxSide = 1440;
        int sample = 1;
        // The sample doubles until both sides fit in 1440; a 4000×3000 image tries 1 (4000), 2
        // (2000) and stops at 4 (1000×750). A stream that isn't an image leaves the dimensions
        // unset, the sample at 1, and the second decode returns null.
        while (Math.max(bounds.outWidth / sample, bounds.outHeight / sample) > maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = Math.max(1, sample);

        Bitmap source;
        try (InputStream input = ApplicationLoader.applicationContext.getContentResolver().openInputStream(sourceUri)) {
            source = BitmapFactory.decodeStream(input, null, decode);
        }
        if (source == null) {
            return null;
        }

        int sourceMax = Math.max(source.getWidth(), source.getHeight());
        // A final exact resize caps the longest side at 1280; for example, a decoded 1440×1080
        // scales by 0.889 to 1280×960.
        if (sourceMax > 1280) {
            float scale = 1280f / sourceMax;
            Bitmap resized = Bitmap.createScaledBitmap(source,
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
            // createScaledBitmap can return the same bitmap, which must not be recycled while it
            // is still used.
            if (resized != source) {
                source.recycle();
                source = resized;
            }
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 78;
        source.compress(Bitmap.CompressFormat.JPEG, quality, output);
        // The JPEG quality drops by 10 from 78 while the output exceeds 700 KiB, down to 48 at
        // most (78, 68, 58, 48); after that the result is kept whatever its size.
        while (output.size() > 700 * 1024 && quality > 48) {
            quality -= 10;
            output.reset();
            source.compress(Bitmap.CompressFormat.JPEG, quality, output);
        }
        source.recycle();
        return output.toByteArray();
    }

    /**
     * Removes any matching row and puts this one first, marking the list as loaded so render shows
     * it even when the list was empty.
     */
    private void prependOrReplaceCollectedMessage(CollectedMessageRow row) {
        if (row == null) {
            return;
        }
        removeCollectedMessage(row);
        collectedMessages.add(0, row);
        messagesLoaded = true;
    }

    private void removeCollectedMessage(CollectedMessageRow row) {
        // Iterates backwards so removing an element doesn't skip the next one; every match is
        // removed, not just the first.
        for (int i = collectedMessages.size() - 1; i >= 0; i--) {
            if (collectedMessages.get(i).matches(row)) {
                collectedMessages.remove(i);
            }
        }
    }

    private void refreshCollectMessages() {
        // No reload in debug mode or before the view exists.
        if (content != null && !qaMatchPsd) {
            loadCollectMessages(content.getContext());
        }
    }

    /**
     * Asks for confirmation in a dialog and deletes only on the positive button; it does nothing
     * without an attached activity.
     */
    private void confirmDeleteCollectMessage(Context context, CollectedMessageRow row) {
        if (row == null || getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(H2725822d._se_v1("").intern());
        builder.setMessage(H2725822d._se_v1("").intern());
        builder.setNegativeButton(H2725822d._se_v1("").intern(), null);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), (dialog, which) -> deleteCollectMessage(context, row));
        showDialog(builder.create());
    }

    /**
     * Only one delete runs at a time. The payload names the row by collection id, chat id, message
     * id and type. On success the row is removed locally, the note buffer is cleared for a legacy
     * note, and the list is re-rendered and reloaded.
     */
    private void deleteCollectMessage(Context context, CollectedMessageRow row) {
        if (deletingCollectMessage || row == null) {
            return;
        }
        deletingCollectMessage = true;
        JSONObject payload = new JSONObject();
        try {
            payload.put(H2725822d._se_v1("").intern(), row.collectionId);
            payload.put(H2725822d._se_v1("").intern(), row.chatId);
            payload.put(H2725822d._se_v1("").intern(), row.messageId);
            payload.put(H2725822d._se_v1("").intern(), row.messageType);
        } catch (Exception ignore) {
            deletingCollectMessage = false;
            return;
        }
        requestCollect("", payload, (ok, message, data) -> {
            deletingCollectMessage = false;
            if (ok) {
                removeCollectedMessage(row);
                if (row.isLegacyNote()) {
                    savedNote = "";
                }
                String deletedMessage = H2725822d._se_v1("").intern();
                Toast.makeText(context, TextUtils.isEmpty(message) ? deletedMessage : GatUserMessage.forDisplay(message, deletedMessage), Toast.LENGTH_SHORT).show();
                if (content != null) {
                    render(context);
                    refreshCollectMessages();
                }
            } else {
                String deleteErrorMessage = TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern());
                showModal(H2725822d._se_v1("").intern(), deleteErrorMessage);
            }
        });
    }

    /**
     * Opens a single-select chat picker for the current account; the delegate takes the first
     * plain dialog and accepts it only if it is a contact user or a group, and returning false
     * keeps the picker open.
     */
    private void openShareTargetPicker(Context context, CollectedMessageRow row) {
        if (sharingCollectNote || row == null) {
            return;
        }
        if (!row.canShare) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean(H2725822d._se_v1("").intern(), true);
        args.putInt(H2725822d._se_v1("").intern(), 3);
        args.putInt(H2725822d._se_v1("").intern(), 1);
        args.putBoolean(H2725822d._se_v1("").intern(), false);
        args.putBoolean(H2725822d._se_v1("").intern(), true);
        args.putBoolean(H2725822d._se_v1("").intern(), true);
        args.putBoolean(H2725822d._se_v1("").intern(), true);
        DialogsActivity dialogsActivity = new DialogsActivity(args);
        dialogsActivity.setCurrentAccount(currentAccount);
        dialogsActivity.setDelegate(new DialogsActivity.DialogsActivityDelegate() {
            @Override
            public boolean didSelectDialogs(DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> selectedDialogs,
                                            CharSequence commentInput, boolean notify, boolean audioNotSupported,
                                            int flags, int frequency, TopicsFragment topicsFragment) {
                MessagesStorage.TopicKey selected = firstShareTarget(selectedDialogs);
                if (selected == null || !isFriendOrGroupTarget(selected.dialogId)) {
                    Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    return false;
                }
                shareCollectRow(context, fragment, row, selected.dialogId);
                return true;
            }
        });
        presentFragment(dialogsActivity);
    }

    /**
     * Two paths: source-media rows are forwarded from the original chat without the author; other
     * rows get share text from the service and send it as a new message. Only one share runs at a
     * time.
     */
    private void shareCollectRow(Context context, DialogsActivity dialogsActivity, CollectedMessageRow row,
                                 long targetDialogId) {
        if (!row.canShare) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sharingCollectNote) {
            return;
        }
        sharingCollectNote = true;
        int sourceMessageId = row.sourceMessageId();
        TLRPC.InputPeer fromInputPeer = row.isNote() ? null : sourcePeerForCollect(row);
        TLRPC.InputPeer targetInputPeer = MessagesController.getInstance(currentAccount).getInputPeer(targetDialogId);
        boolean sourceMessageForward = row.isSourceMedia();
        if (sourceMessageForward) {
            // Forwarding needs a positive source id and resolvable source and target peers;
            // otherwise the flag is released and nothing is sent.
            if (sourceMessageId <= 0 || DialogObject.getPeerDialogId(fromInputPeer) == 0 ||
                    DialogObject.getPeerDialogId(targetInputPeer) == 0) {
                sharingCollectNote = false;
                Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
                return;
            }
            TLRPC.TL_messages_forwardMessages req = new TLRPC.TL_messages_forwardMessages();
            req.drop_author = true;
            req.from_peer = fromInputPeer;
            req.to_peer = targetInputPeer;
            req.id.add(sourceMessageId);
            // The random id is the connection's current time in milliseconds, so each forward gets
            // a fresh value.
            req.random_id.add(ConnectionsManager.getInstance(currentAccount).getCurrentTimeMillis());
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
                AndroidUtilities.runOnUIThread(() -> {
                    sharingCollectNote = false;
                    if (error != null) {
                        Toast.makeText(context, TextUtils.isEmpty(error.text) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(error.text, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (response instanceof TLRPC.Updates) {
                        MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) response, false);
                    }
                    dialogsActivity.finishFragment();
                    Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                });
            }, ConnectionsManager.RequestFlagFailOnServerErrors);
            return;
        }
        // A non-forward share needs text or at least one image.
        if (TextUtils.isEmpty(row.content) && row.mediaUris.isEmpty() && row.imageCount == 0) {
            sharingCollectNote = false;
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            return;
        }
        // reuse the operation id while retrying the same collection
        if (shareOperationId == null || shareCollectionId != row.collectionId) {
            shareOperationId = UUID.randomUUID().toString();
            shareCollectionId = row.collectionId;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put(H2725822d._se_v1("").intern(), row.collectionId);
            payload.put("", shareOperationId);
        } catch (Exception ignore) {
            sharingCollectNote = false;
            return;
        }
        // On success the returned text is sent to the chosen dialog, the operation id is cleared
        // so the next share starts fresh, and the picker closes; a missing text shows the server
        // message or a fallback.
        requestCollect("", payload, (ok, message, data) -> {
            sharingCollectNote = false;
            String shareText = ok ? GatCollectShare.message(data) : null;
            if (shareText == null) {
                Toast.makeText(context, TextUtils.isEmpty(message) ? H2725822d._se_v1("").intern() : GatUserMessage.forDisplay(message, H2725822d._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                return;
            }
            SendMessagesHelper.getInstance(currentAccount).sendMessage(
                    SendMessagesHelper.SendMessageParams.of(shareText, targetDialogId));
            shareOperationId = null;
            dialogsActivity.finishFragment();
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Returns the first entry with a non-zero dialog id that is not a forum topic; later
     * selections are ignored.
     */
    private MessagesStorage.TopicKey firstShareTarget(ArrayList<MessagesStorage.TopicKey> dialogs) {
        if (dialogs == null) {
            return null;
        }
        for (MessagesStorage.TopicKey key : dialogs) {
            if (key != null && key.dialogId != 0 && key.topicId == 0) {
                return key;
            }
        }
        return null;
    }

    /**
     * A user must be someone else, not a bot, and a contact or mutual contact; a chat must not be
     * a broadcast channel, so basic groups and supergroups pass. Any other dialog id is rejected.
     */
    private boolean isFriendOrGroupTarget(long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(dialogId);
            return user != null && !user.self && !user.bot && (user.contact || user.mutual_contact);
        }
        if (DialogObject.isChatDialog(dialogId)) {
            TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
            return chat != null && !ChatObject.isChannelAndNotMegaGroup(chat);
        }
        return false;
    }

    /**
     * Prefixed chat ids map to the negative chat dialog id; otherwise the row's target user is
     * used, then a bare chat id as a chat, and null when none is known.
     */
    private TLRPC.InputPeer sourcePeerForCollect(CollectedMessageRow row) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        long chatId = row.sourceChatId();
        if (chatId > 0 && row.chatId != null && (
                row.chatId.startsWith(H2725822d._se_v1("").intern()) ||
                        row.chatId.startsWith(H2725822d._se_v1("").intern()) ||
                        row.chatId.startsWith(H2725822d._se_v1("").intern()) ||
                        row.chatId.startsWith(H2725822d._se_v1("").intern()))) {
            return controller.getInputPeer(-chatId);
        }
        if (row.targetUserId > 0) {
            return controller.getInputPeer(row.targetUserId);
        }
        return chatId > 0 ? controller.getInputPeer(-chatId) : null;
    }

    private void addView(FrameLayout parent, View child, int width, int height, int left, int top) {
        // Positions are in design dp from the top-left, scaled by scaleDp.
        parent.addView(child, LayoutHelper.createFrame(scaleDp(width), scaleDp(height), Gravity.LEFT | Gravity.TOP,
                scaleDp(left), scaleDp(top), 0, 0));
    }

    /**
     * The corner radius is a design dp value, so it scales with the screen like everything else.
     */
    private GradientDrawable roundRect(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(toPixels(radiusDp));
        return drawable;
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height, int left, int top,
                               ImageView.ScaleType scaleType) {
        ImageView imageView = cutImage(context, resId, scaleType);
        addView(parent, imageView, width, height, left, top);
        return imageView;
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(scaleType);
        return imageView;
    }

    /**
     * The text size is in design dp scaled by scaleFactor, so 13 becomes 12.48dp on a 360dp
     * screen; font padding is removed so text sits exactly at its laid-out top.
     */
    private TextView text(Context context, String value, int sizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFloat(sizeDp));
        textView.setTextColor(color);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return textView;
    }

    private int toPixels(int dp) {
        // Scales design dp first, then turns the result into device pixels.
        return AndroidUtilities.dp(scaleDp(dp));
    }

    private int scaleDp(int dp) {
        // Negative values pass through unscaled, so layout constants such as MATCH_PARENT (-1) and
        // WRAP_CONTENT (-2) keep their meaning.
        if (dp < 0) {
            return dp;
        }
        return Math.round(dp * scaleFactor);
    }

    private float scaleFloat(float dp) {
        return dp * scaleFactor;
    }

    private void showModal(String title, String message) {
        // Does nothing once the fragment has no activity, so late callbacks can call it without a
        // check.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(H2725822d._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    /**
     * The single entry point for service calls used by every list, note, delete and share action
     * here.
     */
    void requestCollect(String action, JSONObject data, GatProtocolRepository.BizRawCallback callback) {
        GatNativeChat.request(this, action, data, callback);
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }
}
