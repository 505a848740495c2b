/*
 * Parses the API's VOD lists into VodTvShow, VodMovie or VodTvEpisode objects and exposes their
 * fields through getters. fromJson writes the private fields directly; only an episode's season
 * and episode numbers go through setters. getVideoUrl combines streamId and containerExtension
 * into the stream URL through VadersAPI.
 */
package tv.iptv.stream.vod.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.core.VaderModel;

/**
 * A VOD entry as the API lists it: a TV show, a movie or a TV episode. Items travel between
 * fragments in Bundles, so every field is serializable.
 */
public abstract class VodItem extends VaderModel implements Serializable {

    private String id;
    private int streamId;
    private String containerExtension;
    private String name;
    private String title;
    private String showName;
    private String description;
    private String posterUrl;
    private float rating;
    private float popularity;
    /**
     * Starts out empty, so an item without genreIds has an empty list, never null.
     */
    private ArrayList<Integer> genreIds = new ArrayList<>();
    private int tvCategoryId;
    private int movieCategoryId;

    public abstract VodType getType();

    /**
     * Reads the array under key of json; each object becomes a VodTvShow, VodMovie or VodTvEpisode
     * according to type. Text fields that are absent are left empty, numbers at 0.
     */
    public static List<VodItem> fromJson(JSONObject json, VodType type, String key) throws JSONException {
        // Items keep the order of the JSON array.
        List<VodItem> items = new LinkedList<>();
        // getJSONArray throws JSONException when the key is missing or is not an array, so no list
        // is returned at all.
        JSONArray array = json.getJSONArray(key);

        for (int i = 0; i < array.length(); i++) {
            JSONObject itemJson = array.getJSONObject(i);
            VodItem item;

            // Any type other than tv or movie builds an episode. Only episodes read season and
            // episode, which are 0 when absent.
            if (type.equals(VodType.tv)) {
                item = new VodTvShow();
            }
            else if (type.equals(VodType.movie)) {
                item = new VodMovie();
            }
            else {
                VodTvEpisode episode = new VodTvEpisode();
                episode.setSeason(itemJson.optInt("season"));
                episode.setEpisode(itemJson.optInt("episode"));
                item = episode;
            }

            // id is the only required field: an object without it throws JSONException and the
            // whole list fails. The other text fields use optString and get "" when absent, except
            // containerExtension, which defaults to "mp4".
            item.id = itemJson.getString("id");
            item.streamId = itemJson.optInt("streamId");
            item.containerExtension = itemJson.optString("containerExtension", "mp4");
            item.name = itemJson.optString("name");
            item.title = itemJson.optString("title");
            item.showName = itemJson.optString("showName");
            item.description = itemJson.optString("description");
            item.posterUrl = itemJson.optString("posterUrl");
            // optDouble falls back to 0 when the value is missing or not a number, and the double
            // is narrowed to a float.
            item.rating = (float) itemJson.optDouble("rating", 0);
            item.popularity = (float) itemJson.optDouble("popularity", 0);
            item.tvCategoryId = itemJson.optInt("tvCategoryId");
            item.movieCategoryId = itemJson.optInt("movieCategoryId");

            // optJSONArray returns null when genreIds is absent or not an array, so the list stays
            // empty. A non-integer entry makes getInt throw.
            JSONArray genres = itemJson.optJSONArray("genreIds");
            if (genres != null) {
                for (int j = 0; j < genres.length(); j++) {
                    item.genreIds.add(genres.getInt(j));
                }
            }

            items.add(item);
        }

        return items;
    }

    /**
     * The API's id of the item; for a TV show it names the show in the episodes URL.
     */
    public String getId() {
        return id;
    }

    /**
     * The key the item's playback progress is kept under (VodUtil): its id.
     */
    public String getVodId() {
        return id;
    }

    /**
     * URL of the item's stream, played in the app's own player or handed to an external one.
     */
    public String getVideoUrl(Context context) {
        // An item without a streamId asks for stream 0.
        return VadersAPI.getMovieStreamUrl(context, streamId, containerExtension);
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getShowName() {
        return showName;
    }

    public String getDescription() {
        return description;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    /**
     * Rating on a ten-point scale.
     */
    public float getRating() {
        return rating;
    }

    public float getPopularity() {
        return popularity;
    }

    public List<Integer> getGenreIds() {
        // The item's own list is returned, so a caller's changes alter the item.
        return genreIds;
    }

    public int getTvCategoryId() {
        return tvCategoryId;
    }

    public int getMovieCategoryId() {
        return movieCategoryId;
    }
}
