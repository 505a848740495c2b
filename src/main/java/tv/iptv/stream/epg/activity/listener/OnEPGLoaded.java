/*
 * Callback pair that tells a listener whether guide data loaded or failed to load.
 */
package tv.iptv.stream.epg.activity.listener;

public interface OnEPGLoaded {

    void onLoaded();
    void onLoadFailed();
}
