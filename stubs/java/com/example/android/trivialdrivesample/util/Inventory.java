package com.example.android.trivialdrivesample.util;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }

    public boolean hasDetails(String sku) {
        return false;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
