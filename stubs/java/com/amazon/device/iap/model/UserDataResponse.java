/*
 * Stand-in for the Amazon Appstore SDK's UserDataResponse (not served); this store sends none.
 */
package com.amazon.device.iap.model;

public class UserDataResponse {
}
