/*
 * Draws a fixed-design balance and income screen by stacking bitmap slices and positioned text
 * from the static tables at the bottom, then fills the live values from network replies. Each
 * position starts in a 1125-pixel-wide source grid or a 375-dp design grid. spx and
 * scaleToDevicePx scale it to the screen width through scaleFactor. renderCurrentState rebuilds
 * the whole view tree for the current mode (bill detail or account info), with an optional
 * product-intro popup on top, and binds the TextViews that applyAccountData and applyRecords later
 * update. A transfer runs from an amount panel to a six-digit password panel and then to
 * transferYcbBalance. That method saves a pending record in per-account SharedPreferences before
 * sending, and resolveYcbTransfer checks the record again on later loads or taps. The same
 * instance can be a standalone fragment or be embedded in another host with a vertical offset.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.H2725822d;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.utils.NinePatchBuilder;

/**
 * Serves as a tab page through MainTabsActivity.TabFragmentDelegate and as a plain BaseFragment;
 * the same drawing code serves both through the embeddedInService flag.
 */
public class GatYingCaiBaoActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    /**
     * Mode values. MODE_PRODUCT_INTRO is never stored in mode: the constructor and switchMode turn
     * it into productIntroExpanded over bill detail, and TEXT_SPECS entries of that mode are drawn
     * only by the popup path.
     */
    public static final int MODE_BILL_DETAIL = 1;
    public static final int MODE_PRODUCT_INTRO = 2;
    public static final int MODE_ACCOUNT_INFO = 3;

    private static final String RECORD_FILTER_ALL = "all";
    private static final String RECORD_FILTER_INCOME = "";
    private static final String RECORD_FILTER_IN = "";
    private static final String RECORD_FILTER_OUT = "out";
    private static final String INCOME_EXAMPLE_PLACEHOLDER = "";

    /**
     * Container that renderCurrentState empties and refills; every slice, text, click area and
     * overlay is added to it, so a view held from an earlier render is detached after the next
     * one.
     */
    private FrameLayout root;
    /**
     * Popup container while the product intro is shown; renderCurrentState resets it to null
     * before rebuilding, which lets addProductIntroOverlay pass its duplicate guard again.
     */
    private FrameLayout productIntroOverlay;
    /**
     * At most one transfer overlay exists at a time; createTransferOverlay stores it here and
     * removeTransferOverlay detaches it and clears it.
     */
    private FrameLayout transferOverlay;
    private TextView transferBalanceText;
    /**
     * Selects which cached balance updateTransferBalance shows in transferBalanceText; it is
     * compared with a fixed direction string, and any other value shows the ycb balance.
     */
    private String transferBalanceDirection;
    /**
     * Set while a transfer request is in flight; it blocks a second submit, a status check, and
     * closing the overlay by tapping outside it.
     */
    private boolean transferSubmitting;
    /**
     * Set while resolveYcbTransfer waits for a status reply; it plays the same blocking role as
     * transferSubmitting.
     */
    private boolean checkingTransfer;
    /**
     * When true, renderCurrentState makes no network calls and sample texts stay visible instead
     * of being blanked as loading placeholders.
     */
    private boolean qaPreview;
    private GatRecordClearController recordClearController;
    /**
     * True only after createEmbeddedServiceView. It shifts every y down by the embedded offset,
     * drops the top chrome slices and draws the two switch tabs instead.
     */
    private boolean embeddedInService;
    private Runnable embeddedWalletTabClick;
    /**
     * Offset in source pixels (175 when embedded, 0 otherwise). embeddedSourceY adds it as is, and
     * embeddedDpY divides it by 3 for values already in design dp.
     */
    private float embeddedYOffsetPx;

    /**
     * One text block from TEXT_SPECS. x, y, w and h are in 375-wide design dp, sp is the design
     * text size, and mode names the screen state it belongs to. The text itself is also the key
     * that the lookup methods match with equals.
     */
    private static class TextSpec {
        final int mode;
        final String text;
        final float x;
        final float y;
        final float w;
        final float h;
        final float sp;
        final int color;
        final boolean bold;

        TextSpec(int mode, String text, float x, float y, float w, float h, float sp, int color, boolean bold) {
            this.mode = mode;
            this.text = text;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.sp = sp;
            this.color = color;
            this.bold = bold;
        }
    }

    /**
     * Replacement box in design dp, used when a text must fill a button or value area instead of
     * its own tight spec box.
     */
    private static class TextFrame {
        final float x;
        final float y;
        final float w;
        final float h;

        TextFrame(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * One bitmap slice, with position and size in 1125-wide source pixels. The numbers repeat
     * those in the drawable names, and several filters match slices by these exact numbers.
     */
    private static class ImageSpec {
        final int resId;
        final int x;
        final int y;
        final int w;
        final int h;

        ImageSpec(int resId, int x, int y, int w, int h) {
            this.resId = resId;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * After construction this holds MODE_BILL_DETAIL or MODE_ACCOUNT_INFO, never
     * MODE_PRODUCT_INTRO.
     */
    private int mode;
    /**
     * Says whether the next render adds the product-intro popup. It survives renders and is
     * cleared only by removeProductIntroOverlay or a mode switch.
     */
    private boolean productIntroExpanded;
    /**
     * Device pixels of popup growth already applied to the frames and to the children below the
     * card. The popup's onMeasure compares the new growth with this value, so each pass shifts
     * views only by the difference.
     */
    private int productIntroExtraHeight;
    /**
     * Ratio of the screen width in dp to DESIGN_WIDTH_DP; every design coordinate is multiplied by
     * it.
     */
    private float scaleFactor = 1.f;
    /**
     * The two popup frame slices (source y 451 and 525) that are turned into nine-patches so they
     * can grow with the rule text.
     */
    private ImageView productIntroFrame;
    private ImageView productIntroBodyFrame;
    private TextView productRuleText;
    /**
     * Body text of the product-intro popup. It starts from a fixed string, and applyAccountData
     * replaces it with the server value or the key's fallback.
     */
    private String incomeRule = H2725822d._se_v1("").intern();
    /**
     * Holds a server time only when it matches the pattern checked in applyAccountData, and is
     * empty otherwise; bindDynamicText rebuilds the settlement label from it on each render.
     */
    private String settlementTime = "";
    /**
     * Server flag read in applyAccountData. While it is false, showTransferDialog refuses the
     * deposit direction with a toast before any panel opens.
     */
    private boolean depositEnabled;
    private TextView topBalanceText;
    private TextView yesterdayIncomeText;
    private TextView totalIncomeText;
    private TextView annualRateText;
    private TextView incomeExampleText;
    private TextView settlementTimeText;
    private TextView walletBalanceText;
    private TextView accountYcbBalanceText;
    private TextView accountYesterdayIncomeText;
    private TextView accountTotalIncomeText;
    private TextView accountAnnualRateText;
    private TextView memberIdText;
    /**
     * Raw values cached from the last account reply so that the eye toggle and the transfer panels
     * can show them again without a new request.
     */
    private String topBalanceValue = "";
    private String walletBalanceValue = "";
    private String ycbBalanceValue = "";
    /**
     * Kept across renders because renderCurrentState does not reset it, so the hidden or shown
     * choice stays after a mode switch.
     */
    private boolean balanceVisible = true;
    private ImageView balanceEyeView;
    /**
     * Fragment used as owner of requests and as host of the clear-records dialog: this fragment
     * when standalone, the host fragment when embedded.
     */
    private BaseFragment dialogHost = this;
    private TextView allFilterText;
    private TextView incomeFilterText;
    private TextView inFilterText;
    private TextView outFilterText;
    private ImageView recordFilterPointer;
    /**
     * The selected record filter. It survives renders and is sent as the type argument of the
     * records request.
     */
    private String currentRecordType = H2725822d._se_v1("").intern();
    private TextView recordType1Text;
    private TextView recordTime1Text;
    private TextView recordAmount1Text;
    private TextView recordType2Text;
    private TextView recordTime2Text;
    private TextView recordAmount2Text;
    private TextView recordType3Text;
    private TextView recordTime3Text;
    private TextView recordAmount3Text;

    /**
     * A fragment built without a mode opens on the bill detail state.
     */
    public GatYingCaiBaoActivity() {
        this(MODE_BILL_DETAIL);
    }

    /**
     * MODE_PRODUCT_INTRO opens bill detail with the popup already expanded; any value outside 1..3
     * falls back to bill detail, so for example new GatYingCaiBaoActivity(7) shows bill detail.
     */
    public GatYingCaiBaoActivity(int mode) {
        if (mode == MODE_PRODUCT_INTRO) {
            this.mode = MODE_BILL_DETAIL;
            productIntroExpanded = true;
        } else {
            this.mode = mode >= MODE_BILL_DETAIL && mode <= MODE_ACCOUNT_INFO ? mode : MODE_BILL_DETAIL;
        }
    }

    @Override
    public String toString() {
        return H2725822d._se_v1("").intern();
    }

    /**
     * Returns false for every event and direction; this is how the page answers the tab
     * container's slide query.
     */
    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return false;
    }

    /**
     * Standalone entry point. It resets all embedded state, because createEmbeddedServiceView may
     * have run earlier on this same instance, and it recomputes the scale before any layout is
     * built. Clipping is turned off so that slices and popups drawn past their parent's bounds
     * stay visible.
     */
    @Override
    public View createView(Context context) {
        // The skin bitmaps draw their own top bar, so the fragment's action bar is kept out of the
        // container.
        actionBar.setAddToContainer(false);
        embeddedInService = false;
        dialogHost = this;
        embeddedWalletTabClick = null;
        embeddedYOffsetPx = 0f;
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        renderCurrentState(context);
        fragmentView = root;
        return fragmentView;
    }

    /**
     * Embedded entry point. It returns the root to the caller instead of setting fragmentView,
     * sends requests and dialogs through host, and runs walletTabClick from both the wallet switch
     * tab and the top-left click area. The background is transparent because the full-screen
     * background slices are skipped in this mode.
     */
    public View createEmbeddedServiceView(Context context, BaseFragment host, Runnable walletTabClick) {
        embeddedInService = true;
        dialogHost = host;
        embeddedWalletTabClick = walletTabClick;
        embeddedYOffsetPx = EMBEDDED_SERVICE_Y_OFFSET_PX;
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        renderCurrentState(context);
        return root;
    }

    /**
     * Must be called before createView or createEmbeddedServiceView to take effect, because
     * renderCurrentState reads the flag while building; returns this so it can be chained after
     * the constructor.
     */
    public GatYingCaiBaoActivity setQaPreview(boolean qaPreview) {
        this.qaPreview = qaPreview;
        return this;
    }

    /**
     * Rebuilds the view tree from scratch. The order of the steps is the stacking order: skin
     * first, then text and movable pieces over it, then click targets so they receive touches,
     * then the popup over everything. Cached references are cleared before rebuilding, so no
     * update goes to a detached view. Data is fetched again on every render, including mode
     * switches and closing the popup.
     */
    private void renderCurrentState(Context context) {
        if (root == null) {
            return;
        }
        root.removeAllViews();
        productIntroOverlay = null;
        transferOverlay = null;
        transferBalanceText = null;
        transferBalanceDirection = null;
        clearDynamicTextRefs();
        addSkin(context);
        addMeasuredText(context);
        addRecordFilterPointer(context);
        addBalanceVisibilityControl(context);
        if (embeddedInService) {
            addEmbeddedServiceSwitchTabs(context);
        }
        addClickTargets(context);
        if (productIntroExpanded) {
            addProductIntroOverlay(context);
        }
        if (!qaPreview) {
            loadYcbData(context);
        }
    }

    /**
     * Account info has its own slice table; bill detail, with or without the popup, uses
     * STATE_1_SLICES.
     */
    private void addSkin(Context context) {
        if (mode == MODE_ACCOUNT_INFO) {
            addSliceLayers(context, STATE_3_SLICES);
        } else {
            addSliceLayers(context, STATE_1_SLICES);
        }
    }

    private void addSliceLayers(Context context, ImageSpec[] specs) {
        addSliceLayers(context, specs, root);
    }

    /**
     * Adds each slice that no filter drops, in array order, so later slices draw on top. Dropped
     * slices are embedded chrome and switch tabs, the bottom switch arrows, the eye and pointer
     * slices (replaced by live views), the slice at source 420,598 with width 276 in either table,
     * and the filter row under an open popup. Slices placed into the popup at y 451 and 525 are
     * kept for later resizing.
     */
    private void addSliceLayers(Context context, ImageSpec[] specs, FrameLayout targetRoot) {
        for (ImageSpec spec : specs) {
            if (shouldSkipEmbeddedSlice(spec) || isBottomSwitchArrow(spec) || isBalanceEyeSlice(spec) || isRecordFilterPointerSlice(spec) || spec.x == 420 && spec.y == 598 && spec.w == 276 || shouldHideRecordFilterForProductIntro(spec, targetRoot)) {
                continue;
            }
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(spec.resId);
            if (targetRoot == productIntroOverlay) {
                if (spec.y == 451) {
                    productIntroFrame = imageView;
                }
                if (spec.y == 525) {
                    productIntroBodyFrame = imageView;
                }
                // Rescales the frame bitmap to its final pixel size and wraps it as a nine-patch
                // whose stretch area is the single middle row and column. When onMeasure adds
                // height, the ends of the frame stay sharp and only the middle stretches. For
                // example, a 400×300 bitmap stretches only at column 200 and row 150. Density is
                // set to none so the drawable does not scale the bitmap a second time. The cast
                // requires these resources to decode as plain bitmaps.
                if (spec.y == 451 || spec.y == 525) {
                    Bitmap sourceBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    Bitmap popupBitmap = Bitmap.createScaledBitmap(sourceBitmap, AndroidUtilities.dp(spx(spec.w)), AndroidUtilities.dp(spx(spec.h)), true);
                    popupBitmap.setDensity(Bitmap.DENSITY_NONE);
                    int stretchX = popupBitmap.getWidth() / 2;
                    int stretchY = popupBitmap.getHeight() / 2;
                    NinePatchDrawable drawable = new NinePatchDrawable(popupBitmap, NinePatchBuilder.createNinePatchChunk(stretchX, stretchX + 1, stretchY, stretchY + 1, 0, 0, 0, 0).array(), new Rect(), null);
                    imageView.setImageDrawable(drawable);
                }
            }
            // The three 216×116 cards at source y 674 are widened to 288×132 and moved 36 px left.
            // For example, x 89 becomes 53, which is the same 53,674,288 box that
            // centeredControlFrame uses for the card texts, so card and text stay aligned.
            if (spec.y == 674 && spec.w == 216 && spec.h == 116) {
                targetRoot.addView(imageView, LayoutHelper.createFrame(spx(288), spx(132), Gravity.TOP | Gravity.LEFT, spx(spec.x - 36), spx(embeddedSourceY(spec.y)), 0, 0));
            } else if ((spec.y == 731 || spec.y == 732) && spec.h == 2) {
                targetRoot.addView(imageView, LayoutHelper.createFrame(spx(spec.w + 72), spx(2), Gravity.TOP | Gravity.LEFT, spx(spec.x - 36), spx(embeddedSourceY(734)), 0, 0));
            } else {
                targetRoot.addView(imageView, LayoutHelper.createFrame(spx(spec.w), spx(spec.h), Gravity.TOP | Gravity.LEFT, spx(spec.x), spx(embeddedSourceY(spec.y)), 0, 0));
            }
        }
    }

    /**
     * Matches the 33×28 arrows at source y 1110 or 1111 in both tables; the range 1109–1112 covers
     * the one-pixel difference between them.
     */
    private boolean isBottomSwitchArrow(ImageSpec spec) {
        return spec != null
                && spec.y >= 1109 && spec.y <= 1112
                && spec.w == 33 && spec.h == 28;
    }

    /**
     * Matches the eye slice at 580,476 in both STATE_1 and STATE_3; addBalanceVisibilityControl
     * puts a clickable view at nearly the same spot.
     */
    private boolean isBalanceEyeSlice(ImageSpec spec) {
        return spec != null
                && spec.x == 580 && spec.y == 476
                && spec.w == 64 && spec.h == 22;
    }

    /**
     * Places the clickable eye at source 579,470, about one pixel left of and a few above the
     * replaced slice and a little larger, so the tap target covers the picture; its icon is set
     * from balanceVisible right away.
     */
    private void addBalanceVisibilityControl(Context context) {
        balanceEyeView = new ImageView(context);
        balanceEyeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        balanceEyeView.setClickable(true);
        balanceEyeView.setOnClickListener(v -> toggleBalanceVisibility());
        root.addView(balanceEyeView, LayoutHelper.createFrame(spx(65), spx(34), Gravity.TOP | Gravity.LEFT, spx(579), spx(embeddedSourceYPx(470f)), 0, 0));
        updateBalanceVisibility();
    }

    /**
     * Matches only STATE_1's pointer at 148,1235. STATE_3's pointer at 768,1171 has other numbers
     * and stays a static slice.
     */
    private boolean isRecordFilterPointerSlice(ImageSpec spec) {
        return spec != null && spec.x == 148 && spec.y == 1235 && spec.w == 27 && spec.h == 23;
    }

    /**
     * The movable pointer exists only in bill detail with the popup closed; it is added without a
     * position, and updateRecordFilterPointer sets its layout params at once.
     */
    private void addRecordFilterPointer(Context context) {
        if (mode != MODE_BILL_DETAIL || productIntroExpanded) {
            return;
        }
        recordFilterPointer = new ImageView(context);
        recordFilterPointer.setScaleType(ImageView.ScaleType.FIT_XY);
        recordFilterPointer.setImageResource(R.drawable.im_ycb_s1_040_x148_y1235_w27_h23);
        root.addView(recordFilterPointer);
        updateRecordFilterPointer();
    }

    /**
     * The two tab backgrounds (source y 199, height 97, x 93 or 780) and their arrows (y 226, x
     * 325 or 952), which the embedded view replaces with addEmbeddedServiceSwitchTab.
     */
    private boolean isEmbeddedServiceSwitchSlice(ImageSpec spec) {
        return (spec.y == 199 && spec.h == 97 && (spec.x == 93 || spec.x == 780))
                || (spec.y == 226 && (spec.x == 325 || spec.x == 952));
    }

    /**
     * While the popup is open, hides slices in the source band y 1170–1240 (the filter buttons and
     * pointer) from the main root only; slices added to the popup itself are never checked against
     * this band.
     */
    private boolean shouldHideRecordFilterForProductIntro(ImageSpec spec, FrameLayout targetRoot) {
        return productIntroExpanded && targetRoot == root && spec != null && spec.y >= 1170 && spec.y <= 1240;
    }

    /**
     * In embedded mode, drops the top chrome band (y < 166), the full-screen 2436-px backgrounds
     * (height ≥ 2000) and the switch tab slices.
     */
    private boolean shouldSkipEmbeddedSlice(ImageSpec spec) {
        return embeddedInService && (spec.y < 166 || spec.h >= 2000 || isEmbeddedServiceSwitchSlice(spec));
    }

    /**
     * Builds the embedded switch. The first tab is unselected and runs embeddedWalletTabClick when
     * set. The second is drawn as selected and has no click action, so tapping it does nothing.
     */
    private void addEmbeddedServiceSwitchTabs(Context context) {
        addEmbeddedServiceSwitchTab(context, H2725822d._se_v1("").intern(), false, 93, 199, 320, R.drawable.im_ycb_s1_006_x93_y199_w320_h97, R.drawable.im_mine_s2_008, 46, 55, () -> {
            if (embeddedWalletTabClick != null) {
                embeddedWalletTabClick.run();
            }
        });
        addEmbeddedServiceSwitchTab(context, H2725822d._se_v1("").intern(), true, 780, 199, 246, R.drawable.im_ycb_s1_008_x780_y199_w246_h97, R.drawable.im_ycb_s1_010_x952_y226_w55_h46, 55, 46, null);
    }

    /**
     * Builds one tab as a FrameLayout: stretched background image, a centered bold title in white
     * when selected or SERVICE_SWITCH_TEXT_BLUE otherwise, and an arrow inset 5 source px from the
     * right edge. The tab height is always 97 source px, whatever the y argument is.
     */
    private void addEmbeddedServiceSwitchTab(Context context, String title, boolean selected, float x, float y, float w, int bg, int arrow, float arrowW, float arrowH, Runnable click) {
        FrameLayout tab = new FrameLayout(context);
        tab.setClickable(true);
        tab.setOnClickListener(v -> {
            if (click != null) {
                click.run();
            }
        });

        ImageView background = new ImageView(context);
        background.setImageResource(bg);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        tab.addView(background, LayoutHelper.createFrame(-1, -1));

        int textColor = selected ? Color.WHITE : SERVICE_SWITCH_TEXT_BLUE;
        TextView text = new TextView(context);
        text.setText(title);
        text.setTextColor(textColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(16));
        text.setIncludeFontPadding(false);
        text.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        tab.addView(text, LayoutHelper.createFrame(-1, -1));

        ImageView arrowView = new ImageView(context);
        arrowView.setImageResource(arrow);
        arrowView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams arrowParams = LayoutHelper.createFrame(spx(arrowW), spx(arrowH), Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, spx(5), 0);
        tab.addView(arrowView, arrowParams);

        root.addView(tab, LayoutHelper.createFrame(spx(w), spx(97), Gravity.TOP | Gravity.LEFT, spx(x), spx(embeddedSourceYPx(y)), 0, 0));
    }

    /**
     * Adds the embedded offset to a source-pixel y only when embedded; for example, 199 becomes
     * 374.
     */
    private float embeddedSourceY(int y) {
        return embeddedInService ? y + embeddedYOffsetPx : y;
    }

    private float embeddedSourceYPx(float y) {
        return embeddedInService ? y + embeddedYOffsetPx : y;
    }

    /**
     * Same shift for a y already in design dp, with the 175-px offset divided by SOURCE_TO_DP. For
     * example, 74.667 dp becomes about 133 dp when embedded.
     */
    private float embeddedDpY(float y) {
        return embeddedInService ? y + embeddedYOffsetPx / 3f : y;
    }

    /**
     * Adds every TEXT_SPECS entry that belongs to the current state. The header title above y 40
     * is skipped because slice 009 at source 479,55 covers the same box (159.667, 18.333 dp).
     */
    private void addMeasuredText(Context context) {
        for (TextSpec spec : TEXT_SPECS) {
            if (!shouldDrawTextSpec(spec)) {
                continue;
            }
            if (isFixedSkinText(spec)) {
                continue;
            }
            addMeasuredText(context, root, spec);
        }
    }

    /**
     * Builds and places one text view from a spec. The spec's text selects the extra behavior: the
     * income example becomes a wrap-content pill centered horizontally, and the product rule
     * values shrink horizontally to fit. The TextFrame lookups choose centered or right-aligned
     * boxes. Binding to fields happens before any placeholder is blanked, so fetched data finds
     * its view either way.
     */
    private void addMeasuredText(Context context, FrameLayout targetRoot, TextSpec spec) {
        boolean incomeExampleValue = H2725822d._se_v1("").intern().equals(spec.text);
        boolean productRuleValue = H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)
                || H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)
                || H2725822d._se_v1("").intern().equals(spec.text);
        boolean fitValueText = incomeExampleValue || productRuleValue;
        TextView textView = new TextView(context) {
            private final Paint measurePaint = new Paint();

            // For fit texts, measures the natural width at scale 1 and compresses the glyphs
            // horizontally when the text is wider than the room inside the padding. For example,
            // 120 px of text in a 100-px box with 10 px of padding gets scale 90/120 = 0.75. Text
            // never grows past scale 1, and scale is set only on a real change so measuring does
            // not loop.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (fitValueText) {
                    measurePaint.set(getPaint());
                    measurePaint.setTextScaleX(1f);
                    float measuredTextWidth = measurePaint.measureText(getText().toString());
                    int extraWidth = getPaddingLeft() + getPaddingRight();
                    int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                    // The income example shrinks its own box to the text plus padding, capped by
                    // the max width, and forces that width exactly so the pill hugs its content.
                    if (incomeExampleValue) {
                        availableWidth = Math.min(availableWidth, getMaxWidth());
                        availableWidth = Math.min(availableWidth, (int) Math.ceil(measuredTextWidth) + extraWidth);
                        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY);
                    }
                    // Room is at least 1 and the text width at least 1, so an empty or very narrow
                    // view gives a finite scale of 1 or less, not a division by zero.
                    int availableTextWidth = Math.max(1, availableWidth - extraWidth);
                    float scale = Math.min(1f, availableTextWidth / Math.max(1f, measuredTextWidth));
                    if (Math.abs(getTextScaleX() - scale) > 0.0001f) {
                        setTextScaleX(scale);
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        textView.setText(spec.text);
        textView.setTextColor(spec.color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(adjustedTextSize(spec)));
        textView.setIncludeFontPadding(false);
        // Fit texts get horizontal padding of 8 design dp for the income pill and 3 for the rule
        // values; onMeasure subtracts this padding as extraWidth.
        if (fitValueText) {
            textView.setPadding(AndroidUtilities.dp(scaleToDevicePx(incomeExampleValue ? 8 : 3)), 0, AndroidUtilities.dp(scaleToDevicePx(incomeExampleValue ? 8 : 3)), 0);
        }
        if (incomeExampleValue) {
            textView.setBackground(roundedBackground(-1433731072, Color.WHITE, 1, 4));
        }
        if (spec.bold) {
            textView.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        // Gravity comes first from line breaks: multi-line text is top-left, a control frame
        // centers, an account value aligns right with an end ellipsis, and everything else is
        // left-aligned and centered vertically.
        TextFrame controlFrame = centeredControlFrame(spec);
        TextFrame accountValueFrame = expandedAccountValueFrame(spec);
        boolean multiline = spec.text.indexOf('\n') >= 0;
        if (multiline) {
            textView.setGravity(Gravity.LEFT | Gravity.TOP);
            textView.setSingleLine(false);
            textView.setLineSpacing(0, 1f);
        } else if (controlFrame != null) {
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
        } else if (accountValueFrame != null) {
            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setSingleLine(true);
        }
        bindDynamicText(spec, textView);
        bindRecordFilterText(spec, textView);
        styleProductIntroButton(spec, textView);
        // Sample texts from the tables are cleared when real data is loaded, so the screen stays
        // blank until a reply fills them instead of showing sample numbers.
        if (!qaPreview && isLoadingPlaceholderText(spec)) {
            textView.setText("");
        }
        float width;
        float height;
        float x;
        float y;
        if (controlFrame != null) {
            width = controlFrame.w;
            height = controlFrame.h;
            x = controlFrame.x;
            y = controlFrame.y;
        } else if (accountValueFrame != null) {
            width = accountValueFrame.w;
            height = accountValueFrame.h;
            x = accountValueFrame.x;
            y = accountValueFrame.y;
        } else {
            width = spec.w;
            // A box built from the spec itself grows to at least 1.45 × the text size and moves up
            // by half of the growth to stay centered on the design line. For example, h 11.333
            // with sp 12 gives a height of 17.4 and y 3.03 dp higher. It also widens by 6 dp and
            // moves 1 dp left so glyphs are not clipped.
            height = multiline ? spec.h + 5f : Math.max(spec.h + 4f, spec.sp * 1.45f);
            x = spec.x - 1f;
            y = multiline ? spec.y - 1f : spec.y - (height - spec.h) / 2f;
            width += 6f;
        }
        if (incomeExampleValue) {
            textView.setMaxWidth(AndroidUtilities.dp(scaleToDevicePx(width)));
        }
        // The income pill ignores its x and is centered horizontally at its y; every other text is
        // pinned top-left at its computed box, with y shifted when embedded.
        targetRoot.addView(textView, LayoutHelper.createFrame(incomeExampleValue ? FrameLayout.LayoutParams.WRAP_CONTENT : scaleToDevicePx(width), scaleToDevicePx(height), (incomeExampleValue ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.TOP, incomeExampleValue ? 0 : scaleToDevicePx(x), scaleToDevicePx(embeddedDpY(y)), 0, 0));
    }

    private boolean isFixedSkinText(TextSpec spec) {
        return H2725822d._se_v1("").intern().equals(spec.text) && spec.y < 40;
    }

    /**
     * Design texts that are sample values and need blanking until data arrives. Most are matched
     * by exact text. One further text counts only in account info, and the nine record cells in
     * bill detail are matched by their y positions.
     */
    private boolean isLoadingPlaceholderText(TextSpec spec) {
        if (H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)
                || H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)
                || H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)) {
            return true;
        }
        if (spec.mode == MODE_ACCOUNT_INFO && H2725822d._se_v1("").intern().equals(spec.text)) {
            return true;
        }
        return spec.mode == MODE_BILL_DETAIL
                && (near(spec.y, 429.667f) || near(spec.y, 447f) || near(spec.y, 438f)
                || near(spec.y, 474.333f) || near(spec.y, 492f) || near(spec.y, 484.667f)
                || near(spec.y, 521.667f) || near(spec.y, 539.333f) || near(spec.y, 532f));
    }

    /**
     * Stores the views that later data updates. Shared labels are matched by text. The account
     * values reuse one text, so they are told apart by x and y. The bill detail record cells are
     * told apart by y alone, in three rows of type, time and amount.
     */
    private void bindDynamicText(TextSpec spec, TextView textView) {
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            topBalanceText = textView;
        } else if (H2725822d._se_v1("").intern().equals(spec.text)) {
            yesterdayIncomeText = textView;
        } else if (H2725822d._se_v1("").intern().equals(spec.text)) {
            totalIncomeText = textView;
        } else if (H2725822d._se_v1("").intern().equals(spec.text)) {
            annualRateText = textView;
        } else if (H2725822d._se_v1("").intern().equals(spec.text)) {
            incomeExampleText = textView;
        } else if (H2725822d._se_v1("").intern().equals(spec.text)) {
            settlementTimeText = textView;
            // Shows the cached settlement time wrapped in fixed text when one is known, or the
            // design text when not, so a render after the data has loaded keeps the fetched value.
            textView.setText(settlementTime.isEmpty() ? spec.text : H2725822d._se_v1("").intern() + settlementTime + H2725822d._se_v1("").intern());
        }
        if (spec.mode == MODE_ACCOUNT_INFO) {
            if (H2725822d._se_v1("").intern().equals(spec.text)) {
                memberIdText = textView;
            } else {
                String balanceText = H2725822d._se_v1("").intern();
                if (balanceText.equals(spec.text) && near(spec.x, 110.333f) && near(spec.y, 441.333f)) {
                    walletBalanceText = textView;
                } else if (balanceText.equals(spec.text) && near(spec.x, 110.333f) && near(spec.y, 475.333f)) {
                    accountYcbBalanceText = textView;
                } else if (H2725822d._se_v1("").intern().equals(spec.text)) {
                    accountYesterdayIncomeText = textView;
                } else if (balanceText.equals(spec.text) && near(spec.x, 285.667f)) {
                    accountTotalIncomeText = textView;
                } else if (H2725822d._se_v1("").intern().equals(spec.text)) {
                    accountAnnualRateText = textView;
                    // The account annual rate is set to 10 dp, smaller than its 12-dp spec.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(10));
                }
            }
        } else if (spec.mode == MODE_BILL_DETAIL) {
            if (near(spec.y, 429.667f)) {
                recordType1Text = textView;
            } else if (near(spec.y, 447f)) {
                recordTime1Text = textView;
            } else if (near(spec.y, 438f)) {
                recordAmount1Text = textView;
            } else if (near(spec.y, 474.333f)) {
                recordType2Text = textView;
            } else if (near(spec.y, 492f)) {
                recordTime2Text = textView;
            } else if (near(spec.y, 484.667f)) {
                recordAmount2Text = textView;
            } else if (near(spec.y, 521.667f)) {
                recordType3Text = textView;
            } else if (near(spec.y, 539.333f)) {
                recordTime3Text = textView;
            } else if (near(spec.y, 532f)) {
                recordAmount3Text = textView;
            }
        }
    }

    /**
     * Keeps a reference to each of the four filter labels and styles it at once, selected or not,
     * against currentRecordType.
     */
    private void bindRecordFilterText(TextSpec spec, TextView textView) {
        String filterType = recordFilterType(spec);
        if (filterType == null) {
            return;
        }
        if (H2725822d._se_v1("").intern().equals(filterType)) {
            allFilterText = textView;
        } else if (H2725822d._se_v1("").intern().equals(filterType)) {
            incomeFilterText = textView;
        } else if (H2725822d._se_v1("").intern().equals(filterType)) {
            inFilterText = textView;
        } else if (H2725822d._se_v1("").intern().equals(filterType)) {
            outFilterText = textView;
        }
        styleRecordFilterView(textView, filterType);
    }

    /**
     * Gives a box that matches the button or card slice behind a label, so the label centers on
     * that button and not on its tight text box. Most boxes are in source pixels; for example,
     * frameFromSourcePx(270, 855, 186, 97) gives 90, 285, 62, 32.33 dp, which matches slice 011.
     * The first box is already in design dp. Labels whose text repeats are told apart by x or y.
     */
    private TextFrame centeredControlFrame(TextSpec spec) {
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return new TextFrame(0f, 197f, 292f, 22f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) && near(spec.x, 293f)) {
            return frameFromSourcePx(840f, 330f, 180f, 78f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) && near(spec.y, 74.667f)) {
            return frameFromSourcePx(93f, 199f, 320f, 97f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) && near(spec.y, 74.667f)) {
            return frameFromSourcePx(780f, 199f, 246f, 97f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return frameFromSourcePx(431f, 512f, 255f, 79f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return frameFromSourcePx(53f, 674f, 288f, 60f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return frameFromSourcePx(53f, 734f, 288f, 72f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return frameFromSourcePx(409f, 674f, 288f, 60f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return frameFromSourcePx(409f, 734f, 288f, 72f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return frameFromSourcePx(778f, 674f, 288f, 60f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return frameFromSourcePx(778f, 734f, 288f, 72f);
        }
        String firstActionText = H2725822d._se_v1("").intern();
        if (firstActionText.equals(spec.text) && near(spec.y, 293.333f)) {
            return frameFromSourcePx(270f, 855f, 186f, 97f);
        }
        String secondActionText = H2725822d._se_v1("").intern();
        if (secondActionText.equals(spec.text) && near(spec.y, 293.667f)) {
            return frameFromSourcePx(661f, 856f, 186f, 97f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) && near(spec.y, 357.667f)) {
            return frameFromSourcePx(222f, 1053f, 228f, 91f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) && near(spec.y, 357.667f)) {
            return frameFromSourcePx(669f, 1054f, 224f, 92f);
        }
        // The four filter labels of bill detail sit at y 395 and map onto the filter button slices
        // 026, 027, 028 and 030 at source y 1171.
        if (spec.mode == MODE_BILL_DETAIL && near(spec.y, 395f)) {
            if (H2725822d._se_v1("").intern().equals(spec.text)) {
                return frameFromSourcePx(98f, 1171f, 135f, 66f);
            }
            if (H2725822d._se_v1("").intern().equals(spec.text)) {
                return frameFromSourcePx(359f, 1171f, 130f, 66f);
            }
            if (firstActionText.equals(spec.text)) {
                return frameFromSourcePx(624f, 1171f, 130f, 66f);
            }
            if (secondActionText.equals(spec.text)) {
                return frameFromSourcePx(878f, 1171f, 130f, 66f);
            }
        }
        return null;
    }

    /**
     * In account info, widens value texts into fixed right-aligned columns, 5 dp higher and 20 dp
     * tall: member id at x 88, left-column balances at x 105, right-column values at x 276. Any
     * other text keeps its spec box.
     */
    private TextFrame expandedAccountValueFrame(TextSpec spec) {
        if (spec.mode != MODE_ACCOUNT_INFO) {
            return null;
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return new TextFrame(88f, spec.y - 5f, 88f, 20f);
        }
        String balanceText = H2725822d._se_v1("").intern();
        if (balanceText.equals(spec.text) && near(spec.x, 110.333f)) {
            return new TextFrame(105f, spec.y - 5f, 72f, 20f);
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)
                || balanceText.equals(spec.text) && near(spec.x, 285.667f)) {
            return new TextFrame(276f, spec.y - 5f, 59f, 20f);
        }
        return null;
    }

    /**
     * Turns a source-pixel box into design dp by dividing each value by SOURCE_TO_DP; for example,
     * 840 becomes 280.
     */
    private TextFrame frameFromSourcePx(float x, float y, float w, float h) {
        return new TextFrame(x / SOURCE_TO_DP, y / SOURCE_TO_DP, w / SOURCE_TO_DP, h / SOURCE_TO_DP);
    }

    /**
     * Spec coordinates are thirds written to three decimals, so positions are compared with a 0.6
     * dp tolerance; for example, 429.667 matches 429.7 but not 431.
     */
    private boolean near(float left, float right) {
        return Math.abs(left - right) < 0.6f;
    }

    /**
     * Drops every reference that renderCurrentState will bind again, so updates that arrive during
     * or after a rebuild skip or find the new views instead of writing into detached ones.
     */
    private void clearDynamicTextRefs() {
        topBalanceText = null;
        yesterdayIncomeText = null;
        totalIncomeText = null;
        annualRateText = null;
        incomeExampleText = null;
        settlementTimeText = null;
        memberIdText = null;
        walletBalanceText = null;
        accountYcbBalanceText = null;
        accountYesterdayIncomeText = null;
        accountTotalIncomeText = null;
        accountAnnualRateText = null;
        balanceEyeView = null;
        allFilterText = null;
        incomeFilterText = null;
        inFilterText = null;
        outFilterText = null;
        recordFilterPointer = null;
        recordType1Text = null;
        recordTime1Text = null;
        recordAmount1Text = null;
        recordType2Text = null;
        recordTime2Text = null;
        recordAmount2Text = null;
        recordType3Text = null;
        recordTime3Text = null;
        recordAmount3Text = null;
    }

    /**
     * Flips the flag and redraws both the icon and the top balance; the flag is never persisted,
     * so a new fragment starts visible.
     */
    private void toggleBalanceVisibility() {
        balanceVisible = !balanceVisible;
        updateBalanceVisibility();
    }

    /**
     * Visible shows the cached top balance, or a sample string in QA preview when nothing is
     * cached. Hidden shows a fixed mask string. The icon updates even when the balance view is
     * absent, as in modes without a top balance text.
     */
    private void updateBalanceVisibility() {
        if (balanceEyeView != null) {
            balanceEyeView.setImageResource(balanceVisible ? R.drawable.im_service_eye_open : R.drawable.im_service_eye_closed);
        }
        if (topBalanceText == null) {
            return;
        }
        if (balanceVisible) {
            topBalanceText.setText(TextUtils.isEmpty(topBalanceValue) && qaPreview ? H2725822d._se_v1("").intern() : topBalanceValue);
        } else {
            topBalanceText.setText(H2725822d._se_v1("").intern());
        }
    }

    /**
     * Moves the pointer under the selected filter button: source x 148, 409, 674 or 928, at y
     * 1235. Any type that matches none of the three checks, including the first filter, leaves it
     * at 148.
     */
    private void updateRecordFilterPointer() {
        if (recordFilterPointer == null) {
            return;
        }
        float x = 148f;
        if (H2725822d._se_v1("").intern().equals(currentRecordType)) {
            x = 409f;
        } else if (H2725822d._se_v1("").intern().equals(currentRecordType)) {
            x = 674f;
        } else if (H2725822d._se_v1("").intern().equals(currentRecordType)) {
            x = 928f;
        }
        recordFilterPointer.setLayoutParams(LayoutHelper.createFrame(spx(27), spx(23), Gravity.TOP | Gravity.LEFT, spx(x), spx(embeddedSourceYPx(1235f)), 0, 0));
    }

    /**
     * Only the label at x 293 with the matching text gets the rounded button look; the copies in
     * other positions stay plain.
     */
    private void styleProductIntroButton(TextSpec spec, TextView textView) {
        if (!H2725822d._se_v1("").intern().equals(spec.text) || !near(spec.x, 293f)) {
            return;
        }
        textView.setBackground(roundedBackground(-2076078, Color.WHITE, 1, 5));
        textView.setElevation(AndroidUtilities.dp(2));
    }

    /**
     * The selected filter is white text on a blue fill with elevation 2. Each unselected filter
     * keeps its own text color on a light grey fill with a grey stroke and elevation 1. A null
     * view, as in modes without filters, is skipped.
     */
    private void styleRecordFilterView(TextView textView, String type) {
        if (textView == null) {
            return;
        }
        boolean selected = type.equals(currentRecordType);
        int textColor = selected ? Color.WHITE : H2725822d._se_v1("").intern().equals(type) ? -16742387 : H2725822d._se_v1("").intern().equals(type) ? -7667712 : H2725822d._se_v1("").intern().equals(type) ? -15703107 : -14928448;
        textView.setTextColor(textColor);
        textView.setBackground(roundedBackground(selected ? -11360267 : -526345, selected ? -11360267 : -8947849, 1, 4));
        textView.setElevation(AndroidUtilities.dp(selected ? 2 : 1));
    }

    /**
     * Maps the four label texts at y 395 in bill detail to the type strings the records request
     * expects; every other spec gives null and is not a filter.
     */
    private String recordFilterType(TextSpec spec) {
        if (spec.mode != MODE_BILL_DETAIL || !near(spec.y, 395f)) {
            return null;
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return H2725822d._se_v1("").intern();
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return H2725822d._se_v1("").intern();
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return H2725822d._se_v1("").intern();
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return H2725822d._se_v1("").intern();
        }
        return null;
    }

    /**
     * Overrides the design text size for chosen labels: 13, 18, 17, 14, 10.5 for the label at x
     * 293, and 12 for the two labels at y 357.667. Every other spec keeps its own sp. The result
     * is still scaled by sf.
     */
    private float adjustedTextSize(TextSpec spec) {
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return 13f;
        }
        if (H2725822d._se_v1("").intern().equals(spec.text)) {
            return 18f;
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)) {
            return 17f;
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)
                || H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)) {
            return 14f;
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) && near(spec.x, 293f)) {
            return 10.5f;
        }
        if ((H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text)) && near(spec.y, 357.667f)) {
            return 12f;
        }
        return spec.sp;
    }

    /**
     * Requests the account data. On success it applies the reply and then checks any saved pending
     * transfer without prompting the user. On failure it shows the server message when there is
     * one. In bill detail the records request is sent at the same time, not after the account
     * reply.
     */
    private void loadYcbData(Context context) {
        BaseFragment owner = ycbOwner();
        GatNativeChat.request(owner, H2725822d._se_v1("").intern(), null, (isSuc, msg, body) -> {
            if (isSuc && body != null) {
                applyAccountData(body);
                resolveYcbTransfer(context, false);
            } else if (msg != null && msg.length() > 0) {
                Toast.makeText(context, GatPaymentMessageSummary.localizeProductName(GatUserMessage.forDisplay(msg, H2725822d._se_v1("").intern())), Toast.LENGTH_SHORT).show();
            }
        });
        if (mode == MODE_BILL_DETAIL) {
            loadYcbRecords(context);
        }
    }

    /**
     * Blanks the three rows first, so old rows from another filter are not shown during the wait.
     * It asks for up to 20 records of currentRecordType, yet only the first three are shown. A
     * failed reply blanks the rows again. In QA preview the sample rows are not blanked before the
     * request.
     */
    private void loadYcbRecords(Context context) {
        if (!qaPreview) {
            clearRecords();
        }
        JSONObject args = new JSONObject();
        try {
            args.put(H2725822d._se_v1("").intern(), currentRecordType);
            args.put(H2725822d._se_v1("").intern(), "");
            args.put(H2725822d._se_v1("").intern(), 20);
        } catch (Exception ignored) {
        }
        BaseFragment owner = ycbOwner();
        GatNativeChat.request(owner, H2725822d._se_v1("").intern(), args, (isSuc, msg, body) -> {
            if (isSuc && body != null) {
                applyRecords(body.optJSONArray(H2725822d._se_v1("").intern()));
            } else {
                clearRecords();
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(context, GatPaymentMessageSummary.localizeProductName(GatUserMessage.forDisplay(msg, H2725822d._se_v1("").intern())), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads from a nested object when the reply has one, else from the top level. It caches the
     * balances, the deposit flag, the rule text and the settlement time, then fills every bound
     * view. setText skips empty strings, so a missing field leaves the previous text. The top
     * balance falls back to the ycb balance key, and the annual rate to a second key.
     */
    private void applyAccountData(JSONObject data) {
        JSONObject nested = data.optJSONObject(H2725822d._se_v1("").intern());
        if (nested != null) {
            data = nested;
        }
        String walletBalanceKey = H2725822d._se_v1("").intern();
        walletBalanceValue = data.optString(walletBalanceKey, "");
        String ycbBalanceKey = H2725822d._se_v1("").intern();
        ycbBalanceValue = data.optString(ycbBalanceKey, "");
        updateTransferBalance();
        depositEnabled = data.optBoolean(H2725822d._se_v1("").intern(), false);
        incomeRule = data.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        if (productRuleText != null) {
            productRuleText.setText(incomeRule);
            productRuleText.requestLayout();
        }
        settlementTime = data.optString(H2725822d._se_v1("").intern(), H2725822d._se_v1("").intern());
        // A settlement time that does not match the pattern is dropped, and the label shows its
        // fixed fallback text.
        if (!settlementTime.matches(H2725822d._se_v1("").intern())) {
            settlementTime = "";
        }
        setText(settlementTimeText, settlementTime.isEmpty() ? H2725822d._se_v1("").intern()
                : H2725822d._se_v1("").intern() + settlementTime + H2725822d._se_v1("").intern());
        Object incomeExample = data.opt(H2725822d._se_v1("").intern());
        String incomeExampleValue;
        // The income example is used only when the field is a non-blank string; other JSON types
        // and blank text give the fixed default.
        if (incomeExample instanceof String && !((String) incomeExample).trim().isEmpty()) {
            incomeExampleValue = ((String) incomeExample).trim();
        } else {
            incomeExampleValue = H2725822d._se_v1("").intern();
        }
        setText(incomeExampleText, incomeExampleValue);
        topBalanceValue = data.optString(H2725822d._se_v1("").intern(), data.optString(ycbBalanceKey, ""));
        updateBalanceVisibility();
        String yesterdayIncomeKey = H2725822d._se_v1("").intern();
        setText(yesterdayIncomeText, data.optString(yesterdayIncomeKey, ""));
        String totalIncomeKey = H2725822d._se_v1("").intern();
        setText(totalIncomeText, data.optString(totalIncomeKey, ""));
        String annualRateFallback = data.optString(H2725822d._se_v1("").intern(), "");
        String annualRate = data.optString(H2725822d._se_v1("").intern(), annualRateFallback);
        setText(annualRateText, annualRate);
        setText(memberIdText, data.optString(H2725822d._se_v1("").intern(), ""));
        setText(walletBalanceText, data.optString(walletBalanceKey, ""));
        setText(accountYcbBalanceText, data.optString(ycbBalanceKey, ""));
        setText(accountYesterdayIncomeText, data.optString(yesterdayIncomeKey, ""));
        setText(accountTotalIncomeText, data.optString(totalIncomeKey, ""));
        setText(accountAnnualRateText, annualRate);
    }

    /**
     * Works only in bill detail. The controller is created once and bound to dialogHost. After the
     * clear, loadYcbData reloads both the account and the records.
     */
    private void confirmClearYcbRecords(Context context) {
        if (mode != MODE_BILL_DETAIL) {
            return;
        }
        if (recordClearController == null) {
            recordClearController = new GatRecordClearController(dialogHost);
        }
        recordClearController.show(context, H2725822d._se_v1("").intern(), qaPreview, () -> loadYcbData(context));
    }

    /**
     * An empty type falls back to the default filter. Styles and pointer update before the request
     * so the choice shows at once.
     */
    private void selectRecordType(Context context, String type) {
        if (mode != MODE_BILL_DETAIL) {
            return;
        }
        currentRecordType = TextUtils.isEmpty(type) ? H2725822d._se_v1("").intern() : type;
        updateRecordFilterStyles();
        loadYcbRecords(context);
    }

    private void updateRecordFilterStyles() {
        styleRecordFilterView(allFilterText, H2725822d._se_v1("").intern());
        styleRecordFilterView(incomeFilterText, H2725822d._se_v1("").intern());
        styleRecordFilterView(inFilterText, H2725822d._se_v1("").intern());
        styleRecordFilterView(outFilterText, H2725822d._se_v1("").intern());
        updateRecordFilterPointer();
    }

    /**
     * Blanks all three rows, then fills as many as the array has. An array of one record leaves
     * rows two and three empty.
     */
    private void applyRecords(JSONArray records) {
        clearRecords();
        applyRecord(records, 0, recordType1Text, recordTime1Text, recordAmount1Text);
        applyRecord(records, 1, recordType2Text, recordTime2Text, recordAmount2Text);
        applyRecord(records, 2, recordType3Text, recordTime3Text, recordAmount3Text);
    }

    /**
     * Passes allowEmpty so the rows are really blanked; the two-argument setText would skip empty
     * strings.
     */
    private void clearRecords() {
        setText(recordType1Text, "", true);
        setText(recordTime1Text, "", true);
        setText(recordAmount1Text, "", true);
        setText(recordType2Text, "", true);
        setText(recordTime2Text, "", true);
        setText(recordAmount2Text, "", true);
        setText(recordType3Text, "", true);
        setText(recordTime3Text, "", true);
        setText(recordAmount3Text, "", true);
    }

    /**
     * Fills one row from the record at index, and skips it when the array is shorter or the entry
     * is not an object. Title, time and amount each come from a first key with a second key as
     * fallback. The amount color starts from the view's current color when no rule matches.
     */
    private void applyRecord(JSONArray records, int index, TextView titleView, TextView timeView, TextView amountView) {
        if (records == null || index >= records.length()) {
            return;
        }
        JSONObject record = records.optJSONObject(index);
        if (record == null) {
            return;
        }
        String rawTitle = record.optString(H2725822d._se_v1("").intern(), record.optString(H2725822d._se_v1("").intern(), ""));
        setText(titleView, GatPaymentMessageSummary.localizeProductName(rawTitle));
        String rawTime = record.optString(H2725822d._se_v1("").intern(), record.optString(H2725822d._se_v1("").intern(), ""));
        setText(timeView, rawTime);
        String rawAmount = record.optString(H2725822d._se_v1("").intern(), record.optString(H2725822d._se_v1("").intern(), ""));
        setText(amountView, rawAmount);
        if (amountView != null) {
            amountView.setTextColor(recordAmountColor(record, amountView.getCurrentTextColor()));
        }
    }

    /**
     * Picks the amount color from the lowercased direction field (with a fallback key) and the
     * amount text. Checks run in order: the first pair of direction words gives -16742387, the
     * second pair or a matching amount prefix gives -16753477, and the third pair gives -7667712.
     * With no match the given default is returned.
     */
    private int recordAmountColor(JSONObject record, int defaultColor) {
        String rawDirection = record.optString(H2725822d._se_v1("").intern(), "");
        String direction = record.optString(H2725822d._se_v1("").intern(), rawDirection).toLowerCase();
        String rawAmountText = record.optString(H2725822d._se_v1("").intern(), "");
        String amountText = record.optString(H2725822d._se_v1("").intern(), rawAmountText);
        if (direction.contains(H2725822d._se_v1("").intern()) || direction.contains(H2725822d._se_v1("").intern())) {
            return -16742387;
        }
        if (direction.contains(H2725822d._se_v1("").intern()) || direction.contains(H2725822d._se_v1("").intern())
                || amountText.startsWith(H2725822d._se_v1("").intern())) {
            return -16753477;
        }
        if (direction.contains(H2725822d._se_v1("").intern()) || direction.contains(H2725822d._se_v1("").intern())) {
            return -7667712;
        }
        return defaultColor;
    }

    /**
     * Scales a design dp value to this screen and keeps the fraction; used where a float size is
     * accepted.
     */
    private float sf(float dp) {
        return dp * scaleFactor;
    }

    /**
     * Scales and rounds to whole dp. For example, 100 at scale 1.0976 gives 110. Negative values
     * pass through unscaled, so -1 (FrameLayout.LayoutParams.MATCH_PARENT) keeps its meaning.
     */
    private int scaleToDevicePx(float sourceDp) {
        if (sourceDp < 0) {
            return Math.round(sourceDp);
        }
        return Math.round(sourceDp * scaleFactor);
    }

    /**
     * Default form that keeps the old text when the new one is empty; used for server fields so
     * gaps in a reply do not blank the screen.
     */
    private void setText(TextView textView, String text) {
        setText(textView, text, false);
    }

    /**
     * Ignores a null view or null text, and empty text unless allowEmpty is set. The two annual
     * rate views lose any end ellipsis set when they were built, so the full rate shows.
     */
    private void setText(TextView textView, String text, boolean allowEmpty) {
        if (textView == null || text == null || !allowEmpty && text.length() <= 0) {
            return;
        }
        textView.setText(text);
        if (textView == annualRateText || textView == accountAnnualRateText) {
            textView.setEllipsize(null);
        }
    }

    /**
     * Builds the popup body from incomeRule and draws a rule image under every laid-out line. For
     * each line except the last, the added line spacing is subtracted, so the rule sits at the
     * text baseline area and not under the gap. The view's minimum height is the designed 325
     * source px; the popup's onMeasure handles any growth beyond it.
     */
    private void addProductIntroBodyLines(Context context, FrameLayout targetRoot) {
        productRuleText = new TextView(context) {
            private final Drawable rule = getResources().getDrawable(R.drawable.im_ycb_s2_006_x112_y592_w880_h2).mutate();

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Layout layout = getLayout();
                if (layout == null) {
                    return;
                }
                int horizontalInset = AndroidUtilities.dp(sf(2));
                int lineHeight = Math.max(1, AndroidUtilities.dp(sf(0.6666667f)));
                for (int i = 0; i < layout.getLineCount(); i++) {
                    float bottom = layout.getLineBottom(i);
                    if (i + 1 < layout.getLineCount()) {
                        bottom -= layout.getSpacingAdd();
                    }
                    int top = (int) Math.ceil(getTotalPaddingTop() + bottom + horizontalInset);
                    rule.setBounds(horizontalInset, top, getWidth() - horizontalInset, top + lineHeight);
                    rule.draw(canvas);
                }
            }
        };
        productRuleText.setText(incomeRule);
        productRuleText.setTextColor(Color.BLACK);
        productRuleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(12));
        productRuleText.setIncludeFontPadding(false);
        // 6 design dp of extra spacing between lines leaves room for the rule drawn under each
        // line.
        productRuleText.setLineSpacing(AndroidUtilities.dp(sf(6)), 1f);
        productRuleText.setPadding(AndroidUtilities.dp(spx(27)), 0, AndroidUtilities.dp(spx(3)), AndroidUtilities.dp(sf(8)));
        productRuleText.setMinHeight(AndroidUtilities.dp(spx(325)));
        targetRoot.addView(productRuleText, LayoutHelper.createFrame(spx(880), spx(325), Gravity.TOP | Gravity.LEFT, spx(112), spx(embeddedSourceYPx(550f)), 0, 0));
    }

    /**
     * A spec is drawn only in its own mode. Filter labels are hidden while the popup covers that
     * row, and the two switch titles at y 74.667 are hidden when embedded because the switch tabs
     * draw their own titles.
     */
    private boolean shouldDrawTextSpec(TextSpec spec) {
        if (productIntroExpanded && spec.mode == MODE_BILL_DETAIL && near(spec.y, 395f)) {
            return false;
        }
        if (embeddedInService && near(spec.y, 74.667f)
                && (H2725822d._se_v1("").intern().equals(spec.text) || H2725822d._se_v1("").intern().equals(spec.text))) {
            return false;
        }
        return spec.mode == mode;
    }

    /**
     * Adds invisible touch areas in design dp after every visual view, so they sit on top and get
     * taps first. The top-left area goes back or switches to the wallet tab. The other areas
     * toggle the popup and the eye, open the two transfer directions, switch modes, pick filters
     * and clear records. Every area is added in every mode; the handlers return early where a mode
     * does not apply.
     */
    private void addClickTargets(Context context) {
        if (embeddedInService) {
            addClickArea(context, 31f, 66f, 110f, 42f, () -> {
                if (embeddedWalletTabClick != null) {
                    embeddedWalletTabClick.run();
                }
            });
        } else {
            addClickArea(context, 0, 0, 72, 62, this::finishFragment);
        }
        addClickArea(context, 272, 104, 72, 34, () -> {
            if (productIntroExpanded) {
                removeProductIntroOverlay();
            } else {
                productIntroExpanded = true;
                renderCurrentState(context);
            }
        });
        // Two areas both toggle the balance: one over the balance, one over the eye.
        addClickArea(context, 160, 110, 52, 42, this::toggleBalanceVisibility);
        addClickArea(context, 180, 148, 47, 25, this::toggleBalanceVisibility);
        addClickArea(context, 74, 276, 96, 52, () -> showTransferDialog(context, H2725822d._se_v1("").intern()));
        addClickArea(context, 204, 276, 104, 52, () -> showTransferDialog(context, H2725822d._se_v1("").intern()));
        addClickArea(context, 71, 338, 100, 46, () -> {
            if (mode != MODE_BILL_DETAIL) {
                switchMode(context, MODE_BILL_DETAIL);
            }
        });
        addClickArea(context, 197, 338, 110, 46, () -> {
            if (mode != MODE_ACCOUNT_INFO) {
                switchMode(context, MODE_ACCOUNT_INFO);
            }
        });
        addClickArea(context, 30, 384, 48, 34, () -> selectRecordType(context, H2725822d._se_v1("").intern()));
        addClickArea(context, 116, 384, 52, 34, () -> selectRecordType(context, H2725822d._se_v1("").intern()));
        addClickArea(context, 204, 384, 52, 34, () -> selectRecordType(context, H2725822d._se_v1("").intern()));
        addClickArea(context, 288, 384, 52, 34, () -> selectRecordType(context, H2725822d._se_v1("").intern()));
        addClickArea(context, 140, 558, 96, 42, () -> confirmClearYcbRecords(context));
    }

    /**
     * A transparent clickable view at a design dp box, scaled and shifted by embeddedDpY like the
     * texts.
     */
    private void addClickArea(Context context, float x, float y, float w, float h, Runnable action) {
        View clickArea = new View(context);
        clickArea.setBackgroundColor(Color.TRANSPARENT);
        clickArea.setClickable(true);
        clickArea.setOnClickListener(v -> action.run());
        root.addView(clickArea, LayoutHelper.createFrame(scaleToDevicePx(w), scaleToDevicePx(h), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(x), scaleToDevicePx(embeddedDpY(y)), 0, 0));
    }

    /**
     * Falls back to this fragment when no host is set.
     */
    private BaseFragment ycbOwner() {
        return dialogHost == null ? this : dialogHost;
    }

    /**
     * Preferences of the owner's current account, so pending transfers are kept per account.
     */
    private SharedPreferences ycbPreferences() {
        return MessagesController.getMainSettings(ycbOwner().getCurrentAccount());
    }

    /**
     * Key made of a fixed prefix and the client user id, so each logged-in user has one pending
     * transfer slot.
     */
    private String pendingYcbKey() {
        return H2725822d._se_v1("").intern() + UserConfig.getInstance(ycbOwner().getCurrentAccount()).getClientUserId();
    }

    /**
     * Returns null only when nothing is stored. Stored text that is not valid JSON gives an empty
     * object, so a new transfer stays blocked, and resolveYcbTransfer reports the missing request
     * id instead.
     */
    private JSONObject pendingYcbTransfer() {
        String raw = ycbPreferences().getString(pendingYcbKey(), "");
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * A receipt matches when its request id and receipt field equal the pending ones as strings
     * and the amounts are equal as numbers. A null receipt never matches.
     */
    private boolean matchesYcbReceipt(JSONObject receipt, JSONObject pending) {
        String amountKey = H2725822d._se_v1("").intern();
        if (receipt == null) {
            return false;
        }
        String requestIdKey = H2725822d._se_v1("").intern();
        if (!pending.optString(requestIdKey).equals(receipt.optString(requestIdKey))) {
            return false;
        }
        String receiptKey = H2725822d._se_v1("").intern();
        return pending.optString(receiptKey).equals(receipt.optString(receiptKey))
                && ycbAmountEquals(pending.optString(amountKey), receipt.optString(amountKey));
    }

    /**
     * Compares amounts with BigDecimal.compareTo, so "10.5" equals "10.50". A null, empty or
     * non-numeric side gives false.
     */
    private boolean ycbAmountEquals(String left, String right) {
        try {
            return new BigDecimal(left == null ? "" : left)
                    .compareTo(new BigDecimal(right == null ? "" : right)) == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A saved pending transfer takes priority: the tap runs a forced status check instead of
     * opening a new panel. The deposit direction is refused while depositEnabled is false, and
     * nothing opens while a submit is in flight. Deposit uses the skin-based panel; the other
     * direction builds a drawn panel with title, balance, amount box and two buttons.
     */
    private void showTransferDialog(final Context context, final String direction) {
        if (pendingYcbTransfer() != null) {
            resolveYcbTransfer(context, true);
            return;
        }
        String depositDirection = H2725822d._se_v1("").intern();
        if (depositDirection.equals(direction) && !depositEnabled) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (root == null || transferSubmitting) {
            return;
        }
        removeTransferOverlay();
        if (depositDirection.equals(direction)) {
            showDepositAmountPanel(context);
            return;
        }
        int accent = transferAccentColor(direction);
        final FrameLayout overlay = createTransferOverlay(context);
        FrameLayout dialog = createTransferPanel(context, accent);

        View titleBand = new View(context);
        // Two-color header band with only the top corners rounded, matching the panel's 12-dp top
        // corners.
        GradientDrawable titleDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-2102019, -5255702});
        float topRadius = AndroidUtilities.dp(scaleToDevicePx(12));
        titleDrawable.setCornerRadii(new float[]{topRadius, topRadius, topRadius, topRadius, 0, 0, 0, 0});
        titleBand.setBackground(titleDrawable);
        dialog.addView(titleBand, LayoutHelper.createFrame(scaleToDevicePx(309.2f), scaleToDevicePx(84.5f), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(2), scaleToDevicePx(2), 0, 0));

        TextView title = createTransferText(context, depositDirection.equals(direction) ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(),
                14, Color.BLACK, true, Gravity.CENTER);
        dialog.addView(title, LayoutHelper.createFrame(scaleToDevicePx(80), scaleToDevicePx(24), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(116.6f), scaleToDevicePx(10.4f), 0, 0));
        title.setBackground(roundedBackground(Color.WHITE, -5592406, 1, 3));

        addTransferBalance(context, dialog, direction);

        FrameLayout inputBox = new FrameLayout(context);
        inputBox.setBackground(roundedBackground(Color.WHITE, accent, 1, 5));
        dialog.addView(inputBox, LayoutHelper.createFrame(scaleToDevicePx(183), scaleToDevicePx(33), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(66), scaleToDevicePx(95.8f), 0, 0));

        final EditText amountInput = new EditText(context);
        amountInput.setSingleLine(true);
        amountInput.setHint(H2725822d._se_v1("").intern());
        amountInput.setHintTextColor(-10066330);
        amountInput.setTextColor(Color.BLACK);
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleToDevicePx(16));
        amountInput.setSelectAllOnFocus(true);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setPadding(AndroidUtilities.dp(14), 0, AndroidUtilities.dp(10), 0);
        amountInput.setBackgroundColor(Color.TRANSPARENT);
        inputBox.addView(amountInput, LayoutHelper.createFrame(-1, -1));

        TextView cancelButton = createTransferButton(context, H2725822d._se_v1("").intern(), false);
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(v -> removeTransferOverlay());
        dialog.addView(cancelButton, LayoutHelper.createFrame(scaleToDevicePx(64.6f), scaleToDevicePx(27.4f), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(48.6f), scaleToDevicePx(147.2f), 0, 0));

        TextView confirmButton = createTransferButton(context, H2725822d._se_v1("").intern(), true);
        // Only checks that the amount is not empty here; number format and range are checked in
        // transferYcbBalance after the password step.
        confirmButton.setOnClickListener(v -> {
            String amount = amountInput.getText() == null ? "" : amountInput.getText().toString().trim();
            if (TextUtils.isEmpty(amount)) {
                Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            showTransferPasswordPanel(context, direction, amount);
        });
        dialog.addView(confirmButton, LayoutHelper.createFrame(scaleToDevicePx(64.6f), scaleToDevicePx(27.4f), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(197.6f), scaleToDevicePx(147.2f), 0, 0));

        addTransferPointer(context, overlay, direction, accent);

        // The panel sits at source y 1000 (shifted when embedded), just under the pointer at y
        // 950.
        overlay.addView(dialog, LayoutHelper.createFrame(scaleToDevicePx(313.2f), scaleToDevicePx(192), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(28.1f), spx(embeddedSourceYPx(1000f)), 0, 0));
        amountInput.requestFocus();
        // The keyboard opens after 180 ms, and only if this overlay is still the current one; a
        // panel closed or replaced in the meantime does not pop the keyboard.
        amountInput.postDelayed(() -> {
            if (transferOverlay == overlay) {
                AndroidUtilities.showKeyboard(amountInput);
            }
        }, 180);
    }

    /**
     * Replaces the amount panel with the password panel for the same direction and amount. Six
     * bordered boxes show one mask mark per typed digit. A transparent EditText over them takes
     * the input. Cancel, or a tap outside, drops the whole transfer, amount included.
     */
    private void showTransferPasswordPanel(final Context context, final String direction, final String amountText) {
        removeTransferOverlay();
        int accent = transferAccentColor(direction);
        final FrameLayout overlay = createTransferOverlay(context);
        FrameLayout dialog = createTransferPanel(context, accent);

        dialog.addView(createTransferText(context, H2725822d._se_v1("").intern(), 20, Color.BLACK, true, Gravity.CENTER),
                LayoutHelper.createFrame(spx(900), spx(76), Gravity.TOP | Gravity.LEFT, spx(52), spx(35), 0, 0));

        FrameLayout digitsLayout = new FrameLayout(context);
        dialog.addView(digitsLayout, LayoutHelper.createFrame(spx(846), spx(145), Gravity.TOP | Gravity.LEFT, spx(80), spx(145), 0, 0));
        final TextView[] digits = new TextView[6];
        for (int i = 0; i < digits.length; i++) {
            TextView digit = createTransferText(context, "", 20, Color.BLACK, true, Gravity.CENTER);
            // Only the first and last boxes get rounded corners, so the six boxes read as one
            // joined strip.
            digit.setBackground(roundedBackground(Color.WHITE, -10066330, 1, i == 0 || i == digits.length - 1 ? 5 : 0));
            digits[i] = digit;
            digitsLayout.addView(digit, LayoutHelper.createFrame(spx(141), spx(145), Gravity.TOP | Gravity.LEFT, spx(i * 141), 0, 0, 0));
        }

        final EditText passwordInput = new EditText(context);
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter caps input at six digits, and the white text color hides the typed
        // characters behind the boxes.
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        passwordInput.setTextColor(Color.TRANSPARENT);
        passwordInput.setCursorVisible(false);
        passwordInput.setBackgroundColor(Color.TRANSPARENT);
        passwordInput.setPadding(0, 0, 0, 0);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Redraws all six boxes on every change: box i shows the mask mark when at least
                // i+1 digits are typed, so deleting clears from the right.
                for (int i = 0; i < digits.length; i++) {
                    digits[i].setText(i < s.length() ? H2725822d._se_v1("").intern() : "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        digitsLayout.addView(passwordInput, LayoutHelper.createFrame(-1, -1));

        TextView cancelButton = createTransferButton(context, H2725822d._se_v1("").intern(), false);
        cancelButton.setOnClickListener(v -> removeTransferOverlay());
        dialog.addView(cancelButton, LayoutHelper.createFrame(spx(180), spx(86), Gravity.TOP | Gravity.LEFT, spx(250), spx(350), 0, 0));

        TextView confirmButton = createTransferButton(context, H2725822d._se_v1("").intern(), true);
        confirmButton.setOnClickListener(v -> submitTransferPassword(passwordInput, context, direction, amountText, v));
        dialog.addView(confirmButton, LayoutHelper.createFrame(spx(180), spx(86), Gravity.TOP | Gravity.LEFT, spx(650), spx(350), 0, 0));
        addTransferPointer(context, overlay, direction, accent);

        overlay.addView(dialog, LayoutHelper.createFrame(spx(1005), spx(500), Gravity.TOP | Gravity.LEFT, spx(60), spx(embeddedSourceYPx(1000f)), 0, 0));
        passwordInput.requestFocus();
        passwordInput.postDelayed(() -> {
            if (transferOverlay == overlay) {
                AndroidUtilities.showKeyboard(passwordInput);
            }
        }, 180);
    }

    /**
     * Needs exactly six characters after trimming. The overlay closes before the request starts,
     * so the keyboard hides and no second tap can reach this panel.
     */
    private void submitTransferPassword(EditText passwordInput, Context context, String direction, String amountText, View clickedButton) {
        String password = passwordInput.getText() == null ? "" : passwordInput.getText().toString().trim();
        if (password.length() != 6) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        removeTransferOverlay();
        transferYcbBalance(context, direction, amountText, password);
    }

    /**
     * Full-size overlay that registers itself as transferOverlay. It has elevation 12 and is
     * brought to the front so it sits above click areas added earlier. A tap outside the panel
     * closes it unless a submit or check is running. The caller must call removeTransferOverlay
     * first, or the older overlay stays attached.
     */
    private FrameLayout createTransferOverlay(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> {
            if (!transferSubmitting && !checkingTransfer) {
                removeTransferOverlay();
            }
        });
        overlay.setFocusable(true);
        overlay.setBackgroundColor(0x22000000);
        overlay.setElevation(AndroidUtilities.dp(12));
        transferOverlay = overlay;
        root.addView(overlay, LayoutHelper.createFrame(-1, -1));
        overlay.bringToFront();
        return overlay;
    }

    /**
     * Picks a red accent for one fixed direction and a blue one for every other direction; the
     * accent colors the panel border, input box and pointer.
     */
    private int transferAccentColor(String direction) {
        return H2725822d._se_v1("").intern().equals(direction) ? -6815744 : -16751176;
    }

    /**
     * The panel is clickable, so taps inside it are consumed and do not reach the overlay's close
     * handler.
     */
    private FrameLayout createTransferPanel(Context context, int accent) {
        FrameLayout dialog = new FrameLayout(context);
        dialog.setClickable(true);
        dialog.setClipChildren(false);
        dialog.setClipToPadding(false);
        dialog.setBackground(roundedBackground(Color.WHITE, accent, 2, 14));
        dialog.setElevation(AndroidUtilities.dp(3));
        return dialog;
    }

    /**
     * Centers a 72×58 source-px pointer under the button of the chosen direction (x 363 or 754) at
     * y 950, just above the panel.
     */
    private void addTransferPointer(Context context, FrameLayout overlay, String direction, int accent) {
        float activeCenterX = H2725822d._se_v1("").intern().equals(direction) ? 363f : 754f;
        TriangleView pointer = new TriangleView(context, Color.WHITE, accent);
        overlay.addView(pointer, LayoutHelper.createFrame(spx(72), spx(58), Gravity.TOP | Gravity.LEFT, spx(activeCenterX - 36), spx(embeddedSourceYPx(950f)), 0, 0));
    }

    /**
     * Text size goes through scaleToDevicePx, so it is rounded to whole dp; for example, 14 at
     * scale 1.0976 gives 15.
     */
    private TextView createTransferText(Context context, String text, float sp, int color, boolean bold, int gravity) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleToDevicePx(sp));
        textView.setGravity(gravity);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }

    /**
     * A primary button is white on blue, and a secondary one is blue on white; both have the same
     * blue stroke and 6-dp corners.
     */
    private TextView createTransferButton(Context context, String text, boolean primary) {
        TextView button = createTransferText(context, text, 18, primary ? Color.WHITE : -11360267, true, Gravity.CENTER);
        button.setBackground(roundedBackground(primary ? -11360267 : Color.WHITE, -11360267, 1, 6));
        button.setElevation(AndroidUtilities.dp(3));
        button.setClickable(true);
        return button;
    }

    /**
     * Radius and stroke width are in dp; a stroke width of 0 draws no border.
     */
    private GradientDrawable roundedBackground(int fill, int stroke, int strokeWidth, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(AndroidUtilities.dp(radius));
        if (strokeWidth > 0) {
            drawable.setStroke(AndroidUtilities.dp(strokeWidth), stroke);
        }
        return drawable;
    }

    /**
     * Integer form, so slice tables can pass their int values directly.
     */
    private int spx(int sourcePx) {
        return spx((float) sourcePx);
    }

    /**
     * Source pixels to scaled design dp: divide by 3, then scale and round. For example, 1125 at
     * scale 1.0976 gives 375 × 1.0976 ≈ 412.
     */
    private int spx(float sourcePx) {
        return scaleToDevicePx(sourcePx / SOURCE_TO_DP);
    }

    /**
     * Hides the keyboard before detaching, and clears the balance view and direction so later
     * account updates do not write into the removed panel. Does nothing when no overlay is open.
     */
    private void removeTransferOverlay() {
        if (transferOverlay == null) {
            return;
        }
        AndroidUtilities.hideKeyboard(transferOverlay);
        if (transferOverlay.getParent() == root) {
            root.removeView(transferOverlay);
        }
        transferOverlay = null;
        transferBalanceText = null;
        transferBalanceDirection = null;
    }

    /**
     * Deposit panel built from skin images in a 1080-wide source grid; addDepositRect scales that
     * grid by 375/1080. It relies on showTransferDialog having removed any earlier overlay, and it
     * darkens the backdrop more than the drawn panel does. Confirm passes a fixed direction string
     * and the typed amount on to the password panel.
     */
    private void showDepositAmountPanel(final Context context) {
        final FrameLayout overlay = createTransferOverlay(context);
        overlay.setBackgroundColor(0x66000000);
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        FrameLayout dialog = new FrameLayout(context);
        dialog.setClickable(true);
        dialog.setClipChildren(false);
        dialog.setClipToPadding(false);

        // The pointer image sits at source y -34, above the panel's top; it stays visible because
        // clipping is off on both panel and overlay.
        addDepositSkin(context, dialog, R.drawable.im_ycb_transfer_pointer, 234, -34, 40, 34);
        addDepositSkin(context, dialog, R.drawable.im_ycb_transfer_panel, 1, 0, 900, 552);
        addDepositSkin(context, dialog, R.drawable.im_ycb_transfer_title_bg, 322, 30, 229, 69);
        addDepositRect(dialog, createDepositText(context, H2725822d._se_v1("").intern(), 41, Color.BLACK, true), 322, 30, 229, 69);
        addDepositSkin(context, dialog, R.drawable.im_ycb_transfer_balance_bg, 190, 127, 531, 90);
        addDepositRect(dialog, createDepositText(context, H2725822d._se_v1("").intern(), 41, Color.BLACK, true), 189, 126, 254, 92);

        // Balance text that compresses horizontally to fit its box, using the same scale rule as
        // the fit texts in addMeasuredText.
        transferBalanceText = new TextView(context) {
            private final Paint measurePaint = new Paint();

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measurePaint.set(getPaint());
                measurePaint.setTextScaleX(1f);
                float textWidth = measurePaint.measureText(getText().toString());
                int available = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
                float scale = Math.min(1f, available / Math.max(1f, textWidth));
                if (Math.abs(getTextScaleX() - scale) > 0.0001f) {
                    setTextScaleX(scale);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        transferBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(14.236111f));
        transferBalanceText.setTextColor(Color.BLACK);
        String typefaceName = H2725822d._se_v1("").intern();
        transferBalanceText.setTypeface(AndroidUtilities.getTypeface(typefaceName));
        transferBalanceText.setIncludeFontPadding(false);
        transferBalanceText.setGravity(Gravity.CENTER);
        transferBalanceText.setSingleLine(true);
        transferBalanceText.setPadding(AndroidUtilities.dp(scaleToDevicePx(4)), 0, AndroidUtilities.dp(scaleToDevicePx(4)), 0);
        addDepositRect(dialog, transferBalanceText, 443, 126, 279, 92);
        // The direction is set before updateTransferBalance, so the balance shown matches this
        // panel at once.
        transferBalanceDirection = H2725822d._se_v1("").intern();
        updateTransferBalance();

        addDepositSkin(context, dialog, R.drawable.im_ycb_transfer_input_bg, 191, 277, 525, 93);

        final EditText amountInput = new EditText(context);
        amountInput.setSingleLine(true);
        amountInput.setHint(H2725822d._se_v1("").intern());
        amountInput.setHintTextColor(-10658467);
        amountInput.setTextColor(Color.BLACK);
        amountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(14.236111f));
        amountInput.setIncludeFontPadding(false);
        amountInput.setSelectAllOnFocus(true);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setTypeface(AndroidUtilities.getTypeface(typefaceName));
        amountInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        amountInput.setPadding(AndroidUtilities.dp(sf(9.722222f)), 0, AndroidUtilities.dp(scaleToDevicePx(8)), 0);
        amountInput.setBackgroundColor(Color.TRANSPARENT);
        addDepositRect(dialog, amountInput, 190, 276, 527, 95);

        addDepositSkin(context, dialog, R.drawable.im_ycb_transfer_cancel_bg, 141, 425, 184, 77);
        TextView cancelButton = createDepositText(context, H2725822d._se_v1("").intern(), 48, Color.BLACK, true);
        cancelButton.setLetterSpacing(0.2f);
        cancelButton.setOnClickListener(v -> removeTransferOverlay());
        addDepositRect(dialog, cancelButton, 140, 424, 186, 79);

        addDepositSkin(context, dialog, R.drawable.im_ycb_transfer_confirm_bg, 569, 426, 182, 75);
        TextView confirmButton = createDepositText(context, H2725822d._se_v1("").intern(), 48, Color.WHITE, true);
        confirmButton.setLetterSpacing(0.2f);
        confirmButton.setOnClickListener(v -> {
            String amount = amountInput.getText() == null ? "" : amountInput.getText().toString().trim();
            if (TextUtils.isEmpty(amount)) {
                Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            showTransferPasswordPanel(context, H2725822d._se_v1("").intern(), amount);
        });
        addDepositRect(dialog, confirmButton, 569, 426, 182, 75);

        // The panel's box is the 900×552 skin scaled to about 312.5×191.7 dp, sized a little
        // larger, and placed at the same source y 1000 as the other panels.
        overlay.addView(dialog, LayoutHelper.createFrame(sf(313.19446f), sf(192.01389f), Gravity.TOP | Gravity.LEFT, sf(28.125f), spx(embeddedSourceYPx(1000f)), 0, 0));
        amountInput.requestFocus();
        amountInput.postDelayed(() -> {
            if (transferOverlay == overlay) {
                AndroidUtilities.showKeyboard(amountInput);
            }
        }, 180);
    }

    /**
     * Balance strip for the drawn panel: a label whose text depends on the direction, a 1-px
     * divider, and a balance that compresses to fit. Setting transferBalanceDirection here lets
     * later account replies refresh the figure while the panel is open.
     */
    private void addTransferBalance(Context context, FrameLayout dialog, String direction) {
        FrameLayout balanceBox = new FrameLayout(context);
        balanceBox.setBackground(roundedBackground(Color.WHITE, Color.GRAY, 1, 4));
        dialog.addView(balanceBox, LayoutHelper.createFrame(scaleToDevicePx(189.9f), scaleToDevicePx(33.3f), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(65.6f), scaleToDevicePx(42.4f), 0, 0));

        TextView balanceLabel = createTransferText(context, H2725822d._se_v1("").intern().equals(direction) ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(),
                14, Color.BLACK, true, Gravity.CENTER);
        GradientDrawable labelDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-1379073, -6501126});
        float labelRadius = AndroidUtilities.dp(scaleToDevicePx(3));
        labelDrawable.setCornerRadii(new float[]{labelRadius, labelRadius, 0, 0, 0, 0, labelRadius, labelRadius});
        balanceLabel.setBackground(labelDrawable);
        balanceBox.addView(balanceLabel, LayoutHelper.createFrame(scaleToDevicePx(87.2f), scaleToDevicePx(31.3f), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(1), scaleToDevicePx(1), 0, 0));

        View divider = new View(context);
        divider.setBackgroundColor(Color.GRAY);
        balanceBox.addView(divider, LayoutHelper.createFrame(1, scaleToDevicePx(31.3f), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(88.2f), scaleToDevicePx(1), 0, 0));

        transferBalanceText = new TextView(context) {
            private final Paint measurePaint = new Paint();

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measurePaint.set(getPaint());
                measurePaint.setTextScaleX(1f);
                float textWidth = measurePaint.measureText(getText().toString());
                int available = Math.max(1, View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
                float scale = Math.min(1f, available / Math.max(1f, textWidth));
                if (Math.abs(getTextScaleX() - scale) > 0.0001f) {
                    setTextScaleX(scale);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        transferBalanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleToDevicePx(14));
        transferBalanceText.setTextColor(Color.BLACK);
        transferBalanceText.setGravity(Gravity.CENTER);
        transferBalanceText.setSingleLine(true);
        transferBalanceText.setPadding(AndroidUtilities.dp(scaleToDevicePx(4)), 0, AndroidUtilities.dp(scaleToDevicePx(4)), 0);
        balanceBox.addView(transferBalanceText, LayoutHelper.createFrame(scaleToDevicePx(100.7f), scaleToDevicePx(31.3f), Gravity.TOP | Gravity.LEFT, scaleToDevicePx(89.2f), scaleToDevicePx(1), 0, 0));
        transferBalanceDirection = direction;
        updateTransferBalance();
    }

    /**
     * Converts a text size given in the 1080-wide grid to design dp. For example, 41 × 375 / 1080
     * = 14.236 and 48 gives 16.667; the same 14.236 is used for the deposit balance and input.
     */
    private TextView createDepositText(Context context, String text, float designSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(designSp * 375f / 1080f));
        textView.setTextColor(color);
        textView.setTypeface(AndroidUtilities.getTypeface(bold ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern()));
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        return textView;
    }

    private void addDepositSkin(Context context, FrameLayout dialog, int drawableRes, float sourceX, float sourceY, float sourceW, float sourceH) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(drawableRes);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addDepositRect(dialog, imageView, sourceX, sourceY, sourceW, sourceH);
    }

    /**
     * Scales every value of a 1080-grid box by 0.3472222 (375/1080) and then by sf. For example, x
     * 322 becomes 111.8 dp before screen scaling.
     */
    private void addDepositRect(FrameLayout dialog, View view, float sourceX, float sourceY, float sourceW, float sourceH) {
        dialog.addView(view, LayoutHelper.createFrame(sf(sourceW * 0.3472222f), sf(sourceH * 0.3472222f), Gravity.TOP | Gravity.LEFT, sf(sourceX * 0.3472222f), sf(sourceY * 0.3472222f), 0, 0));
    }

    /**
     * Shows the wallet balance for one fixed direction and the ycb balance for any other, or a
     * fixed placeholder when that value is empty. Does nothing while no transfer panel is open.
     */
    private void updateTransferBalance() {
        if (transferBalanceText == null) {
            return;
        }
        String balance = H2725822d._se_v1("").intern().equals(transferBalanceDirection) ? walletBalanceValue : ycbBalanceValue;
        transferBalanceText.setText(TextUtils.isEmpty(balance) ? H2725822d._se_v1("").intern() : balance);
    }

    /**
     * Sends one transfer and keeps it recoverable. The amount must be positive with at most two
     * decimals and 18 digits. The pending record with its request id is saved before the request,
     * marked submitted. Only a copy of the record carries the password, so the saved record never
     * holds it. A saved record with another direction or amount blocks the new one. A retry of the
     * same direction and amount reuses the saved request id.
     */
    private void transferYcbBalance(Context context, String direction, String amountText, String walletPassword) {
        String requestIdPrefix = H2725822d._se_v1("").intern();
        if (transferSubmitting || checkingTransfer) {
            return;
        }
        String amount;
        try {
            // RoundingMode.UNNECESSARY throws when more than two decimals would be lost. For
            // example, "10.5" becomes "10.50", "1.234" is rejected, and "0" or "-1" fail the
            // signum check.
            BigDecimal parsed = new BigDecimal(amountText).setScale(2, RoundingMode.UNNECESSARY);
            if (parsed.signum() <= 0 || parsed.precision() > 18) {
                throw new IllegalArgumentException();
            }
            amount = parsed.toPlainString();
        } catch (Exception ignored) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        final JSONObject pending = pendingYcbTransfer();
        String submittedKey = H2725822d._se_v1("").intern();
        // Whether the saved record had already been sent once; only a first send may drop the
        // record after an explicit failure.
        final boolean pendingSubmitting = pending != null && pending.optBoolean(submittedKey, false);
        String amountKey = H2725822d._se_v1("").intern();
        String directionKey = H2725822d._se_v1("").intern();
        if (pending != null && (!direction.equals(pending.optString(directionKey))
                || !amount.equals(pending.optString(amountKey)))) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_LONG).show();
            return;
        }
        final JSONObject work = pending == null ? new JSONObject() : pending;
        if (pending == null) {
            try {
                work.put(H2725822d._se_v1("").intern(), requestIdPrefix + UUID.randomUUID());
                work.put(directionKey, direction);
                work.put(amountKey, amount);
            } catch (Exception ignored) {
                return;
            }
        }
        final String pendingKey = pendingYcbKey();
        final SharedPreferences snapshotPreferences = ycbPreferences();
        final JSONObject requestArgs;
        try {
            work.put(submittedKey, true);
            requestArgs = new JSONObject(work.toString());
            requestArgs.put(H2725822d._se_v1("").intern(), walletPassword);
        } catch (Exception ignored) {
            return;
        }
        // commit writes at once and reports failure. If the record cannot be saved, nothing is
        // sent, so every send has a record to check later.
        if (!snapshotPreferences.edit().putString(pendingKey, work.toString()).commit()) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            return;
        }
        transferSubmitting = true;
        GatNativeChat.request(ycbOwner(), H2725822d._se_v1("").intern(), requestArgs, (isSuc, msg, body) -> {
            transferSubmitting = false;
            // Ignores a reply when the saved record no longer equals what this call saved, because
            // another flow has since resolved or replaced it.
            if (!work.toString().equals(snapshotPreferences.getString(pendingKey, ""))) {
                return;
            }
            // On a matching receipt, drops the record, applies the returned account data and
            // reloads records in bill detail.
            if (isSuc && matchesYcbReceipt(body, work)) {
                snapshotPreferences.edit().remove(pendingKey).commit();
                applyAccountData(body);
                Toast.makeText(context, direction.equals(H2725822d._se_v1("").intern()) ? H2725822d._se_v1("").intern() : H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                if (mode == MODE_BILL_DETAIL) {
                    loadYcbRecords(context);
                }
                return;
            }
            // On a first send whose reply echoes this request id with a status field that is
            // false, drops the record so the user can start again. In every other failure the
            // record stays for resolveYcbTransfer.
            if (!pendingSubmitting && body != null) {
                String requestIdKey = H2725822d._se_v1("").intern();
                if (work.optString(requestIdKey).equals(body.optString(requestIdKey))) {
                    String statusKey = H2725822d._se_v1("").intern();
                    if (body.has(statusKey) && !body.optBoolean(statusKey)) {
                        snapshotPreferences.edit().remove(pendingKey).commit();
                    }
                }
            }
            Toast.makeText(context, !TextUtils.isEmpty(msg)
                    ? GatPaymentMessageSummary.localizeProductName(GatUserMessage.forDisplay(msg, H2725822d._se_v1("").intern()))
                    : H2725822d._se_v1("").intern(), Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Asks the server for the state of the saved transfer, sending the saved record itself, which
     * carries no password. It does nothing when no record exists or a request is running. A record
     * without a request id only gets a toast. forceCheck is true when the user tapped a transfer
     * button and false during the quiet check after loading data.
     */
    private void resolveYcbTransfer(Context context, boolean forceCheck) {
        final JSONObject pending = pendingYcbTransfer();
        if (pending == null || checkingTransfer || transferSubmitting) {
            return;
        }
        final String requestId = pending.optString(H2725822d._se_v1("").intern(), "");
        if (TextUtils.isEmpty(requestId)) {
            Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_LONG).show();
            return;
        }
        checkingTransfer = true;
        GatNativeChat.request(ycbOwner(), H2725822d._se_v1("").intern(), pending, (isSuc, msg, body) -> {
            checkingTransfer = false;
            // Checks again that the same record is still saved, since it may have been resolved or
            // replaced while the request ran.
            JSONObject current = pendingYcbTransfer();
            if (current == null) {
                return;
            }
            String requestIdKey = H2725822d._se_v1("").intern();
            if (!requestId.equals(current.optString(requestIdKey))) {
                return;
            }
            String statusKey = H2725822d._se_v1("").intern();
            // A matching receipt with a true status completes the transfer: the record is dropped
            // and the new data applied.
            if (isSuc && matchesYcbReceipt(body, pending) && body.optBoolean(statusKey, false)) {
                ycbPreferences().edit().remove(pendingYcbKey()).commit();
                applyAccountData(body);
                Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_SHORT).show();
            } else if (isSuc && body != null && requestId.equals(body.optString(requestIdKey))
                    && body.has(statusKey) && !body.optBoolean(statusKey)) {
                // An explicit false status keeps the record. On a user tap, the password panel
                // reopens with the saved direction and amount, and transferYcbBalance then reuses
                // the same request id.
                if (forceCheck) {
                    showTransferPasswordPanel(context, pending.optString(H2725822d._se_v1("").intern()), pending.optString(H2725822d._se_v1("").intern()));
                }
            } else if (forceCheck) {
                Toast.makeText(context, H2725822d._se_v1("").intern(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The intro mode only opens the popup over the current mode. Switching to the current mode
     * does nothing. Any other switch closes the popup and rebuilds, which also reloads the data.
     */
    private void switchMode(Context context, int targetMode) {
        if (targetMode == MODE_PRODUCT_INTRO) {
            productIntroExpanded = true;
            renderCurrentState(context);
            return;
        }
        if (mode == targetMode) {
            return;
        }
        productIntroExpanded = false;
        mode = targetMode;
        renderCurrentState(context);
    }

    /**
     * Builds the popup over the main page. Returns early when there is no root or a popup already
     * exists, and resets the growth counter because a new popup starts with fresh frames.
     */
    private void addProductIntroOverlay(Context context) {
        if (root == null || productIntroOverlay != null) {
            return;
        }
        productIntroExpanded = true;
        productIntroExtraHeight = 0;
        FrameLayout overlay = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Measures the rule text at its fixed width with no height limit. The growth past
                // 325 source px is heightDelta, and appliedDelta is the part not yet applied. The
                // rule text takes the full height, both frames grow by appliedDelta, and children
                // whose top lies at or below the card bottom move down by it. For example, a
                // designed height of 300 px that measures 360 gives 60; a later 380 adds only 20.
                if (productRuleText != null && productRuleText.getParent() == this) {
                    FrameLayout.LayoutParams ruleParams = (FrameLayout.LayoutParams) productRuleText.getLayoutParams();
                    productRuleText.measure(
                            View.MeasureSpec.makeMeasureSpec(ruleParams.width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int expectedHeight = AndroidUtilities.dp(spx(325));
                    int targetHeight = Math.max(expectedHeight, productRuleText.getMeasuredHeight());
                    int heightDelta = targetHeight - AndroidUtilities.dp(spx(325));
                    int appliedDelta = heightDelta - productIntroExtraHeight;
                    if (appliedDelta != 0) {
                        // children placed below the rule text are shifted by the growth of the text
                        int cardBottom = AndroidUtilities.dp(spx(embeddedSourceYPx(915f))) + productIntroExtraHeight;
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
                            if (child == productRuleText) {
                                params.height = targetHeight;
                            } else if (child == productIntroFrame || child == productIntroBodyFrame) {
                                params.height += appliedDelta;
                            } else if (params.topMargin >= cardBottom) {
                                params.topMargin += appliedDelta;
                            }
                        }
                        productIntroExtraHeight = heightDelta;
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        overlay.setClipChildren(false);
        overlay.setClipToPadding(false);
        overlay.setClickable(true);
        // Consumes every touch, so nothing under the popup reacts. A finger lifted outside the
        // popup's box closes it.
        overlay.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && isOutsideProductIntroPopup(event)) {
                removeProductIntroOverlay();
            }
            return true;
        });
        productIntroOverlay = overlay;
        root.addView(overlay, LayoutHelper.createFrame(-1, -1));
        // Flat fill over the filter row (source y 1155, 110 px tall) behind the popup, since the
        // filter slices are hidden while it is open.
        View dim = new View(context);
        dim.setBackgroundColor(-1905160);
        overlay.addView(dim, LayoutHelper.createFrame(spx(1091), spx(110), Gravity.TOP | Gravity.LEFT, spx(15), spx(embeddedSourceYPx(1155f)), 0, 0));
        addSliceLayers(context, STATE_2_SLICES, overlay);
        // Adds the intro texts in table order. The body text becomes the ruled rule view, and
        // every other text goes through addMeasuredText into the popup.
        for (TextSpec spec : TEXT_SPECS) {
            if (!isProductIntroPopupText(spec)) {
                continue;
            }
            if (spec.text.startsWith(H2725822d._se_v1("").intern())) {
                addProductIntroBodyLines(context, overlay);
            } else {
                addMeasuredText(context, overlay, spec);
            }
        }
    }

    /**
     * Converts the touch from px to design units by density and compares it with the popup slice
     * 56..1053 × 451..1223 in source px. The bottom edge includes any growth, also converted from
     * px.
     */
    private boolean isOutsideProductIntroPopup(MotionEvent event) {
        float support = Math.max(AndroidUtilities.density, 1f);
        float x = event.getX() / support;
        float y = event.getY() / support;
        float left = spx(56);
        float top = spx(embeddedSourceYPx(451f));
        float right = spx(1053);
        float bottom = spx(embeddedSourceYPx(1223f)) + (float) productIntroExtraHeight / support;
        return x < left || x > right || y < top || y > bottom;
    }

    /**
     * Chooses the intro-mode texts that belong in the popup: the body text, one label left of x
     * 200, and anything in the dp band 310–390. Other intro-mode entries are never drawn.
     */
    private boolean isProductIntroPopupText(TextSpec spec) {
        if (spec.mode != MODE_PRODUCT_INTRO) {
            return false;
        }
        if (spec.text.startsWith(H2725822d._se_v1("").intern())) {
            return true;
        }
        if (H2725822d._se_v1("").intern().equals(spec.text) && spec.x < 200) {
            return true;
        }
        return spec.y >= 310 && spec.y <= 390;
    }

    /**
     * Closes the popup with a full rebuild, not by removing the overlay, so the hidden filter
     * slices and pointer come back. The rebuild also reloads the data.
     */
    private void removeProductIntroOverlay() {
        productIntroExpanded = false;
        if (root != null) {
            renderCurrentState(root.getContext());
        }
    }

    /**
     * Screen width in dp divided by 375. For example, 1080 px at density 2.625 is 411.4 dp, giving
     * 1.097. A width of zero falls back to a scale of 1.
     */
    private void updateScaleFactor() {
        float width = AndroidUtilities.displaySize.x / AndroidUtilities.density;
        if (width <= 0) {
            width = DESIGN_WIDTH_DP;
        }
        scaleFactor = width / DESIGN_WIDTH_DP;
    }

    /**
     * Upward triangle with its apex at top center and its base on the bottom edge. The fill is
     * drawn before the stroke so the border stays on top.
     */
    private static class TriangleView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        TriangleView(Context context, int fillColor, int strokeColor) {
            super(context);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(fillColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(AndroidUtilities.dp(2));
            strokePaint.setColor(strokeColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            path.reset();
            path.moveTo(getWidth() / 2f, 0);
            path.lineTo(getWidth(), getHeight());
            path.lineTo(0, getHeight());
            path.close();
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
        }
    }

    private static final int SERVICE_SWITCH_TEXT_BLUE = -16769606;
    /**
     * Vertical shift of the embedded layout in source pixels, about 58.3 dp after dividing by
     * SOURCE_TO_DP.
     */
    private static final float EMBEDDED_SERVICE_Y_OFFSET_PX = 175f;
    /**
     * Source slices are drawn at three times the 375-dp design, so 1125 source pixels equal the
     * full design width.
     */
    private static final float SOURCE_TO_DP = 3f;
    private static final float SERVICE_SWITCH_Y_PX = 199f;
    private static final float SERVICE_SWITCH_WALLET_X_PX = 93f;
    private static final float SERVICE_SWITCH_WALLET_W_PX = 320f;
    private static final float SERVICE_SWITCH_YCB_X_PX = 780f;
    private static final float SERVICE_SWITCH_YCB_W_PX = 246f;
    private static final float SERVICE_SWITCH_TAB_H_PX = 97f;
    private static final float SERVICE_SWITCH_ARROW_RIGHT_PX = 5f;
    /**
     * Design width in dp; scaleFactor is the screen width in dp divided by this value.
     */
    private static final int DESIGN_WIDTH_DP = 375;
    /**
     * Height of the top chrome slices; slices above this y are skipped when embedded.
     */
    private static final int YCB_TOP_CHROME_HEIGHT_PX = 166;

    /**
     * Skin of the bill detail state in draw order, later entries on top. Several filters match
     * entries by exact position and size, so changing a number here can change which slices are
     * skipped, stretched or widened.
     */
    private static final ImageSpec[] STATE_1_SLICES = new ImageSpec[]{
            new ImageSpec(R.drawable.im_ycb_s1_001_x0_y0_w1125_h2436, 0, 0, 1125, 2436),
            new ImageSpec(R.drawable.im_ycb_s1_002_x0_y166_w1125_h842, 0, YCB_TOP_CHROME_HEIGHT_PX, 1125, 842),
            new ImageSpec(R.drawable.im_ycb_s1_003_x0_y0_w1125_h166, 0, 0, 1125, YCB_TOP_CHROME_HEIGHT_PX),
            new ImageSpec(R.drawable.im_ycb_s1_004_x21_y176_w1088_h653, 21, 176, 1088, 653),
            new ImageSpec(R.drawable.im_ycb_s1_005_x49_y50_w48_h59, 49, 50, 48, 59),
            new ImageSpec(R.drawable.im_ycb_s1_006_x93_y199_w320_h97, 93, 199, 320, 97),
            new ImageSpec(R.drawable.im_ycb_s1_007_x325_y226_w55_h46, 325, 226, 55, 46),
            new ImageSpec(R.drawable.im_ycb_s1_008_x780_y199_w246_h97, 780, 199, 246, 97),
            new ImageSpec(R.drawable.im_ycb_s1_009_x479_y55_w218_h46, 479, 55, 218, 46),
            new ImageSpec(R.drawable.im_ycb_s1_010_x952_y226_w55_h46, 952, 226, 55, 46),
            new ImageSpec(R.drawable.im_ycb_s1_011_x270_y855_w186_h97, 270, 855, 186, 97),
            new ImageSpec(R.drawable.im_ycb_s1_012_x89_y674_w216_h116, 89, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s1_013_x95_y731_w200_h2, 95, 731, 200, 2),
            new ImageSpec(R.drawable.im_ycb_s1_014_x661_y856_w186_h97, 661, 856, 186, 97),
            new ImageSpec(R.drawable.im_ycb_s1_015_x73_y326_w955_h331, 73, 326, 955, 331),
            new ImageSpec(R.drawable.im_ycb_s1_016_x865_y341_w126_h56, 865, 341, 126, 56),
            new ImageSpec(R.drawable.im_ycb_s1_017_x420_y598_w276_h37, 420, 598, 276, 37),
            new ImageSpec(R.drawable.im_ycb_s1_018_x521_y353_w73_h88, 521, 353, 73, 88),
            new ImageSpec(R.drawable.im_ycb_s1_019_x884_y296_w41_h35, 884, 296, 41, 35),
            new ImageSpec(R.drawable.im_ycb_s1_020_x431_y512_w255_h79, 431, 512, 255, 79),
            new ImageSpec(R.drawable.im_ycb_s1_021_x445_y674_w216_h116, 445, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s1_022_x452_y732_w197_h2, 452, 732, 197, 2),
            new ImageSpec(R.drawable.im_ycb_s1_023_x814_y674_w216_h116, 814, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s1_024_x821_y732_w197_h2, 821, 732, 197, 2),
            new ImageSpec(R.drawable.im_ycb_s1_025_x15_y1034_w1091_h795, 15, 1034, 1091, 795),
            new ImageSpec(R.drawable.im_ycb_s1_026_x98_y1171_w135_h66, 98, 1171, 135, 66),
            new ImageSpec(R.drawable.im_ycb_s1_027_x359_y1171_w130_h66, 359, 1171, 130, 66),
            new ImageSpec(R.drawable.im_ycb_s1_028_x624_y1171_w130_h66, 624, 1171, 130, 66),
            new ImageSpec(R.drawable.im_ycb_s1_029_x669_y1054_w224_h92, 669, 1054, 224, 92),
            new ImageSpec(R.drawable.im_ycb_s1_030_x878_y1171_w130_h66, 878, 1171, 130, 66),
            new ImageSpec(R.drawable.im_ycb_s1_031_x222_y1053_w228_h91, 222, 1053, 228, 91),
            new ImageSpec(R.drawable.im_ycb_s1_032_x320_y1111_w33_h28, 320, 1111, 33, 28),
            new ImageSpec(R.drawable.im_ycb_s1_033_x764_y1110_w33_h28, 764, 1110, 33, 28),
            new ImageSpec(R.drawable.im_ycb_s1_034_x92_y1256_w924_h413, 92, 1256, 924, 413),
            new ImageSpec(R.drawable.im_ycb_s1_035_x95_y1393_w915_h2, 95, 1393, 915, 2),
            new ImageSpec(R.drawable.im_ycb_s1_036_x95_y1536_w915_h2, 95, 1536, 915, 2),
            new ImageSpec(R.drawable.im_ycb_s1_037_x425_y1706_w227_h65, 425, 1706, 227, 65),
            new ImageSpec(R.drawable.im_ycb_s1_038_x435_y1712_w45_h45, 435, 1712, 45, 45),
            new ImageSpec(R.drawable.im_ycb_s1_039_x580_y476_w64_h22, 580, 476, 64, 22),
            new ImageSpec(R.drawable.im_ycb_s1_040_x148_y1235_w27_h23, 148, 1235, 27, 23),
    };

    /**
     * Popup slices, added to the popup in this order. The entries at y 451 and 525 become
     * stretchable frames, and slices below source y 915 move down when the rule text grows.
     */
    private static final ImageSpec[] STATE_2_SLICES = new ImageSpec[]{
            new ImageSpec(R.drawable.im_ycb_s2_001_x56_y451_w997_h772, 56, 451, 997, 772),
            new ImageSpec(R.drawable.im_ycb_s2_002_x109_y915_w893_h275, 109, 915, 893, 275),
            new ImageSpec(R.drawable.im_ycb_s2_003_x124_y933_w101_h84, 124, 933, 101, 84),
            new ImageSpec(R.drawable.im_ycb_s2_004_x589_y1081_w78_h86, 589, 1081, 78, 86),
            new ImageSpec(R.drawable.im_ycb_s2_005_x106_y525_w891_h361, 106, 525, 891, 361),
            new ImageSpec(R.drawable.im_ycb_s2_012_x577_y924_w101_h85, 577, 924, 101, 85),
            new ImageSpec(R.drawable.im_ycb_s2_013_x139_y1079_w73_h86, 139, 1079, 73, 86),
    };

    /**
     * Skin of the account info state. Its eye slice matches the same eye filter as STATE_1, but
     * its pointer at 768,1171 stays static.
     */
    private static final ImageSpec[] STATE_3_SLICES = new ImageSpec[]{
            new ImageSpec(R.drawable.im_ycb_s3_001_x0_y0_w1125_h2436, 0, 0, 1125, 2436),
            new ImageSpec(R.drawable.im_ycb_s3_002_x0_y166_w1125_h842, 0, YCB_TOP_CHROME_HEIGHT_PX, 1125, 842),
            new ImageSpec(R.drawable.im_ycb_s3_003_x0_y0_w1125_h166, 0, 0, 1125, YCB_TOP_CHROME_HEIGHT_PX),
            new ImageSpec(R.drawable.im_ycb_s3_004_x21_y176_w1088_h653, 21, 176, 1088, 653),
            new ImageSpec(R.drawable.im_ycb_s3_005_x49_y50_w48_h59, 49, 50, 48, 59),
            new ImageSpec(R.drawable.im_ycb_s3_006_x93_y199_w320_h97, 93, 199, 320, 97),
            new ImageSpec(R.drawable.im_ycb_s3_007_x325_y226_w55_h46, 325, 226, 55, 46),
            new ImageSpec(R.drawable.im_ycb_s3_008_x780_y199_w246_h97, 780, 199, 246, 97),
            new ImageSpec(R.drawable.im_ycb_s3_009_x479_y55_w218_h46, 479, 55, 218, 46),
            new ImageSpec(R.drawable.im_ycb_s3_010_x952_y226_w55_h46, 952, 226, 55, 46),
            new ImageSpec(R.drawable.im_ycb_s3_011_x270_y855_w186_h97, 270, 855, 186, 97),
            new ImageSpec(R.drawable.im_ycb_s3_012_x89_y674_w216_h116, 89, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s3_013_x95_y731_w200_h2, 95, 731, 200, 2),
            new ImageSpec(R.drawable.im_ycb_s3_014_x661_y856_w186_h97, 661, 856, 186, 97),
            new ImageSpec(R.drawable.im_ycb_s3_015_x73_y326_w955_h331, 73, 326, 955, 331),
            new ImageSpec(R.drawable.im_ycb_s3_016_x865_y341_w126_h56, 865, 341, 126, 56),
            new ImageSpec(R.drawable.im_ycb_s3_017_x420_y598_w276_h37, 420, 598, 276, 37),
            new ImageSpec(R.drawable.im_ycb_s3_018_x521_y353_w73_h88, 521, 353, 73, 88),
            new ImageSpec(R.drawable.im_ycb_s3_019_x884_y296_w41_h35, 884, 296, 41, 35),
            new ImageSpec(R.drawable.im_ycb_s3_020_x431_y512_w255_h79, 431, 512, 255, 79),
            new ImageSpec(R.drawable.im_ycb_s3_021_x445_y674_w216_h116, 445, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s3_022_x452_y732_w197_h2, 452, 732, 197, 2),
            new ImageSpec(R.drawable.im_ycb_s3_023_x814_y674_w216_h116, 814, 674, 216, 116),
            new ImageSpec(R.drawable.im_ycb_s3_024_x821_y732_w197_h2, 821, 732, 197, 2),
            new ImageSpec(R.drawable.im_ycb_s3_025_x15_y1034_w1091_h517, 15, 1034, 1091, 517),
            new ImageSpec(R.drawable.im_ycb_s3_026_x669_y1054_w224_h92, 669, 1054, 224, 92),
            new ImageSpec(R.drawable.im_ycb_s3_027_x222_y1053_w228_h91, 222, 1053, 228, 91),
            new ImageSpec(R.drawable.im_ycb_s3_028_x764_y1111_w33_h28, 764, 1111, 33, 28),
            new ImageSpec(R.drawable.im_ycb_s3_029_x320_y1110_w33_h28, 320, 1110, 33, 28),
            new ImageSpec(R.drawable.im_ycb_s3_031_x92_y1192_w924_h293, 92, 1192, 924, 293),
            new ImageSpec(R.drawable.im_ycb_s3_032_x580_y476_w64_h22, 580, 476, 64, 22),
            new ImageSpec(R.drawable.im_ycb_s3_033_x768_y1171_w27_h23, 768, 1171, 27, 23),
            new ImageSpec(R.drawable.im_ycb_s3_034_x93_y1281_w922_h3, 93, 1281, 922, 3),
            new ImageSpec(R.drawable.im_ycb_s3_035_x93_y1393_w922_h3, 93, 1393, 922, 3),
            new ImageSpec(R.drawable.im_ycb_s3_036_x548_y1197_w4_h280, 548, 1197, 4, 280),
    };

    /**
     * Text blocks in design dp, grouped by mode and added in this order. Many lookups match these
     * texts with equals and also by x or y, so changing a text or a position here changes which
     * view is bound, sized, blanked or given a frame.
     */
    private static final TextSpec[] TEXT_SPECS = new TextSpec[]{
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 159.667f, 18.333f, 72.667f, 15.333f, 16f, Color.WHITE, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 40.667f, 74.667f, 63.333f, 15.333f, 16f, -16769606, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 103f, 293.333f, 34.667f, 15.333f, 16f, -7667712, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 233.333f, 293.667f, 33.667f, 15.333f, 16f, -16753477, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 267.667f, 74.667f, 46.667f, 15f, 16f, Color.WHITE, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 293f, 118.667f, 31.333f, 8f, 12.553f, Color.WHITE, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 165f, 154.333f, 23.667f, 11.667f, 12f, Color.WHITE, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 162.333f, 181.667f, 47.333f, 4.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 36.667f, 228f, 54f, 11.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 51.667f, 248.333f, 24f, 9f, 12f, -65279, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 157f, 228f, 54.333f, 11.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 168.333f, 248.333f, 31.333f, 9f, 12f, -65279, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 280.333f, 228f, 54f, 11.333f, 12f, Color.BLACK, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 291.333f, 248.333f, 36f, 9f, 12f, -65279, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 233f, 357.667f, 54.667f, 11.667f, 9.296f, -14928448, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 86f, 357.667f, 49.667f, 11.667f, 12f, Color.WHITE, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 164f, 572.333f, 46.667f, 11.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 146.333f, 203f, 75.333f, 6.667f, 6f, Color.WHITE, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 40.667f, 429.667f, 25.333f, 11.333f, 12f, -14314193, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 40.667f, 395f, 26f, 11.333f, 12f, Color.WHITE, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 127.667f, 395f, 25.333f, 11.333f, 12f, -16742387, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 216f, 395f, 25.667f, 11.333f, 12f, -7667712, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 301f, 395f, 24.667f, 11.333f, 12f, -15703107, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 40.333f, 447f, 77.667f, 8.667f, 8.667f, Color.BLACK, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 41f, 474.333f, 25.667f, 11.333f, 12f, -7667712, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 40.333f, 492f, 77.667f, 8.667f, 8.667f, Color.BLACK, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 274f, 438f, 43.667f, 9f, 12f, -16742387, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 274f, 484.667f, 43.667f, 9f, 12f, -7667712, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 41f, 521.667f, 24.667f, 11.333f, 12f, -16753477, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 40.333f, 539.333f, 77.667f, 8.667f, 8.667f, Color.BLACK, false),
            new TextSpec(MODE_BILL_DETAIL, H2725822d._se_v1("").intern(), 276.667f, 532f, 41f, 9f, 12f, -16753477, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 159.667f, 18.333f, 72.667f, 15.333f, 16f, Color.WHITE, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 40.667f, 74.667f, 63.333f, 15.333f, 16f, -16769606, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 81f, 293.333f, 34.667f, 15.333f, 16f, -7667712, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 262.667f, 293.667f, 33.667f, 15.333f, 16f, -16753477, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 166f, 270.667f, 45.333f, 9.667f, 10f, Color.WHITE, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 267.667f, 74.667f, 46.667f, 15f, 16f, Color.WHITE, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 165f, 154.333f, 23.667f, 11.667f, 12f, Color.WHITE, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 162.333f, 181.667f, 47.333f, 4.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 36.667f, 228f, 54f, 11.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 51.667f, 248.333f, 24f, 9f, 12f, -65279, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 157f, 228f, 54.333f, 11.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 168.333f, 248.333f, 31.333f, 9f, 12f, -65279, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 280.333f, 228f, 54f, 11.333f, 12f, Color.BLACK, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 291.333f, 248.333f, 36f, 9f, 12f, -65279, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 82.667f, 311f, 46.667f, 11.333f, 12f, Color.BLACK, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 83f, 361f, 47f, 11.333f, 12f, Color.BLACK, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 83.333f, 378.667f, 99.333f, 9.667f, 10f, Color.BLACK, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 233.667f, 311.333f, 34.667f, 11.333f, 12f, Color.BLACK, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 234f, 361f, 47.333f, 11.333f, 12f, Color.BLACK, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 234f, 378.667f, 94f, 13f, 10f, Color.BLACK, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 233.667f, 329.333f, 82f, 10.667f, 10f, Color.BLACK, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 82.333f, 329.333f, 39.333f, 9.667f, 10f, Color.BLACK, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 146.333f, 203f, 75.333f, 6.667f, 6f, Color.WHITE, false),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 293f, 118.667f, 31.333f, 8f, 12.553f, Color.WHITE, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 158f, 159.667f, 49.333f, 12.333f, 12.553f, Color.BLACK, true),
            new TextSpec(MODE_PRODUCT_INTRO, H2725822d._se_v1("").intern(), 46.333f, 184.333f, 268f, 104.667f, 8.627f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 159.667f, 18.333f, 72.667f, 15.333f, 16f, Color.WHITE, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 40.667f, 74.667f, 63.333f, 15.333f, 16f, -16769606, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 103f, 293.333f, 34.667f, 15.333f, 16f, -7667712, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 233.333f, 293.667f, 33.667f, 15.333f, 16f, -16753477, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 267.667f, 74.667f, 46.667f, 15f, 16f, Color.WHITE, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 293f, 118.667f, 31.333f, 8f, 12.553f, Color.WHITE, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 165f, 154.333f, 23.667f, 11.667f, 12f, Color.WHITE, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 162.333f, 181.667f, 47.333f, 4.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 36.667f, 228f, 54f, 11.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 51.667f, 248.333f, 24f, 9f, 12f, -65279, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 157f, 228f, 54.333f, 11.667f, 12f, Color.BLACK, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 168.333f, 248.333f, 31.333f, 9f, 12f, -65279, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 280.333f, 228f, 54f, 11.333f, 12f, Color.BLACK, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 291.333f, 248.333f, 36f, 9f, 12f, -65279, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 233f, 357.667f, 54.667f, 11.667f, 9.296f, Color.WHITE, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 86f, 357.667f, 49.667f, 11.667f, 12f, -16769606, true),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 146.333f, 203f, 75.333f, 6.667f, 6f, Color.WHITE, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 39.667f, 407f, 43f, 11f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 40f, 438.667f, 50.333f, 11.667f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 39.667f, 472.667f, 62.333f, 11.667f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 214.333f, 406.667f, 62.333f, 11.667f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 226.667f, 439f, 50f, 11.333f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 238.333f, 472.667f, 38.333f, 11.667f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 286f, 409f, 23.333f, 9f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 90.667f, 406.333f, 70f, 11.667f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 110.333f, 441.333f, 26.333f, 9f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 110.333f, 475.333f, 26.333f, 9f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 285.667f, 475.333f, 26.333f, 9f, 12f, Color.BLACK, false),
            new TextSpec(MODE_ACCOUNT_INFO, H2725822d._se_v1("").intern(), 286f, 441.333f, 16f, 9f, 12f, Color.BLACK, false),
    };

}
