/*
 * Shows a centred white panel with a close icon and six digit cells over a background image.
 * Typing goes into an EditText laid invisibly over the cells. Every text change is mirrored into
 * the cells as masked digits, and the sixth digit closes the dialog. The submitted flag links the
 * two ways out, so a completed entry never also reports a cancel.
 */
package org.telegram.ui.Components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;

// Asks for the 6-digit payment password; the full password goes to onPassword, closing without one runs onCancel.
public class GatPaymentPasswordDialog extends Dialog {
    private static final int LENGTH = 6;

    /**
     * Called at most once per dialog, and only with exactly six digits.
     */
    private final Utilities.Callback<String> onPassword;
    private final EditText input;
    private final TextView[] dots = new TextView[LENGTH];
    /**
     * Set once a full entry is delivered; after that, more input cannot submit again and the
     * cancel listener skips onCancel.
     */
    private boolean submitted;

    public GatPaymentPasswordDialog(Context context, Utilities.Callback<String> onPassword, Runnable onCancel) {
        super(context, R.style.TransparentDialog);
        this.onPassword = onPassword;
        // Only cancellation reaches this listener: the close icon's cancel(), the back key, or a
        // touch outside if that is enabled. The dismiss after a successful entry does not reach
        // it.
        setOnCancelListener(dialog -> {
            if (!submitted && onCancel != null) {
                onCancel.run();
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(AndroidUtilities.dp(12));
        panel.setBackground(background);
        panel.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(20));

        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.im_mall_dialog_close);
        // Uses cancel rather than dismiss so that the cancel listener runs.
        close.setOnClickListener(v -> cancel());
        panel.addView(close, LayoutHelper.createLinear(28, 28, Gravity.RIGHT));

        FrameLayout boxes = new FrameLayout(context);
        ImageView boxesImage = new ImageView(context);
        boxesImage.setImageResource(R.drawable.im_mine_s5_006);
        boxesImage.setScaleType(ImageView.ScaleType.FIT_XY);
        boxes.addView(boxesImage, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        LinearLayout dotRow = new LinearLayout(context);
        for (int i = 0; i < LENGTH; i++) {
            dots[i] = new TextView(context);
            dots[i].setGravity(Gravity.CENTER);
            dots[i].setTextSize(24);
            dots[i].setTextColor(Color.BLACK);
            // Masks each cell's single digit like a password field.
            dots[i].setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Zero width with weight 1 splits the row into six equal cells.
            dotRow.addView(dots[i], LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f));
        }
        boxes.addView(dotRow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter caps the text at six, so afterTextChanged never sees more than six
        // digits.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        input.setCursorVisible(false);
        input.setBackground(null);
        // Transparent text and no cursor make the real field invisible over the cells, where it
        // only collects the keystrokes.
        input.setTextColor(Color.TRANSPARENT);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onInput(s.toString());
            }
        });
        boxes.addView(input, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // Tapping the box area opens the keyboard for the hidden field.
        boxes.setOnClickListener(v -> AndroidUtilities.showKeyboard(input));
        panel.addView(boxes, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 16, 0, 0));

        FrameLayout root = new FrameLayout(context);
        // The panel is 320 wide and centred in a root that onCreate stretches to fill the screen.
        root.addView(panel, LayoutHelper.createFrame(320, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Asks for the keyboard as soon as the window shows, with focus then placed on the
            // hidden field.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        input.requestFocus();
    }

    private void onInput(String digits) {
        for (int i = 0; i < LENGTH; i++) {
            // After "123", cells 0 to 2 show one digit each and cells 3 to 5 are cleared; deleting
            // a digit clears its cell again.
            dots[i].setText(i < digits.length() ? digits.substring(i, i + 1) : "");
        }
        // dismiss comes before the callback, so the dialog is already closing when onPassword
        // runs.
        if (digits.length() == LENGTH && !submitted) {
            submitted = true;
            dismiss();
            onPassword.run(digits);
        }
    }
}
