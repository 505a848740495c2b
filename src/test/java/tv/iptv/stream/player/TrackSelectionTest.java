/*
 * Checks the track dialog against the handler's MappingTrackSelector. playMovie must run first: it
 * opens a movie, waits until the subtitles button shows, and then takes the selector by
 * reflection. option, click and press find the latest dialog's CheckedTextView rows by exact text
 * and press its buttons. The asserts then read the selector's overrides and its disabled flags for
 * the video and text renderers.
 */
package tv.iptv.stream.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;

public class TrackSelectionTest extends PlayerTestCase {
    /**
     * These are renderer indexes into the mapped track info: 0 for video and 2 for text.
     */
    private static final int VIDEO = 0;
    private static final int TEXT = 2;

    private FullScreenVideoActivity activity;
    private MappingTrackSelector selector;

    private void playMovie() throws Exception {
        activity = fullScreen(VadersAPI.getMovieStreamUrl(context(), 101, "mp4"), false, null).get();
        View subtitles = activity.findViewById(R.id.exo_subtitles);
        // Waiting for the subtitles button means tracks are mapped, so getCurrentMappedTrackInfo
        // returns data in the tests.
        waitFor(() -> subtitles.getVisibility() == View.VISIBLE);
        selector = (MappingTrackSelector) get(ExoPlayerVideoHandler.class, handler(), "trackSelector");
    }

    private static CheckedTextView option(String text) {
        // The search covers only the direct children of the dialog root, and a missing option
        // fails the test with its text.
        ViewGroup root = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.track_dialog_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof CheckedTextView && ((CheckedTextView) child).getText().toString().equals(text)) {
                return (CheckedTextView) child;
            }
        }
        throw new AssertionError("no option " + text);
    }

    private static void click(String text) {
        option(text).performClick();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // advance(0) runs tasks posted by the button, so its effect reaches the selector before
        // the next assert.
        advance(0);
    }

    @Test
    public void subtitleChoiceReachesTheTrackSelectorOnOkOnly() throws Exception {
        playMovie();
        TrackGroupArray texts = selector.getCurrentMappedTrackInfo().getTrackGroups(TEXT);
        // The movie has two text groups, and the second one, at index 1, is labelled Spanish in
        // the dialog.
        assertEquals(2, texts.length);

        activity.findViewById(R.id.exo_subtitles).performClick();
        assertTrue(option("Default").isChecked());
        click("Spanish");
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK applies the pick as an override on text group 1.
        assertEquals(1, selector.getSelectionOverride(TEXT, texts).groupIndex);

        activity.findViewById(R.id.exo_subtitles).performClick();
        assertTrue(option("Spanish").isChecked());
        click("Disabled");
        // Cancel discards the pick of Disabled, so the renderer stays enabled and the Spanish
        // override stays in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(selector.getRendererDisabled(TEXT));
        assertEquals(1, selector.getSelectionOverride(TEXT, texts).groupIndex);

        activity.findViewById(R.id.exo_subtitles).performClick();
        click("Disabled");
        // OK with Disabled both disables the text renderer and removes its override.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(selector.getRendererDisabled(TEXT));
        assertNull(selector.getSelectionOverride(TEXT, texts));
    }

    @Test
    public void overrideEditingOfAnAdaptiveGroup() throws Exception {
        playMovie();
        // A separate helper with an adaptive factory is shown on the same selector for the video
        // renderer.
        TrackSelectionHelper helper = new TrackSelectionHelper(selector, new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter(null, null)));
        helper.showSelectionDialog(activity, "Video", selector.getCurrentMappedTrackInfo(), VIDEO);
        String hd = "1280x720, 2.50Mbit, id:0, video/avc";
        String sd = "640x360, 0.80Mbit, id:1, video/avc";
        CheckedTextView random = option("Random adaptaio");

        click(hd);
        click(sd);
        // Both tracks of the group are combined, which allows random adaptation.
        assertTrue(option(hd).isChecked() && option(sd).isChecked() && random.isEnabled() && !random.isChecked());
        click("Random adaptaio");
        assertTrue(random.isChecked());
        click(hd);
        // Removing the HD track leaves one track, which turns the random option off and disables
        // it.
        assertTrue(!option(hd).isChecked() && option(sd).isChecked() && !random.isEnabled());
        // Removing the last track disables the renderer.
        click(sd);
        // Removing the last track checks Disabled, and OK carries that into the selector.
        assertTrue(option("Disabled").isChecked() && !option(sd).isChecked());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(selector.getRendererDisabled(VIDEO));
    }
}
