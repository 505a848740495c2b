/*
 * Builds sport categories from JSON and maps sport or league names to drawable icons.
 * fromJsonArray prepends a synthetic "All" category, adds each object that fromJson can read and
 * sorts the result by name. Any other failure yields an empty list. getSportIconResource is also
 * used by the schedule adapter and McScheduleItem to pick an icon from a category name.
 */
package tv.iptv.stream.matchcenter.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.iptv.stream.R;
import tv.iptv.stream.core.VaderModel;

public class McCategory extends VaderModel {
    /**
     * This id is sent to the activity when the category is chosen; -1 marks the synthetic "All"
     * entry.
     */
    private int categoryId;
    private String name;
    private String provider;
    private String logo;

    /**
     * Returns "All" (id -1, empty provider) plus one entry per well-formed JSON object, sorted by
     * name. "All" is sorted with the rest, so it comes first only if no other name sorts before it.
     */
    public static List<McCategory> fromJsonArray(JSONArray json) {
        List<McCategory> result = new LinkedList<>();
        try {
            McCategory category = new McCategory();
            category.setProvider("");
            category.setName("All");
            category.setProvider("");
            category.setCategoryId(-1);
            result.add(category);

            for (int i = 0; i < json.length(); i++) {
                // A malformed object makes fromJson return null, and it is skipped.
                category = McCategory.fromJson(json.getJSONObject(i));
                if (category != null) result.add(category);
            }

            Collections.sort(result, new Comparator<McCategory>() {
                @Override
                public int compare(McCategory category1, McCategory category2) {
                    // A pair with a null name reports 0, so compareTo is never called with a null
                    // name.
                    if (category1.getName() == null || category2.getName() == null) {
                        return 0;
                    }

                    return category1.getName().compareTo(category2.getName());
                }
            });
        } catch (Exception e) {
            // Any exception, for example a JSONException from getJSONObject when an entry is not
            // an object, discards every parsed entry and returns an empty immutable list.
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Reads id, name, logo and provider; if any key is missing or id can't be read as an int, the
     * getter throws and null is returned, so a category is never handed out partly filled.
     */
    public static McCategory fromJson(JSONObject json) {
        McCategory result;
        try {
            result = new McCategory();
            result.setCategoryId(json.getInt("id"));
            result.setName(json.getString("name"));
            result.setLogo(json.getString("logo"));
            result.setProvider(json.getString("provider"));
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Matches the lowercased name exactly against known sports and leagues. For example, "NBA"
     * becomes "nba" and gives ic_basketball, while "Premier League" matches no case and gets
     * ic_sport_default. A null name throws NullPointerException from toLowerCase.
     */
    public static int getSportIconResource(String sportName) {
        switch (sportName.toLowerCase()) {
            case "baseball":
            case "mlb":
                return R.drawable.ic_baseball;

            case "football":
            case "american football":
            case "nfl":
            case "ncaaf":
                return R.drawable.ic_football;

            case "basketball":
            case "nba":
            case "ncaab":
                return R.drawable.ic_basketball;

            case "cricket":
            case "icc":
                return R.drawable.ic_cricket;

            case "wrestling":
                return R.drawable.ic_wrestling;

            case "mma":
            case "ufc":
                return R.drawable.ic_mma_2;

            case "boxing":
                return R.drawable.ic_boxing;

            case "racing":
            case "nascar":
            case "motogp":
            case "formula 1":
            case "cycling":
            case "horse racing":
            case "motor sports":
            case "nhra drag racing":
                return R.drawable.ic_racing;

            case "hockey":
            case "ice hockey":
            case "nhl":
                return R.drawable.ic_hockey;

            case "rugby":
            case "college rugby":
                return R.drawable.ic_rugby;

            case "tennis":
                return R.drawable.ic_tennis;

            case "soccer":
            case "world cup qualifiers":
                return R.drawable.ic_soccer;

            case "golf":
            case "pga tour":
                return R.drawable.ic_golf;
        }

        return R.drawable.ic_sport_default;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getName() {
        return this.name;
    }

    public void setLogo(String value) {
        this.logo = value;
    }

    public void setProvider(String value) {
        this.provider = value;
    }
}
