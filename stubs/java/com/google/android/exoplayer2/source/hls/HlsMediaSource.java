package com.google.android.exoplayer2.source.hls;

/*
 * Stand-in for ExoPlayer 2.7's HlsMediaSource. It reads the playlist: a master playlist gives one video group
 * with a track per #EXT-X-STREAM-INF (bandwidth, resolution, frame rate) and a group per #EXT-X-MEDIA
 * rendition (TYPE=AUDIO / SUBTITLES, with language and name), and its first variant's media playlist is
 * loaded; a media playlist alone gives one video and one audio track. The chunks are the media playlist's
 * segments with their #EXTINF durations; a playlist without #EXT-X-ENDLIST is live and is reloaded for new
 * segments.
 */

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends BaseMediaSource {

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The handler and listener are ignored here; ExoPlayer reports load events to the listener
         * on the handler.
         */
        public HlsMediaSource createMediaSource(Uri playlistUri, Handler eventHandler, MediaSourceEventListener eventListener) {
            return new HlsMediaSource(playlistUri, dataSourceFactory);
        }
    }

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private TrackGroupArray trackGroups;
    private Uri mediaPlaylistUri;
    private final List<Chunk> chunks = new ArrayList<>();
    private long nextSequence;
    private long targetDurationMs = 10000;
    private boolean ended;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri, dataSourceFactory);
    }

    @Override
    public void prepareSource(TransferListener<? super DataSource> transferListener) throws IOException {
        this.transferListener = transferListener;
        String playlist = loadPlaylist(uri);
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            List<TrackGroup> groups = new ArrayList<>();
            List<Format> variants = new ArrayList<>();
            Map<String, String> variantAttributes = null;
            Uri masterUri = lastLoadedUri;
            for (String line : playlist.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-MEDIA:")) {
                    Map<String, String> attributes = parseAttributes(line);
                    // Only DEFAULT is read here; ExoPlayer also maps FORCED and AUTOSELECT to
                    // selection flags.
                    int flags = "YES".equals(attributes.get("DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0;
                    String name = attributes.get("NAME");
                    String language = attributes.get("LANGUAGE");
                    // Renditions of TYPE CLOSED-CAPTIONS are dropped here; ExoPlayer keeps them as
                    // muxed caption formats.
                    if ("AUDIO".equals(attributes.get("TYPE"))) {
                        groups.add(new TrackGroup(Format.createAudioContainerFormat(name, MimeTypes.AUDIO_AAC, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, flags, language)));
                    } else if ("SUBTITLES".equals(attributes.get("TYPE"))) {
                        groups.add(new TrackGroup(Format.createTextContainerFormat(name, MimeTypes.TEXT_VTT, Format.NO_VALUE, flags, language)));
                    }
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    variantAttributes = parseAttributes(line);
                } else if (variantAttributes != null && !line.isEmpty() && !line.startsWith("#")) {
                    String resolution = variantAttributes.get("RESOLUTION");
                    String[] size = resolution == null ? null : resolution.split("x");
                    String frameRate = variantAttributes.get("FRAME-RATE");
                    variants.add(Format.createVideoContainerFormat(Integer.toString(variants.size()), MimeTypes.VIDEO_H264,
                            parseInt(variantAttributes.get("BANDWIDTH")),
                            size == null ? Format.NO_VALUE : Integer.parseInt(size[0]), size == null ? Format.NO_VALUE : Integer.parseInt(size[1]),
                            frameRate == null ? Format.NO_VALUE : Float.parseFloat(frameRate), 0));
                    if (mediaPlaylistUri == null) {
                        mediaPlaylistUri = resolve(masterUri, line);
                    }
                    variantAttributes = null;
                }
            }
            groups.add(0, new TrackGroup(variants.toArray(new Format[0])));
            trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            playlist = loadPlaylist(mediaPlaylistUri);
        } else {
            mediaPlaylistUri = uri;
            // A lone media playlist gets fixed H.264 and AAC tracks here; ExoPlayer learns the
            // tracks by extracting the segments.
            trackGroups = new TrackGroupArray(
                    new TrackGroup(Format.createVideoContainerFormat("0", MimeTypes.VIDEO_H264, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, 0)),
                    new TrackGroup(Format.createAudioContainerFormat("1", MimeTypes.AUDIO_AAC, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, 0, null)));
        }
        addSegments(playlist);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public synchronized Timeline getTimeline() {
        long durationMs = 0;
        for (Chunk chunk : chunks) {
            durationMs += chunk.durationMs;
        }
        return new Timeline(ended ? durationMs : C.TIME_UNSET, !ended);
    }

    @Override
    public Chunk getChunk(int index) throws IOException {
        if (index >= chunks.size() && !ended) {
            // A live playlist gains a segment every target duration: wait half of it, then reload.
            try {
                Thread.sleep(targetDurationMs / 2);
            } catch (InterruptedException e) {
                return null;
            }
            addSegments(loadPlaylist(mediaPlaylistUri));
        }
        synchronized (this) {
            return index < chunks.size() ? chunks.get(index) : null;
        }
    }

    private String loadPlaylist(Uri playlistUri) throws IOException {
        String playlist = new String(load(playlistUri, Integer.MAX_VALUE), StandardCharsets.UTF_8);
        if (!playlist.startsWith("#EXTM3U")) {
            throw new UnrecognizedInputFormatException("Input does not start with the #EXTM3U header.");
        }
        return playlist;
    }

    /** Appends the media playlist's segments not seen before (by media sequence number). */
    private synchronized void addSegments(String playlist) {
        Uri base = lastLoadedUri;
        long sequence = 0;
        long durationMs = 0;
        long startMs = chunks.isEmpty() ? 0 : chunks.get(chunks.size() - 1).startMs + chunks.get(chunks.size() - 1).durationMs;
        for (String line : playlist.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sequence = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationMs = Long.parseLong(line.substring(line.indexOf(':') + 1).trim()) * 1000;
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring(line.indexOf(':') + 1);
                // Durations are kept here as truncated milliseconds; ExoPlayer keeps segment
                // durations in microseconds.
                durationMs = (long) (Double.parseDouble(value.contains(",") ? value.substring(0, value.indexOf(',')) : value) * 1000);
            } else if (line.equals("#EXT-X-ENDLIST")) {
                ended = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (sequence >= nextSequence) {
                    chunks.add(new Chunk(resolve(base, line), startMs, durationMs));
                    startMs += durationMs;
                    nextSequence = sequence + 1;
                }
                sequence++;
            }
        }
    }

    private static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        }
        return attributes;
    }

    private static int parseInt(String value) {
        return value == null ? Format.NO_VALUE : Integer.parseInt(value);
    }

    private static Uri resolve(Uri base, String line) {
        return Uri.parse(URI.create(base.toString()).resolve(line).toString());
    }
}
