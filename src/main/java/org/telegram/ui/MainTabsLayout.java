package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class MainTabsLayout extends ViewGroup {

    public MainTabsLayout(Context context) {
        super(context);
    }

    protected void setViewVisible(View view, boolean visible, boolean animated) {
        view.animate().cancel();
        float scale = visible ? 1f : 0.8f;
        if (!animated) {
            view.setAlpha(visible ? 1f : 0f);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setVisibility(visible ? VISIBLE : GONE);
            return;
        }
        if (visible) {
            view.setVisibility(VISIBLE);
        }
        view.animate().alpha(visible ? 1f : 0f).scaleX(scale).scaleY(scale).setDuration(180).withEndAction(() -> {
            if (!visible) {
                view.setVisibility(GONE);
            }
        }).start();
    }
}
