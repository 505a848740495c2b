/*
 * Shows a grid of VOD items of one type, taken from the fragment arguments, which the user can
 * search, filter and sort, and opens a detail page when an item is tapped. onResume() reuses
 * vodItems if it already holds items. Otherwise it shows the loading views and enqueues an HTTP
 * request whose callback parses the JSON "results" array and calls initViews(). initViews()
 * connects the search box and three spinners to the shared searchCriteria, and each change runs
 * filterItems() over vodItems and passes the result to showItems(). searchCriteria has to be
 * created in onResume() before any of these listeners fire.
 */
package tv.iptv.stream.vod.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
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
import tv.iptv.stream.vod.activity.GridViewVodAdapter;
import tv.iptv.stream.vod.model.VodItem;
import tv.iptv.stream.vod.model.VodSearchCriteria;
import tv.iptv.stream.vod.model.VodType;

/**
 * Fragment to show the VOD GridView.
 *
 */

public class VodGridViewFragment extends Fragment {

    /**
     * Filled in after the first load; while it is empty, onResume() fetches the list from the server.
     */
    private SearchView searchView;
    private AppCompatSpinner genreSpinner;
    private AppCompatSpinner categorySpinner;
    private AppCompatSpinner sortSpinner;
    private ProgressBar progressBar;
    private TextView loadingText;
    /**
     * An empty list means nothing is loaded yet, so onResume() starts a request. A server reply with no
     * results stays empty and is fetched again on the next onResume().
     */
    private List<VodItem> vodItems = new LinkedList<>();
    private GridView gridView;
    private VodType vodType;
    /**
     * Created once in onResume() and reused after that, so the query, spinner positions and sort survive
     * repeated onResume() calls.
     */
    private VodSearchCriteria searchCriteria;

    /**
     * Bound to the Looper of the thread that constructs the fragment; it posts the keyboard
     * changes and the delayed scroll back to the selected item.
     */
    private Handler handler = new Handler();

    /**
     * Field to store the position of the GridView item that was selected by the User.
     * When the User presses BACK button, the selected state is restored.
     */
    private int selectedPosition = -1;

