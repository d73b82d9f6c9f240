package com.amazon.device.iap;

public final class PurchasingService {

    public static void purchase(String sku) {
    }
}
