/*
 * Checks the VOD model parsing and the saved playback positions without any screen. fromJson turns
 * the array under the given key into items of the requested type. It fills defaults for absent
 * fields and throws JSONException when the key or an item's id is missing. getVideoUrl builds the
 * stream address from the signed-in account (hence signIn first), the stream id and the container
 * extension. saveProgress, getPlaybackPosition and clearProgress keep one position per item id in
 * the UserManager's storage, and give 0 when nothing is saved.
 */
package tv.iptv.stream.vod;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodMovie;
import tv.iptv.stream.vod.model.VodTvEpisode;
import tv.iptv.stream.vod.model.VodTvShow;
import tv.iptv.stream.vod.model.VodType;

public class VodModelTest extends AppTestCase {

    @Test
    public void fromJsonBuildsTheItemsOfTheType() throws Exception {
        signIn();
        JSONObject json = new JSONObject("{\"results\": ["
                + "{\"id\": \"e7\", \"streamId\": 7, \"containerExtension\": \"mkv\", \"season\": 2, \"episode\": 5,"
                + " \"title\": \"T\", \"showName\": \"S\", \"genreIds\": [3, 4], \"rating\": 6.5, \"popularity\": 9},"
                + "{\"id\": \"e8\"}]}");

        // The type argument, not the JSON, decides the class of each item: here every entry
        // becomes a VodTvEpisode.
        List<VodItem> episodes = VodItem.fromJson(json, VodType.tvepisode, "results");
        VodTvEpisode episode = (VodTvEpisode) episodes.get(0);
        assertEquals(VodType.tvepisode, episode.getType());
        assertEquals(2, episode.getSeason());
        assertEquals(5, episode.getEpisode());
        assertEquals("e7", episode.getVodId());
        assertEquals(asList(3, 4), episode.getGenreIds());
        assertEquals(6.5f, episode.getRating(), 0f);
        // The account part of the path comes from signIn(); the file name is streamId 7 with
        // containerExtension mkv.
        assertEquals("http://streamsvc.example/movie/iptv_demo/demo/7.mkv", episode.getVideoUrl(context()));
        // absent fields: empty texts, zero numbers, no genres, mp4
        VodItem bare = episodes.get(1);
        assertEquals("", bare.getTitle());
        assertEquals(0f, bare.getRating(), 0f);
        assertTrue(bare.getGenreIds().isEmpty());
        // With no streamId and no containerExtension, the name falls back to 0 and mp4.
        assertTrue(bare.getVideoUrl(context()).endsWith("/0.mp4"));

        // The same JSON parsed as movie or tv gives VodMovie or VodTvShow items.
        assertTrue(VodItem.fromJson(json, VodType.movie, "results").get(0) instanceof VodMovie);
        assertTrue(VodItem.fromJson(json, VodType.tv, "results").get(0) instanceof VodTvShow);
        // The first input has no results key, and the second has an item without an id; both must
        // throw.
        for (String bad : new String[]{"{}", "{\"results\": [{\"title\": \"no id\"}]}"}) {
            try {
                VodItem.fromJson(new JSONObject(bad), VodType.movie, "results");
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void progressIsSavedPerItemAndCleared() {
        UserManager userManager = new UserManager(context());
        // An item with nothing saved reads as position 0.
        assertEquals(0, VodUtil.getPlaybackPosition(userManager, "m1"));

        // Arguments are the item id, then 600000, then 90000; the last is the position read back
        // below.
        VodUtil.saveProgress(userManager, "m1", 600000, 90000);
        assertEquals(90000, VodUtil.getPlaybackPosition(userManager, "m1"));
        // Progress is kept per item id, so m2 still reads 0.
        assertEquals(0, VodUtil.getPlaybackPosition(userManager, "m2"));

        VodUtil.clearProgress(userManager, "m1");
        assertEquals(0, VodUtil.getPlaybackPosition(userManager, "m1"));
    }
}
