/*
 * Checks that fixed text sizes ignore the user's font scale. It also checks how GatPsdText widens
 * a design box that is too narrow and where the widened box is placed around its anchor.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.AndroidUtilities;

@RunWith(RobolectricTestRunner.class)
public class GatPsdTextTest {

    @Test
    public void textKeepsItsDesignSizeAndABoxTooSmallGrowsAroundItsAnchor() {
        // With font scale 2, 15 sp is 30 dp. The fixed size must still be exactly 15 dp.
        RuntimeEnvironment.setFontScale(2f);
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        GatPsdText.setFixedTextSize(view, 15);
        float dp = view.getResources().getDisplayMetrics().density;
        assertEquals(15 * dp, view.getTextSize(), 0.01f);
        assertTrue(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, view.getResources().getDisplayMetrics()) > 20 * dp);

        view.setText("WWWWWWWWWWWWWWWWWWWW");
        // A 30-wide box cannot fit the text, so the returned width must be over 30 and at least
        // three times the measured text width in dp. A 900-wide box already fits and comes back
        // unchanged.
        float fitted = GatPsdText.fitSourceWidth(view, 30, 1f);
        float needed = view.getPaint().measureText("WWWWWWWWWWWWWWWWWWWW") / AndroidUtilities.density * 3f;
        assertTrue(fitted >= needed && fitted > 30);
        assertEquals(900f, GatPsdText.fitSourceWidth(view, 900f, 1f), 0f);

        // With x = 100 and the width going from 30 to 90, a left anchor keeps x at 100. Center
        // moves it by half the 60 growth, to 70. Right moves it by the full 60, to 40. When the
        // width shrinks from 90 to 30, x stays at 100.
        assertEquals(100f, GatPsdText.fitSourceX(Gravity.LEFT, 100, 30, 90), 0f);
        assertEquals(70f, GatPsdText.fitSourceX(Gravity.CENTER, 100, 30, 90), 0f);
        assertEquals(40f, GatPsdText.fitSourceX(Gravity.RIGHT | Gravity.CENTER_VERTICAL, 100, 30, 90), 0f);
        assertEquals(100f, GatPsdText.fitSourceX(Gravity.RIGHT, 100, 90, 30), 0f);
    }
}
