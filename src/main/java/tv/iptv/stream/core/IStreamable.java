/*
 * Contract for playable items: an id, and a stream URL built with a Context, either for the item
 * itself or for a given stream id.
 */
package tv.iptv.stream.core;

import android.content.Context;

import java.io.Serializable;

public interface IStreamable extends Serializable{

    Object getStreamId();
    String getStreamUrl(Context context);
    String getStreamUrl(Context context, int streamId);

}
