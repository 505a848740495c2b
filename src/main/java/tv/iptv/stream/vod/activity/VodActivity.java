/*
 * Hosts three VOD lists behind menu buttons: a recent list and two grids, one for TV shows and one
 * for movies. onCreate builds the three fragments once, wires each button to its fragment, starts
 * the genre download and shows the recent list first. Every switch empties the back stack before
 * it replaces the content container, so Back never returns to a screen from another tab. The genre
 * names loaded here go into VodSearchCriteria's static map, which getGenreName reads.
 */
package tv.iptv.stream.vod.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.vod.fragment.VodGridViewFragment;
import tv.iptv.stream.vod.fragment.VodRecentFragment;
import tv.iptv.stream.vod.model.VodSearchCriteria;
import tv.iptv.stream.vod.model.VodType;

/**
 * Video On Demand: a menu to switch between Recently Added, TV Shows and Movies, shown in the
 * content container. Details and seasons are stacked over it on the back stack, so Back pops them.
 */
public class VodActivity extends VaderActivity {

    /**
     * VOD id of the item last started for playback from these screens.
     */
    public static String currentVodKey;

    private VodRecentFragment recentFragment;
    private VodGridViewFragment tvShowsFragment;
    private VodGridViewFragment moviesFragment;

    /**
     * Name of a genre id from the genres loaded at start (VodSearchCriteria.setGenres); null for
     * an unknown id.
     */
    public static String getGenreName(int genreId) {
        // The int is boxed to an Integer key, so it matches the ids that loadGenres stored from
        // the JSON ints.
        return VodSearchCriteria.genreNameById.get(genreId);
    }

    /**
     * The grid fragment reads its type from the arguments under VodType.getTypeArgumentKey().
     */
    private static VodGridViewFragment createGridFragment(VodType type) {
        Bundle args = new Bundle();
        // The type is stored as the enum constant's name, so VodType.tv is passed as "tv".
        args.putString(VodType.getTypeArgumentKey(), type.name());
        VodGridViewFragment fragment = new VodGridViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod);

        // The three fragments are created once per activity and reused on every switch.
        recentFragment = new VodRecentFragment();
        tvShowsFragment = createGridFragment(VodType.tv);
        moviesFragment = createGridFragment(VodType.movie);

        initMenuButton(R.id.activity_vod_menu_recent, "Recently Added", recentFragment);
        initMenuButton(R.id.activity_vod_menu_tv, VodType.getLabel(this, VodType.tv), tvShowsFragment);
        initMenuButton(R.id.activity_vod_menu_movies, VodType.getLabel(this, VodType.movie), moviesFragment);

        // The download is asynchronous, so the recent list can appear before any genre names are
        // known.
        loadGenres();
        showFragment(recentFragment);
    }

    private void initMenuButton(int id, String label, final Fragment fragment) {
        Button button = findViewById(id);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(fragment);
            }
        });
    }

    /**
     * Closes any open detail, then shows the fragment in the content container. The fragments
     * are kept, so a list that was loaded once is shown again without a new request.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry at
        // once, for example a details screen and the seasons list above it, before the content is
        // replaced.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.activity_vod_content_container, fragment)
                .commit();
    }

    /**
     * Loads the genres ([{"id": 28, "name": "Action"}, ...]) into VodSearchCriteria.
     */
    private void loadGenres() {
        OkHttpClient client = HttpUtils.createHttpClient(this);

        Request request = new Request.Builder()
                .url(VadersAPI.getVodGenresUrl(getApplicationContext()))
                .build();

        // enqueue returns at once. The response is handled later on the client's worker thread,
        // not inside onCreate.
        client.newCall(request).enqueue(new VadersAPICallBack(this) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {

                try {
                    // string() reads the whole body into memory, and the body can be read only
                    // once.
                    JSONArray genresArray = new JSONArray(response.body().string());
                    Map<Integer, String> genres = new HashMap<>();

                    for (int i = 0; i < genresArray.length(); i++) {
                        JSONObject genre = genresArray.getJSONObject(i);
                        // getInt and getString throw JSONException when id or name is missing,
                        // which abandons the whole list. A repeated id keeps the last name read.
                        genres.put(genre.getInt("id"), genre.getString("name"));
                    }

                    // This line is reached only after every entry has parsed, so a bad response
                    // leaves VodSearchCriteria untouched.
                    VodSearchCriteria.setGenres(genres);
                } catch (JSONException e) {

                    e.printStackTrace();
                    ExceptionHandler.showError(VodActivity.this,
                            "Server Error",
                            "The server returned a bad response. Please try again.");
                }
            }
        });
    }
}
