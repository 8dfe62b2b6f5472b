/*
 * Draws a placeholder avatar: a filled circle whose colour is picked from a fixed palette by an
 * id, with uppercase initials centred on it. Every setInfo overload that changes anything goes
 * through setColorAndInitials. That method sets the colour, rebuilds the initials and invalidates,
 * and draw renders purely from that state.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

public class AvatarDrawable extends Drawable {
    /**
     * Indexed by the id modulo its length, so a given id always maps to the same colour.
     */
    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String initials = "";

    public AvatarDrawable() {
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(AndroidUtilities.bold());
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The default size is converted from dp, while setTextSize later takes raw pixels.
        textPaint.setTextSize(AndroidUtilities.dp(18));
        backgroundPaint.setColor(COLORS[0]);
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        invalidateSelf();
    }

    public void setInfo(int account, TLObject object) {
        // Users take their colour from UserObject.getColorId and chats from their id; any other
        // object, including null, leaves the drawable unchanged.
        if (object instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) object;
            setColorAndInitials(UserObject.getColorId(user), user.first_name, user.last_name);
        } else if (object instanceof TLRPC.Chat) {
            setInfo((TLRPC.Chat) object);
        }
    }

    public void setInfo(TLRPC.Chat chat) {
        if (chat != null) {
            setColorAndInitials(chat.id, chat.title, null);
        }
    }

    public void setInfo(long id, String firstName, String lastName) {
        setColorAndInitials(id, firstName, lastName);
    }

    private void setColorAndInitials(long colorId, String firstName, String lastName) {
        // abs is applied after the modulo, so negative ids still give an index from 0 to 6: -9 % 7
        // is -2, which gives index 2.
        backgroundPaint.setColor(COLORS[(int) Math.abs(colorId % COLORS.length)]);
        StringBuilder builder = new StringBuilder();
        appendInitial(builder, firstName);
        appendInitial(builder, lastName);
        // With no last name, a multi-word first name gets a second initial from its last word, so
        // "blue sky" gives "BS". A first initial outside the basic plane already takes two chars,
        // so this step is skipped for it.
        if (builder.length() < 2 && TextUtils.isEmpty(lastName) && firstName != null) {
            int space = firstName.trim().lastIndexOf(' ');
            if (space > 0) {
                appendInitial(builder, firstName.trim().substring(space + 1));
            }
        }
        // Uppercasing uses the default locale.
        initials = builder.toString().toUpperCase();
        invalidateSelf();
    }

    private static void appendInitial(StringBuilder builder, String name) {
        if (name != null) {
            name = name.trim();
            if (name.length() > 0) {
                // Appends a whole code point so that an initial outside the basic plane is never
                // split into a lone surrogate.
                builder.appendCodePoint(name.codePointAt(0));
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), size / 2, backgroundPaint);
        if (initials.length() > 0) {
            textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
            // drawText positions text by its baseline, so the baseline is shifted by the glyphs'
            // measured centre to centre them vertically.
            canvas.drawText(initials, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle is filtered; the initials keep their own colour.
        backgroundPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
