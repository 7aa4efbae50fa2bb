package com.amazon.device.iap.billingclient.api;

import com.amazon.a.a.o.f_2;

import java.util.ArrayList;
import java.util.List;

/** Params for querying product details. */
public class QueryProductDetailsParams {

  /** Builder for {@link QueryProductDetailsParams}. */
  public static class Builder {
    private List<Product> productList;

    /**
     * Sets the list of products, each one being composed of a product ID and a product type.
     */
    public Builder setProductList(List<Product> productList) {
      // The list goes through both f_2.a overloads, the Object one and the List one, before it is
      // copied.
      f_2.a((Object) productList, "Product list");
      f_2.a(productList, "Product list");
      // Copied so later changes by the caller do not alter these params.
      this.productList = new ArrayList<>(productList);
      return this;
    }

    /** Builds and returns the {@link QueryProductDetailsParams} instance. */
    public QueryProductDetailsParams build() {
      // Passed to f_2.a again because setProductList may never have been called, leaving the field
      // null.
      f_2.a((Object) productList, "Product list");
      return new QueryProductDetailsParams(productList);
    }

    private Builder() {}
  }

  private final List<Product> productList;

  /** Returns the list of products, each one being composed of a product ID and a product type. */
  public List<Product> getProductList() {
    // Returns a copy, so callers cannot change the stored list.
    return new ArrayList<>(productList);
  }

  /** Returns the product type. */
  @BillingClient.ProductType
  public String getProductType() {
    // Only the first product's type is read. Mixed types in one list are not detected, and an
    // empty list makes get(0) throw IndexOutOfBoundsException.
    return productList.get(0).getProductType();
  }

  /** Returns builder for {@link QueryProductDetailsParams}. */
  public static Builder newBuilder() {
    return new Builder();
  }

  /** Product to request details of. It consists of a product ID and a product type. */
  public static class Product {

    private final String productId;
    private final @BillingClient.ProductType String productType;

    private Product(final String productId,
        final @BillingClient.ProductType String productType) {
      this.productId = productId;
      this.productType = productType;
    }

    /** Creates a new product builder. */
    public static Builder newBuilder() {
      return new Builder();
    }

    public final String getProductId() {
      return productId;
    }

    @BillingClient.ProductType
    public final String getProductType() {
      return productType;
    }

    /** Builder to create an instance of the class {@link Product}. */
    public static class Builder {
      private String productId;
      private @BillingClient.ProductType String productType;

      private Builder() {}

      /**
       * Sets the product's identifier.
       */
      public Builder setProductId(String productId) {
        this.productId = productId;
        return this;
      }

      /**
       * Sets the product's type.
       */
      public Builder setProductType(@BillingClient.ProductType String productType) {
        this.productType = productType;
        return this;
      }

      /** Creates product. */
      public Product build() {
        // Both fields go through f_2.a before the Product, whose fields are final, is created.
        f_2.a(productId, "Product id");
        f_2.a(productType, "Product type");
        return new Product(productId, productType);
      }
    }
  }

  private QueryProductDetailsParams(List<Product> productList) {
    this.productList = productList;
  }
}
