/*
 * Exercises the video-on-demand screen under Robolectric against the stub API server. It covers
 * the recently added rows, the TV and movie grids with their search, genre, category and sort
 * controls, the movie and show detail screens with their button lists, the season and episode
 * lists, and the intents that start playback. Most tests go through open(), which signs in, resets
 * the shared genre map and waits until genres and recent rows have loaded. Each interaction is
 * followed by settle() or a waitUntil poll so that layout and posted work run before views are
 * read. Views are looked up again by id after every change, because screen changes replace them.
 */
package tv.iptv.stream.vod;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import tv.iptv.stream.AppTestCase;
import tv.iptv.stream.R;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.stubserver.StubApiServer;
import tv.iptv.stream.vod.activity.VodActivity;
import tv.iptv.stream.vod.model.VodSearchCriteria;

/**
 * A fixed screen size, so that the same layout resources, and therefore the same laid-out rows and
 * grid cells, are used on every run.
 */
@Config(qualifiers = "w960dp-h540dp")
public class VodActivityTest extends AppTestCase {

    /**
     * Set by open(), or directly in the test that routes its own requests; every helper below
     * reads views through it.
     */
    private VodActivity activity;

    private void open() throws Exception {
        signIn();
        // genreNameById is static and outlives a test, so it is replaced before the build;
        // otherwise a map left by an earlier test would make the wait below pass at once.
        VodSearchCriteria.genreNameById = new HashMap<>();
        activity = Robolectric.buildActivity(VodActivity.class).setup().get();
        // Only a fresh genre load can put id 687 back into the new empty map, so this waits for
        // the activity's genre request to finish.
        waitUntil(() -> VodSearchCriteria.genreNameById.containsKey(687));
        // the recently added rows are in before a test switches screens
        waitUntil(() -> server.isQuietFor(200));
    }

