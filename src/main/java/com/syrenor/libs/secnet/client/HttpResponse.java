/*
 * Carries the outcome of an HttpClient call: status, message, headers and body. A statusCode of 0
 * with a "Client failure" message marks a request that got no usable response, though HttpClient
 * may later overwrite the code with the server's status. The getters expose the body as text,
 * bytes or JSON, and the headers as read-only.
 */
package com.syrenor.libs.secnet.client;

import android.text.TextUtils;

import com.syrenor.libs.core.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
  HttpBody body;
  Map<String, List<String>> headers;

  int statusCode;
  String statusMessage;

  public static HttpResponse forClientFailure(Throwable e) {
    HttpResponse response = new HttpResponse();
    // 0 is never a real HTTP status, so callers can test for it.
    response.statusCode = 0;
    response.statusMessage = "Client failure: " + e.getMessage();

    return response;
  }

  public String getBody() {
    return body == null ? null : body.getStringBody();
  }

  public JSONObject getBodyAsJson() {
    String body = getBody();

    // A missing body, an empty body and invalid JSON all return null, so null does not tell these
    // cases apart.
    if (TextUtils.isEmpty(body)) return null;

    try {
      return new JSONObject(body);
    } catch (JSONException e) {
      Logger.warn(this, "Couldn't parse body", e);
      return null;
    }
  }

  public Map<String, List<String>> getHeaders() {
    // Returns an unmodifiable view, or an empty map when no headers were captured.
    return headers == null ? Collections.<String, List<String>>emptyMap() : Collections.unmodifiableMap(headers);
  }

  public byte[] getRawBody() {
    return body == null ? null : body.getRawBody();
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  @Override
  public String toString() {
    return "HttpResponse[code=" + statusCode + ", message='" + statusMessage + "']";
  }
}
