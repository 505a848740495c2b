/*
 * Carries the selected TvProgram through view state saving. writeToParcel writes the superclass
 * state and then the program as a Serializable, and the private Parcel constructor reads them back
 * in that same order.
 */
package tv.iptv.stream.epg.activity.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import tv.iptv.stream.livetv.model.TvProgram;

public class EPGState extends View.BaseSavedState {

    private TvProgram program = null;

    public EPGState(Parcelable state) {
        super(state);
    }

    private EPGState(Parcel in) {
        super(in);
        // This read must follow the same order as writeToParcel, and a null program comes back as
        // null.
        program = (TvProgram) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeSerializable(program);
    }

    public static final Parcelable.Creator<EPGState> CREATOR = new Parcelable.Creator<EPGState>() {
        @Override
        public EPGState createFromParcel(Parcel in) {
            return new EPGState(in);
        }

        @Override
        public EPGState[] newArray(int size) {
            return new EPGState[size];
        }
    };

    public TvProgram getProgram() {
        return program;
    }

    public void setProgram(final TvProgram program) {
        this.program = program;
    }
}
