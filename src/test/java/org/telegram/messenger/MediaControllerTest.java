/*
 * Tests MediaController under Robolectric: voice-message playback and its playing notifications,
 * recording a voice message and sending it between two accounts, saving a file into MediaStore,
 * and video conversion. Robolectric shadows stand in for media: ShadowMediaPlayer is given each
 * file's duration, ShadowMediaExtractor supplies one video track, and idle advances the main
 * looper clock to move playback on. One observer registered for five notification ids on account 0
 * appends each id and its arguments to two parallel lists, so ids.get(i) belongs with
 * events.get(i).
 */
package org.telegram.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerTest {

    private final ArrayList<Object[]> events = new ArrayList<>();
    private final ArrayList<Integer> ids = new ArrayList<>();
    /**
     * The ids observed on account 0, registered in setUp and removed in tearDown; other
     * notifications never reach the lists.
     */
    private final int[] watched = {NotificationCenter.messagePlayingDidStart, NotificationCenter.messagePlayingPlayStateChanged,
            NotificationCenter.messagePlayingProgressDidChanged, NotificationCenter.filePreparingFailed, NotificationCenter.fileNewChunkAvailable};
    private final NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> {
        ids.add(id);
        events.add(args);
    };

    @Before
    public void setUp() {
        for (int id : watched) {
            NotificationCenter.getInstance(0).addObserver(observer, id);
        }
    }

    @After
    public void tearDown() {
        for (int id : watched) {
            NotificationCenter.getInstance(0).removeObserver(observer, id);
        }
    }

    /**
     * Builds a voice message with the given id in dialog 77. Its audio/mp4 document carries a
     * voice audio attribute, and attachPath points at the local file to play; the MessageObject is
     * for account 0.
     */
    private static MessageObject voiceMessage(int id, String attachPath) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.dialog_id = 77;
        message.attachPath = attachPath;
        TLRPC.TL_messageMediaDocument media = new TLRPC.TL_messageMediaDocument();
        media.document = new TLRPC.TL_document();
        media.document.mime_type = "audio/mp4";
        TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
        audio.voice = true;
        media.document.attributes.add(audio);
        message.media = media;
        return new MessageObject(0, message, false, true);
    }

    /**
     * Writes content to a named file in the app cache, replacing any earlier one.
     */
    private static File file(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /**
     * Advances the main looper clock by millis and runs everything due in that time, including
     * playback progress updates.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAVoiceMessageToTheEndAndPostsItsPlayingEvents() throws Exception {
        File voice = file("voice.m4a", new byte[]{1, 2, 3});
        // Registers a 3000 ms duration for this data source so the shadow player can prepare and
        // play it; the shadow player does not decode the file's three bytes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MessageObject message = voiceMessage(5, voice.getAbsolutePath());
        MediaController controller = MediaController.getInstance();

        assertTrue(controller.playMessage(message));
        // idle(0) runs the tasks already posted, which deliver the start and play-state
        // notifications.
        idle(0);

        assertTrue(controller.isPlayingMessage(message));
        assertFalse(controller.isMessagePaused());
        // Events arrive in order: messagePlayingDidStart with the MessageObject, then
        // messagePlayingPlayStateChanged with the message id 5.
        assertEquals(NotificationCenter.messagePlayingDidStart, (int) ids.get(0));
        assertSame(message, events.get(0)[0]);
        assertEquals(NotificationCenter.messagePlayingPlayStateChanged, (int) ids.get(1));
        assertEquals(5, events.get(1)[0]);

        idle(1500);
        assertTrue(ids.contains(NotificationCenter.messagePlayingProgressDidChanged));
        // After 1500 of 3000 ms, progress is about 0.5 (checked between 0.3 and 0.7), and the
        // whole seconds played come to 1.
        assertTrue(message.audioProgress > 0.3f && message.audioProgress < 0.7f);
        assertEquals(1, message.audioProgressSec);

        // Another 2000 ms passes the 3000 ms end. Playback stops, progress resets to 0, and the
        // last event is a play-state change.
        idle(2000);
        assertFalse(controller.isPlayingMessage(message));
        assertEquals(0f, message.audioProgress, 0f);
        assertEquals(NotificationCenter.messagePlayingPlayStateChanged, (int) ids.get(ids.size() - 1));
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumes() throws Exception {
        File voice = file("pause.m4a", new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MessageObject message = voiceMessage(6, voice.getAbsolutePath());
        MediaController controller = MediaController.getInstance();
        controller.playMessage(message);
        // Plays 1000 ms of a 4000 ms file before pausing.
        idle(1000);

        controller.pauseMessage(message);
        // The progress taken at the pause must stay unchanged across another idle second.
        float progress = message.audioProgress;
        idle(1000);

        // A paused message still counts as the playing message; only isMessagePaused tells the two
        // states apart.
        assertTrue(controller.isPlayingMessage(message));
        assertTrue(controller.isMessagePaused());
        assertEquals(progress, message.audioProgress, 0f);
        // playMessage on the paused message resumes it and returns true. Another 4000 ms is enough
        // to reach the end from the kept position.
        assertTrue(controller.playMessage(message));
        assertFalse(controller.isMessagePaused());
        idle(4000);
        assertFalse(controller.isPlayingMessage(message));
    }

    @Test
    public void aVoiceMessageWithoutAFileIsNotPlayed() {
        MessageObject message = voiceMessage(7, new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.m4a").getAbsolutePath());

        // With no file at attachPath, playMessage returns false, and no watched notification is
        // posted afterwards.
        assertFalse(MediaController.getInstance().playMessage(message));
        idle(100);

        assertFalse(MediaController.getInstance().isPlayingMessage(message));
        assertTrue(ids.isEmpty());
    }

    /**
     * Finds a file whose name starts with voice_ in the cache media directory, where this test
     * expects the recording to be written; it returns null if there is none.
     */
    private static File recordingFile() {
        File[] files = FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE).listFiles((dir, name) -> name.startsWith("voice_"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordsAVoiceMessageAndSendsItIntoTheChat() throws Exception {
        TestAccounts.signIn(0, "Ann");
        TLRPC.User bob = TestAccounts.signIn(1, "Bob");
        // Puts Bob into account 0's user cache, so the recording sent to bob.id is addressed to a
        // known user.
        MessagesController.getInstance(0).putUser(bob, false);
        ArrayList<MessageObject> received = new ArrayList<>();
        // Account 1 collects the MessageObjects from each didReceiveNewMessages, whose second
        // argument is the list of new messages.
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> received.addAll((ArrayList<MessageObject>) args[1]), NotificationCenter.didReceiveNewMessages);

        MediaController.getInstance().startRecording(0, bob.id, null, null, null, 0, true, null, 0, 0L, null);
        // Waits until the recorder has created its file in the cache directory.
        ImageReceiverTest.waitFor(() -> recordingFile() != null);
        File recording = recordingFile();
        // Overwrites the recording with 2000 zero bytes so the sent document's size is known. The
        // stop call below sends it, unlike the stop call in the cancelled-recording test.
        Files.write(recording.toPath(), new byte[2000]);
        MediaController.getInstance().stopRecording(1, true, 0, false, 0L);
        ImageReceiverTest.waitFor(() -> !received.isEmpty());

        assertEquals(1, received.size());
        MessageObject voice = received.get(0);
        assertTrue(voice.isVoice());
        assertEquals(2000, voice.getDocument().size);
        assertEquals("audio/mp4", voice.getDocument().mime_type);
        // The received voice document keeps the 2000 bytes and the audio/mp4 type, and its
        // waveform is 63 bytes long.
        assertEquals(63, voice.getWaveform().length);
    }

    @Test
    public void aCancelledRecordingIsDeletedAndNotSent() throws Exception {
        MediaController.getInstance().startRecording(0, 1L, null, null, null, 0, true, null, 0, 0L, null);
        ImageReceiverTest.waitFor(() -> recordingFile() != null);
        File recording = recordingFile();
        Files.write(recording.toPath(), new byte[100]);

        // These stop arguments cancel the recording, so its file is deleted.
        MediaController.getInstance().stopRecording(0, false, 0, false, 0L);
        ImageReceiverTest.waitFor(() -> !recording.exists());

        assertFalse(recording.exists());
    }

    @Test
    public void saveFileCopiesIntoThePicturesOfMediaStore() throws Exception {
        byte[] content = {9, 8, 7, 6};
        File source = file("reference.png", content);
        Uri[] result = new Uri[1];

        // Copies the source into MediaStore under the given display name and mime type. The
        // callback receives the new content Uri, or null when the source is missing.
        MediaController.saveFile(source.getAbsolutePath(), null, 0, "copy.png", "image/png", uri -> result[0] = uri);
        ImageReceiverTest.waitFor(() -> result[0] != null);

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The Uri belongs to the images MediaStore authority and reads back exactly the source
        // bytes.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(), result[0].getAuthority());
        try (InputStream input = resolver.openInputStream(result[0])) {
            assertArrayEquals(content, input.readAllBytes());
        }
        // The first insert recorded by the shadow resolver carries the display name and Pictures
        // as its relative path.
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("copy.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_PICTURES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void saveFileOfAMissingFileAnswersNull() throws Exception {
        boolean[] answered = new boolean[1];
        // Starts as Uri.EMPTY, so the null check below proves the callback wrote null rather than
        // leaving the initial value in place.
        Uri[] result = {Uri.EMPTY};

        MediaController.saveFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png").getAbsolutePath(), null, 0, "x.png", "image/png", uri -> {
            result[0] = uri;
            answered[0] = true;
        });
        ImageReceiverTest.waitFor(() -> answered[0]);

        assertTrue(answered[0]);
        assertNull(result[0]);
    }

    /**
     * Builds a message whose VideoEditedInfo converts the given source into converted.mp4 in the
     * cache, muted and with endTime 5_000_000.
     */
    private MessageObject conversion(String source) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.attachPath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "converted.mp4").getAbsolutePath();
        message.message = "";
        MessageObject object = new MessageObject(0, message, false, false);
        object.videoEditedInfo = new VideoEditedInfo();
        object.videoEditedInfo.originalPath = source;
        object.videoEditedInfo.endTime = 5_000_000L;
        object.videoEditedInfo.muted = true;
        return object;
    }

    @Test
    public void scheduleVideoConvertWritesTheTrimmedVideoAndPostsItsFinalSize() throws Exception {
        File source = file("clip.mp4", new byte[]{0});
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // The shadow extractor serves one 320x240 video/avc track of 4096 zero bytes for the
        // source path, although the file itself holds a single byte.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getAbsolutePath()), format, new byte[4096]);
        MessageObject converting = conversion(source.getAbsolutePath());

        // The conversion runs in the background, and its outcome is the first watched notification
        // to arrive.
        MediaController.getInstance().scheduleVideoConvert(converting, false, false, true);
        ImageReceiverTest.waitFor(() -> !ids.isEmpty());

        // fileNewChunkAvailable carries the message, the output path and, at index 3, the final
        // size, which must be positive and equal to the converted file's length.
        assertEquals(NotificationCenter.fileNewChunkAvailable, (int) ids.get(0));
        assertSame(converting, events.get(0)[0]);
        assertEquals(converting.messageOwner.attachPath, events.get(0)[1]);
        assertTrue(((Number) events.get(0)[3]).longValue() > 0);
        assertEquals(new File(converting.messageOwner.attachPath).length(), ((Number) events.get(0)[3]).longValue());
    }

    @Test
    public void scheduleVideoConvertOfAMissingSourcePostsPreparingFailed() throws Exception {
        MessageObject converting = conversion(new File(RuntimeEnvironment.getApplication().getCacheDir(), "nothing.mp4").getAbsolutePath());

        MediaController.getInstance().scheduleVideoConvert(converting, false, false, true);
        ImageReceiverTest.waitFor(() -> !ids.isEmpty());

        // A source that does not exist ends in filePreparingFailed for the same message and leaves
        // no output file.
        assertEquals(NotificationCenter.filePreparingFailed, (int) ids.get(0));
        assertSame(converting, events.get(0)[0]);
        assertFalse(new File(converting.messageOwner.attachPath).exists());
    }
}
