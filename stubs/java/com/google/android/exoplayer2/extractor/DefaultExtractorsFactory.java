package com.google.android.exoplayer2.extractor;

/*
 * Stand-in for ExoPlayer 2.7's DefaultExtractorsFactory. The stand-in extracts nothing; it only recognises the
 * common containers by their first bytes: MPEG-TS (sync byte 0x47 every 188 bytes), MP4 ("ftyp"), Matroska /
 * WebM (EBML header), FLV and MP3 (ID3).
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    @Override
    public boolean sniff(byte[] data) {
        boolean ts = data.length > 0 && data[0] == 0x47 && (data.length <= 188 || data[188] == 0x47);
        boolean mp4 = data.length >= 8 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p';
        boolean mkv = data.length >= 4 && (data[0] & 0xFF) == 0x1A && (data[1] & 0xFF) == 0x45 && (data[2] & 0xFF) == 0xDF && (data[3] & 0xFF) == 0xA3;
        boolean flv = data.length >= 3 && data[0] == 'F' && data[1] == 'L' && data[2] == 'V';
        // MP3 is recognised here only when it starts with an ID3 tag; ExoPlayer's Mp3Extractor
        // also finds a bare frame header.
        boolean id3 = data.length >= 3 && data[0] == 'I' && data[1] == 'D' && data[2] == '3';
        return ts || mp4 || mkv || flv || id3;
    }
}
