/*
 * Holds only a SKU's price text, exactly as getPrice returned it.
 */
package com.dornelor.google;

public class SkuDetails {
	private final String mPrice;

	public SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
