/*
 * Base OkHttp callback that subclasses customise through the handleError and handleResponse hooks.
 * A network failure and any IOException thrown while handling a response both end in onFailure.
 * onFailure runs the error hook and then, unless setSilent(true) was called, shows an error dialog
 * on the main thread.
 */
package tv.iptv.stream.api;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import tv.iptv.stream.R;
import tv.iptv.stream.core.VaderActivity;

public class VadersAPICallBack implements Callback {

    VaderActivity activity;
    AlertDialog dialog;
    /**
     * When left null, the dialog shows the R.string.api_error text instead.
     */
    String errorMessage = null;
    boolean silent = false;

    public VadersAPICallBack(VaderActivity activity) {
        this.activity = activity;
    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Final so that the dialog step always follows handleError; subclasses override the hook, not
     * this method.
     */
    @Override
    public final void onFailure(Call call, final IOException exception) {
        handleError(call, exception);

        if (! silent) {
            Runnable runnable = new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder
                            .setTitle("API Error")
                            .setIcon(R.drawable.ic_error)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismissDialog();
                                }
                            });

                    if (errorMessage == null) {
                        builder.setMessage(R.string.api_error);
                    } else {
                        builder.setMessage(errorMessage);
                    }

                    // The created dialog is kept in the field so that the OK button's
                    // dismissDialog can close it.
                    dialog = builder.create();
                    dialog.show();
                }
            };

            // Display the message on the ui thread if we're in an activity
            if (activity == null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(runnable);

            } else {
                activity.runOnUiThread(runnable);
            }
        }
    }

    public void handleError(Call call, IOException exception) {

    }

    @Override
    public void onResponse(Call call, Response response) {
        // An IOException from handleResponse, such as one raised while reading a body, goes to
        // onFailure, so it gets the same error hook and dialog as a network failure.
        try {
            handleResponse(call, response);
        } catch (IOException exception) {
            onFailure(call, exception);
        }
    }

    public void handleResponse(Call call, Response response) throws IOException {

    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
