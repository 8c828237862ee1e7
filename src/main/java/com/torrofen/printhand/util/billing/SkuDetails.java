package com.torrofen.printhand.util.billing;

/**
 * A product the store sells, by its sku.
 */
public class SkuDetails {

	private final String sku;

	public SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
