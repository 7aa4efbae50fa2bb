package com.amazon.device.iap.billingclient.api;

/** Params for acknowledging a purchase. */
public final class AcknowledgePurchaseParams {
  /**
   * Stays null if the builder's setPurchaseToken was never called, since build() copies the value
   * as is.
   */
  private String purchaseToken;

  /** Builder for {@link AcknowledgePurchaseParams}. */
  public static final class Builder {
    private String purchaseToken;

    /** Sets the token of the purchase to acknowledge. */
    public Builder setPurchaseToken(String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    /** Creates AcknowledgePurchaseParams. */
    public AcknowledgePurchaseParams build() {
      AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();
      params.purchaseToken = this.purchaseToken;
      return params;
    }

    private Builder() {}
  }

  /** Returns the token of the purchase to acknowledge. */
  public String getPurchaseToken() {
    return purchaseToken;
  }

  /** Returns builder for {@link AcknowledgePurchaseParams}. */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Private constructor: instances come only from newBuilder().build(), and no setter changes them
   * afterwards.
   */
  private AcknowledgePurchaseParams() {}
}
