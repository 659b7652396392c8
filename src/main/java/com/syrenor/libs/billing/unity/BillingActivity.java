/*
 * Forwards activity results to the billing manager and reports deep-link URIs from the launching
 * intent and from later intents. It keeps a receiver for an internal billing action registered
 * from onCreate to onDestroy. If a result arrives before billing is set up and has request code
 * 5621, it is counted in private preferences and sent to analytics, with a cap on how many events
 * go out.
 */
package com.syrenor.libs.billing.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.syrenor.libs.analytics.unity.AnalyticsWrapper;
import com.syrenor.libs.core.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class BillingActivity extends UnityPlayerActivity {

    /**
     * Ignores every broadcast it gets; onCreate registers it and onDestroy unregisters it, so
     * those two must stay paired.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Do nothing if any events got here.
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(this, "onActivityResult; requestCode=%d, resultCode=%d, data=%s", requestCode, resultCode, data);
        // The instance stays null until one of the BillingWrapper Init methods runs, so early
        // results are dropped here instead of throwing.
        if (BillingWrapper.instance != null) {
            BillingWrapper.instance.handleActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn(this, "Billing not initialized yet - ignoring activity result!");
            if (requestCode == 5621) {
                trackNullCheckHit(resultCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("com.syrenor.libs.billing.INTERNAL_EVENT");
        // On O and newer, the overload with RECEIVER_NOT_EXPORTED keeps other apps from sending to
        // this receiver; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        // Report deep link event.
        Intent intent = getIntent();
        // Null when the activity starts without a URI, for example from the launcher, and then
        // nothing is reported.
        Uri data = intent.getData();
        if (data != null) {
            DeepLinkSender.NotifyReceivedDeepLink(data);
        }
    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate, so released here.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Report deep link event.
        Uri data = intent.getData();
        if (data != null) {
            DeepLinkSender.NotifyReceivedDeepLink(data);
        }
    }

    /**
     * Sends at most 51 events per install: the stored counter starts at 0 and is sent while it is
     * 0 through 50. For example, the 51st call reads 50, sends, and stores 51; every later call
     * only increments.
     */
    private void trackNullCheckHit(int resultCode) {
        if (AnalyticsWrapper.instance == null) {
            return;
        }
        try {
            SharedPreferences prefs = getSharedPreferences("_tmp_counter", MODE_PRIVATE);
            String key = "nullCheckCounter";
            int value = prefs.getInt(key, 0);
            if (value <= 50) {
                Map<String, String> params = new HashMap<>();
                params.put("resultCode", String.valueOf(resultCode));
                AnalyticsWrapper.instance.sendEvent("IAP_00_TMP_NullCheckHit", params);
            }
            SharedPreferences.Editor editor = prefs.edit();
            // Incremented even after the cap, so the stored value keeps counting every hit.
            value++;
            editor.putInt(key, value).apply();
        } catch (Exception e) {
            Logger.warn(this, "Couldn't track null check hit");
        }
    }
}
