/*
 * Fetches the catch-up category list from the server and shows it in a focusable scroll view.
 * onCreate requires an argument bundle (newInstance supplies an empty one) and takes the host
 * CatchupActivity. onViewCreated looks up the scroll view before starting the request, so the view
 * is in place before any answer can use it. The request runs asynchronously through OkHttp. The
 * callback parses the body and builds the adapter, then posts adapter installation, clearing of
 * the loading flag and focus to the UI thread.
 */
package tv.iptv.stream.catchup.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.InputMismatchException;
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
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.livetv.adapter.TvCategoryListRecyclerViewAdapter;
import tv.iptv.stream.livetv.model.TvCategory;
import tv.iptv.stream.utils.ExceptionHandler;
import tv.iptv.stream.utils.HttpUtils;
import tv.iptv.stream.utils.WrappedScrollView;

public class CategorySelectFragment extends Fragment {

    /**
     * Host activity cast in onCreate; it drives the loading indicator and is handed to the request
     * callback.
     */
    private CatchupActivity activity;
    private WrappedScrollView scrollView;
    /**
     * Written from the request callback when the body parses; null until then.
     */
    private List<TvCategory> categories;

    public CategorySelectFragment() {

    }

    /**
     * An empty bundle is still set because onCreate throws when getArguments() is null.
     */
    public static CategorySelectFragment newInstance() {
        CategorySelectFragment fragment = new CategorySelectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadCategories() {
        // Loading is cleared on success or on a bad answer, or by handleError on a network failure.
        activity.setLoading(true);

        // A new client is built for each load from the activity context.
        final OkHttpClient client = HttpUtils.createHttpClient(getActivity());

        final Request request = new Request.Builder().url(VadersAPI.getCategoriesUrl(getActivity().getApplicationContext())).build();

        // enqueue returns at once; the result arrives later through handleResponse or handleError.
        client.newCall(request).enqueue(new VadersAPICallBack(activity) {
            @Override
            public void handleResponse(Call call, Response response) throws IOException {
                // string() reads and consumes the whole body, and this happens even if the host
                // has gone.
                String json = response.body().string();
                // Null once the user has left the screen; the answer then has nowhere to go.
                final FragmentActivity host = getActivity();
                if (host == null) {
                    return;
                }
                try {
                    // A JSONException from either the JSONObject constructor or
                    // TvCategory.fromJson ends in the catch below.
                    categories = TvCategory.fromJson(new JSONObject(json));
                    // The adapter is built off the UI thread with a null third argument; only
                    // attaching it is posted.
                    final TvCategoryListRecyclerViewAdapter adapter = new TvCategoryListRecyclerViewAdapter(host, categories, null);

                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Order matters: the adapter goes in first so that requestFocusAt(0)
                            // has an item to focus.
                            scrollView.setAdapter(adapter);
                            activity.setLoading(false);
                            scrollView.requestFocusAt(0);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Logs the raw body and request URL so a malformed answer can be inspected.
                    Log.e("JSON:", "Parse error on body: " + json + "\n" +  request.url().toString());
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
                // Only the loading flag is reset here; the list stays empty.
                activity.setLoading(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same layout as the date and programme screens; the scroll view inside has the id
        // categories.
        return inflater.inflate(R.layout.fragment_focusable_scrollview, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Guards the contract that instances come from newInstance.
        if (getArguments() == null) {
            throw new InputMismatchException("Missing arguments. Cannot create fragment.");
        }

        // Throws ClassCastException if the fragment is hosted by any other activity.
        activity = (CatchupActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must precede loadCategories, because the posted Runnable uses scrollView.
        scrollView = getView().findViewById(R.id.categories);

        loadCategories();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
