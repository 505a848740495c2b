/*
 * Holds guide listings as two parallel lists, channels and their program lists, both copied from
 * one map in its iteration order, so position i of each comes from the same map entry. Lookups by
 * position return null instead of throwing when an index runs past the end.
 */
package tv.iptv.stream.epg.activity.model;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;

public class EPGData {

    private List<TvChannel> channels = Lists.newArrayList();
    private List<List<TvProgram>> programs = Lists.newArrayList();

    public EPGData(final Map<TvChannel, List<TvProgram>> programMap) {
        channels = Lists.newArrayList(programMap.keySet());
        programs = Lists.newArrayList(programMap.values());
    }

    public int indexOfChannel(final TvChannel channel) {
        int index = -1;
        for (int i = 0; i < channels.size(); i++) {
            // Matches by reference with ==, so an equal but distinct TvChannel object yields -1.
            if (channels.get(i) == channel) {
                index = i;
                break;
            }
        }
        return index;
    }

    public List<TvChannel> getChannels() {
        return channels;
    }

    public TvChannel getChannel(int channelIndex) {
        return channels.get(channelIndex);
    }

    public TvProgram getProgram(int channelIndex, int programIndex) {
        TvProgram program = null;
        // Only the upper bound of channelIndex is checked here, while programIndex is checked at
        // both ends.
        if (channelIndex >= programs.size()) {
            program = null;
        } else {
            List<TvProgram> programs = this.programs.get(channelIndex);
            if (programIndex < 0 || programIndex >= programs.size()) {
                program = null;
            } else {
                program = programs.get(programIndex);
            }
        }
        return program;
    }

    public int getChannelCount() {
        return channels.size();
    }

    public List<TvProgram> getPrograms(final int channelIndex) {
        // Returns the stored list itself, or null when channelIndex is at or past the end.
        return (channelIndex >= programs.size()) ? null : programs.get(channelIndex);
    }

    public boolean hasChannels() {
        return !channels.isEmpty();
    }
}
