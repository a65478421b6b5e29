package app.billing;

/**
 * Price data of one Play product offer (built by ProductInfo). As its readers use them, offerToken
 * holds the formatted price shown to the user and orderId the subscription offer token (null for
 * one-time products).
 */
public class PurchaseDetails {
    public final long priceMicros;
    public final String currency;
    public final String offerToken;
    public final String orderId;

    public PurchaseDetails(long priceMicros, String currency, String offerToken, String orderId) {
        this.priceMicros = priceMicros;
        this.currency = currency;
        this.offerToken = offerToken;
        this.orderId = orderId;
    }
}
