/*
 * Tests FileLoader under Robolectric: uploads of random files reported through fileUploaded or
 * fileUploadFailed, cache and media paths derived from a photo location, and choosing the closest
 * photo size. Upload tests record both notifications through TestAccounts.Events on the uploading
 * account, then await the outcome they expect. The successful upload is then sent in a media
 * request to confirm the server holds the whole file.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {

    /**
     * Writes size random bytes to a named file in the app cache directory, replacing any earlier
     * file of that name, so each upload carries fresh content.
     */
    private static File file(String name, int size) throws Exception {
        byte[] content = new byte[size];
        Utilities.random.nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    @Test
    public void uploadFileSendsThePartsToTheServerAndPostsTheInputFile() throws Exception {
        TestAccounts.signIn(0, "Ann");
        // The chosen size makes the upload span several parts; the posted InputFile reports 3.
        File file = file("upload.bin", 300 * 1024);
        TestAccounts.Events events = new TestAccounts.Events(0, NotificationCenter.fileUploaded, NotificationCenter.fileUploadFailed);

        FileLoader.getInstance(0).uploadFile(file.getAbsolutePath(), false, false, ConnectionsManager.FileTypeFile);
        Object[] args = events.await(NotificationCenter.fileUploaded);

        assertEquals(file.getAbsolutePath(), args[0]);
        TLRPC.InputFile inputFile = (TLRPC.InputFile) args[1];
        assertEquals(3, inputFile.parts);
        TLRPC.TL_messages_uploadMedia req = new TLRPC.TL_messages_uploadMedia();
        req.peer = new TLRPC.TL_inputPeerSelf();
        TLRPC.TL_inputMediaUploadedDocument media = new TLRPC.TL_inputMediaUploadedDocument();
        media.file = inputFile;
        media.mime_type = "application/octet-stream";
        req.media = media;
        // Attaching the InputFile to an uploadMedia request for the own peer makes the server
        // build a document from the uploaded parts. Its size must equal the local file's length,
        // which shows that every part arrived.
        TLObject response = TestAccounts.request(0, req, ConnectionsManager.RequestFlagFailOnServerErrors);
        assertEquals(file.length(), ((TLRPC.MessageMedia) response).document.size);
    }

    @Test
    public void uploadOfAMissingFilePostsUploadFailed() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.bin").getAbsolutePath();
        TestAccounts.Events events = new TestAccounts.Events(0, NotificationCenter.fileUploaded, NotificationCenter.fileUploadFailed);

        // No file exists at this path. The failure is posted with the path as its first argument,
        // and no fileUploaded follows.
        FileLoader.getInstance(0).uploadFile(path, false, true, ConnectionsManager.FileTypePhoto);

        assertEquals(path, events.await(NotificationCenter.fileUploadFailed)[0]);
        assertTrue(!events.has(NotificationCenter.fileUploaded));
    }

    @Test
    public void uploadRefusedByTheServerPostsUploadFailed() throws Exception {
        File file = file("unsigned.bin", 1000);
        // Account 3 is not signed in by this test, and the upload ends in fileUploadFailed rather
        // than fileUploaded.
        TestAccounts.Events events = new TestAccounts.Events(3, NotificationCenter.fileUploaded, NotificationCenter.fileUploadFailed);

        FileLoader.getInstance(3).uploadFile(file.getAbsolutePath(), false, true, ConnectionsManager.FileTypePhoto);

        assertEquals(file.getAbsolutePath(), events.await(NotificationCenter.fileUploadFailed)[0]);
        assertTrue(!events.has(NotificationCenter.fileUploaded));
    }

    @Test
    public void pathsOfAttachmentsFollowTheirLocationAndCacheFlag() {
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.location = new TLRPC.TL_fileLocationToBeDeprecated();
        size.location.volume_id = 12;
        size.location.local_id = 3;
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.media = new TLRPC.TL_messageMediaPhoto();
        message.media.photo = new TLRPC.TL_photo();
        message.media.photo.sizes.add(size);

        // The flag picks the directory: with true the file lies in MEDIA_DIR_CACHE. The file name
        // is the same either way, since it follows from the location.
        File cached = FileLoader.getInstance(0).getPathToAttach(size, true);
        File media = FileLoader.getInstance(0).getPathToAttach(size.location, false);

        assertEquals(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), cached.getParentFile());
        assertEquals(cached.getName(), media.getName());
        // getPathToMessage of a photo message resolves through its photo size to the same path as
        // the non-cache lookup of that size's location.
        assertEquals(media, FileLoader.getInstance(0).getPathToMessage(message));
    }

    /**
     * Builds a size with the given width and height and an empty location, which is all that size
     * selection reads here.
     */
    private static TLRPC.PhotoSize size(int w, int h) {
        TLRPC.TL_photoSize size = new TLRPC.TL_photoSize();
        size.w = w;
        size.h = h;
        size.location = new TLRPC.TL_fileLocationToBeDeprecated();
        return size;
    }

    @Test
    public void closestPhotoSizeIsTheSmallestThatCoversTheSideOrElseTheLargest() {
        java.util.ArrayList<TLRPC.PhotoSize> sizes = new java.util.ArrayList<>();
        TLRPC.PhotoSize small = size(160, 90);
        TLRPC.PhotoSize medium = size(640, 360);
        TLRPC.PhotoSize large = size(1280, 720);
        sizes.add(large);
        sizes.add(small);
        sizes.add(medium);

        // The sides 1280, 160 and 640 are listed out of order. Side 150 picks 160x90, 600 picks
        // 640x360, and 5000, which no size covers, falls back to the largest.
        assertEquals(small, FileLoader.getClosestPhotoSizeWithSize(sizes, 150));
        assertEquals(medium, FileLoader.getClosestPhotoSizeWithSize(sizes, 600));
        assertEquals(large, FileLoader.getClosestPhotoSizeWithSize(sizes, 5000));
        // With the extended arguments, passing small as the fourth one makes side 100 resolve to
        // medium instead of small.
        assertEquals(medium, FileLoader.getClosestPhotoSizeWithSize(sizes, 100, true, small, false));
    }
}
