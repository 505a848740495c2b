/*
 * Holds the user's selected bouquet ids and converts them to and from a JSON object under the key
 * "bouquet". fromJson sorts the ids in ascending order, so [5, 2, 9] becomes [2, 5, 9].
 */
package tv.iptv.stream.livetv.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {

    public List<Integer> bouquets;

    public static UserPreferences fromJson(JSONObject json) {
        UserPreferences preferences = new UserPreferences();
        try {
            // If "bouquet" is missing or holds a non-integer, the exception is logged and bouquets
            // stays null, not an empty list.
            JSONArray bouquetsJson = json.getJSONArray("bouquet");
            List<Integer> bouquets = new ArrayList<>();
            for (int i = 0; i < bouquetsJson.length(); i++) {
                bouquets.add(bouquetsJson.getInt(i));
            }
            Collections.sort(bouquets);
            preferences.setBouquets(bouquets);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return preferences;
    }

    public List<Integer> getBouquets() {
        return bouquets;
    }

    public void setBouquets(List<Integer> bouquets) {
        this.bouquets = bouquets;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The list is wrapped into a JSONArray in its current order, so ids read by fromJson
            // are written back sorted.
            json.put("bouquet", new JSONArray(this.bouquets));
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
