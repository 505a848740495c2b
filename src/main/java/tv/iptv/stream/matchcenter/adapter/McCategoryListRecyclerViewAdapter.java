/*
 * Shows match-center sport categories as a list of name rows and turns a tap on a row into a
 * schedule load on the owning MatchCenterActivity. onCreateViewHolder inflates each row.
 * onBindViewHolder fills in the name and stores the row's McCategory as the tag of the title's
 * parent layout. A single shared click listener reads that tag back and passes its id to
 * loadSchedule.
 */
package tv.iptv.stream.matchcenter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import tv.iptv.stream.R;
import tv.iptv.stream.matchcenter.activity.MatchCenterActivity;
import tv.iptv.stream.matchcenter.model.McCategory;

public class McCategoryListRecyclerViewAdapter extends RecyclerView.Adapter<McCategoryListRecyclerViewAdapter.ViewHolder> {
    /**
     * The caller's list is kept without copying, so the row count and row contents are read from
     * it on every call.
     */
    private final List<McCategory> categories;
    private final MatchCenterActivity activity;

    public McCategoryListRecyclerViewAdapter(MatchCenterActivity activity, List<McCategory> items) {
        this.categories = items;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        McCategory category = this.categories.get(position);
        holder.titleView.setText(category.getName());

        ((LinearLayout)holder.titleView.getParent()).setOnClickListener(clickListener);
        ((LinearLayout)holder.titleView.getParent()).setTag(this.categories.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_category_list_content, parent, false);

        return new ViewHolder(view);
    }

    private final View.OnClickListener clickListener = new  View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This is the tag set in onBindViewHolder; for the "All" entry built by
            // McCategory.fromJsonArray, the id passed on is -1.
            McCategory item = (McCategory) view.getTag();

            activity.loadSchedule(item.getCategoryId());
        }
    };

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.category_name);
        }
    }
}
