package org.telegram.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import j$.util.Collection$_EL;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.GatChatAppearanceSettings;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatNumberPickerActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private static final int MODE_BANBAO = 1;
    private static final int MODE_GONGTOU = 3;
    private static final int MODE_SHENGXIAO = 0;
    private static final int MODE_WUXING = 2;

    private FrameLayout root;
    private FrameLayout recordMenu;
    private FrameLayout imageResultOverlay;
    private boolean topMenuVisible;
    private boolean leftDropdownVisible;
    private boolean centerDropdownVisible;
    private boolean rightDropdownVisible;
    private boolean moreMenuVisible;
    private boolean selectingRecords;
    private boolean preparingRecords;

    private long appearanceRevision;
    private int panelContentKey = -1;
    private long serverTimeOffset;
    private long retentionSeconds;
    private boolean layingOutPanel;
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();
    private float scaleFactor = 1F;
    private int mode = MODE_BANBAO;
    private boolean animalOnlyContent;
    private ScrollView panelScroll;
    private boolean panelVisible;
    private boolean formulaLayout;

    private final String[] selectedFormulaKeys = {"", "", "", ""};
    private final Map<String, LinkedHashSet<String>> filters = new LinkedHashMap<>();
    private final LinkedHashSet<String> excludedNumbers = new LinkedHashSet<>();
    private final LinkedHashSet<String> excludedAnimals = new LinkedHashSet<>();
    private final LinkedHashSet<String> combinationItems = new LinkedHashSet<>();
    private String market = StringDecoder._se_v1("").intern();

    private final java.util.ArrayList<JSONObject> history = new java.util.ArrayList<>();
    private final HashSet<String> selectedRecordIds = new HashSet<>();
    private final HashMap<String, String> selectedRecordContent = new HashMap<>();
    private final HashMap<String, String> recordShareOperations = new HashMap<>();
    private int historyGeneration;
    private int recordSelectionGeneration;
    private LinearLayout pickerTabs;
    private LinearLayout pickerOptions;
    private JSONObject openedResult;
    private boolean historyLoading;
    private int resultGeneration;

    private GradientDrawable oval(int color, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (Color.alpha(strokeColor) != 0) {
            drawable.setStroke(px(1.0F), strokeColor);
        }
        return drawable;
    }

    private int panelPx(float value) {
        return px(value * 1.126F);
    }

    private int pickerCategoryIndex() {
        if (mode == MODE_BANBAO) {
            return 0;
        }
        if (mode == MODE_GONGTOU) {
            return 1;
        }
        if (mode == MODE_SHENGXIAO) {
            return 2;
        }
        if (mode == MODE_WUXING) {
            return 3;
        }
        return 0;
    }

    private int pickerModeForCategory(int index) {
        if (index == 0) {
            return MODE_BANBAO;
        }
        if (index == 1) {
            return MODE_GONGTOU;
        }
        if (index == 3) {
            return MODE_WUXING;
        }
        return MODE_SHENGXIAO;
    }

    private void populateExclusionValues(Context context, LinearLayout row) {
        row.removeAllViews();
        for (String number : excludedNumbers) {
            TextView textView = text(context, number, 9, 0xff000000, true);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9F * scaleFactor * 1.126F);
            textView.setBackground(oval(GatAssistantConversation.drawColor(market, number), 0));
            textView.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(panelPx(20), panelPx(20));
            params.rightMargin = panelPx(1);
            row.addView(textView, params);
        }
        for (String animal : excludedAnimals) {
            android.widget.ImageView image = new android.widget.ImageView(context);
            image.setImageResource(zodiacResource(animal));
            int index = Math.max(0, StringDecoder._se_v1("").intern().indexOf(animal));
            int[] rings = {R.drawable.im_assistant_draw_ring_red, R.drawable.im_assistant_draw_ring_green, R.drawable.im_assistant_draw_ring_blue};
            image.setBackgroundResource(rings[index % rings.length]);
            image.setPadding(panelPx(2), panelPx(2), panelPx(2), panelPx(2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(panelPx(20), panelPx(20));
            params.rightMargin = panelPx(1);
            row.addView(image, params);
        }
    }

    private void prepareSelectedRecords(java.util.ArrayList<JSONObject> selected, java.util.ArrayList<Object> files, int generation) {
        if (!recordSelectionCurrent(selected, generation)) {
            recordPreparationFailed(generation, StringDecoder._se_v1("").intern());
            return;
        }
        if (files.size() == selected.size()) {
            preparingRecords = false;
            rebuild(root.getContext());
            showRecordForwardChooser(selected, files, generation);
            return;
        }
        JSONObject record = selected.get(files.size());
        if (!record.optString(StringDecoder._se_v1("").intern()).isEmpty()) {
            referenceFile(record, file -> {
                files.add(file);
                prepareSelectedRecords(selected, files, generation);
            }, () -> recordPreparationFailed(generation, ""));
            return;
        }
        String idKey = StringDecoder._se_v1("").intern();
        String recordId = record.optString(idKey);
        if (!recordShareOperations.containsKey(recordId)) {
            recordShareOperations.put(recordId, UUID.randomUUID().toString());
        }
        JSONObject request = new JSONObject();
        try {
            request.put(idKey, recordId);
            request.put(StringDecoder._se_v1("").intern(), recordShareOperations.get(recordId));
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(StringDecoder._se_v1("").intern(), request, (success, errorMessage, data) -> {
            if (!recordSelectionCurrent(selected, generation)) {
                recordPreparationFailed(generation, StringDecoder._se_v1("").intern());
                return;
            }
            String message = null;
            if (success && data != null && recordId.equals(data.optString(StringDecoder._se_v1("").intern()))) {
                String type = data.optString(StringDecoder._se_v1("").intern());
                if (StringDecoder._se_v1("").intern().equals(type)) {
                    message = GatCollectShare.message(data);
                }
            }
            if (message == null) {
                recordPreparationFailed(generation, TextUtils.isEmpty(errorMessage) || success ? StringDecoder._se_v1("").intern() : errorMessage);
                return;
            }
            files.add(message);
            prepareSelectedRecords(selected, files, generation);
        });
    }

    private int px(float value) {
        return Math.round(value * scaleFactor * AndroidUtilities.density);
    }

    private void rebuild(Context context) {
        if (root == null) {
            return;
        }
        // the panel's scroll position is kept only while its content layout stays the same
        int contentKey = mode << 2 | (formulaLayout ? 2 : 0) | (animalOnlyContent ? 1 : 0);
        ScrollView previousScroll = panelScroll;
        int scrollY = previousScroll != null && panelContentKey == contentKey ? previousScroll.getScrollY() : 0;
        panelContentKey = contentKey;
        panelScroll = null;
        pickerTabs = null;
        pickerOptions = null;
        updateScaleFactor();
        // drop selected records that are gone or whose content changed
        HashSet<String> validIds = new HashSet<>();
        for (JSONObject record : history) {
            String idKey = StringDecoder._se_v1("").intern();
            if (selectedRecordIds.contains(record.optString(idKey))
                    && !record.toString().equals(selectedRecordContent.get(record.optString(idKey)))) {
                continue;
            }
            validIds.add(record.optString(idKey));
        }
        if (selectedRecordIds.retainAll(validIds)) {
            recordSelectionGeneration++;
            preparingRecords = false;
        }
        selectedRecordContent.keySet().retainAll(selectedRecordIds);
        root.removeAllViews();
        recordMenu = null;
        imageResultOverlay = null;
        View background = GatChatAppearanceSettings.createBackgroundView(context, currentAccount, -1);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.topMargin = px(113.0F);
        params.bottomMargin = px(49.33F);
        root.addView(background, params);
        appearanceRevision = GatChatAppearanceSettings.getRevision(currentAccount);
        background.setOnClickListener(v -> hidePanel(context));
        buildHistory(context);
        buildTopBar(context);
        layingOutPanel = true;
        if (panelVisible) {
            buildPickerPanel(context);
            ScrollView scroll = panelScroll;
            scroll.post(() -> {
                if (panelScroll == scroll) {
                    scroll.scrollTo(0, scrollY);
                }
            });
        }
        layingOutPanel = false;
        buildBottomControls(context);
        if (hasVisibleOverlay()) {
            buildDismissLayer(context);
        }
        if (topMenuVisible) {
            buildTopMenu(context);
        }
        layingOutPanel = true;
        if (leftDropdownVisible) {
            buildLeftDropdown(context);
        }
        if (centerDropdownVisible) {
            buildCenterDropdown(context);
        }
        if (rightDropdownVisible) {
            buildRightDropdown(context);
        }
        layingOutPanel = false;
        if (moreMenuVisible) {
            buildMoreMenu(context);
        }
        JSONObject result = openedResult;
        if (result != null) {
            buildResultOverlay(context, result);
        }
        if (selectingRecords) {
            buildRecordSelectionBar(context);
        }
    }

    private void recordAction(String action, JSONObject record) {
        String idKey = StringDecoder._se_v1("").intern();
        JSONObject params = new JSONObject();
        try {
            params.put(idKey, record.optString(idKey));
        } catch (Exception ignored) {
        }
        protocolRepository.invokeBizRaw(action, params, (success, errorMessage, data) -> {
            if (!isCurrentNumber()) {
                return;
            }
            boolean removal = action.startsWith(StringDecoder._se_v1("").intern());
            String removalKey = StringDecoder._se_v1("").intern();
            String resultKey = removal ? removalKey : StringDecoder._se_v1("").intern();
            if (success && data != null && Boolean.TRUE.equals(data.opt(resultKey))) {
                String recordKey = StringDecoder._se_v1("").intern();
                if (record.optString(recordKey).equals(data.optString(recordKey))) {
                    if (removalKey.equals(resultKey)) {
                        historyGeneration++;
                        historyLoading = false;
                        for (int i = history.size() - 1; i >= 0; i--) {
                            if (history.get(i).optString(recordKey).equals(record.optString(recordKey))) {
                                history.remove(i);
                            }
                        }
                        JSONObject result = openedResult;
                        if (result != null && result.optString(recordKey).equals(record.optString(recordKey))) {
                            resultGeneration++;
                            openedResult = null;
                        }
                        rebuild(root.getContext());
                        return;
                    }
                    Toast.makeText(root.getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            String message = !success && !TextUtils.isEmpty(errorMessage)
                    ? GatUserMessage.forDisplay(errorMessage, StringDecoder._se_v1("").intern())
                    : StringDecoder._se_v1("").intern();
            showModal(StringDecoder._se_v1("").intern(), message);
        });
    }

    private void recordPreparationFailed(int generation, String message) {
        if (!isCurrentNumber() || !selectingRecords || generation != recordSelectionGeneration) {
            return;
        }
        preparingRecords = false;
        rebuild(root.getContext());
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(root.getContext(), GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern()), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean recordSelectionCurrent(java.util.ArrayList<JSONObject> records, int generation) {
        if (!isCurrentNumber() || !selectingRecords || generation != recordSelectionGeneration
                || records.size() != selectedRecordIds.size()) {
            return false;
        }
        for (JSONObject record : records) {
            String idKey = StringDecoder._se_v1("").intern();
            if (!selectedRecordIds.contains(record.optString(idKey))
                    || !record.toString().equals(selectedRecordContent.get(record.optString(idKey)))
                    || !history.contains(record)) {
                return false;
            }
        }
        return true;
    }

    private void referenceFile(JSONObject record, Consumer<File> callback) {
        referenceFile(record, callback, () -> {
        });
    }

    private void referenceFile(JSONObject record, Consumer<File> callback, Runnable onFailure) {
        if (!isCurrentNumber()) {
            return;
        }
        String type = record.optString(StringDecoder._se_v1("").intern());
        Bitmap cardHeading = StringDecoder._se_v1("").intern().equals(type)
                ? GatAssistantReferenceCard.quickTableHeading(root.getContext()) : null;
        String completionText = resultTime(record);
        File directory = root.getContext().getExternalCacheDir();
        Utilities.globalQueue.postRunnable(() -> {
            File result = null;
            try {
                File cachedFile = ImageLoader.getHttpFilePath(record.optString(StringDecoder._se_v1("").intern()), StringDecoder._se_v1("").intern());
                if (directory != null && cachedFile.isFile()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(cachedFile.getAbsolutePath(), options);
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType);
                    File target = new File(directory, (cardHeading != null ? StringDecoder._se_v1("").intern() : StringDecoder._se_v1("").intern())
                            + currentAccount + StringDecoder._se_v1("").intern() + record.optLong(StringDecoder._se_v1("").intern()) + ""
                            + (cardHeading != null || extension == null ? StringDecoder._se_v1("").intern() : extension));
                    if (AndroidUtilities.copyFile(cachedFile, target)) {
                        if (cardHeading != null) {
                            GatAssistantReferenceCard.completeQuickTable(target, cardHeading, completionText);
                        }
                        result = target;
                    }
                }
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                if (cardHeading != null) {
                    cardHeading.recycle();
                }
            }
            File file = result;
            AndroidUtilities.runOnUIThread(() -> {
                if (!isCurrentNumber()) {
                    return;
                }
                if (file == null) {
                    Toast.makeText(root.getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    onFailure.run();
                    return;
                }
                callback.accept(file);
            });
        });
    }

    private void refreshExclusionValues(Context context) {
        HorizontalScrollView scroll = (HorizontalScrollView) root.findViewWithTag(StringDecoder._se_v1("").intern());
        if (scroll != null) {
            int x = scroll.getScrollX();
            populateExclusionValues(context, (LinearLayout) scroll.getChildAt(0));
            scroll.post(() -> scroll.scrollTo(x, 0));
        }
    }

    private void removeExpiredHistory() {
        if (retentionSeconds <= 0L) {
            return;
        }
        long cutoff = (System.currentTimeMillis() + serverTimeOffset) / 1000L - retentionSeconds;
        Collection$_EL.removeIf(history, record -> record.optLong(StringDecoder._se_v1("").intern()) < cutoff);
    }

    private void resetDraft() {
        filters.clear();
        excludedNumbers.clear();
        excludedAnimals.clear();
        combinationItems.clear();
        for (int index = 0; index < selectedFormulaKeys.length; index++) {
            selectedFormulaKeys[index] = "";
        }
        draftChanged();
    }

}
