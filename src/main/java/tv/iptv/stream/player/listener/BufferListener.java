package tv.iptv.stream.player.listener;

public interface BufferListener {

    /**
     * Both values are in milliseconds: the total duration and the part already buffered.
     */
    void onBufferProgress(long durationMs, long bufferedDurationMs);

}
