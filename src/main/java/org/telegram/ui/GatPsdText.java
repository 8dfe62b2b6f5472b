package org.telegram.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

/** Text sizes and boxes for layouts measured on the design file (1125 px wide, three source px a dp). */
final class GatPsdText {

    private static final float SOURCE_PER_DP = 3f;

    private GatPsdText() {
    }

    // The size stays as drawn in the design: the system font scale is not applied.
    static void setFixedTextSize(TextView view, float sizeDp) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }

    // The box width in source px, widened when the text would not fit into it.
    static float fitSourceWidth(TextView view, float sourceWidth, float scale) {
        CharSequence text = view.getText();
        if (text == null || text.length() == 0 || scale <= 0f) {
            return sourceWidth;
        }
        float textWidth = view.getPaint().measureText(text, 0, text.length()) + view.getPaddingLeft() + view.getPaddingRight();
        float needed = (float) Math.ceil(textWidth / AndroidUtilities.density / scale * SOURCE_PER_DP);
        return Math.max(sourceWidth, needed);
    }

    // Keeps a widened box anchored the way its text is: left edge, centre or right edge.
    static float fitSourceX(int gravity, float sourceX, float sourceWidth, float fittedWidth) {
        float extra = fittedWidth - sourceWidth;
        if (extra <= 0f) {
            return sourceX;
        }
        int horizontal = Gravity.getAbsoluteGravity(gravity, 0) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            return sourceX - extra / 2f;
        }
        if (horizontal == Gravity.RIGHT) {
            return sourceX - extra;
        }
        return sourceX;
    }
}
