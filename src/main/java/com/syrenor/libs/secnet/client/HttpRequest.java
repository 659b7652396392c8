package com.syrenor.libs.secnet.client;

import static com.syrenor.libs.secnet.client.HttpMethod.DELETE;
import static com.syrenor.libs.secnet.client.HttpMethod.GET;
import static com.syrenor.libs.secnet.client.HttpMethod.HEAD;
import static com.syrenor.libs.secnet.client.HttpMethod.OPTIONS;
import static com.syrenor.libs.secnet.client.HttpMethod.POST;
import static com.syrenor.libs.secnet.client.HttpMethod.PUT;
import static com.syrenor.libs.secnet.client.HttpMethod.TRACE;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {

  private static final String CHARSET = "UTF-8";
  private static final HttpClient defaultHttpClient = new HttpClient(4);
  private HttpClient customHttpClient = defaultHttpClient;

  Context context;

  int connectTimeout;
  String encoding;
  boolean handleResponseInBackground;
  Map<String, String> headers;
  HttpBody body;
  HttpMethod method;
  Map<String, String> queryParams;
  int readTimeout;
  String url;
  boolean secureNetworkingEnabled;

  HttpRequest(Context context) {
    super();
    this.context = context.getApplicationContext();

    withMethod(GET);
    withConnectTimeout(30 * 1000);
    withReadTimeout(30 * 1000);
    withSecureNetworking(true);
    withHandleResponseInBackground(false);
    withEncoding(CHARSET);
  }

  public static HttpRequest create(Context context) {
    return new HttpRequest(context);
  }

  public String buildUrl() {
    String url = this.url;
    if (queryParams != null && !queryParams.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      boolean firstParam = true;
      for (Map.Entry<String, String> param : queryParams.entrySet()) {
        sb.append(firstParam ? '?' : '&');
        sb.append(param.getKey()).append('=').append(param.getValue());
        firstParam = false;
      }
      url += sb.toString();
    }

    return url;
  }

  public HttpResponse delete() {
    return withMethod(DELETE).execute();
  }

  public void deleteAsync(ResponseListener listener) {
    withMethod(DELETE).executeAsync(listener);
  }

  HttpResponse execute() {
    return customHttpClient.execute(context, this);
  }

  void executeAsync(ResponseListener listener) {
    customHttpClient.executeAsync(context, this, listener);
  }

  public HttpResponse get() {
    return withMethod(GET).execute();
  }

  public void getAsync(ResponseListener listener) {
    withMethod(GET).executeAsync(listener);
  }

  public HttpResponse head() {
    return withMethod(HEAD).execute();
  }

  public void headAsync(ResponseListener listener) {
    withMethod(HEAD).executeAsync(listener);
  }

  public HttpResponse options() {
    return withMethod(OPTIONS).execute();
  }

  public void optionsAsync(ResponseListener listener) {
    withMethod(OPTIONS).executeAsync(listener);
  }

  public HttpResponse post() {
    return withMethod(POST).execute();
  }

  public void postAsync(ResponseListener listener) {
    withMethod(POST).executeAsync(listener);
  }

  public HttpResponse put() {
    return withMethod(PUT).execute();
  }

  public void putAsync(ResponseListener listener) {
    withMethod(PUT).executeAsync(listener);
  }

  public HttpResponse trace() {
    return withMethod(TRACE).execute();
  }

  public void traceAsync(ResponseListener listener) {
    withMethod(TRACE).executeAsync(listener);
  }

  /**
   * Uses Basic authentication with the specified username and password. The header value is not URL-encoded.
   *
   * @param username Username for Basic authentication header
   * @param password Password for Basic authentication header
   */
  public HttpRequest withBasicAuth(String username, String password) {
    String value = username.concat(":").concat(password);
    value = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
    value = "Basic ".concat(value);

    return withHeader("Authorization", value, false);
  }

  /**
   * Sets the contents of the HTTP body
   */
  public HttpRequest withBody(String contents) {
    this.body = new HttpBody(contents);
    return this;
  }

  /**
   * Sets the JSON contents of the HTTP body
   */
  public HttpRequest withBody(JSONObject json) {
    this.body = new HttpBody(json.toString());
    return this;
  }

  /**
   * Sets the binary contents of the HTTP body
   */
  public HttpRequest withBody(byte[] contents) {
    this.body = new HttpBody(contents);
    return this;
  }

  /**
   * The timeout in milliseconds to use when initially connecting to a host
   *
   * @param connectTimeout timeout in milliseconds
   */
  public HttpRequest withConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
    return this;
  }

  /**
   * Sets the HTTP header Content-Type.
   *
   * @param contentType The value of the HTTP Content-Type header
   */
  public HttpRequest withContentType(String contentType) {
    return withHeader("Content-Type", contentType, false);
  }

  /**
   * Specifies how to encode strings as bytes. Defaults to UTF-8.
   */
  public HttpRequest withEncoding(String encoding) {
    this.encoding = encoding;
    return this;
  }

  /**
   * Specifies whether to automatically handle the response on a background thread. Applies only to asynchronous requests.
   */
  public HttpRequest withHandleResponseInBackground(boolean handleResponseInBackground) {
    this.handleResponseInBackground = handleResponseInBackground;
    return this;
  }

  /**
   * Stores an HTTP header to send with the HTTP request. By default the value will be URL-encoded.
   *
   * @param name  Name of the HTTP header
   * @param value Value of the HTTP header
   */
  public HttpRequest withHeader(String name, Object value) {
    return withHeader(name, value, true);
  }

  /**
   * Stores an HTTP header to send with the HTTP request.
   *
   * @param name        Name of the HTTP header
   * @param value       Value of the HTTP header
   * @param urlEncodeIt Whether the value should be URL encoded right now.
   */
  public HttpRequest withHeader(String name, Object value, boolean urlEncodeIt) {
    if (headers == null) {
      headers = new HashMap<String, String>();
    }
    try {
      String serializedValue = String.valueOf(value);

      if (urlEncodeIt) serializedValue = URLEncoder.encode(serializedValue, CHARSET);

      headers.put(name, serializedValue);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException("Invalid header: " + name + "=" + value, e);
    }
    return this;
  }

  /**
   * Stores HTTP headers to send with the HTTP request. The values will be URL-encoded.
   *
   * @param headers Map containing the HTTP header names and values
   */
  public HttpRequest withHeaders(Map<String, Object> headers) {
    for (java.util.Map.Entry<String, Object> header : headers.entrySet()) {
      withHeader(header.getKey(), header.getValue());
    }
    return this;
  }

  /**
   * Stores HTTP headers to send with the HTTP request.
   *
   * @param headers     Map containing the HTTP header names and values
   * @param urlEncodeIt Whether the values should be URL encoded right now.
   */
  public HttpRequest withHeaders(Map<String, Object> headers, boolean urlEncodeIt) {
    for (java.util.Map.Entry<String, Object> header : headers.entrySet()) {
      withHeader(header.getKey(), header.getValue(), urlEncodeIt);
    }
    return this;
  }

  /**
   * Specifies a custom HTTP client for this request.
   * @param client HTTP client that will execute this request
   */
  public HttpRequest withHttpClient(HttpClient client) {
    customHttpClient = client;
    return this;
  }

  HttpRequest withMethod(HttpMethod method) {
    this.method = method;
    return this;
  }

  /**
   * Stores a query param to send with the HTTP request. The value will be URL-encoded.
   *
   * @param name  Query param name
   * @param value Query param value
   */
  public HttpRequest withQueryParam(String name, Object value) {
    if (queryParams == null) {
      queryParams = new HashMap<String, String>();
    }
    try {
      String serializedValue = String.valueOf(value);
      queryParams.put(name, URLEncoder.encode(serializedValue, CHARSET));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalArgumentException("Invalid query param: " + name + "=" + value, e);
    }
    return this;
  }

  /**
   * The timeout in milliseconds to use when reading a response from a host
   *
   * @param readTimeout timeout in milliseconds
   */
  public HttpRequest withReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
    return this;
  }

  /**
   * Enables or disables Apollo secure networking, which is enabled by default
   *
   * @param secureNetworking enable apollo secure networking
   */
  public HttpRequest withSecureNetworking(boolean secureNetworking) {
    this.secureNetworkingEnabled = secureNetworking;
    return this;
  }

  public HttpRequest withUrl(String url) {
    this.url = url;
    return this;
  }

}
