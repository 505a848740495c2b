/*
 * Lets the user pick, in a dialog, which tracks one renderer should play: none at all, the
 * selector's own default, one fixed track, or several tracks of one group, cycled at random or
 * handled by the supplied factory. showSelectionDialog reads the renderer's groups, its adaptive
 * support and the selector's current settings, then builds one checkable row per option. Row
 * clicks only change the pending disabled flag and override and refresh the check marks. The OK
 * button alone writes that pending state back to the MappingTrackSelector; Cancel discards it.
 */
package tv.iptv.stream.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.Arrays;

import tv.iptv.stream.R;

/**
 * Helper class for obtaining a {@link MappingTrackSelector.SelectionOverride} based on a discrete
 * selection interface.
 */
/* package */ final class TrackSelectionHelper implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Shared by every helper: fixedFactory backs any override holding exactly one track, and
     * randomFactory backs multi-track overrides when the random row is checked.
     */
    private static final TrackSelection.Factory fixedFactory = new FixedTrackSelection.Factory();
    private static final TrackSelection.Factory randomFactory = new RandomTrackSelection.Factory();

    private final MappingTrackSelector trackSelector;
    /**
     * When null, no group is marked adaptive, so setOverride never picks this factory.
     */
    private final TrackSelection.Factory trackSelectionFactory;

    /**
     * Set for each dialog by showSelectionDialog and read by buildView and the click handlers, so
     * they describe only the renderer last shown.
     */
    private MappingTrackSelector.MappedTrackInfo trackInfo;
    private int rendererIndex;
    private TrackGroupArray trackGroups;
    private boolean[] adaptiveSupported;

    /**
     * Pending choice shown by the check marks; it reaches trackSelector only in
     * onClick(DialogInterface, int).
     */
    private boolean disabled;
    private MappingTrackSelector.SelectionOverride selectionOverride;

    private CheckedTextView disabledOption;
    private CheckedTextView defaultOption;
    private CheckedTextView randomOption;
    /**
     * Indexed [groupIndex][trackIndex] to match trackGroups, so updateOptionStates can check each
     * row against the override.
     */
    private CheckedTextView[][] trackOptions;

    /**
     * @param trackSelector A track selector.
     * @param trackSelectionFactory A factory for creating selections for individual tracks, or null
     * if adaptation between multiple tracks is not supported.
     */
    public TrackSelectionHelper(MappingTrackSelector trackSelector, TrackSelection.Factory trackSelectionFactory) {
        this.trackSelector = trackSelector;
        this.trackSelectionFactory = trackSelectionFactory;
    }

    /**
     * Shows the selection dialog for a given renderer.
     *
     * @param activity The parent activity.
     * @param title The dialog's title.
     * @param trackInfo The current track information.
     * @param rendererIndex The index of the renderer.
     */
    public void showSelectionDialog(Activity activity, CharSequence title, MappingTrackSelector.MappedTrackInfo trackInfo, int rendererIndex) {
        this.trackInfo = trackInfo;
        this.rendererIndex = rendererIndex;
        trackGroups = this.trackInfo.getTrackGroups(rendererIndex);
        adaptiveSupported = new boolean[trackGroups.length];
        for (int i = 0; i < trackGroups.length; i++) {
            // A group counts as adaptive only if a factory exists, the renderer does not report
            // ADAPTIVE_NOT_SUPPORTED for it, and it has more than one track. A three-track group
            // qualifies, while a one-track group never does.
            adaptiveSupported[i] = trackSelectionFactory != null
                    && trackInfo.getAdaptiveSupport(rendererIndex, i, false) != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
                    && trackGroups.get(i).length > 1;
        }
        disabled = trackSelector.getRendererDisabled(rendererIndex);
        // Starting from the selector's current state lets the dialog open with the active choice
        // already checked.
        selectionOverride = trackSelector.getSelectionOverride(rendererIndex, trackGroups);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // buildView must run after the fields above are filled, since it reads trackGroups and
        // adaptiveSupported. Cancel has no listener, so it just closes the dialog and leaves the
        // selector untouched.
        builder.setTitle(title)
                .setView(buildView(builder.getContext()))
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs only for OK. A null override means Default or Disabled was chosen, so any override
        // on this renderer is cleared.
        trackSelector.setRendererDisabled(rendererIndex, disabled);
        if (selectionOverride != null) {
            trackSelector.setSelectionOverride(rendererIndex, trackGroups, selectionOverride);
        } else {
            trackSelector.clearSelectionOverrides(rendererIndex);
        }
    }

    // View.OnClickListener

    @Override
    public void onClick(View view) {
        // CheckedTextView does not toggle itself on click, so isChecked() below still holds the
        // state from before the click.
        if (view == disabledOption) {
            disabled = true;
            selectionOverride = null;
        } else if (view == defaultOption) {
            disabled = false;
            selectionOverride = null;
        } else if (view == randomOption) {
            // This row is clickable only while the override has more than one track, so it is not
            // null here. Negating the old check state flips random adaptation on or off.
            MappingTrackSelector.SelectionOverride override = selectionOverride;
            setOverride(override.groupIndex, override.tracks, !randomOption.isChecked());
        } else {
            disabled = false;
            @SuppressWarnings("unchecked")
            Pair<Integer, Integer> tag = (Pair<Integer, Integer>) view.getTag();
            int groupIndex = tag.first;
            int trackIndex = tag.second;
            // A click starts a new single fixed track whenever the group is not adaptive, nothing
            // is selected, or the click lands in another group. With an override on group 0
            // holding [0, 2], clicking group 1 track 1 gives group 1 with [1].
            if (!adaptiveSupported[groupIndex] || selectionOverride == null || selectionOverride.groupIndex != groupIndex) {
                selectionOverride = new MappingTrackSelector.SelectionOverride(fixedFactory, groupIndex, trackIndex);
            } else {
                CheckedTextView checkedView = (CheckedTextView) view;
                boolean isEnabled = checkedView.isChecked();
                // isEnabled is the row's state before the click: unchecked means the track is
                // added, checked means it is removed.
                int trackCount = selectionOverride.length;
                if (!isEnabled) {
                    // Adding a track to an existing override.
                    setOverride(groupIndex, appendTrack(selectionOverride, trackIndex), randomOption.isChecked());
                } else if (trackCount == 1) {
                    // Last track being removed, so disable the renderer.
                    selectionOverride = null;
                    // The override is dropped instead of being left empty, so unticking the only
                    // track ends up as Disabled.
                    disabled = true;
                } else {
                    // Removing an existing track from the override.
                    setOverride(groupIndex, removeTrack(selectionOverride, trackIndex), randomOption.isChecked());
                }
            }
        }
        // Every branch changes only state, so check marks are always recomputed from disabled and
        // selectionOverride.
        updateOptionStates();
    }

    @SuppressLint("InflateParams")
    private View buildView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A null parent is intended because the view goes into the dialog; the annotation silences
        // the lint warning.
        View view = inflater.inflate(R.layout.track_selection_dialog, null);
        ViewGroup root = view.findViewById(R.id.track_dialog_root);

        // Add disabled option.
        TypedArray attributeArray = context.getTheme().obtainStyledAttributes(new int[] {
                android.R.attr.selectableItemBackground});
        // Resolves the theme's selectableItemBackground so rows show touch feedback; 0 is returned
        // if the theme lacks it.
        int selectableItemBackgroundResourceId = attributeArray.getResourceId(0, 0);
        // A TypedArray must be recycled once its values have been read.
        attributeArray.recycle();
        disabledOption = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, root, false);
        disabledOption.setBackgroundResource(selectableItemBackgroundResourceId);
        disabledOption.setText("Disabled");
        disabledOption.setFocusable(true);
        disabledOption.setOnClickListener(this);
        root.addView(disabledOption);
        // Add default option.
        defaultOption = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, root, false);
        defaultOption.setBackgroundResource(selectableItemBackgroundResourceId);
        defaultOption.setText("Default");
        defaultOption.setFocusable(true);
        defaultOption.setOnClickListener(this);
        // Divider placed between Disabled and Default.
        root.addView(inflater.inflate(R.layout.track_selection_divider, root, false));
        root.addView(defaultOption);

        // Add tracks.
        boolean haveAdaptiveTracks = false;
        trackOptions = new CheckedTextView[trackGroups.length][];
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            boolean groupIsAdaptive = adaptiveSupported[groupIndex];
            haveAdaptiveTracks |= groupIsAdaptive;
            trackOptions[groupIndex] = new CheckedTextView[group.length];
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                // A divider goes before the first track of each group, so groups stay apart and an
                // empty group adds none.
                if (trackIndex == 0) {
                    root.addView(inflater.inflate(R.layout.track_selection_divider, root, false));
                }
                // Adaptive groups use multiple-choice rows so several tracks can show as ticked at
                // once.
                int trackViewLayoutId = groupIsAdaptive ? android.R.layout.simple_list_item_multiple_choice
                        : android.R.layout.simple_list_item_single_choice;
                CheckedTextView trackView = (CheckedTextView) inflater.inflate(trackViewLayoutId, root, false);
                trackView.setBackgroundResource(selectableItemBackgroundResourceId);
                trackView.setText(PlayerUtil.describeFormat(group.getFormat(trackIndex)));
                // Only tracks the renderer reports as FORMAT_HANDLED get a tag and a listener.
                // Every view that reaches the tag branch of onClick therefore carries a Pair of
                // group and track index; the other rows are disabled.
                if (trackInfo.getTrackFormatSupport(rendererIndex, groupIndex, trackIndex) == RendererCapabilities.FORMAT_HANDLED) {
                    trackView.setFocusable(true);
                    trackView.setTag(Pair.create(groupIndex, trackIndex));
                    trackView.setOnClickListener(this);
                } else {
                    trackView.setFocusable(false);
                    trackView.setEnabled(false);
                }
                trackOptions[groupIndex][trackIndex] = trackView;
                root.addView(trackView);
            }
        }

        // Without an adaptive group no multi-track override can arise, so the random row is left
        // out and randomOption stays null.
        if (haveAdaptiveTracks) {
            // Add adaptive track option.
            randomOption = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_multiple_choice, root, false);
            randomOption.setBackgroundResource(selectableItemBackgroundResourceId);
            randomOption.setText("Random adaptaio");
            randomOption.setOnClickListener(this);
            root.addView(inflater.inflate(R.layout.track_selection_divider, root, false));
            root.addView(randomOption);
        }

        // Shows the state read in showSelectionDialog before the user clicks anything.
        updateOptionStates();
        return view;
    }

    private void updateOptionStates() {
        // Default is checked only when the renderer is enabled and has no override. A track row is
        // checked only if the override targets its group and contains its index.
        disabledOption.setChecked(disabled);
        defaultOption.setChecked(!disabled && selectionOverride == null);
        for (int i = 0; i < trackOptions.length; i++) {
            for (int j = 0; j < trackOptions[i].length; j++) {
                trackOptions[i][j].setChecked(selectionOverride != null && selectionOverride.groupIndex == i && selectionOverride.containsTrack(j));
            }
        }
        if (randomOption != null) {
            // Random applies only to multi-track overrides. When the row is disabled its check
            // state is left unchanged.
            boolean enableRandomOption = !disabled && selectionOverride != null && selectionOverride.length > 1;
            randomOption.setEnabled(enableRandomOption);
            randomOption.setFocusable(enableRandomOption);
            if (enableRandomOption) {
                randomOption.setChecked(!disabled && selectionOverride.factory instanceof RandomTrackSelection.Factory);
            }
        }
    }

    private void setOverride(int group, int[] tracks, boolean enableRandomAdaptation) {
        // For example, [1] gets fixedFactory; [0, 2] gets randomFactory when random is on, else
        // trackSelectionFactory.
        TrackSelection.Factory factory = tracks.length == 1 ? fixedFactory
                : (enableRandomAdaptation ? randomFactory : trackSelectionFactory);
        selectionOverride = new MappingTrackSelector.SelectionOverride(factory, group, tracks);
    }

    // Track array manipulation.

    private static int[] appendTrack(MappingTrackSelector.SelectionOverride override, int newTrackIndex) {
        // Copies before appending, so the override's own array stays unchanged. Order follows
        // clicks: [0, 2] plus 1 gives [0, 2, 1].
        int[] tracks = override.tracks;
        tracks = Arrays.copyOf(tracks, tracks.length + 1);
        tracks[tracks.length - 1] = newTrackIndex;
        return tracks;
    }

    private static int[] removeTrack(MappingTrackSelector.SelectionOverride override, int removeIndex) {
        // removeIndex must appear in the override exactly once; onClick calls this only for a
        // checked row, so it does. Removing 2 from [0, 2, 1] walks all three entries and yields
        // [0, 1].
        int[] tracks = new int[override.length - 1];
        int trackCount = 0;
        for (int i = 0; i < tracks.length + 1; i++) {
            int track = override.tracks[i];
            if (track != removeIndex) {
                tracks[trackCount++] = track;
            }
        }
        return tracks;
    }

}
