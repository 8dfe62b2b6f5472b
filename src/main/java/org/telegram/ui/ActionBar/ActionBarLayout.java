package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;
import java.util.List;

public class ActionBarLayout extends FrameLayout {
    private final Activity parentActivity;
    private List<BaseFragment> fragmentsStack = new ArrayList<>();
    private Runnable fragmentStackChangedListener;
    private boolean resumed = true;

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
        fragment.setParentLayout(this);
        if (!fragment.onFragmentCreate()) {
            fragment.setParentLayout(null);
            return false;
        }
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
        if (index < 0) {
            return;
        }
        boolean wasLast = index == fragmentsStack.size() - 1;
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
        while (!fragmentsStack.isEmpty()) {
            removeFragmentFromStack(getLastFragment());
        }
    }

    private void showLastFragment() {
        removeAllViews();
        BaseFragment fragment = getLastFragment();
        if (fragment == null) {
            return;
        }
        View view = fragment.fragmentView;
        if (view == null) {
            view = fragment.createView(parentActivity);
            if (fragment.fragmentView == null) {
                fragment.fragmentView = view;
            }
        }
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            ActionBar actionBar = fragment.actionBar;
            boolean withBar = actionBar != null && actionBar.getAddToContainer();
            addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            if (withBar) {
                ((LayoutParams) view.getLayoutParams()).topMargin = AndroidUtilities.dp(56);
                if (actionBar.getParent() != null) {
                    ((ViewGroup) actionBar.getParent()).removeView(actionBar);
                }
                addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
        }
        if (resumed) {
            fragment.onResume();
        }
    }

    private void onFragmentStackChanged() {
        if (fragmentStackChangedListener != null) {
            fragmentStackChangedListener.run();
        }
    }

    public void onResume() {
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
