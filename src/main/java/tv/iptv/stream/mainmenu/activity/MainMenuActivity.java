/*
 * Shows the main menu as a horizontal row of icon tiles, each opening one section of the app, and
 * on creation starts an update check and may forward to a stored activity after boot. Each time
 * the screen resumes it reads the stored credentials, fetches the account info in the background
 * and, if the account is banned, suspended or expired, shows one status line. The updater's
 * "Update Now" button runs OnUpdateClickListener, which relaxes the file-URI check on newer
 * Android and starts DownloadNewVersion. That task writes the APK into the app's external
 * downloads folder, and installDownloadedUpdate then opens that same path with the package
 * installer.
 */
package tv.iptv.stream.mainmenu.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.catchup.CatchupActivity;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.epg.activity.EpgActivity2;
import tv.iptv.stream.livetv.activity.LiveTvActivity;
import tv.iptv.stream.mainmenu.activity.adapter.MainMenuAdapter;
import tv.iptv.stream.mainmenu.activity.model.MenuItem;
import tv.iptv.stream.matchcenter.activity.MatchCenterActivity;
import tv.iptv.stream.settings.activity.SettingsActivity;
import tv.iptv.stream.splash.SplashActivity;
import tv.iptv.stream.vod.activity.VodActivity;

public class MainMenuActivity extends VaderActivity {
    /**
     * Shared process-wide through getAppUpdater and replaced by every onCreate; it is null until
     * the first main menu has been created.
     */
    private static AppUpdater appUpdater;
    /**
     * Filled in the constructor, so the list is ready before onCreate hands it to the adapter; the
     * order of the adds is the order of the tiles on screen.
     */
    ArrayList<MenuItem> menuItems = new ArrayList<>();
    /**
     * Bound at the end of onCreate; onResume always runs after that, so the status callback never
     * sees it unset.
     */
    private TextView statusView;
    private UserManager userManager;

    public MainMenuActivity() {
        menuItems.add(new MenuItem("Live TV", R.drawable.ic_menu_live, LiveTvActivity.class));
        menuItems.add(new MenuItem("TV Guide", R.drawable.ic_menu_guide, EpgActivity2.class));
        menuItems.add(new MenuItem("TV Catchup", R.drawable.ic_menu_catchup, CatchupActivity.class));
        menuItems.add(new MenuItem("MatchCenter", R.drawable.ic_menu_matchcenter, MatchCenterActivity.class));
        menuItems.add(new MenuItem("Video On Demand", R.drawable.ic_menu_vod, VodActivity.class));
        menuItems.add(new MenuItem("Settings", R.drawable.ic_menu_settings, SettingsActivity.class));
    }

