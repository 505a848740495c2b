/*
 * Entry screen that checks stored credentials with the server and routes on from there. With no
 * stored username it opens LoginActivity; otherwise it fetches user info through UserManager while
 * a spinner rotates. A 200 reply stores the credentials and account flags and opens
 * MainMenuActivity with the is_booting flag. Any other status, or a network error, stops the
 * spinner and shows an error with a retry or login button and an exit button. The application
 * context is exposed through a static getter, set in onCreate and again in onResume.
 */
package tv.iptv.stream.splash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.auth.activity.LoginActivity;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.mainmenu.activity.MainMenuActivity;

public class SplashActivity extends VaderActivity {
    /**
     * Static so getAppContext works without an instance; it stays null until the first onCreate.
     */
    private static Context appContext;

    private UserManager userManager;
    /**
     * Set only by onNewIntent, so a launch that goes through onCreate alone passes false to
     * MainMenuActivity.
     */
    private boolean isBooting = false;

    public static Context getAppContext() {
        return SplashActivity.appContext;
    }

    /**
     * Starts logcat -c in a new process to clear the device log. The process is not waited on, and
     * a failure to start it is only printed.
     */
    private void clearLogcat() {
        try {
            new ProcessBuilder().command("logcat", "-c").redirectErrorStream(true).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null bundle adds no extras. The splash screen is not finished here, so it stays in the
     * back stack.
     */
    public void launchActivity(Class activityClass, Bundle bundle) {
        Intent intent = new Intent(this, activityClass);

        if(bundle != null) {
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }

    public void showError(String error) {
        TextView errorText = findViewById(R.id.error);
        Button actionButton = findViewById(R.id.button);
        Button exitButton = findViewById(R.id.exitbutton);

        ImageView loader = findViewById(R.id.loading);
        loader.clearAnimation();

        // Only the exact text "Authentication Failed" turns the action button into Login; any
        // other error makes it run authenticate() again.
        if("Authentication Failed".equals(error)) {
            actionButton.setText("Login");
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchActivity(LoginActivity.class, null);
                }
            });
        } else {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    authenticate();
                }
            });
        }

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the whole process rather than just this activity.
                System.exit(0);
            }
        });

        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        exitButton.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        TextView errorText = findViewById(R.id.error);
        Button actionButton = findViewById(R.id.button);
        Button exitButton = findViewById(R.id.exitbutton);

        errorText.setText("");
        errorText.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        exitButton.setVisibility(View.GONE);
    }

    public void authenticate() {
        hideError();

        ImageView loader = findViewById(R.id.loading);
        Animation androidRotate = AnimationUtils.loadAnimation(this, R.anim.rotate);

        loader.startAnimation(androidRotate);

        // A stored username is the only condition for contacting the server. The saved password is
        // sent with it as read, or as "null" when absent.
        SharedPreferences loginPrefs = getSharedPreferences("cred", Context.MODE_PRIVATE);

        final String username = loginPrefs.getString("username", "null");
        final String password = loginPrefs.getString("password", "null");

        if (loginPrefs.contains("username")) {
            VadersAPICallBack callBack = new VadersAPICallBack(this) {
                @Override
                public void handleResponse(Call call, Response response) throws IOException {
                    // Only status 200 counts as success. Credentials are saved before parsing, so
                    // a malformed body leaves the flags after the failing field unchanged, and
                    // MainMenuActivity still opens.
                    if(response.code() == 200) {
                        userManager.setUsername(username);
                        userManager.setPassword(password);

                        String rawResponse = response.body().string();

                        JSONObject userJsonObject = null;

                        try {
                            userJsonObject = new JSONObject(rawResponse);

                            userManager.setExpiryDate(userJsonObject.getLong("exp_date"));
                            userManager.setEnabled(userJsonObject.getBoolean("enabled"));
                            userManager.setAdminEnabled(userJsonObject.getBoolean("admin_enabled"));
                            userManager.putBooleanPreference("is_super_admin", userJsonObject.getBoolean("is_super_admin"));
                        } catch (Exception ex) {
                            Log.d("LoginActivity", "Error parsing user object json");
                        }

                        Bundle bundle = new Bundle();
                        // Carries the flag most recently received by onNewIntent.
                        bundle.putBoolean("is_booting", isBooting);
                        Log.d("BOOTUP", "IsBooting: " + Boolean.toString(isBooting));
                        launchActivity(MainMenuActivity.class, bundle);
                    } else {
                        // Prepares a looper on the callback thread; the error itself is shown
                        // through runOnUiThread.
                        Looper.prepare();
                        Log.e("LOGIN", "Authentication failure");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showError("Authentication Failed");
                            }
                        });
                    }
                }

                @Override
                public void handleError(Call call, IOException e) {
                    Looper.prepare();
                    Log.e("LOGIN", "Authentication failure", e);

                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError("There was an error connecting to our servers. Please try again later.");
                        }
                    });
                }
            };
            callBack.setSilent(true);
            userManager.fetchUserInfo(username, password, callBack);
        } else {
            // This activity's extras are passed on to LoginActivity unchanged.
            launchActivity(LoginActivity.class, getIntent().getExtras());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearLogcat();

        // Set before authenticate runs, so getAppContext has a value during the request.
        SplashActivity.appContext = getApplicationContext();
        userManager = new UserManager(getApplicationContext());

        // The layout must be set before authenticate, which looks up the spinner and error views.
        setContentView(R.layout.activity_splash);
        authenticate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent.getExtras() != null) {
            // Only the field is updated and no new authentication starts, so the value reaches
            // MainMenuActivity only if authenticate runs later, for example from the retry button.
            isBooting = intent.getExtras().getBoolean("is_booting", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SplashActivity.appContext = getApplicationContext();
    }
}
