package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Stand-in for a Play Billing purchase of one product (see BillingClient). */
public class Purchase {

    private final String product;

    Purchase(String product) {
        this.product = product;
    }

    /**
     * Always one product here; a real purchase may list several.
     */
    public List<String> getProducts() {
        return Collections.singletonList(product);
    }
}
