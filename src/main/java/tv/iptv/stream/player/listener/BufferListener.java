package tv.iptv.stream.player.listener;

public interface BufferListener {

    /**
     * Both values are in microseconds: the duration already buffered and the most the load control
     * buffers.
     */
    void onBufferProgress(long bufferedDurationUs, long maxBufferUs);

}
