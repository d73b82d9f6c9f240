// Stand-in for the Play in-app billing helper (replaces the IabHelper of Google's billing sample): nothing is owned, prices come from store-prices.properties, and a purchase fails unless a test calls letNextPurchaseThrough().
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Unlike the sample helper, which binds to Play billing, this stub's setup and consume always
 * succeed and handleActivityResult always returns false. Inventory holds only "$"-prefixed prices
 * from store-prices.properties, and a purchase flow succeeds only when letNextPurchaseThrough()
 * was called since the previous flow.
 */
public class IabHelper {

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private static boolean letNextPurchaseThrough;

	/** Test hook: the next purchase flow ends paid instead of failed. */
	public static void letNextPurchaseThrough() {
		letNextPurchaseThrough = true;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void dispose() {
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(true, "Setup successful"));
			}
		});
	}

	public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				Properties prices = new Properties();
				try {
					InputStream in = IabHelper.class.getResourceAsStream("/store-prices.properties");
					prices.load(in);
					in.close();
				} catch (IOException e) {
					listener.onQueryInventoryFinished(new IabResult(false, "No price data"), null);
					return;
				}
				Inventory inv = new Inventory();
				for (String sku : skus) {
					if (prices.getProperty(sku) != null) {
						inv.addSkuDetails(sku, new SkuDetails("$" + prices.getProperty(sku)));
					}
				}
				listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful"), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		final boolean paid = letNextPurchaseThrough;
		letNextPurchaseThrough = false;
		handler.post(new Runnable() {
			public void run() {
				if (paid) {
					listener.onIabPurchaseFinished(new IabResult(true, "Success"), new Purchase());
				} else {
					listener.onIabPurchaseFinished(new IabResult(false, "Purchase not paid"), null);
				}
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, new IabResult(true, "Successful consume"));
			}
		});
	}
}
