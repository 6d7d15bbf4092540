/*
 * Holds a product's id, title and description, set once in the constructor and only read
 * afterwards through the getters.
 */
package com.briberel.kpnpass;

/**
 * One purchasable product as the purchase screen lists it.
 */
public class ProductItem {

    private final String productId;
    private final String title;
    private final String description;

    public ProductItem(String productId, String title, String description) {
        this.productId = productId;
        this.title = title;
        this.description = description;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
