/*
 * Lists the days available for catch-up, computed locally, and shows them in a focusable scroll
 * view. The channel index from the arguments is pushed into CatchupActivity in onCreate.
 * onViewCreated then finds the scroll view and fills it.
 */
package tv.iptv.stream.catchup.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import tv.iptv.stream.R;
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.catchup.adapter.CatchupDateListRecyclerViewAdapter;
import tv.iptv.stream.utils.WrappedScrollView;

/**
 * Offers the dates to choose for catch-up. The channel index is not kept here; onCreate hands it
 * to CatchupActivity.
 */
public class DateSelectFragment extends Fragment {

    /**
     * Bundle key for the channel index, used as it stands.
     */
    private final static String ARG_CHANNEL_INDEX = "prog_index";

    private WrappedScrollView scrollView;

    public DateSelectFragment() {

    }

    public static DateSelectFragment newInstance(int channelIndex) {
        DateSelectFragment fragment = new DateSelectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CHANNEL_INDEX, channelIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Built synchronously from the clock, with no request and no loading state. Dates are added
     * from firstDay onward while next.isBefore(today) holds; if that fails on the first check, the list
     * is empty.
     */
    private void loadDates() {
        DateTime today = DateTime.now(DateTimeZone.UTC);
        // Example: at 15:00 UTC on day D, the loop adds the midnights of D−7 through D, which is 8
        // dates. At exactly 00:00, D's midnight is not before now, so only 7 dates are added.
        DateTime firstDay = today.withTimeAtStartOfDay().minusDays(7);
        DateTime next = firstDay;

        List<DateTime> dates = new ArrayList<>();
        while (next.isBefore(today)){
            dates.add(next);
            next = next.plusDays(1);
        }

        // This runs on the UI thread from onViewCreated, so the adapter is set directly without
        // posting.
        CatchupDateListRecyclerViewAdapter adapter = new CatchupDateListRecyclerViewAdapter(getActivity(), dates);
        scrollView.setAdapter(adapter);
        scrollView.requestFocusAt(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_focusable_scrollview, container, false);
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

        ((CatchupActivity) getActivity()).setSelectedIndex(getArguments().getInt(ARG_CHANNEL_INDEX));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shared layout's scroll view carries the id categories.
        scrollView = getView().findViewById(R.id.categories);

        loadDates();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
