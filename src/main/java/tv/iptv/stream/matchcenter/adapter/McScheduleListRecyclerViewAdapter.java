/*
 * Shows scheduled match-center events as rows with a time range, title, sport icon, status and
 * stream name, and hands a tapped event to the owning MatchCenterActivity. Binding writes the
 * row's list position into the tag of the time view's parent layout. The shared click listener
 * reads that position back, looks the item up in the same list and calls chooseStream with both
 * the item and the index.
 */
package tv.iptv.stream.matchcenter.adapter;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.iptv.stream.R;
import tv.iptv.stream.matchcenter.activity.MatchCenterActivity;
import tv.iptv.stream.matchcenter.model.McCategory;
import tv.iptv.stream.matchcenter.model.McScheduleItem;

public class McScheduleListRecyclerViewAdapter extends RecyclerView.Adapter<McScheduleListRecyclerViewAdapter.ViewHolder> {
    private final List<McScheduleItem> items;
    private final MatchCenterActivity activity;

    public McScheduleListRecyclerViewAdapter(MatchCenterActivity activity, List<McScheduleItem> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        McScheduleItem item = this.items.get(position);
        holder.timeView.setText(item.getTimeRange());
        holder.titleView.setText(item.getTitle());
        // The icon is picked from the category name through McCategory's case-insensitive table,
        // falling back to a default drawable for unknown names.
        holder.iconView.setImageResource(McCategory.getSportIconResource(item.getCategoryName()));
        holder.statusView.setText(item.getStatus());

        // Live rows get bright blue text and every other row is set back to white, so a recycled
        // row never keeps the previous item's color.
        if (item.getStatus() == "LIVE NOW!") {
            holder.statusView.setTextColor(activity.getResources().getColor(android.R.color.holo_blue_bright));
        } else {
            holder.statusView.setTextColor(activity.getResources().getColor(android.R.color.white));
        }

        // The stream name is shown only when there is exactly one stream. With none or several,
        // the text is cleared, so a recycled row keeps no earlier name.
        if (item.getStreams().size() == 1) {
            // With exactly one entry, the map's single key is that stream's name.
            holder.streamView.setText(item.getStreams().keySet().iterator().next());
        } else {
            holder.streamView.setText("");
        }

        ((ConstraintLayout)holder.timeView.getParent()).setOnClickListener(clickListener);
        ((ConstraintLayout)holder.timeView.getParent()).setTag(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_schedule_item_content, parent, false);

        return new ViewHolder(view);
    }

    private final View.OnClickListener clickListener = new  View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (int) view.getTag();
            McScheduleItem item = items.get(index);

            activity.chooseStream(item, index);
        }
    };

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView timeView, titleView, streamView, statusView;
        final ImageView iconView;

        public ViewHolder(View view) {
            super(view);
            timeView = view.findViewById(R.id.time_view);
            titleView = view.findViewById(R.id.title_view);
            iconView = view.findViewById(R.id.icon_view);
            streamView = view.findViewById(R.id.stream_view);
            statusView = view.findViewById(R.id.status_view);
        }
    }
}
