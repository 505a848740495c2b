package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

/*
 * Stand-in for ExoPlayer 2.7's MimeTypes: the MIME types the stand-in's sources report and the type tests.
 */
public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String TEXT_VTT = "text/vtt";

    private MimeTypes() {
    }

    public static boolean isVideo(String mimeType) {
        return "video".equals(getTopLevelType(mimeType));
    }

    public static boolean isAudio(String mimeType) {
        return "audio".equals(getTopLevelType(mimeType));
    }

    public static boolean isText(String mimeType) {
        return "text".equals(getTopLevelType(mimeType));
    }

    /** C.TRACK_TYPE_VIDEO, _AUDIO or _TEXT for the MIME type, else C.TRACK_TYPE_UNKNOWN (-1). */
    public static int getTrackType(String mimeType) {
        if (isVideo(mimeType)) {
            return C.TRACK_TYPE_VIDEO;
        } else if (isAudio(mimeType)) {
            return C.TRACK_TYPE_AUDIO;
        } else if (isText(mimeType)) {
            return C.TRACK_TYPE_TEXT;
        }
        // Types under application/, such as subtitle formats, fall through to -1 here; ExoPlayer
        // maps several of them to text or metadata tracks.
        return -1;
    }

    private static String getTopLevelType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int indexOfSlash = mimeType.indexOf('/');
        return indexOfSlash == -1 ? null : mimeType.substring(0, indexOfSlash);
    }
}
