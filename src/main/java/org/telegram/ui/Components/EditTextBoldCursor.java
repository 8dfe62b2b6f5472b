/*
 * An EditText whose cursor can be recoloured as a solid bar 2 dp wide. Before Android 10 the call
 * does nothing, because setTextCursorDrawable does not exist there.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

import org.telegram.messenger.AndroidUtilities;

public class EditTextBoldCursor extends EditText {

    public EditTextBoldCursor(Context context) {
        super(context);
    }

    public void setCursorColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(AndroidUtilities.dp(2), 0);
            setTextCursorDrawable(cursor);
        }
    }
}
