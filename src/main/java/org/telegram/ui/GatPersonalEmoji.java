/*
 * Runs the personal emoji panel of a chat screen: a four-column grid whose first tile starts an
 * import and whose other tiles send or manage items of the current account's library. The library
 * is fetched with GatNativeChat.request, parsed into Item objects on Utilities.globalQueue, and
 * applied on the UI thread only if CatalogState still accepts that load attempt; libraryGeneration
 * and a per-cell binding counter drop image loads for items that were replaced. An import goes
 * from the system picker, through a copy into a cache temp file and MIME detection, then an
 * optional PhotoViewer edit or video conversion, a preview dialog, a file upload and a
 * messages.uploadMedia request, and ends by saving or sending the resulting document. The busy
 * flag lets one such operation run at a time, and live() is checked in the callbacks so work stops
 * after destroy(), once the activity is gone, or when the account reports a different user.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.VideoEditedInfo;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFileDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieDrawable;

public final class GatPersonalEmoji implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Request code given to startActivityForResult; onActivityResult returns false for any other
     * code so the caller can route it elsewhere.
     */
    private static final int PICK = 6481;

    private final ChatActivity chat;
    /**
     * Account index taken once from the chat; every FileLoader, NotificationCenter,
     * SendMessagesHelper and UserConfig lookup here uses it.
     */
    private final int account;
    /**
     * Bound to the user id seen at construction; if the account later reports another id, owns()
     * fails, live() turns false and the panel stops acting.
     */
    private final CatalogState catalog;
    /**
     * Cache files made by temp() plus edited images written by PhotoViewer; destroy() deletes
     * them, except the file of an upload still in flight.
     */
    private final ArrayList<File> temporary = new ArrayList<>();
    /**
     * Library content in server order; grid position p shows items.get(p - 1) because position 0
     * is the add tile.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private LinearLayout panel;
    private GridView grid;
    private BaseAdapter adapter;
    private TextView hint;
    /**
     * Non-null after a failed load; renderLibrary shows it ahead of any other status, and tapping
     * the hint then retries with a forced load.
     */
    private String loadError;
    /**
     * Set while an import, conversion, upload or library change is in flight; most entry points
     * return early while it is true, so only one runs at a time.
     */
    private boolean busy;
    private boolean destroyed;
    /**
     * Incremented each time items is replaced or cleared; cells keep the value they were bound
     * with, and async image results from an older value are discarded.
     */
    private long libraryGeneration;
    private PopupWindow itemMenu;
    /**
     * Conversion job whose notifications are matched by object identity against args[0].
     */
    private MessageObject converting;
    /**
     * Upload state, valid from prepareUpload until the upload notification: the path is matched
     * against notification args, and the MIME type, attributes and callback build and finish the
     * uploadMedia request.
     */
    private File uploading;
    private String uploadMime;
    private ArrayList<TLRPC.DocumentAttribute> uploadAttributes;
    private Consumer<TLRPC.TL_document> uploadDone;

    GatPersonalEmoji(ChatActivity chat) {
        this.chat = chat;
        account = chat.getCurrentAccount();
        catalog = new CatalogState(UserConfig.getInstance(account).getClientUserId());
    }

    /**
     * Builds the hint row and the grid and must run before any status is visible, since
     * renderLibrary returns while panel is null. The adapter reports items.size() + 1 rows with
     * two view types, so the list never recycles an add tile as an item tile or the reverse.
     */
    public View createPanel(Context context) {
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Theme.getColor(Theme.key_chat_emojiPanelBackground));
        hint = label(context, "", 12);
        // The hint only acts as a retry button while an error is shown; in other states tapping it
        // does nothing.
        hint.setOnClickListener(v -> {
            if (loadError != null) {
                refresh(true);
            }
        });
        panel.addView(hint, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 28));

        grid = new GridView(context);
        grid.setNumColumns(4);
        grid.setClipToPadding(false);
        grid.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position == 0 ? null : items.get(position - 1);
            }

            @Override
            public long getItemId(int position) {
                return position == 0 ? 0L : items.get(position - 1).id;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 0 : 1;
            }

            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                // Position 0 is the "add" tile, the rest are library items.
                boolean add = position == 0;
                // cell.add is final, so a recycled cell is reused only when it is the same kind;
                // otherwise a new cell is built.
                EmojiCell cell = convertView instanceof EmojiCell && ((EmojiCell) convertView).add == add
                        ? (EmojiCell) convertView : new EmojiCell(context, add);
                if (!add) {
                    bindCell(cell, items.get(position - 1), position);
                }
                return cell;
            }
        };
        grid.setAdapter(adapter);
        // The position <= items.size() test drops clicks for rows that vanished when items shrank
        // before the click arrived.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                chooseSource();
            } else if (position <= items.size()) {
                sendItem(items.get(position - 1));
            }
        });
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position > 0 && position <= items.size()) {
                showItemMenu(view, items.get(position - 1));
            }
            // Long presses are always consumed, including on the add tile, so no click follows
            // them.
            return true;
        });
        // Width -1 is MATCH_PARENT; height 0 with weight 1 lets the grid fill everything below the
        // 28 dp hint.
        panel.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1f));
        renderLibrary();
        return panel;
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * Loads the library unless the catalog refuses. If the account user changed, the catalog is
     * destroyed for good and the grid emptied. begin returns 0 while a load or mutation runs, or
     * when a non-forced call comes within TTL_MS of the last success (10 s after a load, a plain
     * refresh() only re-renders). Otherwise it hands out an attempt number that each later stage
     * checks again.
     */
    private void refresh(boolean force) {
        long currentOwner = owner();
        if (!catalog.owns(currentOwner)) {
            items.clear();
            libraryGeneration++;
            catalog.destroy();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (hint != null) {
                hint.setText(StringDecoder.decode("").intern());
                hint.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (!live()) {
            return;
        }
        // The attempt is the catalog's incremented generation, e.g. 3 becomes 4; a mutation,
        // destroy or newer begin changes generation and makes this attempt stale.
        int attempt = catalog.begin(currentOwner, SystemClock.elapsedRealtime(), force);
        if (attempt == 0) {
            renderLibrary();
            return;
        }
        loadError = null;
        renderLibrary();
        GatNativeChat.request(chat, "", null, (ok, reason, response) -> {
            // A response that arrives after the attempt went stale is dropped, so an older load
            // can't overwrite newer data.
            if (!live() || !catalog.current(currentOwner, attempt)) {
                return;
            }
            if (!ok || response == null) {
                catalog.finish(currentOwner, attempt, SystemClock.elapsedRealtime(), false);
                // Any non-null value marks the failure, so renderLibrary keeps the hint visible
                // and tap-to-retry enabled.
                loadError = "";
                renderLibrary();
                return;
            }
            JSONArray array = response.optJSONArray("");
            // Item construction decodes base64 and deserializes TL documents, so parsing runs on
            // the global queue rather than the UI thread.
            Utilities.globalQueue.postRunnable(() -> {
                ArrayList<Item> parsed = new ArrayList<>();
                // A missing array is parsed as an empty list and applied as a successful, empty
                // library.
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject object = array.optJSONObject(index);
                        if (object != null) {
                            parsed.add(new Item(object));
                        }
                    }
                }
                AndroidUtilities.runOnUIThread(() -> {
                    // finish repeats the staleness check, because a mutation or destroy may have
                    // happened while parsing, and on success records the time used by fresh().
                    if (!live() || !catalog.finish(currentOwner, attempt, SystemClock.elapsedRealtime(), true)) {
                        return;
                    }
                    // Only rebuild the grid when the library content actually changed.
                    boolean changed = items.size() != parsed.size();
                    // Comparison is by position, so a reordered library counts as changed; when
                    // nothing changed, the old Item instances stay, and bindCell can skip cells
                    // through cell.bound == item.
                    for (int index = 0; !changed && index < items.size(); index++) {
                        changed = !items.get(index).sameContent(parsed.get(index));
                    }
                    if (changed) {
                        items.clear();
                        items.addAll(parsed);
                        libraryGeneration++;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    renderLibrary();
                });
            });
        });
    }

    /**
     * Hint text priority is the load error first, then the loading text, then the empty-library
     * text; with none of them the hint is hidden. The item menu is dismissed first because its
     * item may no longer be in the list.
     */
    private void renderLibrary() {
        if (!live() || panel == null) {
            return;
        }
        dismissItemMenu();
        String text = loadError;
        if (text == null) {
            text = catalog.loading() ? StringDecoder.decode("").intern()
                    : (items.isEmpty() ? StringDecoder.decode("").intern() : null);
        }
        hint.setText(text == null ? "" : text);
        hint.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Skips work when the cell already shows this exact Item from the current generation.
     * Otherwise it starts a new binding: documents are handed to the image loader at once, and
     * legacy items are written to a file on the global queue and then shown on the UI thread.
     */
    private void bindCell(EmojiCell cell, Item item, int position) {
        cell.setContentDescription(StringDecoder.decode("").intern() + position);
        if (cell.bound == item && cell.generation == libraryGeneration && cell.imageBound) {
            return;
        }
        cell.bound = item;
        cell.generation = libraryGeneration;
        cell.imageBound = false;
        // Per-cell token; only the async result that carries the cell's latest token is applied,
        // so fast scrolling can't put an earlier item's image on a reused cell.
        long itemId = ++cell.binding;
        long expectedGeneration = libraryGeneration;
        GridView expectedGrid = grid;
        // Clears the previous image so a recycled cell shows nothing, not the old item, while the
        // new one loads.
        cell.image.setImageDrawable(null);
        if (item.document != null) {
            bindDocument(cell.image, item.document);
            // For documents the ImageReceiver does its own loading, so the cell counts as bound
            // right away.
            cell.imageBound = true;
            return;
        }
        Utilities.globalQueue.postRunnable(() -> {
            File file = GatChatActivity.materializeChatEmoji(item.legacy);
            AndroidUtilities.runOnUIThread(() -> {
                // Drop the result if the cell was recycled or the panel rebuilt meanwhile.
                if (!live() || grid != expectedGrid || grid.getParent() != panel
                        || cell.getParent() != expectedGrid
                        || cell.bound != item || cell.binding != itemId
                        || libraryGeneration != expectedGeneration || file == null) {
                    return;
                }
                // imageBound becomes true only here for legacy items, so a load that yielded no
                // file is tried again on the next getView.
                bindLocal(cell.image, file, item.legacy.mimeType);
                cell.imageBound = true;
            });
        });
    }

    /**
     * Lets the receiver animate and passes the document as the parent object for the loader.
     */
    private void bindDocument(BackupImageView image, TLRPC.Document document) {
        image.getImageReceiver().setAllowStartAnimation(true);
        image.setImage(ImageLocation.getForDocument(document), StringDecoder.decode("").intern(),
                (Drawable) null, (Object) document);
    }

    /**
     * Picks a drawable from the MIME type: the type tested first is played as a Lottie animation
     * built from the gunzipped file at 220 dp square, other animated types use
     * AnimatedFileDrawable, and anything else is loaded as a static image path. Any exception ends
     * in a toast and leaves the view empty.
     */
    private void bindLocal(BackupImageView image, File file, String mime) {
        try {
            if (StringDecoder.decode("").intern().equals(mime)) {
                RLottieDrawable drawable = new RLottieDrawable(file,
                        ImageLoader.decompressGzip(file), AndroidUtilities.dp(220), AndroidUtilities.dp(220), null, false, null, 0);
                image.setImageDrawable(drawable);
                // setAutoRepeat(1) makes the Lottie animation loop.
                drawable.setAutoRepeat(1);
                drawable.start();
            } else if (GatEmojiMedia.animated(mime)) {
                AnimatedFileDrawable drawable = new AnimatedFileDrawable(file,
                        true, 0L, 0, null, null, null, 0L, account, true, null);
                image.setImageDrawable(drawable);
                drawable.start();
            } else {
                image.setImage(file.getAbsolutePath(), StringDecoder.decode("").intern(), null);
            }
        } catch (Exception ignored) {
            toast(StringDecoder.decode("").intern());
        }
    }

    private TextView label(Context context, String text, int size) {
        TextView text1 = new TextView(context);
        text1.setText(text);
        text1.setTextSize(size);
        text1.setTextColor(0xff666666);
        text1.setGravity(Gravity.CENTER);
        return text1;
    }

    /**
     * Opens a popup over a long-pressed item with a large preview and two actions: the first moves
     * the item to the front of the library, the second removes it (see updateItem). Not offered
     * while busy or loading, since both states are about to change or replace items.
     */
    private void showItemMenu(View anchor, Item item) {
        if (!live() || busy || catalog.loading()) {
            return;
        }
        dismissItemMenu();
        Context context = anchor.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable contentBackground = new GradientDrawable();
        contentBackground.setColor(Theme.getColor(Theme.key_dialogBackground));
        contentBackground.setCornerRadius(AndroidUtilities.dp(10));
        content.setBackground(contentBackground);
        content.setClipToOutline(true);

        BackupImageView image = new BackupImageView(context);
        image.setAspectFit(true);
        content.addView(image, LayoutHelper.createLinear(-1, 168, 12f, 12f, 12f, 12f));
        View divider = new View(context);
        divider.setBackgroundColor(Theme.getColor(Theme.key_divider));
        content.addView(divider, new LinearLayout.LayoutParams(-1, AndroidUtilities.dp(1)));
        LinearLayout actions = new LinearLayout(context);
        content.addView(actions, LayoutHelper.createLinear(-1, 48));

        PopupWindow popup = new PopupWindow(content, AndroidUtilities.dp(200),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(AndroidUtilities.dp(8));
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // Frees the preview image, and clears itemMenu only if this popup is still the current
        // one, since a newer popup may already have replaced it.
        popup.setOnDismissListener(() -> {
            image.getImageReceiver().clearImage();
            if (itemMenu == popup) {
                itemMenu = null;
            }
        });
        for (int index = 0; index < 2; index++) {
            boolean setCover = index == 0;
            TextView action = label(context, setCover
                    ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(), 15);
            action.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
            action.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 2));
            action.setOnClickListener(view -> {
                // The popup is closed before the request starts, so renderLibrary and later menus
                // don't meet a stale popup.
                popup.dismiss();
                updateItem(item, setCover);
            });
            actions.addView(action, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        // Assigned before the async preview starts, because that callback applies its file only
        // while itemMenu is still this popup.
        itemMenu = popup;
        if (item.document != null) {
            bindDocument(image, item.document);
        } else {
            Utilities.globalQueue.postRunnable(() -> {
                File file = GatChatActivity.materializeChatEmoji(item.legacy);
                AndroidUtilities.runOnUIThread(() -> {
                    if (live() && itemMenu == popup && file != null) {
                        bindLocal(image, file, item.legacy.mimeType);
                    }
                });
            });
        }
        // Center the popup above the anchor, clamped to the visible frame.
        Rect visible = new Rect();
        anchor.getWindowVisibleDisplayFrame(visible);
        // Width is 200 dp, narrowed to the visible width minus 16 dp on small windows; measuring
        // at that width gives the height used to place the popup above the anchor.
        int width = Math.min(AndroidUtilities.dp(200), visible.width() - AndroidUtilities.dp(16));
        popup.setWidth(width);
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Centred on the anchor, then clamped 8 dp inside the visible frame. In pixels, ignoring
        // the margins: anchor at x = 300, 84 wide, popup 200 wide gives 300 + (84 - 200) / 2 =
        // 242.
        int x = location[0] + (anchor.getWidth() - width) / 2;
        x = Math.max(visible.left + AndroidUtilities.dp(8), Math.min(x, visible.right - width - AndroidUtilities.dp(8)));
        // Sits 6 dp above the anchor, but never above the top of the visible frame.
        int y = Math.max(visible.top, location[1] - content.getMeasuredHeight() - AndroidUtilities.dp(6));
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
    }

    /**
     * Only dismisses; the popup's dismiss listener then clears itemMenu.
     */
    void dismissItemMenu() {
        if (itemMenu != null) {
            itemMenu.dismiss();
        }
    }

    /**
     * Sends the move-to-front or remove request with the item id. startMutation discards any load
     * in flight and blocks new ones until the callback calls endMutation. On success the change is
     * applied locally at once; whatever the result, a forced refresh then reloads the list from
     * the server.
     */
    private void updateItem(Item item, boolean setCover) {
        if (!live() || busy || qa()) {
            return;
        }
        busy = true;
        catalog.startMutation();
        loadError = null;
        JSONObject value = new JSONObject();
        put(value, StringDecoder.decode("").intern(), item.id);
        String root = setCover ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern();
        GatNativeChat.request(chat, root, value, (ok, reason, response) -> {
            busy = false;
            // endMutation also resets loaded, so the forced refresh below is never skipped as
            // fresh.
            catalog.endMutation();
            if (!live()) {
                return;
            }
            if (!ok) {
                toast(TextUtils.isEmpty(reason) ? (setCover
                        ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern())
                        : reason);
            } else {
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).id == item.id) {
                        // Moving the first item to the front changes nothing, so the list and
                        // generation are left alone.
                        if (!setCover || index != 0) {
                            Item removed = items.remove(index);
                            if (setCover) {
                                items.add(0, removed);
                            }
                            libraryGeneration++;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                }
            }
            refresh(true);
        });
    }

    /**
     * Offers one source in a dialog; picking it starts an activity for result under PICK with a
     * type, a category and a four-value string extra, and a missing handler ends in a toast rather
     * than a crash.
     */
    public void chooseSource() {
        if (!live() || busy) {
            return;
        }
        chat.showDialog(new AlertDialog.Builder(chat.getParentActivity())
                .setTitle(StringDecoder.decode("").intern())
                .setItems(new CharSequence[]{
                        StringDecoder.decode("").intern()
                }, (dialog, which) -> {
                    Intent intent = new Intent(StringDecoder.decode("").intern())
                            .setType(StringDecoder.decode("").intern())
                            .addCategory(StringDecoder.decode("").intern())
                            .putExtra(StringDecoder.decode("").intern(),
                                    new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern()});
                    try {
                        chat.startActivityForResult(intent, PICK);
                    } catch (Exception e) {
                        toast(StringDecoder.decode("").intern());
                    }
                })
                .setNegativeButton(StringDecoder.decode("").intern(), null)
                .create());
    }

    /**
     * Takes the picker result: it returns true for every PICK result, even a cancelled one, to
     * mark it handled. The chosen Uri is copied into a cache temp file on the global queue, then
     * importFile runs on the UI thread; busy covers the copy.
     */
    public boolean onActivityResult(int request, int result, Intent data) {
        if (request != PICK) return false;
        if (result != Activity.RESULT_OK || !live()) {
            return true;
        }
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            toast(StringDecoder.decode("").intern());
            return true;
        }
        busy = true;
        try {
            File target = temp(StringDecoder.decode("").intern());
            // Captured on the UI thread before posting, so the background copy uses the activity
            // that was present when the result came in.
            Context context = chat.getParentActivity();
            Utilities.globalQueue.postRunnable(() -> {
                String error = null;
                try (InputStream input = context.getContentResolver().openInputStream(uri);
                     FileOutputStream output = new FileOutputStream(target)) {
                    if (input == null) {
                        throw new Exception(StringDecoder.decode("").intern());
                    }
                    // Copies in 32 KB chunks; the limit is 20 * 1024 * 1024 = 20,971,520 bytes,
                    // and the chunk that would pass it is not written. The partial target stays in
                    // temporary until destroy().
                    byte[] buffer = new byte[32 * 1024];
                    long total = 0L;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // Refuse picked files larger than 20 MB.
                        if (total > 20 * 1024 * 1024L) {
                            throw new Exception(StringDecoder.decode("").intern());
                        }
                        output.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    error = e.getMessage();
                }
                String finalError = error;
                AndroidUtilities.runOnUIThread(() -> {
                    // busy is released here; importFile sets it again for MIME detection.
                    busy = false;
                    if (!live()) {
                        return;
                    }
                    if (finalError != null) {
                        toast(finalError);
                    } else {
                        importFile(target);
                    }
                });
            });
        } catch (Exception e) {
            busy = false;
            toast(StringDecoder.decode("").intern());
        }
        return true;
    }

    /**
     * Detects the MIME type on the global queue. Animated types other than the one compared here
     * go straight to the preview; everything else, static images included, opens the editor first.
     */
    private void importFile(File file) {
        busy = true;
        Utilities.globalQueue.postRunnable(() -> {
            String mime = null;
            String error = null;
            try {
                mime = GatEmojiMedia.mime(file);
            } catch (Exception e) {
                error = e.getMessage();
            }
            String finalMime = mime;
            String finalError = error;
            AndroidUtilities.runOnUIThread(() -> {
                busy = false;
                if (!live()) {
                    return;
                }
                if (finalError != null) {
                    toast(finalError);
                } else if (GatEmojiMedia.animated(finalMime)
                        && !StringDecoder.decode("").intern().equals(finalMime)) {
                    preview(file, finalMime, false);
                } else {
                    edit(file, finalMime);
                }
            });
        });
    }

    /**
     * Opens PhotoViewer on a single entry; the video flag comes from a MIME prefix. When the user
     * confirms, videos go to convert with the edit info, and images go to the preview, using the
     * edited file if the editor wrote one.
     */
    private void edit(File file, String mime) {
        boolean video = mime.startsWith(StringDecoder.decode("").intern());
        MediaController.PhotoEntry entry = new MediaController.PhotoEntry(0, 0, 0, file.getAbsolutePath(), 0, video, 0, 0, file.length());
        ArrayList<Object> selected = new ArrayList<>();
        selected.add(entry);
        PhotoViewer.getInstance().setParentActivity(chat, chat.getResourceProvider());
        PhotoViewer.getInstance().openPhotoForSelect(selected, 0, 2, false,
                new PhotoViewer.EmptyPhotoViewerProvider() {
                    @Override
                    public boolean allowCaption() {
                        return false;
                    }

                    @Override
                    public boolean allowSendingSubmenu() {
                        return false;
                    }

                    @Override
                    public boolean canEdit(int index) {
                        return true;
                    }

                    @Override
                    public void sendButtonPressed(int index, VideoEditedInfo info, boolean notify, int scheduleDate, int ttl, boolean done) {
                                if (!live()) {
                                    return;
                                }
                                // Runs 300 ms later on the UI thread and checks live() again,
                                // since the chat may have closed in between.
                                AndroidUtilities.runOnUIThread(() -> {
                                    if (!live()) {
                                        return;
                                    }
                                    if (video) {
                                        convert(file, info);
                                    } else {
                                        // An edited image path set on the entry replaces the
                                        // source, and is added to temporary so destroy() deletes
                                        // it.
                                        File output = TextUtils.isEmpty(entry.imagePath) ? file : new File(entry.imagePath);
                                        if (output != file) {
                                            temporary.add(output);
                                        }
                                        preview(output, mime, false);
                                    }
                                }, 300);
                    }
                }, chat);
        toast(video ? StringDecoder.decode("").intern()
                : StringDecoder.decode("").intern());
    }

    /**
     * Converts an edited video into a short, muted clip on the account's MediaController and waits
     * for its notifications. It needs info and no running operation. The trimmed length must be
     * above 0 and at most 10,100,000 in the info's time units: start 0 and end 12,000,000 is
     * refused and the editor reopens.
     */
    private void convert(File file, VideoEditedInfo info) {
        if (busy || info == null) {
            toast("");
            return;
        }
        long start = Math.max(0L, info.startTime);
        // An endTime of 0 or less means no end trim, so the full originalDuration is used.
        long end = info.endTime > 0 ? info.endTime : info.originalDuration;
        if (end - start <= 0 || end - start > 10_100_000L) {
            toast("");
            edit(file, "");
            return;
        }
        try {
            File target = temp(StringDecoder.decode("").intern());
            info.originalPath = file.getAbsolutePath();
            info.muted = true;
            info.bitrate = 700_000;
            info.framerate = 30;
            // Scale the longer side down to at most 512 px, keeping even dimensions.
            float scale = Math.min(1f, 512f / Math.max(info.resultWidth, info.resultHeight));
            info.resultWidth = Math.max(2, Math.round(info.resultWidth * scale) / 2 * 2);
            info.resultHeight = Math.max(2, Math.round(info.resultHeight * scale) / 2 * 2);
            // A placeholder message whose attachPath names the output file; its MessageObject is
            // the identity the conversion notifications carry.
            TLRPC.TL_message message = new TLRPC.TL_message();
            message.id = 0;
            message.attachPath = target.getAbsolutePath();
            message.message = "";
            converting = new MessageObject(account, message, false, false);
            converting.videoEditedInfo = info;
            busy = true;
            // Observers are registered before scheduling, so no early notification is missed.
            observe(true);
            toast("");
            MediaController.getInstance().scheduleVideoConvert(converting, false, false, true);
        } catch (Exception e) {
            busy = false;
            toast("");
        }
    }

    private BackupImageView previewImage() {
        BackupImageView image = new BackupImageView(chat.getParentActivity());
        image.setAspectFit(true);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(240)));
        return image;
    }

    /**
     * Shows the file in a dialog; the positive button uploads it and then either sends it or saves
     * it to the library, depending on sendAfterUpload. The preview image is freed when the dialog
     * closes.
     */
    private void preview(File file, String mime, boolean sendAfterUpload) {
        if (!live()) {
            return;
        }
        BackupImageView image = previewImage();
        bindLocal(image, file, mime);
        AlertDialog dialog = new AlertDialog.Builder(chat.getParentActivity())
                .setTitle(StringDecoder.decode("").intern())
                .setView(image, 240)
                .setPositiveButton(sendAfterUpload ? StringDecoder.decode("").intern() : StringDecoder.decode("").intern(),
                        (dialog1, which) -> prepareUpload(file, mime, sendAfterUpload ? this::send : this::saveDocument))
                .setNegativeButton(StringDecoder.decode("").intern(), null)
                .create();
        chat.showDialog(dialog, dialog1 -> image.getImageReceiver().clearImage());
    }

    /**
     * Gets a file ready and uploads it, then calls done with the resulting document. Animated MIME
     * types upload as they are; other files are first turned into a new temp file by
     * GatEmojiMedia.staticSticker, which also changes the MIME type. Attributes are computed on
     * the global queue. busy stays set through the upload and is cleared in
     * didReceivedNotification or by an error here.
     */
    private void prepareUpload(File source, String mime, Consumer<TLRPC.TL_document> done) {
        if (busy || !live() || qa()) {
            return;
        }
        busy = true;
        toast(StringDecoder.decode("").intern());
        File prepared;
        try {
            prepared = GatEmojiMedia.animated(mime) ? source : temp(StringDecoder.decode("").intern());
        } catch (Exception e) {
            busy = false;
            toast(StringDecoder.decode("").intern());
            return;
        }
        File output = prepared;
        Utilities.globalQueue.postRunnable(() -> {
            String stableMime = mime;
            String error = null;
            ArrayList<TLRPC.DocumentAttribute> prepared1 = null;
            try {
                if (output != source) {
                    GatEmojiMedia.staticSticker(source, output);
                    stableMime = StringDecoder.decode("").intern();
                }
                prepared1 = GatEmojiMedia.attributes(output, stableMime);
            } catch (Exception e) {
                error = e.getMessage();
            }
            String finalError = error;
            String finalMime = stableMime;
            ArrayList<TLRPC.DocumentAttribute> finalAttributes = prepared1;
            AndroidUtilities.runOnUIThread(() -> {
                if (!live()) {
                    return;
                }
                if (finalError != null) {
                    busy = false;
                    toast(finalError);
                    return;
                }
                // The upload state is stored before observers are added and the upload starts,
                // since the notification handler matches on uploading's path.
                uploading = output;
                uploadMime = finalMime;
                uploadAttributes = finalAttributes;
                uploadDone = done;
                observe(true);
                FileLoader.getInstance(account).uploadFile(output.getAbsolutePath(), false, true, 67108864);
            });
        });
    }

    /**
     * Adds an uploaded or existing document to the library by sending its id and access_hash as
     * decimal strings. Like updateItem, it holds the catalog in a mutation until the reply; on
     * success it opens the custom emoji view, and any reply ends in a forced refresh.
     */
    private void saveDocument(TLRPC.TL_document document) {
        if (!live() || qa()) {
            return;
        }
        busy = true;
        catalog.startMutation();
        loadError = null;
        JSONObject value = new JSONObject();
        put(value, StringDecoder.decode("").intern(), String.valueOf(document.id));
        put(value, StringDecoder.decode("").intern(), String.valueOf(document.access_hash));
        GatNativeChat.request(chat, StringDecoder.decode("").intern(), value, (ok, reason, response) -> {
            busy = false;
            catalog.endMutation();
            if (!live()) {
                return;
            }
            if (ok) {
                toast(StringDecoder.decode("").intern());
                chat.getGatNativeChat().showCustomEmoji();
            } else {
                toast(TextUtils.isEmpty(reason) ? StringDecoder.decode("").intern()
                        : reason);
            }
            refresh(true);
        });
    }

    /**
     * Adds a message's media to the library. Refused for media that canCollect rejects, chats
     * without forwarding, and sensitive media not yet revealed. A server document with a nonzero
     * id is saved by reference with no upload; otherwise a local file is found (attachPath first,
     * then the FileLoader path for the message), its MIME type detected, and it is uploaded and
     * saved.
     */
    public void collect(MessageObject message) {
        if (!canCollect(message) || !live() || busy || qa() || chat.isPeerNoForwards()
                || message.isHiddenSensitive() && !message.isMediaSpoilersRevealed) {
            return;
        }
        TLRPC.Document document = message.getDocument();
        if (document instanceof TLRPC.TL_document && document.id != 0L) {
            saveDocument((TLRPC.TL_document) document);
            return;
        }
        File file = !TextUtils.isEmpty(message.messageOwner.attachPath)
                ? new File(message.messageOwner.attachPath) : null;
        if (file == null || !file.isFile()) {
            file = FileLoader.getInstance(account).getPathToMessage(message.messageOwner);
        }
        if (file == null || !file.isFile()) {
            toast(StringDecoder.decode("").intern());
            return;
        }
        busy = true;
        File source = file;
        Utilities.globalQueue.postRunnable(() -> {
            String mime = null;
            String error = null;
            try {
                mime = GatEmojiMedia.mime(source);
            } catch (Exception e) {
                error = e.getMessage();
            }
            String finalMime = mime;
            String finalError = error;
            AndroidUtilities.runOnUIThread(() -> {
                busy = false;
                if (!live()) {
                    return;
                }
                if (finalError != null) {
                    toast(finalError);
                } else {
                    prepareUpload(source, finalMime, this::saveDocument);
                }
            });
        });
    }

    /**
     * Sends the document as a message to this chat's dialog, after the native chat allows sending.
     */
    private void send(TLRPC.TL_document document) {
        if (!live() || qa() || !chat.getGatNativeChat().canSend(true)) {
            return;
        }
        SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams
                .of(document, null, null, chat.getDialogId(), null,
                        null, "", null, null, null, true, 0, 0, 0, document, null, false);
        SendMessagesHelper.getInstance(account).sendMessage(params);
    }

    /**
     * Document items are sent directly; legacy items are first written to a file and uploaded,
     * then sent when the upload returns a document.
     */
    private void sendItem(Item item) {
        if (!live() || busy || qa() || !chat.getGatNativeChat().canSend(true)) {
            return;
        }
        if (item.document != null) {
            send(item.document);
            return;
        }
        Utilities.globalQueue.postRunnable(() -> {
            File file = GatChatActivity.materializeChatEmoji(item.legacy);
            AndroidUtilities.runOnUIThread(() -> {
                if (!live()) {
                    return;
                }
                if (file == null) {
                    toast(StringDecoder.decode("").intern());
                } else {
                    prepareUpload(file, item.legacy.mimeType, this::send);
                }
            });
        });
    }

    /**
     * Accepts only photos, stickers, animated stickers, GIFs, videos and round videos from
     * messages that allow forwarding and have no self-destruct timer on the message or its media.
     */
    static boolean canCollect(MessageObject message) {
        return message != null && message.messageOwner != null
                && !message.messageOwner.noforwards && message.messageOwner.ttl == 0
                && (message.messageOwner.media == null || message.messageOwner.media.ttl_seconds == 0)
                && (message.isPhoto() || message.isSticker() || message.isAnimatedSticker()
                || message.isGif() || message.isVideo() || message.isRoundVideo());
    }

    /**
     * Conversion and upload share these four notifications; observe(true) runs when one starts,
     * and observe(false) when it ends and in destroy().
     */
    private void observe(boolean add) {
        NotificationCenter center = NotificationCenter.getInstance(account);
        int[] notifications = new int[]{
                NotificationCenter.fileUploaded, NotificationCenter.fileUploadFailed,
                NotificationCenter.filePreparingFailed, NotificationCenter.fileNewChunkAvailable
        };
        for (int notification : notifications) {
            if (add) {
                center.addObserver(this, notification);
            } else {
                center.removeObserver(this, notification);
            }
        }
    }

    /**
     * Handles the two flows. A conversion is matched by identity: on failure it resets, and a
     * chunk notification with a positive fourth argument counts as the finished file named by the
     * second argument, which is then previewed. An upload is matched by path: on failure it
     * resets; once uploaded, the file is turned into a document through messages.uploadMedia to
     * the self peer, with the stored MIME type and attributes.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (!live()) {
            return;
        }
        if (converting != null && args[0] == converting) {
            if (id == NotificationCenter.filePreparingFailed) {
                converting = null;
                busy = false;
                observe(false);
                toast(StringDecoder.decode("").intern());
            } else if (id == NotificationCenter.fileNewChunkAvailable && ((Number) args[3]).longValue() > 0L) {
                File file = new File((String) args[1]);
                converting = null;
                busy = false;
                observe(false);
                preview(file, StringDecoder.decode("").intern(), false);
            }
            return;
        }
        if (uploading == null || !(args[0] instanceof String)
                || !uploading.getAbsolutePath().equals(args[0])) {
            return;
        }
        if (id == NotificationCenter.fileUploadFailed) {
            uploading = null;
            busy = false;
            observe(false);
            toast(StringDecoder.decode("").intern());
            return;
        }
        if (id != NotificationCenter.fileUploaded) {
            return;
        }
        File uploadedFile = uploading;
        uploading = null;
        // Observers go before the request, but busy stays set until the server replies.
        observe(false);
        TLRPC.TL_messages_uploadMedia action = new TLRPC.TL_messages_uploadMedia();
        action.peer = new TLRPC.TL_inputPeerSelf();
        TLRPC.TL_inputMediaUploadedDocument media = new TLRPC.TL_inputMediaUploadedDocument();
        media.file = (TLRPC.InputFile) args[1];
        media.mime_type = uploadMime;
        media.attributes = uploadAttributes;
        media.nosound_video = uploadMime.startsWith(StringDecoder.decode("").intern());
        action.media = media;
        // The callback is taken and cleared, so one upload can finish at most one send or save.
        Consumer<TLRPC.TL_document> done = uploadDone;
        uploadDone = null;
        chat.getConnectionsManager().sendRequest(action, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            busy = false;
            if (!live()) {
                return;
            }
            // Any other reply, errors included, ends in a toast, and done is not called.
            if (response instanceof TLRPC.MessageMedia
                    && ((TLRPC.MessageMedia) response).document instanceof TLRPC.TL_document) {
                TLRPC.TL_document document = (TLRPC.TL_document) ((TLRPC.MessageMedia) response).document;
                File target = FileLoader.getInstance(this.account).getPathToAttach(document, true);
                Utilities.globalQueue.postRunnable(() -> {
                    // Reuse the uploaded bytes as the local cache when the server kept the format.
                    if (TextUtils.equals(media.mime_type, document.mime_type)) {
                        try {
                            AndroidUtilities.copyFile(uploadedFile, target);
                        } catch (Exception ignored) {
                        }
                    }
                    AndroidUtilities.runOnUIThread(() -> {
                        if (live()) {
                            done.accept(document);
                        }
                    });
                });
            } else {
                toast(StringDecoder.decode("").intern());
            }
        }));
    }

    /**
     * Tears the panel down for good. destroyed and the generation bump make every pending callback
     * and cell load return early. A running upload or conversion is cancelled, and temp files are
     * deleted except the upload's own file, because uploading is still set when the loop runs.
     */
    public void destroy() {
        dismissItemMenu();
        destroyed = true;
        catalog.destroy();
        libraryGeneration++;
        items.clear();
        if (grid != null) {
            grid.setAdapter(null);
        }
        grid = null;
        adapter = null;
        hint = null;
        panel = null;
        observe(false);
        if (uploading != null) {
            FileLoader.getInstance(account).cancelFileUpload(uploading.getAbsolutePath(), false);
        }
        if (converting != null) {
            MediaController.getInstance().cancelVideoConvert(converting);
        }
        for (File file : temporary) {
            if (uploading == null || !file.equals(uploading)) {
                file.delete();
            }
        }
        temporary.clear();
    }

    /**
     * All three must hold: not destroyed, the chat still has an activity, and the catalog still
     * owns the account's current user.
     */
    private boolean live() {
        return !destroyed && chat.getParentActivity() != null && catalog.owns(owner());
    }

    /**
     * True only in debug builds whose chat arguments set a flag; uploads, library changes and
     * sends return early while it holds.
     */
    private boolean qa() {
        return BuildVars.DEBUG_VERSION
                && chat.getArguments().getBoolean(StringDecoder.decode("").intern(), false);
    }

    private long owner() {
        return UserConfig.getInstance(account).getClientUserId();
    }

    /**
     * Creates the file in the activity's cache directory and records it in temporary so destroy()
     * can delete it.
     */
    private File temp(String suffix) throws Exception {
        File file = File.createTempFile(StringDecoder.decode("").intern(), suffix,
                chat.getParentActivity().getCacheDir());
        temporary.add(file);
        return file;
    }

    /**
     * Shows nothing once the panel is no longer live.
     */
    private void toast(String text) {
        if (live()) {
            Toast.makeText(chat.getParentActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the checked JSONException, so a field that can't be put is just missing from the
     * request.
     */
    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * One library entry. The constructor reads the id and a base64 TL document; if decoding fails
     * or gives another Document type, document stays null and the item is shown and sent through
     * its legacy data instead. legacy is built for every item.
     */
    static final class Item {
        final long id;
        final GatChatActivity.ChatEmojiItem legacy;
        final TLRPC.TL_document document;
        final String documentData;

        Item(JSONObject object) {
            id = object.optLong(StringDecoder.decode("").intern());
            documentData = object.optString(StringDecoder.decode("").intern());
            TLRPC.TL_document stable = null;
            SerializedData data = null;
            try {
                byte[] raw = Base64.decode(documentData, Base64.DEFAULT);
                data = new SerializedData(raw);
                // readInt32(true) reads the constructor id, and deserializing with exception =
                // true makes an unknown one throw, which the catch turns into no document.
                TLRPC.Document document = TLRPC.Document.TLdeserialize(data, data.readInt32(true), true);
                if (document instanceof TLRPC.TL_document) {
                    stable = (TLRPC.TL_document) document;
                }
            } catch (Exception ignored) {
            } finally {
                if (data != null) {
                    // The buffer is freed in finally, on success and on failure.
                    data.cleanup();
                }
            }
            document = stable;
            legacy = GatChatActivity.ChatEmojiItem.from(object, StringDecoder.decode("").intern());
        }

        /**
         * Compares the id, raw document text and every legacy field by value, so a refetch with
         * identical data keeps the old instances.
         */
        boolean sameContent(Item item) {
            return id == item.id && documentData.equals(item.documentData)
                    && legacy.category.equals(item.legacy.category)
                    && legacy.title.equals(item.legacy.title)
                    && legacy.imageUrl.equals(item.legacy.imageUrl)
                    && legacy.imageData.equals(item.legacy.imageData)
                    && legacy.mimeType.equals(item.legacy.mimeType)
                    && legacy.contentHash.equals(item.legacy.contentHash);
        }
    }

    /**
     * Tracks load and mutation state of the emoji library for one account;
     * the generation counter discards responses of superseded loads.
     */
    static final class CatalogState {
        /**
         * Freshness window for fresh(): a load finished at loadedAt = 100,000 is fresh up to
         * elapsed 129,999 and stale from 130,000.
         */
        static final long TTL_MS = 30_000L;
        private final long owner;
        private boolean destroyed;
        /**
         * Each begin takes the next value as its attempt; invalidate also bumps it, which makes
         * every pending attempt stale.
         */
        private int generation;
        private boolean loading;
        private boolean loaded;
        private boolean mutating;
        private long loadedAt;

        CatalogState(long owner) {
            this.owner = owner;
        }

        boolean owns(long value) {
            // A user id of 0 or less is never owned, and after destroy() nothing is.
            return !destroyed && owner > 0L && owner == value;
        }

        int begin(long value, long elapsed, boolean force) {
            // Refused while another load or a mutation runs, or, unless forced, while the last
            // success is still fresh.
            if (!owns(value) || loading || mutating || !force && fresh(value, elapsed)) {
                return 0;
            }
            loading = true;
            return ++generation;
        }

        boolean current(long value, int attempt) {
            // Stays true only if no later begin, mutation or destroy happened since this attempt
            // started.
            return owns(value) && loading && !mutating && attempt == generation;
        }

        /**
         * Returns false for stale attempts, which the caller uses to drop their data; a failed
         * current attempt ends loading without marking the catalog loaded.
         */
        boolean finish(long value, int attempt, long elapsed, boolean success) {
            if (!current(value, attempt)) {
                return false;
            }
            loading = false;
            if (success) {
                loaded = true;
                loadedAt = elapsed;
            }
            return true;
        }

        boolean fresh(long value, long elapsed) {
            // A timestamp before loadedAt is never fresh, and neither is any time during a
            // mutation.
            return owns(value) && loaded && !mutating && elapsed >= loadedAt
                    && elapsed - loadedAt < TTL_MS;
        }

        boolean loading() {
            return loading;
        }

        void startMutation() {
            invalidate();
            mutating = true;
        }

        void endMutation() {
            invalidate();
            mutating = false;
        }

        void destroy() {
            invalidate();
            destroyed = true;
        }

        /**
         * Forgets loaded data and ends any load, so the next begin is not skipped as fresh.
         */
        private void invalidate() {
            generation++;
            loading = false;
            loaded = false;
        }
    }

    /**
     * Grid tile: either the fixed add tile or an item tile whose fields record which item,
     * generation and binding token it shows, for bindCell's checks.
     */
    private final class EmojiCell extends FrameLayout {
        final BackupImageView image;
        final boolean add;
        Item bound;
        long generation;
        boolean imageBound;
        long binding;

        EmojiCell(Context context, boolean add) {
            super(context);
            this.add = add;
            // Every tile is 84 dp tall across the grid's width.
            setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(84)));
            if (add) {
                // The add tile has no BackupImageView; getView never calls bindCell for it.
                image = null;
                ImageView icon = new ImageView(context);
                icon.setImageResource(R.drawable.msg_add);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                icon.setColorFilter(Theme.getColor(Theme.key_chat_emojiPanelIcon));
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.TRANSPARENT);
                background.setCornerRadius(AndroidUtilities.dp(8));
                // A 1 dp dashed border, with 4 dp dashes and 3 dp gaps, around the rounded 64 dp
                // add icon.
                background.setStroke(AndroidUtilities.dp(1),
                        Theme.getColor(Theme.key_chat_emojiPanelIcon), AndroidUtilities.dp(4), AndroidUtilities.dp(3));
                icon.setBackground(background);
                addView(icon, LayoutHelper.createFrame(64, 64, Gravity.CENTER));
                setContentDescription(StringDecoder.decode("").intern());
            } else {
                image = new BackupImageView(context);
                image.setAspectFit(true);
                // Height -1 is MATCH_PARENT, with an 8 dp margin on each side of the image.
                addView(image, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                        -1.0F, Gravity.CENTER, 8, 8, 8, 8));
            }
        }
    }
}
