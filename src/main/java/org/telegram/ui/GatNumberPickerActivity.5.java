package org.telegram.ui;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.GatChatMessageScrollView;
import org.telegram.ui.Components.LayoutHelper;

public class GatNumberPickerActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {

    private FrameLayout root;
    private String[] referenceLabels;
    private String[] referenceKeys;
    private float scaleFactor = 1f;
    private int mode = 1;
    private int filterStyle = 0;
    private boolean leftDropdownVisible;
    private boolean centerDropdownVisible;
    private boolean rightDropdownVisible;
    private boolean formulaLayout;
    private int contentOffsetX;
    private final ArrayList<JSONObject> history = new ArrayList<>();
    private String historyOffset = "";
    private boolean historyLoading;
    private boolean historyAtBottom = true;
    private int historyScrollY;
    private int historyPrependHeight;
    private boolean selectingRecords;
    private final HashSet<String> selectedRecordIds = new HashSet<>();

    private void buildHistory(Context context) {
        int initialScrollY = historyScrollY;
        boolean initialAtBottom = historyAtBottom;
        int prependedHeight = historyPrependHeight;
        historyPrependHeight = 0;
        boolean[] restoringScroll = {true};
        final GatChatMessageScrollView historyScroll = new GatChatMessageScrollView(context);
        historyScroll.setTag(StringDecoder._se_v1("").intern());
        historyScroll.setFillViewport(true);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(px(14f), px(26.333334f), 0, px(24f));
        historyScroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams historyParams = new FrameLayout.LayoutParams(-1, -1);
        historyParams.topMargin = px(113f);
        historyParams.bottomMargin = px(49.33f);
        historyParams.leftMargin = contentOffsetX;
        historyParams.rightMargin = contentOffsetX;
        root.addView(historyScroll, historyParams);
        historyScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (restoringScroll[0] || !historyScroll.isAttachedToWindow() || root.findViewWithTag(StringDecoder._se_v1("").intern()) != historyScroll) return;
            historyScrollY = historyScroll.getScrollY();
            historyAtBottom = !historyScroll.canScrollVertically(1);
        });
        historyScroll.post(() -> {
            try {
                if (!historyScroll.isAttachedToWindow() || root.findViewWithTag(StringDecoder._se_v1("").intern()) != historyScroll) return;
                if (initialAtBottom) {
                    historyScroll.pinToBottomOnNextLayout();
                } else {
                    historyScroll.scrollTo(0, initialScrollY + prependedHeight);
                }
            } finally {
                restoringScroll[0] = false;
            }
        });
        TextView floatingScrollLatest = GatAssistantLatestButton.add(root, historyScroll, px(49.33f), () -> {
            historyAtBottom = true;
            historyScroll.pinToBottomOnNextLayout();
        });
        if (selectingRecords) floatingScrollLatest.setVisibility(View.GONE);
        list.setOnClickListener(ignored -> hidePanel(context));
        if (!historyOffset.isEmpty()) {
            TextView older = text(context, historyLoading ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern(), 12f, 0xff0045c5, false);
            older.setGravity(Gravity.CENTER);
            older.setOnClickListener(ignored -> loadHistory(true));
            list.addView(older, new LinearLayout.LayoutParams(-1, px(32f)));
        }
        for (JSONObject result : history) {
            String imagePath = result.optString(StringDecoder._se_v1("").intern());
            String codeKind = StringDecoder._se_v1("").intern();
            String kindKey = StringDecoder._se_v1("").intern();
            boolean codeResult = codeKind.equals(result.optString(kindKey));
            boolean reference = !imagePath.isEmpty() || codeResult;
            String defaultKind = StringDecoder._se_v1("").intern();
            // a record of the default kind with neither image nor code gets the larger plain card
            boolean plainCard = defaultKind.equals(result.optString(kindKey, defaultKind)) && !reference;
            float baseHeight = plainCard ? 227f : reference ? StringDecoder._se_v1("").intern().equals(result.optString(kindKey)) ? 231f : 231.33333f : 174f;
            float hs = plainCard ? 1.305f : baseHeight / 174f;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            FrameLayout rowFrame = new FrameLayout(context);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = px(plainCard ? 41.333332f : 31f);
            list.addView(rowFrame, rowParams);
            rowFrame.addView(row, new FrameLayout.LayoutParams(px(baseHeight), -2));
            FrameLayout image = new FrameLayout(context);
            android.graphics.drawable.GradientDrawable bg = roundRect(0xffffffff, 4, 0xff345daa);
            if (plainCard) bg.setStroke(px(0.6666667f), 0xff1545a0);
            image.setBackground(bg);
            String idKey = StringDecoder._se_v1("").intern();
            image.setTag(StringDecoder._se_v1("").intern() + result.optString(idKey));
            row.addView(image, new LinearLayout.LayoutParams(-1, px(plainCard ? 61.333332f : 47.67f)));
            String title = resultLabel(result);
            TextView calcTitle = text(context, title, 12.33f * hs, 0xff000000, true);
            calcTitle.setGravity(Gravity.CENTER);
            calcTitle.setLetterSpacing(0.1f);
            calcTitle.setSingleLine(true);
            if (plainCard) calcTitle.setPadding(px(7.3333335f), 0, 0, px(3.3333333f));
            calcTitle.setEllipsize(TextUtils.TruncateAt.END);
            addView(image, calcTitle, 166f * hs, 22f * hs, 4f * hs, hs);
            TextView timeTitle = text(context, StringDecoder._se_v1("").intern(), 12.33f * hs, 0xff8e0000, true);
            timeTitle.setGravity(Gravity.CENTER);
            timeTitle.setLetterSpacing(0.1f);
            if (plainCard) timeTitle.setPadding(px(7.3333335f), 0, 0, px(6.6666665f));
            addView(image, timeTitle, 166f * hs, 22f * hs, 4f * hs, 24f * hs);
            String market = result.optString(StringDecoder._se_v1("").intern());
            int placeholderResource = StringDecoder._se_v1("").intern().equals(market) ? R.drawable.im_number_market_gangcai_202609 : R.drawable.im_number_market_aocai_202609;
            ImageView placeholder = addImage(image, context, placeholderResource, 21f * hs, 21.33f * hs, 148.67f * hs, 24f * hs, ImageView.ScaleType.FIT_CENTER);
            placeholder.setTag(StringDecoder._se_v1("").intern() + result.optString(idKey));
            if (!imagePath.isEmpty()) {
                image.removeAllViews();
                boolean withHeading = StringDecoder._se_v1("").intern().equals(result.optString(kindKey));
                LinearLayout referenceText = new LinearLayout(context);
                referenceText.setOrientation(LinearLayout.VERTICAL);
                image.addView(referenceText, new FrameLayout.LayoutParams(-1, -2));
                if (withHeading) {
                    image.setBackground(GatAssistantReferenceCard.background(scaleFactor));
                    image.setClipToOutline(true);
                    referenceText.addView(GatAssistantReferenceCard.heading(context, hs * scaleFactor, StringDecoder._se_v1("").intern()), new LinearLayout.LayoutParams(-1, px(21.333334f)));
                }
                BackupImageView referenceImage = new BackupImageView(context) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    int sourceWidth = getImageReceiver().getBitmapWidth();
                    int sourceHeight = getImageReceiver().getBitmapHeight();
                    if (sourceWidth <= 0 || sourceHeight <= 0) {
                        sourceWidth = Math.max(1, result.optInt(StringDecoder._se_v1("").intern(), 1));
                        sourceHeight = Math.max(1, result.optInt(StringDecoder._se_v1("").intern(), 1));
                    }
                    int height = Math.max(1, Math.round(width * (float) sourceHeight / sourceWidth));
                    setMeasuredDimension(width, height);
                }};
                referenceImage.setTag(StringDecoder._se_v1("").intern() + result.optString(idKey));
                referenceImage.getImageReceiver().setAspectFit(true);
                image.getLayoutParams().height = -2;
                referenceText.addView(referenceImage, new LinearLayout.LayoutParams(-1, -2));
                referenceImage.getImageReceiver().setDelegate((imageReceiver, set, thumb, memCache) -> {
                    if (set && referenceImage.isAttachedToWindow()) {
                        referenceImage.requestLayout();
                    }
                });
                referenceImage.setImage(imagePath, null, new ColorDrawable(0xffffffff));
                referenceImage.setOnClickListener(ignored -> showCalculationResult(result));
                referenceImage.setOnLongClickListener(ignored -> {
                    showRecordMenu(result, image);
                    return true;
                });
            } else if (codeResult) {
                image.removeAllViews();
                image.setBackground(GatAssistantReferenceCard.background(scaleFactor));
                LinearLayout referenceText = new LinearLayout(context);
                referenceText.setOrientation(LinearLayout.VERTICAL);
                image.addView(referenceText, new FrameLayout.LayoutParams(-1, -2));
                referenceText.addView(GatAssistantReferenceCard.heading(context, hs * scaleFactor, StringDecoder._se_v1("").intern()), new LinearLayout.LayoutParams(-1, px(21.333334f)));
                TextView code = GatAssistantReferenceCard.downloadLink(context, hs * scaleFactor, result.optString(StringDecoder._se_v1("").intern()));
                referenceText.addView(code, new LinearLayout.LayoutParams(-1, -2));
                image.getLayoutParams().height = -2;
                code.setOnClickListener(ignored -> showCalculationResult(result));
                code.setOnLongClickListener(ignored -> {
                    showRecordMenu(result, image);
                    return true;
                });
            }
            image.setOnClickListener(ignored -> showCalculationResult(result));
            image.setOnLongClickListener(ignored -> {
                showRecordMenu(result, image);
                return true;
            });
            FrameLayout footer = new FrameLayout(context);
            footer.setBackground(roundRect(0x66000000, 1, 0));
            footer.setTag(StringDecoder._se_v1("").intern() + result.optString(idKey));
            float footerHeight = plainCard ? 16f : 12.67f * hs;
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(px(plainCard ? 225.33333f : 172.67f * hs), px(footerHeight));
            footerParams.leftMargin = px(plainCard ? 1.6666666f : 1.33f * hs);
            footerParams.topMargin = px(plainCard ? -1f : -1.33f);
            row.addView(footer, footerParams);
            FrameLayout copy = addHistoryFooterAction(footer, StringDecoder._se_v1("").intern(), R.drawable.im_assistant_message_footer_copy, 0f, 6f, 3f, 6f, 6.67f, 15f, hs, footerHeight);
            copy.setVisibility(!imagePath.isEmpty() ? View.GONE : View.VISIBLE);
            copy.setOnClickListener(ignored -> {
                String kind = result.optString(StringDecoder._se_v1("").intern());
                GatNumberResultView.copy(context, StringDecoder._se_v1("").intern().equals(kind)
                        ? result.optString(StringDecoder._se_v1("").intern()) : GatNumberResultView.copyText(result));
            });
            FrameLayout share = addHistoryFooterAction(footer, StringDecoder._se_v1("").intern(), R.drawable.im_assistant_message_footer_forward, 70f, 5.33f, 3.33f, 6.67f, 5.67f, 14.33f, hs, footerHeight);
            share.setOnClickListener(ignored -> forwardResult(result));
            TextView time = text(context, resultTime(result), 6.617f * hs, 0xffffffff, true);
            if (plainCard) time.setTypeface(AndroidUtilities.getTypeface(StringDecoder._se_v1("").intern()));
            time.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            addView(footer, time, 58f * hs, footerHeight, 110f * hs, 0f);

            if (selectingRecords) {
                String cardId = result.optString(idKey);
                boolean selected = selectedRecordIds.contains(cardId);
                rowFrame.setBackgroundColor(selected ? 0x33168acd : 0x00000000);
                View selectionHitArea = new View(context);
                selectionHitArea.setContentDescription((selected ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern()) + cardId);
                selectionHitArea.setOnClickListener(ignored -> toggleRecordSelection(cardId));
                rowFrame.addView(selectionHitArea, new FrameLayout.LayoutParams(-1, -1));
                TextView circle = text(context, selected ? StringDecoder._se_v1("").intern() : "", 18f, 0xffffffff, false);
                circle.setGravity(Gravity.CENTER);
                android.graphics.drawable.GradientDrawable circleBg = new android.graphics.drawable.GradientDrawable();
                circleBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                circleBg.setColor(selected ? 0xff168acd : 0xffffffff);
                circleBg.setStroke(px(1.5f), selected ? 0xff168acd : 0xff999999);
                circle.setBackground(circleBg);
                FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams(px(26f), px(26f), android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);
                circleParams.rightMargin = px(10f);
                rowFrame.addView(circle, circleParams);
            }
        }
    }
    private void buildLeftDropdown(Context context) {
        ImageView dropdownPointer = addImage(root, context, R.drawable.im_number_menu_triangle, 15f, 13.33f, 57.67f, 447f, ImageView.ScaleType.FIT_XY);
        dropdownPointer.setElevation(px(5f));
        FrameLayout panel = formulaDropdownPanel(context, 49.67f, 458.67f, 48.33f, 56f);
        if (filterStyle == 4) {
            Runnable selectNumberBoard = () -> selectFormulaType(context, 3, 4, 
                    StringDecoder._se_v1("").intern());
            addFormulaDropdownItem(context, panel, StringDecoder._se_v1("").intern(), 0, true, selectNumberBoard);
            Runnable selectTail = () -> selectFormulaType(context, 5, 0, 
                    StringDecoder._se_v1("").intern());
            addFormulaDropdownItem(context, panel, StringDecoder._se_v1("").intern(), 1, true, selectTail);
        } else if (filterStyle == 5) {
            Runnable selectNumberBoard = () -> selectFormulaType(context, 3, 4, 
                    StringDecoder._se_v1("").intern());
            addFormulaDropdownItem(context, panel, StringDecoder._se_v1("").intern(), 0, true, selectNumberBoard);
            Runnable selectAnimal = () -> selectFormulaType(context, 4, 1, 
                    StringDecoder._se_v1("").intern());
            addFormulaDropdownItem(context, panel, StringDecoder._se_v1("").intern(), 1, true, selectAnimal);
        } else {
            Runnable selectAnimal = () -> selectFormulaType(context, 4, 1, 
                    StringDecoder._se_v1("").intern());
            addFormulaDropdownItem(context, panel, StringDecoder._se_v1("").intern(), 0, true, selectAnimal);
            Runnable selectTail = () -> selectFormulaType(context, 5, 0, 
                    StringDecoder._se_v1("").intern());
            addFormulaDropdownItem(context, panel, StringDecoder._se_v1("").intern(), 1, true, selectTail);
        }
    }

    private void buildModeContent(Context context, float scale) {
        if (formulaLayout && (leftDropdownVisible || centerDropdownVisible || rightDropdownVisible)) scale = 0.35f;
        if (mode == 0) {
            addTailContent(context, scale);
        } else if (mode == 2) {
            addSegmentContent(context, scale);
        } else if (mode == 3) {
            addColorContent(context, scale);
        } else if (mode == 4 || mode == 5 || mode == 6) {
            addNumberBoard(context, scale, mode == 6);
        } else {
            addAnimalContent(context, scale);
        }
    }

    private void buildMoreMenu(Context context) {
        FrameLayout panel = new FrameLayout(context);
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(s(86f), s(88f),
                Gravity.LEFT | Gravity.BOTTOM, s(248f), 0, 0, s(49.33f));
        params.leftMargin += contentOffsetX;
        root.addView(panel, params);
        panel.addView(cutImage(context, R.drawable.im_number_more_panel, ImageView.ScaleType.FIT_XY),
                LayoutHelper.createFrame(-1, -1f));

        for (int i = 0; i < Math.min(3, referenceLabels.length); i++) {
            String referenceKey = i < referenceKeys.length ? referenceKeys[i] : "";
            addMoreItem(context, panel, referenceLabels[i], 8, i * 28 + 8, () -> openNumberHelperReference(referenceKey));
        }
    }

}
