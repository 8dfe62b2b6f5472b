/*
 * Builds a full-screen list of the account's login sessions and lets the user end any session that
 * is not the current one. Views are placed by design-file pixel coordinates scaled to the screen
 * width. createView sets the scale factor and fills the two row lists, either with fixed sample
 * rows or by requesting the session list from the server; render then rebuilds every child view
 * from those lists. Each server callback runs on the UI thread, refills or trims the lists and
 * calls render again, so the lists are the only state the views are drawn from. Failures from
 * either request are shown in an alert dialog.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatDeviceManagementActivity extends BaseFragment {

    /**
     * Screen width in dp at which scaleFactor is 1; design coordinates are pixels at PSD_UNIT
     * times dp, so the 1125-wide backgrounds span exactly these 375 dp.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    private static final float PSD_UNIT = 3f;
    private static final float PSD_TOP_BAR_TOP = 199f;
    private static final float PSD_TOP_BAR_HEIGHT = 168f;
    private static final float PSD_BODY_TOP = 365f;
    private static final float PSD_BODY_HEIGHT = 2071f;
    private static final float PSD_ROW_WIDTH = 1034f;
    private static final float PSD_ROW_HEIGHT = 242f;
    /**
     * The step equals the row height, so consecutive rows touch with no gap between them.
     */
    private static final float PSD_ROW_STEP = 242f;

    /**
     * Rows for the first panel (sessions flagged as current) and the second panel (all others);
     * render only reads them, while mock seeding and the UI-thread request callbacks change them.
     */
    private final ArrayList<DeviceRow> currentDevices = new ArrayList<>();
    private final ArrayList<DeviceRow> loggedOutDevices = new ArrayList<>();

    private FrameLayout content;
    /**
     * True while the session request is outstanding; render adds a hint line at the bottom of the
     * screen while it is set.
     */
    private boolean loading;
    private float scaleFactor = 1f;

    @Override
    public View createView(Context context) {
        // The fragment draws its own top bar image, so the standard action bar is not added to the
        // container.
        actionBar.setAddToContainer(false);
        // Must run before any view is built, because every sp, psd and sf call reads scaleFactor.
        updateScaleFactor();
        if (shouldUsePsdMock()) {
            seedMockRows();
        } else {
            currentDevices.clear();
            loggedOutDevices.clear();
        }

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffffffff);

        // Kept separate from root so render can clear and rebuild it without replacing
        // fragmentView.
        content = new FrameLayout(context);
        root.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        render(context);
        if (!shouldUsePsdMock()) {
            // This first render runs with loading false and empty lists; loadAuthorizations then
            // sets loading and renders again before the request goes out.
            loadAuthorizations(context);
        }
        fragmentView = root;
        return fragmentView;
    }

    private void render(Context context) {
        // Rebuilding everything on each call keeps the views in step with the lists; content must
        // already exist, which createView ensures.
        content.removeAllViews();
        content.setBackgroundColor(0xffffffff);

        buildTopBar(context);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // The scroll area starts below the top bar: design y 365 is about 121.7 dp at scale 1, and
        // 199 + 168 for the bar also ends at 365.
        addPsdView(content, scrollView, 1125f, PSD_BODY_HEIGHT, 0, PSD_BODY_TOP);

        FrameLayout body = new FrameLayout(context);
        // The body height is fixed at PSD_BODY_HEIGHT whatever the number of rows.
        scrollView.addView(body, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, psd(PSD_BODY_HEIGHT), Gravity.TOP));
        addPsdImage(body, context, R.drawable.im_device_body_bg, 1125f, PSD_BODY_HEIGHT, 0, 0, ImageView.ScaleType.FIT_XY);

        float y = 185f;
        float endY = buildSection(context, body, y, StringDecoder._se_v1("").intern(), currentDevices, false);
        // The second panel starts at design y 614 or 82 below the first panel, whichever is lower.
        // With one current row, endY is 185 + 347 = 532 and 532 + 82 = 614, so both agree; with
        // three current rows the panel is 347 + 2 × 242 = 831, endY 1016, and y becomes 1098.
        y = Math.max(614f, endY + 82f);
        buildSection(context, body, y, StringDecoder._se_v1("").intern(), loggedOutDevices, true);

        if (loading) {
            TextView hint = text(context, StringDecoder._se_v1("").intern(), 12, 0xff666666, true);
            hint.setGravity(Gravity.CENTER);
            // Added to content rather than the scrolling body, so the hint stays at design y 2240
            // on screen.
            addPsdView(content, hint, 1125f, 72, 0, 2240);
        }
    }

    /**
     * Returns the section's bottom edge in design pixels. The base height already holds one row
     * for the current panel and two for the logged-out panel, and each further row adds
     * PSD_ROW_STEP; an empty list counts as one row, so the panel keeps its base height. Example:
     * four logged-out rows give 4 − 2 = 2 extra, 620 + 484 = 1104.
     */
    private float buildSection(Context context, FrameLayout body, float top, String title, ArrayList<DeviceRow> rows, boolean loggedOut) {
        int visibleRows = Math.max(1, rows.size());
        int duplicatedRows = Math.max(0, visibleRows - (loggedOut ? 2 : 1));
        float panelHeight = (loggedOut ? 620f : 347f) + duplicatedRows * PSD_ROW_STEP;
        // The panel view is drawn taller than the distance it advances the layout.
        float panelFrameHeight = panelHeight + 30f;
        FrameLayout panel = new FrameLayout(context);
        addPsdView(body, panel, 1114f, panelFrameHeight, 13f, top);
        panel.addView(cutImage(context, loggedOut ? R.drawable.im_device_panel_logged_bg : R.drawable.im_device_panel_current_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(psd(1114f), psd(panelFrameHeight), Gravity.TOP | Gravity.LEFT));

        TextView header = text(context, title, 14, 0xff000000, true);
        header.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        panel.addView(header, LayoutHelper.createFrame(sp(520f), sp(58f), Gravity.TOP | Gravity.LEFT, sp(50f), sp(25f), 0, 0));

        // Offset of the first row below the panel's header area.
        float y = loggedOut ? 97f : 96f;
        // An empty list shows a centered placeholder where the first row would be, and the loop
        // below then adds nothing.
        if (rows.isEmpty()) {
            TextView empty = text(context, loggedOut ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12, 0xff888888, true);
            empty.setGravity(Gravity.CENTER);
            panel.addView(empty, LayoutHelper.createFrame(sp(780f), sp(120f), Gravity.TOP | Gravity.LEFT, sp(170f), sp(35f + y), 0, 0));
        }
        for (DeviceRow row : rows) {
            addDeviceRow(context, panel, row, y, loggedOut);
            y += PSD_ROW_STEP;
        }
        return top + panelHeight;
    }

    /**
     * Places one row at design y inside the panel. Logged-out rows narrow the text columns from
     * 780 to 570 so the text ends before the remove button at x 787.
     */
    private void addDeviceRow(Context context, FrameLayout panel, DeviceRow row, float y, boolean loggedOut) {
        FrameLayout rowView = new FrameLayout(context);
        panel.addView(rowView, LayoutHelper.createFrame(psd(PSD_ROW_WIDTH), psd(PSD_ROW_HEIGHT), Gravity.TOP | Gravity.LEFT, sp(34f), sp(y), 0, 0));
        rowView.addView(cutImage(context, R.drawable.im_device_row_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(psd(PSD_ROW_WIDTH), psd(PSD_ROW_HEIGHT), Gravity.TOP | Gravity.LEFT));
        rowView.addView(cutImage(context, R.drawable.im_device_icon_phone, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(sp(100f), sp(100f), Gravity.TOP | Gravity.LEFT, sp(41f), sp(34f), 0, 0));

        TextView name = text(context, row.name, 15, 0xff777777, true);
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        name.setSingleLine(true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Auto-sizing needs API 26; older devices keep the fixed size and rely on the end
        // ellipsis.
        if (Build.VERSION.SDK_INT >= 26) {
            // Lets the text shrink from 15 down to 10 in steps of 1 before it is ellipsized.
            name.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, 1);
        }
        rowView.addView(name, LayoutHelper.createFrame(sp(loggedOut ? 570f : 780f), sp(62f), Gravity.TOP | Gravity.LEFT, sp(178f), sp(26f), 0, 0));

        TextView region = text(context, row.region, 11, 0xff777777, true);
        region.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        region.setSingleLine(true);
        region.setMaxLines(1);
        region.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= 26) {
            region.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1, 1);
        }
        rowView.addView(region, LayoutHelper.createFrame(sp(loggedOut ? 570f : 780f), sp(55f), Gravity.TOP | Gravity.LEFT, sp(178f), sp(92f), 0, 0));

        if (loggedOut) {
            FrameLayout remove = new FrameLayout(context);
            remove.setClickable(true);
            // The listener captures this row object, so a successful removal deletes exactly this
            // entry from loggedOutDevices.
            remove.setOnClickListener(v -> terminateAuthorization(context, row));
            rowView.addView(remove, LayoutHelper.createFrame(sp(202f), sp(74f), Gravity.TOP | Gravity.LEFT, sp(787f), sp(132f), 0, 0));
            remove.addView(cutImage(context, R.drawable.im_device_delete_button_bg, ImageView.ScaleType.FIT_XY), LayoutHelper.createFrame(sp(202f), sp(74f), Gravity.TOP | Gravity.LEFT));
            remove.addView(cutImage(context, R.drawable.im_device_delete_icon, ImageView.ScaleType.FIT_CENTER), LayoutHelper.createFrame(sp(26f), sp(26f), Gravity.TOP | Gravity.LEFT, sp(14f), sp(13f), 0, 0));
            TextView removeText = text(context, StringDecoder._se_v1("").intern(), 8, 0xff000000, true);
            removeText.setGravity(Gravity.CENTER);
            remove.addView(removeText, LayoutHelper.createFrame(sp(126f), sp(34f), Gravity.TOP | Gravity.LEFT, sp(46f), sp(10f), 0, 0));
        }
    }

    private void buildTopBar(Context context) {
        addPsdImage(content, context, R.drawable.im_device_top_bar, 1125f, PSD_TOP_BAR_HEIGHT, 0, PSD_TOP_BAR_TOP, ImageView.ScaleType.FIT_XY);

        View backHit = new View(context);
        // An invisible hit area over the left end of the top bar acts as the back button; 180 ×
        // 160 design pixels is 60 × about 53 dp at scale 1.
        addPsdView(content, backHit, 180, 160, 0, PSD_TOP_BAR_TOP + 6);
        backHit.setOnClickListener(v -> finishFragment());
    }

    private ImageView addImage(FrameLayout parent, Context context, int resId, int width, int height, int left, int top, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        addView(parent, view, width, height, left, top);
        return view;
    }

    private ImageView addPsdImage(FrameLayout parent, Context context, int resId, float width, float height, float left, float top, ImageView.ScaleType scaleType) {
        ImageView view = cutImage(context, resId, scaleType);
        addPsdView(parent, view, width, height, left, top);
        return view;
    }

    private View addPsdView(FrameLayout parent, View view, float width, float height, float left, float top) {
        parent.addView(view, LayoutHelper.createFrame(sp(width), sp(height), Gravity.TOP | Gravity.LEFT, sp(left), sp(top), 0, 0));
        return view;
    }

    private void addView(FrameLayout parent, View view, int width, int height, int left, int top) {
        parent.addView(view, LayoutHelper.createFrame(scaled(width), scaled(height), Gravity.TOP | Gravity.LEFT, scaled(left), scaled(top), 0, 0));
    }

    private ImageView cutImage(Context context, int resId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(context);
        image.setImageResource(resId);
        image.setScaleType(scaleType);
        return image;
    }

    private TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(value);
        // The size is in dip, not sp, and is multiplied by scaleFactor, so text follows the screen
        // width rather than the system font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        textView.setTextColor(color);
        // Dropping font padding keeps the glyphs inside the design-sized boxes that the views are
        // given.
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        return textView;
    }

    private GradientDrawable roundRect(int color, int radius, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(px(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(px(strokeWidth), strokeColor);
        }
        return drawable;
    }

    private int px(float value) {
        return AndroidUtilities.dp(value * scaleFactor);
    }

    // Negative values are layout constants such as MATCH_PARENT and are passed through unscaled.
    private int scaled(int value) {
        if (value < 0) {
            return value;
        }
        return Math.round(value * scaleFactor);
    }

    private int psd(float value) {
        // Rounds to whole dp for sizes taken as ints: 1114 at scale 1 gives 371.33, which becomes
        // 371.
        return Math.round(sp(value));
    }

    private float sf(float value) {
        return value * scaleFactor;
    }

    // Converts design-file pixels (drawn at PSD_UNIT times the dp size) to scaled dp.
    private float sp(float value) {
        return value / PSD_UNIT * scaleFactor;
    }

    private void updateScaleFactor() {
        // Example: 1080 px at density 2.625 is about 411.4 dp, so scaleFactor is about 1.097. A
        // width of zero or less falls back to the design width, giving factor 1.
        float screenWidthDp = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        float base = screenWidthDp <= 0f ? DESIGN_WIDTH_DP : screenWidthDp;
        scaleFactor = base / DESIGN_WIDTH_DP;
    }

    private void loadAuthorizations(Context context) {
        loading = true;
        render(context);
        TL_account.getAuthorizations request = new TL_account.getAuthorizations();
        // The callback moves to the UI thread because it changes the lists and rebuilds views.
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loading = false;
            // The lists are cleared on failure as well as success, so after an error both panels
            // show their placeholders.
            currentDevices.clear();
            loggedOutDevices.clear();
            if (error == null && response instanceof TL_account.authorizations) {
                TL_account.authorizations authorizations = (TL_account.authorizations) response;
                for (TLRPC.TL_authorization authorization : authorizations.authorizations) {
                    if (authorization == null) {
                        continue;
                    }
                    DeviceRow row = deviceRowFromAuthorization(authorization);
                    // A session counts as current if its current field is set or bit 0 of flags is
                    // set; deviceRowFromAuthorization repeats the same test.
                    if (authorization.current || (authorization.flags & 1) != 0) {
                        currentDevices.add(row);
                    } else {
                        loggedOutDevices.add(row);
                    }
                }
            } else {
                String errorText = StringDecoder._se_v1("").intern();
                if (error != null && !TextUtils.isEmpty(error.text)) {
                    errorText = GatUserMessage.forDisplay(error.text, errorText);
                }
                showModal(StringDecoder._se_v1("").intern(), errorText);
            }
            // Only re-renders when the view hierarchy exists.
            if (content != null) {
                render(context);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    /**
     * The name falls back from device_model, to platform plus system version, to the local device
     * name for the current session or fixed text for others. The location falls back from region
     * to country to ip. Current sessions show fixed text instead of the last-active time, and the
     * second line is that text alone when no location is known.
     */
    private DeviceRow deviceRowFromAuthorization(TLRPC.TL_authorization authorization) {
        boolean current = authorization.current || (authorization.flags & 1) != 0;
        String name = firstNonEmpty(authorization.device_model, joinDeviceName(authorization.platform, authorization.system_version), current ? localDeviceName() : StringDecoder._se_v1("").intern());
        String location = firstNonEmpty(authorization.region, authorization.country, authorization.ip);
        String meta = current ? StringDecoder._se_v1("").intern() : LocaleController.formatDateTime(authorization.date_active, true);
        String region = TextUtils.isEmpty(location) ? meta : location + StringDecoder._se_v1("").intern() + meta;
        return new DeviceRow(authorization.hash, name, region, current);
    }

    /**
     * Sample rows are used only when the build is a debug version or the package name matches a
     * fixed value, and a stored boolean preference is also set; the preference defaults to false.
     */
    private boolean shouldUsePsdMock() {
        Context context = ApplicationLoader.applicationContext;
        String packageName = context.getPackageName();
        return (BuildVars.DEBUG_VERSION || StringDecoder._se_v1("").intern().equals(packageName)) &&
            context.getSharedPreferences(StringDecoder._se_v1("").intern(), Context.MODE_PRIVATE)
                .getBoolean(StringDecoder._se_v1("").intern(), false);
    }

    /**
     * The sample logged-out rows have nonzero hashes, so their remove buttons pass the guard in
     * terminateAuthorization.
     */
    private void seedMockRows() {
        currentDevices.clear();
        loggedOutDevices.clear();
        currentDevices.add(new DeviceRow(0, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), true));
        loggedOutDevices.add(new DeviceRow(1, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), false));
        loggedOutDevices.add(new DeviceRow(2, StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), false));
    }

    private void terminateAuthorization(Context context, DeviceRow row) {
        // Current sessions and rows with hash 0 never send a request, and nothing is shown to the
        // user in that case.
        if (row == null || row.current || row.hash == 0) {
            return;
        }
        TL_account.resetAuthorization request = new TL_account.resetAuthorization();
        request.hash = row.hash;
        int reqId = ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (error == null && response instanceof TLRPC.TL_boolTrue) {
                // The row is removed only after the server returns true; DeviceRow does not
                // override equals, so this removes the captured instance itself.
                loggedOutDevices.remove(row);
                render(context);
            } else {
                String errorText = StringDecoder._se_v1("").intern();
                if (error != null && !TextUtils.isEmpty(error.text)) {
                    errorText = GatUserMessage.forDisplay(error.text, StringDecoder._se_v1("").intern());
                }
                showModal(StringDecoder._se_v1("").intern(), errorText);
            }
        }), ConnectionsManager.RequestFlagFailOnServerErrors);
        ConnectionsManager.getInstance(currentAccount).bindRequestToGuid(reqId, classGuid);
    }

    private String localDeviceName() {
        return firstNonEmpty(Build.MODEL, Build.DEVICE, StringDecoder._se_v1("").intern());
    }

    /**
     * The separator goes in only when both parts are non-empty: platform " Android " with an empty
     * version gives "Android".
     */
    private String joinDeviceName(String platform, String systemVersion) {
        String safePlatform = platform == null ? "" : platform.trim();
        String safeSystem = systemVersion == null ? "" : systemVersion.trim();
        return (safePlatform + (TextUtils.isEmpty(safePlatform) || TextUtils.isEmpty(safeSystem) ? "" : StringDecoder._se_v1("").intern()) + safeSystem).trim();
    }

    /**
     * Skips null, empty and whitespace-only values and returns the first remaining one trimmed;
     * returns "" when none qualifies. Example: ("  ", " Pixel ") gives "Pixel".
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    private void showModal(String title, String message) {
        // The dialog is skipped silently when the fragment has no parent activity.
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringDecoder._se_v1("").intern(), null);
        showDialog(builder.create());
    }

    @Override
    public String toString() {
        return StringDecoder._se_v1("").intern();
    }

    /**
     * An immutable snapshot of one session; hash is what resetAuthorization is sent with, and
     * current stops the row from being removed.
     */
    private static class DeviceRow {
        final long hash;
        final String name;
        final String region;
        final boolean current;

        DeviceRow(long hash, String name, String region, boolean current) {
            this.hash = hash;
            this.name = name;
            this.region = region;
            this.current = current;
        }
    }
}
