/*
 * Episode item that stores season and episode numbers and supplies a comparator ordering episodes
 * by episode number alone.
 */
package tv.iptv.stream.vod.model;

import java.util.Comparator;

public class VodTvEpisode extends VodItem {

    private int season, episode;

    @Override
    public VodType getType() {
        return VodType.tvepisode;
    }

    public void setSeason(int season)
    {
        this.season = season;
    }

    public void setEpisode(int episode)
    {
        this.episode = episode;
    }

    public int getSeason()
    {
        return season;
    }

    public int getEpisode()
    {
        return episode;
    }

    public static class VodTvEpisodeComparator implements Comparator<VodTvEpisode> {
        @Override
        public int compare(VodTvEpisode e1, VodTvEpisode e2) {
            return compareEpisodes(e1, e2);
        }

        /**
         * Season is ignored, so S1E2 and S2E2 compare equal and S2E1 sorts before S1E2; any
         * exception, such as a null argument, yields 0.
         */
        public int compareEpisodes(VodTvEpisode e1, VodTvEpisode e2) {
            int episodeComparison = 0;
            try {
                episodeComparison = Integer.compare(e1.getEpisode(), e2.getEpisode());
            } catch (Exception e) {
            }
            return episodeComparison;
        }
    }
}
