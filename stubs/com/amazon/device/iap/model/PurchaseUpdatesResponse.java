/*
 * Stand-in for Amazon's in-app purchasing (see PurchasingService): an answer and its status.
 */
package com.amazon.device.iap.model;

public class PurchaseUpdatesResponse {

	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;

	public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}
}
