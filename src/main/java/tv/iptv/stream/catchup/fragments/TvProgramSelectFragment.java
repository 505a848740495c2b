/*
 * Shows the programmes of one channel on one date, with no network call. onCreate resolves the
 * channel by index from the list CatchupActivity holds and reads the date from the arguments.
 * onViewCreated then asks that channel for the date's programmes and installs them in the scroll
 * view.
 */
package tv.iptv.stream.catchup.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.InputMismatchException;
import java.util.List;

import org.joda.time.DateTime;

import tv.iptv.stream.R;
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.catchup.adapter.CatchupTvProgramRecyclerViewAdapter;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.livetv.model.TvChannel;
import tv.iptv.stream.livetv.model.TvProgram;
import tv.iptv.stream.utils.WrappedScrollView;

public class TvProgramSelectFragment extends Fragment {

    private final static String ARG_INDEX = "index";
    private final static String ARG_DATE = "date";

    private CatchupActivity activity;
    private WrappedScrollView scrollView;

    private TvChannel channel;
    private DateTime date;

    public TvProgramSelectFragment() {

    }

    /**
     * The DateTime travels in the bundle as a Serializable.
     */
    public static TvProgramSelectFragment newInstance(int channelIndex, DateTime date) {
        TvProgramSelectFragment fragment = new TvProgramSelectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, channelIndex);
        args.putSerializable(ARG_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadPrograms() {
        // Programme selection by date is left entirely to TvChannel.getProgramsForDate.
        List<TvProgram> programs = channel.getProgramsForDate(date);

        // The adapter needs a VaderActivity, so the host is cast to that type.
        CatchupTvProgramRecyclerViewAdapter adapter = new CatchupTvProgramRecyclerViewAdapter((VaderActivity) getActivity(), programs);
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

        activity = (CatchupActivity) getActivity();
        // The activity's channel list must already be set, as ChannelSelectFragment does, and must
        // contain this index; otherwise get throws.
        channel = ((CatchupActivity) getActivity()).getChannels().get(getArguments().getInt(ARG_INDEX));
        date = (DateTime) getArguments().getSerializable(ARG_DATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shared layout's scroll view carries the id categories.
        scrollView = getView().findViewById(R.id.categories);

        loadPrograms();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
