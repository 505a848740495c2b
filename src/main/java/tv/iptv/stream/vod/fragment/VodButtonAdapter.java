/*
 * Builds the row of action buttons on the VOD detail screen and runs each button's action. The
 * constructor fixes the labels once: TV items get "Seasons" and "Back", other items get "Continue"
 * when a saved playback position above zero exists and "Play" otherwise, then "Back". Binding sets
 * each button's text and a click listener that branches on the same label text, so a label doubles
 * as the action key. Play and Continue choose a player from the "default_player" preference, while
 * Seasons opens VodSeasonsFragment in the shared movies_container.
 */
package tv.iptv.stream.vod.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.LinkedList;
import java.util.List;

import tv.iptv.stream.R;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.player.PlayerType;
import tv.iptv.stream.player.PlayerUtil;
import tv.iptv.stream.player.activity.FullScreenVideoActivity;
import tv.iptv.stream.vod.VodUtil;
import tv.iptv.stream.vod.activity.VodActivity;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodType;

public class VodButtonAdapter extends RecyclerView.Adapter {

    /**
     * Holds the button labels in display order; they are set only in the constructor.
     */
    private List<String> labels = new LinkedList<>();
    private VaderActivity activity;
    private VodItem vodItem;
    private UserManager userManager;

    public VodButtonAdapter(VaderActivity activity, VodItem item)
    {
        userManager = new UserManager(activity);
        this.activity = activity;
        this.vodItem = item;
        // A stored position greater than zero is taken as "partly watched", which decides between
        // the Continue and Play labels for non-TV items.
        boolean hasProgress = VodUtil.getPlaybackPosition(userManager, item.getVodId()) > 0;
        if (item.getType().equals(VodType.tv))
        {
            labels.add("Seasons");
            labels.add("Back");
        }
        else
        {
            if (hasProgress){
                labels.add("Continue");
            }
            else
            {
                labels.add("Play");
            }
            labels.add("Back");
        }
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }


    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.button_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);

    }

    public void bindItem(ViewHolder holder, int position)
    {
        final String label = labels.get(position);
        Button button = holder.button;
        button.setText(label);
        // The primary action button takes focus when it binds, so a D-pad user lands on Play,
        // Continue or Seasons rather than Back.
        if (label.equalsIgnoreCase("play") || label.equalsIgnoreCase("seasons") || label.equalsIgnoreCase("continue"))
        {
            button.requestFocus();
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparisons ignore case, but they still depend on the exact words added in
                // the constructor; renaming a label requires changing both places.
                if (label.equalsIgnoreCase("back"))
                {
                    // Popping the back stack undoes the transaction that opened this detail
                    // fragment.
                    activity.getSupportFragmentManager().popBackStack();

                }
                else if (label.equalsIgnoreCase("play") || label.equalsIgnoreCase("continue"))
                {
                    // Reads the user's preferred player and falls back to the exoplayer name when
                    // none is stored. Enum valueOf throws IllegalArgumentException if the stored
                    // string matches no PlayerType constant.
                    PlayerType type = PlayerType.valueOf(userManager.getStringPreference("default_player", PlayerType.exoplayer.name()));
                    // The item's id is stored in VodActivity's static currentVodKey before either
                    // player path starts.
                    VodActivity.currentVodKey = vodItem.getVodId();
                    if (type.equals(PlayerType.exoplayer))
                    {
                        Intent fullScreenIntent = new Intent(activity, FullScreenVideoActivity.class);
                        fullScreenIntent.putExtra("isLive", false);
                        // The built-in full-screen player receives the stream URL plus "isLive"
                        // false and "vodId"; other player types are started through
                        // PlayerUtil.playMedia instead.
                        fullScreenIntent.putExtra("videoUrl", vodItem.getVideoUrl(activity.getApplicationContext()));
                        fullScreenIntent.putExtra("vodId", vodItem.getVodId());
                        activity.startActivity(fullScreenIntent);
                    }
                    else
                    {
                        PlayerUtil.playMedia(activity, type, vodItem, userManager);
                    }

                }
                else if (label.equalsIgnoreCase("seasons"))
                {
                    Bundle args = new Bundle();
                    // VodSeasonsFragment receives the whole item under the same "vodItem" key, and
                    // the transaction goes on the back stack so Back returns here.
                    args.putSerializable("vodItem", vodItem);
                    Fragment fragment = new VodSeasonsFragment();
                    fragment.setArguments(args);
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.movies_container, fragment).addToBackStack(null).commit();

                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public Button button;

        public ViewHolder(View itemView)
        {
            super(itemView);
            button = itemView.findViewById(R.id.button);

        }

    }
}
