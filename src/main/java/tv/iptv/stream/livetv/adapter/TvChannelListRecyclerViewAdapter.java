/*
 * Shows the channels of a category and starts playback when a row is clicked. Each row shows a
 * three-digit channel number, a logo, the channel name and the current programme title if there is
 * one. A click either plays the channel through the side player and closes the channel drawer
 * three seconds later, or opens a full-screen player with a live stream URL. In both cases the
 * activity is then told which index is selected. One listener serves every row and finds its
 * channel through the row position stored as the view tag.
 */
package tv.iptv.stream.livetv.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.livetv.activity.LiveTvActivity;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;

public class TvChannelListRecyclerViewAdapter extends RecyclerView.Adapter<TvChannelListRecyclerViewAdapter.ViewHolder> {

    private final List<TvChannel> channels;
    private final LiveTvActivity activity;
    /**
     * Fixed for the adapter's lifetime; it chooses which of the two playback paths every click
     * takes.
     */
    private final boolean playInSidePlayer;
    private final View.OnClickListener clickListener;

    public TvChannelListRecyclerViewAdapter(LiveTvActivity activity, List<TvChannel> channels, boolean playInSidePlayer) {

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the position from the last bind, so channels.get(position) is the
                // channel the row shows now.
                int position = (Integer) v.getTag();
                TvChannel channel = channels.get(position);
                // With the side player, playback goes through FullScreenVideoActivity.showPlayback
                // with the channel. Otherwise a FullScreenVideoActivity is started with a stream
                // URL built from the channel's stream id, passed as "videoUrl".
                if (playInSidePlayer) {
                    FullScreenVideoActivity.showPlayback(TvChannelListRecyclerViewAdapter.this.activity, channel);
                    // The Handler is bound to the thread that handles the click, and the Runnable
                    // is delayed by 3000 ms. During that time the drawer stays open while playback
                    // starts.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            TvChannelListRecyclerViewAdapter.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TvChannelListRecyclerViewAdapter.this.activity
                                            .drawerLayout.closeDrawer(
                                            TvChannelListRecyclerViewAdapter.this.activity.channelList);
                                }
                            });
                        }
                    }, 3000);
                } else {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, FullScreenVideoActivity.class);
                    // The URL is built from the application context and the channel's stream id,
                    // not from the channel object, so only the stream id reaches the player.
                    intent.putExtra("videoUrl", VadersAPI.getLiveStreamUrl(
                            TvChannelListRecyclerViewAdapter.this.activity.getApplicationContext(),
                            channel.getStreamId()));
                    context.startActivity(intent);
                }
                // Runs after either playback path, so the selected index follows the click even
                // when a separate activity was started.
                TvChannelListRecyclerViewAdapter.this.activity.setSelectedIndex(position);
            }
        };

        this.channels = channels;
        this.activity = activity;
        this.playInSidePlayer = playInSidePlayer;
    }

    @Override
    public int getItemCount() {
        return this.channels.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_channel_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The click target is the thumbnail's parent, so channel_thumbnail must sit directly
        // inside a LinearLayout in the row layout.
        LinearLayout root = (LinearLayout) holder.thumbnail.getParent();
        TvChannel channel = channels.get(position);
        String icon = channel.getLogoUrl();

        // Fallback URI when the channel has no icon
        if (icon == null || icon.isEmpty()) {
            icon = "http://bogus";
        }

        // The number is the 1-based position padded to three digits: position 0 gives "001" and
        // position 41 gives "042". Position 999 gives "1000", because %03d sets a minimum width
        // and does not cut digits.
        holder.numberView.setText(String.format("%03d", position + 1));
        holder.thumbnail.setImageURI(icon);
        holder.nameView.setText(channel.getName());
        // Clearing first stops a recycled row from keeping the previous channel's programme when
        // this channel has none.
        holder.programView.setText("");

        TvProgram program = channel.getCurrentProgram();
        if (program != null) {
            holder.programView.setText(program.getTitle());
        }

        root.setOnClickListener(clickListener);
        root.setTag(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final SimpleDraweeView thumbnail;
        final TextView nameView;
        final TextView programView;
        final TextView numberView;

        ViewHolder(View view) {

            super(view);

            this.thumbnail = view.findViewById(R.id.channel_thumbnail);
            this.nameView = view.findViewById(R.id.channel_name);
            this.programView = view.findViewById(R.id.current_program);
            this.numberView = view.findViewById(R.id.channel_number);
        }
    }
}
