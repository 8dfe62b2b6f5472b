/*
 * Shows a full-screen dialog listing four network routes, each row with a name, a latency badge
 * and a radio check, and submits the chosen route. Every position and size is a design value at
 * three units per dp, scaled to the screen width by dp(). When onCreate runs, route data is
 * requested from GatProtocolRepository and applied to the rows. Submitting first calls the check
 * request and then, only if that succeeds, the switch request. On switch success the listener is
 * told and the dialog closes. selectedRouteIndex, lineIds and repairSubmitting are shared by the
 * click handlers and the repository callbacks.
 */
package org.telegram.ui.Components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.GatProtocolRepository;

public class GatNetworkRepairDialog extends Dialog {
    /**
     * scaleFactor is the screen width in dp divided by this value, so a 375dp-wide screen gives a
     * scale of 1.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Each route row's rectangle in screen-level design units, indexed by route. buildView
     * subtracts (248, 491) to make them list-local, so row 0 sits at (29, 36) inside the list.
     */
    private static final float[] ROUTE_X = {277f, 287f, 287f, 287f};
    private static final float[] ROUTE_Y = {527f, 668f, 804f, 944f};
    private static final float[] ROUTE_W = {566f, 564f, 564f, 564f};
    private static final float[] ROUTE_H = {106f, 104f, 104f, 104f};
    /**
     * Radio rectangles in the same screen-level units. createRouteItem subtracts the row origin,
     * which places row 0's radio at (46, 18) inside its row.
     */
    private static final float[] RADIO_X = {323f, 330f, 330f, 330f};
    private static final float[] RADIO_Y = {545f, 689f, 824f, 963f};
    private static final float[] RADIO_W = {68f, 64f, 64f, 64f};
    private static final float[] RADIO_H = {68f, 65f, 65f, 65f};
    /**
     * Latency badge rectangles, made row-local the same way as the radios.
     */
    private static final float[] LATENCY_X = {674f, 674f, 674f, 674f};
    private static final float[] LATENCY_Y = {531f, 668f, 804f, 944f};
    private static final float[] LATENCY_W = {174f, 176f, 176f, 176f};
    private static final float[] LATENCY_H = {98f, 101f, 101f, 101f};
    /**
     * Per-row fallback ids. They seed lineIds and replace any server entry that has no id.
     */
    private static final String[] DEFAULT_LINE_IDS = {
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern(),
            StringDecoder.decode("").intern()
    };

    private final FrameLayout rootView;
    /**
     * These three arrays are filled by createRouteItem at the route's index and stay null until
     * buildView runs.
     */
    private final ImageView[] checkViews = new ImageView[4];
    private final TextView[] routeTextViews = new TextView[4];
    private final TextView[] latencyTextViews = new TextView[4];
    /**
     * A clone, so server updates to one dialog's ids never touch the shared static defaults.
     */
    private final String[] lineIds = DEFAULT_LINE_IDS.clone();
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private FrameLayout repairButtonView;
    private OnRepairClickListener onRepairClickListener;
    /**
     * Index of the row whose check is visible. It is written only by updateSelectedRoute.
     */
    private int selectedRouteIndex;
    /**
     * Must be set before buildView, because dp() reads it. The constructor calls updateScaleFactor
     * first for that reason.
     */
    private float scaleFactor = 1f;

    /**
     * Receives the selected row index after a successful switch, just before the dialog dismisses.
     */
    public interface OnRepairClickListener {
        void onRepairClick(int selectedRouteIndex);
    }

    /**
     * A TextView that paints its text twice to draw a coloured outline around the glyphs.
     */
    private static class OutlinedTextView extends TextView {
        private int strokeColor = Color.WHITE;
        private float strokeWidth = AndroidUtilities.dp(1);

