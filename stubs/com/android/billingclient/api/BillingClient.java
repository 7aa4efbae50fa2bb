package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import playstore.PlayStoreStandIn;

/**
 * Stand-in for Play Billing's client (the real library binds the Play Store's service, which is
 * not here). It connects at once and answers each purchase query at once with what
 * PlayStoreStandIn holds for the product type: nothing, unless a test recorded a purchase.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context context;

    private BillingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (String product : PlayStoreStandIn.purchasedProducts(context, params.getProductType())) {
            purchases.add(new Purchase(product));
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public static final class Builder {

        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * The listener is dropped here, and build() works without one; the real builder keeps it
         * and throws when none was set.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
