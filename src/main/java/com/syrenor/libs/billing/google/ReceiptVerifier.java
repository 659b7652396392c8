/*
 * Sends Google Play purchases to a receipt server and keeps two JSON string lists in private
 * SharedPreferences: purchases still awaiting an answer and purchases confirmed. verifyReceipt
 * stores the purchase as unverified and then starts one ValidateReceiptTask per server address on
 * the thread pool. Each task posts the purchase fields with device and player data, and the tasks
 * of one attempt share a SyncData, so the first final answer wins. A SUCCESS whose signature
 * checks against the embedded public key moves the purchase into the verified list and calls
 * onValidReceipt; a bad signature or a FAILURE calls onInvalidReceipt and drops it from the
 * unverified list. When every task of an attempt errs, a Timer restarts the attempt after a
 * growing delay, and retryUnverifiedPurchases resends each stored unverified purchase.
 */
package com.syrenor.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.syrenor.libs.billing.CustomPlayerIdProvider;
import com.syrenor.libs.billing.PayloadBuilder;
import com.syrenor.libs.core.Logger;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReceiptVerifier {

    /**
     * Public key in Base64 text, handed to Security.generatePublicKey each time a SUCCESS result's
     * signature is checked.
     */
    private static final String SECURITY_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwxIMrbHQAX1x" +
                    "UV6Aq72FazhAS6PeLRMxaemE9bOo/fwSLGDsH1ZNXm0YYWyJPWrLk/ls" +
                    "tCdp7MzoJM78oLeoLxjZujbfSTZHYTyQGudu3CgKzVsKOGSSkxhqr0G9" +
                    "y3hyojoJenInnafUE/eHQOlKaC2ZnpWaQN81Q28r8AO0vomW1UkES79v" +
                    "LhXQFshm+gW2WGtaGT27Izip4oLSAJTVBSvF208StC7GYTTK5mT0ydlH" +
                    "VBCIKtSj7t53JgBQBInDeiKlglr7b7hUXK/FyYwMAKdSlg6pzMQWiR3n" +
                    "vUtLqmVvh3Har0W0ZtM0AOrq4wSq6SENixqUdqPqb+Wo3jWYLwIDAQAB";
    /**
     * Name of the preferences file holding both lists; purchases already stored stay under
     * whatever name was used when they were written.
     */
    private static final String SHARED_PREFS_NAME = "gbrvpp";
    /**
     * Appended to each server address to form the endpoint every task posts to.
     */
    private static final String SERVER_ADDRESS_SUFFIX = "/v4/google_receipt";

    /**
     * Performs the blocking request; tasks call its verify with the full endpoint and the request
     * JSON on a background thread.
     */
    private final ReceiptVerifierServer server;
    private final SharedPreferences sharedPrefs;
    private final boolean debug;
    /**
     * One task is built per entry, and SyncData.failCount is compared against this length, so a
     * retry is scheduled only once every server of an attempt has failed.
     */
    private final String[] serversAddresses;
    /**
     * Copied into each task when it is built, so setAdId affects only attempts started afterwards,
     * retries included.
     */
    private String fiu, adId;
    private final String deviceModel;
    private PayloadBuilder payloadBuilder;
    private CustomPlayerIdProvider customPlayerIdProvider;

    /**
     * Both keys hold JSON arrays of PurchaseCompat.toString() strings, read and rewritten whole on
     * each change.
     */
    private static final String SHARED_PREFS_VERIFIED_KEY = "vr";
    private static final String SHARED_PREFS_UNVERIFIED_KEY = "pr";
    /**
     * Holds the running tasks of each purchase being checked; startTasksForPurchase puts an entry
     * and stopTasksForPurchase removes and cancels it. The public verifyReceipt skips purchases
     * present here, while a timed retry uses the private overload and replaces the entry.
     */
    private final Map<PurchaseCompat, ValidateReceiptTask[]> activeTasks = new HashMap<>();

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * Callbacks run on the task's background thread while the sync lock and the verifier lock are
     * held; onException is only called from retryUnverifiedPurchases on a JSON error.
     */
    public interface ReceiptValidatorListener {
        void onValidReceipt(PurchaseCompat validatedPurchase);

        void onInvalidReceipt(PurchaseCompat validatedPurchase);

        void onException(Exception e);
    }

    /**
     * Guarded by its own monitor. finished marks that a final answer was handled, failCount counts
     * tasks of this attempt that errored, and secondsToRetry is this attempt's delay, which the
     * next attempt doubles.
     */
    private static class SyncData {
        boolean finished = false;
        int failCount = 0;
        int secondsToRetry = 2;
    }

    /**
     * debug picks the staging server list and turns storage and JSON errors into a
     * RuntimeException instead of a log entry; a null provider becomes
     * CustomPlayerIdProvider.EMPTY.
     */
    ReceiptVerifier(Context context, ReceiptVerifierServer server, String fiu, String adId, String deviceModel, CustomPlayerIdProvider customPlayerIdProvider, boolean debug) {
        this.server = server;
        this.sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        this.payloadBuilder = PayloadBuilder.EMPTY;
        this.debug = debug;
        this.fiu = fiu;
        this.adId = adId;
        this.deviceModel = deviceModel;
        setCustomPlayerIdProvider(customPlayerIdProvider);

        if (debug) {
            this.serversAddresses = new String[]{ "https://receipts-stag.example" };
        } else {
            this.serversAddresses = new String[]{ "https://receipts-prod.example" };
        }
    }

    /**
     * Calls verifyReceipt for each stored unverified entry, so entries that already have active
     * tasks start nothing. A malformed array is reported to the listener, then thrown in debug or
     * logged; entries before a bad one have already been started.
     */
    synchronized void retryUnverifiedPurchases(ReceiptValidatorListener listener) {
        try {
            JSONArray purchasesSaved = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            for (int i = 0; i < purchasesSaved.length(); ++i) {
                PurchaseCompat purchase = PurchaseCompat.buildFromString(purchasesSaved.getString(i));
                verifyReceipt(purchase, listener);
            }
        } catch (JSONException e) {
            if (listener != null) {
                listener.onException(e);
            }

            if (debug) {
                throw new RuntimeException(e);
            } else {
                Logger.warn(this, e);
            }
        }
    }

    /**
     * Parses the stored list on each call and returns a new list; edits to it persist only through
     * saveVerifiedPurchases. On a parse error in release mode it returns the entries read before
     * the error, or an empty list when nothing is stored.
     */
    synchronized List<PurchaseCompat> getVerifiedPurchases() {
        List<PurchaseCompat> purchases = new ArrayList<>();
        try {
            JSONArray purchasesSaved = new JSONArray(sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]"));
            for (int i = 0; i < purchasesSaved.length(); ++i) {
                PurchaseCompat purchase = PurchaseCompat.buildFromString(purchasesSaved.getString(i));
                purchases.add(purchase);
            }
        } catch (JSONException e) {
            if (debug) {
                throw new RuntimeException(e);
            } else {
                Logger.warn(this, e);
            }
        }
        return purchases;
    }

    /**
     * Catches any Exception, so an error from buildFromString is handled like a JSON error and the
     * entries read so far are returned.
     */
    synchronized List<PurchaseCompat> getUnverifiedPurchases() {
        List<PurchaseCompat> purchases = new ArrayList<>();
        try {
            JSONArray purchasesSaved = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            for (int i = 0; i < purchasesSaved.length(); ++i) {
                PurchaseCompat purchase = PurchaseCompat.buildFromString(purchasesSaved.getString(i));
                purchases.add(purchase);
            }
        } catch (Exception e) {
            if (debug) {
                throw new RuntimeException(e);
            } else {
                Logger.warn(this, e);
            }
        }
        return purchases;
    }

    /**
     * Iterates a copy of the keys because stopTasksForPurchase removes entries from activeTasks.
     * The stored unverified list is left untouched, so retryUnverifiedPurchases can resend those
     * purchases later.
     */
    synchronized void stopVerifier() {
        for (PurchaseCompat purchase : new ArrayList<>(activeTasks.keySet())) {
            stopTasksForPurchase(purchase);
        }
    }

    void verifyReceipt(PurchaseCompat purchase, ReceiptValidatorListener listener) {
        if (!activeTasks.containsKey(purchase)) {
            // Starting at 1 makes the first retry wait min(1*2, 32) = 2 seconds, then 4, 8, 16, 32
            // and 32 after that.
            verifyReceipt(purchase, listener, 1);
        }
    }

    /**
     * The purchase is stored as unverified before anything is sent, so it is still on record if no
     * answer ever arrives.
     */
    private void verifyReceipt(PurchaseCompat purchase, ReceiptValidatorListener listener, int secondsToRetry) {
        Logger.log(this, "Verifying purchase: %s", purchase);
        addUnverifiedPurchase(purchase);

        SyncData sync = new SyncData();
        sync.secondsToRetry = secondsToRetry;
        ValidateReceiptTask[] tasks = new ValidateReceiptTask[serversAddresses.length];
        int i = 0;

        JSONObject payloadObject = null;
        try {
            // Built once per attempt and shared by every task; a null or empty map omits the
            // "payload" field. A builder exception is thrown in debug, otherwise logged, and
            // sending goes on without a payload.
            Map<String, String> payloadMap = payloadBuilder.onPayloadRequested();
            if (payloadMap != null && !payloadMap.isEmpty()) {
                payloadObject = new JSONObject(payloadMap);
            }
        } catch (Exception e) {
            if (debug) {
                throw new RuntimeException(e);
            }

            Logger.warn(this, e);
        }

        for (String address : serversAddresses) {
            String serverAddress = address + SERVER_ADDRESS_SUFFIX;
            // Asked once per server address, so the provider is called once per task; a null id
            // leaves out player_id.
            String customPlayerId = customPlayerIdProvider.onCustomPlayerIdRequested();
            ValidateReceiptTask task = new ValidateReceiptTask(serverAddress, purchase, sync, fiu, adId, deviceModel, customPlayerId, listener, payloadObject);
            tasks[i++] = task;
        }
        startTasksForPurchase(purchase, tasks);
    }

    /**
     * Replaces any existing entry for the purchase; the tasks run in parallel on AsyncTask's
     * shared pool. A task that finishes needs this same lock in stopTasksForPurchase, so it cannot
     * act before the entry is in place.
     */
    private synchronized void startTasksForPurchase(PurchaseCompat purchase, ValidateReceiptTask[] tasks) {
        activeTasks.put(purchase, tasks);
        for (ValidateReceiptTask task : tasks) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * cancel(true) may interrupt a running request. The task that calls this after its own final
     * answer cancels itself too, so its onCancelled runs instead of onPostExecute.
     */
    private synchronized void stopTasksForPurchase(PurchaseCompat purchase) {
        ValidateReceiptTask[] tasks = activeTasks.remove(purchase);
        if (tasks != null) {
            for (ValidateReceiptTask task : tasks) {
                task.cancel(true);
            }
        }
    }

    /**
     * Compares whole toString strings, so a purchase already listed is not added again. apply
     * writes to disk in the background, but the next getString already sees the new value.
     */
    private synchronized void addUnverifiedPurchase(PurchaseCompat purchase) {
        try {
            JSONArray purchasesSaved = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            String data = purchase.toString();

            for (int i = 0; i < purchasesSaved.length(); ++i) {
                if (purchasesSaved.getString(i).equals(data)) {
                    return;
                }
            }

            purchasesSaved.put(data);
            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, purchasesSaved.toString()).apply();
        } catch (Exception e) {
            if (debug) {
                throw new RuntimeException(e);
            } else {
                Logger.warn(this, e);
            }
        }
    }

    /**
     * Rebuilds the array without every entry equal to the purchase's string; when none match, the
     * same contents are written back.
     */
    private synchronized void removeUnverifiedPurchase(PurchaseCompat purchase) {
        try {
            JSONArray purchasesUnverified = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            JSONArray newPurchasesUnverified = new JSONArray();
            String data = purchase.toString();

            for (int i = 0; i < purchasesUnverified.length(); ++i) {
                String current =  purchasesUnverified.getString(i);
                if (!current.equals(data)) {
                    newPurchasesUnverified.put(current);
                }
            }
            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, newPurchasesUnverified.toString()).apply();
        } catch (Exception e) {
            if (debug) {
                throw new RuntimeException(e);
            } else {
                Logger.warn(this, e);
            }
        }
    }

    /**
     * Deduplicates by token rather than by full string, so a later record with the same token is
     * dropped and the first one, with its expire time, is kept.
     */
    private synchronized void addVerifiedPurchase(PurchaseCompat purchase) {
        List<PurchaseCompat> purchasesVerified = getVerifiedPurchases();

        for (PurchaseCompat verifiedPurchase : purchasesVerified) {
            if (verifiedPurchase.getToken().equals(purchase.getToken())) {
                return;
            }
        }

        purchasesVerified.add(purchase);
        saveVerifiedPurchases(purchasesVerified);
    }

    /**
     * Removes every entry sharing the token and writes only when at least one was found.
     */
    synchronized void removeVerifiedPurchase(PurchaseCompat purchase) {
        List<PurchaseCompat> purchasesVerified = getVerifiedPurchases();
        boolean found = false;

        for (Iterator<PurchaseCompat> iter = purchasesVerified.iterator(); iter.hasNext(); ) {
            PurchaseCompat verifiedPurchase = iter.next();
            if (verifiedPurchase.getToken().equals(purchase.getToken())) {
                iter.remove();
                found = true;
            }
        }

        if (found) {
            saveVerifiedPurchases(purchasesVerified);
        }
    }

    /**
     * Drops each subscription from the verified list, keeps the other purchases, and skips the
     * write when none was found.
     */
    synchronized void removeAllSubscriptions() {
        List<PurchaseCompat> purchasesVerified = getVerifiedPurchases();
        boolean found = false;

        for (Iterator<PurchaseCompat> iter = purchasesVerified.iterator(); iter.hasNext(); ) {
            PurchaseCompat verifiedPurchase = iter.next();
            if (verifiedPurchase.isSubscription()) {
                iter.remove();
                found = true;
            }
        }

        if (found) {
            saveVerifiedPurchases(purchasesVerified);
        }
    }

    /**
     * Overwrites the whole stored verified list with the given one.
     */
    private synchronized void saveVerifiedPurchases(List<PurchaseCompat> purchases) {
        try {
            JSONArray purchasesSaved = new JSONArray();
            for (int i = 0; i < purchases.size(); ++i) {
                String data = purchases.get(i).toString();
                purchasesSaved.put(data);
            }
            sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, purchasesSaved.toString()).apply();
        } catch (Exception e) {
            if (debug) {
                throw new RuntimeException(e);
            } else {
                Logger.warn(this, e);
            }
        }
    }

    void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        // The EMPTY fallback lets verifyReceipt call the builder without a null check.
        this.payloadBuilder = payloadBuilder != null ? payloadBuilder : PayloadBuilder.EMPTY;
    }

    void setCustomPlayerIdProvider(CustomPlayerIdProvider playerIdProvider) {
        // Same fallback for the player id provider, which verifyReceipt calls once per task.
        this.customPlayerIdProvider = playerIdProvider != null ? playerIdProvider : CustomPlayerIdProvider.EMPTY;
    }

    /**
     * One instance per server address per attempt; all instances of an attempt share the same
     * SyncData, purchase and listener.
     */
    private class ValidateReceiptTask extends AsyncTask<Void, Void, Void> {

        private final PurchaseCompat purchase;
        private final SyncData sync;
        private final String serverAddress;
        private final String fiu;
        private final String customPlayerId;
        private final String adId;
        private final String deviceModel;
        private final ReceiptValidatorListener listener;
        private final JSONObject customPayload;
        /**
         * Set by onCancelled and checked together with isCancelled() before a result is acted on.
         */
        private boolean aborted;

        ValidateReceiptTask(String serverAddress, final PurchaseCompat purchase, SyncData sync, String fiu, String adId, String deviceModel, String customPlayerId, ReceiptValidatorListener listener, JSONObject customPayload) {
            this.serverAddress = serverAddress;
            this.purchase = purchase;
            this.sync = sync;
            this.listener = listener;
            this.fiu = fiu;
            this.customPlayerId = customPlayerId;
            this.customPayload = customPayload;
            this.adId = adId;
            this.deviceModel = deviceModel;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject jObj = new JSONObject();
                // Each key is accumulated once on a fresh object, so each field holds a single
                // value rather than an array.
                jObj.accumulate("developerPayload", purchase.mDeveloperPayload);
                jObj.accumulate("itemType", purchase.mItemType);
                jObj.accumulate("orderId", purchase.mOrderId);
                jObj.accumulate("originalJson", purchase.mOriginalJson);
                jObj.accumulate("packageName", purchase.mPackageName);
                jObj.accumulate("signature", purchase.mSignature);
                jObj.accumulate("sku", purchase.mSku);
                jObj.accumulate("token", purchase.mToken);
                jObj.accumulate("currencyCode", purchase.currencyCode);
                jObj.accumulate("purchaseState", purchase.mPurchaseState);
                jObj.accumulate("udid", "");
                jObj.accumulate("fiu", this.fiu);
                jObj.accumulate("adId", this.adId);
                jObj.accumulate("deviceModel", this.deviceModel);

                if (customPayload != null) {
                    jObj.accumulate("payload", customPayload);
                }

                if (customPlayerId != null) {
                    jObj.accumulate("player_id", customPlayerId);
                }

                Logger.log(ReceiptVerifier.class, "Sending validation request: %s", jObj);
                // Blocking and outside the sync lock, so sibling tasks send their requests in
                // parallel and only result handling is serialized. A thrown exception goes to the
                // catch below and counts as one failure.
                ReceiptVerifierServer.Result result = server.verify(serverAddress, jObj);

                // Only the first SUCCESS or FAILURE among the sibling tasks is acted on. Later
                // results, and tasks already cancelled (even while their request was out), return
                // without effect. While holding this lock the code takes the ReceiptVerifier lock,
                // so the order is sync, then verifier.
                synchronized (sync) {
                    if (aborted || isCancelled() || sync.finished) { return null; }
                    switch (result.code) {
                        case SUCCESS:
                            // Set before the signature check, so a later sibling SUCCESS is
                            // ignored even when this signature fails.
                            sync.finished = true;
                            if (verifySignature(result)) {
                                if (purchase.isSubscription() && result.subscriptionExpireTimestampSec > 0) {
                                    // The server gives seconds and the purchase stores
                                    // milliseconds, for example 2000 becomes 2000000. It is set
                                    // before addVerifiedPurchase, so the stored record includes
                                    // it.
                                    purchase.setSubscriptionExpireTime(result.subscriptionExpireTimestampSec * 1000L);
                                }
                                addVerifiedPurchase(purchase);
                                if (listener != null) {
                                    listener.onValidReceipt(purchase);
                                }
                            } else if (listener != null) {
                                listener.onInvalidReceipt(purchase);
                            }
                            // Cancels the sibling tasks and clears the activeTasks entry before
                            // the unverified record is removed.
                            stopTasksForPurchase(purchase);
                            removeUnverifiedPurchase(purchase);
                            break;
                        case KEEP_TRYING:
                            // KEEP_TRYING counts as one failure of this attempt, exactly like an
                            // exception.
                            handleError();
                            break;
                        case FAILURE:
                            sync.finished = true;
                            if (listener != null) {
                                listener.onInvalidReceipt(purchase);
                            }
                            stopTasksForPurchase(purchase);
                            removeUnverifiedPurchase(purchase);
                            break;
                    }
                }
            } catch (Exception e) {
                // Covers errors in building the request as well as in sending it.
                Logger.warn(ReceiptVerifier.this, e);
                handleError();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            aborted = true;
        }

        // Once every server has failed, retry the whole verification with a doubled delay (at most 32 seconds).
        private void handleError() {
            synchronized (sync) {
                ++sync.failCount;
                // Exact equality means only the last failing task of this attempt schedules the
                // retry. Later increments do not schedule another, and neither does a failure
                // after a final answer (such as a signature exception) or after cancellation.
                if (sync.failCount == serversAddresses.length && !sync.finished && !isCancelled()) {
                    // With a previous delay of 4 the next attempt waits 8 seconds; previous delays
                    // of 16 and 32 both give 32.
                    final int secondsToRetry = Math.min(sync.secondsToRetry * 2, 32);
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // One-shot: cancelling lets the Timer's thread end after this run.
                            timer.cancel();
                            // Runs on the Timer thread and builds a fresh SyncData and task set.
                            // The unverified record is already present, so it is not added twice,
                            // and the activeTasks entry is replaced.
                            verifyReceipt(purchase, listener, secondsToRetry);
                        }
                    }, secondsToRetry * 1000);
                    Logger.log(ReceiptVerifier.class, "Scheduling validation retry within %d seconds", secondsToRetry);
                }
            }
        }

        /**
         * The server must sign exactly the string token + sku + signature + timestamp, with the
         * expire seconds appended only when positive. An exception here is counted through
         * handleError and then reported as an invalid receipt by the caller.
         */
        private boolean verifySignature(ReceiptVerifierServer.Result result) {
            try {
                // The key text is parsed again on every check.
                PublicKey publicKey = Security.generatePublicKey(SECURITY_KEY);
                String data = purchase.mToken + purchase.mSku + purchase.mSignature + result.timestamp;
                if (result.subscriptionExpireTimestampSec > 0) {
                    data += result.subscriptionExpireTimestampSec;
                }
                return Security.verify(publicKey, data, result.signature);
            } catch (Exception e) {
                Logger.warn(ReceiptVerifier.this, e);
                handleError();
                return false;
            }
        }
    }
}