        public OutlinedTextView(Context context) {
            super(context);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        public void setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The first pass strokes the outline in strokeColor. The second pass fills in the
            // saved text colour on top of it. The style, stroke width and colour are put back
            // afterwards so later drawing is unaffected.
            TextPaint paint = getPaint();
            Paint.Style oldStyle = paint.getStyle();
            float oldStrokeWidth = paint.getStrokeWidth();
            // The current colour is captured before the stroke pass overwrites it, so the fill
            // pass can restore it.
            int currentTextColor = getCurrentTextColor();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            super.setTextColor(strokeColor);
            super.onDraw(canvas);

            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(oldStrokeWidth);
            super.setTextColor(currentTextColor);
            super.onDraw(canvas);
            paint.setStyle(oldStyle);
        }
    }

    /**
     * The whole view tree is built here, but it is attached to the window only in onCreate.
     */
    public GatNetworkRepairDialog(Context context) {
        super(context, R.style.TransparentDialogNoAnimation);
        updateScaleFactor(context);
        rootView = new FrameLayout(context);
        rootView.setClipChildren(false);
        rootView.setClipToPadding(false);
        buildView(context);
        setCanceledOnTouchOutside(false);
    }

    public void setOnRepairClickListener(OnRepairClickListener listener) {
        onRepairClickListener = listener;
    }

    /**
     * Turns a design-unit rectangle into a pixel size and top-left margins, so each child is
     * placed absolutely inside its parent. For example, a width of 706 at scale 1 becomes
     * dp(235.3).
     */
    private void addPsdChild(FrameLayout parent, View child, float left, float top, float width, float height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(width), dp(height), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = dp(left);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    /**
     * Reads up to four line objects, each with an id, a name and a latency. Missing fields get
     * per-row fallbacks. A row flagged by the boolean field, or whose id equals the repair line
     * id, becomes selected. A later match overrides an earlier one. If nothing matches, the
     * current selection stays.
     */
    private void applyNetworkRepairData(JSONObject data) {
        JSONArray lines = data.optJSONArray(StringDecoder.decode("").intern());
        String repairLineId = data.optString(StringDecoder.decode("").intern(), "");
        int defaultIndex = selectedRouteIndex;
        if (lines != null) {
            // Entries beyond four are ignored. A shorter array leaves the remaining rows as they
            // were.
            int count = Math.min(lines.length(), lineIds.length);
            for (int i = 0; i < count; i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line == null) {
                    // A null or non-object entry keeps that row's previous id and texts.
                    continue;
                }
                String fallbackLineId = DEFAULT_LINE_IDS[i];
                String lineId = line.optString(StringDecoder.decode("").intern(), fallbackLineId);
                // The fallback name is a prefix plus the 1-based row number, so row index 2 gets
                // the prefix followed by 3.
                String fallbackName = new StringBuilder(StringDecoder.decode("").intern()).append(i + 1).toString();
                String name = line.optString(StringDecoder.decode("").intern(), fallbackName);
                // The fallback latencies run 155, 173, 191 and 209 for rows 0 to 3.
                int fallbackLatency = 155 + i * 18;
                int latency = line.optInt(StringDecoder.decode("").intern(), fallbackLatency);

                lineIds[i] = lineId;
                if (routeTextViews[i] != null) {
                    routeTextViews[i].setText(name);
                }
                if (latencyTextViews[i] != null) {
                    latencyTextViews[i].setText(latency + StringDecoder.decode("").intern());
                }
                if (line.optBoolean(StringDecoder.decode("").intern(), false)
                        || lineId.equals(repairLineId)) {
                    defaultIndex = i;
                }
            }
        }
        // Always runs, even when lines is null, so the check views are refreshed.
        updateSelectedRoute(defaultIndex);
    }

    /**
     * Children are added in stacking order: the full-screen dim image, the panel, the title icon
     * and title, the list area, four route rows, then the cancel and fix buttons.
     */
    private void buildView(Context context) {
        ImageView dimBackground = createImage(context, R.drawable.im_network_repair_dim_bg);
        rootView.addView(dimBackground, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));

