package com.amazon.device.iap.model;

public class Product {

    public Price getPrice() {
        return null;
    }
}
