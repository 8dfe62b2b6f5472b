/*
 * Robolectric tests of the ActionBarLayout fragment stack on a 360x640dp xhdpi screen. Each test
 * signs in, launches, and pushes Screen fragments that record when they are created and destroyed.
 * The tests cover presenting, back, present-with-replace and the edge swipe-back gesture. They
 * treat the layout's last child as the top screen's view.
 */
package org.telegram.ui.ActionBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.start.AppStart;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FragmentStackTest {

    /**
     * Test fragment whose view is a TextView showing its name; the screen named "first" presents
     * "first+" when clicked, and canBeginSlide returns slideAllowed.
     */
    static class Screen extends BaseFragment {
        final String name;
        boolean created;
        boolean destroyed;
        boolean slideAllowed = true;

        Screen(String name) {
            this.name = name;
        }

        @Override
        public boolean onFragmentCreate() {
            created = true;
            return super.onFragmentCreate();
        }

        @Override
        public View createView(Context context) {
            // Keeps the action bar out of the fragment's container; the tests compare the layout's
            // last child with this TextView directly.
            actionBar.setAddToContainer(false);
            TextView view = new TextView(context);
            view.setText(name);
            if (name.equals("first")) {
                view.setOnClickListener(v -> presentFragment(new Screen(name + "+")));
            }
            fragmentView = view;
            return fragmentView;
        }

        @Override
        public boolean canBeginSlide() {
            return slideAllowed;
        }

        @Override
        public void onFragmentDestroy() {
            destroyed = true;
            super.onFragmentDestroy();
        }
    }

    private LaunchActivity activity;
    private ActionBarLayout layout;

    @Before
    public void start() throws Exception {
        // A fixed phone different from the one AlertDialogTest uses.
        AppStart.signIn(org.telegram.messenger.UserConfig.selectedAccount, "13700000001", "Ann");
        activity = AppStart.launch().<LaunchActivity>startNext().get();
        layout = AppStart.layout(activity);
    }

    private View shownView() {
        // The last child is taken to be the view of the fragment on top.
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    @Test
    public void presentFragmentShowsTheViewItsCreateViewReturns() {
        Screen first = new Screen("first");
        assertTrue(layout.presentFragment(first, false));
        assertTrue(first.created);
        assertSame(first, layout.getLastFragment());
        assertSame(first.getFragmentView(), shownView());
        assertSame(activity, first.getParentActivity());
        assertFalse(first.isPaused());

        // The click makes first present a new "first+" screen, which becomes the top fragment.
        first.getFragmentView().performClick();
        Screen second = (Screen) layout.getLastFragment();
        assertEquals("first+", second.name);
        assertEquals("first+", ((TextView) shownView()).getText().toString());
        // The covered screen is paused while the new one is active.
        assertTrue(first.isPaused());
        assertFalse(second.isPaused());
    }

    @Test
    public void backPopsTheTopFragmentAndDestroysIt() {
        Screen first = new Screen("first");
        layout.presentFragment(first, false);
        first.getFragmentView().performClick();
        Screen second = (Screen) layout.getLastFragment();

        // Back goes through the activity, which pops the top fragment.
        activity.onBackPressed();
        assertTrue(second.destroyed);
        assertTrue(second.isFinishing());
        assertSame(first, layout.getLastFragment());
        assertSame(first.getFragmentView(), shownView());
        assertFalse(first.isPaused());

        // Finishing the remaining screen destroys it and takes it off the stack.
        first.finishFragment();
        assertTrue(first.destroyed);
        assertFalse(layout.getFragmentStack().contains(first));
    }

    @Test
    public void presentingWithRemoveLastReplacesTheCurrentScreen() {
        Screen first = new Screen("first");
        layout.presentFragment(first, false);
        Screen second = new Screen("second");
        // Passing true removes the presenting fragment, so second replaces first instead of
        // stacking on it.
        first.presentFragment(second, true);
        assertTrue(first.destroyed);
        assertSame(second, layout.getLastFragment());
        assertFalse(layout.getFragmentStack().contains(first));
    }

    /**
     * Sends a down event, ten evenly spaced moves 10 ms apart, and an up at 120 ms, all at y =
     * 300dp, then idles so any closing animation finishes; for example, from 5dp to 300dp the
     * fifth move is at 5 + 295 * 5 / 10 = 152.5dp.
     */
    private void swipe(float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        float y = AndroidUtilities.dp(300);
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int a = 1; a <= 10; a++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + a * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * a / 10, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, toX, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipeFromTheLeftEdgeClosesTheScreenUnlessItRefusesToSlide() {
        Screen first = new Screen("first");
        layout.presentFragment(first, false);
        Screen second = new Screen("second");
        first.presentFragment(second);
        // Gives the layout a real 360x600dp size so the swipe distances have a width to be
        // measured against.
        layout.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(360), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(600), View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, AndroidUtilities.dp(360), AndroidUtilities.dp(600));

        second.slideAllowed = false;
        // An edge swipe on a screen that refuses to slide leaves it on top and does not move its
        // view.
        swipe(AndroidUtilities.dp(5), AndroidUtilities.dp(300));
        assertSame(second, layout.getLastFragment());
        assertEquals(0f, second.getFragmentView().getTranslationX(), 0f);

        // A swipe starting 100dp in from the edge does not close the screen either.
        swipe(AndroidUtilities.dp(100), AndroidUtilities.dp(340));
        assertSame(second, layout.getLastFragment());

        second.slideAllowed = true;
        // Once sliding is allowed, the same edge swipe destroys the screen, returns to first and
        // detaches second from the layout.
        swipe(AndroidUtilities.dp(5), AndroidUtilities.dp(300));
        assertTrue(second.destroyed);
        assertSame(first, layout.getLastFragment());
        assertNull(second.getParentLayout());
    }
}
