/*
 * Shows one saved collection entry (title, note text and images) in a scrolling fragment, using
 * either values passed to a constructor or data fetched through GatNativeChat requests. createView
 * builds the layout and then either loads from the server or renders at once; loadNote fills the
 * title, note and media list, where null entries stand for images not yet fetched. loadImage
 * queues those indices and loadNextImage fetches them one at a time. One response kind carries a
 * paged number result instead, shown by GatNumberResultView and paged through loadNumberPage.
 * openEditor fetches every missing image, then copies the media into the caller's list and runs
 * the edit action.
 */
package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatCollectDetailActivity extends BaseFragment {
    /**
     * When non-null, createView loads the entry by this token; both package-private constructors
     * leave it null.
     */
    private final String token;
    /**
     * Zero together with a null token means nothing is requested and the values passed in are
     * rendered directly.
     */
    private long collectionId;
    private String title;
    private String note;
    private int imageCount;
    private LinearLayout body;
    /**
     * Set once either view has been rendered; openEditor does nothing until then.
     */
    private boolean ready;
    /**
     * Blocks repeated edit taps while images are still loading for the editor.
     */
    private boolean openingEditor;
    private boolean destroyed;
    /**
     * Keeps at most one image request in flight; loadNextImage checks it before starting another.
     */
    private boolean loadingImage;
    /**
     * Client user captured in createView; number results are only shown if the same account and
     * user are still active when a response arrives.
     */
    private long numberUserId;
    private JSONObject numberResult;
    private boolean numberPageLoading;
    /**
     * Caller-owned list that openEditor overwrites with the loaded media just before editAction
     * runs.
     */
    private List<String> editMedia;
    private Runnable editAction;
    /**
     * Pending callbacks keyed by media index; insertion order makes the first key the oldest
     * request, and repeated requests for one index share a single fetch.
     */
    private final LinkedHashMap<Integer, ArrayList<Utilities.Callback<String>>> imageRequests = new LinkedHashMap<>();
    private final ArrayList<String> media = new ArrayList<>();

    public GatCollectDetailActivity(String token) {
        this.token = token;
    }

    /**
     * Loads from the server by collectionId; the given list only receives the final media and is
     * not copied into media here.
     */
    GatCollectDetailActivity(long collectionId, String title, List<String> media, Runnable onEdit) {
        token = null;
        this.collectionId = collectionId;
        this.title = title;
        editMedia = media;
        editAction = onEdit;
    }

    /**
     * Copies the given media and, with no token or id, lets createView render without any request.
     */
    GatCollectDetailActivity(String title, String note, List<String> media, Runnable onEdit) {
        token = null;
        this.title = title;
        this.note = note;
        this.media.addAll(media);
        editAction = onEdit;
    }

    @Override
    public View createView(Context context) {
        numberUserId = UserConfig.getInstance(currentAccount).getClientUserId();
        actionBar.setTitle(StringDecoder._se_v1("").intern());
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button; 1 is the edit item, which is only added when editAction
                // exists.
                if (id == -1) finishFragment();
                else if (id == 1 && editAction != null) openEditor(0);
            }
        });
        if (editAction != null) {
            actionBar.createMenu().addItem(1, StringDecoder._se_v1("").intern());
        }

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xffffffff);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = AndroidUtilities.dp(20);
        body.setPadding(pad, pad, pad, AndroidUtilities.dp(32));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout root = new FrameLayout(context);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        fragmentView = root;

        // A token or a collection id means the content must be fetched; otherwise constructor
        // values are already in place.
        if (token != null || collectionId != 0) loadNote();
        else renderNote();
        return fragmentView;
    }

    /**
     * Shared by loadNote and loadNextImage, so note and image requests go to the same endpoint
     * chosen by whether a token is set.
     */
    void requestNote(JSONObject params, GatProtocolRepository.BizRawCallback callback) {
        GatNativeChat.request(this, token == null ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), params, callback);
    }

    private void loadNote() {
        ready = false;
        body.removeAllViews();
        TextView loading = line(StringDecoder._se_v1("").intern());
        body.addView(loading);
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), token);
            params.put(StringDecoder._se_v1("").intern(), collectionId);
            params.put(StringDecoder._se_v1("").intern(), true);
        } catch (Exception e) {
            return;
        }
        requestNote(params, (ok, message, data) -> {
            // The response can arrive after the fragment is gone, when body must no longer be
            // changed.
            if (destroyed) return;
            if (!ok || data == null) {
                loading.setText((TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern())) + StringDecoder._se_v1("").intern());
                // The loading line turns into the error text, and tapping it retries the whole
                // load.
                loading.setOnClickListener(b -> loadNote());
                return;
            }
            note = data.optString(StringDecoder._se_v1("").intern(), "");
            title = data.optString(StringDecoder._se_v1("").intern(), "");
            String kind = data.optString(StringDecoder._se_v1("").intern());
            // For this kind, a nested object replaces the note view; if the account or user
            // changed meanwhile, the method returns without rendering and the loading line stays.
            if (StringDecoder._se_v1("").intern().equals(kind)) {
                String dataKey = StringDecoder._se_v1("").intern();
                if (data.optJSONObject(dataKey) != null) {
                    if (currentAccount == UserConfig.selectedAccount && numberUserId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                        numberResult = data.optJSONObject(dataKey);
                        renderNumberResult();
                    }
                    return;
                }
            }
            media.clear();
            JSONArray imageData = data.optJSONArray(StringDecoder._se_v1("").intern());
            // Empty strings are skipped. With an array of two non-empty paths, imageCount is 2;
            // with no array and a count field of 3, media becomes three null placeholders.
            if (imageData != null) for (int i = 0; i < imageData.length(); i++) {
                String value = imageData.optString(i);
                if (!TextUtils.isEmpty(value)) media.add(value);
            }
            // Images not sent inline are placeholders loaded on demand
            imageCount = imageData != null ? media.size() : Math.max(0, data.optInt(StringDecoder._se_v1("").intern(), 0));
            while (media.size() < imageCount) media.add(null);
            // Rebuilds the view from title, note and media and marks the fragment ready.
            renderNote();
        });
    }

    private void loadNumberPage(int pageToLoad) {
        // Ignored while a page request is in flight, so rapid paging cannot overlap.
        if (numberPageLoading || destroyed) return;
        numberPageLoading = true;
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), collectionId);
            params.put(StringDecoder._se_v1("").intern(), token);
            params.put(StringDecoder._se_v1("").intern(), pageToLoad);
            params.put("", 50);
        } catch (Exception e) {
            numberPageLoading = false;
            return;
        }
        GatNativeChat.request(this, token == null ? "" : "", params, (ok, message, data) -> {
            // Cleared before the checks so later pages can be requested even when this response is
            // dropped.
            numberPageLoading = false;
            if (!destroyed && currentAccount == UserConfig.selectedAccount && numberUserId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                if (ok && data != null) {
                    numberResult = data;
                    renderNumberResult();
                } else {
                    // A failed page keeps the current result on screen and only shows a toast.
                    Toast.makeText(body.getContext(), TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onFragmentDestroy() {
        // Setting this flag makes in-flight responses ignored, and clearing the queue drops
        // callbacks that would touch dead views.
        destroyed = true;
        imageRequests.clear();
        super.onFragmentDestroy();
    }

    private TextView line(String value) {
        TextView text = new TextView(body.getContext());
        text.setText(value);
        text.setTextSize(16);
        text.setTextColor(0xff222222);
        text.setLineSpacing(AndroidUtilities.dp(4), 1);
        return text;
    }

    /**
     * An already known path is answered synchronously; otherwise the callback waits in the queue
     * for its index.
     */
    private void loadImage(int index, Utilities.Callback<String> callback) {
        if (media.get(index) != null) {
            callback.run(media.get(index));
            return;
        }
        ArrayList<Utilities.Callback<String>> callbacks = imageRequests.get(index);
        if (callbacks == null) imageRequests.put(index, callbacks = new ArrayList<>());
        callbacks.add(callback);
        loadNextImage();
    }

    // Fetches queued images one at a time, in request order
    private void loadNextImage() {
        if (destroyed || loadingImage || imageRequests.isEmpty()) return;
        loadingImage = true;
        // The oldest pending index is fetched first, because the map keeps insertion order.
        int index = imageRequests.keySet().iterator().next();
        JSONObject params = new JSONObject();
        try {
            params.put(StringDecoder._se_v1("").intern(), token);
            params.put(StringDecoder._se_v1("").intern(), collectionId);
            params.put(StringDecoder._se_v1("").intern(), index);
        } catch (Exception e) {
            loadingImage = false;
            return;
        }
        requestNote(params, (ok, message, data) -> {
            // Reset before the destroyed check so the flag never stays stuck.
            loadingImage = false;
            if (destroyed) return;
            // On failure the path is null; waiting callbacks still run with null, and the entry
            // stays null so a later request retries it.
            String path = ok && data != null ? data.optString(StringDecoder._se_v1("").intern(), null) : null;
            if (path != null) media.set(index, path);
            ArrayList<Utilities.Callback<String>> callbacks = imageRequests.remove(index);
            if (callbacks != null) for (Utilities.Callback<String> callback : callbacks) callback.run(path);
            // Continues with the next queued index, if any.
            loadNextImage();
        });
    }

    // Loads every missing image before handing the media over to the editor
    private void openEditor(int start) {
        // Only start 0, the menu tap, is blocked while opening; the recursive calls with a higher
        // start pass this check.
        if (destroyed || !ready || editAction == null || start == 0 && openingEditor) return;
        // True for recursive calls, so the progress toast shows only once per attempt.
        boolean started = openingEditor;
        openingEditor = true;
        int index = start;
        while (index < media.size() && media.get(index) != null) index++;
        if (index == media.size()) {
            openingEditor = false;
            if (editMedia != null) {
                editMedia.clear();
                editMedia.addAll(media);
            }
            editAction.run();
            // The detail screen closes after handing its media to the editor.
            finishFragment();
            return;
        }
        if (!started) Toast.makeText(body.getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
        int next = index;
        loadImage(index, path -> {
            // A failed image ends the attempt and clears the flag, so tapping edit again restarts
            // from index 0.
            if (path == null) {
                openingEditor = false;
                Toast.makeText(body.getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            } else openEditor(next + 1);
        });
    }

    /**
     * Wraps a known path in a loader that answers at once, so the same image view serves both
     * fixed and lazily fetched images.
     */
    static void addImage(LinearLayout body, String path) {
        addImage(body, callback -> callback.run(path));
    }

    private static void addImage(LinearLayout body, GatCollectImageView.Source loader) {
        // Each image gets full width, a 120dp height and a 16dp gap above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, AndroidUtilities.dp(120));
        params.topMargin = AndroidUtilities.dp(16);
        GatCollectImageView image = new GatCollectImageView(body.getContext(), loader);
        body.addView(image, params);
    }

    private void renderNumberResult() {
        ready = true;
        actionBar.setTitle(StringDecoder._se_v1("").intern());
        body.removeAllViews();
        // loadNumberPage is handed to the view as its page callback, and each page response
        // replaces numberResult and rebuilds this view.
        body.addView(new GatNumberResultView(body.getContext(), numberResult, 335, this::loadNumberPage), new LinearLayout.LayoutParams(-1, -2));
    }

    private void renderNote() {
        ready = true;
        body.removeAllViews();
        if (!TextUtils.isEmpty(title)) {
            TextView head = line(title);
            head.setTextSize(21);
            head.setTypeface(AndroidUtilities.bold());
            head.setTextIsSelectable(true);
            head.setPadding(0, 0, 0, AndroidUtilities.dp(16));
            body.addView(head, new LinearLayout.LayoutParams(-1, -2));
        }
        if (!TextUtils.isEmpty(note)) {
            TextView text = line(note);
            text.setTextIsSelectable(true);
            body.addView(text, new LinearLayout.LayoutParams(-1, -2));
        }
        // Each image view gets a loader bound to its own index, so fetching goes through the
        // one-at-a-time queue in loadImage.
        for (int i = 0; i < media.size(); i++) {
            int index = i;
            addImage(body, callback -> loadImage(index, callback));
        }
    }
}
