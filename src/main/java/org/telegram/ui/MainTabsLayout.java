/*
 * Abstract ViewGroup base whose helper shows or hides a child by switching between VISIBLE and
 * GONE; the animated flag does not change the result.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class MainTabsLayout extends ViewGroup {

    public MainTabsLayout(Context context) {
        super(context);
    }

    protected void setViewVisible(View view, boolean visible, boolean animated) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }
}
