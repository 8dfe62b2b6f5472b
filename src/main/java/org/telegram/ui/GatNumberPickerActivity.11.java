package org.telegram.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import apkmanager.stringen.decode.StringDecoder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.GatChatMessageScrollView;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

public class GatNumberPickerActivity extends BaseFragment implements
        MainTabsActivity.TabFragmentDelegate {
    private FrameLayout root;
    private LinearLayout pickerTabs;
    private LinearLayout pickerOptions;
    private ScrollView panelScroll;
    private FrameLayout imageResultOverlay;
    private boolean panelVisible;
    private JSONObject openedResult;
    private ArrayList<View> collectingPickerOptions;
    private float scaleFactor = 1f;
    private int contentOffsetX;
    private int mode = 1;
    private int exclusionMode;
    private int panelContentKey = -1;
    private int historyScrollY;
    private int recordSelectionGeneration;
    private boolean layingOutPanel;
    private boolean elementsConfigured;
    private boolean qaPreview;

    private final ArrayList<JSONObject> history = new ArrayList<>();
    private boolean selectingRecords;
    private boolean preparingRecords;
    private boolean sharing;
    private boolean destroyed;
    private final HashSet<String> selectedRecordIds = new HashSet<>();
    private final HashMap<String, String> selectedRecordContent = new HashMap<>();
    private final Runnable rebuildForSize = () -> {
        if (!destroyed && root != null) {
            rebuild(root.getContext());
        }
    };

    private void showReferenceImage(int resId) {
        Context ctx = getParentActivity();
        if (ctx == null) {
            return;
        }
        Utilities.globalQueue.postRunnable(() -> {
            File file = new File(ctx.getCacheDir(), ctx.getResources().getResourceEntryName(resId) + StringDecoder._se_v1("").intern());
            BitmapFactory.Options options = new BitmapFactory.Options();
            try (InputStream in = ctx.getResources().openRawResource(resId)) {
                AndroidUtilities.copyFile(in, file);
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    if (!destroyed) {
                        showModal(StringDecoder._se_v1("").intern(), StringDecoder._se_v1("").intern());
                    }
                });
                return;
            }
            AndroidUtilities.runOnUIThread(() -> {
                if (destroyed || getParentActivity() == null) {
                    return;
                }
                java.util.ArrayList<Object> items = new java.util.ArrayList<>();
                items.add(new MediaController.PhotoEntry(0, 0, 0, file.getAbsolutePath(), 0, false, options.outWidth, options.outHeight, file.length()));
                PhotoViewer viewer = PhotoViewer.getInstance();
                viewer.setParentActivity(getParentActivity());
                viewer.openPhotoForSelect(items, 0, -1, false, new PhotoViewer.EmptyPhotoViewerProvider(), null);
            });
        });
    }

    private TextView smallSelect(Context ctx, String value, int fill, int color) {
        TextView view = text(ctx, value, 12, color, true);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        if (fill == Color.WHITE) {
            view.setBackgroundResource(R.drawable.im_number_small_button_bg);
        } else {
            view.setBackground(roundRect(fill, 2, 0xff8a8a8a));
        }
        return view;
    }

    private void startRecordSelection(JSONObject item) {
        if (!isCurrentNumber() || sharing) {
            return;
        }
        String key = StringDecoder._se_v1("").intern();
        if (item.optString(key).isEmpty()) {
            return;
        }
        selectingRecords = true;
        selectedRecordIds.clear();
        selectedRecordContent.clear();
        selectedRecordIds.add(item.optString(key));
        selectedRecordContent.put(item.optString(key), item.toString());
        recordSelectionGeneration++;
        closeAllMenus();
        panelVisible = false;
        openedResult = null;
        rebuild(root.getContext());
    }

    private TextView text(Context ctx, String value, float size, int color, boolean bold) {
        TextView view = new TextView(ctx);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sf(size));
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold(), Typeface.BOLD);
        }
        return view;
    }

    private void toggleRecordSelection(String id) {
        if (preparingRecords) {
            return;
        }
        if (!selectedRecordIds.remove(id)) {
            if (selectedRecordIds.size() >= 100) {
                Toast.makeText(root.getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
                return;
            }
            selectedRecordIds.add(id);
            for (JSONObject item : history) {
                if (id.equals(item.optString(StringDecoder._se_v1("").intern()))) {
                    selectedRecordContent.put(id, item.toString());
                }
            }
        } else {
            selectedRecordContent.remove(id);
        }
        recordSelectionGeneration++;
        rebuild(root.getContext());
    }

    private void updateOptionAppearance(TextView option, String value, String selectedMode, boolean selected, boolean rich) {
        int left = option.getPaddingLeft();
        int top = option.getPaddingTop();
        int right = option.getPaddingRight();
        int bottom = option.getPaddingBottom();
        option.setText(value);
        option.setContentDescription(value);
        option.setTextColor(selected ? Color.WHITE : (rich ? 0xff9d9d9d : Color.BLACK));
        if (selected && StringDecoder._se_v1("").intern().equals(selectedMode)) {
            option.setText("");
            option.setContentDescription(value);
            Drawable icon = option.getResources().getDrawable(zodiacResource(value));
            int index = Math.max(0, StringDecoder._se_v1("").intern().indexOf(value));
            int[] fills = {0xffffc5c5, 0xffc6ffcc, 0xffc6ceff};
            LayerDrawable background = new LayerDrawable(new Drawable[]{
                roundRect(fills[index % fills.length], 2, 0xff888888),
                icon
            });
            background.setLayerInset(1, panelPx(10), panelPx(1), panelPx(10), panelPx(1));
            option.setBackground(background);
        } else if (selected) {
            option.setBackground(roundRect(0xff4d98f6, 2, 0xff2e79d1));
        } else if (!qaPreview && hasPickerCategoryColumn()) {
            option.setBackgroundResource(mode == 1
                    ? R.drawable.im_number_option_animal_202609
                    : mode == 3
                    ? R.drawable.im_number_option_color_202609
                    : R.drawable.im_number_option_grid_202609);
        } else {
            option.setBackgroundResource(R.drawable.im_number_small_button_bg);
        }
        option.setPadding(left, top, right, bottom);
    }

    private void updatePickerCategoryContent(Context ctx) {
        for (int i = 0; i < pickerTabs.getChildCount(); i++) {
            FrameLayout tab = (FrameLayout) pickerTabs.getChildAt(i);
            boolean active = i == pickerCategoryIndex();
            tab.setBackgroundColor(active ? 0xffeeeeee : Color.TRANSPARENT);
            tab.getChildAt(1).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
        pickerOptions.removeAllViews();
        ArrayList<View> children = collectingPickerOptions = new ArrayList<>();
        boolean previousLayout = layingOutPanel;
        layingOutPanel = true;
        buildModeContent(ctx, 1f);
        layingOutPanel = previousLayout;
        collectingPickerOptions = null;
        // number of options in each row for the current mode
        int[] rows = mode == 3 ? new int[]{}
                : mode == 0 ? new int[]{}
                : mode == 2 ? new int[]{}
                : new int[]{4, 4, 4, 4, 4, 4, 4};
        int columns = mode == 3 ? 3 : 4;
        pickerOptions.setMinimumHeight(px(rows.length * 40));
        int index = 0;
        for (int count : rows) {
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            pickerOptions.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            if (count < columns) {
                row.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, (columns - count) / 2f));
            }
            for (int i = 0; i < count; i++) {
                FrameLayout cell = new FrameLayout(ctx);
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(36), Gravity.CENTER);
                params.leftMargin = params.rightMargin = px(2);
                cell.addView(children.get(index++), params);
            }
            if (count < columns) {
                row.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, (columns - count) / 2f));
            }
        }
        if (mode == 3 && !elementsConfigured) {
            TextView excluded = text(ctx, StringDecoder._se_v1("").intern(), 11, 0xff777777, false);
            excluded.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f * scaleFactor * 1.126f);
            excluded.setGravity(Gravity.CENTER);
            pickerOptions.addView(excluded, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(20)));
            pickerOptions.setMinimumHeight(px(rows.length * 40 + 20));
        }
        panelScroll.scrollTo(0, 0);
        panelContentKey = mode * 4;
    }

    private void updateScaleFactor() {
        float width = root != null && root.getWidth() > 0 ? root.getWidth() : AndroidUtilities.displaySize.x;
        width /= AndroidUtilities.density;
        if (width <= 0f) {
            width = 375f;
        }
        float scale = root != null && root.getHeight() > 0
            ? Math.min(width, root.getHeight() / AndroidUtilities.density * 375f / 360f)
            : width;
        scaleFactor = scale / 375f;
        contentOffsetX = root != null ? Math.max(0, (root.getWidth() - px(375)) / 2) : 0;
    }

    private JSONArray valuesJson(Iterable<String> values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        return array;
    }

    static int zodiacResource(String value) {
        int index = StringDecoder._se_v1("").intern().indexOf(value);
        int[] resources = {
            R.drawable.im_assistant_zodiac_rat,
            R.drawable.im_assistant_zodiac_ox,
            R.drawable.im_assistant_zodiac_tiger,
            R.drawable.im_assistant_zodiac_rabbit,
            R.drawable.im_assistant_zodiac_dragon,
            R.drawable.im_assistant_zodiac_snake,
            R.drawable.im_assistant_zodiac_horse,
            R.drawable.im_assistant_zodiac_goat,
            R.drawable.im_assistant_zodiac_monkey,
            R.drawable.im_assistant_zodiac_rooster,
            R.drawable.im_assistant_zodiac_dog,
            R.drawable.im_assistant_zodiac_pig
        };
        return value.length() == 1 && index >= 0 ? resources[index] : R.drawable.im_assistant_draw_ring_gray;
    }

    @Override
    public boolean canParentTabsSlide(MotionEvent ev, boolean backward) {
        return false;
    }

    @Override
    public View createView(Context context) {
        actionBar.setAddToContainer(false);
        updateScaleFactor();
        root = new FrameLayout(context);
        root.setBackgroundColor(0xfff0f0f0);
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) && right > left && bottom > top) {
                root.removeCallbacks(rebuildForSize);
                root.post(rebuildForSize);
            }
        });
        rebuild(context);
        loadNumberHelperConfig(context);
        loadHistory(false);
        loadRetention();
        fragmentView = root;
        return fragmentView;
    }

    @Override
    public BlurredBackgroundSourceRenderNode getGlassSource() {
        return MainTabsActivity.TabFragmentDelegate.super.getGlassSource();
    }

    void handleOptionClick(boolean qaLocked, LinkedHashSet set, String item, Context context, TextView view, String value, String currentValue, boolean qaHighlight, View toggledView) {
        if (qaLocked) {
            return;
        }
        if (!set.remove(item)) {
            set.add(item);
        }
        draftChanged();
        boolean hadOverlay = hasVisibleOverlay();
        if (hadOverlay) {
            closeAllMenus();
            rebuild(context);
        } else {
            updateOptionAppearance(view, value, currentValue, set.contains(item) || (qaPreview && qaHighlight), qaLocked);
            if (exclusionMode == 2) {
                refreshExclusionValues(context);
            }
        }
    }

    void handleHistoryScroll(GatChatMessageScrollView scrollView, boolean pinToBottomLayout, int scrollY, int topPadding, LinearLayout history, boolean[] pinnedOnce) {
        if (!scrollView.isAttachedToWindow() || root.findViewWithTag(StringDecoder._se_v1("").intern()) != scrollView) {
            return;
        }
        if (pinToBottomLayout && scrollY == 0) {
            scrollView.pinToBottomOnNextLayout();
        } else {
            scrollView.scrollTo(0, topPadding + (scrollY == 0 ? 0 : Math.max(0, history.getHeight() - scrollY)));
        }
        pinnedOnce[0] = false;
        historyScrollY = scrollView.getScrollY();
    }

    void handleHistoryImageLoaded(BackupImageView image, ImageReceiver receiver, boolean set, boolean thumb, boolean allowStartAnimation) {
        if (!set || thumb || receiver.getBitmapWidth() <= 0 || receiver.getBitmapHeight() <= 0) {
            return;
        }
        image.post(() -> {
            if (!isCurrentNumber() || !image.isAttachedToWindow()) {
                return;
            }
            image.requestLayout();
        });
    }

    void handleResultOverlay(FrameLayout overlay, JSONObject item, Context context, String imageUrl) {
        if (imageResultOverlay != overlay || openedResult != item) {
            return;
        }
        GatAssistantImagePreview preview = new GatAssistantImagePreview(context, imageUrl, () -> showRecordMenu(item, overlay.findViewWithTag(StringDecoder._se_v1("").intern())));
        preview.setTag(StringDecoder._se_v1("").intern());
        preview.setOnClickListener(v -> closeResult());
        preview.getImageView().setTag(StringDecoder._se_v1("").intern());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.topMargin = AndroidUtilities.statusBarHeight;
        overlay.addView(preview, params);
    }

    void handleResultPage(JSONObject item, int direction) {
        loadResultPage(item.optString(StringDecoder._se_v1("").intern()), direction);
    }

    void handleForwardResult(ArrayList result, boolean notify, int scheduleDate, DialogsActivity fragment, File temp) {
        for (MessagesStorage.TopicKey topicKey : (ArrayList<MessagesStorage.TopicKey>) result) {
            SendMessagesHelper.prepareSendingPhoto(AccountInstance.getInstance(currentAccount), temp.getAbsolutePath(), null, topicKey.dialogId, null, null, null, null, null, null, null, 0, null, notify, scheduleDate, 0, null, 0);
        }
        fragment.finishFragment();
        Toast.makeText(root.getContext(), StringDecoder._se_v1("").intern(), Toast.LENGTH_SHORT).show();
    }
}
