/*
 * Wraps the app's BillingListener. Each store callback reaches that listener first and is then
 * sent as a broadcast inside this app. The broadcast carries only the callback's name, so
 * receivers learn which event happened but get none of its data. Before setBillingManager is
 * called, every callback is still forwarded and broadcast, but a successful purchase is not marked
 * as paying.
 */
package com.syrenor.libs.billing.utils;

import android.content.Context;
import android.content.Intent;

import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.PurchaseInfo;

/**
 * Forwards every billing callback to the wrapped listener and broadcasts it inside this app as
 * INTERNAL_EVENT (extra "event": the callback's name). A successful purchase marks the manager's
 * user as paying.
 */
public class BroadcastBillingListener implements BillingListener {
    /**
     * Every one of the nine callbacks uses this one action, and the name goes in the "event"
     * extra, so a single intent filter catches them all.
     */
    public static final String INTERNAL_EVENT = "com.syrenor.libs.billing.INTERNAL_EVENT";

    /**
     * Used only to send the broadcasts and to limit them to this app's own package.
     */
    private final Context context;
    private final BillingListener listener;
    /**
     * Null until build() hands it over; a store may report before that (Amazon starts at once).
     */
    private BillingManager billingManager;

    public BroadcastBillingListener(Context context, BillingListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Call right after the manager is built; a purchase reported earlier never sets the paying
     * flag.
     */
    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    @Override
    public void onBillingStarted(boolean success) {
        listener.onBillingStarted(success);
        broadcast("onBillingStarted");
    }

    @Override
    public void onCancelProduct(String sku) {
        listener.onCancelProduct(sku);
        broadcast("onCancelProduct");
    }

    @Override
    public void onConsumeFinished(ConsumeInfo consumeInfo, boolean success) {
        listener.onConsumeFinished(consumeInfo, success);
        broadcast("onConsumeFinished");
    }

    @Override
    public void onException(Exception exception) {
        listener.onException(exception);
        broadcast("onException");
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        listener.onProductsUpdateFinished(success);
        broadcast("onProductsUpdateFinished");
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
        // Only SUCCESS sets the flag, and no result ever clears it. For example, a cancelled
        // purchase after a successful one leaves the user marked as paying.
        if (result == PurchaseResult.SUCCESS && billingManager != null) {
            billingManager.setPayingUser(true);
        }
        // The flag is set before the listener runs, so the listener already sees the user as
        // paying; the broadcast goes out after the listener returns.
        listener.onPurchaseFinished(purchaseInfo, result);
        broadcast("onPurchaseFinished");
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        listener.onPurchasesUpdateFinished(success);
        broadcast("onPurchasesUpdateFinished");
    }

    @Override
    public void onRefundProduct(String sku) {
        listener.onRefundProduct(sku);
        broadcast("onRefundProduct");
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        listener.onSubscriptionExpirationUpdated(purchaseInfo);
        broadcast("onSubscriptionExpirationUpdated");
    }

    private void broadcast(String event) {
        // Sent to this package only: BillingActivity's receiver is not exported.
        context.sendBroadcast(new Intent(INTERNAL_EVENT).setPackage(context.getPackageName()).putExtra("event", event));
    }
}
