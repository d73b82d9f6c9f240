// Stand-in for Amazon's product data (replaces com.amazon.device.iap.model.Product): the price of one sku.
package com.amazon.device.iap.model;

public class Product {

	private final Price price;

	public Product(Price price) {
		this.price = price;
	}

	public Price getPrice() {
		return price;
	}
}
