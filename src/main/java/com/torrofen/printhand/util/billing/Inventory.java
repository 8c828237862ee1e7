package com.torrofen.printhand.util.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String,SkuDetails> skuDetails = new HashMap<String,SkuDetails>();
    Map<String,Purchase> purchases = new HashMap<String,Purchase>();
    Inventory() { }
    /**
     * Returns the purchase details for an owned in-app product.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku); 
    }
    /**
     * Returns a list of all owned product IDs of the given type.
     */
    List<String> getSkusOfType(String type) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            if (p.getItemType().equals(type)) result.add(p.getSku());
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
