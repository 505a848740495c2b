/*
 * Lists one day's catch-up programs with title and time range, starts full-screen playback on
 * click and mirrors the focused program into CatchupActivity's detail panel. Row positions are
 * kept as view tags. The click listener reads the tag from the row layout set in onBindViewHolder,
 * and the focus listener reads it from the holder's view. Gaining focus calls showProgram with
 * that program, and losing focus calls showProgram(null), which clears the panel.
 */
package tv.iptv.stream.catchup.adapter;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tv.iptv.stream.R;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;

public class CatchupTvProgramRecyclerViewAdapter extends RecyclerView.Adapter<CatchupTvProgramRecyclerViewAdapter.ViewHolder>{
    private DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("hh:mm a");
    private final List<TvProgram> programs;
    private final VaderActivity activity;

    private UserManager userManager;

    /**
     * Playback is started first, then the browse overlay fades out. Hosts other than
     * CatchupActivity only get the playback.
     */
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer)view.getTag();
            FullScreenVideoActivity.showPlayback(activity, programs.get(position));
            if (activity instanceof CatchupActivity)
                ((CatchupActivity) activity).hideControls();
        }
    };

    public CatchupTvProgramRecyclerViewAdapter(VaderActivity a, List<TvProgram> programs) {
        this.programs = programs;
        this.activity = a;
        this.userManager = new UserManager(activity);
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(programs.size() & position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView timeText;

        ViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.programTitleTextView);
            timeText = view.findViewById(R.id.programTimeTextView);

            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // The tag is read from the view that gained focus, and this relies on that
                        // view holding the Integer position set at bind time.
                        int pos = (int) view.getTag();
                        ((CatchupActivity)activity).showProgram(programs.get(pos));
                    } else {
                        ((CatchupActivity)activity).showProgram(null);
                    }
                }
            });
        }

    }

    @Override
    public CatchupTvProgramRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.catchup_program_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row layout is taken as the title's parent, and its tag is what the click listener
        // reads.
        ConstraintLayout itemLayout = (ConstraintLayout) holder.titleText.getParent();
        TvProgram p = programs.get(position);
        holder.titleText.setText(p.getTitle());
        // Times use the "hh:mm a" pattern, giving a range such as "07:30 PM - 08:00 PM".
        holder.timeText.setText(String.format("%s - %s", timeFormatter.print(p.getStartTime()), timeFormatter.print(p.getEndTime())));

        itemLayout.setOnClickListener(onItemClickListener);
        itemLayout.setTag(position);
    }
}
