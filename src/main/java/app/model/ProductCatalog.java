package app.model;

import app.billing2.ProductInfo;

import java.util.List;

/** The Play products loaded by ProductQuery: one-time ("inapp") and subscriptions ("subs"). */
public class ProductCatalog {
    public final List<ProductInfo> inappProducts;
    public final List<ProductInfo> subsProducts;

    public ProductCatalog(List<ProductInfo> inappProducts, List<ProductInfo> subsProducts) {
        this.inappProducts = inappProducts;
        this.subsProducts = subsProducts;
    }
}
