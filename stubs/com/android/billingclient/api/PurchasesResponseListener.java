package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing's purchase query listener (see BillingClient). */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
