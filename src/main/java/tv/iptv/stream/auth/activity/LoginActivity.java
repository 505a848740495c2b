/*
 * Login screen that checks typed credentials against the service and, on success, stores them and
 * opens SplashActivity. A button click runs attemptLogin, then login, then
 * UserManager.fetchUserInfo, whose callback runs on a background thread. showLoginError moves the
 * toast and the re-enabling of the button onto the UI thread. The button is disabled on click and
 * re-enabled only by showLoginError, so it stays disabled after a successful login.
 */
package tv.iptv.stream.auth.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import tv.iptv.stream.R;
import tv.iptv.stream.api.VadersAPICallBack;
import tv.iptv.stream.auth.UserManager;
import tv.iptv.stream.core.VaderActivity;
import tv.iptv.stream.splash.SplashActivity;

public class LoginActivity extends VaderActivity {
    private UserManager userManager;

    @SuppressLint("ApplySharedPref")
    private void saveCredentials() {
        SharedPreferences sharedPref = getSharedPreferences("cred", Context.MODE_PRIVATE);
        if (!sharedPref.contains("username") || !sharedPref.contains("password")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("username", userManager.getUsername());
            editor.putString("password", userManager.getPassword());
            editor.commit();
        }
    }

    /**
     * silent only hides the progress dialog, and reportErrors only affects exceptions thrown while
     * starting the request; failures inside the callback always report.
     */
    public void login(final String username, final String password, final boolean reportErrors, boolean silent) {
        try {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Authenticating...");
            if (!silent) {
                progressDialog.show();
            }

            userManager.fetchUserInfo(username, password, new VadersAPICallBack(this) {

                @Override
                public void handleError(Call call, final IOException exception) {
                    progressDialog.dismiss();
                    showLoginError(true, exception);
                    exception.printStackTrace();
                }

                @Override
                public void handleResponse(Call call, Response response) throws IOException {
                    if (response.code() == 200) {
                        // The body of a 200 response is not read, so the response is closed here
                        // to release the connection.
                        response.close();
                        userManager.setUsername(username);
                        userManager.setPassword(password);
                        saveCredentials();

                        progressDialog.dismiss();
                        Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
                        startActivity(intent);
                        return;
                    }

                    // Any status other than 200 counts as a failed login, and the response body
                    // text becomes part of the logged exception message.
                    progressDialog.dismiss();
                    // The query string carries the credentials, so it is left out of the logged message
                    showLoginError(true, new Exception(String.format("%s -> %s", response.request().url().toString().split("\\?")[0], response.body().string())));
                }
            });

        } catch (Exception exception) {
            showLoginError(reportErrors, exception);
            exception.printStackTrace();
        }
    }

    /**
     * A null exception skips the log but still shows the toast when reportErrors is true.
     */
    public void showLoginError(boolean reportErrors, Exception exception) {
        if (exception != null) {
            Log.d("LOGIN", "Login failure", exception);
        }

        if (reportErrors) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(),"Login failed. Please try again.", Toast.LENGTH_LONG).show();
                    // Re-enables the button that attemptLogin disabled, so the user can try again.
                    loginButton.setEnabled(true);
                }
            });
        }
    }

    public void attemptLogin() {
        Log.d("LoginActivity", "Login");

        if(! isInputValid()) {
            showLoginError(true, null);
            return;
        }

        loginButton.setEnabled(false);

        // The R.string.username_prefix text is prepended to the typed username, so the account
        // name sent is the prefix plus the input; the password is sent as typed.
        String username = getResources().getString(R.string.username_prefix) + usernameField.getText().toString();
        String password = passwordField.getText().toString();
        login(username, password, true, false);
    }

    /**
     * Returns true for every input, so attemptLogin always goes on to login.
     */
    public boolean isInputValid() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Moves the whole task to the background instead of finishing this activity, so the login
        // screen is still in place when the user returns.
        moveTaskToBack(true);
    }

    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.userManager = new UserManager(this.getApplicationContext());

        // Asks for both storage permissions, with request code 1, only when write access is not
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        // loginButton must be assigned here before any call to showLoginError, because that method
        // uses it.
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                attemptLogin();
            }
        });

        usernameField = findViewById(R.id.input_username);
        passwordField = findViewById(R.id.input_password);
    }

   private static String[] permissions = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

   EditText usernameField;

   EditText passwordField;

   Button loginButton;
}
