// Stand-in for the Play billing sample's SkuDetails (replaces Google's SkuDetails): the shown price of one sku.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {

	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
