/*
 * Holds a product type and a list of product ids, assembled through a Builder. The builder copies
 * the list it is given, and the getter hands out a fresh copy, so callers changing their own lists
 * never alter the stored one.
 */
package com.amazon.device.iap.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
   @BillingClient.SkuType
   private String skuType;
   private List<String> skusList;

   public static SkuDetailsParams.Builder newBuilder() {
      return new SkuDetailsParams.Builder();
   }

   @BillingClient.SkuType
   public String getSkuType() {
      return this.skuType;
   }

   public List<String> getSkusList() {
      // Requires that setSkusList was called before build, since copying a null list throws
      // NullPointerException.
      return new ArrayList<>(this.skusList);
   }

   public static final class Builder {
      @BillingClient.SkuType
      private String skuType;
      private List<String> skusList;

      public SkuDetailsParams build() {
         SkuDetailsParams params = new SkuDetailsParams();
         params.skuType = this.skuType;
         // The built object shares the builder's list, but setSkusList replaces that list instead
         // of mutating it, so reusing the builder leaves earlier results unchanged.
         params.skusList = this.skusList;
         return params;
      }

      private Builder() {
      }

      public SkuDetailsParams.Builder setSkusList(List<String> list) {
         this.skusList = new ArrayList<>(list);
         return this;
      }

      public SkuDetailsParams.Builder setType(@BillingClient.SkuType String skuType) {
         this.skuType = skuType;
         return this;
      }
   }
}
