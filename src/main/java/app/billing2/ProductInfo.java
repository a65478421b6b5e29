/*
 * Wraps a Play Billing ProductDetails and copies its text fields and one price into this object
 * when load() is called. buildPrice picks the price source by comparing productId with "inapp" or
 * "subs". For "inapp" it uses the one-time offer. For "subs" it uses the first pricing phase of
 * the first subscription offer. Price fields stay at their defaults until load() succeeds, and
 * load() returns null when no usable price exists, so callers must check its result.
 */
package app.billing2;

import app.core.AppLog;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

import app.billing.PurchaseDetails;

public class ProductInfo {

  public final String productId;
  public final ProductDetails details;

  private String title;
  private String description;
  public String orderId;

  private String period;
  public String currency;
  private String currencyCode;
  private String formattedPrice;

  public long priceMicros;
  public String offerToken;
  public int quantity;


  public ProductInfo(String productId, ProductDetails details) {
    this.productId = productId;
    this.details = details;
  }

  public String getProductId() {
    return productId;
  }

  public String getFormattedPrice() {
    return currencyCode;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Returns null for any productId other than "inapp" or "subs", for missing offers, for an empty
   * phase list, for a price of zero or less, or after logging any exception.
   */
  private PurchaseDetails buildPrice() {
    try {
      PurchaseDetails purchaseDetails;
      switch (productId) {
        case "inapp": {
          ProductDetails.OneTimePurchaseOfferDetails productDetail = details.getOneTimePurchaseOfferDetails();
          if (productDetail == null) {
            return null;
          }
          long priceMicros = productDetail.getPriceAmountMicros();
          String currency = productDetail.getPriceCurrencyCode();
          // This local named orderId holds the formatted price string, and it reaches the orderId
          // field through PurchaseDetails.
          String orderId = productDetail.getFormattedPrice();
          if (priceMicros <= 0) {
            return null;
          }
          purchaseDetails = new PurchaseDetails(priceMicros, currency, orderId, null);
          break;
        }
        case "subs": {
          List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
          if (offers == null || offers.size() == 0) {
            return null;
          }
          // Only the first offer is read, and its offer token is carried into PurchaseDetails; the
          // inapp branch passes null instead. If that offer's first phase is 0 micros, the result
          // is null, because later phases and offers are never examined.
          ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
          String offerToken = offer.getOfferToken();
          List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
          if (phases.size() == 0) {
            return null;
          }
          long priceMicros = phases.get(0).getPriceAmountMicros();
          String currency = phases.get(0).getPriceCurrencyCode();
          String orderId = phases.get(0).getFormattedPrice();
          if (priceMicros <= 0) {
            return null;
          }
          purchaseDetails = new PurchaseDetails(priceMicros, currency, orderId, offerToken);
          break;
        }
        default:
          purchaseDetails = null;
      }

      return purchaseDetails;
    } catch (Exception e) {
      AppLog.logException(e);
      return null;
    }
  }

  @SuppressWarnings({"WeakerAccess", "unused"})
  public ProductInfo load() {
    try {
      title = details.getProductId();
      description = details.getDescription();
      period = details.getTitle();
      currencyCode = details.getProductType();
      formattedPrice = details.getName();

      PurchaseDetails purchaseDetails = buildPrice();
      if (purchaseDetails == null) {
        return null;
      }
      // Copies the chosen price into the public fields that PurchaseJson reads later.
      this.offerToken = purchaseDetails.offerToken;
      this.priceMicros = purchaseDetails.priceMicros;
      this.currency = purchaseDetails.currency;
      this.orderId = purchaseDetails.orderId;

      return this;
    } catch (Exception e) {
      AppLog.logException(e);
      return null;
    }
  }
}
