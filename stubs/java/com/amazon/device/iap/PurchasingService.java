// Stand-in for Amazon's in-app purchasing service (replaces com.amazon.device.iap.PurchasingService): prices come from store-prices.properties, and a purchase fails unless a test calls letNextPurchaseThrough().
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Unlike Amazon's service, which asks the Appstore, prices here come from store-prices.properties
 * and are always USD, and a purchase succeeds only when letNextPurchaseThrough() was called since
 * the previous purchase.
 */
public final class PurchasingService {

	private static PurchasingListener listener;
	private static boolean letNextPurchaseThrough;

	/** Test hook: the next purchase ends paid instead of failed. */
	public static void letNextPurchaseThrough() {
		letNextPurchaseThrough = true;
	}

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static void getProductData(final Set<String> skus) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Properties prices = new Properties();
				try {
					InputStream in = PurchasingService.class.getResourceAsStream("/store-prices.properties");
					prices.load(in);
					in.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				HashMap<String, Product> products = new HashMap<String, Product>();
				for (String sku : skus) {
					if (prices.getProperty(sku) != null) {
						products.put(sku, new Product(new Price(Currency.getInstance("USD"), new BigDecimal(prices.getProperty(sku)))));
					}
				}
				listener.onProductDataResponse(new ProductDataResponse(products));
			}
		});
	}

	public static void purchase(final String sku) {
		final boolean paid = letNextPurchaseThrough;
		letNextPurchaseThrough = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onPurchaseResponse(new PurchaseResponse(sku, paid ? PurchaseResponse.RequestStatus.SUCCESSFUL : PurchaseResponse.RequestStatus.FAILED));
			}
		});
	}
}
