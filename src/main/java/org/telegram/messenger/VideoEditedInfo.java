/*
 * Plain holder of video edit settings (time range, source, output size, bitrate, frame rate, mute)
 * with no logic.
 */
package org.telegram.messenger;

public class VideoEditedInfo {

    public long startTime;
    public long endTime;
    public long originalDuration;
    public String originalPath;
    public int resultWidth;
    public int resultHeight;
    public int bitrate;
    public int framerate;
    public boolean muted;
}
