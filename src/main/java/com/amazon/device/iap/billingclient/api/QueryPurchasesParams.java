package com.amazon.device.iap.billingclient.api;

import com.amazon.a.a.o.f_2;

/** Params for querying purchases. */
public class QueryPurchasesParams {

  /** Builder for {@link QueryPurchasesParams}. */
  public static class Builder {
    @BillingClient.ProductType
    private String productType;

    /** Sets the product type. */
    public Builder setProductType(@BillingClient.ProductType String productType) {
      this.productType = productType;
      return this;
    }

    /** Builds and returns the {@link QueryPurchasesParams } instance. */
    public QueryPurchasesParams build() {
      // productType is null here if setProductType was never called. It goes through f_2.a before
      // the params are created.
      f_2.a(productType, "Product type");
      return new QueryPurchasesParams(productType);
    }

    private Builder() {}
  }

  @BillingClient.ProductType
  private final String productType;

  /** Returns the product type. */
  @BillingClient.ProductType
  public final String getProductType() {
    return productType;
  }

  /** Returns builder for {@link QueryPurchasesParams} object. */
  public static Builder newBuilder() {
    return new Builder();
  }

  private QueryPurchasesParams(@BillingClient.ProductType String productType) {
    // The type is final with no setter, so the params do not change after build().
    this.productType = productType;
  }
}
