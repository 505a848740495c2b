package tv.iptv.stream.vod.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodTvEpisode;
import tv.iptv.stream.vod.model.VodType;

/**
 * Fragment to display the seasons and episodes for a Tv Show.
 *
 */

public class VodSeasonsFragment extends Fragment {

    private VodItem vodItem;
    private Map<Integer, List<VodTvEpisode>> episodesBySeason;

    private RecyclerView seasonsRecycler;
    private RecyclerView episodesRecycler;

    /**
     * Each item is cast to VodTvEpisode; any other type throws ClassCastException. Episodes keep
     * their response order within each season. The HashMap has no season order, and the adapter
     * sorts the seasons.
     */
    private void groupEpisodesBySeason(final List<VodItem> seasonedEpisodes) {

        // Filled apart and stored once whole: another answer may be grouped at the same time, and
        // the UI thread reads the stored map.
        Map<Integer, List<VodTvEpisode>> episodesBySeason = new HashMap<>();

        for (VodItem item : seasonedEpisodes) {

            VodTvEpisode episode = (VodTvEpisode) item;

            if (episodesBySeason.containsKey(episode.getSeason())) {

                episodesBySeason.get(episode.getSeason()).add(episode);
            }
            else {

                List<VodTvEpisode> episodes = new LinkedList<>();
                episodes.add(episode);

                episodesBySeason.put(episode.getSeason(), episodes);
            }
        }

        this.episodesBySeason = episodesBySeason;
    }

    private void showSeasons() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The adapter removes season 0 from this map itself.
                seasonsRecycler.setAdapter(new VodSeasonsAdapter((VaderActivity) getActivity(),
                        episodesBySeason,
                        vodItem,
                        episodesRecycler));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_vod_seasons, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        seasonsRecycler = view.findViewById(R.id.fragment_vod_seasons_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // Set the LayoutManager that this RecyclerView will use.
        seasonsRecycler.setLayoutManager(layoutManager);

        // Disable Scrolling with the RecyclerView so that scrolling is done with the Parent.
        seasonsRecycler.setNestedScrollingEnabled(false);

        // This divider is added only to the episodes list, not to the seasons list.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.divider));

        episodesRecycler = view.findViewById(R.id.fragment_vod_episodes_recycler);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // Set the LayoutManager that this RecyclerView will use.
        episodesRecycler.setLayoutManager(layoutManager);

        // Disable Scrolling with the RecyclerView so that scrolling is done with the Parent.
        episodesRecycler.setNestedScrollingEnabled(false);

        episodesRecycler.addItemDecoration(dividerItemDecoration);

        // The item comes from the arguments under "vodItem". onResume() reads its id for the request URL.
        vodItem = (VodItem) getArguments().getSerializable("vodItem");

        TextView textView = view.findViewById(R.id.fragment_vod_detail_tv_title);
        textView.setText(vodItem.getName());
    }

    /**
     * Loads the episodes of the Tv show and shows them grouped by season.
     */
    @Override
    public void onResume() {

        // There is no cache: every call fetches the episodes again.
        super.onResume();

        OkHttpClient client = HttpUtils.createHttpClient(getActivity());

        Request request = new Request.Builder()
                .url(VadersAPI.getVodTvStreamUrl(getActivity().getApplicationContext(), vodItem.getId()))
                .build();

        client.newCall(request).enqueue(new VadersAPICallBack((VaderActivity)getActivity()) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {

                // Null once the user has left the screen; the answer then has nowhere to go.
                final FragmentActivity host = getActivity();
                if (host == null) {
                    return;
                }

                try {
                    if(response.body() != null) {

                        String jsonVodItems = response.body().string();

                        // We now have an array of json objects, and we create a JSONObject with that array.
                        JSONArray vodArray = new JSONArray(jsonVodItems);
                        JSONObject vodObject = new JSONObject();
                        vodObject.put("results", vodArray);

                        if (vodObject != null) {

                            groupEpisodesBySeason(VodItem.fromJson(vodObject, VodType.tvepisode, "results"));
                            showSeasons();
                        }
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    ExceptionHandler.showError(host,
                            "Server Error",
                            "The server returned a bad response. Please try again.");

                }
            }
        });
    }
}
