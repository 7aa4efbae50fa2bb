/*
 * Shows nearby Wi-Fi networks and joins one. showNetworks rebuilds the list at creation, whenever
 * a scan finishes while the screen is in front (the receiver is registered only between onResume
 * and onPause), and when the scan button is pressed. A tap looks up the same position in networks
 * and passes that network to connect. connect adds a network configuration with the typed
 * password, asks the system to join it and closes the screen on success.
 */
package com.galmelin.btswifisettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.premiervideokiosk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi screen for devices without the system one: lists the networks the last scan found and
 * connects to the one tapped, with the password typed above the list (none for an open network).
 */
public class WifiSettingsActivity extends Activity {

    private WifiManager wifiManager;
    /**
     * Kept in step with the adapter: the same index in both refers to the same network, which the
     * click listener relies on.
     */
    private final List<ScanResult> networks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView statusText;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNetworks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_settings);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        statusText = findViewById(R.id.wifi_status);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.wifi_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> connect(networks.get(position)));
        showNetworks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the scan starts so the results broadcast is not
        // missed; onPause unregisters it.
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(scanReceiver);
        super.onPause();
    }

    void showNetworks() {
        networks.clear();
        adapter.clear();
        List<ScanResult> found = wifiManager.getScanResults();
        // Networks with a null or empty SSID are skipped in both lists together, so their indexes
        // stay aligned.
        if (found == null) return;
        for (ScanResult network : found) {
            if (network.SSID != null && !network.SSID.isEmpty()) {
                networks.add(network);
                adapter.add(network.SSID);
            }
        }
    }

    void connect(ScanResult network) {
        String password = ((EditText) findViewById(R.id.wifi_password)).getText().toString();
        WifiConfiguration config = new WifiConfiguration();
        // The SSID and WPA key are wrapped in double quotes, as WifiConfiguration expects for text
        // values. An empty password field means no key management, that is, an open network.
        config.SSID = "\"" + network.SSID + "\"";
        if (password.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 on failure. Passing true to enableNetwork disables the other
        // configured networks so that this one is chosen.
        if (networkId != -1 && wifiManager.enableNetwork(networkId, true)) {
            statusText.setText(getString(R.string.wifi_connecting, network.SSID));
            finish();
        } else {
            statusText.setText(getString(R.string.wifi_failed, network.SSID));
        }
    }

    public void scanClick(View v) {
        wifiManager.startScan();
        // Shows the last results at once; the new scan's results arrive later through
        // scanReceiver.
        showNetworks();
    }
}
