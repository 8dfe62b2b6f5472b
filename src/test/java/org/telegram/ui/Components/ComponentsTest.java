/*
 * Exercises three widgets inside a bare activity, with no server involved. It checks that
 * RecyclerListView reports the tapped row's position and that NumberPicker steps by taps and wraps
 * at both ends. It also checks that GatChatMessageScrollView pins to the bottom and keeps the
 * bottom edge when its viewport shrinks. tap sends a DOWN and an UP 20 ms apart at one point, and
 * layout measures and places a view at an exact size.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void tappingARowOfTheListReportsItsPosition() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerListView listView = new RecyclerListView(activity);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                // Each row is exactly 100 px tall, which fixes which row a given y lands on.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerListView.Holder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        ArrayList<String> clicked = new ArrayList<>();
        listView.setOnItemClickListener((view, position) -> clicked.add(position + ":" + ((TextView) view).getText()));
        activity.setContentView(listView);
        layout(listView, 400, 600);

        // At y=250 the tap falls in the third row, which spans 200 to 300, so the listener should
        // record "2:row 2".
        tap(listView, 50, 250);
        assertEquals("2:row 2", String.join(",", clicked));
    }

    @Test
    public void numberPickerStepsByTapsAndWrapsAround() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(0);
        picker.setMaxValue(23);
        picker.setValue(23);
        // Values are shown with two digits, as in 00 to 23.
        picker.setFormatter(value -> String.format("%02d", value));
        new FrameLayout(activity).addView(picker);
        layout(picker, 200, 500);

        // A tap near the bottom edge, at y=480 of 500, should step forward. From the maximum 23
        // that wraps to the minimum 0.
        tap(picker, 100, 480);
        picker.finishScroll(true);
        assertEquals(0, picker.getValue());

        // A tap near the top, at y=20, should step back, and from 0 that wraps to 23.
        tap(picker, 100, 20);
        picker.finishScroll(true);
        assertEquals(23, picker.getValue());

        // The range 0..23 holds 24 values, and 30 is expected to wrap to 30 - 24 = 6.
        picker.setValue(30);
        assertEquals(6, picker.getValue());
    }

    @Test
    public void chatScrollViewPinsToTheBottomAndKeepsItWhenTheViewportShrinks() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GatChatMessageScrollView scrollView = new GatChatMessageScrollView(activity);
        View content = new View(activity);
        content.setMinimumHeight(2000);
        scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2000));

        // With 2000 px of content in an 800 px viewport, the bottom is at scrollY 2000 - 800 =
        // 1200.
        scrollView.pinToBottomOnNextLayout();
        layout(scrollView, 400, 800);
        assertEquals(1200, scrollView.getScrollY());

        scrollView.scrollTo(0, 1000);
        // At scrollY 1000 the bottom edge sits at 1000 + 800 = 1800. Keeping it there in a 500 px
        // viewport gives 1800 - 500 = 1300, which is below the new maximum of 1500, so the view
        // can still scroll down.
        layout(scrollView, 400, 500);
        scrollView.preserveBottomOnViewportChange();
        assertEquals(1300, scrollView.getScrollY());
        assertTrue(scrollView.canScrollVertically(1));
    }
}
