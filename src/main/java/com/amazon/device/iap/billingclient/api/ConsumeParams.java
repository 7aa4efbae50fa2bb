package com.amazon.device.iap.billingclient.api;

/** Params for consuming a purchase. */
public final class ConsumeParams {
  private String purchaseToken;

  /** Builder for {@link ConsumeParams}. */
  public static final class Builder {
    /**
     * Stays null unless setPurchaseToken is called, since build() copies it without a check.
     */
    private String purchaseToken;

    /**
     * Sets the token of the purchase to consume.
     */
    public Builder setPurchaseToken(String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    /** Creates ConsumeParams. */
    public ConsumeParams build() {
      ConsumeParams params = new ConsumeParams();
      params.purchaseToken = this.purchaseToken;
      return params;
    }

    private Builder() {}
  }

  /** Returns the token of the purchase to consume. */
  public String getPurchaseToken() {
    return purchaseToken;
  }

  /** Returns builder for {@link ConsumeParams}. */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Private constructor: instances come only from newBuilder().build().
   */
  private ConsumeParams() {}
}
