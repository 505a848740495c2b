package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for ExoPlayer 2.7's DefaultTrackSelector with its default parameters: video adapts over the handled
 * tracks of the first video group (with the adaptive factory, when there are several), audio takes the default
 * rendition (else the first handled track), text is selected only for a rendition flagged default.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    /** Stand-in: the default constraints (no preferred languages, no size limits). */
    public static final class Parameters {
        public Parameters() {
        }
    }

    private final TrackSelection.Factory adaptiveTrackSelectionFactory;
    private Parameters parameters = new Parameters();

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /** Stand-in: the bandwidth meter of the adaptive factory (null without one); the player reports its loads to it. */
    public BandwidthMeter getBandwidthMeter() {
        return adaptiveTrackSelectionFactory instanceof AdaptiveTrackSelection.Factory
                ? ((AdaptiveTrackSelection.Factory) adaptiveTrackSelectionFactory).getBandwidthMeter() : null;
    }

    @Override
    protected TrackSelection[] selectTracks(RendererCapabilities[] rendererCapabilities, TrackGroupArray[] rendererTrackGroupArrays,
                                            int[][][] rendererFormatSupports) throws ExoPlaybackException {
        TrackSelection[] selections = new TrackSelection[rendererCapabilities.length];
        for (int r = 0; r < rendererCapabilities.length; r++) {
            int trackType = rendererCapabilities[r].getTrackType();
            TrackGroupArray groups = rendererTrackGroupArrays[r];
            for (int g = 0; g < groups.length && selections[r] == null; g++) {
                TrackGroup group = groups.get(g);
                List<Integer> handled = new ArrayList<>();
                for (int t = 0; t < group.length; t++) {
                    if ((rendererFormatSupports[r][g][t] & RendererCapabilities.FORMAT_SUPPORT_MASK) == RendererCapabilities.FORMAT_HANDLED) {
                        handled.add(t);
                    }
                }
                if (handled.isEmpty()) {
                    continue;
                }
                if (trackType == C.TRACK_TYPE_VIDEO) {
                    // Adaptive support bits are not checked here; ExoPlayer adapts only over
                    // tracks that the renderer's ADAPTIVE_SUPPORT_MASK bits allow it to switch
                    // between.
                    if (adaptiveTrackSelectionFactory != null && handled.size() > 1) {
                        int[] tracks = new int[handled.size()];
                        for (int i = 0; i < tracks.length; i++) {
                            tracks[i] = handled.get(i);
                        }
                        selections[r] = adaptiveTrackSelectionFactory.createTrackSelection(group, tracks);
                    } else {
                        // The first handled track is taken here; ExoPlayer scores the tracks and
                        // takes the best, preferring a larger size and a higher bitrate.
                        selections[r] = new FixedTrackSelection(group, handled.get(0));
                    }
                } else {
                    for (int t : handled) {
                        if ((group.getFormat(t).selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0) {
                            selections[r] = new FixedTrackSelection(group, t);
                            break;
                        }
                    }
                }
            }
            if (selections[r] == null && trackType == C.TRACK_TYPE_AUDIO) {
                for (int g = 0; g < groups.length && selections[r] == null; g++) {
                    for (int t = 0; t < groups.get(g).length && selections[r] == null; t++) {
                        if ((rendererFormatSupports[r][g][t] & RendererCapabilities.FORMAT_SUPPORT_MASK) == RendererCapabilities.FORMAT_HANDLED) {
                            selections[r] = new FixedTrackSelection(groups.get(g), t);
                        }
                    }
                }
            }
        }
        return selections;
    }
}
