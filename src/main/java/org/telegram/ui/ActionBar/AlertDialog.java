/*
 * Builds a dialog from a Builder's settings and creates all its views once, in the constructor: a
 * rounded card with an optional bold title, a scrolling body with the message, tappable list items
 * and a custom view, and a right-aligned row of negative and positive buttons. Item taps call the
 * item listener and always dismiss the dialog. Button taps call their own listener and dismiss
 * only while dismissDialogByButtons is true. getButton finds a button by its DialogInterface
 * constant.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class AlertDialog extends Dialog {

    public interface OnButtonClickListener {
        void onClick(DialogInterface dialog, int which);
    }

    private final LinearLayout buttonsLayout;
    /**
     * Read at click time, so it can be changed after the dialog is created or shown.
     */
    private boolean dismissDialogByButtons = true;

    protected AlertDialog(Builder builder) {
        super(builder.context);
        Context context = builder.context;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_dialogBackground)));
        content.setPadding(0, AndroidUtilities.dp(20), 0, AndroidUtilities.dp(8));

        // A null or empty title or message is skipped, so it takes no space.
        if (!TextUtils.isEmpty(builder.title)) {
            TextView titleView = text(context, builder.title, 20, Theme.getColor(Theme.key_dialogTextBlack));
            titleView.setTypeface(AndroidUtilities.bold());
            content.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 0, 24, 12));
        }
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(builder.message)) {
            body.addView(text(context, builder.message, 16, Theme.getColor(Theme.key_dialogTextBlack)), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 0, 24, 8));
        }
        if (builder.items != null) {
            for (int a = 0; a < builder.items.length; a++) {
                // A copy of the index made on each pass, because the lambda cannot capture the
                // changing loop variable.
                int which = a;
                TextView item = text(context, builder.items[a], 16, Theme.getColor(Theme.key_dialogTextBlack));
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
                item.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)));
                item.setOnClickListener(v -> {
                    // The listener is read from the builder at tap time, so setItems called on the
                    // Builder after create changes which listener runs.
                    if (builder.itemsListener != null) {
                        builder.itemsListener.onClick(this, which);
                    }
                    // Items dismiss the dialog regardless of dismissDialogByButtons.
                    dismiss();
                });
                body.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
            }
        }
        if (builder.customView != null) {
            // A view can have only one parent, so it is detached first; otherwise addView would
            // throw.
            if (builder.customView.getParent() != null) {
                ((ViewGroup) builder.customView.getParent()).removeView(builder.customView);
            }
            // A positive height is in dp, so 200 becomes dp(200) pixels; zero or less, which
            // setView(view) passes, wraps the content.
            int height = builder.customViewHeight > 0 ? AndroidUtilities.dp(builder.customViewHeight) : LayoutHelper.WRAP_CONTENT;
            body.addView(builder.customView, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, height));
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(body);
        // A zero height with weight 1 lets the scroll view take the height the card leaves after
        // the title and button row.
        content.addView(scrollView, new LinearLayout.LayoutParams(LayoutHelper.MATCH_PARENT, 0, 1f));

        buttonsLayout = new LinearLayout(context);
        buttonsLayout.setGravity(Gravity.RIGHT);
        buttonsLayout.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), 0);
        // The negative button is added first, so in the right-aligned row it sits to the left of
        // the positive one.
        addButton(builder.negativeText, builder.negativeListener, BUTTON_NEGATIVE);
        addButton(builder.positiveText, builder.positiveListener, BUTTON_POSITIVE);
        // The row is attached only when at least one button text was given.
        if (buttonsLayout.getChildCount() > 0) {
            content.addView(buttonsLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        FrameLayout container = new FrameLayout(context);
        container.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 24, 24, 24, 24));
        // Must run before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the card's rounded corners and 24dp margins
            // show with no frame behind them.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static TextView text(Context context, CharSequence value, int size, int color) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(color);
        return textView;
    }

    private void addButton(CharSequence text, OnButtonClickListener listener, int which) {
        // A null text adds no button, so getButton returns null for that constant.
        if (text == null) {
            return;
        }
        TextView button = text(getContext(), text, 14, Theme.getColor(Theme.key_chat_messageLinkIn));
        button.setTypeface(AndroidUtilities.bold());
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(AndroidUtilities.dp(64));
        button.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        button.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)));
        // The boxed constant is the tag that findViewWithTag in getButton matches by equals.
        button.setTag(which);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
            if (dismissDialogByButtons) {
                dismiss();
            }
        });
        buttonsLayout.addView(button, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36));
    }

    public View getButton(int which) {
        return buttonsLayout.findViewWithTag(which);
    }

    public void setDismissDialogByButtons(boolean value) {
        dismissDialogByButtons = value;
    }

    /**
     * Collects settings through chainable setters; nothing is checked, and a setter called twice
     * keeps only its last value.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence[] items;
        private OnButtonClickListener itemsListener;
        private View customView;
        private int customViewHeight;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private OnButtonClickListener positiveListener;
        private OnButtonClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence value) {
            title = value;
            return this;
        }

        public Builder setMessage(CharSequence value) {
            message = value;
            return this;
        }

        public Builder setItems(CharSequence[] values, OnButtonClickListener listener) {
            items = values;
            itemsListener = listener;
            return this;
        }

        public Builder setView(View view) {
            return setView(view, 0);
        }

        public Builder setView(View view, int heightDp) {
            customView = view;
            customViewHeight = heightDp;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnButtonClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, OnButtonClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Title, message, items, custom view and buttons become views here, so changing them on
         * the Builder afterwards does not alter this dialog.
         */
        public AlertDialog create() {
            return new AlertDialog(this);
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
