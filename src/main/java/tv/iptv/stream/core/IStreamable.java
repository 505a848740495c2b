package tv.iptv.stream.core;

import android.content.Context;

import java.io.Serializable;

/**
 * Implementations are Serializable, so any fields they add must be serializable or transient.
 */
public interface IStreamable extends Serializable{

    Object getStreamId();
    String getDisplayName(Context context);
    String getDisplayName(Context context, int flags);

}
