/*
 * Draws a row of six tabs over a stretched background image and turns taps on them into delegate
 * callbacks. Visible tabs split the padded width into equal slots, and onMeasure, onLayout and
 * positionForX share the same integer slot arithmetic, so a touch maps to the tab drawn under it.
 * The mall tab's visibility follows a per-user shared preference, which is watched only while the
 * view is attached. A reselect of chats is held for the double-tap timeout so that a second tap
 * can turn it into onChatsDoubleTapped. When dimmed, an overlay covers everything and swallows
 * touches.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.glass.GlassTabView;

public class GatBottomTabBar extends MainTabsLayout {
    /**
     * onChatsDoubleTapped has an empty default, so implementers may skip it; shouldIgnoreTabClick
     * is asked on each single tap and again before a delayed chats reselect.
     */
    public interface Delegate {

        default void onChatsDoubleTapped() {
        }

        void onTabSelected(int position);

        void onTabReselected(int position);

        boolean shouldIgnoreTabClick();
    }

    /**
     * These values equal the INDEX_ constants because indexToPosition is the identity mapping, so
     * the two sets must stay in step.
     */
    public static final int POSITION_CHATS = 0;
    public static final int POSITION_PLATFORM = 1;
    public static final int POSITION_GALLERY = 2;
    public static final int POSITION_MALL = 3;
    public static final int POSITION_FRIENDS = 4;
    public static final int POSITION_PROFILE = 5;

    private static final int INDEX_CHATS = 0;
    private static final int INDEX_PLATFORM = 1;
    private static final int INDEX_GALLERY = 2;
    private static final int INDEX_MALL = 3;
    private static final int INDEX_FRIENDS = 4;
    private static final int INDEX_PROFILE = 5;
    private static final int TABS_COUNT = 6;
    /**
     * Counted both in the bottom padding and in the static height helpers.
     */
    private static final int BOTTOM_CONTENT_PADDING_DP = 8;
    private static final int SIDE_CONTENT_PADDING_DP = 14;
    private static final int TAB_VISUAL_HEIGHT_DP = 56;

    private final GlassTabView[] tabs = new GlassTabView[TABS_COUNT];
    private final ImageView backgroundView;
    private final SharedPreferences mainSettings;
    /**
     * A decoded prefix plus the account's client user id, so each user has a separate mall
     * visibility flag.
     */
    private final String exchangeMallPreferenceKey;
    private final SharedPreferences.OnSharedPreferenceChangeListener exchangeMallPreferenceListener;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Delegate delegate;
    private int currentPosition;
    /**
     * Position under the last ACTION_DOWN, or -1 when no press is pending.
     */
    private int pressedPosition = -1;
    private boolean dimmed;
    private int leftSystemInset;
    private int rightSystemInset;
    private int navigationBottomInset;
    /**
     * uptimeMillis of the last accepted chats tap, or -1 when no first tap is waiting for a
     * second.
     */
    private long lastChatsTapAt = -1;
    /**
     * Delayed chats reselect, kept so that a double tap, a tap on another tab, dimming or
     * detaching can cancel it.
     */
    private Runnable chatsSingleTap;

    public GatBottomTabBar(Context context) {
        this(context, UserConfig.selectedAccount);
    }

    public GatBottomTabBar(Context context, int currentAccount) {
        super(context);
        mainSettings = MessagesController.getMainSettings(currentAccount);
        exchangeMallPreferenceKey = StringDecoder._se_v1("").intern() + UserConfig.getInstance(currentAccount).getClientUserId();
        // The listener hears every key in the file, so it acts only on this user's mall key, again
        // defaulting to visible.
        exchangeMallPreferenceListener = (preferences, key) -> {
            if (exchangeMallPreferenceKey.equals(key)) {
                setExchangeMallVisible(preferences.getBoolean(exchangeMallPreferenceKey, true));
            }
        };
        dimPaint.setColor(0x40000000);
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(true);
        updateContentPadding();

        backgroundView = new ImageView(context);
        backgroundView.setImageResource(R.drawable.im_main_bottom_bg);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added before the tabs so it is drawn beneath them.
        addView(backgroundView);

        buildTabs(context);
        // Applies the stored flag at once, so the first measure already counts the right number of
        // tabs.
        setExchangeMallVisible(mainSettings.getBoolean(exchangeMallPreferenceKey, true));
    }

    private void buildTabs(Context context) {
        tabs[INDEX_CHATS] = GlassTabView.createCutMainTab(
                context,
                StringDecoder._se_v1("").intern(),
                R.drawable.im_main_tab_chat,
                R.drawable.im_main_tab_chat_selected,
                0xff008000
        );
        tabs[INDEX_PLATFORM] = GlassTabView.createCutMainTab(
                context,
                StringDecoder._se_v1("").intern(),
                R.drawable.im_main_tab_platform,
                R.drawable.im_main_tab_platform_selected,
                0xff0e98df
        );
        tabs[INDEX_GALLERY] = GlassTabView.createCutMainTab(
                context,
                StringDecoder._se_v1("").intern(),
                R.drawable.im_main_tab_gallery,
                R.drawable.im_main_tab_gallery_selected,
                0xff0061eb
        );
        tabs[INDEX_MALL] = GlassTabView.createCutMainTab(
                context,
                StringDecoder._se_v1("").intern(),
                R.drawable.im_main_tab_mall,
                R.drawable.im_main_tab_mall_selected,
                0xffff0043
        );
        tabs[INDEX_FRIENDS] = GlassTabView.createCutMainTab(
                context,
                StringDecoder._se_v1("").intern(),
                R.drawable.im_main_tab_friends,
                R.drawable.im_main_tab_friends_selected,
                0xff000000
        );
        tabs[INDEX_PROFILE] = GlassTabView.createCutMainTab(
                context,
                StringDecoder._se_v1("").intern(),
                R.drawable.im_main_tab_mine,
                R.drawable.im_main_tab_mine_selected,
                0xffc00000
        );
        // pos is a fresh local on each pass, so each click listener captures its own tab's
        // position.
        for (int i = 0; i < tabs.length; i++) {
            int pos = indexToPosition(i);
            GlassTabView tab = tabs[i];
            tab.setOnClickListener(v -> handleTabClick(pos));
            addView(tab);
            setViewVisible(tab, true, false);
        }
    }

    public static float getBottomMarginDp(int navigationBottomInset) {
        return getBottomMarginPx(navigationBottomInset) / AndroidUtilities.density;
    }

    /**
     * Returns 0 for every inset, so getContentBottomReservePx equals the bar height.
     */
    public static int getBottomMarginPx(int navigationBottomInset) {
        return 0;
    }

    public static int getContentBottomReservePx(int navigationBottomInset) {
        return getHeightWithNavigationInsetPx(navigationBottomInset) +
                getBottomMarginPx(navigationBottomInset);
    }

    public static float getHeightWithNavigationInsetDp(int navigationBottomInset) {
        return getHeightWithNavigationInsetPx(navigationBottomInset) / AndroidUtilities.density;
    }

    /**
     * Tab row plus bottom padding plus the non-negative inset; e.g. at density 3 with a 63 px
     * inset, 168 + 24 + 63 = 255 px.
     */
    public static int getHeightWithNavigationInsetPx(int navigationBottomInset) {
        return AndroidUtilities.dp(TAB_VISUAL_HEIGHT_DP) +
                AndroidUtilities.dp(BOTTOM_CONTENT_PADDING_DP) +
                Math.max(0, navigationBottomInset);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children so it covers both the tabs and the background.
        super.dispatchDraw(canvas);
        if (dimmed) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        }
    }

    public View getProfileTab() {
        return tabs[INDEX_PROFILE];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mainSettings.registerOnSharedPreferenceChangeListener(exchangeMallPreferenceListener);
        // Re-read here because the listener did not hear changes made while the view was detached.
        setExchangeMallVisible(mainSettings.getBoolean(exchangeMallPreferenceKey, true));
    }

    @Override
    protected void onDetachedFromWindow() {
        mainSettings.unregisterOnSharedPreferenceChangeListener(exchangeMallPreferenceListener);
        // Cancels any delayed chats reselect so it cannot run on a detached view.
        resetChatTapState();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int visualTop = getPaddingTop();
        // Top padding is always 0, so the background and tabs fill from the top down to the bottom
        // padding, leaving the inset area empty. The clamp gives a zero-height row, not an
        // inverted one, when the bar is shorter than its padding.
        int visualBottom = Math.max(visualTop, bottom - top - getPaddingBottom());
        backgroundView.layout(0, visualTop, width, visualBottom);

        int contentLeft = getPaddingLeft();
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int visibleCount = getVisibleTabsCount();
        int visibleIndex = 0;
        for (int i = 0; i < tabs.length; i++) {
            GlassTabView tab = tabs[i];
            if (tab == null || tab.getVisibility() == GONE) {
                continue;
            }
            // Integer slot edges are contentWidth * k / visibleCount, and the last edge equals
            // contentWidth, so the slots tile the width with no gap; e.g. 347 px and 5 tabs give
            // edges 0, 69, 138, 208, 277, 347. The division runs only after a visible tab is
            // found, so visibleCount is at least 1.
            int start = contentWidth * visibleIndex / visibleCount;
            int end = contentWidth * (++visibleIndex) / visibleCount;
            tab.layout(contentLeft + start, visualTop, contentLeft + end, visualBottom);
            tab.setVisualWidth(end - start);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        // The background spans the full width including the side padding, while tabs get only the
        // content width.
        backgroundView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        );

        int visibleCount = getVisibleTabsCount();
        int visibleIndex = 0;
        for (int i = 0; i < tabs.length; i++) {
            View tab = tabs[i];
            if (tab == null || tab.getVisibility() == GONE) {
                continue;
            }
            // Same edges as onLayout, so each measured width matches the slot it is laid out in.
            int start = contentWidth * visibleIndex / visibleCount;
            int end = contentWidth * (++visibleIndex) / visibleCount;
            tab.measure(
                    MeasureSpec.makeMeasureSpec(end - start, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            );
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dimmed) {
            return true;
        }
        if (!isEnabled() || getWidth() <= 0) {
            return super.onTouchEvent(event);
        }
        // Claiming DOWN over a slot makes this view receive the matching UP; touches that no tab
        // view takes, such as in the side or bottom padding, arrive here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedPosition = positionForX(event.getX());
            return pressedPosition >= 0 || super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int position = positionForX(event.getX());
            // A click needs DOWN and UP over the same tab; a drag across slots or a CANCEL only
            // clears the press.
            if (pressedPosition >= 0 && pressedPosition == position) {
                handleTabClick(position);
                pressedPosition = -1;
                return true;
            }
            pressedPosition = -1;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressedPosition = -1;
        }
        return super.onTouchEvent(event);
    }

    private int getVisibleTabsCount() {
        int count = 0;
        for (GlassTabView tab : tabs) {
            if (tab != null && tab.getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }

    private int positionForX(float x) {
        // Outside the view there is no tab; inside, x is clamped into the content area, so taps in
        // the side padding land on the first or last visible tab.
        if (x < 0 || x > getWidth()) {
            return -1;
        }
        // At least 1 keeps the clamp range valid on a bar narrower than its padding.
        int contentWidth = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        float localX = Math.max(0, Math.min(contentWidth - 1, x - getPaddingLeft()));
        int visibleCount = getVisibleTabsCount();
        int visibleIndex = 0;
        for (int i = 0; i < TABS_COUNT; i++) {
            if (tabs[i].getVisibility() == GONE) {
                continue;
            }
            visibleIndex++;
            // Same edges as onLayout; e.g. with 347 px and 5 visible tabs, localX 150 first falls
            // below an edge at 208, the third visible slot.
            if (localX < contentWidth * visibleIndex / visibleCount) {
                return indexToPosition(i);
            }
        }
        return -1;
    }

    private static int indexToPosition(int index) {
        return index;
    }

    /**
     * Side padding adds the system insets to the 14 dp margin, bottom padding holds the 8 dp
     * margin plus the navigation inset, and top stays 0.
     */
    private void updateContentPadding() {
        setPadding(
                AndroidUtilities.dp(SIDE_CONTENT_PADDING_DP) + leftSystemInset,
                0,
                AndroidUtilities.dp(SIDE_CONTENT_PADDING_DP) + rightSystemInset,
                AndroidUtilities.dp(BOTTOM_CONTENT_PADDING_DP) + navigationBottomInset
        );
    }

    private void handleTabClick(int position) {
        // A tap on a dimmed, disabled or hidden tab is dropped and also breaks any pending chats
        // double tap.
        if (dimmed || !isEnabled() || tabs[position].getVisibility() == GONE) {
            resetChatTapState();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // This check runs before shouldIgnoreTabClick. E.g. with a 300 ms timeout, chats taps at
        // 1000 and 1200 ms fire onChatsDoubleTapped, and the reset cancels the reselect queued by
        // the first tap.
        if (position == POSITION_CHATS && lastChatsTapAt >= 0 &&
                now - lastChatsTapAt <= ViewConfiguration.getDoubleTapTimeout()) {
            resetChatTapState();
            if (delegate != null) {
                delegate.onChatsDoubleTapped();
            }
            return;
        }
        // Any single tap clears the earlier chats tap and any queued reselect, so only two chats
        // taps in a row count as a double tap.
        resetChatTapState();
        if (delegate != null && delegate.shouldIgnoreTabClick()) {
            return;
        }
        if (position == POSITION_CHATS) {
            // Recorded only after the ignore check, and even when chats was not yet selected, so
            // selecting chats and tapping it again quickly also counts as a double tap.
            lastChatsTapAt = now;
        }
        if (currentPosition == position) {
            if (position == POSITION_CHATS) {
                // Wait out the double-tap window before treating the tap as a reselect
                chatsSingleTap = () -> {
                    chatsSingleTap = null;
                    lastChatsTapAt = -1;
                    // Checked again when the delay ends, since the selection, dim state,
                    // enablement or delegate may have changed in the meantime.
                    if (currentPosition == POSITION_CHATS && !dimmed && isEnabled() &&
                            delegate != null && !delegate.shouldIgnoreTabClick()) {
                        delegate.onTabReselected(POSITION_CHATS);
                    }
                };
                postDelayed(chatsSingleTap, ViewConfiguration.getDoubleTapTimeout());
            } else if (delegate != null) {
                delegate.onTabReselected(position);
            }
        } else if (delegate != null) {
            delegate.onTabSelected(position);
        }
    }

    public void resetChatTapState() {
        lastChatsTapAt = -1;
        if (chatsSingleTap != null) {
            removeCallbacks(chatsSingleTap);
            chatsSingleTap = null;
        }
    }

    public void selectTab(int position, boolean animated) {
        // Reselecting chats keeps a pending double tap or delayed reselect alive; moving to any
        // other tab cancels it.
        if (position != POSITION_CHATS) {
            resetChatTapState();
        }
        // Stored without a range check; a value outside 0 to 5 matches no tab, so none is shown
        // selected.
        currentPosition = position;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(indexToPosition(i) == position, animated);
        }
    }

    public void setChatsCounter(String value, boolean animated, boolean archived) {
        tabs[INDEX_CHATS].setCounter(value, animated, archived);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setDimmed(boolean dimmed, int color) {
        if (dimmed) {
            // Dimmed taps are ignored, so a pending chats reselect is cancelled here.
            resetChatTapState();
        }
        // Redraws only when the state or the colour actually changes.
        if (this.dimmed != dimmed || dimPaint.getColor() != color) {
            this.dimmed = dimmed;
            dimPaint.setColor(color);
            invalidate();
        }
    }

    public void setExchangeMallVisible(boolean visible) {
        GlassTabView tab = tabs[INDEX_MALL];
        int visibility = visible ? VISIBLE : GONE;
        if (tab.getVisibility() == visibility) {
            return;
        }
        tab.setVisibility(visibility);
        // Hiding or showing the mall tab moves every slot edge, so a press begun before the change
        // could end on a different tab; it is dropped.
        pressedPosition = -1;
        requestLayout();
        invalidate();
    }

    public void setFriendsCounter(String value, boolean animated, boolean delayed) {
        tabs[INDEX_FRIENDS].setCounter(value, animated, delayed);
    }

    public void setGestureSelectedOverride(float position, boolean animated) {
        for (int i = 0; i < tabs.length; i++) {
            // Each tab's weight falls linearly to 0 one position away; e.g. 2.3 gives index 2 a
            // weight of 0.7, index 3 a weight of 0.3, and the others 0. A hidden tab keeps its
            // position number.
            float amount = Math.max(0, 1f - Math.abs(indexToPosition(i) - position));
            tabs[i].setGestureSelectedOverride(amount, animated);
        }
        invalidate();
    }

    public void setNavigationBottomInset(int navigationBottomInset) {
        setSystemInsets(leftSystemInset, rightSystemInset, navigationBottomInset);
    }

    public void setSystemInsets(int leftInset, int rightInset, int navigationBottomInset) {
        leftInset = Math.max(0, leftInset);
        rightInset = Math.max(0, rightInset);
        navigationBottomInset = Math.max(0, navigationBottomInset);
        // Negative insets count as 0 and an unchanged set returns early. A change of side insets
        // alone re-pads and re-lays out the bar, while a new bottom inset also redraws it.
        if (leftSystemInset == leftInset && rightSystemInset == rightInset &&
                this.navigationBottomInset == navigationBottomInset) {
            return;
        }
        leftSystemInset = leftInset;
        rightSystemInset = rightInset;
        if (this.navigationBottomInset == navigationBottomInset) {
            updateContentPadding();
            requestLayout();
            return;
        }
        this.navigationBottomInset = navigationBottomInset;
        updateContentPadding();
        requestLayout();
        invalidate();
    }

    public void updateTabColors() {
        for (GlassTabView tab : tabs) {
            tab.updateColorsLottie();
        }
    }
}
