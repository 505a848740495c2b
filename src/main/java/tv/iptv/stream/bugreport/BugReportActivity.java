/*
 * Shows a screen while a crash log is sent, then lets the user restart or quit. onCreate wires the
 * two buttons and then asks the default uncaught-exception handler, cast to ExceptionHandler, to
 * send the log with this activity as the OkHttp callback. A response of any status swaps the
 * progress bar for the finished view. A network failure logs the error and ends the process.
 */
package tv.iptv.stream.bugreport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import tv.iptv.stream.R;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.utils.ExceptionHandler;

public class BugReportActivity extends VaderActivity implements Callback
    {
        /**
         * Hides the loading spinner and reveals the finished view. It runs after a response
         * arrives, or at once when sending could not start.
         */
        private void showFinishedView() {
            findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
            findViewById(R.id.finishedView).setVisibility(View.VISIBLE);    }

        @Override
        public void onFailure(Call call, final IOException e)
        {
            // OkHttp delivers callbacks on a background thread, so the logging, task move and exit
            // are posted to the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.e("BUG", "Error sending log with exception: ", e);
                    moveTaskToBack(true);
                    System.exit(0);
                }
            });
        }

        @Override
        public void onResponse(Call call, final Response response) {
            // Only the code is read, so the body is released at once.
            response.close();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // code() can still be read after close(), because the status comes from the
                    // response line and not from the body.
                    Log.d("BUG", "Sent log with response code: " + response.code());
                    showFinishedView();
                }
            });
        }
    Button restartButton;
    Button exitButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bugreport);
        restartButton = findViewById(R.id.restartButton);
        exitButton = findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveTaskToBack(true);
                System.exit(0);
            }
        });
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relaunch the app from its launcher activity
                Context ctx = BugReportActivity.this.getBaseContext();
                PackageManager pm = ctx.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
                // CLEAR_TOP drops any activities above an existing instance of the launch activity
                // in its task, so the app comes back at its entry screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // If the cast or the send call throws, the finished view is shown at once so the spinner
        // does not keep running.
        try {
            ((ExceptionHandler) Thread.getDefaultUncaughtExceptionHandler()).sendCrashLog(this);
        }
        catch(Exception ex)
            {
                ex.printStackTrace();
                showFinishedView();
            }
        }
    }
