package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatNumberPickerActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    private FrameLayout root;
    private ScrollView panelScroll;
    private FrameLayout panelBody;
    private LinearLayout pickerTabs;
    private LinearLayout pickerOptions;
    private FrameLayout panelLayoutParent;
    private float scaleFactor = 1f;
    private int contentOffsetX;
    private int panelTop;
    private final LinkedHashSet<String> excludedNumbers = new LinkedHashSet<>();
    private final LinkedHashSet<String> excludedAnimals = new LinkedHashSet<>();
    private final LinkedHashSet<String> combinationItems = new LinkedHashSet<>();
    private String market = StringDecoder._se_v1("").intern();
    private boolean requestInFlight;
    private boolean numberHelperLoading;
    private boolean preparingRecords;
    private final HashSet<String> selectedRecordIds = new HashSet<>();
    private boolean qaPreview;
    private FrameLayout imageResultOverlay;
    private boolean formulaLayout;

    private void buildPickerCategories(Context context, FrameLayout page) {
        FrameLayout backPanel = new FrameLayout(context);
        panelBody = backPanel;
        backPanel.setTag(StringDecoder._se_v1("").intern());
        backPanel.setBackgroundResource(R.drawable.im_number_inner_animal_202609);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(-1, -1);
        backParams.setMargins(px(12f), px(97.207565f), px(12f), px(12f));
        page.addView(backPanel, backParams);

        pickerTabs = new LinearLayout(context);
        pickerTabs.setTag(StringDecoder._se_v1("").intern());
        pickerTabs.setOrientation(LinearLayout.VERTICAL);
        pickerTabs.setBackground(roundRect(-1, 9, -7631989));
        pickerTabs.setClipToOutline(true);
        pickerTabs.setPadding(px(1f), px(1f), px(1f), px(1f));
        backPanel.addView(pickerTabs, new FrameLayout.LayoutParams(px(48f), -1));
        String[] labels = new String[]{
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        };
        for (int i = 0; i < labels.length; i++) {
            final int category = i;
            FrameLayout tab = new FrameLayout(context);
            tab.setTag(StringDecoder._se_v1("").intern() + i);
            pickerTabs.addView(tab, new LinearLayout.LayoutParams(-1, 0, 1f));
            TextView label = text(context, labels[i], 11f, Color.BLACK, true);
            label.setGravity(Gravity.CENTER);
            label.setPadding(px(4f), 0, 0, 0);
            tab.addView(label, new FrameLayout.LayoutParams(-1, -1));
            View rail = new View(context);
            rail.setBackgroundColor(0xff4d98f6);
            tab.addView(rail, new FrameLayout.LayoutParams(px(8f), -1));
            if (i < labels.length - 1) {
                View divider = new View(context);
                GradientDrawable dash = new GradientDrawable();
                dash.setShape(GradientDrawable.LINE);
                dash.setStroke(px(1f), 0xff9a9a9a, px(4f), px(3f));
                divider.setBackground(dash);
                FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(-1, px(2f), Gravity.BOTTOM);
                dividerParams.leftMargin = dividerParams.rightMargin = px(2f);
                tab.addView(divider, dividerParams);
            }
            tab.setOnClickListener(v -> setPickerCategory(context, pickerModeForCategory(category), StringDecoder._se_v1("").intern()));
        }

        panelScroll = new ScrollView(context);
        panelScroll.setTag(StringDecoder._se_v1("").intern());
        panelScroll.setFillViewport(true);
        panelScroll.setPadding(px(4f), px(6f), px(4f), px(10f));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, -1);
        scrollParams.leftMargin = px(52f);
        scrollParams.rightMargin = px(6f);
        backPanel.addView(panelScroll, scrollParams);
        pickerOptions = new LinearLayout(context);
        pickerOptions.setTag(StringDecoder._se_v1("").intern());
        pickerOptions.setOrientation(LinearLayout.VERTICAL);
        panelScroll.addView(pickerOptions, new FrameLayout.LayoutParams(-1, -2));
        updatePickerCategoryContent(context);
    }

    private void buildPickerPanel(Context context) {
        FrameLayout panel = new FrameLayout(context);
        GradientDrawable panelBg = roundRect(0xffeeeeee, 17, 0xff9a9a9a);
        if (!formulaLayout) {
            panelBg.setCornerRadius(px(9.333333f));
            panelBg.setStroke(px(2f / 3f), 0xff898989);
        }
        panel.setBackground(panelBg);
        panel.setClickable(true);
        panel.setClipToOutline(true);
        panel.setTag(StringDecoder._se_v1("").intern());
        int rootHeight = root.getHeight() > 0 ? root.getHeight() : px(812f);
        int panelBottom = rootHeight - px(49.33f - (formulaLayout ? 3.6666667f : 1f / 3f));
        int panelHeight = Math.min(px(431f), Math.max(0, panelBottom - px(formulaLayout ? 121 : 129)));
        int panelTop = panelBottom - panelHeight;
        this.panelTop = panelTop;
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(px(formulaLayout ? 374.66666f : 375f), panelHeight);
        panelParams.leftMargin = contentOffsetX + px(formulaLayout ? 2f / 3f : 1.3333334f);
        panelParams.topMargin = panelTop;
        root.addView(panel, panelParams);
        panelLayoutParent = panel;

        TextView calculate = smallSelect(context, requestInFlight ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), Color.WHITE, Color.BLACK);
        calculate.setTextSize(TypedValue.COMPLEX_UNIT_SP, sf(16f));
        if (!qaPreview && (formulaLayout || hasPickerCategoryColumn())) {
            calculate.setBackgroundResource(R.drawable.im_number_top_calculate_202609);
            calculate.setPadding(panelPx(8f / 3f), 0, 0, panelPx(2f));
        }
        addView(root, calculate, 89.33f, 37f, 139f, 381f);
        calculate.setEnabled(!requestInFlight);
        calculate.setOnClickListener(v -> calculateNumberHelper(StringDecoder._se_v1("").intern()));

        TextView reset = smallSelect(context, StringDecoder._se_v1("").intern(), Color.WHITE, Color.BLACK);
        if (!qaPreview && (formulaLayout || hasPickerCategoryColumn())) {
            reset.setBackgroundResource(R.drawable.im_number_top_reset_202609);
            reset.setPadding(panelPx(4f / 3f), 0, 0, panelPx(5f / 3f));
        }
        reset.setOnClickListener(v -> {
            resetDraft();
            rebuild(context);
        });
        addView(root, reset, 41.67f, 25f, 74f, 388f);

        TextView marketSwitch = smallSelect(context, StringDecoder._se_v1("").intern(), Color.WHITE, Color.BLACK);
        marketSwitch.setTag(StringDecoder._se_v1("").intern());
        marketSwitch.setBackgroundResource(R.drawable.im_number_switch_20260926);
        marketSwitch.setTextColor(0xff690000);
        marketSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f * scaleFactor);
        marketSwitch.setLetterSpacing(0.1f);
        marketSwitch.setPadding(0, 0, 0, px(2f));
        FrameLayout.LayoutParams marketParams = new FrameLayout.LayoutParams(px((formulaLayout ? 123f : 122f) / 3f), px((formulaLayout ? 73f : 74f) / 3f));
        marketParams.leftMargin = contentOffsetX + px((formulaLayout ? 2f : 5f) / 3f);
        marketParams.topMargin = panelTop - px(35f / 3f);
        root.addView(marketSwitch, marketParams);
        marketSwitch.setOnClickListener(v -> {
            if (requestInFlight) return;
            String primary = StringDecoder._se_v1("").intern();
            market = primary.equals(market) ? StringDecoder._se_v1("").intern() : primary;
            resetDraft();
            closeAllMenus();
            numberHelperLoading = false;
            loadNumberHelperConfig(context);
            rebuild(context);
        });

        boolean marketMatches = StringDecoder._se_v1("").intern().equals(market);
        ImageView logo = cutImage(context, R.drawable.im_number_logo_frame_20260926, ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(px(110f / 3f), px(32f));
        logoParams.leftMargin = px((formulaLayout ? 7f : 6f) / 3f);
        logoParams.topMargin = px((formulaLayout ? 32f : 31f) / 3f);
        panel.addView(logo, logoParams);
        ImageView flag = addImage(root, context, marketMatches ? R.drawable.im_number_market_gangcai_202609 : R.drawable.im_number_market_aocai_202609, 21f, 21.33f, 29f, 391.67f, ImageView.ScaleType.FIT_CENTER);
        flag.setTag(StringDecoder._se_v1("").intern());

        TextView clear = smallSelect(context, StringDecoder._se_v1("").intern(), Color.WHITE, 0xffb42020);
        if (!qaPreview && (formulaLayout || hasPickerCategoryColumn())) {
            clear.setBackgroundResource(R.drawable.im_number_top_clear_202609);
            clear.setPadding(panelPx(4f), 0, 0, 0);
        }
        clear.setContentDescription(formulaLayout ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern());
        clear.setOnClickListener(v -> {
            if (formulaLayout) {
                combinationItems.clear();
            } else {
                excludedNumbers.clear();
                excludedAnimals.clear();
            }
            draftChanged();
            rebuild(context);
        });
        addView(root, clear, 46.33f, 25f, 256.33f, 387.67f);

        ImageView close = addImage(root, context, R.drawable.im_number_hide_202609, 20.67f, 16.67f, 323.67f, 382.33f, ImageView.ScaleType.FIT_XY);
        close.setTag(StringDecoder._se_v1("").intern());
        close.setContentDescription(StringDecoder._se_v1("").intern());
        close.setOnClickListener(v -> hidePanel(context));

        if (formulaLayout) {
            buildFormulaFilterRow(context, 1f);
        } else {
            buildFilterRow(context, 1f);
        }

        if (!qaPreview && hasPickerCategoryColumn()) {
            buildPickerCategories(context, panel);
            panelLayoutParent = null;
            return;
        }

        panelScroll = new ScrollView(context);
        panelScroll.setTag(StringDecoder._se_v1("").intern());
        panelScroll.setFillViewport(false);
        panelScroll.setPadding(0, 0, 0, px(9.008f));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, -1);
        scrollParams.topMargin = px(97.207565f);
        panel.addView(panelScroll, scrollParams);
        panelBody = new FrameLayout(context);
        panelScroll.addView(panelBody, new FrameLayout.LayoutParams(-1, -2));
        panelLayoutParent = panelBody;
        buildContentFrame(context, 1f);
        buildModeContent(context, 1f);
        panelLayoutParent = null;
    }

    private void buildRecordSelectionBar(Context context) {
        FrameLayout bar = new FrameLayout(context);
        bar.setTag(StringDecoder._se_v1("").intern());
        bar.setBackgroundColor(Color.WHITE);
        bar.setClickable(true);
        root.addView(bar, new FrameLayout.LayoutParams(-1, px(56f), Gravity.BOTTOM));

        TextView cancel = text(context, StringDecoder._se_v1("").intern(), 16f, 0xff168acd, false);
        cancel.setGravity(Gravity.CENTER);
        cancel.setContentDescription(StringDecoder._se_v1("").intern());
        cancel.setOnClickListener(v -> cancelRecordSelection());
        bar.addView(cancel, new FrameLayout.LayoutParams(px(72f), -1, Gravity.LEFT));

        TextView count = text(context, preparingRecords ?
                        StringDecoder._se_v1("").intern() :
                        StringDecoder._se_v1("").intern() + selectedRecordIds.size() +
                                StringDecoder._se_v1("").intern(),
                15f, Color.BLACK, false);
        count.setGravity(Gravity.CENTER);
        bar.addView(count, new FrameLayout.LayoutParams(px(136f), -1, Gravity.CENTER));

        TextView share = text(context, StringDecoder._se_v1("").intern(), 16f, 0xff168acd, false);
        share.setGravity(Gravity.CENTER);
        share.setContentDescription(StringDecoder._se_v1("").intern());
        share.setEnabled(!preparingRecords && !selectedRecordIds.isEmpty());
        share.setAlpha(share.isEnabled() ? 1f : 0.4f);
        share.setOnClickListener(v -> forwardSelectedRecords());
        bar.addView(share, new FrameLayout.LayoutParams(px(72f), -1, Gravity.RIGHT));
    }

    private void buildResultOverlay(Context context, JSONObject result) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setOnClickListener(v -> closeResult());
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        View dim = new View(context);
        dim.setBackgroundColor(0x66000000);
        FrameLayout.LayoutParams dimParams = new FrameLayout.LayoutParams(-1, -1);
        String imageKey = StringDecoder._se_v1("").intern();
        boolean noImage = result.optString(imageKey).isEmpty();
        dimParams.topMargin = noImage ? px(113f) : AndroidUtilities.statusBarHeight;
        overlay.addView(dim, dimParams);
        String sourceKey = StringDecoder._se_v1("").intern();

        if (!noImage) {
            imageResultOverlay = overlay;
            Consumer<String> show = imageFile -> {
                if (imageFile == null || imageFile.isEmpty() || imageResultOverlay != overlay) return;
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageURI(Uri.parse(imageFile));
                image.setOnLongClickListener(v -> {
                    showRecordMenu(result, image);
                    return true;
                });
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(-1, -1);
                imageParams.topMargin = AndroidUtilities.statusBarHeight;
                overlay.addView(image, imageParams);
            };
            if (StringDecoder._se_v1("").intern().equals(result.optString(sourceKey))) {
                referenceFile(result, file -> show.accept(file.getAbsolutePath()));
            } else {
                show.accept(result.optString(imageKey));
            }
            return;
        }

        boolean narrowCard = result.optInt(StringDecoder._se_v1("").intern()) > 0;
        float resultWidth = narrowCard ? 348f : 355.67f;

        GatNumberResultView card = new GatNumberResultView(context, result, resultWidth,
                AndroidUtilities.density * scaleFactor / 3f,
                anchor -> showRecordMenu(result, anchor));
        card.setOnClickListener(v -> {});
        card.setOnLongClickListener(v -> {
            showRecordMenu(result, card);
            return true;
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setTag(StringDecoder._se_v1("").intern());
        scroll.addView(card, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(px(resultWidth), -2);
        cardParams.leftMargin = contentOffsetX + px(narrowCard ? 16f : 9f);
        cardParams.bottomMargin = px(53.33f);
        JSONObject nested = result.optJSONObject(StringDecoder._se_v1("").intern());
        boolean nestedMatches = nested != null && StringDecoder._se_v1("").intern().equals(nested.optString(sourceKey));
        cardParams.topMargin = px(narrowCard ?
                (nestedMatches ? 191.33f : 185.67f) : 212.67f);
        overlay.addView(scroll, cardParams);
    }

    private void buildRightDropdown(Context context) {
        addDropdownItem(context, dropdownPanel(context, 296, 400, 41, 29), StringDecoder._se_v1("").intern(), 0, true);
    }
}
