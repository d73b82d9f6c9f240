// Stand-in for Amazon's purchasing listener (replaces com.amazon.device.iap.PurchasingListener): the answers PurchasingService delivers.
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;

public interface PurchasingListener {
	void onProductDataResponse(ProductDataResponse response);
	void onPurchaseResponse(PurchaseResponse response);
}
