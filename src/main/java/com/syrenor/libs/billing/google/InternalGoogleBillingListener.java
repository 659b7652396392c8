/*
 * Wraps another BillingListener so that each callback is logged on the calling thread and then
 * forwarded, with the same arguments, to the wrapped listener on the Android main thread. Each
 * method captures its arguments as final locals, posts a Runnable to a Handler bound to the main
 * Looper, and returns at once. Forwarded calls therefore run later, in the order they were posted.
 * Callers may invoke these methods from any thread, while the wrapped listener only ever sees
 * main-thread calls.
 */
package com.syrenor.libs.billing.google;

import android.os.Handler;
import android.os.Looper;

import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.core.Logger;

class InternalGoogleBillingListener implements BillingListener {
    /**
     * Built on the main Looper in the constructor, so posted Runnables run on the UI thread
     * whichever thread created this object.
     */
    private Handler mainHandler;

    /**
     * Receives every forwarded callback; a null value would only fail when a posted Runnable runs,
     * not at construction.
     */
    private BillingListener wrappedListener;

    public InternalGoogleBillingListener(BillingListener wrappedListener) {
        this.wrappedListener = wrappedListener;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onBillingStarted(final boolean success) {
        Logger.log(this, "onBillingStarted; success=" + success);
        // Posting instead of calling directly means the wrapped onBillingStarted runs
        // asynchronously, after this method has returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onBillingStarted(success);
            }
        });
    }

    @Override
    public void onCancelProduct(final String sku) {
        Logger.log(this, "onCancelProduct; success=" + sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onCancelProduct(sku);
            }
        });
    }

    @Override
    public void onConsumeFinished(final ConsumeInfo consumeInfo, final boolean success) {
        Logger.log(this, "onConsumeFinished; success=" + success);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onConsumeFinished(consumeInfo, success);
            }
        });
    }

    @Override
    public void onException(final Exception e) {
        // Logged at warn level with the throwable, and the same exception object is handed on to
        // the main thread.
        Logger.warn(this, "onException", e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onException(e);
            }
        });
    }

    @Override
    public void onProductsUpdateFinished(final boolean success) {
        Logger.log(this, "onProductsUpdateFinished; success=" + success);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onProductsUpdateFinished(success);
            }
        });
    }

    @Override
    public void onPurchaseFinished(final PurchaseInfo purchaseInfo, final PurchaseResult result) {
        Logger.log(this, "onPurchaseFinished; result=" + result);
        // The arguments are captured by reference, so changes made to purchaseInfo before the
        // Runnable runs are visible to the wrapped listener.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onPurchaseFinished(purchaseInfo, result);
            }
        });
    }

    @Override
    public void onPurchasesUpdateFinished(final boolean success) {
        Logger.log(this, "onPurchasesUpdateFinished; success=" + success);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onPurchasesUpdateFinished(success);
            }
        });
    }

    @Override
    public void onRefundProduct(final String sku) {
        Logger.log(this, "onRefundProduct;a success=" + sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onRefundProduct(sku);
            }
        });
    }

    @Override
    public void onSubscriptionExpirationUpdated(final PurchaseInfo purchaseInfo) {
        Logger.log(this, "onSubscriptionExpirationUpdated");
        // The argument is not logged here, only the event name; it is delivered unchanged on the
        // main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        });
    }
}
