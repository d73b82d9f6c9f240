// Stand-in for the Play billing sample's Inventory (replaces Google's Inventory): prices by sku, and no purchases.
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;

public class Inventory {

	private final HashMap<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	void addSkuDetails(String sku, SkuDetails d) {
		details.put(sku, d);
	}

	public Purchase getPurchase(String sku) {
		return null;
	}

	public boolean hasDetails(String sku) {
		return details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}
}
