// Stand-in for Amazon's purchase answer (replaces com.amazon.device.iap.model.PurchaseResponse): which sku, and whether it was paid.
package com.amazon.device.iap.model;

public class PurchaseResponse {

	public enum RequestStatus { SUCCESSFUL, FAILED }

	private final String sku;
	private final RequestStatus requestStatus;

	public PurchaseResponse(String sku, RequestStatus requestStatus) {
		this.sku = sku;
		this.requestStatus = requestStatus;
	}

	public String getSku() {
		return sku;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}
}
