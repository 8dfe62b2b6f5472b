/*
 * Root fragment that holds six tab fragments inside its own view instead of pushing them onto the
 * layout's stack. Tabs and their page views are made lazily by openTab and kept in two arrays
 * indexed by GatBottomTabBar position; openTab hides and pauses the old page, shows and resumes
 * the new one, and syncs the bar. Lifecycle calls, back presses and activity and permission
 * results go only to the current tab. The custom root turns horizontal drags into moves to the
 * nearest visible neighbour tab, letting a TabFragmentDelegate tab refuse. Dialog, read and count
 * notifications recount the chats badge; friendRequestBadgeChanged sets the friends badge.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceRenderNode;

public class MainTabsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Optional hooks a tab can implement; the defaults allow sliding, do nothing on reselect, give
     * no glass source and never dim the bar (dim colour 0x40000000 if asked).
     */
    public interface TabFragmentDelegate {
        default boolean canParentTabsSlide(MotionEvent ev, boolean forward) {
            return true;
        }

        default void onParentScrollToTop() {
        }

        default BlurredBackgroundSourceRenderNode getGlassSource() {
            return null;
        }

        default int parentTabsDimColor() {
            return 0x40000000;
        }

        default boolean shouldDimParentTabs() {
            return false;
        }
    }

    /**
     * Sizes both arrays and bounds the positions openTab accepts.
     */
    private static final int TABS_COUNT = 6;

    private final BaseFragment[] tabs = new BaseFragment[TABS_COUNT];
    private final View[] pages = new View[TABS_COUNT];
    private FrameLayout pagesContainer;
    private GatBottomTabBar tabBar;
    private ImageView mineMenuButton;
    private ItemOptions mineMenu;
    /**
     * -1 until the first openTab, which is why every forwarding method checks currentTab >= 0.
     */
    private int currentTab = -1;
    /**
     * Read only in createView, so setInitialTab must be called before the view is built.
     */
    private int initialTab = GatBottomTabBar.POSITION_CHATS;

    public MainTabsActivity setInitialTab(int tab) {
        initialTab = tab;
        return this;
    }

    /**
     * Posts notificationsCountUpdated, which this class observes to recount the chats badge.
     */
    public static void noteChatsReadLocally(int account) {
        NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.notificationsCountUpdated, account);
    }

    /**
     * Positions outside the six cases give null, which openTab's bounds check keeps from being
     * reached.
     */
    private BaseFragment createTab(int position) {
        switch (position) {
            case GatBottomTabBar.POSITION_CHATS:
                return new GatChatListActivity();
            case GatBottomTabBar.POSITION_PLATFORM:
                return new GatMainPlaceholderFragment(LocaleController.getString(R.string.MainTabPlatform));
            case GatBottomTabBar.POSITION_GALLERY:
                return new GatMainPlaceholderFragment(LocaleController.getString(R.string.MainTabGallery));
            case GatBottomTabBar.POSITION_MALL:
                return new GatExchangeHallActivity();
            case GatBottomTabBar.POSITION_FRIENDS:
                return new GatFriendsActivity();
            case GatBottomTabBar.POSITION_PROFILE:
                return new GatMineActivity();
            default:
                return null;
        }
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.messagesRead);
        getNotificationCenter().addObserver(this, NotificationCenter.notificationsCountUpdated);
        getNotificationCenter().addObserver(this, NotificationCenter.friendRequestBadgeChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesRead);
        getNotificationCenter().removeObserver(this, NotificationCenter.notificationsCountUpdated);
        getNotificationCenter().removeObserver(this, NotificationCenter.friendRequestBadgeChanged);
        // Tabs never join the layout's stack, so their destruction is done here by hand.
        for (int a = 0; a < TABS_COUNT; a++) {
            if (tabs[a] != null) {
                tabs[a].onFragmentDestroy();
                tabs[a] = null;
            }
        }
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        // The action bar stays out of the view, so the pages fill the whole root.
        actionBar.setAddToContainer(false);
        FrameLayout root = new FrameLayout(context) {
            private float startX;
            private float startY;
            private int target = -1;
            private boolean sliding;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return checkSlide(ev) || super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // Claiming ACTION_DOWN keeps the gesture on the root when no child takes it, so
                // checkSlide still sees the MOVE and UP events.
                return checkSlide(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(ev);
            }

            private boolean checkSlide(MotionEvent ev) {
                int action = ev.getActionMasked();
                // dx is measured from the last ACTION_DOWN position.
                float dx = ev.getX() - startX;
                if (action == MotionEvent.ACTION_DOWN) {
                    startX = ev.getX();
                    startY = ev.getY();
                    sliding = false;
                } else if (action == MotionEvent.ACTION_MOVE && !sliding) {
                    // A slide starts when the horizontal move passes touch slop and is over twice
                    // the vertical; e.g. slop 24, dx -60, dy 20 passes both tests, and a leftward
                    // drag means forward.
                    if (Math.abs(dx) > ViewConfiguration.get(context).getScaledTouchSlop() && Math.abs(dx) > 2 * Math.abs(ev.getY() - startY)) {
                        boolean forward = dx < 0;
                        BaseFragment current = currentTab >= 0 ? tabs[currentTab] : null;
                        target = neighbourTab(forward);
                        // Once sliding is true, interception takes over the gesture from the
                        // children; it stays false when there is no neighbour or the current tab
                        // refuses.
                        sliding = target >= 0 && (!(current instanceof TabFragmentDelegate) || ((TabFragmentDelegate) current).canParentTabsSlide(ev, forward));
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Progress is the share of the root width dragged; e.g. dx 270 on 1080 px
                    // gives 0.25, so moving from tab 1 to tab 2 shows the bar at 1.25.
                    float progress = Math.min(1f, Math.abs(dx) / Math.max(1, getWidth()));
                    tabBar.setGestureSelectedOverride(currentTab + (target - currentTab) * progress, false);
                } else if (sliding && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    sliding = false;
                    // Lifting past a quarter of the width opens the target; a shorter drag or any
                    // cancel snaps the bar back to the current tab.
                    if (action == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4f) {
                        openTab(target, true);
                    } else {
                        tabBar.selectTab(currentTab, true);
                    }
                    return true;
                }
                return sliding;
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Dim state is re-read on every draw; a tab that is not a delegate leaves the
                // bar's earlier dim state as it was.
                BaseFragment current = currentTab >= 0 ? tabs[currentTab] : null;
                if (current instanceof TabFragmentDelegate) {
                    TabFragmentDelegate delegate = (TabFragmentDelegate) current;
                    tabBar.setDimmed(delegate.shouldDimParentTabs(), delegate.parentTabsDimColor());
                }
                super.dispatchDraw(canvas);
            }
        };
        pagesContainer = new FrameLayout(context);
        root.addView(pagesContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        tabBar = new GatBottomTabBar(context, currentAccount);
        // The bar's height includes the navigation bar inset, matching the frame height set below.
        tabBar.setNavigationBottomInset(AndroidUtilities.navigationBarHeight);
        tabBar.setDelegate(new GatBottomTabBar.Delegate() {
            @Override
            public void onTabSelected(int position) {
                openTab(position, true);
            }

            @Override
            public void onTabReselected(int position) {
                // Reselecting the profile tab toggles its header menu; any other delegate tab
                // scrolls to its top.
                if (tabs[position] instanceof GatMineActivity) {
                    toggleMineMenu();
                } else if (tabs[position] instanceof TabFragmentDelegate) {
                    ((TabFragmentDelegate) tabs[position]).onParentScrollToTop();
                }
            }

            @Override
            public void onChatsDoubleTapped() {
                // A double tap on chats from another tab first switches to chats; on chats it
                // jumps to the next unread dialog.
                if (currentTab != GatBottomTabBar.POSITION_CHATS) {
                    openTab(GatBottomTabBar.POSITION_CHATS, true);
                } else if (tabs[currentTab] instanceof GatChatListActivity) {
                    ((GatChatListActivity) tabs[currentTab]).scrollToNextUnread();
                }
            }

            @Override
            public boolean shouldIgnoreTabClick() {
                return isFinishing();
            }
        });
        root.addView(tabBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, GatBottomTabBar.getHeightWithNavigationInsetDp(AndroidUtilities.navigationBarHeight), Gravity.BOTTOM));

        mineMenuButton = new ImageView(context);
        mineMenuButton.setImageResource(R.drawable.im_mine_s1_003);
        mineMenuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mineMenuButton.setOnClickListener(v -> toggleMineMenu());
        // Shown only while the profile tab is current, as openTab sets.
        root.addView(mineMenuButton, LayoutHelper.createFrame(31, 27, Gravity.TOP | Gravity.RIGHT, 0, 32, 14, 0));

        fragmentView = root;
        // fragmentView must be assigned first, because openTab invalidates it at the end.
        openTab(initialTab, false);
        updateCounters();
        return fragmentView;
    }

    private int neighbourTab(boolean forward) {
        // GONE tabs are skipped; e.g. from tab 3 going forward with tab 4 hidden, tab 5 is chosen,
        // and -1 comes back past either end.
        for (int a = currentTab + (forward ? 1 : -1); a >= 0 && a < TABS_COUNT; a += forward ? 1 : -1) {
            // the bar's first child is its background, then come the tabs in position order
            if (tabBar.getChildAt(1 + a).getVisibility() != View.GONE) {
                return a;
            }
        }
        return -1;
    }

    private void toggleMineMenu() {
        // A second tap closes an open menu instead of stacking another one.
        if (mineMenu != null) {
            mineMenu.dismiss();
            mineMenu = null;
            return;
        }
        GatMineActivity mine = (GatMineActivity) tabs[GatBottomTabBar.POSITION_PROFILE];
        String invite = mine.getHeaderMenuInviteText();
        mineMenu = ItemOptions.makeOptions(this, mineMenuButton)
                .add(R.drawable.im_chat_list_s4_016, TextUtils.isEmpty(invite) ? LocaleController.getString(R.string.InviteCode) : invite, mine::performHeaderInviteAction)
                .add(R.drawable.im_chat_list_s4_013, LocaleController.getString(R.string.ShareApp), () -> mine.performHeaderShareAction(getParentActivity()))
                .add(0, LocaleController.getString(R.string.LogOut), () -> mine.performHeaderLogoutAction(getParentActivity()));
        // Clearing the field on dismiss lets the next tap open a fresh menu.
        mineMenu.setOnDismiss(() -> mineMenu = null);
        mineMenu.show();
    }

    public void closeTab(BaseFragment fragment) {
        // currentTab > 0 means the chats tab is never closed; any other tab that asks to close
        // falls back to chats.
        if (currentTab > 0 && tabs[currentTab] == fragment) {
            openTab(GatBottomTabBar.POSITION_CHATS, true);
        }
    }

    public void openTab(int position, boolean animated) {
        if (position < 0 || position >= TABS_COUNT) {
            return;
        }
        // Selecting the current tab only re-syncs the bar, with no lifecycle calls.
        if (position == currentTab) {
            tabBar.selectTab(position, animated);
            return;
        }
        if (tabs[position] == null) {
            BaseFragment fragment = createTab(position);
            // The tab shares this fragment's parent layout and runs onFragmentCreate, but is never
            // added to the layout's stack.
            fragment.setParentLayout(getParentLayout());
            fragment.onFragmentCreate();
            tabs[position] = fragment;
        }
        if (pages[position] == null) {
            // An already built view is reused, and detached from any earlier parent before it is
            // added, since a view can have only one parent.
            View view = tabs[position].getFragmentView();
            if (view == null) {
                view = tabs[position].createView(getContext());
            }
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            pages[position] = view;
            pagesContainer.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        if (currentTab >= 0) {
            pages[currentTab].setVisibility(View.GONE);
            // Tabs are paused and resumed only while this fragment is itself resumed, so they
            // follow the parent's lifecycle.
            if (!isPaused()) {
                tabs[currentTab].onPause();
            }
        }
        currentTab = position;
        pages[position].setVisibility(View.VISIBLE);
        mineMenuButton.setVisibility(position == GatBottomTabBar.POSITION_PROFILE ? View.VISIBLE : View.GONE);
        if (!isPaused()) {
            tabs[position].onResume();
        }
        tabBar.selectTab(position, animated);
        // The invalidate makes dispatchDraw pick up the new tab's dim settings.
        fragmentView.invalidate();
    }

    private void updateCounters() {
        if (tabBar == null) {
            return;
        }
        int unread = 0;
        int mutedUnread = 0;
        for (TLRPC.Dialog dialog : MessagesController.getInstance(currentAccount).getAllDialogs()) {
            // A dialog marked unread counts as at least one; e.g. unread_count 0 with unread_mark
            // gives 1.
            int count = Math.max(dialog.unread_count, dialog.unread_mark ? 1 : 0);
            if (GatChatListActivity.isMuted(currentAccount, dialog.id)) {
                mutedUnread += count;
            } else {
                unread += count;
            }
        }
        // Unmuted unread wins; the muted total is shown only when there is none, with unread == 0
        // passed as the bar's third argument; e.g. unread 0 and muted 150 shows "99+".
        int shown = unread > 0 ? unread : mutedUnread;
        tabBar.setChatsCounter(shown > 0 ? (shown > 99 ? "99+" : String.valueOf(shown)) : null, true, unread == 0);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.friendRequestBadgeChanged) {
            // A missing or non-Integer argument counts as 0, and 0 clears the friends badge.
            int count = args.length > 0 && args[0] instanceof Integer ? (Integer) args[0] : 0;
            if (tabBar != null) {
                tabBar.setFriendsCounter(count > 0 ? String.valueOf(count) : null, true, false);
            }
        } else {
            updateCounters();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentTab >= 0) {
            tabs[currentTab].onResume();
        }
        updateCounters();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentTab >= 0) {
            tabs[currentTab].onPause();
        }
    }

    @Override
    public boolean onBackPressed(boolean canCancel) {
        // The current tab handles back first; if it returns false, nothing further happens.
        if (currentTab >= 0 && !tabs[currentTab].onBackPressed(canCancel)) {
            return false;
        }
        // From any tab but chats, back returns to chats; only on chats is true returned, leaving
        // the press to the layout.
        if (currentTab > 0) {
            openTab(GatBottomTabBar.POSITION_CHATS, true);
            return false;
        }
        return true;
    }

    @Override
    public boolean isSwipeBackEnabled(MotionEvent event) {
        // Swipe-back is off because horizontal drags on this screen switch tabs.
        return false;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (currentTab >= 0) {
            tabs[currentTab].onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (currentTab >= 0) {
            tabs[currentTab].onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }
}
