package tv.iptv.stream.epg.activity.listener;

/**
 * Generic selection callback, reusable for any item type.
 */
public interface OnSelected<T> {
    /**
     * Call back that is fired when an item of type T is selected.
     * @param item of type T that is selected.
     */
    void onSelected(T item);
}
