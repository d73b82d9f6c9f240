package com.example.android.trivialdrivesample.util;

public class IabResult {

    public boolean isFailure() {
        return true;
    }
}
