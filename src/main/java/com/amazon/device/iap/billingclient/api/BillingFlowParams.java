/*
 * Collects what one billing flow should buy: either a single SkuDetails or a list of at most one
 * ProductDetailsParams, set through a Builder whose setters store new lists rather than the
 * caller's own. build() requires that exactly one of the two was set and hands the builder's lists
 * to the params, whose getters return a fresh copy or null. ProductDetailsParams pairs a
 * ProductDetails with an optional offer token, and its builder checks the token only for products
 * that carry subscription offers.
 */
package com.amazon.device.iap.billingclient.api;

import com.amazon.a.a.o.f_2;

import java.util.ArrayList;
import java.util.List;

/**
 * A BillingFlowParams object encapsulates the various parameters used to launch a billing flow.
 */
public final class BillingFlowParams {
  public static final class Builder {
    private ArrayList<SkuDetails> skuDetailsList;

    private List<ProductDetailsParams> productDetailsParamsList;

    private Builder() {}

    /**
     * The list is copied, so later changes by the caller do not reach the params. Only a size
     * above one is rejected, so an empty list passes here and also passes build().
     */
    public Builder setProductDetailsParamsList(List<ProductDetailsParams> detailsParamsList) {
      f_2.a(detailsParamsList, "Product details params list");
      if (detailsParamsList.size() > 1) {
        throw new IllegalArgumentException("At most 1 item(s) are allowed in a single purchase");
      }
      productDetailsParamsList = new ArrayList<>(detailsParamsList);
      return this;
    }

    /**
     * Each call replaces the list with a new one holding only this item, so calling it twice keeps
     * just the last SkuDetails.
     */
    public Builder setSkuDetails(SkuDetails skuDetails) {
      f_2.a(skuDetails, "SKU details");
      skuDetailsList = new ArrayList<>();
      skuDetailsList.add(skuDetails);
      return this;
    }

    /**
     * Returns the Builder configured with the requested options. <br />
     *
     * @throws IllegalArgumentException if the parameters are invalid.
     */
    public BillingFlowParams build() {
      // For example, calling both setSkuDetails and setProductDetailsParamsList passes the first
      // check and fails the second; calling neither fails the first.
      if (skuDetailsList == null && productDetailsParamsList == null) {
        throw new IllegalArgumentException(
            "Either SKU details or product details params must be provided");
      }
      if (skuDetailsList != null && productDetailsParamsList != null) {
        throw new IllegalArgumentException(
            "Only one of SKU details or product details params must be provided");
      }

      // The lists are passed on without copying. This is still fine if the builder is reused,
      // because each setter assigns a new list instead of changing the one an earlier build()
      // handed over.
      BillingFlowParams params = new BillingFlowParams();
      params.skuDetailsList = skuDetailsList;
      params.productDetailsParamsList = productDetailsParamsList;
      return params;
    }
  }

  /** Returns an instance of {@link Builder}. */
  public static Builder newBuilder() {
    return new Builder();
  }

  private List<ProductDetailsParams> productDetailsParamsList;
  private ArrayList<SkuDetails> skuDetailsList;

  /**
   * Gives null when the flow was built from SKU details; otherwise it gives a new copy on each
   * call.
   */
  public final List<ProductDetailsParams> getProductDetailsParamsList() {
    return productDetailsParamsList == null ? null : new ArrayList<>(productDetailsParamsList);
  }

  /** Returns a copy of the SKU details list whose purchase is requested in this billing flow. */
  public final ArrayList<SkuDetails> getSkuDetailsList() {
    return skuDetailsList == null ? null : new ArrayList<>(skuDetailsList);
  }

  private BillingFlowParams() {}

  /** Product details object related to the product being purchased and optional offerToken for subscriptions. */
  public static final class ProductDetailsParams {

    private final String offerToken;
    private final ProductDetails productDetails;

    private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
      this.productDetails = productDetails;
      this.offerToken = offerToken;
    }

    public final String getOfferToken() {
      return offerToken;
    }

    public final ProductDetails getProductDetails() {
      return productDetails;
    }

    /** Creates a new Builder of {@link ProductDetailsParams}. */
    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private ProductDetails productDetails;
      private String offerToken;

      private Builder() {}

      public Builder setProductDetails(ProductDetails productDetails) {
        this.productDetails = productDetails;
        return this;
      }

      public Builder setOfferToken(String offerToken) {
        this.offerToken = offerToken;
        return this;
      }

      public ProductDetailsParams build() {
        f_2.a(productDetails, "Product details");
        // The offer token goes through the check only when the product's subscription offer
        // details list is non-null and non-empty. For other products a null offer token is stored
        // unchanged.
        if (productDetails.getSubscriptionOfferDetails() != null &&
            productDetails.getSubscriptionOfferDetails().size() != 0) {
          f_2.a((Object) offerToken, "Offer token");
        }
        return new ProductDetailsParams(productDetails, offerToken);
      }
    }
  }
}
