// Stand-in for Amazon's product data answer (replaces com.amazon.device.iap.model.ProductDataResponse): products by sku.
package com.amazon.device.iap.model;

import java.util.Map;

public class ProductDataResponse {

	private final Map<String, Product> productData;

	public ProductDataResponse(Map<String, Product> productData) {
		this.productData = productData;
	}

	public Map<String, Product> getProductData() {
		return productData;
	}
}
