/*
 * Stand-in for the maker's fork of the Localytics analytics SDK (not served): its settings.
 */
package com.localytics.android;

public class Constants {

    /** Whether LunaClient logs what it does (tag "Luna"). */
    public static boolean IS_LOGGABLE = false;
}
