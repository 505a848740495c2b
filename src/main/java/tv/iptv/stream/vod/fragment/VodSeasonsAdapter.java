/*
 * Lists a TV show's seasons in ascending order, each row showing its title and episode count, and
 * drives a second RecyclerView. When a season row gains focus, the episodes list gets a new
 * VodEpisodesAdapter for that season. The constructor removes season 0 from the given map and
 * sorts the remaining keys into seasons, which getItemCount() and bindHolder() index by position.
 * The row at position 0 requests focus when it is bound, so the first season's episodes appear
 * without user input.
 */
package tv.iptv.stream.vod.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tv.iptv.stream.R;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodTvEpisode;

/**
 * Adapter for the RecyclerView to display the seasons for a Tv show.
 * Focusing a season will show the episodes for that season in the adjacent recycler view.
 *
 */

public class VodSeasonsAdapter extends RecyclerView.Adapter {

	private Map<Integer, List<VodTvEpisode>> episodesBySeason;

    private VaderActivity activity;
    private VodItem vodItem;

    private RecyclerView episodesRecycler;

    private List<Integer> seasons;

	public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView seasonTitle;
        public TextView episodeCount;
        public LinearLayout seasonContainer;

		public ViewHolder(View itemView) {
			super(itemView);

            seasonTitle = itemView.findViewById(R.id.fragment_vod_season_item_season);
            episodeCount = itemView.findViewById(R.id.fragment_vod_season_item_episodes);
            seasonContainer = itemView.findViewById(R.id.fragment_vod_season_view);
		}
	}

	public VodSeasonsAdapter(final VaderActivity activity,
                             final Map<Integer, List<VodTvEpisode>> episodesBySeason,
                             final VodItem vodItem,
                             final RecyclerView episodesRecycler) {

        this.activity = activity;
        this.vodItem = vodItem;
        this.episodesRecycler = episodesRecycler;

        this.episodesBySeason = episodesBySeason;
        // remove() changes the map passed in, so the caller's map loses its season 0 entry too. A
        // map without key 0 is left as it is.
        this.episodesBySeason.remove(0); // Remove seasonless.

        seasons = new LinkedList<>(this.episodesBySeason.keySet());
        // Sorted ascending so that position 0 holds the lowest season number. For example, keys
        // {3, 1, 2} become [1, 2, 3].
        Collections.sort(seasons);
    }

	@Override
	public int getItemCount() {
		return seasons.size();
	}

	public ViewHolder createHolder(ViewGroup parent, int viewType) {

		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_vod_seasons_item, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		bindHolder((VodSeasonsAdapter.ViewHolder)holder, position);
	}

	public void bindHolder(ViewHolder viewHolder, int position) {

        final Integer season = seasons.get(position);
        viewHolder.seasonTitle.setText("Season " + season.toString());
        viewHolder.episodeCount.setText(episodesBySeason.get(season).size() + " Episodes");

        LinearLayout seasonContainer = viewHolder.seasonContainer;
        seasonContainer.setTag(season.toString());
        seasonContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Each time a row gains focus a new adapter is built, so moving
                            // between seasons replaces the whole episodes list.
                            episodesRecycler.setAdapter(new VodEpisodesAdapter(activity, episodesBySeason.get(season), vodItem));
                        }
                    });
                }
            }
        });

        if (position == 0) {

            // This runs every time position 0 is bound, for example after scrolling back to it,
            // and can then take focus from another row.
            seasonContainer.requestFocus();
        }
	}

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
