package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Stand-in for ExoPlayer 2.7's MappingTrackSelector: maps each track group to the renderer that supports it
 * best (the first on a tie; none when no renderer handles it), lets the subclass select per renderer, then
 * applies disabled renderers and selection overrides. Changing either invalidates the player's selections.
 */
public abstract class MappingTrackSelector extends TrackSelector {

    /** An override of a renderer's selection: tracks of one of its groups. */
    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }

        public TrackSelection createTrackSelection(TrackGroupArray groups) {
            return factory.createTrackSelection(groups.get(groupIndex), tracks);
        }

        public boolean containsTrack(int track) {
            for (int overrideTrack : tracks) {
                if (overrideTrack == track) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The groups mapped to each renderer and the renderer's support of each of their tracks. */
    public static final class MappedTrackInfo {
        public final int length;
        private final TrackGroupArray[] trackGroups;
        private final int[][][] formatSupport;

        MappedTrackInfo(TrackGroupArray[] trackGroups, int[][][] formatSupport) {
            this.trackGroups = trackGroups;
            this.formatSupport = formatSupport;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        public int getTrackFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return formatSupport[rendererIndex][groupIndex][trackIndex] & RendererCapabilities.FORMAT_SUPPORT_MASK;
        }

        /** The lowest adaptive support among the group's handled tracks. */
        public int getAdaptiveSupport(int rendererIndex, int groupIndex, boolean includeCapabilitiesExceededTracks) {
            int adaptiveSupport = RendererCapabilities.ADAPTIVE_SEAMLESS;
            for (int support : formatSupport[rendererIndex][groupIndex]) {
                int format = support & RendererCapabilities.FORMAT_SUPPORT_MASK;
                if (format == RendererCapabilities.FORMAT_HANDLED || (includeCapabilitiesExceededTracks && format == 3)) {
                    // Differing MIME types among the tracks don't lower the result here; ExoPlayer
                    // then caps it by the renderer's support for mixed-MIME-type adaptation.
                    adaptiveSupport = Math.min(adaptiveSupport, support & RendererCapabilities.ADAPTIVE_SUPPORT_MASK);
                }
            }
            return adaptiveSupport;
        }
    }

    private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new HashMap<>();
    private final Set<Integer> disabledRenderers = new HashSet<>();
    private MappedTrackInfo currentMappedTrackInfo;

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (disabledRenderers.contains(rendererIndex) == disabled) {
            return;
        }
        if (disabled) {
            disabledRenderers.add(rendererIndex);
        } else {
            disabledRenderers.remove(rendererIndex);
        }
        invalidate();
    }

    public final boolean getRendererDisabled(int rendererIndex) {
        return disabledRenderers.contains(rendererIndex);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        if (overrides == null) {
            overrides = new HashMap<>();
            selectionOverrides.put(rendererIndex, overrides);
        }
        if (overrides.containsKey(groups) && overrides.get(groups) == override) {
            return;
        }
        overrides.put(groups, override);
        invalidate();
    }

    public final boolean hasSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        return overrides != null && overrides.containsKey(groups);
    }

    public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
        return overrides != null ? overrides.get(groups) : null;
    }

    public final void clearSelectionOverrides(int rendererIndex) {
        Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.remove(rendererIndex);
        if (overrides != null && !overrides.isEmpty()) {
            invalidate();
        }
    }

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final TrackSelectionArray selectTracks(RendererCapabilities[] rendererCapabilities, TrackGroupArray trackGroups)
            throws ExoPlaybackException {
        int rendererCount = rendererCapabilities.length;
        List<List<TrackGroup>> rendererGroups = new ArrayList<>();
        List<List<int[]>> rendererSupports = new ArrayList<>();
        for (int i = 0; i < rendererCount; i++) {
            rendererGroups.add(new ArrayList<TrackGroup>());
            rendererSupports.add(new ArrayList<int[]>());
        }
        for (int g = 0; g < trackGroups.length; g++) {
            TrackGroup group = trackGroups.get(g);
            int bestRenderer = rendererCount;
            int bestLevel = 0;
            int[] bestSupport = null;
            for (int r = 0; r < rendererCount; r++) {
                int[] support = new int[group.length];
                int level = 0;
                for (int t = 0; t < group.length; t++) {
                    support[t] = rendererCapabilities[r].supportsFormat(group.getFormat(t));
                    level = Math.max(level, support[t] & RendererCapabilities.FORMAT_SUPPORT_MASK);
                }
                if (level > bestLevel) {
                    bestRenderer = r;
                    bestLevel = level;
                    bestSupport = support;
                }
            }
            // Groups that no renderer supports are dropped here; ExoPlayer keeps them in
            // MappedTrackInfo as unassociated track groups.
            if (bestRenderer < rendererCount) {
                rendererGroups.get(bestRenderer).add(group);
                rendererSupports.get(bestRenderer).add(bestSupport);
            }
        }
        TrackGroupArray[] rendererTrackGroupArrays = new TrackGroupArray[rendererCount];
        int[][][] rendererFormatSupports = new int[rendererCount][][];
        for (int r = 0; r < rendererCount; r++) {
            rendererTrackGroupArrays[r] = new TrackGroupArray(rendererGroups.get(r).toArray(new TrackGroup[0]));
            rendererFormatSupports[r] = rendererSupports.get(r).toArray(new int[0][]);
        }

        TrackSelection[] trackSelections = selectTracks(rendererCapabilities, rendererTrackGroupArrays, rendererFormatSupports);
        for (int r = 0; r < rendererCount; r++) {
            if (getRendererDisabled(r)) {
                trackSelections[r] = null;
            } else if (hasSelectionOverride(r, rendererTrackGroupArrays[r])) {
                SelectionOverride override = getSelectionOverride(r, rendererTrackGroupArrays[r]);
                trackSelections[r] = override == null ? null : override.createTrackSelection(rendererTrackGroupArrays[r]);
            }
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroupArrays, rendererFormatSupports);
        return new TrackSelectionArray(trackSelections);
    }

    protected abstract TrackSelection[] selectTracks(RendererCapabilities[] rendererCapabilities,
            TrackGroupArray[] rendererTrackGroupArrays, int[][][] rendererFormatSupports) throws ExoPlaybackException;
}
