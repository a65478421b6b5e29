/*
 * Holds one tariff row's display data, copied once from a ProductInfo, plus a mutable selection
 * flag and the position set by the adapter's bind.
 */
package app.payment;

import app.billing2.ProductInfo;

public class PaymentItem {
    public long id;
    public String displayName;
    public final ProductInfo product;
    public String formattedPrice;
    public String title;
    public long priceAmount;
    public String productType;
    public int discountPercent;
    public boolean selected;
    public int position;

    /**
     * Fields are mapped as written: productType from getTitle(), title from offerToken,
     * discountPercent from the quantity filled in by applyDiscounts, and displayName from the
     * formattedPrice argument.
     */
    public PaymentItem(long id, ProductInfo product, String formattedPrice) {
        this.id = id;
        this.displayName = formattedPrice;
        this.product = product;
        this.formattedPrice = product.currency;
        this.title = product.offerToken;
        this.priceAmount = product.priceMicros;
        this.productType = product.getTitle();
        this.discountPercent = product.quantity;
    }

    public long getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
