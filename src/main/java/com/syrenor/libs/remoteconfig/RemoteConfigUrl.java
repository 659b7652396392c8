/*
 * Builds the GET URL for the remote config request from app, device and analytics values, each
 * sent as a URL-encoded query parameter. It also supplies the value for the Authorization header.
 * The last URL built is kept in a static field, so get() with no arguments can return it. That
 * field is null until the first build.
 */
package com.syrenor.libs.remoteconfig;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.syrenor.libs.analytics.AnalyticsInfoRetriever;
import com.syrenor.libs.core.Cipher;
import com.syrenor.libs.core.DeviceInfoRetriever;
import com.syrenor.libs.core.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RemoteConfigUrl {
    /**
     * Sent as lib_v in every request.
     */
    private static String VERSION = "3.1.1";
    private static String lastUrl;

    private RemoteConfigUrl() {
    }

    private static String encode(String value) {
        String encoded = "";

        // A null or empty value becomes an empty string, so its parameter is still written, with
        // nothing after '='. The catch only satisfies the checked exception.
        if (!TextUtils.isEmpty(value)) {
            try {
                encoded = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.warn(RemoteConfigUrl.class, e);
            }
        }
        return encoded;
    }

    public static String get() {
        return lastUrl;
    }

    static String get(Context context, Map<String, String> params,
                      boolean debug) {
        StringBuilder builder = new StringBuilder();
        builder.append(debug ? "https://rc-staging.example" : "https://rc.example");
        builder.append("/config");

        //BUNDLE,PLATFORM,BUILD,GAME_V,LIB_V,OS_V
        String bundleId = context.getPackageName();
        int buildNumber = DeviceInfoRetriever.getAppVersionCode(context);
        String gameVersion = DeviceInfoRetriever.getAppVersionName(context);
        String regionCode = DeviceInfoRetriever.getRegionCode();
        String languageCode = DeviceInfoRetriever.getLanguageCode();
        String deviceModel = DeviceInfoRetriever.getDeviceModel();
        String adid = AnalyticsInfoRetriever.getAdvertisingId(context);
        String activationDate = AnalyticsInfoRetriever.getActivationDate(context);
        String fiu = AnalyticsInfoRetriever.getFirstInstallId(context);
        boolean freshInstall = AnalyticsInfoRetriever.isFirstRun(context);

        // Drops everything from the first hyphen, so "2.4.0-beta" becomes "2.4.0". A hyphen at
        // index 0 is kept, because the check is index > 0.
        int index = gameVersion.indexOf('-');
        if (index > 0) {
            gameVersion = gameVersion.substring(0, index);
        }

        builder.append("?bundle_id=" + encode(bundleId));
        builder.append("&platform=" + encode("android"));
        // Ints and booleans are appended as they print, without encoding, for example build_n=42
        // and fresh_install=true.
        builder.append("&build_n=" + buildNumber);
        builder.append("&game_v=" + encode(gameVersion));
        builder.append("&lib_v=" + encode(VERSION));
        builder.append("&os_v=" + encode(Build.VERSION.RELEASE));
        builder.append("&region=" + encode(regionCode));
        builder.append("&language=" + encode(languageCode));
        builder.append("&device_type=" + encode(deviceModel));
        builder.append("&adid=" + encode(adid));
        builder.append("&activation_date=" + encode(activationDate));
        builder.append("&fiu=" + encode(fiu));
        builder.append("&fresh_install=" + freshInstall);

        // Extra parameters come last, in the map's iteration order. Only their values pass through
        // encode, and keys are written as given.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append("&" + entry.getKey() + "=" + encode(entry.getValue()));
            }
        }

        // Stored before returning, so get() reports this exact string.
        lastUrl = builder.toString();
        return lastUrl;
    }

    static String getAuthProperty(boolean debug) {
        // Decrypts one of two embedded strings, chosen by debug, takes the bytes of the result and
        // Base64-encodes them with NO_WRAP, so the header value contains no line breaks.
        return "Basic " + Base64.encodeToString(Cipher.decrypt(debug ?
                "bGe0+dYMdBe6KwUAFBA5eA==" :
                "DUqmyGSGcff6x3zk0IcEkUN6XP2AVFv7Ik9asTzqUus=" ).getBytes(), Base64.NO_WRAP);
    }
}
