package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's listener for purchases made in the app; the stand-in offers no
 * purchase flow, so it is never called.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
