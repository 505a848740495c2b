/*
 * Holds one browse screen's filter, sort, paging and spinner-position state, plus genre tables
 * shared by every instance through static fields that setGenres fills. The constructor fixes the
 * type and fills the category list for that type. The inner comparator reads this instance's
 * current sort and type on every comparison, so a later setSort changes the order on the next sort
 * without a new comparator. Sort converts between enum values, integer spinner codes and display
 * labels.
 */
package tv.iptv.stream.vod.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VodSearchCriteria {

    private VodType type;
    /**
     * Static, so every criteria sees the same map; setGenres replaces it with the caller's map.
     */
    public static Map<Integer,String> genreNameById = new HashMap<>();
    /**
     * Reverse of genreNameById. setGenres only adds entries and never clears this map, so names
     * from an earlier call stay; if two ids share a name, the one iterated last wins.
     */
    public static Map<String,Integer> genreIdByName = new HashMap<>();
    /**
     * After setGenres, this holds the genre spinner rows, with "All Genres" first.
     */
    public static ArrayList<String> genreNames = new ArrayList<>();

    private ArrayList<String> categories = new ArrayList<>();

    /**
     * Keyed by the display strings in categories, so a spinner row's text looks up its id; each
     * "All" row maps to -1.
     */
    private Map<String,Integer> categoryIds = new HashMap<>(); //Map of category names and their VOD Ids

    /**
     * -1 selects all genres and matches the "All Genres" key that setGenres adds.
     */
    private int genreId = -1;

    /**
     * -1 selects all categories, like genreId.
     */
    private int categoryId = -1;

    /**
     * Spinner positions, kept so that a screen rebuilt from this criteria selects the same rows.
     */
    private int genrePosition = 0;
    private int categoryPosition = 0;
    private int sortPosition = 0;

    private int offset = 0;
    private int selectedIndex = -1;
    private int limit = 0;

    private Sort sort = Sort.SHOW_NAME_ASCENDING;
    private int viewMode = 0;
    private String searchText = "";

    /**
     * Being an inner class, the comparator reads this instance's sort and type, not a copy taken
     * at construction.
     */
    private VodComparator comparator = new VodComparator();


    public VodSearchCriteria(VodType type)
    {
        this.type = type;
        initCategories();
    }

    /**
     * Keeps the passed map itself and puts -1 → "All Genres" into it, so the caller's map changes
     * too and must accept put.
     */
    public static void setGenres(Map<Integer,String> genres)
    {
        genreNameById = genres;
        genreNameById.put(-1,"All Genres");
        for (Map.Entry<Integer,String> entry : genreNameById.entrySet()) {
            genreIdByName.put(entry.getValue(),entry.getKey());
        }
        // Rebuilt after the reverse map so the spinner list reflects the new genres.
        buildGenreNameList();
    }

    private static void buildGenreNameList()
    {
        // Values come in the passed map's iteration order.
        genreNames = new ArrayList<>(genreNameById.values());
        // Removing then reinserting at 0 moves the all-genres row to the front, e.g. [Drama, All
        // Genres, Comedy] becomes [All Genres, Drama, Comedy].
        genreNames.remove("All Genres");
        genreNames.add(0,"All Genres");
    }

    public VodType getType()
    {
        return type;
    }

    public void setGenreId(int genreId)
    {
        this.genreId = genreId;
    }

    public void setSearchText(String searchText)
    {
        this.searchText = searchText;
    }

    public void setSort(Sort sort)
    {
        this.sort = sort;
    }

    public VodComparator getComparator()
    {
        return comparator;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public int getGenreId()
    {
        return genreId;
    }

    public void setSelectedIndex(int index)
    {
        this.selectedIndex = index;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setViewMode(int viewMode)
    {
        this.viewMode = viewMode;
    }

    public int getLimit()
    {
        return limit;
    }

    public Sort getSort()
    {
        return sort;
    }

    public int getViewMode()
    {
        return viewMode;
    }

    public String getSearchText()
    {
        return searchText;
    }


    public class VodComparator implements Comparator<VodItem>
    {
        private VodComparator()
        {
        }

        @Override
        public int compare(VodItem item1, VodItem item2) {

            return compareItems(item1,item2);
        }

        /**
         * tv criteria compare show names, other types compare titles; the descending sort negates
         * that result. String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
         * ascending. With SHOW_NAME_DESCENDING, "Alpha" vs "Beta" gives a negative compareTo,
         * negated to positive, so Beta comes first.
         */
        public int compareItems(VodItem item1,VodItem item2)
        {
            if(getSort().equals(Sort.SHOW_NAME_ASCENDING)) {
                if(getType().equals(VodType.tv))
                {
                    return item1.getShowName().compareTo(item2.getShowName());
                }
                else
                {
                    return item1.getTitle().compareTo(item2.getTitle());
                }
            }
            else if(getSort().equals(Sort.SHOW_NAME_DESCENDING)) {
                if(getType().equals(VodType.tv)) {
                    return -(item1.getShowName().compareTo(item2.getShowName()));
                }
                else
                {
                    return -(item1.getTitle().compareTo(item2.getTitle()));
                }
            }
            else if(getSort().equals(Sort.POPULARITY)) {
                // Float.compare puts lower values first, so the least popular item leads; RATING
                // below works the same way.
                return Float.compare(item1.getPopularity(), item2.getPopularity());
            }
            else if(getSort().equals(Sort.RATING))
            {
                return Float.compare(item1.getRating(), item2.getRating());
            }
            // Reached only by a sort none of the branches names; every pair then compares equal.
            return 0;
        }

    }


    public enum Sort {
            SHOW_NAME_ASCENDING,
            SHOW_NAME_DESCENDING,
            POPULARITY,
            RATING;

            /**
             * Indexed by getCode, so a spinner position picks the matching label.
             */
            public static List<String> labels = new ArrayList<>();
            static {
                for(Sort sort : Sort.values())
                {
                    // add(index, …) works only because the declaration order yields codes 0, 1, 2,
                    // 3 in turn: RATING is added at index 3 when the list has size 3; any gap
                    // would throw IndexOutOfBoundsException.
                    labels.add(sort.getCode(),sort.toString());
                }
            }
            /**
             * Codes outside 0–3, such as -1 or 4, fall back to SHOW_NAME_ASCENDING.
             */
            public static Sort fromCode(int code)
            {
                switch (code)
                {
                    case 0:
                        return SHOW_NAME_ASCENDING;
                    case 1:
                        return SHOW_NAME_DESCENDING;
                    case 2:
                        return POPULARITY;
                    case 3:
                        return RATING;
                    default:
                        return SHOW_NAME_ASCENDING;
                }
            }
                /**
                 * Each constant's code equals its ordinal; all four constants have a case.
                 */
                public int getCode()
                {
                    switch (this)
                    {
                        case SHOW_NAME_ASCENDING:
                            return 0;
                        case SHOW_NAME_DESCENDING:
                            return 1;
                        case POPULARITY:
                            return 2;
                        case RATING:
                            return 3;
                        default:
                            return -1;
                    }
                }
                /**
                 * These strings are what labels holds and what the sort spinner shows.
                 */
                @Override
                public String toString()
                {
                    switch (this)
                    {
                        case SHOW_NAME_ASCENDING:
                            return "By Title A-Z";
                        case SHOW_NAME_DESCENDING:
                            return "By Title Z-A";
                        case POPULARITY:
                            return "By Popularity";
                        case RATING:
                            return "By Rating";
                        default:
                            return "";
                    }
                }
            }

    /**
     * Each call appends again, so calling it after the constructor repeats rows in categories
     * while categoryIds just overwrites keys. The "All" row is inserted at 0 last, so movies get
     * [All Movies, 4K Movies, Indian Movies].
     */
    public void initCategories()
    {
        if(type.equals(VodType.tv))
        {
            categories.add("4K TV Shows");
            categoryIds.put("4K TV Shows",737);
            categories.add(0,"All TV Shows");
            categoryIds.put("All TV Shows",-1);
        }
        else
        {
            categories.add("4K Movies");
            categoryIds.put("4K Movies",687);
            categories.add("Indian Movies");
            categoryIds.put("Indian Movies",196);
            categories.add(0,"All Movies");
            categoryIds.put("All Movies",-1);
        }
    }

    /**
     * Returns the live list; changes by the caller change this criteria.
     */
    public List<String> getCategories()
    {
        return categories;
    }

    public Map<String,Integer> getCategoryIds()
    {
        return categoryIds;
    }

    public int getGenrePosition()
    {
        return genrePosition;
    }

    public void setGenrePosition(int genrePosition)
    {
        this.genrePosition = genrePosition;
    }

    public int getCategoryPosition()
    {
        return categoryPosition;
    }

    public void setCategoryPosition(int categoryPosition)
    {
        this.categoryPosition = categoryPosition;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
    }

    public int getSortPosition()
    {
        return sortPosition;
    }

    public void setSortPosition(int sortPosition)
    {
        this.sortPosition = sortPosition;
    }
}
