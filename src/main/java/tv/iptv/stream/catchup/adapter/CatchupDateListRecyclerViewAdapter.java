/*
 * Lists catch-up dates as focusable rows such as "Tue, Mar 3" and opens the program list for a
 * date when its row is clicked. Each bound row stores its position as a view tag. The shared click
 * listener reads that tag back and pairs the date with the channel index held by CatchupActivity.
 * It then replaces the category container with a TvProgramSelectFragment. Clicks do nothing when
 * the host activity is not a CatchupActivity.
 */
package tv.iptv.stream.catchup.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import tv.iptv.stream.R;
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.catchup.fragments.TvProgramSelectFragment;

public class CatchupDateListRecyclerViewAdapter extends RecyclerView.Adapter<CatchupDateListRecyclerViewAdapter.ViewHolder>{
    private final List<DateTime> dates;
    private final Activity activity;

    /**
     * One listener instance serves every row, and a row is identified only by the position tag set
     * in onBindViewHolder.
     */
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity instanceof CatchupActivity) {
                // The cast unboxes the Integer position stored on the row by onBindViewHolder.
                int position = (int)view.getTag();
                TvProgramSelectFragment fragment = TvProgramSelectFragment.newInstance(
                        ((CatchupActivity)activity).getSelectedIndex(), dates.get(position));
                ((CatchupActivity)activity)
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out)
                        .replace(R.id.categorySelectFragmentContainer, fragment)
                        .commit();
            }
        }
    };

    public CatchupDateListRecyclerViewAdapter(Activity a, List<DateTime> dates) {
        this.dates = dates;
        this.activity = a;
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(dates.size() & position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView dateText;

        ViewHolder(View view) {
            super(view);
            dateText = view.findViewById(R.id.dateNameTextView);

            // When focus arrives, for example from a remote's D-pad, the row gets the focus
            // indicator drawable. When focus leaves, the background goes back to transparent.
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        v.setBackgroundResource(R.drawable.list_item_focus_indicator);
                    }else{
                        v.setBackgroundResource(android.R.color.transparent);
                    }
                }
            });
        }
    }

    @Override
    public CatchupDateListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.catchup_date_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LinearLayout itemLayout = (LinearLayout)holder.dateText.getParent();
        // Pattern "E, MMM d" gives a short day name, a short month and the day of the month. Only
        // the local date part is printed, so the time of day is ignored.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("E, MMM d");
        DateTime dateTime = dates.get(position);
        holder.dateText.setText(dateTime.toLocalDate().toString(fmt));

        // The listener is attached to the row's parent layout, and the tag set there is what the
        // click handler reads. The tag is reset on every bind, so recycled rows report their new
        // position.
        itemLayout.setOnClickListener(onItemClickListener);
        itemLayout.setTag(position);
    }
}
