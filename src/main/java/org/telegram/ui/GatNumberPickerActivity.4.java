package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatNumberPickerActivity extends BaseFragment implements org.telegram.ui.MainTabsActivity.TabFragmentDelegate {
    private int mode = 1;
    private int filterStyle = 0;
    private int groupSize = 2;
    private int exclusionMode = 0;
    private boolean qaPreview;
    private boolean topMenuVisible;
    private boolean moreMenuVisible;
    private boolean leftDropdownVisible;
    private boolean centerDropdownVisible;
    private boolean rightDropdownVisible;
    private boolean animalOnlyContent;
    private FrameLayout panelLayoutParent;
    private FrameLayout root;

    private void buildFilterRow(Context context, float y) {
        LinearLayout row;
        boolean leftActive = !qaPreview && hasPickerCategoryColumn();
        int index = pickerCategoryIndex();
        row = new LinearLayout(context);
        row.setTag(StringDecoder._se_v1("").intern());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(16);
        row.setAlpha(y);
        if (leftActive) {
            row.setBackgroundResource(new int[]{
                    R.drawable.im_number_filter_animal_202609,
                    R.drawable.im_number_filter_color_202609,
                    R.drawable.im_number_filter_tail_202609,
                    R.drawable.im_number_filter_segment_202609
            }[index]);
        } else {
            row.setBackgroundResource(R.drawable.im_number_input_bg);
        }
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(px(354.33334f), px(37.333332f));
        rowParams.leftMargin = px(12.666667f);
        rowParams.topMargin = px(59.666668f);
        panelLayoutParent.addView(row, rowParams);
        row.setPadding(px(8.0f), px(4.0f), px(13.333333f), 0);
        boolean redActive = exclusionMode == 1;
        boolean leftActive2 = exclusionMode == 2;
        String displayRedLabel = redActive
                ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        TextView redText = killSelect(context, displayRedLabel,
                redActive ? -65536 : -1,
                redActive ? -1 : -16777216);
        redText.setOnClickListener(v -> {
            exclusionMode = redActive ? 0 : 1;
            animalOnlyContent = false;
            mode = exclusionMode == 1 ? 4 : 1;
            closeAllMenus();
            rebuild(context);
        });
        if (leftActive && !redActive) {
            redText.setBackgroundResource(R.drawable.im_number_filter_button_202609);
        }
        redText.setTag(StringDecoder._se_v1("").intern());
        redText.setPadding(0, 0, 0, 0);
        row.addView(redText, new LinearLayout.LayoutParams(
                px(42.333332f), px(24.666666f)));

        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setBackground(roundRect(-1, 2, -8947849));
        LinearLayout excluded = new LinearLayout(context);
        excluded.setGravity(16);
        scroll.addView(excluded);
        populateExclusionValues(context, excluded);
        scroll.setPadding(panelPx(2.67f), 0, 0, 0);
        scroll.setTag(StringDecoder._se_v1("").intern());
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                0, px(26.0f), 1.0f);
        scrollParams.leftMargin = px(7.3333335f);
        scrollParams.rightMargin = px(3.3333333f);
        scrollParams.topMargin = -px(0.33333334f);
        row.addView(scroll, scrollParams);
        TextView liuButton = killSelect(context,
                animalOnlyContent
                        ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern(),
                leftActive2 ? -65536 : -1,
                leftActive2 ? -1 : -16777216);
        liuButton.setAlpha(y);
        liuButton.setClickable(true);
        liuButton.setOnClickListener(v -> {
            exclusionMode = leftActive2 ? 0 : 2;
            animalOnlyContent = exclusionMode == 2;
            mode = 1;
            closeAllMenus();
            rebuild(context);
        });
        if (leftActive && !leftActive2) {
            liuButton.setBackgroundResource(R.drawable.im_number_filter_button_202609);
        }
        liuButton.setTag(StringDecoder._se_v1("").intern());
        liuButton.setPadding(0, 0, 0, 0);
        row.addView(liuButton, new LinearLayout.LayoutParams(
                px(42.0f), px(24.666666f)));
    }

    private void buildFormulaFilterRow(Context context, float y) {
        String screenTitle;
        screenTitle = filterStyle == 4 ? StringDecoder._se_v1("").intern()
                : filterStyle == 5 ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern();
        View frame = new View(context);
        frame.setBackgroundResource(R.drawable.im_number_formula_filter_frame_20260927);
        frame.setTag(StringDecoder._se_v1("").intern());
        addView(root, frame, 307.28238f, 33.451744f, 33.76339f, 421.4829f);
        String prefix = StringDecoder._se_v1("").intern();
        String titleText = screenTitle.replace(prefix, "");
        FrameLayout size = formulaFilterButton(context, titleText, leftDropdownVisible, 156);
        size.setAlpha(y);
        size.setClickable(true);
        size.setOnClickListener(v -> {
            leftDropdownVisible = !leftDropdownVisible;
            topMenuVisible = moreMenuVisible = centerDropdownVisible = rightDropdownVisible = false;
            rebuild(context);
        });
        size.setTag(StringDecoder._se_v1("").intern());
        addView(root, size, 46.181168f, 22.498518f, 49.74918f, 426.81152f);
        FrameLayout group = formulaFilterButton(context, combinationSizeLabel(groupSize), centerDropdownVisible, 184);
        group.setAlpha(y);
        group.setClickable(true);
        group.setOnClickListener(v -> {
            centerDropdownVisible = !centerDropdownVisible;
            topMenuVisible = false;
            moreMenuVisible = false;
            leftDropdownVisible = false;
            rightDropdownVisible = false;
            rebuild(context);
        });
        group.setTag(StringDecoder._se_v1("").intern());
        addView(root, group, 54.470097f, 22.498518f, 175.56326f, 426.81152f);
    }

}
