/*
 * Callback reporting a clicked program along with its channel and program positions.
 */
package tv.iptv.stream.epg.activity.listener;

import tv.iptv.stream.livetv.model.TvProgram;

public interface EPGClickListener {
    void onProgramClick(int channelIndex, int programIndex, TvProgram program);
}
