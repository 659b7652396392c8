package com.syrenor.libs.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrenor.libs.core.Logger;

/**
 * Target of a tapped notification that has no own target activity: opens the app's launcher
 * activity with the notification's extras (read them back with NotificationInfo.fromIntent) and
 * finishes. It has no layout.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            if (getIntent().getExtras() != null) {
                launch.putExtras(getIntent().getExtras());
            }
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch);
        } else {
            Logger.warn(this, "No launcher activity to open");
        }
        finish();
    }
}
