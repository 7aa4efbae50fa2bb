package playstore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Play Store's record of what this app's user has bought, read by the Play
 * Billing stand-in (com.android.billingclient.api). It holds nothing, so every check answers
 * unpaid; only a test's own call to recordPurchase adds a purchase. It is kept in the app's
 * preferences file "play-store-standin", so each test starts unpaid.
 */
public final class PlayStoreStandIn {

    private PlayStoreStandIn() {
    }

    /** For tests only: records that the user bought productId ("inapp" or "subs" product type). */
    public static void recordPurchase(Context context, String productType, String productId) {
        Set<String> products = new HashSet<>(prefs(context).getStringSet(productType, new HashSet<>()));
        products.add(productId);
        prefs(context).edit().putStringSet(productType, products).commit();
    }

    public static List<String> purchasedProducts(Context context, String productType) {
        return new ArrayList<>(prefs(context).getStringSet(productType, new HashSet<>()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("play-store-standin", Context.MODE_PRIVATE);
    }
}