    /**
     * Picks at most one message: ban first, then suspension, then expiry, so an account that is
     * both banned and expired shows only the ban. An expirationTime of 0 means no expiry. Example:
     * exp_date 1700000000 (seconds) is compared as 1700000000000 against the current time in
     * milliseconds. When no check fails, the view is left untouched.
     */
    private void showAccountStatus(TextView statusView, long expirationTime, boolean isEnabled,
                                   boolean isAdminEnabled) {
        long now = System.currentTimeMillis();
        Log.d("MainMenuAcitity", "Now time: " + now);
        final String message;
        if (!isAdminEnabled) {
            message = "This account is banned!";
        } else if (!isEnabled) {
            message = "This account is suspended!";
        } else if (expirationTime != 0 && now >= (expirationTime * 1000)) {
            // expirationTime is given in seconds
            message = "This account has expired! Please renew your subscription.";
        } else {
            message = null;
        }

        if (message != null) {
            // Called from the network callback thread, so the view change is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(message);
                    statusView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    static void installDownloadedUpdate() {
        String filename = "/update.apk";
        String destinationPath =
                SplashActivity.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        + filename;
        Uri finalPath = Uri.fromFile(new File(destinationPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(finalPath, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SplashActivity.getAppContext().startActivity(intent);
    }

    public static AppUpdater getAppUpdater() {
        return appUpdater;
    }

    @Override
    public void onBackPressed() {
        // Confirms before leaving. "Yes" moves the task to the back and then ends the whole
        // process with System.exit(0); "No" has no listener and only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Really Exit?")
                .setMessage("Are you sure you want to exit?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainMenuActivity.this.moveTaskToBack(true);
                        System.exit(0);
                    }
                }).create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        RecyclerView rv = findViewById(R.id.menu_list);
        // Horizontal and not reversed, so the tiles run left to right in menuItems order.
        LinearLayoutManager llm = new LinearLayoutManager(MainMenuActivity.this,
                LinearLayoutManager.HORIZONTAL, false);
        rv.setLayoutManager(llm);
        rv.setNestedScrollingEnabled(false);
        MainMenuAdapter adapter = new MainMenuAdapter(MainMenuActivity.this, menuItems);
        rv.setAdapter(adapter);
        userManager = new UserManager(getApplicationContext());

        // Check for App Updates
        appUpdater = new AppUpdater(this)
                .setDisplay(Display.DIALOG)
                .setTitleOnUpdateAvailable("Update available")
                .setContentOnUpdateAvailable("Get the latest version for the newest features!")
                .setTitleOnUpdateNotAvailable("Update not available")
                .setContentOnUpdateNotAvailable("No update available. Check for updates again later!")
                .setButtonDoNotShowAgain(null)
                .setButtonUpdate("Update Now")
                .setButtonUpdateClickListener(new OnUpdateClickListener())
                .setButtonDismiss("Update Later")
                .setIcon(R.drawable.ic_error)
                .showAppUpdated(Boolean.FALSE)
                .setUpdateFrom(UpdateFrom.XML)
                .setUpdateXML(getResources().getString(R.string.update_xml_url))
                .showAppUpdated(Boolean.FALSE);
        // Fetches the XML at update_xml_url. A dialog appears only when an update exists, because
        // showAppUpdated is false. Its "Update Now" button runs OnUpdateClickListener instead of
        // the library's default action.
        appUpdater.start();

        // Defaults to this class. If the stored boot_activity name cannot be loaded, the error is
        // only printed and the default is kept, so a boot start would open another main menu on
        // top of this one.
        Class autoStartActivityClass = MainMenuActivity.class;
        boolean autoStartOnBoot = userManager.getBooleanPreference("start_at_boot", false);
        String activityName = userManager.getStringPreference("boot_activity", null);
        if (activityName != null) {
            try {
                autoStartActivityClass = Class.forName(activityName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        boolean justBooted = userManager.getBooleanPreference("is_booting", false);
        Log.d("BOOTUP", "Got here " + Boolean.toString(justBooted) + " | " + Boolean.toString(
                autoStartOnBoot));
        // Both flags must be true. is_booting is cleared before forwarding, so only the first
        // creation after it was set starts the boot activity; later creations of this screen stay
        // here.
        if (justBooted && autoStartOnBoot) {
            userManager.putBooleanPreference("is_booting", false);
            startActivity(new Intent(this, autoStartActivityClass));
        }

        // Show account status
        statusView = findViewById(R.id.menu_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the status is rechecked each time the user returns from another
        // section. Nothing is requested unless both username and password are stored in "cred".
        SharedPreferences pref = getSharedPreferences("cred", Context.MODE_PRIVATE);
        String username = pref.getString("username", null);
        String password = pref.getString("password", null);
        if (username != null && password != null) {
            VadersAPICallBack callback = new VadersAPICallBack(this) {
                @Override
                public void handleResponse(Call call, Response response) throws IOException {
                    // Any code other than 200 is ignored apart from closing the response. A
                    // missing or wrongly typed field makes the JSON getters throw, which is caught
                    // and only logged, so the status stays as it was.
                    if (response.code() == 200) {
                        String userJson = response.body().string();
                        try {
                            JSONObject userObject = new JSONObject(userJson);
                            long expirationTime = userObject.getLong("exp_date");
                            boolean isEnabled = userObject.getBoolean("enabled");
                            boolean isAdminEnabled = userObject.getBoolean("admin_enabled");
                            showAccountStatus(statusView, expirationTime, isEnabled, isAdminEnabled);
                        } catch (Exception e) {
                            Log.d("MainMenuActivity", "Error parsing user object json");
                        }
                    }
                    response.close();
                }

                @Override
                public void handleError(Call call, IOException e) {}
            };
            callback.setSilent(true);
            userManager.fetchUserInfo(username, password, callback);
        }

    }

    /**
     * Raw AsyncTask: the untyped overrides at the bottom cast and forward to the typed helpers
     * (doInBackground to downloadApk, onProgressUpdate to updateProgress, onPostExecute to
     * onDownloadFinished). The progress dialog is created in onPreExecute on the UI thread, so it
     * exists before any progress or finish callback uses it.
     */
    static class DownloadNewVersion extends AsyncTask {
        Context context;
        ProgressDialog progressDialog;

        public DownloadNewVersion(Context con) {
            context = con;
        }

        /**
         * Ignores its arguments and takes the address from the update_apk_url resource. Returns
         * true only when the whole body has been written and the install intent has been started;
         * any exception on the way, including the non-success status below, is logged and yields
         * false.
         */
        protected Boolean downloadApk(String... urls) {
            Boolean result = false;
            try {
                String apkUrl =
                        context.getResources().getString(R.string.update_apk_url);
                Request request = new Request.Builder()
                        .url(apkUrl)
                        .build();

                OkHttpClient client = new OkHttpClient();
                // A blocking call, which works here because doInBackground runs off the UI thread.
                Response response = client.newCall(request).execute();
                // An error page is not the update: only a successful answer is saved and installed.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Download answered with code " + response.code());
                }
                String filename = "/update.apk";
                String destinationPath = SplashActivity.getAppContext()
                        .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + filename;
                File file = new File(destinationPath);
                file.mkdirs();
                if (file.exists()) file.delete();
                FileOutputStream fileOutput = new FileOutputStream(file);
                InputStream inputStream = response.body().byteStream();
                // -1 when the answer gives no length (chunked): the progress then stays indeterminate.
                long totalSize = response.body().contentLength();
                int downloadedSize = 0;
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                try {
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        // Progress is published for every chunk of up to 1024 bytes. The 100L
                        // makes the product a long, so it cannot overflow once more than about 21
                        // MB has been read. Example: 500000 of 2000000 bytes gives 500000 * 100 /
                        // 2000000 = 25.
                        if (totalSize > 0) publishProgress(new Integer[]{(int) (downloadedSize * 100L / totalSize)});
                    }
                } finally {
                    // The finally block closes both streams even when a read or write fails; the
                    // exception still reaches the outer catch and the result is false.
                    fileOutput.close();
                    inputStream.close();
                }
                // Runs before result is set, so a failure to start the installer also counts as a
                // failed download.
                installDownloadedUpdate();
                result = true;
            } catch (Exception e) {
                Log.e("MainMenuActivity: ", "Update Error: " + e.getMessage());
                result = false;
            }

            return result;
        }

        /**
         * Dismisses the dialog created in onPreExecute. The result is only logged and nothing is
         * shown to the user.
         */
        protected void onDownloadFinished(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) Log.d(MainMenuActivity.class.getName(), "Update downloaded");
            else Log.d(MainMenuActivity.class.getName(), "Update failed download.");
        }

        /**
         * The first call switches the dialog from a spinner to a 0–100 bar. Example: 42 shows
         * "Downloading... 42%", and 100 shows "Finishing... ".
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            String text = "";
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(values[0]);
            if (values[0] > 99) {
                text = "Finishing... ";
            }
            else {
            text = "Downloading... " + values[0] + "%";}
            progressDialog.setMessage(text);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadApk((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDownloadFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the Context passed to the constructor; the listener passes the activity, which
            // a dialog window needs.
            progressDialog = new ProgressDialog(context);
            // Neither back nor an outside touch can close it, so the menu is blocked until
            // onDownloadFinished dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Downloading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }

    private class OnUpdateClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m =
                            StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An empty array is enough because downloadApk never reads its URL arguments.
            new DownloadNewVersion(MainMenuActivity.this).execute(new String[0]);
        }
    }
}
