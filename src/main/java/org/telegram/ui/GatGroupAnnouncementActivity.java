/*
 * Shows a group's notices as a paged list and lets permitted members delete them. loadNotices
 * builds a request from body(), sends it through GatNativeChat, appends each returned row with
 * non-empty text to the shared notices list, and keeps the returned offset for the next page.
 * After every change to the loading, deleting, error or offset fields, renderState refreshes the
 * adapter, the centred state text and the list footer. Tapping a row makes showNotice open an
 * overlay; when the last reply granted canDelete, the overlay offers a confirmed delete through
 * deleteNotice, which reports to onNoticesChanged and reloads from the first page. In debug
 * builds, setPreviewForQa swaps the network for rows that loadPreview generates from qaState.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatGroupAnnouncementActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    private static final int BLUE = 0xff2e8dce;
    static final String QA_NOTICE = "";

    /**
     * Rows in server order, one page appended after another. The adapter, the item-click listener,
     * both loaders and the preview all read and write this list, and a refresh clears it.
     */
    private final ArrayList<JSONObject> notices = new ArrayList<>();
    private NoticeAdapter adapter;
    private FrameLayout root;
    private FrameLayout detailOverlay;
    private TextView stateView;
    private TextView moreView;

    private String groupId = "";
    private long chatId;
    /**
     * An empty value means there is no further page: loadNotices(false) returns early and the
     * footer is disabled.
     */
    private String nextOffset = "";
    /**
     * Null in normal use. Any other value sends every load to loadPreview and turns a delete into
     * a toast instead of a request.
     */
    private String qaState;
    /**
     * An empty string means no error. renderState checks it to choose the state text and the
     * footer text.
     */
    private String loadError = "";
    private boolean canDelete;
    private boolean loading;
    private boolean deleting;
    /**
     * Set once the fragment is destroyed, so request callbacks and posted actions that arrive
     * later do nothing.
     */
    private boolean destroyed;
    /**
     * Scale from the 1125-unit design width to dp. Example: a 1080 px wide screen at density 3 is
     * 360 dp, so the factor is 360/1125 = 0.32 and a 225-unit row is 72 dp.
     */
    private float sourceToDp;
    private Utilities.Callback<JSONObject> onNoticesChanged;

    public GatGroupAnnouncementActivity setGroupContext(String groupId, long chatId) {
        // A blank groupId falls back to the chat id in decimal, so chatId 42 with an empty groupId
        // sends "42".
        this.groupId = TextUtils.isEmpty(groupId) ? String.valueOf(chatId) : groupId;
        this.chatId = chatId;
        return this;
    }

    public GatGroupAnnouncementActivity setOnNoticesChanged(Utilities.Callback<JSONObject> callback) {
        onNoticesChanged = callback;
        return this;
    }

    // Only allowed in debug builds; switches the screen to locally generated preview data.
    GatGroupAnnouncementActivity setPreviewForQa(String qaState) {
        // Throws in any non-debug build, so preview data cannot be turned on in a release build.
        if (!BuildVars.DEBUG_VERSION) {
            throw new IllegalStateException(StringDecoder._se_v1("").intern());
        }
        this.qaState = qaState;
        return this;
    }

    @Override
    public View createView(Context context) {
        // The action bar is kept out of the container because the screen draws its own title and
        // back area within the top 235 units.
        actionBar.setAddToContainer(false);
        // Must be computed before any dp() or px() call below, because all sizes and text sizes on
        // this screen scale by it.
        sourceToDp = AndroidUtilities.displaySize.x / AndroidUtilities.density / 1125f;
        root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);

        ListView list = new ListView(context);
        list.setDivider(null);
        list.setDividerHeight(0);
        moreView = text(context, "", 48, BLUE, true);
        moreView.setGravity(Gravity.CENTER);
        // Matches the 225-unit row height, so the footer lines up with the rows.
        moreView.setMinHeight(px(225));
        moreView.setOnClickListener(view -> loadNotices(false));
        // Added as not selectable, so the list's item click never fires for it; the footer reacts
        // only to its own click listener, which loads the next page.
        list.addFooterView(moreView, null, false);
        list.setAdapter(adapter = new NoticeAdapter());
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The footer sits at index notices.size(), so this bound check skips it. Taps are also
            // ignored while a delete is running.
            if (deleting || position >= notices.size()) return;
            showNotice(notices.get(position));
        });
        root.addView(
                list,
                LayoutHelper.createFrame(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.MATCH_PARENT,
                        Gravity.TOP,
                        0,
                        dp(235),
                        0,
                        0
                )
        );
        // Fills the same area as the list and is shown only while the list is empty. Tapping it
        // reloads from the first page, which serves as a retry after an error.
        stateView = text(context, StringDecoder._se_v1("").intern(), 45, 0xff747f7b, false);
        stateView.setGravity(Gravity.CENTER);
        stateView.setPadding(px(72), 0, px(72), 0);
        stateView.setOnClickListener(v -> loadNotices(true));
        root.addView(
                stateView,
                LayoutHelper.createFrame(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.MATCH_PARENT,
                        Gravity.TOP,
                        0,
                        dp(235),
                        0,
                        0
                )
        );

        TextView title = text(context, StringDecoder._se_v1("").intern(), 72, 0xff0067ab, true);
        title.setGravity(Gravity.CENTER);
        // Arguments are x, y, width and height in design units, which place converts to dp.
        place(root, title, 300, 91, 525, 112);
        place(root, skin(context, R.drawable.im_group_announcement_back), 79, 123, 42, 52);
        // An invisible 150-unit square over the back icon. The first tap closes an open notice; if
        // no notice is open, the tap finishes the fragment.
        View hit = new View(context);
        hit.setContentDescription(StringDecoder._se_v1("").intern());
        hit.setOnClickListener(v -> {
            if (!closeNotice()) finishFragment();
        });
        place(root, hit, 24, 81, 150, 150);

        fragmentView = root;
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the first page on every resume; loadNotices ignores the call while a load
        // or delete is still running.
        loadNotices(true);
    }

    @Override
    public boolean onBackPressed(boolean close) {
        // With a notice open, back only closes the notice and returns false, so the fragment
        // stays.
        if (detailOverlay != null) {
            if (close) closeNotice();
            return false;
        }
        return super.onBackPressed(close);
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent event, boolean backward) {
        // Always false, so the parent tabs never slide on gestures made on this screen.
        return false;
    }

    @Override
    public void onFragmentDestroy() {
        destroyed = true;
        // Dropping the callback keeps a late delete reply from reaching the caller after
        // destruction.
        onNoticesChanged = null;
        super.onFragmentDestroy();
    }

    private void loadNotices(boolean refresh) {
        // Skips the call if the fragment is destroyed, busy, or has no view yet. A next-page call
        // (refresh false) also needs a stored offset.
        if (destroyed || loading || deleting || adapter == null || (!refresh && TextUtils.isEmpty(nextOffset))) return;
        if (qaState != null) {
            loadPreview();
            return;
        }
        // A refresh empties the list, offset and permission before the request, so the state view
        // shows the loading text instead of stale rows.
        if (refresh) {
            notices.clear();
            nextOffset = "";
            canDelete = false;
        }
        loadError = "";
        // A chat id of zero or less sends no request and shows an error state at once.
        if (chatId <= 0) {
            loadError = StringDecoder._se_v1("").intern();
            renderState();
            return;
        }
        // Set before renderState, so the footer is disabled and shows its loading text while the
        // request runs.
        loading = true;
        renderState();
        JSONObject payload = body();
        // JSONObject.put throws only for a null key or a non-finite number, so these puts are not
        // expected to fail.
        try {
            payload.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            // Page size 20.
            payload.put(StringDecoder._se_v1("").intern(), 20);
            // A refresh sends an empty offset to start from the first page; a next-page load sends
            // the offset from the last reply.
            payload.put(StringDecoder._se_v1("").intern(), refresh ? "" : nextOffset);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(
                this,
                StringDecoder._se_v1("").intern(),
                payload,
                (ok, error, response) -> {
                    // A reply after destruction is dropped without touching the views.
                    if (destroyed) return;
                    loading = false;
                    if (ok && response != null) {
                        JSONObject member = response.optJSONObject(StringDecoder._se_v1("").intern());
                        JSONObject permissions = response.optJSONObject(StringDecoder._se_v1("").intern());
                        String memberStatus =
                                member == null ? "" : member.optString(StringDecoder._se_v1("").intern(), "");
                        // canDelete needs a member object whose checked field matches a fixed
                        // value, plus any one of these: one of two status values, a member flag,
                        // or either of two permission flags. A missing permissions object counts
                        // as no permission.
                        canDelete =
                                member != null
                                        && StringDecoder._se_v1("")
                                                .intern()
                                                .equals(
                                                        member.optString(
                                                                StringDecoder._se_v1("").intern(),
                                                                ""))
                                        && (StringDecoder._se_v1("")
                                                        .intern()
                                                        .equals(memberStatus)
                                                || StringDecoder._se_v1("")
                                                        .intern()
                                                        .equals(memberStatus)
                                                || member.optBoolean(StringDecoder._se_v1("").intern())
                                                || permissions != null
                                                        && (permissions.optBoolean(
                                                                        StringDecoder._se_v1("").intern())
                                                                || permissions.optBoolean(
                                                                        StringDecoder._se_v1("")
                                                                                .intern())));
                        JSONArray rows = response.optJSONArray(StringDecoder._se_v1("").intern());
                        if (rows != null) {
                            for (int index = 0; index < rows.length(); index++) {
                                JSONObject row = rows.optJSONObject(index);
                                // Skips entries that are not objects and entries whose text, after
                                // content() trims it, is empty.
                                if (row != null && !TextUtils.isEmpty(content(row))) notices.add(row);
                            }
                        }
                        // A missing offset reads as empty, which ends paging.
                        nextOffset =
                                response.optString(StringDecoder._se_v1("").intern(), "");
                    } else {
                        // On failure, already-loaded rows stay but delete rights are withdrawn. An
                        // empty error text falls back to a fixed message, so loadError is never
                        // empty here.
                        canDelete = false;
                        loadError =
                                TextUtils.isEmpty(error)
                                        ? StringDecoder._se_v1("").intern()
                                        : error;
                    }
                    // Runs on both success and failure to clear the loading display.
                    renderState();
                });
    }

    private void loadPreview() {
        // Resets the list and offset like a refresh, then fills them locally without any request.
        notices.clear();
        nextOffset = "";
        String errorState = StringDecoder._se_v1("").intern();
        // Only the error preview state sets an error; the other states show rows or the empty
        // text.
        loadError =
                errorState.equals(qaState)
                        ? StringDecoder._se_v1("").intern()
                        : "";
        String deletableState = StringDecoder._se_v1("").intern();
        // Delete rights are granted only in one preview state, which lets the delete button appear
        // without a server.
        canDelete = deletableState.equals(qaState);
        boolean emptyState = StringDecoder._se_v1("").intern().equals(qaState);
        String longState = StringDecoder._se_v1("").intern();
        // Two rows are generated unless the state is the empty or the error state.
        if (!emptyState && !errorState.equals(qaState)) {
            for (int index = 0; index < 2; index++) {
                String content = StringDecoder._se_v1("").intern();
                try {
                    if (longState.equals(qaState)) {
                        StringBuilder builder = new StringBuilder();
                        // In the long state, each row's text is repeated as 20 numbered lines,
                        // with a final string appended, to test scrolling in the detail view.
                        for (int line = 1; line <= 20; line++) {
                            builder
                                    .append(line)
                                    .append(StringDecoder._se_v1("").intern())
                                    .append(content)
                                    .append(StringDecoder._se_v1("").intern());
                        }
                        content = builder.append(StringDecoder._se_v1("").intern()).toString();
                    }
                    notices.add(
                            new JSONObject()
                                    .put(StringDecoder._se_v1("").intern(), content)
                                    .put(
                                            StringDecoder._se_v1("").intern(),
                                            StringDecoder._se_v1("").intern()
                                                    + index)
                                    .put(
                                            StringDecoder._se_v1("").intern(),
                                            StringDecoder._se_v1("").intern()));
                } catch (Exception e) {
                    // All keys and values here are non-null strings, so a put failure is not
                    // expected; one is rethrown unchecked instead of being ignored.
                    throw new IllegalStateException(e);
                }
            }
        }
        renderState();
        // In three of the states, the first generated notice opens automatically after the current
        // work ends, unless a notice is already open or the fragment is gone.
        if (StringDecoder._se_v1("").intern().equals(qaState)
                || longState.equals(qaState)
                || deletableState.equals(qaState)) {
            root.post(
                    () -> {
                        if (!destroyed && detailOverlay == null) showNotice(notices.get(0));
                    });
        }
    }

    private void renderState() {
        // Called after every state change; the list reads notices directly, so it must be told to
        // redraw.
        adapter.notifyDataSetChanged();
        // Shown only for an empty list, so a failed next-page load keeps its rows and shows the
        // error in the footer instead.
        stateView.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
        // Text priority: loading first, then a formatted error with a fixed suffix, then the
        // default empty text.
        stateView.setText(
                loading
                        ? StringDecoder._se_v1("").intern()
                        : !TextUtils.isEmpty(loadError)
                                ? GatUserMessage.forDisplay(
                                        loadError,
                                        StringDecoder._se_v1("")
                                                .intern())
                                        + StringDecoder._se_v1("").intern()
                                : StringDecoder._se_v1("").intern());
        // Footer text priority: loading, then error, then no more pages when the offset is empty,
        // then the prompt to load more.
        moreView.setText(
                loading
                        ? StringDecoder._se_v1("").intern()
                        : !TextUtils.isEmpty(loadError)
                                ? StringDecoder._se_v1("").intern()
                                : TextUtils.isEmpty(nextOffset)
                                ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern());
        // Clickable only when idle and another page exists.
        moreView.setEnabled(!loading && !deleting && !TextUtils.isEmpty(nextOffset));
    }

    private void showNotice(JSONObject notice) {
        // Root is null until createView has run, so a call made earlier returns without doing
        // anything.
        if (root == null || destroyed) return;
        // Removes any open notice first, so at most one overlay exists at a time.
        closeNotice();
        Context context = root.getContext();
        detailOverlay = new FrameLayout(context);
        root.addView(
                detailOverlay,
                LayoutHelper.createFrame(
                        LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The scrim starts 237 units down, below the header. The overlay frame has no click
        // listener of its own, so taps on the header still reach the back area underneath.
        View scrim = new View(context);
        scrim.setBackgroundColor(0x66757e7a);
        scrim.setOnClickListener(view -> closeNotice());
        detailOverlay.addView(
                scrim,
                LayoutHelper.createFrame(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.MATCH_PARENT,
                        Gravity.TOP,
                        0,
                        dp(237),
                        0,
                        0));
        // A full-size frame with the same top offset and a 24-unit bottom margin, used to centre
        // the dialog in the space below the header.
        FrameLayout position = new FrameLayout(context);
        detailOverlay.addView(
                position,
                LayoutHelper.createFrame(
                        LayoutHelper.MATCH_PARENT,
                        LayoutHelper.MATCH_PARENT,
                        Gravity.TOP,
                        0,
                        dp(237),
                        0,
                        dp(24)));
        LinearLayout dialog = new LinearLayout(context);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setPadding(px(40), px(12), px(40), px(30));
        // Clickable so that taps inside the dialog are consumed and do not reach the scrim, which
        // would close it.
        dialog.setClickable(true);
        GradientDrawable dialogBackground = new GradientDrawable();
        dialogBackground.setColor(0xffffffff);
        dialogBackground.setCornerRadius(px(24));
        dialog.setBackground(dialogBackground);
        position.addView(
                dialog,
                LayoutHelper.createFrame(dp(1057), LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        TextView title = text(context, StringDecoder._se_v1("").intern(), 60, BLUE, true);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title, new LinearLayout.LayoutParams(-1, px(120)));
        ScrollView scroll =
                new ScrollView(context) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        int max = px(1260);
                        int height =
                                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                                        ? max
                                        : Math.min(max, MeasureSpec.getSize(heightMeasureSpec));
                        super.onMeasure(
                                widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                    }
                };
        scroll.setFillViewport(false);
        scroll.setClipToPadding(true);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffffffff);
        background.setCornerRadius(px(18));
        background.setStroke(Math.max(1, px(3)), 0xffe2e2e2);
        scroll.setBackground(background);
        dialog.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(px(33), px(33), px(33), px(33));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // The text uses the same field choice as the list row, via content(), and is selectable so
        // it can be copied.
        TextView content = text(context, content(notice), 45, 0xff000000, false);
        content.setTextIsSelectable(true);
        content.setLineSpacing(px(9), 1f);
        body.addView(content, new LinearLayout.LayoutParams(-1, -2));
        // The delete button appears only when the last reply or preview granted rights and the
        // notice has a non-empty value in the checked field.
        if (canDelete
                && !TextUtils.isEmpty(
                        notice.optString(StringDecoder._se_v1("").intern(), ""))) {
            TextView delete =
                    text(context, StringDecoder._se_v1("").intern(), 44, BLUE, true);
            delete.setGravity(Gravity.CENTER);
            delete.setMinHeight(AndroidUtilities.dp(44));
            delete.setOnClickListener(
                    view -> {
                        // Ignores taps while a delete is already running.
                        if (deleting) return;
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getParentActivity());
                        builder.setTitle(
                                StringDecoder._se_v1("")
                                        .intern());
                        builder.setMessage(
                                StringDecoder._se_v1("")
                                        .intern());
                        builder.setNegativeButton(
                                StringDecoder._se_v1("")
                                        .intern(),
                                null);
                        builder.setPositiveButton(
                                StringDecoder._se_v1("")
                                        .intern(),
                                (dialogInterface, which) -> {
                                    // Closes the overlay before the request, so the notice being
                                    // deleted is not left on screen.
                                    closeNotice();
                                    deleteNotice(
                                            notice.optString(
                                                    StringDecoder._se_v1("")
                                                            .intern()));
                                });
                        showDialog(builder.create());
                    });
            body.addView(delete, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    private void deleteNotice(String messageId) {
        // Checked again here because canDelete or deleting may have changed while the confirmation
        // dialog was open.
        if (destroyed || deleting || !canDelete) return;
        // In preview mode, a toast replaces the request and nothing is removed.
        if (qaState != null) {
            Toast.makeText(
                            getParentActivity(),
                            StringDecoder._se_v1("")
                                    .intern(),
                            Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // While set, list taps, loads and the footer are blocked until the reply arrives.
        deleting = true;
        renderState();
        JSONObject payload = body();
        try {
            payload.put(
                    StringDecoder._se_v1("").intern(),
                    StringDecoder._se_v1("").intern());
            payload.put(StringDecoder._se_v1("").intern(), messageId);
        } catch (Exception ignored) {
        }
        GatNativeChat.request(
                this,
                StringDecoder._se_v1("").intern(),
                payload,
                (ok, error, data) -> {
                    if (destroyed) return;
                    deleting = false;
                    // The message is a fixed success text, a fixed failure text when the error is
                    // empty, or the error formatted by GatUserMessage.
                    Toast.makeText(
                                    getParentActivity(),
                                    ok
                                            ? StringDecoder._se_v1("")
                                                    .intern()
                                            : TextUtils.isEmpty(error)
                                                    ? StringDecoder._se_v1("")
                                                            .intern()
                                                    : GatUserMessage.forDisplay(
                                                            error,
                                                            StringDecoder._se_v1("")
                                                                    .intern()),
                                    Toast.LENGTH_SHORT)
                            .show();
                    // Only a successful reply that carries data is passed to the caller.
                    if (ok && data != null && onNoticesChanged != null) {
                        onNoticesChanged.run(data);
                    }
                    // Reloads from the first page whatever the outcome, so the list matches the
                    // server.
                    loadNotices(true);
                });
    }

    /**
     * Returns whether an overlay was removed; the back area uses this to close a notice before it
     * leaves the screen.
     */
    private boolean closeNotice() {
        if (detailOverlay == null) return false;
        root.removeView(detailOverlay);
        detailOverlay = null;
        return true;
    }

    private void place(FrameLayout layer, View child, float x, float y, float width, float height) {
        layer.addView(
                child,
                LayoutHelper.createFrame(
                        dp(width),
                        dp(height),
                        Gravity.LEFT | Gravity.TOP,
                        dp(x),
                        dp(y),
                        0,
                        0));
    }

    /**
     * Converts design units to dp. Example: with a factor of 0.32, 235 units is 75.2 dp.
     */
    private float dp(float source) { return source * sourceToDp; }

    /**
     * Converts design units to whole pixels through dp, then AndroidUtilities.dp. Example: 225
     * units becomes 72 dp, which is 216 px at density 3.
     */
    private int px(float source) { return AndroidUtilities.dp(dp(source)); }

    /**
     * The base payload with the group id and chat id; each request then adds its own action and
     * arguments.
     */
    private JSONObject body() {
        JSONObject object = new JSONObject();
        try {
            object.put(StringDecoder._se_v1("").intern(), groupId);
            object.put(StringDecoder._se_v1("").intern(), chatId);
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * A decorative image stretched to fill its frame and hidden from accessibility services.
     */
    private ImageView skin(Context context, int drawable) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawable);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        style(view, value, size, color, bold);
        return view;
    }

    /**
     * Text size is in design units scaled to dp, so 48 units at a 0.32 factor is 15.36 dp, growing
     * and shrinking with screen width.
     */
    private void style(TextView view, String value, int size, int color, boolean bold) {
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp(size));
        view.setIncludeFontPadding(false);
        view.setTextColor(color);
        if (bold) view.setTypeface(AndroidUtilities.bold());
    }

    /**
     * Prefers the second field, falls back to the first, and trims the result. If both are
     * missing, the result is empty, and such rows are filtered out on load.
     */
    private static String content(JSONObject notice) {
        String main = notice.optString(StringDecoder._se_v1("").intern(), "");
        return notice.optString(
                        StringDecoder._se_v1("").intern(),
                        main)
                .trim();
    }

    /**
     * Returns an empty string when the time field is missing or blank; otherwise it returns the
     * trimmed value with a fixed prefix.
     */
    private static String publicationTime(JSONObject notice) {
        String value =
                notice.optString(
                                StringDecoder._se_v1("").intern(),
                                "")
                        .trim();
        return TextUtils.isEmpty(value)
                ? ""
                : StringDecoder._se_v1("").intern() + value;
    }

    /**
     * Reads the outer notices list directly, so any change to that list must be followed by
     * renderState.
     */
    private class NoticeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int p) {
            return notices.get(p);
        }

        @Override
        public long getItemId(int p) {
            // Uses the position as the id, so ids are not stable when the list is refilled.
            return p;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their children, which are added in a fixed order: background 0,
            // icon 1, body 2, time 3.
            FrameLayout row = (FrameLayout) convertView;
            if (row == null) {
                Context context = parent.getContext();
                row = new FrameLayout(context);
                row.setLayoutParams(
                        new AbsListView.LayoutParams(
                                LayoutHelper.MATCH_PARENT, px(225)));
                // Starts at -2 with a width of 1130, a little wider than the 1125-unit design
                // width, so it reaches both edges.
                place(row, skin(context, R.drawable.im_group_announcement_row), -2, 0, 1130, 222);
                TextView icon = text(context, StringDecoder._se_v1("").intern(), 30, 0xffffffff, true);
                icon.setGravity(Gravity.CENTER);
                place(row, icon, 33, 25, 89, 40);
                TextView body = text(context, "", 48, 0xff000000, true);
                body.setSingleLine(true);
                body.setEllipsize(TextUtils.TruncateAt.END);
                body.setGravity(Gravity.CENTER_VERTICAL);
                place(row, body, 179, 67, 890, 86);
                TextView time = text(context, "", 38, 0xff000000, true);
                time.setSingleLine(true);
                time.setEllipsize(TextUtils.TruncateAt.END);
                time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                place(row, time, 148, 163, 950, 59);
            }
            // Only the body and time are updated for each row; the getChildAt indices depend on
            // the insertion order above.
            JSONObject notice = notices.get(position);
            ((TextView) row.getChildAt(2)).setText(content(notice));
            ((TextView) row.getChildAt(3)).setText(publicationTime(notice));
            return row;
        }
    }
}
