/*
 * Builds ChatMessageCells for a short incoming and a long outgoing text message at 720 px width
 * and checks that the long text wraps into a taller cell. It draws the short cell onto a black
 * bitmap to check that the bubble sits at the left rather than the right edge. It then attaches
 * the cell, holds a touch down past the long-press timeout, and expects the delegate to count
 * exactly one long press.
 */
package org.telegram.ui.Cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatMessageCellTest {

    /**
     * Builds a message with id 1, the given direction and the current time, binds it, then
     * measures and lays the cell out. The cell it returns has a size but is not attached to any
     * window.
     */
    private static ChatMessageCell layOut(String text, boolean out, ChatMessageCell.ChatMessageCellDelegate delegate) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = 1;
        message.out = out;
        message.message = text;
        // The date is Unix seconds truncated to int.
        message.date = (int) (System.currentTimeMillis() / 1000);
        ChatMessageCell cell = new ChatMessageCell(RuntimeEnvironment.getApplication(), 0);
        cell.setDelegate(delegate);
        cell.setMessageObject(new MessageObject(0, message, true, false), null, false, false, false, false);
        // The width is exact, 720 px, which is 360dp at xhdpi's 2x density from the Config
        // qualifiers. The height is UNSPECIFIED, so the cell picks its own height from the text.
        cell.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        cell.layout(0, 0, 720, cell.getMeasuredHeight());
        return cell;
    }

    @Test
    public void laysOutATextMessageInABubbleOnItsSideAndReportsALongPress() {
        // A one-element array lets the anonymous delegate bump a count that the test can read
        // afterwards.
        int[] longPresses = {0};
        ChatMessageCell.ChatMessageCellDelegate delegate = new ChatMessageCell.ChatMessageCellDelegate() {
            @Override
            public boolean canPerformActions() {
                return true;
            }

            @Override
            public void didLongPress(ChatMessageCell cell, float x, float y) {
                longPresses[0]++;
            }
        };
        ChatMessageCell shortCell = layOut("hi", false, delegate);
        ChatMessageCell longCell = layOut("a longer message that has to wrap over several lines of the bubble because it is wide", true, delegate);
        assertTrue(shortCell.getMeasuredHeight() > 0);
        assertTrue(longCell.getMeasuredHeight() > shortCell.getMeasuredHeight());

        // The bitmap is filled with black before drawing. Afterwards a non-black pixel at x=30 on
        // the middle row means the incoming bubble was drawn at the left. A black pixel at x=700
        // means nothing reached the right edge.
        Bitmap bitmap = Bitmap.createBitmap(720, shortCell.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        shortCell.draw(new Canvas(bitmap));
        int middle = shortCell.getMeasuredHeight() / 2;
        assertTrue(bitmap.getPixel(30, middle) != Color.BLACK);
        assertEquals(Color.BLACK, bitmap.getPixel(700, middle));

        // The cell is attached to an activity before the touch so that touch handling runs inside
        // a window.
        Robolectric.setupActivity(Activity.class).setContentView(shortCell);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the press is still held when the looper advances.
        shortCell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, middle, 0));
        // The main looper is advanced 50 ms past the long-press timeout, so the delayed long-press
        // work can run before the count is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        assertEquals(1, longPresses[0]);
    }
}
