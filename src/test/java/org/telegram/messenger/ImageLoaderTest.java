/*
 * Tests ImageLoader's HTTP downloads against a local HttpServer, as well as its bitmap scaling.
 * The server answers any path ending in .png with a red 60x30 PNG from ImageReceiverTest.writePng,
 * and answers every other path with 404 and no body. One observer on account 0's
 * NotificationCenter puts httpFileDidLoad arguments into loaded and httpFileDidFailedLoad
 * arguments into failed. Tests wait through ImageReceiverTest.waitFor until either list fills,
 * then check the posted URL, the path and the file.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private HttpServer server;
    private byte[] png;
    private final ArrayList<Object[]> loaded = new ArrayList<>();
    private final ArrayList<Object[]> failed = new ArrayList<>();
    /**
     * Any id other than httpFileDidLoad counts as a failure; this holds because only the two ids
     * are registered.
     */
    private final NotificationCenter.NotificationCenterDelegate observer = (id, account, args) ->
            (id == NotificationCenter.httpFileDidLoad ? loaded : failed).add(args);

    @Before
    public void setUp() throws Exception {
        png = Files.readAllBytes(ImageReceiverTest.writePng("served.png", 60, 30, Color.RED).toPath());
        // Port 0 lets the system pick a free port, and url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(".png");
            // A length of -1 tells HttpServer there is no body, so a 404 sends only headers.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(png);
                }
            }
        });
        server.start();
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(0).addObserver(observer, NotificationCenter.httpFileDidFailedLoad);
    }

    @After
    public void tearDown() {
        server.stop(0);
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.httpFileDidLoad);
        NotificationCenter.getInstance(0).removeObserver(observer, NotificationCenter.httpFileDidFailedLoad);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void loadHttpFileDownloadsIntoTheHttpFilePathAndPostsTheLoad() throws Exception {
        String url = url("/qr.png");
        ImageLoader.getInstance().loadHttpFile(url, "png", 0);
        // The download runs in the background, so straight after the call the URL still counts as
        // loading.
        assertTrue(ImageLoader.getInstance().isLoadingHttpFile(url));

        ImageReceiverTest.waitFor(() -> !loaded.isEmpty() || !failed.isEmpty());

        assertEquals(1, loaded.size());
        assertEquals(url, loaded.get(0)[0]);
        // getHttpFilePath derives the target from the URL and extension. The file there must hold
        // exactly the served bytes, and the URL must no longer count as loading.
        File file = ImageLoader.getHttpFilePath(url, "png");
        assertEquals(file.getAbsolutePath(), loaded.get(0)[1]);
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));
        assertFalse(ImageLoader.getInstance().isLoadingHttpFile(url));
    }

    @Test
    public void aServerErrorPostsTheFailedLoadAndLeavesNoFile() throws Exception {
        String url = url("/missing.jpg");
        ImageLoader.getInstance().loadHttpFile(url, "jpg", 0);

        ImageReceiverTest.waitFor(() -> !loaded.isEmpty() || !failed.isEmpty());

        assertTrue(loaded.isEmpty());
        assertEquals(1, failed.size());
        assertEquals(url, failed.get(0)[0]);
        // A 404 leaves no partial file at the path this URL would use.
        assertFalse(ImageLoader.getHttpFilePath(url, "jpg").exists());
    }

    @Test
    public void anUnreachableHostPostsTheFailedLoad() throws Exception {
        // Nothing is expected to listen on loopback port 1, so the load fails without any HTTP
        // answer.
        String url = "http://127.0.0.1:1/none.png";
        ImageLoader.getInstance().loadHttpFile(url, "png", 0);

        ImageReceiverTest.waitFor(() -> !loaded.isEmpty() || !failed.isEmpty());

        assertEquals(1, failed.size());
        assertEquals(url, failed.get(0)[0]);
    }

    @Test
    public void anImageReceiverShowsAnHttpImage() throws Exception {
        ImageReceiver receiver = new ImageReceiver(null);
        // A URL given to setImage is fetched over HTTP; the decoded bitmap keeps the served 60 px
        // width and red fill.
        receiver.setImage(url("/avatar.png"), null, null);

        ImageReceiverTest.waitFor(() -> receiver.getBitmap() != null);

        assertEquals(60, receiver.getBitmapWidth());
        assertEquals(Color.RED, receiver.getBitmap().getPixel(10, 10));
    }

    @Test
    public void loadBitmapScalesDownIntoTheBounds() throws Exception {
        File file = ImageReceiverTest.writePng("large.png", 800, 400, Color.GREEN);

        // For an 800x400 file into 100x100 bounds, true scales down by the larger ratio, 8, to fit
        // at 100x50. False scales by the smaller ratio, 4, to fill at 200x100.
        Bitmap fit = ImageLoader.loadBitmap(file.getAbsolutePath(), null, 100, 100, true);
        Bitmap fill = ImageLoader.loadBitmap(file.getAbsolutePath(), null, 100, 100, false);

        assertEquals(100, fit.getWidth());
        assertEquals(50, fit.getHeight());
        assertEquals(200, fill.getWidth());
        assertEquals(100, fill.getHeight());
    }
}
