/*
 * Stand-in for the maker's fork of the Localytics analytics SDK (not served): the app stores whose
 * upload URL a LunaClient uses.
 */
package com.localytics.android;

public enum SupportedPlatforms {
    GOOGLE,
    AMAZON
}
