/*
 * Stand-in for play-services-gcm's GoogleCloudMessaging (not served on Maven Central): only the
 * token scope that InstanceID.getToken is asked for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** Scope of a GCM sender token. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
