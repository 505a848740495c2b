/*
 * This stub defines no equals or hashCode, so two formats with the same values compare unequal;
 * ExoPlayer's Format compares its fields.
 */
package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2.7's Format: the fields of a track that the app reads. The factories take only the
 * values the stand-in's sources know (from HLS playlists or a sniffed progressive stream).
 */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String sampleMimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;
    public final int sampleRate;
    public final int selectionFlags;
    public final String language;

    private Format(String id, String sampleMimeType, int bitrate, int width, int height, float frameRate,
                   int channelCount, int sampleRate, int selectionFlags, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.selectionFlags = selectionFlags;
        this.language = language;
    }

    public static Format createVideoContainerFormat(String id, String sampleMimeType, int bitrate,
                                                    int width, int height, float frameRate, int selectionFlags) {
        return new Format(id, sampleMimeType, bitrate, width, height, frameRate, NO_VALUE, NO_VALUE, selectionFlags, null);
    }

    public static Format createAudioContainerFormat(String id, String sampleMimeType, int bitrate,
                                                    int channelCount, int sampleRate, int selectionFlags, String language) {
        return new Format(id, sampleMimeType, bitrate, NO_VALUE, NO_VALUE, NO_VALUE, channelCount, sampleRate, selectionFlags, language);
    }

    public static Format createTextContainerFormat(String id, String sampleMimeType, int bitrate,
                                                   int selectionFlags, String language) {
        return new Format(id, sampleMimeType, bitrate, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, selectionFlags, language);
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + sampleMimeType + ", " + bitrate + ", " + language + ", [" + width + ", " + height + "])";
    }
}
