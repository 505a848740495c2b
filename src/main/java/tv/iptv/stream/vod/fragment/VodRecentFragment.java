package tv.iptv.stream.vod.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodType;

/**
 * Fragment to display the recently added items.
 *
 */

public class VodRecentFragment extends Fragment {

    /**
     * Looked up only in the loading branch of onResume(); setLoading relies on those lookups having run.
     */
    private ProgressBar progressBar;
    private TextView loadingText;
    private TextView tvHeader;
    private TextView movieHeader;

    /**
     * Both lists are filled from one response. Only tvItems decides whether a reload is needed.
     */
    private List<VodItem> tvItems = new LinkedList<>();
    private List<VodItem> movieItems = new LinkedList<>();

    /**
     * The section headers are hidden while loading and shown again once the lists are set.
     */
    private void setLoading(boolean isLoading) {

        if (isLoading) {

            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);

            tvHeader.setVisibility(View.GONE);
            movieHeader.setVisibility(View.GONE);
        }
        else {

            progressBar.setVisibility(View.INVISIBLE);
            loadingText.setVisibility(View.INVISIBLE);

            tvHeader.setVisibility(View.VISIBLE);
            movieHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the HTTP callback, so the work runs inside runOnUiThread. Both lists scroll
     * horizontally, and vertical scrolling is left to the parent.
     */
    private void showRecentLists() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The Recycler View.
                RecyclerView recyclerView = getActivity().findViewById(R.id.fragment_vod_recents_tv_recycler);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

                // Set the LayoutManager that this RecyclerView will use.
                recyclerView.setLayoutManager(layoutManager);

                // Disable Scrolling with the RecyclerView so that scrolling is done with the Parent.
                recyclerView.setNestedScrollingEnabled(false);

                // Use the Adapter to display items in the RecyclerView.
                recyclerView.setAdapter(new RecentVodItemAdapter((VaderActivity)getActivity(), tvItems));


                // The Recycler View.
                recyclerView = getActivity().findViewById(R.id.fragment_vod_recents_movie_recycler);
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

                // Set the LayoutManager that this RecyclerView will use.
                recyclerView.setLayoutManager(layoutManager);

                // Disable Scrolling with the RecyclerView so that scrolling is done with the Parent.
                recyclerView.setNestedScrollingEnabled(false);

                // Use the Adapter to display items in the RecyclerView.
                recyclerView.setAdapter(new RecentVodItemAdapter((VaderActivity)getActivity(), movieItems));

                // Expects that an earlier loading branch of onResume() has already assigned the indicator
                // and header views.
                setLoading(false);
            }
        });
    }

    /**
     * Inflates the layout of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_vod_recents, container, false);
    }

    /**
     * Shows the recent items that are already loaded, or loads them from the server.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Only the TV list is checked. If it is empty, both lists are fetched again even when
        // movies were already loaded.
        if ((tvItems != null) && (tvItems.isEmpty() == false)) {

            showRecentLists();
        }
        else {

            progressBar = getActivity().findViewById(R.id.activity_vod_recents_progressbar);
            loadingText = getActivity().findViewById(R.id.activity_vod_recents_loading_text);
            loadingText.setText("Loading Recently Added");

            tvHeader = getActivity().findViewById(R.id.fragment_vod_recents_tv_label);
            movieHeader = getActivity().findViewById(R.id.fragment_vod_recents_movie_label);

            setLoading(true);

            OkHttpClient client = HttpUtils.createHttpClient(getActivity());

            Request request = new Request.Builder()
                    .url(VadersAPI.getRecentStreamsUrl(getActivity().getApplicationContext()))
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

                            String jsonRecents = response.body().string();

                            JSONObject recentsObject = new JSONObject(jsonRecents);

                            // One response object holds both lists, under the "tv" and "movie"
                            // keys.
                            tvItems = VodItem.fromJson(recentsObject, VodType.tv, "tv");
                            movieItems = VodItem.fromJson(recentsObject, VodType.movie, "movie");

                            showRecentLists();
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                        ExceptionHandler.showError(host,
                                "Server Error",
                                "The server returned a bad response. Please try again.");
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                setLoading(false);
                            }
                        });

                    }
                }

                @Override
                public void handleError(Call call, IOException e) {

                    final FragmentActivity host = getActivity();
                    if (host == null) {
                        return;
                    }

                    // Views may only be changed on the UI thread, so the indicator is hidden
                    // there.
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            setLoading(false);
                        }
                    });
                }
            });
        }
    }
}
