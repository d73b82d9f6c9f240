// Stand-in for the Play billing sample's Purchase (replaces Google's Purchase): a purchase a test let through.
package com.example.android.trivialdrivesample.util;

public class Purchase {
}
