package com.example.android.trivialdrivesample.util;

public class Purchase {
}
