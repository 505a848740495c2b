/*
 * Turns the categories answer into TvCategory objects, each with an id and a name, one per array
 * element in order.
 */
package tv.iptv.stream.livetv.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A live TV category (a group of channels) as listed by the categories endpoint.
 */
public class TvCategory {

    private int id;
    private String name;

    /**
     * Reads the categories answer, {"categories": [{"id": 9, "name": "..."}, ...]}, keeping the
     * server's order. A missing "categories" array throws, so callers can treat the answer as bad.
     */
    public static List<TvCategory> fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("categories");
        List<TvCategory> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            TvCategory category = new TvCategory();
            // Each element must have an int "id" and a string "name"; if either is missing, a
            // JSONException fails the whole list.
            category.setId(item.getInt("id"));
            category.setName(item.getString("name"));
            categories.add(category);
        }
        return categories;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
