/*
 * Tests ImageReceiver loading local PNG files into a small custom view. The bitmap arrives
 * asynchronously, a later receiver of the same file is served from memory, a missing file keeps
 * the placeholder, and clearImage drops the bitmap. The helpers here write solid-color PNGs into
 * the app cache and poll a condition while idling the main looper; ImageLoaderTest reuses both.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageReceiverTest {

    /**
     * A minimal view that owns an ImageReceiver bound to itself; on each draw it stretches the
     * receiver over the whole view and then draws it.
     */
    static class AvatarView extends View {
        final ImageReceiver imageReceiver = new ImageReceiver(this);

        AvatarView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            imageReceiver.setImageCoords(0, 0, getWidth(), getHeight());
            imageReceiver.draw(canvas);
        }
    }

    /**
     * Default polling of 250 rounds of 20 ms, about 5 s at most.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 250);
    }

    /**
     * Checks the condition before each round, sleeps 20 ms so background loading can progress,
     * then runs pending main-looper tasks so results posted there are delivered. It returns
     * quietly when the rounds run out, so callers assert afterwards.
     */
    static void waitFor(BooleanSupplier condition, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Writes a width by height bitmap of one color as a PNG in the app cache and returns the file,
     * overwriting any earlier file of that name.
     */
    static File writePng(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Measures and lays out the view at exactly size by size, then draws it into a fresh bitmap of
     * that size so that pixels can be checked.
     */
    private static Bitmap render(AvatarView view, int size) {
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void showsALocalImageFileInItsView() throws Exception {
        File file = writePng("receiver.png", 80, 40, Color.RED);
        AvatarView view = new AvatarView(RuntimeEnvironment.getApplication());
        ArrayList<Boolean> sets = new ArrayList<>();
        // Records one boolean per delegate call, true only for a set, non-thumb image that did not
        // come from the memory cache.
        view.imageReceiver.setDelegate((imageReceiver, set, thumb, memCache) -> sets.add(set && !thumb && !memCache));
        view.imageReceiver.setRoundRadius(20);
        // The blue ColorDrawable is the placeholder drawn until the file has loaded.
        view.imageReceiver.setImage(file.getAbsolutePath(), null, new ColorDrawable(Color.BLUE));

        waitFor(() -> view.imageReceiver.getBitmap() != null);

        assertEquals(1, sets.size());
        assertTrue(sets.get(0));
        assertEquals(80, view.imageReceiver.getBitmapWidth());
        assertEquals(40, view.imageReceiver.getBitmapHeight());
        Bitmap shown = render(view, 100);
        // The centre pixel shows the red image. The pixel at (1,1) lies outside the 20 px rounded
        // corner and stays transparent.
        assertEquals(Color.RED, shown.getPixel(50, 50));
        assertEquals(0, Color.alpha(shown.getPixel(1, 1)));
    }

    @Test
    public void aSecondReceiverOfTheSameImageIsServedFromMemory() throws Exception {
        File file = writePng("shared.png", 30, 30, Color.GREEN);
        AvatarView first = new AvatarView(RuntimeEnvironment.getApplication());
        first.imageReceiver.setImage(file.getAbsolutePath(), null, null);
        waitFor(() -> first.imageReceiver.getBitmap() != null);

        AvatarView second = new AvatarView(RuntimeEnvironment.getApplication());
        ArrayList<Boolean> memCache = new ArrayList<>();
        second.imageReceiver.setDelegate((imageReceiver, set, thumb, mem) -> memCache.add(mem));
        second.imageReceiver.setImage(file.getAbsolutePath(), null, null);

        // The bitmap is present right after setImage, with no waiting, and the single delegate
        // call reports the memory cache.
        assertNotNull(second.imageReceiver.getBitmap());
        assertEquals(1, memCache.size());
        assertTrue(memCache.get(0));
    }

    @Test
    public void aMissingFileKeepsThePlaceholder() throws Exception {
        AvatarView view = new AvatarView(RuntimeEnvironment.getApplication());
        ArrayList<Boolean> sets = new ArrayList<>();
        view.imageReceiver.setDelegate((imageReceiver, set, thumb, memCache) -> sets.add(set));
        view.imageReceiver.setImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "absent.png").getAbsolutePath(), null, new ColorDrawable(Color.BLUE));

        // A condition that is never true just runs 20 rounds, about 400 ms, giving the failed load
        // time to finish.
        waitFor(() -> false, 20);

        assertNull(view.imageReceiver.getBitmap());
        assertTrue(sets.isEmpty());
        // With no image, the placeholder fills the view, so the centre pixel is blue.
        assertEquals(Color.BLUE, render(view, 50).getPixel(25, 25));
    }

    @Test
    public void clearImageDropsTheShownBitmap() throws Exception {
        File file = writePng("cleared.png", 20, 20, Color.RED);
        AvatarView view = new AvatarView(RuntimeEnvironment.getApplication());
        view.imageReceiver.setImage(file.getAbsolutePath(), null, null);
        waitFor(() -> view.imageReceiver.getBitmap() != null);

        view.imageReceiver.clearImage();

        assertNull(view.imageReceiver.getBitmap());
        // Clearing also resets the reported bitmap width to 0.
        assertEquals(0, view.imageReceiver.getBitmapWidth());
    }
}
