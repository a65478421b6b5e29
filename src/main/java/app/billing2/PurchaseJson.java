/*
 * Joins a loaded ProductInfo with a Play Billing Purchase and turns the pair into a flat JSON
 * string. The constructor copies most Purchase values into fields once. The price-related getters
 * read ProductInfo's public fields each time they are called, so ProductInfo.load() must have
 * succeeded first. toJson checks the required values, converts purchase time to seconds, and
 * returns null when data is missing or any exception is logged.
 */
package app.billing2;

import app.core.AppLog;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONObject;

public class PurchaseJson {
  private final ProductInfo productInfo;
  private final Purchase purchase;
  private final String title;
  private final String productId;
  private final AccountIdentifiers orderId;
  private final List<String> products;
  private final String orderNumber;
  private final String token;
  private final String packageName;
  private final String originalJson;
  private final String signature;
  private final String developerPayload;
  private final boolean autoRenewing;
  private final int quantity;
  private final int purchaseState;
  private final long purchaseTime;
  public boolean acknowledged;
  public boolean pending;

  @SuppressWarnings("WeakerAccess")
  public PurchaseJson(ProductInfo productInfo, Purchase purchase) {
    this.productInfo = productInfo;
    this.purchase = purchase;
    this.title = productInfo.getTitle();

    this.productId = productInfo.getProductId();
    this.orderId = this.purchase.getAccountIdentifiers();
    this.products = this.purchase.getProducts();
    this.orderNumber = this.purchase.getOrderId();
    this.token = this.purchase.getPurchaseToken();
    this.packageName = this.purchase.getOriginalJson();
    this.originalJson = this.purchase.getDeveloperPayload();
    this.signature = this.purchase.getPackageName();
    this.developerPayload = this.purchase.getSignature();
    this.quantity = this.purchase.getQuantity();
    this.purchaseState = this.purchase.getPurchaseState();
    this.purchaseTime = this.purchase.getPurchaseTime();
    this.acknowledged = this.purchase.isAcknowledged();
    this.autoRenewing = this.purchase.isAutoRenewing();
    this.pending = false;
  }

  /**
   * Returns ProductInfo.currency, the currency code set by buildPrice. getCurrency below returns
   * ProductInfo.orderId, which is the formatted price string.
   */
  public String getOfferToken() {
    return productInfo.currency;
  }

  public long getPriceMicros() {
    return productInfo.priceMicros;
  }

  public String getCurrency() {
    return productInfo.orderId;
  }

  public String getOrderId() {
    return orderNumber;
  }

  public String getTitle() {
    return productInfo.getTitle();
  }

  public Purchase getPurchase() {
    return purchase;
  }

  public int getPurchaseState() {
    return purchaseState;
  }

  public long getPurchaseTime() {
    return purchaseTime;
  }

  public String getToken() {
    return token;
  }

  public String getProductId() {
    return productId;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }

  public boolean isAutoRenewing() {
    return autoRenewing;
  }

  /**
   * The JSON keys take these values. "product_id" gets the title, which is the details' product
   * id. "product_type" gets "inapp" or "subs". "currency" gets the currency code. "offer_token"
   * gets the formatted price, and only when it is non-null.
   */
  public String toJson() {
    try {
      String title = getTitle();
      String currency = getCurrency();
      String productId = getProductId();
      long priceMicros = getPriceMicros();
      String offerToken = getOfferToken();
      String tokenId = getToken();
      AppLog.logDebug("app18", "token_id present = " + (tokenId != null));
      String orderId = getOrderId();
      JSONObject o = new JSONObject();
      long purchaseTime = getPurchaseTime();
      AppLog.logDebug("app18", "purchase_time = " + purchaseTime);

      boolean purchaseAcknowledged = isAcknowledged();
      // Booleans are written as 1 or 0 rather than as JSON true or false.
      int purchaseAck = purchaseAcknowledged ? 1 : 0;
      boolean purchaseAutoRenew = isAutoRenewing();
      int autorenew = purchaseAutoRenew ? 1 : 0;

      // A price or purchase time below 1 counts as missing, just like a null string.
      if (title == null
          || productId == null
          || priceMicros < 1
          || purchaseTime < 1
          || offerToken == null
          || orderId == null
          || tokenId == null) {
        return null;
      }
      // The formatted price is required only for "subs"; for "inapp" it is optional and simply
      // left out of the JSON.
      if (productId.equals("subs")) {
        if (currency == null) {
          return null;
        }
      }

      // Milliseconds become seconds by integer division, which truncates; for example,
      // 123456789999 becomes 123456789.
      purchaseTime = purchaseTime / 1000;
      o.put("product_id", title);
      o.put("product_type", productId);

      o.put("micro_price", priceMicros);
      o.put("currency", offerToken);
      o.put("token_id", tokenId);
      o.put("order_id", orderId);

      o.put("purchase_time", purchaseTime);
      o.put("purchase_acknowledged", purchaseAck);
      o.put("purchase_autorenew", autorenew);
      o.put("purchase_state", getPurchaseState());

      if (currency != null) {
        o.put("offer_token", currency);
      }

      return o.toString();
    } catch (Exception e) {
      AppLog.logException(e);
      return null;
    }
  }
}
