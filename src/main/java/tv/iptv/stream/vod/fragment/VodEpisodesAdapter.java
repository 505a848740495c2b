/*
 * Lists a series' episodes as cards showing the poster, an "S<season>:E<episode>" label, the title
 * and a scrolling description. The constructor sorts the supplied episode list in place with
 * VodTvEpisode.VodTvEpisodeComparator, so positions follow that order. Each card's container
 * starts the description marquee when it gains focus and stops it when focus leaves. Clicking a
 * card records the episode's vodId in VodActivity.currentVodKey and plays it in the built-in
 * full-screen player or hands it to PlayerUtil.playMedia, depending on the "default_player"
 * preference.
 */
package tv.iptv.stream.vod.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Collections;
import java.util.List;

import tv.iptv.stream.R;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.player.PlayerType;
import tv.iptv.stream.player.PlayerUtil;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.vod.activity.VodActivity;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodTvEpisode;

public class VodEpisodesAdapter extends RecyclerView.Adapter {

    private List<VodTvEpisode> episodes;
    private VaderActivity activity;
    private VodItem vodItem;
    private UserManager userManager;

    public VodEpisodesAdapter(VaderActivity activity, List<VodTvEpisode> items, VodItem vodItem)
    {
        this.activity = activity;
        this.vodItem = vodItem;
        this.episodes = items;
        userManager = new UserManager(activity);
        // Collections.sort reorders the caller's own list, because the list is kept by reference
        // and not copied.
        Collections.sort(episodes, new VodTvEpisode.VodTvEpisodeComparator());

    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }


    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.season_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);

    }

    public void bindItem(final ViewHolder holder, int position)
    {
        final VodTvEpisode tvEpisode = episodes.get(position);
        String posterUrl = tvEpisode.getPosterUrl();
        if (posterUrl == null || posterUrl.isEmpty()) {
            // A missing poster URL becomes a fixed non-empty string so setImageURI always has a
            // value.
            posterUrl = "http://bogus";
        }
        holder.poster.setImageURI(posterUrl);
        // Titles and descriptions count as present only when they are non-null and non-empty;
        // otherwise fixed placeholder text is shown.
        boolean titlePresent = tvEpisode.getTitle() != null && !tvEpisode.getTitle().isEmpty();
        boolean descPresent = tvEpisode.getDescription() != null && !tvEpisode.getDescription().isEmpty();
        // Builds the episode label from the season and episode numbers; season 2, episode 5 gives
        // "S2:E5".
        holder.episodeLabel.setText("S"+String.valueOf(tvEpisode.getSeason()) + ":E" + String.valueOf(tvEpisode.getEpisode()));
        holder.title.setText(titlePresent ? tvEpisode.getTitle() : "Episode title not available");
        final VerticalMarqueeTextView description = holder.description;
        description.setText(descPresent ? tvEpisode.getDescription() : "Episode description not available");
        // The marquee speed is set on every bind because recycled holders reuse the same
        // description view.
        description.setMarqueeSpeed(25);
        LinearLayout layout =  holder.container;
        // The container is tagged with the episode's toString value, so the view carries an
        // identifier for the episode it currently shows.
        layout.setTag(tvEpisode.toString());
        // scroll the description only while the episode row has focus
        layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Marquee start and stop are posted through runOnUiThread so they run on the
                    // UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            description.startMarquee();
                        }
                    });

                }else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            description.stopMarquee();
                        }
                    });
                }
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VodActivity.currentVodKey = tvEpisode.getVodId();
                // An unknown stored player name makes PlayerType.valueOf throw; the exoplayer name
                // is used only when the preference is absent.
                PlayerType type = PlayerType.valueOf(userManager.getStringPreference("default_player", PlayerType.exoplayer.name()));
                if (type.equals(PlayerType.exoplayer))
                {
                    // The built-in player gets the episode's own URL and vodId, not the parent
                    // series item's.
                    Intent fullScreenIntent = new Intent(activity, FullScreenVideoActivity.class);
                    fullScreenIntent.putExtra("isLive", false);
                    fullScreenIntent.putExtra("videoUrl", tvEpisode.getVideoUrl(activity.getApplicationContext()));
                    fullScreenIntent.putExtra("vodId", tvEpisode.getVodId());
                    activity.startActivity(fullScreenIntent);
                }
                else
                {
                    // Every other player type is given the episode object itself instead of
                    // vodItem.
                    PlayerUtil.playMedia(activity, type, tvEpisode, userManager);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView poster;
        public TextView title;
        public TextView episodeLabel;
        public VerticalMarqueeTextView description;
        public LinearLayout container;

        public ViewHolder(View itemView)
        {
            super(itemView);
            poster = itemView.findViewById(R.id.episode_item_poster);
            title = itemView.findViewById(R.id.episode_item_title);
            episodeLabel = itemView.findViewById(R.id.episode_item_label);
            description = itemView.findViewById(R.id.episode_item_description);
            // The focus and click listeners attach to this inner container rather than to
            // itemView, so the container is the view that must take focus.
            container = itemView.findViewById(R.id.episode_item_mainlayout);

        }

    }
}
