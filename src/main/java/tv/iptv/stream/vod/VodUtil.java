/*
 * Saves, clears and reads each item's playback progress through UserManager's preferences. One key
 * holds the position and one the duration, both built from the VOD id, so VOD id "42" uses
 * vod_position_42 and vod_duration_42.
 */
package tv.iptv.stream.vod;

import tv.iptv.stream.auth.UserManager;

/**
 * Keeps the playback progress of VOD items in the user's preferences, keyed by the item's VOD id.
 * Values are stored as strings because UserManager reads back only string and boolean preferences.
 */
public class VodUtil {

    private static String positionKey(String vodId) {
        return "vod_position_" + vodId;
    }

    private static String durationKey(String vodId) {
        return "vod_duration_" + vodId;
    }

    /**
     * Stores how far the item has been played (position) and its length, both in ms.
     */
    public static void saveProgress(UserManager userManager, String vodId, long duration, long position) {
        // The duration is written first and the position second. clearProgress removes both keys,
        // so a cleared item reads back 0.
        userManager.putStringPreference(durationKey(vodId), Long.toString(duration));
        userManager.putStringPreference(positionKey(vodId), Long.toString(position));
    }

    /**
     * Forgets the saved progress, so the item starts from the beginning again.
     */
    public static void clearProgress(UserManager userManager, String vodId) {
        userManager.removePreference(positionKey(vodId));
        userManager.removePreference(durationKey(vodId));
    }

    /**
     * The saved playback position in ms, or 0 when nothing is saved.
     */
    public static long getPlaybackPosition(UserManager userManager, String vodId) {
        String position = userManager.getStringPreference(positionKey(vodId), null);
        // A stored value that is not a decimal long makes Long.parseLong throw
        // NumberFormatException instead of returning 0.
        return position == null ? 0 : Long.parseLong(position);
    }
}
