/*
 * Stand-in for the Amazon Appstore SDK's PurchaseUpdatesResponse (not served): the receipts the
 * user holds, active and canceled.
 */
package com.amazon.device.iap.model;

import java.util.Set;

public class PurchaseUpdatesResponse {
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;
    private final Set<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, Set<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }
}
