/*
 * Reports whether Wi-Fi or Ethernet is connected, and can also count a mobile data connection.
 */
package app.kiosk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isConnected(Context context, boolean checkMobile) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info_wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info_ethernet = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        // A null NetworkInfo for a network type counts as not connected.
        boolean l_finalState = (info_wifi != null && info_wifi.isConnected()) ||
                               (info_ethernet != null && info_ethernet.isConnected());
        // Mobile data counts only when checkMobile is true.
        if (checkMobile) {
            NetworkInfo info_mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            l_finalState = l_finalState || (info_mobile != null && info_mobile.isConnected());
        }
        return l_finalState;
    }

}
