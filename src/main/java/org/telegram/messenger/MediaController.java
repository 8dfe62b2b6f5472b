/*
 * Singleton that handles voice message playback, voice recording, video trimming and saving files
 * to shared storage. Playback drives one MediaPlayer, with playingMessageObject and isPaused
 * describing its state and a 100 ms UI-thread loop posting progress through NotificationCenter.
 * Recording runs on recordQueue: startRecording and stopRecording post their work there, and a 50
 * ms sampler on the same queue gathers amplitudes that stopRecording packs into the voice waveform
 * before the document is sent from the UI thread. Video conversion runs on videoConvertQueue and
 * checks a synchronized cancel set before, during and after copying samples, while saveFile copies
 * into the public media collections on a background queue.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.AudioAttributes;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MediaController {

    /**
     * Stores only the path, video flag and dimensions; imagePath stays null until a caller assigns
     * it.
     */
    public static class PhotoEntry {
        public String path;
        public boolean isVideo;
        public int width;
        public int height;
        public String imagePath;

        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation, boolean isVideo, int width, int height, long size) {
            this.path = path;
            this.isVideo = isVideo;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile MediaController Instance;

    private final DispatchQueue recordQueue = new DispatchQueue("recordQueue");
    private final DispatchQueue videoConvertQueue = new DispatchQueue("videoConvertQueue");
    /**
     * Synchronized because cancelVideoConvert adds entries from the caller's thread while the
     * conversion queue reads and removes them.
     */
    private final Set<MessageObject> cancelledConversions = Collections.synchronizedSet(new HashSet<>());

    private MediaPlayer audioPlayer;
    private MessageObject playingMessageObject;
    private boolean isPaused;
    private boolean useEarpiece;

    private MediaRecorder audioRecorder;
    private File recordingAudioFile;
    private long recordStartTime;
    private int recordingAccount;
    private long recordDialogId;
    /**
     * Filled by amplitudeRunnable and read by stopRecording, both on recordQueue.
     */
    private final ArrayList<Integer> recordAmplitudes = new ArrayList<>();

    /**
     * Reposts itself every 100 ms while playing. Pausing and cleanup cancel it, and it also stops
     * on its own once the player is gone or paused. Progress is a 0 to 1 fraction, e.g. 15000 ms
     * into a 60000 ms clip gives 0.25 and 15 seconds.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioPlayer == null || playingMessageObject == null || isPaused) {
                return;
            }
            int duration = audioPlayer.getDuration();
            int position = audioPlayer.getCurrentPosition();
            playingMessageObject.audioProgress = duration > 0 ? position / (float) duration : 0f;
            playingMessageObject.audioProgressSec = position / 1000;
            NotificationCenter.getInstance(playingMessageObject.currentAccount).postNotificationName(NotificationCenter.messagePlayingProgressDidChanged, playingMessageObject.getId(), playingMessageObject.audioProgress);
            AndroidUtilities.runOnUIThread(this, 100);
        }
    };

    private final Runnable amplitudeRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the field into a local. Once stopRecording has cleared it, the sampler ends by
            // not posting itself again.
            MediaRecorder recorder = audioRecorder;
            if (recorder != null) {
                try {
                    // getMaxAmplitude reports the peak since its previous call, so each 50 ms tick
                    // adds one sample; a failed read skips that tick.
                    recordAmplitudes.add(recorder.getMaxAmplitude());
                } catch (Exception ignore) {
                }
                recordQueue.postRunnable(this, 50);
            }
        }
    };

    public static MediaController getInstance() {
        MediaController localInstance = Instance;
        if (localInstance == null) {
            synchronized (MediaController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MediaController();
                }
            }
        }
        return localInstance;
    }

    /**
     * Compares both message id and dialog id, so messages with the same id in different dialogs do
     * not match, and requires a live player.
     */
    public boolean isPlayingMessage(MessageObject messageObject) {
        return messageObject != null && playingMessageObject != null && audioPlayer != null
                && playingMessageObject.getId() == messageObject.getId() && playingMessageObject.getDialogId() == messageObject.getDialogId();
    }

    public boolean isMessagePaused() {
        return isPaused;
    }

    public void setVoicePlaybackUseEarpiece(boolean value) {
        useEarpiece = value;
    }

    public boolean playMessage(MessageObject messageObject) {
        if (messageObject == null) {
            return false;
        }
        // Playing the current message resumes it if paused; otherwise it returns true without
        // restarting.
        if (isPlayingMessage(messageObject)) {
            if (isPaused) {
                audioPlayer.start();
                isPaused = false;
                postPlayState();
                AndroidUtilities.runOnUIThread(progressRunnable);
            }
            return true;
        }
        // Prefers the message's local attach path and falls back to the loader's path for the
        // message; if that file is also missing, nothing plays.
        File file = null;
        if (!TextUtils.isEmpty(messageObject.messageOwner.attachPath)) {
            file = new File(messageObject.messageOwner.attachPath);
        }
        if (file == null || !file.exists()) {
            file = FileLoader.getInstance(messageObject.currentAccount).getPathToMessage(messageObject.messageOwner);
        }
        if (!file.exists()) {
            return false;
        }
        // Any previous playback is torn down first, so only one message plays at a time; no
        // state-change notice is posted for the message that was stopped.
        cleanupPlayer();
        MediaPlayer player = new MediaPlayer();
        try {
            // The earpiece option selects voice-communication usage instead of media usage; the
            // content type is speech either way.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(useEarpiece ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(file.getAbsolutePath());
            // prepare runs synchronously before start. On any failure this player is released and
            // the fields stay as cleanupPlayer left them.
            player.prepare();
            // The finished message is captured before cleanupPlayer nulls the field, so its
            // progress can be reset to zero before listeners hear the state change.
            player.setOnCompletionListener(mp -> {
                MessageObject finished = playingMessageObject;
                cleanupPlayer();
                if (finished != null) {
                    finished.audioProgress = 0f;
                    finished.audioProgressSec = 0;
                    NotificationCenter.getInstance(finished.currentAccount).postNotificationName(NotificationCenter.messagePlayingPlayStateChanged, finished.getId());
                }
            });
            player.start();
        } catch (Exception e) {
            FileLog.e(e);
            player.release();
            return false;
        }
        // State is assigned only after start succeeds, so a failed setup never leaves a
        // half-initialised player in the fields.
        audioPlayer = player;
        playingMessageObject = messageObject;
        isPaused = false;
        NotificationCenter.getInstance(messageObject.currentAccount).postNotificationName(NotificationCenter.messagePlayingDidStart, messageObject);
        postPlayState();
        AndroidUtilities.runOnUIThread(progressRunnable);
        return true;
    }

    public void pauseMessage(MessageObject messageObject) {
        if (!isPlayingMessage(messageObject) || isPaused) {
            return;
        }
        audioPlayer.pause();
        isPaused = true;
        AndroidUtilities.cancelRunOnUIThread(progressRunnable);
        postPlayState();
    }

    /**
     * Needs playingMessageObject to be set; it is called only while a message is playing.
     */
    private void postPlayState() {
        NotificationCenter.getInstance(playingMessageObject.currentAccount).postNotificationName(NotificationCenter.messagePlayingPlayStateChanged, playingMessageObject.getId());
    }

    /**
     * Cancels the progress loop before releasing, so the loop cannot read a released player. stop
     * can throw in some player states, and that is ignored because release follows.
     */
    private void cleanupPlayer() {
        AndroidUtilities.cancelRunOnUIThread(progressRunnable);
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
            } catch (Exception ignore) {
            }
            audioPlayer.release();
            audioPlayer = null;
        }
        playingMessageObject = null;
        isPaused = false;
    }

    public void startRecording(int currentAccount, long dialogId, MessageObject replyToMsg, MessageObject replyToTopMsg, Object replyToStory, int guid, boolean notify, String quickReplyShortcut, int quickReplyShortcutId, long effectId, Object extra) {
        recordQueue.postRunnable(() -> {
            // A second start while already recording is ignored.
            if (audioRecorder != null) {
                return;
            }
            MediaRecorder recorder = new MediaRecorder();
            // A random file name keeps each recording from reusing an earlier recording's file.
            File file = new File(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE), "voice_" + Utilities.random.nextLong() + ".m4a");
            try {
                // Records mono AAC in an MPEG-4 container at 48 kHz and 32 kbit/s. The setters
                // follow MediaRecorder's required order: source, then format, then encoder, with
                // the output file set before prepare.
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioChannels(1);
                recorder.setAudioSamplingRate(48000);
                recorder.setAudioEncodingBitRate(32000);
                recorder.setOutputFile(file.getAbsolutePath());
                file.createNewFile();
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                // On setup failure the recorder and file are discarded and no state is kept, so a
                // later stopRecording finds no recorder and does nothing.
                FileLog.e(e);
                recorder.release();
                file.delete();
                return;
            }
            audioRecorder = recorder;
            recordingAudioFile = file;
            recordingAccount = currentAccount;
            recordDialogId = dialogId;
            recordStartTime = System.currentTimeMillis();
            // Drops amplitudes left from a previous recording before the sampler starts.
            recordAmplitudes.clear();
            recordQueue.postRunnable(amplitudeRunnable, 50);
        });
    }

    /**
     * A send value of 0 discards the recording; any other value sends it as a voice document.
     */
    public void stopRecording(int send, boolean notify, int scheduleDate, boolean once, long payStars) {
        recordQueue.postRunnable(() -> {
            MediaRecorder recorder = audioRecorder;
            if (recorder == null) {
                return;
            }
            // Clearing the field also ends the amplitude sampler on its next tick.
            audioRecorder = null;
            boolean recorded = true;
            try {
                // MediaRecorder.stop throws when no valid audio was captured, such as a stop right
                // after start; that recording is then treated as empty and deleted.
                recorder.stop();
            } catch (Exception e) {
                recorded = false;
            }
            recorder.release();
            File file = recordingAudioFile;
            // Duration is wall-clock time since the successful start, e.g. 4500 ms becomes 4.5
            // seconds in the audio attribute.
            long duration = System.currentTimeMillis() - recordStartTime;
            if (send == 0 || !recorded || !file.exists() || file.length() == 0) {
                file.delete();
                return;
            }
            TLRPC.TL_document document = new TLRPC.TL_document();
            document.date = (int) (System.currentTimeMillis() / 1000);
            document.mime_type = "audio/mp4";
            document.size = file.length();
            TLRPC.TL_documentAttributeAudio attribute = new TLRPC.TL_documentAttributeAudio();
            attribute.voice = true;
            attribute.duration = duration / 1000.0;
            attribute.waveform = packWaveform(recordAmplitudes);
            document.attributes.add(attribute);
            int account = recordingAccount;
            long dialogId = recordDialogId;
            // The send runs on the UI thread with the account and dialog copied into locals first,
            // so a new recording started later cannot change them.
            AndroidUtilities.runOnUIThread(() -> SendMessagesHelper.getInstance(account).sendMessage(SendMessagesHelper.SendMessageParams.of(document, null, file.getAbsolutePath(), dialogId, null, null, null, null, null, null, notify, scheduleDate, 0, 0, null, null, false)));
        });
    }

    /**
     * Packs 100 values of 5 bits each into 63 bytes, low bits first. An empty list gives all
     * zeros. Samples are taken at evenly spaced indexes, e.g. with 250 amplitudes slot 1 reads
     * index 1*250/100 = 2. With fewer than 100 amplitudes indexes repeat, so 10 amplitudes fill
     * ten slots each.
     */
    private static byte[] packWaveform(ArrayList<Integer> amplitudes) {
        int count = 100;
        byte[] result = new byte[(count * 5 + 7) / 8];
        if (amplitudes.isEmpty()) {
            return result;
        }
        // Starting at 1 avoids dividing by zero when every amplitude is 0.
        int max = 1;
        for (int amplitude : amplitudes) {
            max = Math.max(max, amplitude);
        }
        for (int i = 0; i < count; i++) {
            // Scales so the loudest amplitude becomes 31, e.g. 16000 with a peak of 32000 gives
            // 15.
            int value = amplitudes.get(i * amplitudes.size() / count) * 31 / max;
            int bitOffset = i * 5;
            // A value at bit offset 5 puts its low three bits into this byte. When the offset
            // within the byte is above 3 the value spills over, and the next byte gets the rest,
            // e.g. value>>>3 for offset 5.
            result[bitOffset / 8] |= (byte) (value << (bitOffset % 8));
            if (bitOffset % 8 > 3) {
                result[bitOffset / 8 + 1] |= (byte) (value >>> (8 - bitOffset % 8));
            }
        }
        return result;
    }

    /**
     * Clears any old cancel mark first, so a message cancelled earlier can be converted again.
     */
    public void scheduleVideoConvert(MessageObject messageObject, boolean isEmpty, boolean withForeground, boolean forConversion) {
        cancelledConversions.remove(messageObject);
        videoConvertQueue.postRunnable(() -> {
            String path = messageObject.messageOwner.attachPath;
            NotificationCenter center = NotificationCenter.getInstance(messageObject.currentAccount);
            // A cancel that arrives while the task waits in the queue skips the work. One that
            // arrives during or after conversion deletes the output instead of announcing it.
            if (cancelledConversions.remove(messageObject)) {
                return;
            }
            boolean converted = convertVideo(messageObject.videoEditedInfo, path, messageObject);
            if (cancelledConversions.remove(messageObject)) {
                new File(path).delete();
            } else if (converted) {
                // Success is announced as a single final chunk covering the whole file with
                // progress 1.
                center.postNotificationName(NotificationCenter.fileNewChunkAvailable, messageObject, path, 0L, new File(path).length(), 1f);
            } else {
                new File(path).delete();
                center.postNotificationName(NotificationCenter.filePreparingFailed, messageObject, path);
            }
        });
    }

    public void cancelVideoConvert(MessageObject messageObject) {
        if (messageObject != null) {
            cancelledConversions.add(messageObject);
        }
    }

    /**
     * Copies compressed samples into an MPEG-4 file without re-encoding. It keeps video tracks
     * and, unless muted, audio tracks, and trims to start and end times in the extractor's
     * microseconds.
     */
    private boolean convertVideo(VideoEditedInfo info, String outputPath, MessageObject messageObject) {
        if (info == null || info.originalPath == null || !new File(info.originalPath).isFile()) {
            return false;
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(info.originalPath);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps each source track to its muxer track. Skipped tracks hold -1, so their samples
            // are read past but not written.
            int[] trackMap = new int[extractor.getTrackCount()];
            boolean hasVideo = false;
            // The read buffer starts at 1 MiB and grows to the largest maximum sample size
            // declared by any kept track.
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackMap.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                trackMap[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/") && !info.muted)) {
                    extractor.selectTrack(i);
                    trackMap[i] = muxer.addTrack(format);
                    hasVideo |= mime.startsWith("video/");
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            // Audio alone is rejected; without a video track nothing is written and the muxer is
            // never started.
            if (!hasVideo) {
                return false;
            }
            long start = Math.max(0, info.startTime);
            long end = info.endTime > 0 ? info.endTime : Long.MAX_VALUE;
            // Seeking to the previous sync frame makes the first written sample a key frame, so
            // the clip can begin slightly before the requested start.
            extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            long firstTime = -1;
            boolean written = false;
            // The cancel set is checked before each sample, so a cancel stops the copy partway
            // through.
            while (!cancelledConversions.contains(messageObject)) {
                bufferInfo.size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                // Stops at the end of data or at the first sample past end; a sample exactly at
                // end is still written.
                if (bufferInfo.size < 0 || time > end) {
                    break;
                }
                int track = trackMap[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    if (firstTime < 0) {
                        firstTime = time;
                    }
                    bufferInfo.offset = 0;
                    // Rebases timestamps so the first written sample is at 0, e.g. with a first
                    // sample at 2000000 us a sample at 2500000 is written at 500000.
                    bufferInfo.presentationTimeUs = time - firstTime;
                    bufferInfo.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(track, buffer, bufferInfo);
                    written = true;
                }
                extractor.advance();
            }
            muxer.stop();
            // Reports success only if at least one sample was written.
            return written;
        } catch (Exception e) {
            FileLog.e(e);
            return false;
        } finally {
            // Runs on every path; a muxer release that throws, for example after a failed stop, is
            // ignored.
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * The copy runs on the global background queue, and onSaved runs there afterwards with null
     * when the source is not a file or the copy fails.
     */
    public static void saveFile(String fullPath, Activity activity, int type, String name, String mime, Utilities.Callback<Uri> onSaved) {
        Utilities.globalQueue.postRunnable(() -> {
            Uri result = null;
            File source = new File(fullPath);
            String fileName = TextUtils.isEmpty(name) ? source.getName() : name;
            if (source.isFile()) {
                try {
                    result = copyToStorage(source, activity != null ? activity.getContentResolver() : ApplicationLoader.applicationContext.getContentResolver(), fileName, mime);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
            onSaved.run(result);
        });
    }

    private static Uri copyToStorage(File source, ContentResolver resolver, String name, String mime) throws Exception {
        // Picks the public folder by MIME prefix: video goes to Movies, audio to Music, images or
        // a missing type to Pictures, and anything else to Downloads.
        String directory = Environment.DIRECTORY_PICTURES;
        if (mime != null && mime.startsWith("video/")) {
            directory = Environment.DIRECTORY_MOVIES;
        } else if (mime != null && mime.startsWith("audio/")) {
            directory = Environment.DIRECTORY_MUSIC;
        } else if (!TextUtils.isEmpty(mime) && !mime.startsWith("image/")) {
            directory = Environment.DIRECTORY_DOWNLOADS;
        }
        // API 29 and later insert a MediaStore row in the matching collection and stream the file
        // into it; older versions copy straight into the public directory.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            if (!TextUtils.isEmpty(mime)) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            }
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if (Environment.DIRECTORY_MOVIES.equals(directory)) {
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (Environment.DIRECTORY_MUSIC.equals(directory)) {
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if (Environment.DIRECTORY_DOWNLOADS.equals(directory)) {
                collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            }
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                return null;
            }
            try (InputStream input = new FileInputStream(source); OutputStream output = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } catch (Exception e) {
                // A failed copy deletes the inserted row so no empty entry is left, then rethrows
                // for saveFile to log.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }
        // Returns a file Uri on success, or null when AndroidUtilities.copyFile reports failure.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        target.getParentFile().mkdirs();
        return AndroidUtilities.copyFile(source, target) ? Uri.fromFile(target) : null;
    }
}
