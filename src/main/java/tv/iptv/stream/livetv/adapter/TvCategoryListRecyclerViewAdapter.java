/*
 * Shows the list of TV categories and, when a row is clicked, stores the chosen category id in the
 * "user_cat" preference and then acts on the hosting activity. In a LiveTvActivity it loads that
 * category's channels and swaps the category drawer for the channel drawer. In a CatchupActivity
 * it pushes a ChannelSelectFragment for the category. In both cases an optional OnSelected
 * listener is notified last. One click listener serves every row and finds its category through
 * the row position stored as the view tag.
 */
package tv.iptv.stream.livetv.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import tv.iptv.stream.R;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.catchup.fragments.ChannelSelectFragment;
import tv.iptv.stream.epg.activity.listener.OnSelected;
import tv.iptv.stream.livetv.activity.LiveTvActivity;
import tv.iptv.stream.livetv.model.TvCategory;

public class TvCategoryListRecyclerViewAdapter extends RecyclerView.Adapter<TvCategoryListRecyclerViewAdapter.ViewHolder> {

    private final List<TvCategory> categories;
    private final Activity activity;
    /**
     * Shared by all rows; it reads the row's position from the clicked view's tag, which
     * onBindViewHolder sets, so the two must agree.
     */
    private final View.OnClickListener clickListener;
    private final OnSelected<TvCategory> selectionListener;
    /**
     * Created at the end of the constructor; the click listener only reads it when a click
     * happens, by which time it is set.
     */
    private UserManager userManager;

    public TvCategoryListRecyclerViewAdapter(Activity activity, List<TvCategory> categories, OnSelected<TvCategory> selectionListener) {

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the adapter position from the last bind, e.g. 2 for the third row,
                // so categories.get(2) is the clicked category.
                int position = (Integer) v.getTag();
                TvCategory category = categories.get(position);

                // The id is stored as a string, e.g. id 15 becomes "15".
                userManager.putStringPreference("user_cat",Integer.toString(category.getId()));

                if(TvCategoryListRecyclerViewAdapter.this.activity instanceof LiveTvActivity) {
                    LiveTvActivity activity = (LiveTvActivity) TvCategoryListRecyclerViewAdapter.this.activity;
                    // Opening the channel drawer, closing the category drawer and then focusing
                    // the channel list moves input focus to the channels just loaded.
                    activity.loadChannels(category.getId(), false);
                    activity.drawerLayout.openDrawer(activity.channelList);
                    activity.drawerLayout.closeDrawer(activity.categoryList);
                    activity.channelList.requestFocus();
                } else if(TvCategoryListRecyclerViewAdapter.this.activity instanceof CatchupActivity) {
                    // The fragment replaces whatever is in R.id.channel_list and is added to the
                    // back stack, so Back returns to the previous content.
                    ChannelSelectFragment channelSelectFragment = ChannelSelectFragment.newInstance(category.getId());
                    ((CatchupActivity)TvCategoryListRecyclerViewAdapter.this.activity).getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    R.anim.enter_from_right,
                                    R.anim.exit_to_left)
                            .replace(R.id.channel_list,channelSelectFragment)
                            .addToBackStack(null)
                            .commit();
                }
                // Runs after the activity-specific handling and for any activity type, including
                // ones matched by neither branch.
                if (selectionListener != null)
                    selectionListener.onSelected(category);
            }
        };

        this.categories = categories;
        this.activity = activity;
        this.selectionListener = selectionListener;

        this.userManager = new UserManager(activity.getApplicationContext());
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(categories.size() & position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_category_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The layout must place cat_title directly inside a LinearLayout, because the click target
        // is that parent and the cast fails otherwise.
        LinearLayout root = (LinearLayout) holder.titleView.getParent();
        TvCategory category = categories.get(position);
        holder.titleView.setText(category.getName());

        root.setOnClickListener(clickListener);
        // The tag is rewritten on every bind, so a recycled row reports its current position and
        // not the one it was first bound with.
        root.setTag(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;

        ViewHolder(View view) {

            super(view);

            this.titleView = view.findViewById(R.id.cat_title);
        }
    }
}
