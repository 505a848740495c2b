/*
 * Fetches the EPG channels for one category and shows the channels that offer catch-up. The
 * category id is put into the arguments by newInstance and read back in onCreate. The request
 * covers a UTC window running from midnight seven days back to the coming midnight. The filtered
 * list is stored in CatchupActivity before the adapter is posted. TvProgramSelectFragment later
 * picks a channel by index from that stored list, so this list's order defines the channel
 * indexes.
 */
package tv.iptv.stream.catchup.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.InputMismatchException;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPI;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.catchup.adapter.CatchupTvChannelRecyclerViewAdapter;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.utils.WrappedScrollView;

public class ChannelSelectFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the category id.
     */
    private final static String ARG_CATEGORY = "category";

    private CatchupActivity activity;
    private WrappedScrollView scrollView;

    /**
     * Read in onCreate; Bundle.getInt yields 0 if the key is absent.
     */
    private int categoryId;
    private List<TvChannel> channels;

    public ChannelSelectFragment() {

    }

    public static ChannelSelectFragment newInstance(int category) {
        ChannelSelectFragment fragment = new ChannelSelectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadChannels() {
        activity.setLoading(true);

        // A new client is built for each load.
        final OkHttpClient client = HttpUtils.createHttpClient(getActivity());

        // Example: at 15:00 UTC on day D, windowStart is 00:00 of D−7 and windowEnd is 00:00 of
        // D+1, an eight-day span.
        DateTime windowStart = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(7);
        DateTime windowEnd = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay().plusDays(1);

        final Request request = new Request.Builder().url(VadersAPI.getEpgChannelsUrl(getActivity().getApplicationContext(), categoryId, windowStart, windowEnd)).build();

        client.newCall(request).enqueue(new VadersAPICallBack(activity) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {
                // Null once the user has left the screen; the answer then has nowhere to go.
                final FragmentActivity host = getActivity();
                // Unlike the category screen, the body is read inside the try, but only
                // JSONException is caught.
                try {
                    String json = response.body().string();
                    if (host == null) {
                        return;
                    }

                    // The body must be a top-level JSON array; an object or malformed text throws
                    // JSONException.
                    channels = TvChannel.fromJsonArray(new JSONArray(json));

                    // keep only the channels that offer catch-up
                    if (channels != null && !channels.isEmpty()){
                        List<TvChannel> temp = new LinkedList<>();
                        for (TvChannel channel : channels) {
                            // Only channels whose getCatchupDays() is exactly 0 are dropped; any
                            // other value, negative included, is kept.
                            if (channel.getCatchupDays() != 0){
                                temp.add(channel);
                            }
                        }
                        // The LinkedList keeps the server's order, which later becomes the index
                        // space for channel selection.
                        channels = temp;
                    }

                    ((CatchupActivity) host).setChannels(channels);
                    final CatchupTvChannelRecyclerViewAdapter adapter = new CatchupTvChannelRecyclerViewAdapter(host, channels);
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.setAdapter(adapter);
                            activity.setLoading(false);
                            // Focus is requested after the adapter is set, so item 0 exists if the
                            // list is non-empty.
                            scrollView.requestFocusAt(0);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Shows an error message, then clears loading on the UI thread.
                    ExceptionHandler.showError(host, "Server Error", "The server returned a bad response. Please try again.");
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.setLoading(false);
                        }
                    });
                }
            }

            @Override
            public void handleError(Call call, IOException e) {
                // Only the loading flag is reset; the list stays empty.
                activity.setLoading(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catchup_channels, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
            throw new InputMismatchException("Missing arguments. Cannot create fragment.");
        }

        activity = (CatchupActivity) getActivity();
        // Arguments were checked for null just above.
        categoryId = getArguments().getInt(ARG_CATEGORY);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must happen before loadChannels, because the posted Runnable uses scrollView.
        scrollView = getView().findViewById(R.id.channels);

        loadChannels();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
