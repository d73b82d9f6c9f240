package com.example.android.trivialdrivesample.util;

public class SkuDetails {

    public String getPrice() {
        return null;
    }
}
