/*
 * Stand-in for Unity's UnityPlayer (the Unity engine is not served). It keeps the game's current
 * activity and logs each message sent to a Unity game object (tag "Unity",
 * "gameObject.method(message)"), where tests and the example read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
