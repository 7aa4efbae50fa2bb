/*
 * Wraps one product-details JSON string: the constructor parses it once, and each getter reads a
 * named key from the parsed object with optString or optLong, so a missing key yields an empty
 * string or zero rather than an exception. Equality and hash code are delegated to the parsed
 * JSONObject, while the raw string and a second caller-supplied JSON string are kept as given for
 * retrieval.
 */
package com.amazon.device.iap.billingclient.api;

import com.amazon.a.a.o.f_2;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
   private final JSONObject skuDetailsJsonObject;
   private final String skuDetailsJsonString;
   private String kiwiJson;

   /**
    * A malformed string makes the JSONObject constructor throw JSONException, so no instance is
    * built; getSku and getType are called only after parsing because they read from the parsed
    * object.
    */
   public SkuDetails(String skuDetailsJsonString, String kiwiJson) throws JSONException {
      f_2.a(skuDetailsJsonString, "jsonSkuDetails");
      this.skuDetailsJsonString = skuDetailsJsonString;
      this.skuDetailsJsonObject = new JSONObject(this.skuDetailsJsonString);
      f_2.a(this.getSku(), "SKU");
      f_2.a(this.getType(), "SKU type");
      this.kiwiJson = kiwiJson;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof SkuDetails)) {
         return false;
      } else {
         SkuDetails details = (SkuDetails)other;
         return this.skuDetailsJsonObject.equals(details.skuDetailsJsonObject);
      }
   }

   public String getOriginalPrice() {
      // Falls back to the current price when the "original_price" key is absent, so an
      // undiscounted product reports the same value from both getters.
      return this.skuDetailsJsonObject.has("original_price")?this.skuDetailsJsonObject.optString("original_price"):this.getPrice();
   }

   public long getOriginalPriceAmountMicros() {
      // Same fallback in micros: with no "original_price_micros" key and a price_amount_micros of
      // 990000, this also returns 990000.
      return this.skuDetailsJsonObject.has("original_price_micros")?this.skuDetailsJsonObject.optLong("original_price_micros"):this.getPriceAmountMicros();
   }

   public String getDescription() {
      return this.skuDetailsJsonObject.optString("description");
   }

   public String getFreeTrialPeriod() {
      return this.skuDetailsJsonObject.optString("freeTrialPeriod");
   }

   public String getIconUrl() {
      return this.skuDetailsJsonObject.optString("iconUrl");
   }

   public String getKiwiJson() {
      return this.kiwiJson;
   }

   public String getOriginalJson() {
      return this.skuDetailsJsonString;
   }

   public String getPrice() {
      return this.skuDetailsJsonObject.optString("price");
   }

   public long getPriceAmountMicros() {
      // optLong gives 0 when the key is missing or not numeric, so zero may mean an absent price.
      return this.skuDetailsJsonObject.optLong("price_amount_micros");
   }

   public String getPriceCurrencyCode() {
      return this.skuDetailsJsonObject.optString("price_currency_code");
   }

   public String getSku() {
      // Returns an empty string when "productId" is missing.
      return this.skuDetailsJsonObject.optString("productId");
   }

   public String getSubscriptionPeriod() {
      return this.skuDetailsJsonObject.optString("subscriptionPeriod");
   }

   public String getTitle() {
      return this.skuDetailsJsonObject.optString("title");
   }

   @BillingClient.SkuType
   public String getType() {
      return this.skuDetailsJsonObject.optString("type");
   }

   public int hashCode() {
      return this.skuDetailsJsonObject.hashCode();
   }

   public String toString() {
      return "SkuDetails: " + this.skuDetailsJsonString;
   }
}
