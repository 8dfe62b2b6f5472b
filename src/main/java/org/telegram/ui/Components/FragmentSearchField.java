/*
 * Builds a search bar: a coloured strip 36 tall, centred vertically in this layout, holding a
 * search icon at the left and a single-line EditText beside it. All colours come from Theme
 * through the supplied resources provider. The EditText is public, so callers attach hints,
 * listeners and text handling themselves.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.ui.ActionBar.Theme;

public class FragmentSearchField extends FrameLayout {
    public final EditText editText;
    private final FrameLayout field;
    private final Theme.ResourcesProvider resourcesProvider;

    public FragmentSearchField(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        field = new FrameLayout(context);
        // The strip uses the emoji panel background colour; setFlatBackground colours the outer
        // layout, not the strip.
        field.setBackgroundColor(Theme.getColor(Theme.key_chat_emojiPanelBackground, resourcesProvider));
        addView(field, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 36, Gravity.CENTER_VERTICAL));

        ImageView icon = new ImageView(context);
        icon.setImageResource(android.R.drawable.ic_menu_search);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // SRC_IN tints the icon's visible pixels with the grey text colour while keeping its
        // shape.
        icon.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3, resourcesProvider), PorterDuff.Mode.SRC_IN);
        field.addView(icon, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.CENTER_VERTICAL, 10, 0, 0, 0));

        editText = new EditText(context);
        // Dropping the default background and padding lets the strip provide the look and keeps
        // the text aligned with the icon.
        editText.setBackground(null);
        editText.setPadding(0, 0, 0, 0);
        editText.setTextSize(16);
        editText.setSingleLine(true);
        // The keyboard shows a search action; reacting to it is left to an editor action listener
        // set by the caller.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        editText.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3, resourcesProvider));
        // A left margin of 38 leaves room for the icon (10 margin plus 20 width) and a gap of 8.
        field.addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 38, 0, 10, 0));
    }

    public void setFlatBackground() {
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
    }
}
