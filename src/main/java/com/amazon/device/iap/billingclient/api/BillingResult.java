package com.amazon.device.iap.billingclient.api;

/** Represents an operation result from the IAP API. */
public final class BillingResult {

  private String debugMessage;
  private int responseCode;

  public static final class Builder {
    /**
     * Defaults to an empty string, so a result built without setDebugMessage returns "" rather
     * than null.
     */
    private String debugMessage = "";
    /**
     * Defaults to 0 if setResponseCode is never called. Nothing at run time limits the value to
     * the annotated codes.
     */
    private int responseCode;

    private Builder() {}

    /**
     * Sets the debug message for the response code. <br><br>
     * This message should not be shown to the user and is meant for logging purposes only.
     */
    public Builder setDebugMessage(String debugMessage) {
      this.debugMessage = debugMessage;
      return this;
    }

    /**
     * Sets response code for the operation.
     */
    public Builder setResponseCode(@BillingClient.BillingResponseCode int responseCode) {
      this.responseCode = responseCode;
      return this;
    }

    /** Creates BillingResult object. */
    public BillingResult build() {
      BillingResult billingResult = new BillingResult();
      billingResult.responseCode = this.responseCode;
      billingResult.debugMessage = this.debugMessage;
      return billingResult;
    }

  }

  /** Returns an instance of {@link BillingResult.Builder}. */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Returns the debug message corresponding to the response code returned.
   *
   * <p>The message is intended for use in debugging and should not be shown to the user.
   */
  public String getDebugMessage() {
    return debugMessage;
  }

  /** Returns the operation's response code. */
  public @BillingClient.BillingResponseCode int getResponseCode() {
    return responseCode;
  }

  /** Returns the string representation of this object. */
  @Override
  public String toString() {
    // Example: code 0 and an empty message give "Response Code: 0, Debug Message: ".
    return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
  }
}
