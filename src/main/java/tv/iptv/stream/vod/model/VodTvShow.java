/*
 * Subtype of VodItem whose getType always reports VodType.tv.
 */
package tv.iptv.stream.vod.model;

public class VodTvShow extends VodItem {

    @Override
    public VodType getType() {
        return VodType.tv;
    }

}
