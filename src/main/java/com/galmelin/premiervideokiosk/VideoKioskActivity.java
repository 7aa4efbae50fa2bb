package com.galmelin.premiervideokiosk;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The launcher activity. It shows LicenseActivity until a licence is confirmed or a free trial is
 * running, then runs the kiosk screen.
 */
public class VideoKioskActivity extends Activity {

    static VideoKioskActivity instance;
    static AppWidgetManager appWidgetManager;

    static final int REQUEST_LICENSE = 1;
    static final int REQUEST_LICENSE_POST = 1;
    /** The licence server's whole answer for a device that holds a licence. */
    static final String LICENSE_CONFIRMED = "licensed";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private int purchasePosts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appWidgetManager = AppWidgetManager.getInstance(this);
        setContentView(R.layout.activity_video_kiosk);
        showLicense(null);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private String androidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Days left in the free trial: the whole length before it has begun, 0 once it has ended or
     * when its start lies in the future.
     */
    int trialDaysLeft() {
        long trialStart = prefs().getLong(getString(R.string.kTrialStart), 0);
        int trialDays = getResources().getInteger(R.integer.trial_days);
        if (trialStart == 0) return trialDays;
        long elapsed = System.currentTimeMillis() - trialStart;
        if (elapsed < 0) return 0;
        return (int) Math.max(0, trialDays - elapsed / DAY_MS);
    }

    void showLicense(String message) {
        Intent intent = new Intent(this, LicenseActivity.class);
        intent.putExtra("mFreeTrialState", trialDaysLeft());
        intent.putExtra("mAndroidID", androidId());
        intent.putExtra("a_message", message);
        intent.putExtra(getString(R.string.kPurchasePosts), purchasePosts);
        startActivityForResult(intent, REQUEST_LICENSE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LICENSE) return;
        switch (resultCode) {
            case 900:
                if (trialDaysLeft() == 0) {
                    showLicense(getString(R.string.app_license_expired));
                    break;
                }
                String trialKey = getString(R.string.kTrialStart);
                if (!prefs().contains(trialKey)) {
                    prefs().edit().putLong(trialKey, System.currentTimeMillis()).apply();
                }
                startKiosk();
                break;
            case 901:
                postLicense(data.getStringExtra("kGoogleAccount"), null);
                break;
            case 902:
                postLicense(LicenseActivity.getLicenseAccountEmail(this), data.getStringExtra("kDaysToExpire"));
                break;
            case 904:
                showLicense(getString(R.string.license_too_many_posts));
                break;
            default:
                // -901 is Exit; leaving the licence screen any other way ends the app too.
                finish();
        }
    }

    /** Posts the account, the device id and, when given, the days to the licence server. */
    void postLicense(String account, String daysToExpire) {
        HashMap<String, String> params = new HashMap<>();
        params.put("account", account == null ? "" : account);
        params.put("id", androidId());
        if (daysToExpire != null) params.put("days", daysToExpire);
        purchasePosts++;
        String url = prefs().getString(getString(R.string.kLicenseURL), getString(R.string.license_url));
        new HttpPostTask(REQUEST_LICENSE_POST, params, this::onLicenseAnswer).execute(url);
    }

    void onLicenseAnswer(int requestId, int responseCode, String body) {
        if (responseCode == 200 && LICENSE_CONFIRMED.equals(body.trim())) {
            startKiosk();
        } else {
            showLicense(getString(R.string.license_refused, responseCode, body));
        }
    }

    void startKiosk() {
        ((TextView) findViewById(R.id.kiosk_message)).setText(R.string.kiosk_ready);
    }
}
