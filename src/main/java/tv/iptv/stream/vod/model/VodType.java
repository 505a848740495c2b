package tv.iptv.stream.vod.model;

import android.content.Context;

import tv.iptv.stream.R;

public enum VodType {

    tv,
    movie,
    tvepisode;

    /**
     * The key under which a grid fragment's arguments carry its type.
     */
    public static String getTypeArgumentKey()
    {
        return "VOD_TAG";
    }

    /**
     * Only tv and movie have labels; tvepisode gets an empty string.
     */
    public static String getLabel(Context context, VodType type)
    {
        return type.equals(tv) ? context.getString(R.string.tv_shows)
                : type.equals(movie) ? context.getString(R.string.movies)
                : "";
    }
}
