package org.telegram.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;
import org.telegram.messenger.GatUserMessage;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public class GatNumberPickerActivity extends BaseFragment implements MainTabsActivity.TabFragmentDelegate {
    private final GatProtocolRepository protocolRepository = new GatProtocolRepository();

    private FrameLayout root;
    private float scaleFactor = 1.0f;

    private boolean formulaLayout;
    private boolean qaPreview;

    private int filterStyle;
    private String statusText = StringDecoder._se_v1("").intern();
    private String[] selectedNumbers = new String[0];
    private String selectionId = "";
    private int requestGeneration;
    private int resultGeneration;
    private final Map<String, LinkedHashSet<String>> filters = new LinkedHashMap<>();
    private final LinkedHashSet<String> excludedNumbers = new LinkedHashSet<>();
    private final LinkedHashSet<String> excludedAnimals = new LinkedHashSet<>();
    private final LinkedHashSet<String> combinationItems = new LinkedHashSet<>();
    private int groupSize = 2;
    private String calculationOperation = "";
    private String clearOperation = "";
    private String market = StringDecoder._se_v1("").intern();
    private JSONObject lastResult;
    private JSONObject openedResult;
    private FrameLayout imageResultOverlay;
    private long retentionSeconds;
    private boolean topMenuVisible;
    private boolean moreMenuVisible;
    private boolean leftDropdownVisible;
    private boolean centerDropdownVisible;
    private boolean rightDropdownVisible;
    private boolean panelVisible;
    private boolean historyAtBottom = true;
    private boolean requestInFlight;
    private boolean selectingRecords;
    private boolean preparingRecords;
    private final HashSet<String> selectedRecordIds = new HashSet<>();
    private final HashMap<String, String> selectedRecordContent = new HashMap<>();
    private final HashMap<String, String> recordShareOperations = new HashMap<>();
    private FrameLayout recordMenu;
    private int recordSelectionGeneration;
    private boolean destroyed;

    private void buildTopBar(Context context) {
        View line = new View(context);
        line.setBackgroundColor(0xfff0f0f0);
        addView(root, line, 375, 55, 0, 0);
        addImage(root, context, R.drawable.im_number_top_bar, 375, 58, 0, 55, ImageView.ScaleType.FIT_XY);
        ImageView back = addImage(root, context, R.drawable.im_number_back_arrow, 17, 20, 16, 74, ImageView.ScaleType.FIT_CENTER);
        back.setClickable(true);
        back.setOnClickListener(v -> {
            if (selectingRecords) {
                cancelRecordSelection();
            } else {
                finishFragment();
            }
        });
        TextView title = text(context, StringDecoder._se_v1("").intern(), 16, 0xff000000, true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        addView(root, title, 204, 24, 100, 68);
        ImageView avatar = addImage(root, context, R.drawable.im_assistant_list_avatar_number, 43, 43.67f, 45, 61, ImageView.ScaleType.FIT_CENTER);
        avatar.setContentDescription(StringDecoder._se_v1("").intern());
        avatar.setOnClickListener(v -> {
            topMenuVisible = !topMenuVisible;
            closeDropdowns();
            rebuild(context);
        });
        if (retentionSeconds > 0) {
            ImageView clock = addImage(root, context, R.drawable.im_assistant_retention_clock_202609, 20.67f, 20, 70, 87, ImageView.ScaleType.FIT_CENTER);
            clock.setOnClickListener(v -> {
                topMenuVisible = !topMenuVisible;
                rebuild(context);
            });
            String badge = retentionSeconds == 604800L ? StringDecoder._se_v1("").intern()
                    : retentionSeconds == 2592000L ? StringDecoder._se_v1("").intern()
                    : retentionSeconds == 7776000L ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern();
            TextView badgeText = text(context, badge, 5, 0xff000000, true);
            badgeText.setGravity(Gravity.CENTER);
            addView(root, badgeText, 17, 12, 71.67f, 91);
        }
        TextView subtitle = text(context, statusText, 12, 0xff008f0a, true);
        subtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        addView(root, subtitle, 201, 19, 103, 87);
        TextView more = text(context, StringDecoder._se_v1("").intern(), 16, 0xff000000, true);
        more.setGravity(Gravity.CENTER);
        more.setSingleLine(true);
        more.setIncludeFontPadding(false);
        more.setClickable(true);
        more.setContentDescription(StringDecoder._se_v1("").intern());
        more.setOnClickListener(v ->
                presentFragment(new GatSettingsActivity().openBackgroundDirectly()));
        addView(root, more, 45, 28, 314, 75);
    }

    private void buildTopMenu(Context context) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xffffffff, 8, 0));
        addView(root, panel, 195.33f, 298.67f, 69, 113);
        long[] values = {604_800L, 2_592_000L, 7_776_000L, -1L, 0L};
        String[] labels = {
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern(),
                StringDecoder._se_v1("").intern()
        };
        for (int i = 0; i < 5; i++) {
            long value = values[i];
            FrameLayout row = new FrameLayout(context);
            addView(panel, row, 190, 48, 2, i * 48);
            addImage(row, context, i == 3 ? R.drawable.im_assistant_retention_custom_202609 : i == 4 ? R.drawable.im_assistant_retention_off_202609 : R.drawable.im_assistant_retention_clock_202609, 23, 23, 18, 12, ImageView.ScaleType.FIT_CENTER);
            TextView text = text(context, labels[i], 16, i == 4 ? 0xffe53030 : 0xff000000, true);
            text.setGravity(Gravity.CENTER_VERTICAL);
            addView(row, text, 140, 48, 50, 0);
            row.setOnClickListener(v -> {
                if (value >= 0) {
                    saveRetention(value);
                    return;
                }
                EditText input = new EditText(context);
                input.setHint(StringDecoder._se_v1("").intern());
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                        .setTitle(StringDecoder._se_v1("").intern())
                        .setView(input)
                        .setNegativeButton(StringDecoder._se_v1("").intern(), null);
                dialog.setPositiveButton(StringDecoder._se_v1("").intern(), (content, which) -> {
                    try {
                        long days = Long.parseLong(input.getText().toString());
                        // Upper bound keeps the seconds value within int range.
                        if (days < 1 || days > 24_855) throw new NumberFormatException();
                        saveRetention(days * 86_400L);
                    } catch (NumberFormatException exception) {
                        Toast.makeText(context, StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                    }
                });
                showDialog(dialog.create());
            });
        }
        TextView note = text(context, StringDecoder._se_v1("").intern(), 11, 0xff797979, false);
        addView(panel, note, 163, 45, 19, 249);
    }

    private void calculateNumberHelper(String marketValue) {
        if (qaPreview || requestInFlight) {
            return;
        }
        JSONObject body = new JSONObject();
        if (TextUtils.isEmpty(calculationOperation)) {
            calculationOperation = UUID.randomUUID().toString();
        }
        try {
            String currentMarket = market;
            body.put(StringDecoder._se_v1("").intern(), currentMarket);
            body.put(StringDecoder._se_v1("").intern(), numberModeKey());
            body.put(StringDecoder._se_v1("").intern(), formulaLayout ? filterStyle : 0);
            body.put(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
            body.put(StringDecoder._se_v1("").intern(), formulaLayout);
            body.put(StringDecoder._se_v1("").intern(), draftSelection());
            body.put(StringDecoder._se_v1("").intern(), calculationOperation);
        } catch (Exception ignored) {
        }
        int generation = requestGeneration;
        requestInFlight = true;
        rebuild(getParentActivity());
        protocolRepository.calculateNumberHelper(body, (ok, message, content) -> {
            requestInFlight = false;
            if (!isCurrentNumber()) {
                return;
            }
            // A draft change while the request was running makes its result stale.
            if (generation == requestGeneration) {
                if (ok && content != null) {
                    applyNumberHelperResult(content);
                    panelVisible = false;
                    historyAtBottom = true;
                    loadHistory(false);
                } else {
                    String safeMessage = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                    showModal(StringDecoder._se_v1("").intern(), safeMessage);
                }
            }
            if (getParentActivity() != null) {
                rebuild(getParentActivity());
            }
        });
    }

    private void cancelRecordSelection() {
        selectingRecords = false;
        preparingRecords = false;
        recordSelectionGeneration++;
        selectedRecordIds.clear();
        selectedRecordContent.clear();
        recordShareOperations.clear();
        if (!destroyed && root != null) {
            rebuild(root.getContext());
        }
    }

    private void clearNumberHelperRecords(String recordContent) {
        if (requestInFlight) {
            return;
        }
        if (qaPreview) {
            resetDraft();
            lastResult = null;
            selectionId = "";
            return;
        }
        if (TextUtils.isEmpty(clearOperation)) {
            clearOperation = UUID.randomUUID().toString();
        }
        JSONObject body = new JSONObject();
        try {
            String currentMarket = market;
            body.put(StringDecoder._se_v1("").intern(), currentMarket);
            body.put(StringDecoder._se_v1("").intern(), numberModeKey());
            body.put(StringDecoder._se_v1("").intern(), formulaLayout ? filterStyle : 0);
            body.put(StringDecoder._se_v1("").intern(), recordContent);
            body.put(StringDecoder._se_v1("").intern(), formulaLayout);
            body.put(StringDecoder._se_v1("").intern(), clearOperation);
        } catch (Exception ignored) {
        }
        requestInFlight = true;
        protocolRepository.clearNumberHelperRecords(body, (ok, message, content) -> {
            requestInFlight = false;
            if (!isCurrentNumber()) {
                return;
            }
            if (ok) {
                clearOperation = "";
                selectedNumbers = new String[0];
                selectionId = "";
                lastResult = null;
                resetDraft();
            } else {
                String safeMessage = TextUtils.isEmpty(message) ? StringDecoder._se_v1("").intern() : GatUserMessage.forDisplay(message, StringDecoder._se_v1("").intern());
                showModal(StringDecoder._se_v1("").intern(), safeMessage);
            }
            if (getParentActivity() != null) {
                rebuild(getParentActivity());
            }
        });
    }

    private void closeAllMenus() {
        topMenuVisible = false;
        moreMenuVisible = false;
        closeDropdowns();
    }

    private void closeDropdowns() {
        leftDropdownVisible = false;
        centerDropdownVisible = false;
        rightDropdownVisible = false;
    }

    private void closeResult() {
        resultGeneration++;
        openedResult = null;
        if (imageResultOverlay != null && root != null) {
            root.removeView(imageResultOverlay);
            imageResultOverlay = null;
        } else if (root != null) {
            rebuild(root.getContext());
        }
    }

    private String combinationSizeLabel(int size) {
        String base = new String[]{"", "", StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern()}[size];
        String suffix = filterStyle == 4 ? StringDecoder._se_v1("").intern()
                : filterStyle == 5 ? StringDecoder._se_v1("").intern()
                : StringDecoder._se_v1("").intern() + base;
        return base + suffix;
    }

    private ImageView cutImage(Context context, int resource, ImageView.ScaleType type) {
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        image.setScaleType(type);
        return image;
    }

    private void dismissRecordMenu() {
        if (recordMenu != null && root != null) {
            root.removeView(recordMenu);
        }
        recordMenu = null;
    }

    private void draftChanged() {
        requestGeneration++;
        calculationOperation = "";
    }

    private JSONObject draftSelection() {
        JSONObject object = new JSONObject();
        try {
            if (formulaLayout) {
                String key = StringDecoder._se_v1("").intern();
                String prefix = filterStyle == 4 ? StringDecoder._se_v1("").intern()
                        : filterStyle == 5 ? StringDecoder._se_v1("").intern()
                        : StringDecoder._se_v1("").intern();
                object.put(key, prefix);
                object.put(StringDecoder._se_v1("").intern(), valuesJson(combinationItems));
                object.put(StringDecoder._se_v1("").intern(), groupSize);
            } else {
                JSONObject groups = new JSONObject();
                for (Map.Entry<String, LinkedHashSet<String>> entry : filters.entrySet()) {
                    if (!entry.getValue().isEmpty()) {
                        groups.put(entry.getKey(), valuesJson(entry.getValue()));
                    }
                }
                object.put(StringDecoder._se_v1("").intern(), groups);
                object.put(StringDecoder._se_v1("").intern(), valuesJson(excludedNumbers));
                object.put(StringDecoder._se_v1("").intern(), valuesJson(excludedAnimals));
            }
        } catch (Exception ignored) {
        }
        return object;
    }

    private FrameLayout dropdownPanel(Context context, int left, int top, int width, int height) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xffffffff, 3, 0xff666666));
        panel.setElevation(px(5));
        addView(root, panel, width, height, left, top);
        return panel;
    }

    private FrameLayout formulaDropdownPanel(Context context, float x, float y, float width, float height) {
        FrameLayout panel = new FrameLayout(context);
        panel.setBackground(roundRect(0xffeeeeee, 5, 0xff8b8b8b));
        panel.setElevation(px(5));
        addView(root, panel, width, height, x, y);
        return panel;
    }

    private FrameLayout formulaFilterButton(Context context, String label, boolean selected, int width) {
        FrameLayout button = new FrameLayout(context);
        button.setContentDescription(label);
        if (selected) {
            button.setBackground(roundRect(0xff4d98f6, 2, 0xff8a8a8a));
        } else {
            button.setBackgroundResource(R.drawable.im_number_formula_filter_button_20260927);
        }
        TextView text = text(context, label, 12, selected ? 0xffffffff : 0xff000000, true);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaleFactor * 12.916667f);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setSingleLine(true);
        text.setPadding(0, 0, 0, px(4f / 3f));
        text.setOnClickListener(v -> button.performClick());
        addView(button, text, (width == 156 ? 90 : 122) / 3f, 24, (width == 156 ? 21 : 16) / 3f, 0);
        ImageView arrow = addImage(button, context, R.drawable.im_number_formula_arrow_20260927, 28f / 3f, 34f / 3f, (width == 156 ? 113 : 143) / 3f, 19f / 3f, ImageView.ScaleType.FIT_XY);
        if (selected) {
            arrow.setRotation(90);
            arrow.setColorFilter(0xffffffff);
        }
        return button;
    }

    private String formulaKey(String prefix, int weight, int position) {
        String separator = StringDecoder._se_v1("").intern();
        return pickerCategoryIndex() + separator + prefix + separator + weight + separator + position;
    }
}
