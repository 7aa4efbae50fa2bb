/*
 * Signs in to a WebDAV server and keeps the result in the package-named private SharedPreferences,
 * which the static helpers read and clear without an activity instance. A login click saves the
 * URL and username at once, then tests the connection on a background thread. Only on success is
 * the password encrypted into a token, posted back to the UI thread, stored under kWebdavToken and
 * shown in shortened form. decrypt reverses encrypt to get the password back from a stored token.
 */
package com.galmelin.btswebdav;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import resources.LayoutIds;
import resources.ViewIds;
import webdav.WebdavClient;
import webdavimpl.WebdavClientImpl;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SigninWebdavActivity extends androidx.appcompat.app.AppCompatActivity {
    private Button loginButton;
    private Button cancelButton;
    private EditText urlField;
    private EditText usernameField;
    private EditText passwordField;
    private TextView tokenView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public static class WebdavConfig {
        String url;
        String username;
        String token;
        String type;
    }

    /**
     * Both strings are used as raw UTF-8 bytes; CBC needs the IV to come to exactly 16 bytes, and
     * encrypt and decrypt must share the same pair.
     */
    private static String aesKey = "cCocQ5CGWXqtSr3CKblInkD0SOuGHr==";
    private static String aesIv  = "WSlehXYy5aRFVkNQ";

    /**
     * Uses commit, so the token is gone from disk when this returns. URL and username stay, so
     * isConfigured turns false while the form still shows the old server.
     */
    public static void clearWebdavToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("kWebdavToken");
        editor.commit();
    }

    /**
     * Reverses encrypt: it Base64-decodes, decrypts with the fixed key and IV, and builds the
     * string with the platform charset to match encrypt's getBytes(). Any failure, such as bad
     * Base64 or bad padding, is printed and turned into null, so callers must check for null.
     */
    public static  String decrypt(String text) {
        try {
            IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] encrypted = Base64.decode(text, Base64.DEFAULT);
            return new String(cipher.doFinal(encrypted));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The Base64.DEFAULT result ends in a newline. For example, a 10-byte password pads to one
     * 16-byte block, which gives 24 Base64 characters plus the newline, 25 in all. Any exception
     * gives null.
     */
    public static String encrypt(String text) {
        try {
            IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(text.getBytes());
            return Base64.encodeToString(encrypted,  Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Missing entries stay null rather than empty, which is what isConfigured tests; type is
     * always "webdav".
     */
    public static WebdavConfig loadWebdavConfig(Context context)
    {
        WebdavConfig config = new WebdavConfig();
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        config.username = sharedPreferences.getString("kWebdavUsername", null);
        config.url = sharedPreferences.getString("kWebdavURL", null);
        config.token = sharedPreferences.getString("kWebdavToken", null);
        config.type = "webdav";
        return config;
    }

    private void onCancelClick(View view) {
        cancelButton.setEnabled(false);
        setResult(RESULT_CANCELED);
        this.finish();
    }

    private void onLoginClick(View view)
    {
        loginButton.setEnabled(false);

        String baseUrl = urlField.getText().toString();
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // Empty fields leave the stored value alone. The commit happens before the connection
        // test, so these values are kept even when the login fails.
        if (baseUrl.length() > 0)
          prefsEditor.putString("kWebdavURL", baseUrl);
        if (username.length() > 0)
          prefsEditor.putString("kWebdavUsername", username);
        prefsEditor.commit();

        final WebdavClient client = new WebdavClientImpl();
        client.setCredentials(username, password);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An IOException here skips the token step, so a failed login never replaces
                    // the stored token.
                    client.testConnection(baseUrl);
                    String token = encrypt(password);
                    deliverToken(SigninWebdavActivity.this, token);
                    SigninWebdavActivity.this.setResult(RESULT_OK);
                    SigninWebdavActivity.this.finish();
                } catch (IOException ex) {
                    deliverError(SigninWebdavActivity.this, ex);
                }
            }
        });
    }

    static void deliverToken(SigninWebdavActivity activity, String token)
    {
        activity.showTokenOnUiThread(token);
    }

    static void deliverError(SigninWebdavActivity activity, Exception ex)
    {
        activity.showErrorOnUiThread(ex);
    }

    /**
     * An empty token, as onCreate passes when none is stored, does nothing. For a 25-character
     * token the display is characters 0–15, "...", then characters 8–23. A token under 17
     * characters makes substring throw, which is logged after the token was already committed.
     */
    private void showToken(String token)
    {
        try {
            if (token.length() > 0) {
                prefsEditor.putString("kWebdavToken", token);
                prefsEditor.commit();
                // Shortened form; the last character (the Base64 line break) is left out
                String trimToken = token.substring(0, 16) + "..." + token.substring(token.length() - 17, token.length() - 1);
                this.tokenView.setText(trimToken);
            }
        } catch (Exception ex) {
            Log.i("BTS Drive", ex.toString());
        }
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) { }

    /**
     * Re-enabling loginButton is the only way back to a usable form after a failure.
     */
    private void showLoginError(Exception ex)
    {
        String msg = ex != null ? ex.getMessage() : "An unknown error occured";

        //Display an error
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Login Failed")
                .setMessage("Message: " + msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ignoreDialogClick(dialog, which))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

        this.loginButton.setEnabled(true);
    }

    private void showTokenOnUiThread(String token)
    {
        runOnUiThread(() -> this.showToken(token));
    }

    private void showErrorOnUiThread(Exception ex)
    {
        runOnUiThread(() -> this.showLoginError(ex));
    }

    /**
     * Username is not required, so a URL plus a token counts as configured.
     */
    public static boolean isConfigured(WebdavConfig config)
    {
        return config != null
                && config.url != null
                && config.token != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        prefsEditor = prefs.edit();

        setContentView(LayoutIds.signinWebdav);

        urlField = findViewById(ViewIds.webdavUrl);
        usernameField = findViewById(ViewIds.webdavUsername);
        passwordField = findViewById(ViewIds.webdavPassword);
        tokenView = findViewById(ViewIds.webdavToken);

        cancelButton = findViewById(ViewIds.cancelButton);
        loginButton = findViewById(ViewIds.loginButton);
        cancelButton.setEnabled(true);
        loginButton.setEnabled(true);

        String previousURL = prefs.getString("kWebdavURL", "");
        urlField.setText(previousURL);

        String previousUsername = prefs.getString("kWebdavUsername", "");
        usernameField.setText(previousUsername);

        String previousToken = prefs.getString("kWebdavToken", "");
        // onCreate already runs on the UI thread, so runOnUiThread calls showToken at once, which
        // re-commits the stored token unchanged.
        this.showTokenOnUiThread(previousToken);

        cancelButton.setOnClickListener(view -> this.onCancelClick(view));
        loginButton.setOnClickListener(view -> this.onLoginClick(view));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
