/*
 * Connects the Amazon in-app purchasing service to the IBilling interface. Requests go out through
 * static PurchasingService calls, and answers come back later to the inner listener. That listener
 * refreshes the cached product and purchase lists and reports to the BillingListener and
 * BillingAnalytics. The operationInProgress flag lets only one product-data, purchase-update or
 * purchase request run at a time: a new request is refused while it is set, and the matching
 * response callback clears it. Per-SKU flags in SharedPreferences record which purchases were seen
 * active, so a revocation is reported only once.
 */
package com.syrenor.libs.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.syrenor.libs.billing.BillingAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.IBilling;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.internal.ConsumeOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonBilling implements IBilling {

  /**
   * Preferences file that holds one boolean per SKU under the key sku + "Cancel", written by
   * cancel and read by isCanceled.
   */
  private static final String BILLING_PREFERENCES = "com.syrenor.billing";
  /**
   * Order id given to every ConsumeInfo, because consumption here never contacts Amazon.
   */
  private static final String ORDER_ID_NOT_SUPPORTED = "order_id_not_supported_amazon";

  private BillingListener billingListener;
  private AmazonPurchasingListener purchasingListener;
  private final BillingAnalytics billingAnalytics;
  private List<String> productIds;
  private List<ProductInfo> productsInfoList;
  private List<PurchaseInfo> productsPurchased;
  /**
   * Guard set by each request method and cleared at the start of the matching response callback.
   */
  private boolean operationInProgress = false;
  /**
   * SKU of the latest accepted purchase request; purchase results are labelled with this field.
   */
  private String currentProductId = "";
  /**
   * Custom params saved at request time, keyed by SKU, until a successful response passes them to
   * onPurchaseFlowCompleted.
   */
  private Map<String, Map<String, String>> customParamsByProductId;

  private SharedPreferences sharedPreferences;

  public AmazonBilling(Context context, List<String> productIds, BillingAnalytics billingAnalytics, BillingListener billingListener) {
    if (context == null) {
      throw new IllegalArgumentException("Context cannot be null!");
    }
    if (productIds == null) {
      throw new IllegalArgumentException("Products cannot be null!");
    }
    if (billingListener == null) {
      throw new IllegalArgumentException("Listener cannot be null!");
    }
    this.productsPurchased = new ArrayList<PurchaseInfo>();
    this.productsInfoList = new ArrayList<ProductInfo>();
    this.billingAnalytics = billingAnalytics;
    this.billingListener = billingListener;
    this.productIds = productIds;
    this.purchasingListener = new AmazonPurchasingListener();
    sharedPreferences = context.getSharedPreferences(BILLING_PREFERENCES, Context.MODE_PRIVATE);
    this.customParamsByProductId = new HashMap<String, Map<String, String>>();
    // From here on, every Amazon response arrives at purchasingListener. Start is reported as
    // successful at once, without waiting for any response.
    PurchasingService.registerListener(context, this.purchasingListener);
    billingListener.onBillingStarted(true);
  }

  @Override
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // no activity results in Amazon
  }

  @Override
  public void onDestroy() {

  }

  @Override
  public void updatePurchasesList() {
    if (!operationInProgress) {
      this.operationInProgress = true;
      // Passing true asks Amazon for the full set of receipts instead of only those since the last
      // call.
      PurchasingService.getPurchaseUpdates(true);
    } else {
      if (billingListener != null) {
        // The busy case fails at once and leaves the flag alone, so the operation already running
        // still completes.
        billingListener.onPurchasesUpdateFinished(false);
      }
    }
  }

  @Override
  public boolean checkIfBillingIsAvailable() {
    // Availability only means that no request is waiting for its response.
    return !this.operationInProgress;
  }

  @Override
  public void requestPurchase(String productId, Activity activity) {
    requestPurchase(productId, activity, null, null);
  }

  @Override
  public void requestPurchase(String productId, Activity activity, String developerPayload, Map<String, String> customParams) {
    if (this.operationInProgress) {
      billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, developerPayload);
      // The failure is labelled with currentProductId, the purchase in flight, not with the
      // productId just requested.
      PurchaseInfo purchaseInfo = new PurchaseInfo(this.currentProductId, null, null);
      billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
    } else {
      this.operationInProgress = true;
      this.currentProductId = productId;
      // The flag and currentProductId are set before the call, so a second request made before the
      // response arrives is refused.
      PurchasingService.purchase(productId);
      // A null map is stored as an empty map. After a failed response the entry stays until the
      // next request for the same SKU replaces it.
      this.customParamsByProductId.put(productId,
          customParams == null ? new HashMap<String, String>() : new HashMap<String, String>(customParams));
      billingAnalytics.onPurchaseInitiated(productId, developerPayload, customParams);
    }
  }

  @Override
  public void requestSubscription(String productId, Activity activity) {
    requestPurchase(productId, activity, null, null);
  }

  @Override
  public void requestSubscription(String productId, Activity activity, String developerPayload, Map<String, String> customParams, String[] oldProductIds) {
    // oldProductIds is ignored; subscriptions use the ordinary purchase flow.
    requestPurchase(productId, activity, developerPayload, customParams);
  }

  @Override
  public void updateProductsList() {
    if (!operationInProgress) {
      this.operationInProgress = true;
      // The set drops any duplicate ids before the query.
      Set<String> productSkus = new HashSet<String>(this.productIds);
      PurchasingService.getProductData(productSkus);
    } else {
      if (billingListener != null) {
        billingListener.onProductsUpdateFinished(false);
      }
    }
  }

  @Override
  public ProductInfo getProduct(String productSku) {
    if (productsInfoList == null) {
      return null;
    }
    for (int i = 0; i < productsInfoList.size(); i++) {
      ProductInfo productInfo = productsInfoList.get(i);
      // Linear scan that returns the first entry whose SKU matches and skips null entries.
      if ((productInfo != null) && (productSku.equals(productInfo.getSku()))) {
        return productInfo;
      }
    }
    return null;
  }

  @Override
  public List<ProductInfo> getProductsList() {
    // Returns the live field. A successful product update assigns a new list, so references held
    // from before keep the older contents.
    return productsInfoList;
  }

  @Override
  public PurchaseInfo getPurchase(String productId) {
    for (PurchaseInfo purchaseInfo : productsPurchased) {
      if (purchaseInfo.getSku().equals(productId)) {
        return purchaseInfo;
      }
    }
    return null;
  }

  @Override
  public List<PurchaseInfo> getPurchases() {
    // Live list as well; it is replaced only by a successful purchase update.
    return productsPurchased;
  }

  @Override
  public void consumeProduct(ConsumeOperation consumeOperation) {
    String productId = consumeOperation.getProductId();
    ConsumeInfo consumeInfo = new ConsumeInfo(productId, ORDER_ID_NOT_SUPPORTED);
    // Nothing is sent to Amazon; success is reported synchronously to the listener.
    billingListener.onConsumeFinished(consumeInfo, true);
  }

  @Override
  public void resetSubscriptionExpirations() {
    //not used in Amazon
  }

  private class AmazonPurchasingListener implements PurchasingListener {

    /**
     * Working lists for a single purchase-updates response. They are created when a successful
     * response arrives and dropped once it has been handled.
     */
    private ArrayList<PurchaseInfo> productsPurchasedAux = null;
    private ArrayList<String> productsRevoked = null;

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
      // Cleared first, so the guard is released even when the product request failed.
      operationInProgress = false;
      ProductDataResponse.RequestStatus requestStatus = response.getRequestStatus();
      if (requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL) {
        billingAnalytics.onRestorePurchasesSucceeded();
      } else {
        billingAnalytics.onRestorePurchasesFailed(requestStatus.ordinal(), requestStatus.name());
      }

      Map<String, Product> productMap = response.getProductData();
      if (productMap != null) {
        productsInfoList = new ArrayList<ProductInfo>();
        // Iterates the configured ids rather than the response map, so the list follows productIds
        // order and drops SKUs Amazon did not return. For example, ids [a, b, c] with data for {a,
        // c} give [a, c]. A null map keeps the previous list.
        for (int loop = 0; loop < productIds.size(); loop++) {
          String productIdEntered = productIds.get(loop);
          Product product = productMap.get(productIdEntered);
          if (product != null) {
            productsInfoList.add(new ProductInfo(productIdEntered, product.getPrice(), null, product.getTitle(), ""));
          }
        }
      }
      // Only FAILED reports false; NOT_SUPPORTED, for example, is reported as a successful update.
      billingListener.onProductsUpdateFinished(!requestStatus.equals(ProductDataResponse.RequestStatus.FAILED));
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
      PurchaseInfo purchaseInfo = new PurchaseInfo(currentProductId, null, null);
      String comments;

      // Cleared before the listener check, so the guard is released even when nobody is notified.
      operationInProgress = false;

      if (billingListener == null) {
        return;
      }

      if (response == null || response.getRequestStatus() == null) {
        billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
        // A missing response or status is logged with code 0 and "?" as details.
        billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 0, "?");
        return;
      }
      Receipt receipt = response.getReceipt();
      switch (response.getRequestStatus()) {
        case SUCCESSFUL:
          billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SUCCESS);
          billingAnalytics.onPurchaseSucceeded(currentProductId, receipt.getReceiptId(), response.getReceipt().getPurchaseDate().getTime(), "?");
          // remove hands the saved params over once and deletes the entry.
          billingAnalytics.onPurchaseFlowCompleted(currentProductId, receipt.getReceiptId(), customParamsByProductId.remove(currentProductId));
          // Stores the SKU as owned (flag false), so a later revoked receipt for it will trigger
          // onCancelProduct.
          cancel(currentProductId, false);
          break;
        case FAILED:
          comments = "Failed";
          billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
          billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 2, comments);
          break;
        case ALREADY_PURCHASED:
          comments = "Already purchased";
          billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED);
          billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 1, comments);
          break;
        case INVALID_SKU:
          comments = "Invalid SKU";
          billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.SKU_INVALID);
          billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 4, comments);
          break;
        case NOT_SUPPORTED:
          comments = "Not supported";
          billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.FAILED);
          billingAnalytics.onPurchaseFailed_GeneralIssue(currentProductId, 3, comments);
          break;
        // Any other status clears the guard but reports nothing to the listener.
        default:
          break;
      }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
      //not used in Amazon
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
      operationInProgress = false;
      if (billingListener == null) {
        return;
      }
      if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
        if (productsPurchasedAux == null) {
          productsPurchasedAux = new ArrayList<PurchaseInfo>();
          productsRevoked = new ArrayList<String>();
        }
        Set<Receipt> receipts = response.getReceipts();
        String sku;
        for (Receipt r : receipts) {
          sku = r.getSku();
          // Canceled receipts are only collected here; they are checked after all active receipts
          // are known.
          if (r.isCanceled())
            productsRevoked.add(sku);
          else {
            productsPurchasedAux.add(new PurchaseInfo(sku, r.getReceiptId(), null));
            cancel(sku, false);
            // Every active receipt is marked as owned and confirmed as fulfilled to Amazon on
            // every update, including ones already confirmed.
            PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.FULFILLED);
          }
        }
        Set<String> skusPurchased = new HashSet<String>();
        for (PurchaseInfo p : productsPurchasedAux) {
          skusPurchased.add(p.getSku());
        }
        for (String s : productsRevoked) {
          // A revocation is reported only if no active receipt shares the SKU and the stored flag
          // says owned. For example, B stored false from an earlier purchase and now only
          // canceled: onCancelProduct(B) fires and the flag becomes true, so the next update stays
          // silent.
          if (!skusPurchased.contains(s) && !isCanceled(s)) {
            billingListener.onCancelProduct(s);
            cancel(s, true);
          }
        }
        // Replaced only on success; the failure branch keeps the previous purchase list.
        productsPurchased = productsPurchasedAux;
        billingListener.onPurchasesUpdateFinished(true);
        productsPurchasedAux = null;
      } else {
        productsPurchasedAux = null;
        billingListener.onPurchasesUpdateFinished(false);
      }
    }
  }

  // Products without a stored flag are treated as canceled
  private boolean isCanceled(String sku) {
    // A SKU never passed to cancel counts as canceled, so revocations are reported only for SKUs
    // once seen as owned.
    return sharedPreferences.getBoolean(sku + "Cancel", true);
  }

  private void cancel(String sku, boolean canceled) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(sku + "Cancel", canceled);
    // apply writes to disk in the background, but the new value is visible at once to the next
    // getBoolean.
    editor.apply();
  }
}
