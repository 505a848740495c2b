/*
 * Tests two player helpers away from any screen. The first is CustomLoadControl, covering its
 * buffer byte target, its 60-second and 120-second loading bands, its progress callback and its
 * 2.5-second start threshold. The second is PlayerUtil.describeFormat, covering the text it builds
 * for video, audio and text formats. Real renderers come from DefaultRenderersFactory, and the
 * selections are FixedTrackSelections over one-format groups.
 */
package tv.iptv.stream.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Test
    public void customLoadControlBandsAndTargets() throws Exception {
        long[] progress = new long[2];
        // The callback copies its two arguments into the array so the test can read them back
        // after shouldContinueLoading.
        CustomLoadControl control = new CustomLoadControl(null, null, (buffered, max) -> {
            progress[0] = buffered;
            progress[1] = max;
        });
        // In this array index 0 is the video renderer and index 1 the audio renderer, which the
        // reordered call below relies on.
        Renderer[] renderers = new DefaultRenderersFactory(RuntimeEnvironment.getApplication(), null, 0).createRenderers(null);
        FixedTrackSelection video = new FixedTrackSelection(new TrackGroup(Format.createVideoContainerFormat("v", "video/avc", 1, 1, 1, 1, 0)), 0);
        FixedTrackSelection audio = new FixedTrackSelection(new TrackGroup(Format.createAudioContainerFormat("a", "audio/mp4a-latm", 1, 2, 1, 0, "eng")), 0);
        // The multiplier applies to the running total when a video renderer is reached.
        control.onTracksSelected(renderers, TrackGroupArray.EMPTY, new TrackSelectionArray(video, audio, null));
        // With video first, the video size is added and multiplied by four before the audio size
        // is added; the renderer with a null selection adds nothing.
        assertEquals(4 * C.DEFAULT_VIDEO_BUFFER_SIZE + C.DEFAULT_AUDIO_BUFFER_SIZE, PlayerTestCase.get(CustomLoadControl.class, control, "targetBufferBytes"));
        control.onTracksSelected(new Renderer[] {renderers[1], renderers[0]}, TrackGroupArray.EMPTY, new TrackSelectionArray(audio, video));
        // With audio first, both sizes are already in the total when the video renderer multiplies
        // it, so the whole sum is multiplied by four.
        assertEquals(4 * (C.DEFAULT_AUDIO_BUFFER_SIZE + C.DEFAULT_VIDEO_BUFFER_SIZE), PlayerTestCase.get(CustomLoadControl.class, control, "targetBufferBytes"));

        // Bands at 60 s and 120 s; in between, loading goes on until the allocator holds the target.
        control.onTracksSelected(new Renderer[] {renderers[1]}, TrackGroupArray.EMPTY, new TrackSelectionArray(audio));
        // Times are in microseconds: 121 s is above the 120 s upper band, so loading stops, and
        // the callback receives the buffered time and the 120 s limit.
        assertFalse(control.shouldContinueLoading(121000000));
        assertEquals(121000000, progress[0]);
        assertEquals(120000000, progress[1]);
        Allocator allocator = control.getAllocator();
        // With only audio selected the target is the audio buffer size, and this loop allocates
        // one segment fewer than that target.
        for (int i = 1; i < C.DEFAULT_AUDIO_BUFFER_SIZE / C.DEFAULT_BUFFER_SEGMENT_SIZE; i++) {
            allocator.allocate();
        }
        // At 90 s, between the bands, loading goes on because the allocator is one segment short
        // of the target.
        assertTrue(control.shouldContinueLoading(90000000));
        allocator.allocate();
        // One more segment reaches the target, so loading stops at the same buffered time.
        assertFalse(control.shouldContinueLoading(90000000));
        // Below the 60 s lower band loading goes on even though the allocator is full.
        assertTrue(control.shouldContinueLoading(59000000));

        // 2.5 s buffered starts playback, after a rebuffer too.
        assertFalse(control.shouldStartPlayback(2499999, false));
        assertTrue(control.shouldStartPlayback(2500000, false));
        assertFalse(control.shouldStartPlayback(2499999, true));
        assertTrue(control.shouldStartPlayback(2500000, true));
    }

    @Test
    public void describeFormat() {
        // A bitrate of 2500000 is shown as megabits with two decimals, after the resolution and
        // before the id and MIME type.
        assertEquals("1280x720, 2.50Mbit, id:0, video/avc",
                PlayerUtil.describeFormat(Format.createVideoContainerFormat("0", "video/avc", 2500000, 1280, 720, 25, 0)));
        // Audio shows language, channels and sample rate first, and 128000 bit/s rounds to
        // 0.13Mbit.
        assertEquals("eng, 2ch, 48000Hz, 0.13Mbit, id:a1, audio/mp4a-latm",
                PlayerUtil.describeFormat(Format.createAudioContainerFormat("a1", "audio/mp4a-latm", 128000, 2, 48000, 0, "eng")));
        // Without an id, with unset values of -1 and the "und" language, only the MIME type is
        // left.
        assertEquals("audio/mp4a-latm", PlayerUtil.describeFormat(Format.createAudioContainerFormat(null, "audio/mp4a-latm", -1, -1, -1, 0, "und")));
        // The three-letter code is shown as a language name, while "en" below stays as given and a
        // null language becomes "unknown".
        assertEquals("Spanish", PlayerUtil.describeFormat(Format.createTextContainerFormat("s", "text/vtt", -1, 0, "spa")));
        assertEquals("en", PlayerUtil.describeFormat(Format.createTextContainerFormat("s", "text/vtt", -1, 0, "en")));
        assertEquals("unknown", PlayerUtil.describeFormat(Format.createTextContainerFormat("s", "text/vtt", -1, 0, null)));
    }
}
