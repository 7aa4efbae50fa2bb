/*
 * Lets the user enter a server URL, username and password, signs in through LoginTask, and keeps
 * the URL, username and returned token in the app's private SharedPreferences named after the
 * package. The static helpers read or remove those same keys for other callers without needing the
 * activity. The instance methods share one prefs and editor pair created in onCreate, so
 * storeToken and the click handlers depend on onCreate having run first. A 200 response stores its
 * message as the token and finishes with RESULT_OK. Any other response code shows an alert, and
 * cancel finishes with RESULT_CANCELED.
 */
package com.galmelin.btspersonalcloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import resources.LayoutIds;
import resources.ViewIds;

import java.net.HttpURLConnection;

public class SigninPersonalCloudActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private EditText urlField;
    private EditText usernameField;
    private EditText passwordField;

    private TextView tokenView;

    private Button loginButton;
    private Button cancelButton;

    /**
     * Filled only by loadCredentials. The fields are package-private, so only this package reads
     * them directly.
     */
    public static class CloudAccount {
        String url;
        String username;
        String accountType;
        String token;
    }

    /**
     * Removes only the token, so URL and username stay saved and prefill the form, while
     * hasCredentials then returns false. commit writes synchronously before returning.
     */
    public static void clearToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("kPersonalCloudToken");
        editor.commit();
    }

    /**
     * Keys that were never saved come back as null rather than empty. accountType is always
     * "personalcloud", whatever is stored.
     */
    public static CloudAccount loadCredentials(Context context) {
        CloudAccount account = new CloudAccount();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        account.username = prefs.getString("kPersonalCloudUsername", null);
        account.url = prefs.getString("kPersonalCloudURL", null);
        account.token = prefs.getString("kPersonalCloudToken", null);
        account.accountType = "personalcloud";
        return account;
    }
    /**
     * The username is not checked, so an account with a URL and token but no username still
     * counts.
     */
    public static boolean hasCredentials(CloudAccount account) {
        return account != null && account.url != null && account.token != null;
    }
    private void storeToken(String token) {
        // Tokens of 32 characters or fewer are neither saved nor shown, and tokenView keeps its
        // previous text; this includes the empty default read in onCreate. Above 32, the two
        // 16-character halves cannot overlap.
        if (token.length() > 32) {
            try {
                editor.putString("kPersonalCloudToken", token);
                editor.commit();
                // For a 40-character token this joins characters 0–15, "..." and characters 24–39.
                final String shortened = token.substring(0, 16) + "..." +
                        token.substring(token.length() - 16);
                tokenView.setText(shortened);
            } catch (Exception e) {
                Log.i("BTS Drive", e.toString());
            }
        }
    }
    /**
     * Does nothing, because the positive button of an AlertDialog closes the dialog on its own.
     */
    private static void onDialogDismiss(DialogInterface dialogInterface, int i) {
    }

    private void storeTokenOnUiThread(final String token) {
        runOnUiThread(() -> storeToken(token));
    }

    private void showLoginFailureOnUiThread(final LoginResponse response) {
        runOnUiThread(() -> showLoginFailure(response));
    }

    private void showLoginFailure(LoginResponse response) {
        // A null message is shown as "None" so the dialog text never contains "null".
        String message = response.message == null ? "None" : response.message;
        new AlertDialog.Builder(SigninPersonalCloudActivity.this)
                .setTitle("Login Failed")
                .setMessage("Response Code: " + response.responseCode + ". Message: " + message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onDialogDismiss(dialog, which))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }

        Context context = getApplicationContext();
        prefs = getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        editor = prefs.edit();

        setContentView(LayoutIds.signinPersonalCloud);

        urlField = findViewById(ViewIds.urlInput);
        usernameField = findViewById(ViewIds.usernameInput);
        passwordField = findViewById(ViewIds.passwordInput);
        tokenView = findViewById(ViewIds.tokenText);

        cancelButton = findViewById(ViewIds.cancelButton);
        loginButton = findViewById(ViewIds.loginButton);

        cancelButton.setEnabled(true);
        loginButton.setEnabled(true);

        // The empty defaults leave the fields blank on first launch.
        String url = prefs.getString("kPersonalCloudURL", "");
        urlField.setText(url);

        String username = prefs.getString("kPersonalCloudUsername", "");
        usernameField.setText(username);

        String token = prefs.getString("kPersonalCloudToken", "");
        // Passes the saved token through storeToken only to display its shortened form; it writes
        // the same value back.
        storeTokenOnUiThread(token);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.setEnabled(false);
                SigninPersonalCloudActivity.this.setResult(RESULT_CANCELED);
                SigninPersonalCloudActivity.this.finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until handleLoginResponse re-enables it, which blocks
                // overlapping login requests meanwhile.
                loginButton.setEnabled(false);
                String url = urlField.getText().toString();
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                // The previously stored token is sent along with the password.
                String authToken = prefs.getString("kPersonalCloudToken", "");
                // Empty fields are not saved, so clearing a field keeps the old stored value
                // rather than erasing it.
                if (url.length() > 0) {
                    editor.putString("kPersonalCloudURL", url);
                }
                if (username.length() > 0) {
                    editor.putString("kPersonalCloudUsername", username);
                }
                editor.commit();
                // Inside this lambda, this is the anonymous listener, so the call resolves to its
                // private handleLoginResponse below.
                new LoginTask(response -> this.handleLoginResponse(response)).
                        execute(new FileRequest(LoginTask.Operation.login.name(),
                                url, username, password, "", authToken));
            }

            private void handleLoginResponse(LoginResponse response) {

                loginButton.setEnabled(true);

                // A null response only re-enables the button, with no message to the user.
                if (null != response) {
                    if (HttpURLConnection.HTTP_OK == response.responseCode) {
                        // On HTTP 200 the response message is taken as the token and posted to the
                        // UI thread. The result is set and finish is called regardless of whether
                        // storeToken accepts its length.
                        storeTokenOnUiThread(response.message);
                        SigninPersonalCloudActivity.this.setResult(RESULT_OK);
                        SigninPersonalCloudActivity.this.finish();
                    } else {
                        showLoginFailureOnUiThread(response);
                    }
                }
            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
