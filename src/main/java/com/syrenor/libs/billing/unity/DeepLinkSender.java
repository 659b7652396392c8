package com.syrenor.libs.billing.unity;

import android.net.Uri;

import com.syrenor.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

/**
 * Hands the deep links the game's activity receives to Unity. Needs neither billing nor analytics,
 * so links that open the game arrive before either is initialized.
 */
public class DeepLinkSender {

    public static final String TARGET_CLASS = "ApolloDeepLinkBinding";

    public static void NotifyReceivedDeepLink(Uri uri) {
        Logger.log(DeepLinkSender.class, "NotifyReceivedDeepLink; uri=%s", uri);
        UnityPlayer.UnitySendMessage(TARGET_CLASS, "onDeepLinkReceived", uri.toString());
    }
}
