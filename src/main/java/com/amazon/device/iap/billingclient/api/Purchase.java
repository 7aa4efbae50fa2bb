/*
 * Wraps a purchase receipt given as a JSON string, parsing it once into a JSONObject and reading
 * each field from that object when a getter is called. The constructor runs helper checks on the
 * token and product ids, then rejects a purchase state outside 0–2 and a negative purchase time.
 * The kiwi JSON is stored next to the receipt and returned as given.
 */
package com.amazon.device.iap.billingclient.api;

import com.amazon.a.a.o.e_2;
import com.amazon.a.a.o.f_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a purchase from the IAP API.
 */
public final class Purchase {

  public @interface PurchaseState {
    int UNSPECIFIED_STATE = 0;
    int PURCHASED = 1;
    int PENDING = 2;
  }

  private final String kiwiJson;
  private final String purchaseJsonString;
  private final JSONObject purchaseJsonObject;

  public Purchase(String jsonPurchaseInfo, String kiwiJson)
      throws JSONException {
    f_2.a(jsonPurchaseInfo, "jsonPurchaseInfo");
    this.purchaseJsonString = jsonPurchaseInfo;
    // Parsing must come before the checks below, since getPurchaseToken, getSkus and the
    // validators all read purchaseJsonObject.
    this.purchaseJsonObject = new JSONObject(purchaseJsonString);
    this.kiwiJson = kiwiJson;
    f_2.a(getPurchaseToken(), "purchaseToken");
    f_2.a(getSkus(), "productId");
    validatePurchaseState();
    validatePurchaseTime();
  }

  private void validatePurchaseState() {
    List<Integer> validPurchaseStates = Arrays.asList(
        PurchaseState.UNSPECIFIED_STATE,
        PurchaseState.PURCHASED,
        PurchaseState.PENDING
        );
    // A receipt without "purchaseState" reads as 1 (PURCHASED) and passes; a value such as 3
    // throws.
    if (!validPurchaseStates.contains(getPurchaseState())) {
      throw new IllegalArgumentException("Invalid purchaseState provided: " + getPurchaseState());
    }
  }

  private void validatePurchaseTime() {
    // A missing "purchaseTime" reads as 0 through optLong and passes, so only explicit negative
    // values throw.
    if (getPurchaseTime() < 0) {
      throw new IllegalArgumentException(
          "purchaseTime can never be negative. Value provided: " + getPurchaseTime());
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Purchase)) {
      return false;
    }
    Purchase other = (Purchase) obj;
    return (this.purchaseJsonObject.equals(other.purchaseJsonObject));
  }

  /**
   * Returns a list of product ids (SKUs) for the purchase.
   */
  public ArrayList<String> getSkus() {
    ArrayList<String> productIds = new ArrayList<>();
    // "productIds" takes precedence: for {"productIds":["a","b"],"productId":"c"} the result is
    // [a, b]. If "productIds" exists but is not an array, optJSONArray yields null and the result
    // is empty, because "productId" is not consulted. Entries for which e_2.a returns true are
    // left out.
    if (purchaseJsonObject.has("productIds")) {
      JSONArray productIdsArray = purchaseJsonObject.optJSONArray("productIds");
      if (productIdsArray != null) {
        for (int i = 0; i < productIdsArray.length(); i++) {
          String item = productIdsArray.optString(i);
          if (!e_2.a(item)) {
            productIds.add(item);
          }
        }
      }
    } else if (purchaseJsonObject.has("productId")) {
      String item = purchaseJsonObject.optString("productId");
      if (!e_2.a(item)) {
        productIds.add(item);
      }
    }
    return productIds;
  }

  /**
   * Returns the Kiwi token data.
   */
  public String getKiwiJson() {
    return kiwiJson;
  }

  /**
   * Returns the receipt data in JSON.
   */
  public String getOriginalJson() {
    return purchaseJsonString;
  }

  /**
   * Returns a list of product ids (SKUs) for the purchase.
   */
  public List<String> getProducts() {
    // Builds a new list on each call, just as getSkus does.
    return getSkus();
  }

  /**
   * Returns the purchase state of the purchase.
   */
  public @PurchaseState int getPurchaseState() {
    return purchaseJsonObject.optInt("purchaseState", 1);
  }

  /**
   * Time the product was purchased.
   */
  public long getPurchaseTime() {
    return purchaseJsonObject.optLong("purchaseTime");
  }

  /**
   * Returns the token that identifies the purchase.
   */
  public String getPurchaseToken() {
    return purchaseJsonObject.optString("purchaseToken");
  }

  /**
   * Returns the quantity of the purchased product.
   */
  public int getQuantity() {
    // Defaults to 1 when the receipt has no "quantity" key.
    return purchaseJsonObject.optInt("quantity", 1);
  }

  @Override
  public int hashCode() {
    return this.purchaseJsonObject.hashCode();
  }

  @Override
  public String toString() {
    return "Purchase. Json: " + purchaseJsonString;
  }

}
