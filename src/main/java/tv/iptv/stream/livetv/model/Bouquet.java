/*
 * Parses bouquets, which are named groups of stream ids, from a JSON array and returns them sorted
 * by name. fromJson fills id, name and the "streams" list in that order. fromJsonArray drops any
 * result whose name stayed null.
 */
package tv.iptv.stream.livetv.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bouquet {

    private int id;
    private String name;
    private List<Integer> streamIds;

    /**
     * An element that is not a JSON object, or whose id or name is missing, is logged and skipped.
     * The rest are sorted by name with String.compareTo, which is case-sensitive.
     */
    public static List<Bouquet> fromJsonArray(JSONArray array) {
        List<Bouquet> bouquets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                Bouquet bouquet = Bouquet.fromJson(array.getJSONObject(i));
                // fromJson catches its own JSONException, so a missing id stops parsing before the
                // name is set. The null name then filters it out here, while a missing "streams"
                // array leaves streamIds null but keeps the bouquet.
                if (bouquet.getName() != null) {
                    bouquets.add(bouquet);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(bouquets, new Comparator<Bouquet>() {
            @Override
            public int compare(Bouquet o1, Bouquet o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return bouquets;
    }

    /**
     * Fields are set in order until the first JSONException, which is logged. The returned object
     * can therefore be partly filled: for example, id and name set but streamIds null.
     */
    public static Bouquet fromJson(JSONObject json) {
        Bouquet bouquet = new Bouquet();
        try {
            bouquet.setId(json.getInt("id"));
            bouquet.setName(json.getString("name"));
            JSONArray jsonArray = json.getJSONArray("streams");
            List<Integer> streams = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                streams.add(jsonArray.getInt(i));
            }
            bouquet.setStreamIds(streams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bouquet;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreamIds(List<Integer> streamIds) {
        this.streamIds = streamIds;
    }

    public String getName() {
        return name;
    }
}
