/*
 * Subtype of VodItem whose getType always reports VodType.movie.
 */
package tv.iptv.stream.vod.model;

public class VodMovie extends VodItem {

    @Override
    public VodType getType() {
        return VodType.movie;
    }
}
