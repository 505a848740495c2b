/*
 * Collects a channel number typed on the remote in a dialog and hands it to an
 * OnChannelChangeListener. Digit keys append to the typed text, DPAD left deletes the last
 * character, Enter commits at once and Back commits "-1". A commit is also posted three seconds
 * after creation, and reposted when a "TYPED" argument seeds the text. The commit parses the text,
 * calls the listener, and always dismisses the dialog.
 */
package tv.iptv.stream.livetv.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.iptv.stream.R;
import tv.iptv.stream.utils.KeyCodeUtils;

public class ChannelChangeFragment extends DialogFragment implements DialogInterface.OnKeyListener {

    private TextView typedView;
    private String typedText = "";
    /**
     * Schedules commitRunnable; every path that commits early first removes any pending post, so
     * the commit runs once per schedule.
     */
    private Handler handler = new Handler();
    private OnChannelChangeListener changeListener;

    /**
     * The parse happens on the UI thread via runOnUiThread. Text such as "007" becomes 7, while an
     * empty text throws NumberFormatException and only dismisses.
     */
    private Runnable commitRunnable = new Runnable() {
        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        changeListener.changeChannel(Integer.parseInt(typedText));
                    } catch (NumberFormatException e) {
                        // Not a channel number: only dismiss
                    } finally {
                        dismiss();
                    }
                }
            });
        }
    };

    /**
     * The listener is set through a setter rather than through fragment arguments.
     */
    public static ChannelChangeFragment newInstance(ChannelChangeFragment.OnChannelChangeListener changeListener) {
        ChannelChangeFragment instance = new ChannelChangeFragment();
        instance.setChangeListener(changeListener);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When a seeded "TYPED" text exists, the timer posted in onCreate is replaced, so the
        // three seconds count from view creation.
        if(getArguments() != null){
            this.typedText = getArguments().getString("TYPED");
            handler.removeCallbacks(commitRunnable);
            handler.postDelayed(commitRunnable, 3000);
        }
        return inflater.inflate(R.layout.fragment_channel_change, container, false);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the auto-commit countdown. Typed digits do not restart it, so the commit fires
        // three seconds after this point unless Enter or Back posts it sooner.
        handler.postDelayed(commitRunnable, 3000);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setOnKeyListener(this);
        this.typedView = view.findViewById(R.id.channel_number);
        this.typedView.setText(typedText);
    }

    public String getTypedText() {
        return this.typedText;
    }

    public void setChangeListener(OnChannelChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A commit still pending would run with no activity to switch the channel in.
        handler.removeCallbacks(commitRunnable);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyCodeUtils.isNumericKey(event.getKeyCode())) {
                // For a digit key, getUnicodeChar gives the digit character, so pressing 1 then 2
                // makes the text "12".
                this.typedText += (char) event.getUnicodeChar();
                typedView.setText(this.typedText);
            } else if (KeyCodeUtils.isDpadLeft(event.getKeyCode(), event)) {
                if (!this.typedText.isEmpty()) {
                    // Deletes one character: "123" becomes "12". An empty text is left unchanged.
                    this.typedText = this.typedText.substring(0, this.typedText.length() - 1);
                    typedView.setText(this.typedText);
                }
            } else if (KeyCodeUtils.isEnterKey(event.getKeyCode())) {
                handler.removeCallbacks(commitRunnable);
                handler.post(commitRunnable);
            } else if (KeyCodeUtils.isBackKey(event.getKeyCode(), event)) {
                // "-1" parses cleanly, so Back calls changeChannel(-1) rather than dismissing
                // silently.
                this.typedText = "-1";
                handler.removeCallbacks(commitRunnable);
                handler.post(commitRunnable);
            }
        }
        // Every key event is consumed, key-up and unhandled keys included, so none reach the
        // activity while the dialog is showing.
        return true;
    }


    public interface OnChannelChangeListener {
        public void changeChannel(int number);
    }
}
