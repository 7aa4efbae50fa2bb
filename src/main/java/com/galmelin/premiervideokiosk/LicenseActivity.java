/*
 * Shows a license screen that the caller starts for a result, and ends by returning a result code:
 * 900 for trial, 901 for purchase with the account, 902 for activate with days, 904 once purchase
 * posts reach five, and -901 for exit. The account it shows comes from refreshAccount. That method
 * first reads the license file whose URI is kept under kLicenseFileURI in the default shared
 * preferences, then falls back to device accounts. Sub-activities report back through
 * onActivityResult by request code: 2 for the file chooser, 903 for the account picker, 10 for
 * all-files access and 905 for Wi-Fi settings. That method saves what was chosen and refreshes the
 * display. A repeating handler task shows the Wi-Fi address until onDestroy stops it.
 */
package com.galmelin.premiervideokiosk;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import permissions.AccountPermissions;
import app.kiosk.GservicesAndroidId;
import app.kiosk.NetworkUtil;

import com.galmelin.btsdirectorychooser.FileChooserActivity;
import com.galmelin.btswifisettings.WifiSettingsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class LicenseActivity extends Activity {

    TextView accountText;
    LinearLayout accountMethodLayout;
    TextView ipAddressText;
    Button purchaseButton;

    Button exitButton;

    Button setupWifiButton;

    WifiManager wifiManager;
    /**
     * Read from the launching intent. At five or more, activateClick returns 904 instead of 902.
     */
    private int purchasePosts = 0;
    /**
     * Created with the activity on the main thread, so ipUpdater runs on that thread and may
     * update views.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onDestroy. ipUpdater checks it, so a run that was already queued does nothing and
     * does not repost.
     */
    Boolean destroyed = false;
    /**
     * Set in onCreate to the system Wi-Fi settings intent when one resolves, otherwise to the
     * bundled WifiSettingsActivity. wifiClick launches it.
     */
    private Intent wifiSettingsIntent = null;
    String androidId = null;
    String authAccount = null;
    /**
     * Set when purchase is tapped without a usable account, so that onAccountPicked resumes
     * purchaseClick once the picker returns.
     */
    private boolean purchasePending = false;
    /**
     * Shown on screen, copied to the clipboard and sent as the id parameter by registerGSFAID.
     */
    String gsfAid = "";

    private final Runnable ipUpdater = new Runnable() {
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            if (destroyed) return;

            WifiManager localWM = wifiManager;
            // If wifiManager is null the task does not repost, so updates stop for the rest of the
            // activity's life.
            if (localWM != null) {
                int ipAddress = localWM.getConnectionInfo().getIpAddress();
                String ipString = String.format("%d.%d.%d.%d",
                                                (ipAddress & 0xff),
                                                (ipAddress >> 8 & 0xff),
                                                (ipAddress >> 16 & 0xff),
                                                (ipAddress >> 24 & 0xff));

                ipAddressText.setText("WIFI: " + ipString);

                // Reposts itself, so the address refreshes every 1000 ms.
                LicenseActivity.this.handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * On API 30 and above, if all-files access is not granted, opens this app's own all-files
     * access page with request code 10. If that launch throws, it opens the general all-files list
     * instead. When settings returns, onActivityResult rereads the license file.
     */
    private void requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= 30) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Uri uri = Uri.parse(
                            "package:com.galmelin.premiervideokiosk");
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            uri);

                    startActivityForResult(intent, 10);

                } catch (Exception unused) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        startActivityForResult(intent, 10);

                    } catch (Exception ignored) {   }
                }
            }
        }
    }

    /**
     * Handles the file chooser result (request code 2). A result code of 1 means a file was
     * picked, and its selected_uri extra becomes kLicenseFileURI for readLicenseFile. commit
     * writes to disk before returning, so the refreshAccount that follows in onActivityResult
     * finds it.
     */
    @SuppressLint("ApplySharedPref")
    private void saveLicenseResult(int resultCode, Intent data) {
        if (1 == resultCode) {
            String filePath = data.getStringExtra("selected_uri");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.putString("kLicenseFileURI", filePath);
            prefsEditor.commit();
        }
    }

    /**
     * Handles the storage picker result (R.id.REQUEST_SAF_FILE). On RESULT_OK with a URI, it takes
     * a persistable read/write grant so the URI can still be read after a restart, then stores the
     * URI string as kLicenseFileURI.
     */
    @SuppressLint("ApplySharedPref")
    private void saveLicenseUriResult(int resultCode, Intent data) {
        if (-1 == resultCode) {    // Activity.RESULT_OK
            if (data != null) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    Intent intent1 = getIntent();
                    final int takeFlags =
                      intent1.getFlags() |
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Persistable URI grants exist only from API 19.
                    if (Build.VERSION.SDK_INT >= 19)
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    String uriString = treeUri.toString();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("kLicenseFileURI", uriString);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Opens the bundled chooser with a prompt and the extension filter "license". Its result comes
     * back with request code 2.
     */
    private void launchFileChooser() {
        Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtra("kChooserMessage", "Choose license file");
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("license");
        intent.putExtra("kExtensions", extensions);
        startActivityForResult(intent, 2);
    }

    /**
     * Scans accounts of every type (a null type) and returns the first name, lowercased, that
     * contains "@". Returns null when there is none.
     */
    static String getAccountEmail(Context context) {
        String email = null;

        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(null);
        for (Account account : accounts) {
            String possibleEmail = account.name.toLowerCase();
            if (possibleEmail.contains("@")) {
                email = possibleEmail;
                break;
            }
        }

        return email;
    }

    /**
     * Looks for the license account in order: the license file contents, then the first Google
     * account name containing "@", then the same scan over all account types. Returns null if all
     * three find nothing.
     */
    static String getLicenseAccountEmail(Context context) {
        String email = readLicenseFile(context);
        if (email != null) return email;

        AccountManager manager = AccountManager.get(context);
        Account[] accounts;
        accounts = manager.getAccountsByType("com.google");
        for (Account account : accounts) {
            String possibleEmail = account.name.toLowerCase();
            if (possibleEmail.contains("@")) {
                email = possibleEmail;
                break;
            }
        }

        if (email == null) email = getAccountEmail(context);
        return email;
    }

    /**
     * Reads the file at kLicenseFileURI, or at the default sdcard path when no URI is stored. It
     * tries the content resolver first, which handles both content: and file: URIs. If that throws
     * or reads nothing, it tries the URI's path as a plain file. Lines are joined with no
     * separator, and null means nothing was read.
     */
    public static String readLicenseFile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String licenseFilePath = prefs.getString("kLicenseFileURI", "file:///sdcard/videokiosk.license");
        Uri licenseFileUri = Uri.parse(licenseFilePath);

        try {
            String contents = readUriContents(licenseFileUri, context);
            if (!contents.isEmpty()) {
                return contents;
            }
        } catch (Exception ignored) {}

        final String uriFilePath = licenseFileUri.getPath();
        if (uriFilePath != null) {
            File license = new File(uriFilePath);
            StringBuilder sb = new StringBuilder();
            try {
                FileReader fileReader = new FileReader(license);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {   }
            String contents = sb.toString();
            return !contents.isEmpty() ? contents : null;
        }

        return null;
    }

    /**
     * Uses the label resource when one is set (labelRes non-zero), otherwise the plain label
     * string. The consent dialog names the app with it.
     */
    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * The "authAccount" extra is the account name returned by the system picker. It is stored and
     * shown in place of the account-method layout, and a purchase that was waiting on it
     * continues.
     */
    private void onAccountPicked(Intent data) {
        String authAccount = data.getStringExtra("authAccount");
        this.authAccount = authAccount;
        accountText.setText(authAccount);
        accountMethodLayout.setVisibility(View.GONE);
        accountText.setVisibility(View.VISIBLE);
        if (purchasePending) {
            purchaseClick(purchaseButton);
        }
    }

    /**
     * Records consent so that onPostCreate does not ask again on later starts, then requests the
     * account permissions. The answer arrives in onRequestPermissionsResult.
     */
    private void onConsentAccepted(SharedPreferences.Editor prefsEditor, DialogInterface dialog, int i) {
        prefsEditor.putBoolean("kHavePermission", true);
        prefsEditor.commit();
        try {
            ActivityCompat.requestPermissions(this,
                          AccountPermissions.getPermissions(),
                          AccountPermissions.requestCode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Exits through exitClick, so the caller receives -901.
     */
    private void onConsentDeclined(DialogInterface dialog, int i) {
        dialog.dismiss();
        runOnUiThread(this::exitApp);
    }

    /**
     * Returns the lines joined with no separator. Returns "" when the resolver gives no stream,
     * which readLicenseFile treats the same as a failed read.
     */
    static String readUriContents(Uri uri, Context context) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            inputStream.close();
        }

        return stringBuilder.toString();
    }

    /**
     * Without a connection, opens Wi-Fi settings instead. Otherwise it builds an account picker
     * limited to every registered authenticator type except the three listed, and the picked
     * account returns with request code 903.
     */
    private void chooseAccount() {
        if (!NetworkUtil.isConnected(this, true)) {
            wifiClick(setupWifiButton);
            return;
        }
        AccountManager manager = AccountManager.get(getApplicationContext());
        if (manager == null) return;

        AuthenticatorDescription[] allAuthenticatorTypes = manager.getAuthenticatorTypes();
        ArrayList<String> wantedAuthenticatorTypes = new ArrayList<>();
        for (AuthenticatorDescription allAuthenticatorType : allAuthenticatorTypes) {
            if (!allAuthenticatorType.type.contentEquals("com.android.bluetooth.pbapsink") &&
                !allAuthenticatorType.type.contentEquals("com.google.android.gms.matchstick") &&
                !allAuthenticatorType.type.contentEquals("com.codagami.gma5.beta.account"))
                {
                wantedAuthenticatorTypes.add(allAuthenticatorType.type);
            }
        }

        String[] typesArray = wantedAuthenticatorTypes.toArray(new String[0]);
        Intent intent;
        // API 23 added the overload without the alwaysPromptForAccount flag. The older overload
        // passes false for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = AccountManager.newChooseAccountIntent(null,
                                                           null,
                                                           typesArray,
                                                           null,
                                                           null,
                                                           null,
                                                           null);
        } else {
            intent = AccountManager.newChooseAccountIntent(null,
                                                           null,
                                                           typesArray,
                                                           false,
                                                           null,
                                                           null,
                                                           null,
                                                           null);
        }
        if (intent != null) {
            startActivityForResult(intent, 903);
        }
    }

    /**
     * Without a connection, opens Wi-Fi settings and leaves the screen as it is. Otherwise it
     * disables the button against a second tap, sets the result and finishes. For example, with
     * purchasePosts at 5 the result is 904 with no data; with 2 it is 902 carrying the typed days
     * as text.
     */
    public void activateClick(View v) {
        if (!NetworkUtil.isConnected(this, true)) {
            wifiClick(setupWifiButton);
            return;
        }
        v.setEnabled(false);
        v.setClickable(false);
        EditText daysToExpire = (EditText) findViewById(R.id.daysToExpireEditText);

        if (purchasePosts >= 5) {
            setResult(904);
        }
        else
        {
            Intent activate = new Intent();
            activate.putExtra("kDaysToExpire", daysToExpire.getText().toString());
            setResult(902, activate);
        }
        finish();
    }

    /**
     * Both branches launch the same chooser. On API 30 and above, a launch that throws is tried
     * once more, and a second failure propagates.
     */
    public void chooseLicenseFileClick(View v) {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                launchFileChooser();
            }
            catch (Exception unchecked) {
                launchFileChooser();
            }
        } else {
            launchFileChooser();
        }
    }

    /**
     * Disables the button before finishing with -901, so a second tap cannot set another result.
     */
    public void exitClick(View v) {
        v.setEnabled(false);
        v.setClickable(false);
        setResult(-901);
        finish();
    }

    /**
     * If building or starting the account picker throws, falls back to choosing a license file.
     */
    public void loginClick(View v) {
        try {
            chooseAccount();
        }
        catch (Exception e) {
            chooseLicenseFileClick(v);
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from all-files settings rereads the license file. The value is discarded here,
        // and refreshAccount below reads it again.
        if (requestCode == 10) {
            readLicenseFile(getApplicationContext());
        }
        else if (requestCode == R.id.REQUEST_SAF_FILE) {
            saveLicenseUriResult(resultCode, data);
        }
        else if (requestCode == 2) {
            saveLicenseResult(resultCode, data);
        }
        else if (requestCode == 903) {
            requestAllFilesAccess();
            if (resultCode == Activity.RESULT_OK) {
                onAccountPicked(data);
                return;
            }
        }
        else
            requestAllFilesAccess();
        // Every path except a successful pick ends by looking up and showing the account again.
        authAccount = refreshAccount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);

        TextView message = (TextView) findViewById(R.id.licensemessage);
        TextView deviceId = (TextView) findViewById(R.id.android_id);
        Button trialButton = (Button) findViewById(R.id.freetrialbutton);
        purchaseButton = (Button) findViewById(R.id.purchasebutton);
        exitButton = (Button) findViewById(R.id.exitbutton);
        setupWifiButton = (Button) findViewById(R.id.setupwifi);
        accountText = (TextView) findViewById(R.id.google_id);
        accountMethodLayout = (LinearLayout) findViewById(R.id.accountmethod);
        ipAddressText = (TextView) findViewById(R.id.ipaddress);

        Intent intent = getIntent();
        // An mFreeTrialState of 0 (also the default when the extra is missing) disables the trial
        // button and labels it expired.
        int expired = intent.getIntExtra("mFreeTrialState", 0);
        androidId = this.getIntent().getStringExtra("mAndroidID");
        // refreshAccount changes the visibility of accountText and accountMethodLayout, so it must
        // run after those views are found above.
        authAccount = refreshAccount();

        if (deviceId != null && androidId != null) {
            deviceId.setText(androidId);
        }

        String messageString = getIntent().getStringExtra("a_message");
        if (messageString != null) message.setText(messageString);

        purchasePosts = getIntent().getIntExtra(getString(R.string.kPurchasePosts), 0);

        if (expired == 0) if (trialButton != null) {
            trialButton.setEnabled(false);
            trialButton.setClickable(false);
            trialButton.setText(getString(R.string.app_license_expired));
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Starts the once-per-second address display at once.
        handler.post(ipUpdater);

        Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The system Wi-Fi settings are used only when some activity can handle the intent.
        // Otherwise the bundled settings screen is used.
        if (getApplicationContext().getPackageManager().resolveActivity(wifiSettingsIntent, 0) != null) {
            this.wifiSettingsIntent = wifiSettingsIntent;
        }

        if (this.wifiSettingsIntent == null) {
            wifiSettingsIntent = new Intent(this.getApplicationContext(), WifiSettingsActivity.class);
            this.wifiSettingsIntent = wifiSettingsIntent;
        }

        // The ID is shown and also placed on the clipboard, so it can be pasted elsewhere.
        gsfAid =  GservicesAndroidId.getAndroidId(this);
        TextView gsfAidText = (TextView) findViewById(R.id.google_service_id);
        gsfAidText.setText(gsfAid);
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(
                                 ClipData.newPlainText("GSFAID", gsfAid));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending callback, including the queued ipUpdater. The destroyed flag
        // covers any run that still happens.
        handler.removeCallbacksAndMessages(null);
        destroyed = true;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The first time (kHavePermission is false), it asks for consent before any account data
        // is used. Yes records consent and requests permissions, and Exit leaves with -901. After
        // consent, every creation goes straight to the all-files access request.
        boolean havePermission = prefs.getBoolean("kHavePermission", false);
        if (!havePermission)
        {
            final LicenseActivity l = this;

            new AlertDialog.Builder(this)
                .setTitle("Request Consent")
                .setMessage(String.format(Locale.US, "Tap %s to confirm %s has your consent to send your Primary Account information (email address and device Android ID) to its license server, if you choose the license by account option, to manage your license for this device.",
                        getString(android.R.string.yes),
                        getAppLabel(getApplicationContext())))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> l.onConsentAccepted(prefsEditor, dialog, which))

                .setNegativeButton("Exit", (dialog, which) -> l.onConsentDeclined(dialog, which))

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        }
        else
            requestAllFilesAccess();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code and results are ignored; the GET_ACCOUNTS grant is checked directly. If
        // the grant is there and no account is known yet, the picker opens.
        if (PackageManager.PERMISSION_GRANTED ==
            ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)) {
            if (authAccount == null) {
                chooseAccount();
            }
        }
    }

    /**
     * Without a connection, opens Wi-Fi settings. Otherwise it opens the privacy policy in the
     * in-app web view with a timeout extra of 120 and navigation shown.
     */
    public void privacypolicyClick(View v) {
        if (!NetworkUtil.isConnected(this, true)) {
            wifiClick(setupWifiButton);
            return;
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(getString(R.string.webextra_url), getString(R.string.privacypolicy_url));
        intent.putExtra(getString(R.string.webextra_timeout), 120);
        intent.putExtra(getString(R.string.webextra_shownavigation), true);
        startActivity(intent);
    }

    /**
     * An account of fewer than 3 characters counts as missing. In that case it marks the purchase
     * as pending and opens the picker, and onAccountPicked calls back here. Otherwise it returns
     * 901 with the account in kGoogleAccount.
     */
    public void purchaseClick(View v) {
        purchasePending = false;
        if (authAccount == null || authAccount.length() < 3) {
            purchasePending = true;
            chooseAccount();
        } else {
            v.setEnabled(false);
            v.setClickable(false);
            Intent remove = new Intent();
            remove.putExtra("kGoogleAccount", authAccount);
            setResult(901, remove);
            finish();
        }
    }

    /**
     * Uses the same fewer-than-3-characters rule as purchaseClick. With no usable account it shows
     * the account-method layout, otherwise the account text. The caller stores the returned value
     * in authAccount.
     */
    String refreshAccount() {
        String licenseAccount = getLicenseAccountEmail(this);
        if (licenseAccount == null || licenseAccount.length() < 3) {
            accountMethodLayout.setVisibility(View.VISIBLE);
            accountText.setVisibility(View.GONE);
        } else {
            accountText.setText(licenseAccount);
            accountMethodLayout.setVisibility(View.GONE);
            accountText.setVisibility(View.VISIBLE);
        }
        return licenseAccount;
    }

    /**
     * The gsfAid value is appended unencoded as the id query parameter. The web view gets a
     * timeout extra of 0.
     */
    public void registerGSFAID(View view) {
        if (!NetworkUtil.isConnected(this, true)) {
            wifiClick(setupWifiButton);
            return;
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(getString(R.string.webextra_url), getString(R.string.register_gsfaid_url) + "?id=" + gsfAid);
        intent.putExtra(getString(R.string.webextra_timeout), 0);
        intent.putExtra(getString(R.string.webextra_shownavigation), true);
        startActivity(intent);
    }

    public void subscribeClick(View v) {
    }

    /**
     * Disables the button, then finishes with 900.
     */
    public void trialClick(View v) {
        v.setEnabled(false);
        v.setClickable(false);
        setResult(900);
        finish();
    }

    /**
     * Uses request code 905, so on return onActivityResult's default branch requests all-files
     * access and refreshes the account. Launch failures are only printed.
     */
    public void wifiClick(View v) {
        try {
            startActivityForResult(wifiSettingsIntent, 905);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses the exit button handler, so declining consent ends the same way as tapping Exit.
     */
    private void exitApp() {
        exitClick(exitButton);
    }
}
