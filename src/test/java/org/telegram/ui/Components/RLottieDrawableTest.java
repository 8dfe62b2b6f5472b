/*
 * Builds an RLottieDrawable from inline Lottie JSON with one shape layer, 60 frames at 30 fps,
 * that is 2 seconds, on a 100x100 canvas. It is rendered at 220x220 with auto-repeat set before
 * starting. The test expects the animation to be running and the intrinsic width to be the
 * requested 220, not the JSON's 100.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RLottieDrawableTest {
    @Test
    public void aStickerAnimationPlaysAndRepeats() {
        // One layer draws a 40x40 rectangle centred at 50,50 and fills it with opaque red, given
        // as RGBA 1,0,0,1.
        String json = "{\"v\":\"5.5.2\",\"fr\":30,\"ip\":0,\"op\":60,\"w\":100,\"h\":100,\"layers\":[{\"ty\":4,\"ind\":1,\"ip\":0,\"op\":60,\"st\":0,\"ks\":{},"
                + "\"shapes\":[{\"ty\":\"rc\",\"p\":{\"a\":0,\"k\":[50,50]},\"s\":{\"a\":0,\"k\":[40,40]},\"r\":{\"a\":0,\"k\":0}},{\"ty\":\"fl\",\"c\":{\"a\":0,\"k\":[1,0,0,1]},\"o\":{\"a\":0,\"k\":100}}]}]}";
        RLottieDrawable drawable = new RLottieDrawable(new File("sticker.tgs"), json, 220, 220, null, false, null, 0);
        drawable.setAutoRepeat(1);
        drawable.start();
        assertTrue(drawable.isRunning());
        assertEquals(220, drawable.getIntrinsicWidth());
    }
}
