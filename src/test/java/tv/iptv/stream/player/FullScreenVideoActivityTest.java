/*
 * Exercises the full-screen player screen end to end through the helpers of PlayerTestCase. Each
 * test builds the activity from intent extras, then polls the ExoPlayerVideoHandler singleton's
 * player state and drives the main looper clock with advance(). The tests cover the order in which
 * the buffering indicator shows and hides, closing at the end of the stream or on back and stop
 * keys, and saving and clearing VOD progress. They also cover the toasts for streams that are
 * down, unreadable or timed out, and the retry that follows a timeout.
 */
package tv.iptv.stream.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.vod.VodUtil;

public class FullScreenVideoActivityTest extends PlayerTestCase {

    @Test
    public void playsTheRedirectedStreamWithBufferingIndicatorAndClosesAtItsEnd() throws Exception {
        // The false flag marks a VOD stream and the null vodId means no progress is read or saved.
        FullScreenVideoActivity activity = fullScreen(VadersAPI.getMovieStreamUrl(context(), 9001, "mp4"), false, null).get();
        View buffering = activity.findViewById(R.id.exo_buffering);
        // The indicator is awaited before the ready state because it hides once the player is
        // ready, so waiting in the other order could miss the visible phase.
        waitFor(() -> buffering.getVisibility() == View.VISIBLE);
        waitFor(() -> state() == Player.STATE_READY);
        assertEquals(View.GONE, buffering.getVisibility());
        // The player got the URL after the redirect to the account's server; its playlist lasts 30 s.
        assertEquals("http://s1.streamsvc.example/hlsr/movie/9001/master.m3u8", get(ExoPlayerVideoHandler.class, handler(), "uri").toString());
        // The 30000 ms duration is what makes the loop below end, since the screen closes when
        // playback reaches the end.
        assertEquals(30000, handler().getDuration());
        // Each poll moves the looper clock on by one second until the activity finishes, so about
        // 30 polls cover the 30-second playlist, bounded by waitFor's own limit.
        waitFor(() -> {
            advance(1000);
            return activity.isFinishing();
        });
    }

    @Test
    public void backStopsAndReleasesThePlayer() throws Exception {
        // The true flag marks a live stream and stream 101 is used.
        FullScreenVideoActivity activity = fullScreen(VadersAPI.getLiveStreamUrl(context(), 101), true, null).get();
        waitFor(() -> state() == Player.STATE_READY);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The handler reporting no playback and its player field being null show that back both
        // stops and releases the player.
        assertFalse(handler().isPlaying());
        assertEquals(null, player());
    }

    @Test
    public void vodResumesSavesProgressAndForgetsItPast85Percent() throws Exception {
        UserManager userManager = new UserManager(context());
        String url = VadersAPI.getMovieStreamUrl(context(), 101, "mp4");
        // This saves 120000 of 600000 ms for id m101, so the new screen should start near the
        // two-minute mark.
        VodUtil.saveProgress(userManager, "m101", 600000, 120000);
        ActivityController<FullScreenVideoActivity> controller = fullScreen(url, false, "m101");
        waitFor(() -> state() == Player.STATE_READY);
        // A position of at least 120000 shows playback resumed from the saved point instead of
        // from zero.
        assertTrue(handler().getPosition() >= 120000);
        // Twenty more seconds of looper time move the position past the saved one, so a fresh save
        // is larger than 120000.
        advance(20000);
        // The 15-second check runs at once when the screen resumes.
        controller.pause().resume();
        waitFor(() -> VodUtil.getPlaybackPosition(userManager, "m101") > 120000);
        // The first screen is fully torn down before a second one reuses the same handler
        // singleton.
        controller.pause().stop().destroy();

        // A position of 540000 of 600000 is 90 %, past the 85 % limit (510000), so the next
        // periodic check should reset the saved position.
        VodUtil.saveProgress(userManager, "m101", 600000, 540000);
        controller = fullScreen(url, false, "m101");
        waitFor(() -> state() == Player.STATE_READY && handler().getPosition() >= 540000);
        controller.pause().resume();
        // A saved position of 0 means progress was forgotten rather than updated.
        waitFor(() -> VodUtil.getPlaybackPosition(userManager, "m101") == 0);

        FullScreenVideoActivity activity = controller.get();
        // The media stop key alone finishes the screen and stops playback, without a back press.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertTrue(activity.isFinishing());
        assertFalse(handler().isPlaying());
        controller.pause().stop().destroy();
    }

    @Test
    public void deadUnreadableAndTimedOutStreams() throws Exception {
        List<ExoPlaybackException> reported = new ArrayList<>();
        // The listener is set on the singleton before the screen exists, and the count below shows
        // the screen's own listener is kept alongside it.
        handler().setPlayerListener((playerHandler, error) -> reported.add(error));
        // Live stream 99999 is one the stub cannot serve, which leads to the "down" toast.
        fullScreen(VadersAPI.getLiveStreamUrl(context(), 99999), true, null);
        waitFor(() -> "It appears that this stream is down. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // the screen's listener hears of the error once
        assertEquals(1, reported.size());

        // Live stream 9990 leads instead to the bad-format toast.
        fullScreen(VadersAPI.getLiveStreamUrl(context(), 9990), true, null);
        waitFor(() -> "Sorry, the server returned a bad format and cannot play at this time.".equals(ShadowToast.getTextOfLatestToast()));

        fullScreen(VadersAPI.getLiveStreamUrl(context(), 103), true, null);
        waitFor(() -> state() == Player.STATE_READY);
        SimpleExoPlayer first = player();
        // A read timeout (OkHttp's takes 30 s) as the player reports it to its listeners.
        ExoPlaybackException timeout = ExoPlaybackException.createForSource(new SocketTimeoutException("timeout"));
        // The player's private listeners collection is read by reflection, so the error reaches
        // every listener just as a real source error would.
        for (Object listener : (Iterable<?>) get(SimpleExoPlayer.class, first, "listeners")) {
            ((Player.EventListener) listener).onPlayerError(timeout);
        }
        // The retry toast shows at once, and the new player instance below shows the handler
        // rebuilt its player instead of reusing the failed one.
        assertEquals("Could not connect to stream. Retrying...", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, player());
        waitFor(() -> state() == Player.STATE_READY);
    }
}
