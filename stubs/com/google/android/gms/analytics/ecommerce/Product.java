// Stand-in for Google Analytics' enhanced-ecommerce Product: the details of one product.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    /**
     * Never read back: no builder here takes a Product, unlike the real addProduct.
     */
    private final Map<String, String> params = new HashMap<>();

    private Product put(String key, Object value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    public Product setName(String name) {
        return put("nm", name);
    }

    public Product setCategory(String category) {
        return put("ca", category);
    }

    public Product setBrand(String brand) {
        return put("br", brand);
    }

    public Product setVariant(String variant) {
        return put("va", variant);
    }

    public Product setPrice(double price) {
        return put("pr", price);
    }

    public Product setQuantity(int quantity) {
        return put("qt", quantity);
    }
}
