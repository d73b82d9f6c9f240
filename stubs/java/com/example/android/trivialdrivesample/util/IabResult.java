// Stand-in for the Play billing sample's IabResult (replaces Google's IabResult): whether a billing call succeeded.
package com.example.android.trivialdrivesample.util;

public class IabResult {

	private final boolean success;
	private final String message;

	IabResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isFailure() {
		return !success;
	}

	@Override
	public String toString() {
		return message;
	}
}
