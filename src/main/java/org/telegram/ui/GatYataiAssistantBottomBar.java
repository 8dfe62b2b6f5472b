/*
 * Builds an absolutely positioned assistant bottom bar, plus the games popup and hint menu
 * overlays, from artwork and text laid out in reference-canvas units. Each piece is scaled by
 * gameScale times AndroidUtilities.density divided by 3. With density 3 and gameScale 1 the factor
 * is 1, so the 1125-wide separator becomes 1125 px. Callers pass parallel arrays of labels, flags
 * and actions, indexed by the same position, so each array must be at least as long as labels. The
 * helpers label, slice, place and placeFromBottom each create one child and add it to the given
 * parent at once, so views stack in call order.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import apkmanager.stringen.decode.StringDecoder;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;

final class GatYataiAssistantBottomBar extends FrameLayout {
    /**
     * Uses a default button profile taken from a decoded constant and forwards everything else
     * unchanged.
     */
    GatYataiAssistantBottomBar(Context context, float gameScale, String[] labels, boolean[] selected, boolean[] hasMenu, Runnable[] actions) {
        this(context, gameScale, labels, selected, hasMenu, actions, StringDecoder._se_v1("").intern());
    }

    /**
     * Button 0 is drawn as the wider game button and the rest as regular buttons, each choosing
     * selected or gray artwork from selected[i].
     */
    GatYataiAssistantBottomBar(Context context, float gameScale, String[] labels, boolean[] selected, boolean[] hasMenu, Runnable[] actions, String buttonProfile) {
        super(context);
        setBackgroundColor(0xffe7f4ff);
        View separator = new View(context);
        separator.setBackgroundColor(0xff666666);
        place(this, separator, gameScale, 0, 0, 1125, 2);
        // The index pattern reads each button's x from coords[i] and its y from coords[i + 3], so
        // the x values come first and the y values three slots later.
        int[] coords = buttonCoordinates(buttonProfile);
        for (int i = 0; i < labels.length; i++) {
            boolean game = i == 0;
            // The 12 extra units widen the artwork slot: 307 + 12 = 319 for the game button and
            // 244 + 12 = 256 for the others.
            int buttonWidth = (game ? 307 : 244) + 12;
            int buttonResource = game
                    ? (selected[i] ? R.drawable.im_yatai_psd_game_selected : R.drawable.im_yatai_game_gray_202609)
                    : (selected[i] ? R.drawable.im_yatai_psd_button_selected : R.drawable.im_yatai_button_gray_202609);
            FrameLayout button = new FrameLayout(context);
            // Subtracting 2207 turns a canvas y into a y relative to this bar's own top.
            place(this, button, gameScale, coords[i], coords[i + 3] - 2207, buttonWidth, 116);
            // Tags tell apart the game button, the button at index 1 and any later button.
            button.setTag(game
                ? StringDecoder._se_v1("").intern()
                : i == 1
                    ? StringDecoder._se_v1("").intern()
                    : StringDecoder._se_v1("").intern());
            slice(button, gameScale, buttonResource, 0, 0, buttonWidth, 116);
            // Buttons with a menu arrow get a narrower label box, 182 instead of 224, to leave
            // room for the arrow at x 196 to 200.
            float labelLeft = game ? 23f : hasMenu[i] ? 15f : 10f;
            float labelWidth = game ? 228f : hasMenu[i] ? 182f : 224f;
            int labelGravity = Gravity.CENTER;
            label(button, gameScale, labels[i], labelLeft, 10f, labelWidth, 80f, 46f, selected[i] ? 0xffffffff : 0xff000a85, labelGravity);
            if (hasMenu[i]) {
                int arrowResource = selected[i] ? R.drawable.im_yatai_psd_arrow_up : R.drawable.im_yatai_psd_arrow;
                float arrowLeft = game ? selected[i] ? 252f : 256f : selected[i] ? 196f : 200f;
                float arrowTop = game ? selected[i] ? 34f : 30f : selected[i] ? 36f : 32f;
                // The up arrow used when selected is 42 wide by 34 high, and the down arrow is 34
                // by 42, so the two swap proportions.
                float arrowWidth = selected[i] ? 42f : 34f;
                float arrowHeight = selected[i] ? 34f : 42f;
                slice(button, gameScale, arrowResource, arrowLeft, arrowTop, arrowWidth, arrowHeight);
            }
            button.setSelected(selected[i]);
            button.setContentDescription(labels[i]);
            // Copying actions[i] into a local gives the lambda an effectively final value. A null
            // entry only fails when the button is clicked.
            Runnable action = actions[i];
            button.setOnClickListener(v -> action.run());
        }
    }

    static void addGamesPopup(FrameLayout parent, float gameScale, String[] labels, Runnable[] actions) {
        FrameLayout popup = new FrameLayout(parent.getContext());
        popup.setClickable(true);
        popup.setTag(StringDecoder._se_v1("").intern());
        // Anchored to the parent's bottom, so the popup's bottom margin is 2436 - 1585 - 597 = 254
        // canvas units.
        placeFromBottom(parent, popup, gameScale, 57, 1585, 318, 597);
        slice(popup, gameScale, R.drawable.im_yatai_psd_games_panel, 0, 0, 318, 597);

        // Fixed top offsets for at most six rows. Labels beyond the sixth are ignored.
        int[] popupRows = new int[]{27, 119, 210, 302, 394, 485};
        for (int i = 0; i < labels.length && i < popupRows.length; i++) {
            FrameLayout row = new FrameLayout(parent.getContext());
            place(popup, row, gameScale, 15, popupRows[i], 285, 73);
            slice(row, gameScale, R.drawable.im_yatai_psd_games_row, 0, 0, 285, 73);
            label(row, gameScale, labels[i], 9, 4, 255, 56, 34f, 0xff000a85, Gravity.CENTER_VERTICAL | Gravity.LEFT);
            row.setTag(StringDecoder._se_v1("").intern() + i);
            row.setContentDescription(labels[i]);
            Runnable action = actions[i];
            row.setOnClickListener(v -> action.run());
        }
        // Adds the pointer image at x 161 below the popup.
        bottomPointer(parent, gameScale, 161);
    }

    /**
     * With yataiRoleProfile the menu is pinned from the top at y 352 and has no pointer. Otherwise
     * it is pinned from the bottom, with a bottom margin of 2436 - 1932 - 242 = 262, and a pointer
     * at x 891.
     */
    static void addMenu(FrameLayout parent, float gameScale, boolean yataiRoleProfile, String[] labels, Runnable[] actions) {
        FrameLayout menu = new FrameLayout(parent.getContext());
        menu.setClickable(true);
        menu.setTag(yataiRoleProfile
            ? StringDecoder._se_v1("").intern()
            : StringDecoder._se_v1("").intern());
        if (yataiRoleProfile) {
            place(parent, menu, gameScale, 792, 352, 255, 242);
        } else {
            placeFromBottom(parent, menu, gameScale, 792, 1932, 255, 242);
        }
        slice(menu, gameScale, R.drawable.im_yatai_psd_hint_panel, 0, 0, 255, 242);
        for (int i = 0; i < labels.length; i++) {
            FrameLayout row = new FrameLayout(parent.getContext());
            // Rows step down 99 units from y 20, so row 0 sits at 20 and row 1 at 119.
            place(menu, row, gameScale, 12, i * 99 + 20, 229, 87);
            slice(row, gameScale, R.drawable.im_yatai_psd_hint_row, 0, 0, 229, 87);
            label(row, gameScale, labels[i], 8, 5, 201, 67, 42f, 0xff000a85, Gravity.CENTER);
            row.setContentDescription(labels[i]);
            Runnable action = actions[i];
            row.setOnClickListener(v -> action.run());
        }
        if (!yataiRoleProfile) {
            bottomPointer(parent, gameScale, 891);
        }
    }

    /**
     * Anchors the pointer to the bottom with a margin of 2436 - 2168 - 48 = 220 canvas units.
     */
    private static void bottomPointer(FrameLayout parent, float gameScale, float centerX) {
        ImageView pointer = new ImageView(parent.getContext());
        pointer.setImageResource(R.drawable.im_yatai_psd_pointer);
        pointer.setScaleType(ImageView.ScaleType.FIT_XY);
        placeFromBottom(parent, pointer, gameScale, centerX, 2168, 55, 48);
    }

    /**
     * Compares the profile against a series of decoded constants and returns the coordinate array
     * of the first match, falling back to the final array.
     */
    private static int[] buttonCoordinates(String buttonProfile) {
        if (buttonProfile.equals(StringDecoder._se_v1("").intern())) {
            return new int[]{};
        } else if (buttonProfile.equals(StringDecoder._se_v1("").intern())) {
            return new int[]{};
        } else if (buttonProfile.equals(StringDecoder._se_v1("").intern())) {
            return new int[]{};
        } else if (buttonProfile.equals(StringDecoder._se_v1("").intern())) {
            return new int[]{};
        } else if (buttonProfile.equals(StringDecoder._se_v1("").intern())) {
            return new int[]{};
        } else if (buttonProfile.equals(StringDecoder._se_v1("").intern())) {
            return new int[]{};
        }
        return new int[]{};
    }

    private static void label(FrameLayout parent, float gameScale, String text, float x, float y, float width, float height, float size, int color, int gravity) {
        TextView label = new TextView(parent.getContext());
        label.setText(text);
        label.setTextColor(color);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setGravity(gravity);
        // Uses the same factor as place, so text size and box size scale together.
        float baseScale = AndroidUtilities.density * gameScale / 3f;
        float textSize = size * baseScale;
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Shrinks the text to fit one line. If 46-unit text measures 300 px against a 228 px box
        // at scale 1, the size becomes 46 * 228 / 300 ≈ 34.96 px.
        float textWidth = label.getPaint().measureText(text);
        float maxWidth = width * baseScale;
        if (textWidth > maxWidth) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * maxWidth / textWidth);
        }
        place(parent, label, gameScale, x, y, width, height);
    }

    /**
     * Sizes and margins are rounded separately, so adjacent pieces may be off by a pixel.
     */
    private static void place(FrameLayout parent, View child, float gameScale, float x, float y, float width, float height) {
        float scale = gameScale * AndroidUtilities.density / 3f;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width * scale), Math.round(height * scale));
        params.leftMargin = Math.round(x * scale);
        params.topMargin = Math.round(y * scale);
        parent.addView(child, params);
    }

    /**
     * Used for overlays that must stay anchored to the parent's bottom edge whatever the parent's
     * height.
     */
    private static void placeFromBottom(FrameLayout parent, View child, float gameScale, float x, float topY, float width, float height) {
        float scale = gameScale * AndroidUtilities.density / 3f;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width * scale), Math.round(height * scale), Gravity.BOTTOM | Gravity.LEFT);
        params.leftMargin = Math.round(x * scale);
        // Top coordinate on the 2436-high reference canvas turned into a bottom margin
        float bottomY = 2436f - topY - height;
        params.bottomMargin = Math.round(bottomY * scale);
        parent.addView(child, params);
    }

    /**
     * FIT_XY stretches the drawable to exactly the given box, ignoring its aspect ratio.
     */
    private static void slice(FrameLayout parent, float gameScale, int resource, float x, float y, float width, float height) {
        ImageView image = new ImageView(parent.getContext());
        image.setImageResource(resource);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        place(parent, image, gameScale, x, y, width, height);
    }
}
