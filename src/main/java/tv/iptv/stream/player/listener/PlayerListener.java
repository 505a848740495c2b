/*
 * Callback through which the player handler reports a playback error along with itself.
 */
package tv.iptv.stream.player.listener;

import com.google.android.exoplayer2.ExoPlaybackException;

import tv.iptv.stream.player.ExoPlayerVideoHandler;

public interface PlayerListener {

    void onPlayerError(final ExoPlayerVideoHandler playerHandler, ExoPlaybackException err);

}
