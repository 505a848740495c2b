/*
 * Shows channels as rows with a name and logo, and opens date selection for a channel when its row
 * is clicked. Each row stores its list position as a tag on the layout that holds the logo. The
 * shared click listener passes that position to DateSelectFragment and puts the fragment in the
 * main program container. This happens only when the host is a CatchupActivity.
 */
package tv.iptv.stream.catchup.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import tv.iptv.stream.R;
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.catchup.fragments.DateSelectFragment;
import tv.iptv.stream.livetv.model.TvChannel;

public class CatchupTvChannelRecyclerViewAdapter extends RecyclerView.Adapter<CatchupTvChannelRecyclerViewAdapter.ViewHolder>{
    private final List<TvChannel> channels;
    private final Activity activity;

    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity instanceof CatchupActivity) {
                // The position is an index into this adapter's channel list, and
                // DateSelectFragment receives that index rather than a channel object.
                int position = (Integer) view.getTag();
                DateSelectFragment dateSelectFragment = DateSelectFragment.newInstance(position);
                ((CatchupActivity)activity)
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.mainProgramFragmentContainer, dateSelectFragment)
                        .commit();
            }
        }
    };

    public CatchupTvChannelRecyclerViewAdapter(Activity a, List<TvChannel> channels) {
        this.channels = channels;
        this.activity = a;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(channels.size() & position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final SimpleDraweeView logoImage;

        ViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.channelNameTextView);
            logoImage = view.findViewById(R.id.channelLogoImageView);
        }
    }

    @Override
    public CatchupTvChannelRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.catchup_channel_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row layout is found as the logo's parent, so the layout file must keep the logo
        // directly inside a LinearLayout or this cast fails.
        LinearLayout itemLayout = (LinearLayout)holder.logoImage.getParent();
        TvChannel c = channels.get(position);
        holder.nameText.setText(c.getName());
        holder.logoImage.setImageURI(c.getLogoUrl());

        // The position is re-tagged on each bind, so a recycled row opens the date list for the
        // channel it now shows.
        itemLayout.setOnClickListener(onItemClickListener);
        itemLayout.setTag(position);
    }
}
