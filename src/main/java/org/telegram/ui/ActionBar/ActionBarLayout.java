/*
 * Keeps a stack of fragments whose last entry is the visible one, and shows only that fragment's
 * view, with its action bar above it when the bar asks to be added. Adding, presenting and
 * removing fragments drive onFragmentCreate, onPause, onResume and onFragmentDestroy, and pause
 * and resume reach fragments only while the layout itself is resumed. Each stack change notifies
 * an optional listener. A horizontal swipe from the left edge drags the top view right and closes
 * it when released past a third of the width.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.MainTabsActivity;

import java.util.ArrayList;
import java.util.List;

public class ActionBarLayout extends FrameLayout {
    private final Activity parentActivity;
    /**
     * The last element is the top fragment; setFragmentStack swaps the list without lifecycle
     * calls or a view refresh.
     */
    private List<BaseFragment> fragmentsStack = new ArrayList<>();
    private Runnable fragmentStackChangedListener;
    private boolean resumed = true;
    private float startX;
    private float startY;
    private boolean maybeSlide;
    private boolean sliding;

    public ActionBarLayout(Activity activity, boolean main) {
        super(activity);
        parentActivity = activity;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public void setFragmentStack(List<BaseFragment> stack) {
        fragmentsStack = stack;
    }

    public List<BaseFragment> getFragmentStack() {
        return fragmentsStack;
    }

    public void setFragmentStackChangedListener(Runnable listener) {
        fragmentStackChangedListener = listener;
    }

    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T findFragment(Class<T> clazz) {
        for (int a = fragmentsStack.size() - 1; a >= 0; a--) {
            BaseFragment fragment = fragmentsStack.get(a);
            if (clazz.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }

    public boolean addFragmentToStack(BaseFragment fragment) {
        // The parent layout is set before onFragmentCreate so the fragment can reach it there, and
        // it is cleared again if creation refuses, leaving the stack untouched.
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
        // The old top is paused before the new one is added, because showLastFragment resumes
        // whichever fragment is last.
        BaseFragment previous = getLastFragment();
        if (previous != null && resumed) {
            previous.onPause();
        }
        fragmentsStack.add(fragment);
        showLastFragment();
        onFragmentStackChanged();
        return true;
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        if (fragment == null || parentActivity.isFinishing()) {
            return false;
        }
        BaseFragment previous = getLastFragment();
        if (!addFragmentToStack(fragment)) {
            return false;
        }
        if (removeLast && previous != null) {
            // The old entry is no longer last, so removing it destroys it without a second pause
            // or a rebuild of the views.
            removeFragmentFromStack(previous);
        }
        return true;
    }

    public void closeLastFragment(boolean animated) {
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            removeFragmentFromStack(fragment);
        }
    }

    public void removeFragmentFromStack(BaseFragment fragment) {
        int index = fragmentsStack.indexOf(fragment);
        // A fragment missing from this stack is handed to the topmost MainTabsActivity, if there
        // is one, to be closed as a tab.
        if (index < 0) {
            MainTabsActivity tabs = findFragment(MainTabsActivity.class);
            if (tabs != null) {
                tabs.closeTab(fragment);
            }
            return;
        }
        boolean wasLast = index == fragmentsStack.size() - 1;
        // Only the top fragment is ever resumed, so only it needs pausing; removing a lower entry
        // leaves the visible view alone.
        if (wasLast && resumed) {
            fragment.onPause();
        }
        fragmentsStack.remove(index);
        fragment.onFragmentDestroy();
        fragment.setParentLayout(null);
        if (wasLast) {
            showLastFragment();
        }
        onFragmentStackChanged();
    }

    public void removeAllFragments() {
        // The top is paused once, then every entry is destroyed from top to bottom; views are
        // cleared directly because no fragment is left to show.
        BaseFragment last = getLastFragment();
        if (last != null && resumed) {
            last.onPause();
        }
        while (!fragmentsStack.isEmpty()) {
            BaseFragment fragment = fragmentsStack.remove(fragmentsStack.size() - 1);
            fragment.onFragmentDestroy();
            fragment.setParentLayout(null);
        }
        removeAllViews();
        onFragmentStackChanged();
    }

    private void showLastFragment() {
        // Rebuilds the children from scratch, so only the top fragment's view, and possibly its
        // bar, remain attached.
        removeAllViews();
        BaseFragment fragment = getLastFragment();
        if (fragment == null) {
            return;
        }
        View view = fragment.fragmentView;
        if (view == null) {
            view = fragment.createView(parentActivity);
            // Stored only if createView did not set fragmentView itself, so a view the fragment
            // assigned is kept.
            if (fragment.fragmentView == null) {
                fragment.fragmentView = view;
            }
        }
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // A view can have only one parent, so it is detached from any previous one before
            // being added here.
            if (parent != null) {
                parent.removeView(view);
            }
            ActionBar actionBar = fragment.actionBar;
            boolean withBar = actionBar != null && actionBar.getAddToContainer();
            view.setTranslationX(0);
            addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            if (withBar) {
                ((LayoutParams) view.getLayoutParams()).topMargin = AndroidUtilities.dp(56);
                if (actionBar.getParent() != null) {
                    ((ViewGroup) actionBar.getParent()).removeView(actionBar);
                }
                addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
        }
        Window window = parentActivity.getWindow();
        if (window != null) {
            // Transparent only when isSupportEdgeToEdge is true and drawEdgeNavigationBar is
            // false; every other combination gives white.
            window.setNavigationBarColor(fragment.isSupportEdgeToEdge() && !fragment.drawEdgeNavigationBar() ? Color.TRANSPARENT : Color.WHITE);
        }
        if (resumed) {
            fragment.onResume();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a swipe has started this returns true, so the children get a cancel and the rest of
        // the gesture comes to onTouchEvent.
        return checkSlide(ev);
    }

    private boolean checkSlide(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            BaseFragment fragment = getLastFragment();
            startX = ev.getX();
            startY = ev.getY();
            // A swipe needs a fragment to go back to, a touch within 24dp of the left edge, a
            // created top view and the fragment's consent.
            maybeSlide = fragmentsStack.size() > 1 && startX < AndroidUtilities.dp(24) && fragment.fragmentView != null && fragment.isSwipeBackEnabled(ev);
        } else if (action == MotionEvent.ACTION_MOVE && maybeSlide && !sliding) {
            float dx = ev.getX() - startX;
            // Starts only after moving right past the touch slop and more sideways than up or
            // down; with a 16px slop, dx 20 and dy 5 qualifies, while dx 20 and dy 30 does not.
            if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > Math.abs(ev.getY() - startY)) {
                // The decision is made once per gesture: even if canBeginSlide refuses, later
                // moves are not checked again until the next down.
                maybeSlide = false;
                if (getLastFragment().canBeginSlide()) {
                    View previous = fragmentsStack.get(fragmentsStack.size() - 2).fragmentView;
                    if (previous != null && previous.getParent() == null) {
                        // The previous fragment's view goes in at index 0, behind the top view, so
                        // it shows through as the top view moves right.
                        addView(previous, 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
                    }
                    sliding = true;
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            maybeSlide = false;
        }
        return sliding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!sliding) {
            // Read before checkSlide, which may clear maybeSlide on this very event, so the layout
            // keeps claiming the gesture while a swipe is still possible.
            boolean wanted = maybeSlide;
            return checkSlide(ev) || wanted || super.onTouchEvent(ev);
        }
        View view = getLastFragment().fragmentView;
        // Clamped at 0 so dragging left of the starting point never moves the view past its
        // resting place.
        float dx = Math.max(0, ev.getX() - startX);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            view.setTranslationX(dx);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            sliding = false;
            // Releasing past a third of the width closes the top fragment; for a 1080px-wide
            // layout that means dx above 360px. A cancel always snaps back.
            if (action == MotionEvent.ACTION_UP && dx > getWidth() / 3f) {
                closeLastFragment(true);
            } else {
                view.setTranslationX(0);
                View previous = fragmentsStack.get(fragmentsStack.size() - 2).fragmentView;
                if (previous != null && previous.getParent() == this) {
                    removeView(previous);
                }
            }
        }
        return true;
    }

    private void onFragmentStackChanged() {
        if (fragmentStackChangedListener != null) {
            fragmentStackChangedListener.run();
        }
    }

    public void onResume() {
        // Both lifecycle methods ignore repeated calls, so the top fragment never gets two resumes
        // or two pauses in a row from here.
        if (resumed) {
            return;
        }
        resumed = true;
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onResume();
        }
    }

    public void onPause() {
        if (!resumed) {
            return;
        }
        resumed = false;
        BaseFragment fragment = getLastFragment();
        if (fragment != null) {
            fragment.onPause();
        }
    }

    public boolean onBackPressed() {
        // Returns false for an empty stack, or when the top fragment accepts back as the only
        // entry, so the caller handles it; returns true when the fragment keeps the press
        // (onBackPressed false) or when a fragment was closed.
        BaseFragment fragment = getLastFragment();
        if (fragment == null || !fragment.onBackPressed(true)) {
            return fragment != null;
        }
        if (fragmentsStack.size() > 1) {
            closeLastFragment(true);
            return true;
        }
        return false;
    }
}
