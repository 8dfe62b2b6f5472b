package org.telegram.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatNumberPickerActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private boolean animalOnlyContent;
    private FrameLayout bottomControls;
    private ArrayList<View> collectingPickerOptions;
    private int contentOffsetX;
    private int exclusionMode;
    private boolean formulaLayout;
    private boolean layingOutPanel;
    private FrameLayout panelBody;
    private FrameLayout panelLayoutParent;
    private int panelTop;
    private boolean qaPreview;
    private FrameLayout root;
    private float scaleFactor = 1f;
    private int mode = 1;
    private int bottomSelection = 0;
    private int filterStyle = 0;
    private final Map<String, LinkedHashSet<String>> filters = new LinkedHashMap<>();
    private final LinkedHashSet<String> excludedAnimals = new LinkedHashSet<>();
    private final LinkedHashSet<String> combinationItems = new LinkedHashSet<>();

    private void addOptionButton(
            Context context,
            String value,
            int x,
            int y,
            int w,
            int h,
            boolean selected,
            boolean locked,
            float alpha
    ) {
        String category = optionCategory(value);
        LinkedHashSet<String> selectedSet;
        if (formulaLayout) {
            selectedSet = combinationItems;
        } else if (exclusionMode == 2) {
            selectedSet = excludedAnimals;
        } else {
            selectedSet = filters.computeIfAbsent(category, unused -> new LinkedHashSet<>());
        }
        String selectedValue = formulaLayout && filterStyle == 5
                ? value.replace(StringDecoder.decode("").intern(), "")
                : value;
        boolean active = selectedSet.contains(selectedValue) || qaPreview && selected;
        TextView button = text(context, value, collectingPickerOptions != null ? 14f : 16f,
                active ? 0xffffffff : locked ? 0xff9d9d9d : 0xff000000, true);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        if (collectingPickerOptions != null) {
            button.setPadding(px(5f), 0, px(5f), px(8f / 3f));
        } else if (hasPickerCategoryColumn()) {
            button.setPadding(px(4f / 3f), 0, 0, px(8f / 3f));
        }
        updateOptionAppearance(button, value, category, active, locked);
        button.setAlpha(locked ? .45f : alpha);
        button.setClickable(!locked);
        button.setOnClickListener(v -> {
            if (locked) {
                return;
            }
            if (selectedSet.contains(selectedValue)) {
                selectedSet.remove(selectedValue);
            } else {
                selectedSet.add(selectedValue);
            }
            updateOptionAppearance(button, value, category, selectedSet.contains(selectedValue), false);
        });
        button.setEnabled(!locked);
        if (collectingPickerOptions != null) {
            collectingPickerOptions.add(button);
            return;
        }
        float fallbackX = 34.67f + (x - 24) * 0.938f;
        float fallbackY = 474f + (y - 406) * 0.987f;
        int row = 4;
        if (animalOnlyContent && StringDecoder.decode("").intern().equals(category)) {
            int animalIndex = StringDecoder.decode("").intern().indexOf(value);
            if (formulaLayout) {
                addView(root, button, 56.33f, 29f,
                        new float[]{44f, 117f, 191f, 265f}[animalIndex % 4], 483f + (animalIndex / 4) * 43f);
            } else {
                addView(root, button, 58.67f, 29.33f, 43f + (animalIndex % 4) * 74.33f,
                        498f + (animalIndex / 4) * 43f);
            }
        } else if (formulaLayout && mode == 0) {
            int number = Integer.parseInt(selectedValue);
            float[] fixedX = {47f, 127.33f, 201.67f, 275.33f};
            float outX = number < 8 ? fixedX[number % 4] : number == 8 ? 89f : 227.67f;
            float outY = number < 4 ? 471f : number < 8 ? 524f : 572f;
            addView(root, button, 60f, 30.67f, outX, outY);
        } else if (hasPickerCategoryColumn()) {
            // Grid positions and sizes below are in 3x design pixels.
            String[] ordered;
            int columnSlots;
            int[] startXs;
            int[] startYs;
            float designW;
            float designH;
            if (mode == 1) {
                ordered = new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern()};
                columnSlots = 4;
                startXs = new int[]{282, 478, 671, 867};
                startYs = new int[]{1444, 1557, 1667, 1783, 1894, 2007, 2117};
                designW = 149f;
                designH = 77f;
            } else if (mode == 0) {
                ordered = new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern()};
                columnSlots = 4;
                startXs = new int[]{254, 449, 644, 836};
                startYs = new int[]{1471, 1600, 1732, 1864, 1996};
                designW = 166f;
                designH = 87f;
            } else if (mode != 2) {
                ordered = new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern()};
                columnSlots = 3;
                startXs = new int[]{276, 531, 786};
                startYs = new int[]{1453, 1591, 1732, 1874, 2018};
                designW = 196f;
                designH = 101f;
            } else {
                ordered = new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern()};
                columnSlots = 4;
                startXs = new int[]{245, 437, 632, 824};
                startYs = new int[]{1470, 1599, 1746, 1887, 2019, 2133};
                designW = 166f;
                designH = 87f;
            }
            int index = Arrays.asList(ordered).indexOf(value);
            int column;
            if (mode == 0) {
                if (index < 8) {
                    row = index / 4;
                } else if (index < 10) {
                    row = 2;
                } else if (index < 14) {
                    row = 3;
                }
                column = index < 8 ? index % 4 : index < 10 ? index - 7 : index < 14 ? index - 10 : 1;
            } else if (mode == 2) {
                row = index < 4 ? 0 : index < 7 ? 1 : 2 + (index - 7) / 4;
                column = index < 4 ? index : index < 7 ? index - 4 : (index - 7) % 4;
            } else {
                row = index / columnSlots;
                column = index % columnSlots;
            }
            if (index >= 0) {
                int startX = startXs[column];
                if (mode == 2 && row == 1) {
                    startX = new int[]{341, 533, 725}[column];
                }
                if (mode == 3 && row >= 3) {
                    if (row == 3) {
                        startX = new int[]{278, 533, 788}[column];
                    } else {
                        startX = new int[]{392, 665}[column];
                    }
                    designW = 193f;
                    designH = 97f;
                }
                addView(root, button, designW / 3f, designH / 3f, startX / 3f, startYs[row] / 3f);
            }
        } else {
            addView(root, button, w * 0.938f, h * 0.95f, fallbackX, fallbackY);
        }
    }

    private void addSegmentContent(Context context, float alpha) {
        String[] segments = new String[]{StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                StringDecoder.decode("").intern(), StringDecoder.decode("").intern()};
        int[] widths = {};
        int[] starts = {};
        int[] rows = {423, 468, 519, 568, 614, 652};
        int index = 0;
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < widths[row] && index < segments.length; col++, index++) {
                addOptionButton(context, segments[index], starts[row] + col * 67, rows[row], 61, 32,
                        false, false, alpha);
            }
        }
    }

    private void addTailContent(Context context, float alpha) {
        String tailEntry0 = StringDecoder.decode("").intern();
        String tailEntry1 = StringDecoder.decode("").intern();
        String tailEntry2 = StringDecoder.decode("").intern();
        String tailEntry3 = StringDecoder.decode("").intern();
        String tailEntry4 = StringDecoder.decode("").intern();
        String tailEntry5 = StringDecoder.decode("").intern();
        String tailEntry6 = StringDecoder.decode("").intern();
        String tailEntry7 = StringDecoder.decode("").intern();
        String tailEntry8 = StringDecoder.decode("").intern();
        String tailEntry9 = StringDecoder.decode("").intern();
        if (formulaLayout) {
            String[][] items = {{tailEntry9, tailEntry8, tailEntry7, tailEntry6},
                    {tailEntry5, tailEntry4, tailEntry3, tailEntry2},
                    {tailEntry1, tailEntry0}};
            int[][] xs = {};
            int[] ys = {424, 484, 545};
            for (int row = 0; row < items.length; row++) {
                for (int col = 0; col < items[row].length; col++) {
                    addOptionButton(context, items[row][col], xs[row][col], ys[row], 70, 36,
                            false, false, alpha);
                }
            }
            return;
        }
        String[][] items = {{tailEntry9, tailEntry8, tailEntry7, tailEntry6},
                {tailEntry5, tailEntry4, tailEntry3, tailEntry2},
                {tailEntry1, tailEntry0},
                {StringDecoder.decode("").intern(), StringDecoder.decode("").intern(),
                        StringDecoder.decode("").intern(), StringDecoder.decode("").intern()},
                {StringDecoder.decode("").intern()}};
        int[][] xs = {};
        int[] ys = {423, 468, 514, 559, 605};
        for (int row = 0; row < items.length; row++) {
            for (int col = 0; col < items[row].length; col++) {
                addOptionButton(context, items[row][col], xs[row][col], ys[row], 61, 32, false,
                        false, alpha);
            }
        }
    }

    private void addView(FrameLayout parent, View view, float w, float h, float x, float y) {
        // While a panel is being laid out, design coordinates on root are remapped into the panel.
        if (parent == root && layingOutPanel) {
            if (panelLayoutParent != null) {
                parent = panelLayoutParent;
                x = (x - 21.33f) * 1.126f;
                y = (y - (parent == panelBody ? 464f : 377.67f)) * 1.126f;
                if (w >= 0f) {
                    w *= 1.126f;
                }
                if (h >= 0f) {
                    h *= 1.126f;
                }
            } else if (formulaLayout) {
                x = (x - 21.33f) * 1.126f + 2f / 3f;
                y = (y - 377.67f) * 1.126f + panelTop / AndroidUtilities.density / scaleFactor;
                if (w >= 0f) {
                    w *= 1.126f;
                }
                if (h >= 0f) {
                    h *= 1.126f;
                }
            } else {
                y += panelTop / AndroidUtilities.density / scaleFactor - 377.67f;
            }
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w < 0f ? (int) w : px(w), h < 0f ? (int) h : px(h));
        params.leftMargin = px(x);
        params.topMargin = px(y);
        if (parent == root || parent == bottomControls) {
            params.leftMargin += contentOffsetX;
        }
        parent.addView(view, params);
    }

    private void applyConfiguredMode(JSONObject config) {
        this.formulaLayout = config.optBoolean(StringDecoder.decode("").intern(), false);
        String typeKey = StringDecoder.decode("").intern();
        String defaultType = StringDecoder.decode("").intern();
        String type = config.optString(typeKey, defaultType);
        String content = config.optString(StringDecoder.decode("").intern(), "");
        boolean formulaLayout = this.formulaLayout;
        String animalType = StringDecoder.decode("").intern();
        if (!formulaLayout && !StringDecoder.decode("").intern().equals(type)) {
            this.formulaLayout = false;
            animalOnlyContent = false;
            bottomSelection = 0;
            if (animalType.equals(type)) {
                mode = 1;
            } else if (StringDecoder.decode("").intern().equals(type)) {
                mode = 2;
            } else if (StringDecoder.decode("").intern().equals(type)) {
                mode = 3;
            } else if (StringDecoder.decode("").intern().equals(type)) {
                mode = 4;
            } else {
                mode = 0;
            }
            return;
        }
        this.formulaLayout = true;
        bottomSelection = 1;
        animalOnlyContent = animalType.equals(content);
        if (animalType.equals(content)) {
            mode = 1;
            filterStyle = 4;
        } else if (defaultType.equals(content)) {
            mode = 0;
            filterStyle = 5;
        } else {
            mode = 4;
            filterStyle = 3;
        }
    }
}
