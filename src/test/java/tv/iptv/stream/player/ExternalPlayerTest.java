/*
 * Checks how a movie is handed to an external player, with the default_player setting picking the
 * player type. The launch either starts the external app for a result, passing the final stream
 * address, the title and the saved position, or shows an error dialog naming the missing player.
 */
package tv.iptv.stream.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.vod.VodUtil;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodType;

public class ExternalPlayerTest extends PlayerTestCase {

    /** Plays the movie the way the VOD screens do with the default_player setting. */
    private void play(VaderActivity activity, String defaultPlayer) throws Exception {
        // The choice is stored and read back into a PlayerType, falling back to exoplayer when the
        // setting is unset.
        UserManager userManager = new UserManager(context());
        userManager.putStringPreference("default_player", defaultPlayer);
        VodItem movie = VodItem.fromJson(new JSONObject("{\"items\": [{\"id\": \"m101\", \"streamId\": 101, \"title\": \"Arctic Run\"}]}"),
                VodType.movie, "items").get(0);
        PlayerType type = PlayerType.valueOf(userManager.getStringPreference("default_player", PlayerType.exoplayer.name()));
        PlayerUtil.playMedia(activity, type, movie, userManager);
    }

    @Test
    public void externalPlayerGetsTheFinalUrlOrTheMissingPlayerIsNamed() throws Exception {
        // The saved progress for m101 supplies the 90000 that is expected below as the position
        // extra.
        VodUtil.saveProgress(new UserManager(context()), "m101", 600000, 90000);
        VaderActivity activity = Robolectric.buildActivity(VaderActivity.class).setup().get();

        play(activity, "vlc");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("org.videolan.vlc", started.intent.getComponent().getPackageName());
        // The app is started for a result, with the player's own code as the request code.
        assertEquals(PlayerType.vlc.getCode(), started.requestCode);
        assertEquals("http://s1.streamsvc.example/hlsr/movie/101/master.m3u8", started.intent.getDataString());
        assertEquals("Arctic Run", started.intent.getStringExtra("title"));
        assertEquals(90000, started.intent.getIntExtra("position", 0));

        // The second player is not available in the test environment, so an error dialog is
        // expected instead of a launch.
        play(activity, "mxplayer");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Playback Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Unable to play media using MX Player. Ensure that MX Player is installed correctly in your Applications.",
                shadowOf(dialog).getMessage().toString());
    }
}
