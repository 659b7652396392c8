package com.syrenor.libs.secnet.client;

/**
 * Receives the response of an asynchronous {@link HttpRequest}.
 */
public interface ResponseListener {
  void onResult(HttpResponse response);
}
