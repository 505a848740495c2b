package tv.iptv.stream.epg.activity.model;

import android.os.Parcelable;
import android.view.View;

import tv.iptv.stream.livetv.model.TvProgram;

/**
 * Saved view state that carries one program alongside the parent state.
 */
public class EPGState extends View.BaseSavedState {

    private TvProgram program = null;

    public EPGState(Parcelable state) {
        super(state);
    }

    public TvProgram getProgram() {
        return program;
    }

    public void setProgram(final TvProgram program) {
        this.program = program;
    }
}