    /** Runs the main looper with its clock moving, so that layout passes and posted work happen. */
    private void settle() {
        // Tasks posted with a delay run only once the 50 ms clock advance reaches them; longer
        // delays need repeated calls, which waitUntil provides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Each poll settles the main looper first, so the main-thread work that the condition depends
     * on (adapter updates, layout) runs between checks.
     */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            settle();
            return condition.call();
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong type only fails where the caller assigns the result;
        // an id that is not on screen gives null, which the assertNull checks rely on.
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Reads only the children that are laid out, in on-screen order, so rows scrolled out of view
     * are not listed; a child without the id throws NullPointerException.
     */
    private static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void click(int id) {
        view(id).performClick();
        settle();
    }

    private void clickButton(String label) {
        RecyclerView buttons = view(R.id.button_list);
        // The button is found by its label's position among the laid-out buttons; a missing label
        // gives index -1, getChildAt returns null and the click throws NullPointerException.
        buttons.getChildAt(texts(buttons, R.id.button).indexOf(label)).performClick();
        settle();
    }

    /**
     * The count must equal the number of items the stub serves for that menu (3 for TV and 4 for
     * movies in these tests), or the wait runs until it times out.
     */
    private GridView openGrid(int menuId, int count) throws Exception {
        click(menuId);
        GridView grid = view(R.id.fragment_vod_multi_view_gridview);
        waitUntil(() -> grid.getChildCount() == count);
        return grid;
    }

    private List<String> titles(GridView grid) {
        // Settling first lets a filter or sort that was just applied reach the grid's layout
        // before its children are read.
        settle();
        return texts(grid, R.id.item_title);
    }

    private void select(int spinnerId, String label) {
        AdapterView<?> spinner = view(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared to the label with equals, so the adapter must hold strings; when
            // no label matches, the selection is silently left as it was.
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        settle();
    }

    private Intent started() throws Exception {
        // Same peek-then-take pattern as nextScreen, with the looper settled on every poll.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void browseRecentlyAddedAndTheGrids() throws Exception {
        open();
        RecyclerView tvRow = view(R.id.fragment_vod_recents_tv_recycler);
        RecyclerView movieRow = view(R.id.fragment_vod_recents_movie_recycler);
        // Only the movie row is awaited because both rows come from the same recent-items answer;
        // three children means that answer is laid out.
        waitUntil(() -> movieRow.getChildCount() == 3);

        // The recent rows keep the server's order, while the TV grid below lists the same shows
        // sorted by title.
        assertEquals(asList("Night Harbour", "Quiz House", "Ash Planet"), texts(tvRow, R.id.item_title));
        assertEquals(asList("Arctic Run", "Bombay Nights", "Cold Orbit"), texts(movieRow, R.id.item_title));
        assertEquals(View.VISIBLE, view(R.id.fragment_vod_recents_movie_label).getVisibility());
        // The progress bar is hidden once the rows are filled.
        assertEquals(View.INVISIBLE, view(R.id.activity_vod_recents_progressbar).getVisibility());

        // The second child is the second movie in the row, so the detail must show Bombay Nights.
        movieRow.getChildAt(1).performClick();
        settle();
        assertEquals("Bombay Nights", text(R.id.movie_name));
        activity.onBackPressed();
        settle();
        // After back, the detail screen's views are gone from the activity, so the lookup gives
        // null.
        assertNull(view(R.id.movie_name));

        GridView grid = openGrid(R.id.activity_vod_menu_tv, 3);
        assertEquals(asList("Ash Planet", "Night Harbour", "Quiz House"), titles(grid));
        ((SearchView) view(R.id.fragment_vod_multi_view_searchview)).setQuery("HOUSE", false);
        assertEquals(asList("Quiz House"), titles(grid));

        // Position 0 of the filtered grid is the only remaining title, Quiz House.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        assertEquals("Quiz House", text(R.id.movie_name));
        activity.onBackPressed();
        settle();
        // back on the grid, the typed search still applies
        assertEquals(asList("Quiz House"), titles(view(R.id.fragment_vod_multi_view_gridview)));
    }

    @Test
    public void theGridFiltersBySearchGenreAndCategoryAndSorts() throws Exception {
        open();
        GridView grid = openGrid(R.id.activity_vod_menu_movies, 4);
        // With no sort chosen, the grid lists the movies by title from A to Z.
        assertEquals(asList("Arctic Run", "Bombay Nights", "Cold Orbit", "Dust Road"), titles(grid));

        select(R.id.fragment_vod_multi_view_sort_spinner, "By Title Z-A");
        assertEquals(asList("Dust Road", "Cold Orbit", "Bombay Nights", "Arctic Run"), titles(grid));
        select(R.id.fragment_vod_multi_view_sort_spinner, "By Popularity");
        // Popularity and rating give different orders, so each sort reads its own field from the
        // stub data.
        assertEquals(asList("Dust Road", "Cold Orbit", "Arctic Run", "Bombay Nights"), titles(grid));
        select(R.id.fragment_vod_multi_view_sort_spinner, "By Rating");
        assertEquals(asList("Dust Road", "Bombay Nights", "Arctic Run", "Cold Orbit"), titles(grid));

        // the genre spinner holds the type's own list, matched against the item's genre ids
        select(R.id.fragment_vod_multi_view_genre_spinner, "4K Movies");
        // Switching the genre spinner keeps the chosen sort.
        assertEquals(asList("Arctic Run", "Cold Orbit"), titles(grid));
        // the category spinner holds the loaded genres, matched against the item's category
        select(R.id.fragment_vod_multi_view_category_spinner, "Sci-Fi");
        assertEquals(asList("Cold Orbit"), titles(grid));
        ((SearchView) view(R.id.fragment_vod_multi_view_searchview)).setQuery("run", false);
        // Search, genre and category all apply together, and only Cold Orbit passed the first two,
        // but its title does not contain "run", so nothing is left.
        assertEquals(asList(), titles(grid));

        select(R.id.fragment_vod_multi_view_genre_spinner, "All Movies");
        select(R.id.fragment_vod_multi_view_category_spinner, "All Genres");
        // Resetting both spinners keeps the typed search, so only the title containing "run"
        // remains.
        assertEquals(asList("Arctic Run"), titles(grid));
    }

    @Test
    public void aMovieDetailPlaysOrContinuesAndBackCloses() throws Exception {
        open();
        GridView grid = openGrid(R.id.activity_vod_menu_movies, 4);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();

        // The poster URL is checked through the controller's text, which includes the image
        // address ending in m101.jpg.
        assertTrue(((SimpleDraweeView) view(R.id.movie_poster)).getController().toString().contains("m101.jpg"));
        assertEquals("Arctic Run", text(R.id.movie_name));
        assertEquals("A courier races a storm across the ice.", text(R.id.movie_description));
        // The item's genres are shown as names joined by a comma and a space.
        assertEquals("Action, 4K Movies", text(R.id.moive_genres));
        assertEquals(3.7f, ((RatingBar) view(R.id.movie_rating)).getRating(), 0.01f);
        // Without saved progress, the first button is Play.
        assertEquals(asList("Play", "Back"), texts(view(R.id.button_list), R.id.button));

        clickButton("Play");
        Intent play = started();
        assertEquals(FullScreenVideoActivity.class.getName(), play.getComponent().getClassName());
        // The stream URL is built from the signed-in account and the movie's stream id 101 with
        // its mp4 extension.
        assertEquals("http://streamsvc.example/movie/iptv_demo/demo/101.mp4", play.getStringExtra("videoUrl"));
        assertEquals("m101", play.getStringExtra("vodId"));
        // The activity also keeps the vod id of the item being played in a static field.
        assertEquals("m101", VodActivity.currentVodKey);

        clickButton("Back");
        // The Back button in the list closes the detail just as the back key does.
        assertNull(view(R.id.movie_name));

        // with saved progress the detail offers Continue, played by the chosen external player
        UserManager userManager = new UserManager(activity);
        VodUtil.saveProgress(userManager, "m101", 600000, 120000);
        userManager.putStringPreference("default_player", "vlc");
        // The grid is looked up again because closing the detail put a new grid view in place.
        grid = view(R.id.fragment_vod_multi_view_gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        assertEquals(asList("Continue", "Back"), texts(view(R.id.button_list), R.id.button));
        // Drops any intents still queued from the earlier play, so started() returns the one
        // launched by Continue.
        shadowOf(activity).clearNextStartedActivities();
        clickButton("Continue");
        Intent vlc = started();
        // With default_player set to vlc, Continue starts the external player instead of
        // FullScreenVideoActivity and passes the saved position.
        assertEquals("org.videolan.vlc", vlc.getComponent().getPackageName());
        assertEquals(120000, vlc.getIntExtra("position", 0));
    }

    @Test
    public void aShowListsSeasonsAndPlaysEpisodes() throws Exception {
        open();
        RecyclerView tvRow = view(R.id.fragment_vod_recents_tv_recycler);
        waitUntil(() -> tvRow.getChildCount() == 3);
        tvRow.getChildAt(0).performClick();
        settle();
        // A show's detail offers Seasons where a movie offers Play.
        assertEquals(asList("Seasons", "Back"), texts(view(R.id.button_list), R.id.button));

        clickButton("Seasons");
        RecyclerView seasons = view(R.id.fragment_vod_seasons_recycler);
        RecyclerView episodes = view(R.id.fragment_vod_episodes_recycler);
        // Episodes arrive in a separate request after the seasons, so the wait is on the episode
        // list.
        waitUntil(() -> episodes.getChildCount() > 0);
        assertEquals("Night Harbour", text(R.id.fragment_vod_detail_tv_title));
        // season 0 (extras) is left out, seasons ascend, episodes ascend within the focused season
        assertEquals(asList("Season 1", "Season 2"), texts(seasons, R.id.fragment_vod_season_item_season));
        assertEquals(asList("2 Episodes", "2 Episodes"), texts(seasons, R.id.fragment_vod_season_item_episodes));
        assertEquals(asList("S1:E1", "S1:E2"), texts(episodes, R.id.episode_item_label));
        assertEquals(asList("Arrival", "Fog"), texts(episodes, R.id.episode_item_title));

        // Focusing a season, not clicking it, switches the episode list to that season.
        seasons.getChildAt(1).requestFocus();
        settle();
        assertEquals(asList("S2:E1", "S2:E5"), texts(episodes, R.id.episode_item_label));
        // An episode without a title or description gets the placeholder texts; S2:E5 keeps its
        // own title.
        assertEquals(asList("Episode title not available", "Low Tide"), texts(episodes, R.id.episode_item_title));
        assertEquals("Episode description not available",
                texts(episodes, R.id.episode_item_description).get(0));

        episodes.getChildAt(1).performClick();
        Intent play = started();
        assertEquals(FullScreenVideoActivity.class.getName(), play.getComponent().getClassName());
        // The file name comes from the episode's stream id 203.
        assertEquals("http://streamsvc.example/movie/iptv_demo/demo/203.mp4", play.getStringExtra("videoUrl"));
        assertEquals("e203", play.getStringExtra("vodId"));

        activity.onBackPressed();
        settle();
        // Back from the seasons returns to the show's detail rather than the grid.
        assertNull(view(R.id.fragment_vod_seasons_recycler));
        assertEquals("Night Harbour", text(R.id.movie_name));
    }

    @Test
    public void screensLeftBeforeTheirAnswerArrivesDoNotCrash() throws Exception {
        // One latch holds every routed answer below until the screens that asked for them are
        // gone.
        CountDownLatch answer = new CountDownLatch(1);
        StubApiServer.Reply cutOff = StubApiServer.Reply.text(200, "not chunked");
        // The reply declares chunked encoding but its body is not chunked, so reading the movie
        // list breaks off part way.
        cutOff.headers.put("Transfer-Encoding", "chunked");
        // These routes replace the stub's normal answers and block until the latch is released.
        server.route(StubApiServer.API_HOST, "/vod/streams/recent", req -> {
            answer.await();
            return StubApiServer.Reply.json(new JSONObject().put("tv", new JSONArray()).put("movie", new JSONArray()));
        });
        server.routePrefix(StubApiServer.API_HOST, "/vod/streams/tv/", req -> {
            answer.await();
            return StubApiServer.Reply.json(new JSONArray());
        });
        server.route(StubApiServer.API_HOST, "/vod/streams/movie", req -> {
            answer.await();
            return cutOff;
        });
        signIn();
        VodSearchCriteria.genreNameById = new HashMap<>();
        // open() is not used because it waits for the server to go quiet, which cannot happen
        // while these requests are held.
        activity = Robolectric.buildActivity(VodActivity.class).setup().get();
        waitUntil(() -> VodSearchCriteria.genreNameById.containsKey(687));

        // the recently added rows, a show's seasons and the movies (whose answer breaks off) are each
        // left while their request is held back
        GridView grid = openGrid(R.id.activity_vod_menu_tv, 3);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();
        clickButton("Seasons");
        activity.onBackPressed();
        settle();
        // leaving the show for the movies puts the TV grid back for a moment, with its scroll to the show
        click(R.id.activity_vod_menu_movies);
        click(R.id.activity_vod_menu_tv);

        // Releases all held answers, which now reach screens that were already left.
        answer.countDown();
        // Waiting for the server to go quiet lets the late answers arrive and be handled before
        // the check.
        waitUntil(() -> server.isQuietFor(300));
        // The test counts a crash.log in the app's files directory as a crash caused by one of
        // those late answers.
        assertFalse(new File(activity.getFilesDir(), "crash.log").exists());
    }
}