    /**
     * Method used to show the the VOD Items as a GridView on the page.
     */
    private void showItems(final List<VodItem> items) {

        // Each call installs a new adapter, so the grid shows exactly the list passed in. The
        // click listener captures that same list, so a position picks the item as shown, not the
        // item at that index in vodItems.
        gridView.setAdapter(new GridViewVodAdapter(getActivity(), items));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Launch Fragment to show the details for the VodItem.
                Bundle bundle = new Bundle();
                bundle.putSerializable("vodItem", items.get(position));

                Fragment fragment = new VodDetailFragment();
                fragment.setArguments(bundle);

                // addToBackStack lets BACK pop the detail page and bring this fragment's view
                // back, where onCreateView scrolls to selectedPosition.
                getActivity().getSupportFragmentManager().beginTransaction()
                   .replace(R.id.activity_vod_content_container, fragment)
                   .addToBackStack(null)
                   .commit();

                // The position belongs to the list captured by this showItems call. For example, 2
                // is the third item of a filtered list of five.
                selectedPosition = position;
            }
        });
    }

    /**
     * Uses INVISIBLE rather than GONE so the indicator keeps its layout space. Both views are only
     * looked up in the loading branch of onResume(), so a load must have started at least once before
     * this is called.
     */
    private void setLoading(boolean isLoading) {

        if (isLoading) {

            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);

        }
        else {

            progressBar.setVisibility(View.INVISIBLE);
            loadingText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Initialize the views on the page.
     */
    private void initViews() {
        // Views are found through the activity rather than this fragment's root view, so these ids
        // have to be unique across the whole activity hierarchy.
        gridView = getActivity().findViewById(R.id.fragment_vod_multi_view_gridview);

        searchView = getActivity().findViewById(R.id.fragment_vod_multi_view_searchview);
        // Both callbacks store the text and refilter, so the grid updates on every keystroke as
        // well as on submit. Returning true marks the event as handled.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchCriteria.setSearchText(query);
                List<VodItem> filteredItems = filterItems();
                showItems(filteredItems);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                searchCriteria.setSearchText(newText);
                List<VodItem> filteredItems = filterItems();
                showItems(filteredItems);
                return true;
            }
        });

        // Show the soft keyboard while the SearchView has focus and hide it otherwise.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {

                    // Posted so the keyboard change runs after this focus callback has returned
                    // rather than inside it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly,
                            // which the else branch does when focus is lost.
                            inputMethodManager.toggleSoftInputFromWindow(
                                    searchView.getApplicationWindowToken(),
                                    InputMethodManager.SHOW_FORCED, 0);
                        }
                    });
                }
                else {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        }
                    });
                }

            }
        });



        genreSpinner = getActivity().findViewById(R.id.fragment_vod_multi_view_genre_spinner);
        categorySpinner = getActivity().findViewById(R.id.fragment_vod_multi_view_category_spinner);
        sortSpinner = getActivity().findViewById(R.id.fragment_vod_multi_view_sort_spinner);

        // initViews() is also reached from the network callback, so the widget setup is moved onto
        // the UI thread. The findViewById lookups above run on the calling thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Passing true as the second argument re-applies the stored query, and a non-empty
                // query also goes through onQueryTextSubmit, which refilters.
                searchView.setQuery(searchCriteria.getSearchText(), true);
                searchView.setQueryHint("Search for " + VodType.getLabel(getContext(), vodType));
                searchView.setIconifiedByDefault(false);

                // The genre spinner lists searchCriteria.getCategories(). The chosen name is
                // mapped through getCategoryIds() to the id that filterItems() looks for in
                // item.getGenreIds().
                ArrayAdapter<String> genreAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, searchCriteria.getCategories());
                genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                genreSpinner.setAdapter(genreAdapter);
                genreSpinner.setSelection(searchCriteria.getGenrePosition());
                genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        searchCriteria.setGenrePosition(position);

                        String genreName = searchCriteria.getCategories().get(position);
                        // The map value is unboxed to int, so a name missing from getCategoryIds()
                        // throws NullPointerException here.
                        int genreId = searchCriteria.getCategoryIds().get(genreName);
                        searchCriteria.setGenreId(genreId);

                        List<VodItem> filteredItems = filterItems();
                        showItems(filteredItems);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // The category spinner lists the static VodSearchCriteria.genreNames. The chosen
                // name goes through genreIdByName to the id that filterItems() compares with
                // getTvCategoryId() or getMovieCategoryId().
                ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, VodSearchCriteria.genreNames);
                categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                categorySpinner.setAdapter(categoryAdapter);
                categorySpinner.setSelection(searchCriteria.getCategoryPosition());
                categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        searchCriteria.setCategoryPosition(position);

                        String categoryName = VodSearchCriteria.genreNames.get(position);
                        int categoryId = VodSearchCriteria.genreIdByName.get(categoryName);
                        searchCriteria.setCategoryId(categoryId);

                        List<VodItem> filteredItems = filterItems();
                        showItems(filteredItems);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, VodSearchCriteria.Sort.labels);
                sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sortSpinner.setAdapter(sortAdapter);
                sortSpinner.setSelection(searchCriteria.getSortPosition());
                sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        searchCriteria.setSortPosition(position);
                        // The spinner position is passed to Sort.fromCode as its code, so the
                        // order of Sort.labels must match those codes. getComparator() in
                        // filterItems() then applies the chosen sort.
                        searchCriteria.setSort(VodSearchCriteria.Sort.fromCode(position));

                        List<VodItem> filteredItems = filterItems();
                        showItems(filteredItems);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Shows vodItems as loaded, in server order. The filters take effect once a search
                // or spinner callback calls filterItems().
                showItems(vodItems);

                // Assumes progressBar and loadingText were already assigned by an earlier loading
                // branch of onResume().
                setLoading(false);

            }
        });

    }

    /**
     * Filter the VodItems based on the search criteria and sort them.
     */
    private List<VodItem> filterItems() {

        // Builds a new list, so vodItems keeps its server order. An item is kept only when all
        // three tests pass. A genre or category id of -1 turns that test off, and an empty search
        // string matches every item. For example, search "star" with genre -1 and category 5 keeps
        // a movie titled "Star Trek" only if getMovieCategoryId() is 5.
        List<VodItem> filteredItems = new LinkedList<>();

        // getSearchText must not return null, or this throws.
        String searchString = searchCriteria.getSearchText().toLowerCase();
        int selectedGenreId = searchCriteria.getGenreId();
        int selectedCategory = searchCriteria.getCategoryId();

        for (VodItem item : vodItems) {

            // TV items are matched by getName() and getTvCategoryId(), all other types by
            // getTitle() and getMovieCategoryId(). The genre test is the same for both.
            if (vodType.equals(VodType.tv)) {

                if (((searchString.isEmpty())  || (item.getName().toLowerCase().contains(searchString))) &&
                        ((selectedGenreId == -1) || (item.getGenreIds().contains(selectedGenreId))) &&
                        ((selectedCategory == -1) || (item.getTvCategoryId() == selectedCategory) )) {

                    filteredItems.add(item);
                }
            }
            else {

                if (((searchString.isEmpty()) || (item.getTitle().toLowerCase().contains(searchString))) &&
                        ((selectedGenreId == -1) || (item.getGenreIds().contains(selectedGenreId))) &&
                        ((selectedCategory == -1) || (item.getMovieCategoryId() == selectedCategory) )) {

                    filteredItems.add(item);
                }
            }
        }

        // Collections.sort is stable, so items the comparator treats as equal keep their relative
        // order from vodItems.
        Collections.sort(filteredItems, searchCriteria.getComparator());

        return filteredItems;
    }

    /**
     * Inflates the layout. When coming back to this page, the GridView is
     * scrolled to the item that was last selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // gridView is non-null only after an earlier initViews(), which happens when this fragment
        // instance returns from the back stack. The scroll is posted 10 ms later because the new
        // layout is not inflated yet at this point, and gridView is read only when the runnable
        // runs.
        if ((gridView != null) && (selectedPosition != -1)) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The user may have left the screen within these 10 ms.
                    final FragmentActivity host = getActivity();
                    if (host == null) {
                        return;
                    }
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gridView.smoothScrollToPosition(selectedPosition);
                        }
                    });
                }
            }, 10);
        }

        return inflater.inflate(R.layout.fragment_vod_multi_view, container, false);
    }

    /**
     * Shows the VOD items that are already loaded, or loads them from the server.
     */
    @Override
    public void onResume() {

        // The type name is read from the arguments under VodType.getTypeArgumentKey(). valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException for a missing
        // entry.
        vodType = VodType.valueOf((String) getArguments().get(VodType.getTypeArgumentKey()));

        if (searchCriteria == null) {

            searchCriteria = new VodSearchCriteria(vodType);
        }

        super.onResume();

        // A non-empty list goes straight to initViews(). The loading branch is the only place
        // progressBar and loadingText are assigned, and setLoading depends on them.
        if ((vodItems != null) && (vodItems.isEmpty() == false)) {

            initViews();
        }
        else {

            progressBar = getActivity().findViewById(R.id.activity_vod_multi_view_progressbar);
            loadingText = getActivity().findViewById(R.id.activity_vod_multi_view_loading_text);
            loadingText.setText("Loading " + VodType.getLabel(getContext(), vodType));

            setLoading(true);

            // A new client is built for every load.
            OkHttpClient client = HttpUtils.createHttpClient(getActivity());

            Request request = null;

            // The tv type uses the TV shows endpoint, and every other type uses the movie streams
            // endpoint.
            if (vodType.equals(VodType.tv)) {

                request = new Request.Builder()
                        .url(VadersAPI.getTvShowsUrl(getActivity().getApplicationContext()))
                        .build();
            }
            else {

                request = new Request.Builder()
                        .url(VadersAPI.getMovieStreamsUrl(getActivity().getApplicationContext()))
                        .build();
            }

            // The callback is given the host cast to VaderActivity, so this fragment has to be
            // hosted by one.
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

                            // string() consumes the whole body, so it can be read only once.
                            String jsonVodItems = response.body().string();

                            // Text that is not a JSON object throws JSONException, which is
                            // handled in the catch below.
                            JSONObject vodObject = new JSONObject(jsonVodItems);

                            if (vodObject != null) {

                                // vodItems is replaced on the callback thread. initViews() then
                                // moves UI work onto the main thread, where showItems(vodItems)
                                // reads the new list.
                                vodItems = VodItem.fromJson(vodObject, vodType, "results");

                                // initViews() also calls setLoading(false), which hides the
                                // indicator on success.
                                initViews();
                            }
                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                        // Only JSONException is caught here. An IOException from reading the body
                        // leaves handleResponse through its throws clause.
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

                    // On a network error only the indicator is hidden. vodItems stays empty, so
                    // the next onResume() sends the request again.
                    final FragmentActivity host = getActivity();
                    if (host == null) {
                        return;
                    }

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
