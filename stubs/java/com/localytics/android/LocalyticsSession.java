/*
 * Stand-in for the maker's fork of the Localytics analytics SDK (not served): the upload URLs,
 * kept in non-final static fields that ApolloAnalyticsUtil rewrites by reflection.
 */
package com.localytics.android;

public class LocalyticsSession {

    public static class UploadHandler {
        public static String ANALYTICS_GOOGLE_URL = "https://luna-google.example/upload";
        public static String ANALYTICS_AMAZON_URL = "https://luna-amazon.example/upload";
        public static String ANALYTICS_URL_HTTP = "http://luna.example/upload";

        static String urlFor(SupportedPlatforms platform) {
            return platform == SupportedPlatforms.AMAZON ? ANALYTICS_AMAZON_URL : ANALYTICS_GOOGLE_URL;
        }
    }
}