        FrameLayout panelContent = new FrameLayout(context);
        panelContent.setClipChildren(false);
        panelContent.setClipToPadding(false);
        panelContent.addView(createImage(context, R.drawable.im_network_repair_panel_bg), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));
        // The panel is 706 by 865 design units, about 235 by 288 dp at scale 1.
        addPsdChild(rootView, panelContent, 210f, 391f, 706f, 865f);

        ImageView titleIcon = createImage(context, R.drawable.im_network_repair_title_icon);
        addPsdChild(panelContent, titleIcon, 216f, 18f, 84f, 79f);

        TextView title = createText(context, StringDecoder.decode("").intern(), 20, Color.BLACK, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setIncludeFontPadding(true);
        title.setSingleLine(true);
        // The negative top of -6 puts the title slightly above the panel. The non-clipping parents
        // let it still draw there.
        addPsdChild(panelContent, title, 302f, -6f, 300f, 116f);

        FrameLayout listContent = new FrameLayout(context);
        listContent.setClipChildren(false);
        listContent.setClipToPadding(false);
        listContent.addView(createImage(context, R.drawable.im_network_repair_content_bg), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));
        addPsdChild(panelContent, listContent, 38f, 100f, 641f, 725f);

        // The three resource arrays are indexed by route. Route 4 reuses the second latency
        // background.
        int[] routeBackgrounds = {
                R.drawable.im_network_repair_route_bg_1,
                R.drawable.im_network_repair_route_bg_2,
                R.drawable.im_network_repair_route_bg_3,
                R.drawable.im_network_repair_route_bg_4
        };
        int[] radioBackgrounds = {
                R.drawable.im_network_repair_radio_bg,
                R.drawable.im_network_repair_radio_bg_2,
                R.drawable.im_network_repair_radio_bg_3,
                R.drawable.im_network_repair_radio_bg_4
        };
        int[] latencyBackgrounds = {
                R.drawable.im_network_repair_latency_bg_1,
                R.drawable.im_network_repair_latency_bg_2,
                R.drawable.im_network_repair_latency_bg_3,
                R.drawable.im_network_repair_latency_bg_2
        };

        for (int i = 0; i < 4; i++) {
            FrameLayout route = createRouteItem(context, i, routeBackgrounds[i], radioBackgrounds[i], latencyBackgrounds[i]);
            // 248 and 491 are the list area's screen-level origin (panel 210 + 38 and 391 + 100),
            // which turns screen-level rectangles into list-local ones.
            addPsdChild(listContent, route, ROUTE_X[i] - 248f, ROUTE_Y[i] - 491f, ROUTE_W[i], ROUTE_H[i]);
        }

        FrameLayout cancelButton = createActionButton(context, R.drawable.im_network_repair_cancel_bg, StringDecoder.decode("").intern(), 16, Color.BLACK);
        // Cancel only dismisses. A repository callback that arrives later sees isShowing() false
        // and returns.
        cancelButton.setOnClickListener(v -> dismiss());
        addPsdChild(listContent, cancelButton, 55f, 587f, 226f, 99f);

        FrameLayout fixButton = createActionButton(context, R.drawable.im_network_repair_fix_bg, StringDecoder.decode("").intern(), 16, Color.WHITE);
        // Kept so setRepairButtonEnabled can disable and fade it while a submit is pending.
        repairButtonView = fixButton;
        fixButton.setOnClickListener(v -> submitRepair());
        addPsdChild(listContent, fixButton, 319f, 587f, 226f, 99f);

        // Row 0 is selected until server data picks another row.
        updateSelectedRoute(0);
    }

    /**
     * Builds a stretched background image with centred, single-line, bold text on top.
     */
    private FrameLayout createActionButton(Context context, int backgroundRes, String text, int textSizeSp, int textColor) {
        FrameLayout button = new FrameLayout(context);
        button.setClickable(true);
        button.addView(createImage(context, backgroundRes), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));
        TextView buttonText = createText(context, text, textSizeSp, textColor, true);
        buttonText.setGravity(Gravity.CENTER);
        buttonText.setSingleLine(true);
        buttonText.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
        button.addView(buttonText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        return button;
    }

    private ImageView createImage(Context context, int resId) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        // FIT_XY stretches the drawable to the exact rectangle and ignores its aspect ratio, so
        // the design rectangles alone decide each shape.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * Builds one route row. It stores the check, name and latency views at the row's index so
     * selection changes and data updates can find them later.
     */
    private FrameLayout createRouteItem(Context context, int index, int routeBg, int radioBg, int latencyBg) {
        FrameLayout item = new FrameLayout(context);
        item.setClipChildren(false);
        item.setClipToPadding(false);
        item.setClickable(true);
        // A tap anywhere on the row selects it, using the index captured for that row.
        item.setOnClickListener(v -> updateSelectedRoute(index));
        item.addView(createImage(context, routeBg), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));

        ImageView radioView = createImage(context, radioBg);
        addPsdChild(item, radioView, RADIO_X[index] - ROUTE_X[index], RADIO_Y[index] - ROUTE_Y[index], RADIO_W[index], RADIO_H[index]);

        ImageView checkView = createImage(context, R.drawable.im_network_repair_radio_check);
        checkViews[index] = checkView;
        // The check is inset by (11, 13) inside the radio at a size of 46 by 41, which is (57, 31)
        // within row 0.
        addPsdChild(item, checkView, RADIO_X[index] - ROUTE_X[index] + 11f, RADIO_Y[index] - ROUTE_Y[index] + 13f, 46f, 41f);

        OutlinedTextView routeText = new OutlinedTextView(context);
        routeText.setText(new StringBuilder(StringDecoder.decode("").intern()).append(index + 1).toString());
        routeText.setTextColor(0xffc30a0a);
        routeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        routeText.setTypeface(Typeface.DEFAULT_BOLD);
        routeText.setGravity(Gravity.CENTER_VERTICAL);
        routeText.setIncludeFontPadding(true);
        routeText.setSingleLine(true);
        routeText.setLineSpacing(0f, 1f);
        routeText.setStrokeColor(Color.WHITE);
        routeText.setStrokeWidth(AndroidUtilities.dp(1.4f));
        routeTextViews[index] = routeText;
        // The text top is a per-row screen value minus the row top. For row 1 that is 659 - 668 =
        // -9, so the text starts slightly above the row. Its x is 145 in row 0 and 135 in the
        // others.
        addPsdChild(item, routeText, 422f - ROUTE_X[index], (index == 0 ? 520f : index == 1 ? 659f : index == 2 ? 795f : 935f) - ROUTE_Y[index], 240f, 124f);

        FrameLayout latencyItem = new FrameLayout(context);
        latencyItem.addView(createImage(context, latencyBg), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL));
        // The latency starts with placeholder text until applyNetworkRepairData sets a value.
        TextView latencyText = createText(context, StringDecoder.decode("").intern(), 18, Color.WHITE, true);
        latencyText.setGravity(Gravity.CENTER);
        latencyText.setSingleLine(true);
        latencyTextViews[index] = latencyText;
        latencyItem.addView(latencyText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        addPsdChild(item, latencyItem, LATENCY_X[index] - ROUTE_X[index], LATENCY_Y[index] - ROUTE_Y[index], LATENCY_W[index], LATENCY_H[index]);

        return item;
    }

    /**
     * Font padding is off by default here. Callers turn it back on where they need it.
     */
    private TextView createText(Context context, String text, int textSizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return textView;
    }

    // Layout values are given at 3x scale and stretched to the screen width.
    private int dp(float px) {
        // For example, 706 design units at a scale of 1.2 give 706 / 3 × 1.2 ≈ 282.4 dp before the
        // conversion to pixels.
        return AndroidUtilities.dp(px / 3f * scaleFactor);
    }

    /**
     * Called once from onCreate. A reply that arrives after dismissal is dropped. A failure with
     * an empty or null message shows no toast.
     */
    private void loadNetworkRepairLines() {
        protocolRepository.getNetworkRepairLines((success, message, data) -> {
            if (!isShowing()) {
                return;
            }
            if (success && data != null) {
                applyNetworkRepairData(data);
            } else if (message != null && message.length() > 0) {
                showToast(message);
            }
        });
    }

    /**
     * Returns the id of the selected row, or the first default id if the index is outside 0 to 3.
     */
    private String selectedLineId() {
        if (selectedRouteIndex >= 0 && selectedRouteIndex < lineIds.length) {
            return lineIds[selectedRouteIndex];
        }
        return DEFAULT_LINE_IDS[0];
    }

    private void setRepairButtonEnabled(boolean enabled) {
        if (repairButtonView != null) {
            repairButtonView.setEnabled(enabled);
            // A disabled button is drawn at 58% opacity.
            repairButtonView.setAlpha(enabled ? 1f : 0.58f);
        }
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Two steps: check, then switch, both using the id captured when Fix was tapped. Tapping
     * another row while the requests are pending does not change what gets submitted.
     */
    private void submitRepair() {
        // Blocks a second submit from the tap until a callback clears the flag.
        if (repairSubmitting) {
            return;
        }
        String lineId = selectedLineId();
        repairSubmitting = true;
        setRepairButtonEnabled(false);
        protocolRepository.checkNetworkRepairLine(lineId, (checkSuccess, checkMessage, checkData) -> {
            if (!isShowing()) {
                // The flag is cleared even after dismissal. The button state is left alone because
                // the dialog is gone.
                repairSubmitting = false;
                return;
            }
            if (checkSuccess && checkData != null) {
                // Check data may update the rows and the selection, but the captured lineId is
                // still what gets switched.
                applyNetworkRepairData(checkData);
            }
            if (!checkSuccess) {
                repairSubmitting = false;
                setRepairButtonEnabled(true);
                // A null or empty message is replaced with a fixed fallback text.
                String message = checkMessage == null || checkMessage.length() <= 0
                        ? StringDecoder.decode("").intern()
                        : checkMessage;
                showToast(message);
                return;
            }
            protocolRepository.switchNetworkRepairLine(lineId, (switchSuccess, switchMessage, switchData) -> {
                if (!isShowing()) {
                    repairSubmitting = false;
                    return;
                }
                repairSubmitting = false;
                setRepairButtonEnabled(true);
                if (switchSuccess && switchData != null) {
                    applyNetworkRepairData(switchData);
                    if (onRepairClickListener != null) {
                        // Reports selectedRouteIndex after switchData has been applied, so it can
                        // differ from the tapped row if the data selects another one.
                        onRepairClickListener.onRepairClick(selectedRouteIndex);
                    }
                    // The dialog dismisses only on success. On failure it stays open with the
                    // button re-enabled.
                    dismiss();
                } else {
                    String message = switchMessage == null || switchMessage.length() <= 0
                            ? StringDecoder.decode("").intern()
                            : switchMessage;
                    showToast(message);
                }
            });
        });
    }

    /**
     * Set when a submit starts and cleared on every return path of both callbacks.
     */
    private boolean repairSubmitting;

    /**
     * For example, 1080 px wide at density 3 gives 360 dp and a scale of 0.96. A non-positive
     * width falls back to 375, which gives a scale of 1.
     */
    private void updateScaleFactor(Context context) {
        float widthDp = context.getResources().getDisplayMetrics().widthPixels / AndroidUtilities.density;
        if (widthDp <= 0f) {
            widthDp = DESIGN_WIDTH_DP;
        }
        scaleFactor = widthDp / DESIGN_WIDTH_DP;
    }

    /**
     * The index is not range-checked. A value outside 0 to 3 hides every check. Unselected checks
     * use GONE.
     */
    private void updateSelectedRoute(int index) {
        selectedRouteIndex = index;
        for (int i = 0; i < checkViews.length; i++) {
            if (checkViews[i] != null) {
                checkViews[i].setVisibility(i == selectedRouteIndex ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Makes the window fill the screen with a transparent background, transparent bars and no
     * system dim, so the dim image alone darkens the screen. It then attaches the view tree and
     * starts loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.DialogNoAnimation);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            int flags = window.getDecorView().getSystemUiVisibility();
            // On O and later the light navigation bar flag is cleared as well. Earlier versions
            // clear only the status bar flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
            window.setDimAmount(0f);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.FILL;
            params.dimAmount = 0f;
            // Clearing FLAG_DIM_BEHIND together with the zero dim amounts keeps the system from
            // darkening the screen beneath the dialog.
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
        }
        setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs after the content is attached, so the callback can update views that are already
        // shown.
        loadNetworkRepairLines();
    }
}
