package org.telegram.ui;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.LayoutHelper;

public class GatNumberPickerActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private static final int MODE_DRAFT = 1;
    private FrameLayout root;
    private FrameLayout bottomControls;
    private int mode = MODE_DRAFT;
    private int exclusionMode;
    private int bottomSelection = 0;
    private int filterStyle = 0;
    private boolean animalOnlyContent;
    private boolean formulaLayout;
    private boolean showPanelCloseButton;
    private boolean showMoreBottomButton;
    private boolean panelVisible;
    private boolean elementsConfigured;
    private boolean topMenuVisible;
    private boolean moreMenuVisible;
    private boolean qaPreview;
    private String statusText = StringDecoder._se_v1("").intern();
    private String botName = StringDecoder._se_v1("").intern();
    private String botBadge = StringDecoder._se_v1("").intern();
    private String resultTitle = StringDecoder._se_v1("").intern();
    private JSONObject lastResult;
    private String[] selectedNumbers = new String[0];
    private final String[] selectedFormulaKeys = {"", "", "", ""};
    private String selectionId = "";
    private final Map<String, LinkedHashSet<String>> filters = new LinkedHashMap<>();
    private final LinkedHashSet<String> combinationItems = new LinkedHashSet<>();
    private int groupSize = 2;
    private String downloadUrl = "";
    private long retentionSeconds;
    private long serverTimeOffset;
    private String[] referenceKeys;
    private String[] referenceLabels;

    private void applyNumberHelperConfig(JSONObject config) {
        statusText = optText(config, StringDecoder._se_v1("").intern(), statusText);
        botName = optText(config, StringDecoder._se_v1("").intern(), botName);
        botBadge = optText(config, StringDecoder._se_v1("").intern(), botBadge);
        resultTitle = optText(config, StringDecoder._se_v1("").intern(), resultTitle);
        downloadUrl = optText(config, StringDecoder._se_v1("").intern(), downloadUrl);
        selectionId = optText(config, StringDecoder._se_v1("").intern(), selectionId);
        elementsConfigured = config.optBoolean(StringDecoder._se_v1("").intern(), false);
        if (!elementsConfigured) {
            LinkedHashSet<String> removed = filters.remove(StringDecoder._se_v1("").intern());
            if (removed != null && !removed.isEmpty()) {
                showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            }
        }
        JSONArray refs = config.optJSONArray(StringDecoder._se_v1("").intern());
        if (refs != null && refs.length() > 0) {
            referenceKeys = new String[Math.min(3, refs.length())];
            referenceLabels = new String[referenceKeys.length];
            for (int i = 0; i < referenceKeys.length; i++) {
                JSONObject reference = refs.optJSONObject(i);
                referenceKeys[i] = reference == null ? refs.optString(i, "") : optText(reference, StringDecoder._se_v1("").intern(), "");
                referenceLabels[i] = reference == null ? referenceKeys[i] : optText(reference, StringDecoder._se_v1("").intern(), referenceKeys[i]);
                if (StringDecoder._se_v1("").intern().equals(referenceKeys[i])) {
                    referenceLabels[i] = StringDecoder._se_v1("").intern();
                }
            }
        }
        if (TextUtils.isEmpty(selectionId)) {
            selectedNumbers = new String[0];
        } else {
            applyNumbers(config.optJSONArray(StringDecoder._se_v1("").intern()));
        }
    }

    private void applyNumberHelperResult(JSONObject result) {
        lastResult = result;
        String idKey = StringDecoder._se_v1("").intern();
        selectionId = optText(result, idKey, selectionId);
        String numbersKey = StringDecoder._se_v1("").intern();
        applyNumbers(result.optJSONArray(numbersKey));
        JSONObject nested = result.optJSONObject(StringDecoder._se_v1("").intern());
        if (nested != null) {
            applyNumbers(nested.optJSONArray(numbersKey));
            selectionId = optText(nested, idKey, selectionId);
        }
    }

    private void applyNumbers(JSONArray refs) {
        if (refs == null) {
            return;
        }
        if (refs.length() == 0) {
            selectedNumbers = new String[0];
            return;
        }
        selectedNumbers = new String[Math.min(refs.length(), 49)];
        for (int i = 0; i < selectedNumbers.length; i++) {
            String ref = refs.optString(i, "");
            if (TextUtils.isEmpty(ref)) {
                ref = String.valueOf(refs.optInt(i, i + 1));
            }
            if (ref.length() == 1) {
                ref = StringDecoder._se_v1("").intern() + ref;
            }
            selectedNumbers[i] = ref;
        }
    }

    private void applyRetention(JSONObject response) {
        retentionSeconds = Math.max(0L, response.optLong(StringDecoder._se_v1("").intern(), retentionSeconds));
        String serverTimeKey = StringDecoder._se_v1("").intern();
        if (response.optLong(serverTimeKey) > 0) {
            serverTimeOffset = response.optLong(serverTimeKey) * 1000L - System.currentTimeMillis();
        }
        removeExpiredHistory();
        scheduleHistoryExpiry();
    }

    // Red and blue ball numbers; every other number is drawn green.
    private int ballColor(int number) {
        int[] reds = {};
        int[] blues = {};
        for (int i = 0; i < 17; i++) {
            if (number == reds[i]) {
                return 0xFFFF1111;
            }
        }
        for (int i = 0; i < 16; i++) {
            if (number == blues[i]) {
                return 0xFF061CFF;
            }
        }
        return 0xFF12C957;
    }

    private void buildBottomControls(Context context) {
        bottomControls = new FrameLayout(context);
        bottomControls.setBackgroundColor(0xFFE8F7FF);
        root.addView(bottomControls, LayoutHelper.createFrame(-1, s(49.33f), Gravity.BOTTOM));
        View divider = new View(context);
        divider.setBackgroundColor(0xff7f7f7f);
        bottomControls.addView(divider, LayoutHelper.createFrame(-1, 1, Gravity.TOP));
        boolean ballSelected = bottomSelection == 0;
        boolean formulaSelected = bottomSelection == 1;
        boolean moreSelected = bottomSelection == 2;
        addBottomButton(context, bottomControls, StringDecoder._se_v1("").intern(), formulaLayout ? 32.33f : 44.33f, formulaLayout ? 6f : 7f, formulaLayout ? 81.33f : 81f, ballSelected && panelVisible, () -> {
            if (ballSelected && !formulaLayout) {
                panelVisible = !panelVisible;
                closeAllMenus();
                rebuild(context);
                return;
            }
            draftChanged();
            panelVisible = true;
            exclusionMode = 0;
            mode = MODE_DRAFT;
            formulaLayout = false;
            animalOnlyContent = false;
            showPanelCloseButton = false;
            showMoreBottomButton = false;
            filterStyle = TextUtils.isEmpty(selectedFormulaKeys[2]) ? 0 : 1;
            bottomSelection = 0;
            closeAllMenus();
            rebuild(context);
        });
        addBottomButton(context, bottomControls, StringDecoder._se_v1("").intern(), formulaLayout ? 145.33f : 149.67f, formulaLayout ? 6f : 7f, 96f, formulaSelected && panelVisible, () -> {
            if (formulaSelected && formulaLayout) {
                panelVisible = !panelVisible;
                closeAllMenus();
                rebuild(context);
                return;
            }
            draftChanged();
            panelVisible = true;
            combinationItems.clear();
            groupSize = 2;
            mode = 4;
            formulaLayout = true;
            animalOnlyContent = false;
            showPanelCloseButton = false;
            showMoreBottomButton = false;
            filterStyle = 3;
            bottomSelection = 1;
            closeAllMenus();
            rebuild(context);
        });
        addBottomButton(context, bottomControls, moreMenuVisible ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), formulaLayout ? 281f : 268.33f, formulaLayout ? 6f : 7f, 61.33f, moreSelected || moreMenuVisible, () -> {
            moreMenuVisible = !moreMenuVisible;
            closeDropdowns();
            topMenuVisible = false;
            rebuild(context);
        });
    }

    private void buildCenterDropdown(Context context) {
        int max = filterStyle == 4 ? 5 : 4;
        ImageView triangle = addImage(root, context, R.drawable.im_number_menu_triangle, 12.33f, 10.67f, 194.67f, 449f, ImageView.ScaleType.FIT_XY);
        triangle.setElevation(px(5));
        FrameLayout panel = formulaDropdownPanel(context, 175.33f, 458.33f, 61.33f, 56.67f + (max - 4) * 25);
        int option = 0;
        for (int size = 2; size <= max; size++) {
            if (size == groupSize) {
                continue;
            }
            final int selectedSize = size;
            addFormulaDropdownItem(context, panel, combinationSizeLabel(size), option, false, () -> {
                groupSize = selectedSize;
                draftChanged();
                closeDropdowns();
                rebuild(context);
            });
            option++;
        }
    }

    private void buildContentFrame(Context context, float scale) {
        View frame = new View(context);
        frame.setBackground(roundRect(0xffffffff, 7, 0xff707070));
        if (!qaPreview && hasPickerCategoryColumn()) {
            int[] artwork = {R.drawable.im_number_inner_animal_202609, R.drawable.im_number_inner_color_202609,
                    R.drawable.im_number_inner_tail_202609, R.drawable.im_number_inner_segment_202609};
            frame.setBackgroundResource(artwork[pickerCategoryIndex()]);
        }
        // Rectangles given as {left, top, right, bottom} are in units three times the layout units.
        float frameLeft;
        float frameTop;
        float frameHeight;
        if (hasPickerCategoryColumn()) {
            int[] frameRect = mode == 3 ? new int[]{}
                    : mode == 0 ? new int[]{} : mode == 2 ? new int[]{}
                    : new int[]{};
            frameLeft = frameRect[0];
            frameTop = frameRect[1];
            frameHeight = frameRect[3] - frameRect[1];
            addView(root, frame, (frameRect[2] - frameRect[0]) / 3f, frameHeight / 3f, frameLeft / 3f, frameTop / 3f);
        } else {
            if (animalOnlyContent && formulaLayout) {
                addView(root, frame, 308.67f, 152.33f, 31.33f, 465.67f);
            } else if (formulaLayout && mode == 0) {
                addView(root, frame, 308.67f, 146f, 34.67f, 466.67f);
            } else if (formulaLayout && mode == 4) {
                frame.setBackgroundResource(R.drawable.im_number_formula_body_frame_20260927);
                addView(root, frame, 305.21017f, 286.8561f, 34.65149f, 464.8881f);
            } else {
                addView(root, frame, animalOnlyContent ? 308f : 305f, animalOnlyContent ? 150.33f : 286f,
                        34.67f, animalOnlyContent ? 480.67f : 464.67f);
            }
            frameLeft = 91f;
            frameTop = 1421f;
            frameHeight = 822f;
        }
        if (!hasPickerCategoryColumn()) {
            return;
        }
        int[] tabRanges = mode == 3 ? new int[]{1411, 1606, 1797, 1990, 2220}
                : mode == 0 ? new int[]{1421, 1616, 1805, 2000, 2230}
                : mode == 2 ? new int[]{1420, 1615, 1804, 1999, 2231}
                : new int[]{1421, 1618, 1809, 2008, 2243};
        String[] tabTexts = {
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        };
        int activeCategory = pickerCategoryIndex();
        if (!qaPreview) {
            int[][] activeGeometry = {};
            int[] spriteResources = {R.drawable.im_number_category_animal_202609, R.drawable.im_number_category_color_202609,
                    R.drawable.im_number_category_tail_202609, R.drawable.im_number_category_segment_202609};
            int[] activeRect = activeGeometry[activeCategory];
            addImage(root, context, spriteResources[activeCategory], (activeRect[2] - activeRect[0]) / 3f, (activeRect[3] - activeRect[1]) / 3f, activeRect[0] / 3f, activeRect[1] / 3f, ImageView.ScaleType.FIT_XY);
        } else {
            View captionTray = new View(context);
            captionTray.setBackground(roundRect(0xffffffff, 9, 0xff8b8b8b));
            addView(root, captionTray, 42, frameHeight / 3f, frameLeft / 3f, frameTop / 3f);
            View activeLabel = new View(context);
            activeLabel.setBackground(roundRect(0xffeeeeee, 3, 0));
            float activeHeight = (tabRanges[activeCategory + 1] - tabRanges[activeCategory]) / 3f;
            float activeLeft = (frameLeft + 1) / 3f;
            addView(root, activeLabel, 41.333332f, activeHeight, activeLeft, tabRanges[activeCategory] / 3f);
            View activeIndicator = new View(context);
            activeIndicator.setBackground(roundRect(0xff4d98f6, 3, 0));
            addView(root, activeIndicator, 9f, activeHeight, activeLeft, tabRanges[activeCategory] / 3f);
        }
        int[] captionOffsets = mode == MODE_DRAFT ? new int[]{}
                : mode == 0 ? new int[]{}
                : mode == 2 ? new int[]{} : new int[]{};
        for (int i = 0; i < 4; i++) {
            TextView caption = text(context, tabTexts[i], 11, 0xff000000, true);
            caption.setGravity(Gravity.CENTER);
            caption.setLineSpacing(-panelPx(2), 1);
            caption.setPadding(panelPx(8), panelPx(Math.max(0, captionOffsets[i] * 2 / 3f)), 0, panelPx(Math.max(0, -captionOffsets[i] * 2 / 3f)));
            final int captionIndex = i;
            caption.setOnClickListener(v -> setPickerCategory(context, pickerModeForCategory(captionIndex), StringDecoder._se_v1("").intern()));
            addView(root, caption, 38f, (tabRanges[i + 1] - tabRanges[i]) / 3f, (frameLeft + 6) / 3f, tabRanges[i] / 3f);
            if (qaPreview && i < 3) {
                addDashedDivider(context, Math.round((frameLeft + 3) / 3f), Math.round(tabRanges[i + 1] / 3f), 40, 1);
            }
        }
    }

    private void buildDismissLayer(Context context) {
        View dismiss = new View(context);
        dismiss.setBackgroundColor(Color.TRANSPARENT);
        dismiss.setClickable(true);
        dismiss.setOnClickListener(v -> {
            closeAllMenus();
            rebuild(context);
        });
        root.addView(dismiss, LayoutHelper.createFrame(-1, -1f, Gravity.TOP | Gravity.LEFT, 0, 0, 0, s(49.33f)));
    }

}
