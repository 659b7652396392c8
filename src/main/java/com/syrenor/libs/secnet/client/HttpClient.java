/*
 * Runs an HttpRequest either on the calling thread or on a fixed thread pool. execute opens a
 * pinned connection or a plain one, applies headers and timeouts, and writes any body. It then
 * follows 301, 302 and 303 redirects itself by changing the request and recursing, and finally
 * reads the body through readStream. Failures are returned as an HttpResponse with status 0
 * instead of being thrown. When the server answered, the catch path fills in the real status and
 * error body. Async results reach the listener either on the pool thread or on the main looper.
 */
package com.syrenor.libs.secnet.client;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syrenor.libs.core.Logger;
import com.syrenor.libs.secnet.ApolloSecureUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class HttpClient {

  /**
   * The redirect count starts at 0. A redirect received once 20 redirects have been followed is
   * returned as the response itself.
   */
  static final int MAX_REDIRECTS = 20;

  private ExecutorService executorService;
  private Handler mainThreadHandler;

  /**
   * threads must be positive, or newFixedThreadPool throws. The Handler is bound to the main
   * looper whichever thread constructs the client.
   */
  public HttpClient(int threads) {
    this.executorService = Executors.newFixedThreadPool(threads);
    this.mainThreadHandler = new Handler(Looper.getMainLooper());
  }

  private HttpResponse execute(Context context, HttpRequest request, int redirectCount) {

    HttpURLConnection connection = null;

    // Includes the query parameters, which buildUrl appends on every call, including after a
    // redirect.
    String encodedLink = request.buildUrl();
    Logger.log(this, "Invoking: " + encodedLink);

    try {
      if (request.secureNetworkingEnabled) {
        // getSecureURLConnection returns null on crypto setup failures. The next line then throws,
        // and the catch turns that into a client-failure response.
        connection = (HttpURLConnection) ApolloSecureUrlConnection.getSecureURLConnection(context, encodedLink);
      } else {
        connection = (HttpURLConnection) ((new URL(encodedLink)).openConnection());
      }

      // An unsupported method name throws here and also ends as a client failure.
      connection.setRequestMethod(request.method.toString());
    } catch (Exception e) {
      Logger.warn(this, "Unable to open connection", e);
      return HttpResponse.forClientFailure(e);
    }

    if (request.headers != null) {
      for (Map.Entry<String, String> header : request.headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
    }

    connection.setDoInput(true);
    connection.setConnectTimeout(request.connectTimeout);
    connection.setReadTimeout(request.readTimeout);

    // If both forms are set, the raw bytes win and the string is ignored.
    if (request.body != null) {
      connection.setDoOutput(true);
      OutputStreamWriter writer = null;
      try {
        if (request.body.getRawBody() != null) {
          // send binary data
          OutputStream outputStream = connection.getOutputStream();
          outputStream.write(request.body.getRawBody());
          outputStream.flush();
          outputStream.close();
        } else {
          // send string data
          writer = new OutputStreamWriter(connection.getOutputStream(), request.encoding);
          // The string is encoded with the request's encoding, and an unknown charset name becomes
          // a client failure.
          writer.write(request.body.getStringBody());
          writer.flush();
        }
      } catch (Exception e) {
        Logger.warn(this, "Unable to output data", e);
        try {
          connection.disconnect();
        } catch (Exception disconExc) {
          // ignore
        }
        return HttpResponse.forClientFailure(e);
      } finally {
        try {
          if (writer != null) writer.close();
        } catch (Exception ioe) {
          // ignore, can't really do anything about this
        }
      }
    }

    try {
      // Redirects are handled by hand so the hop count is capped and a 303 can switch to GET.
      connection.setInstanceFollowRedirects(false);

      connection.connect();

      int responseCode = connection.getResponseCode();
      // Other redirect codes such as 307 and 308 are not followed and are returned as ordinary
      // responses.
      if (responseCode == HttpURLConnection.HTTP_SEE_OTHER
              || responseCode == HttpURLConnection.HTTP_MOVED_PERM
              || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
        String location = connection.getHeaderField("Location");

        // With no Location header, or once the limit is reached, control falls through and the 3xx
        // response is read and returned.
        if (!TextUtils.isEmpty(location) && redirectCount < MAX_REDIRECTS) {
          // The caller's request object is changed in place, so after the call it holds the final
          // URL and method.
          request.withUrl(getFinalUrl(request.url, location));
          if (responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
            // 303 See Other: the new location is fetched with GET and no body.
            request.withMethod(HttpMethod.GET);
            request.body = null;
          }
          return execute(context, request, redirectCount + 1);
        }
      }

      HttpResponse result = new HttpResponse();
      result.statusCode = connection.getResponseCode();
      result.statusMessage = connection.getResponseMessage();
      InputStream is;
      // Only an exact "gzip" Content-Encoding is decompressed, and any other encoding is read raw.
      if ("gzip".equals(connection.getContentEncoding())) {
        is = new GZIPInputStream(connection.getInputStream());
      } else {
        is = connection.getInputStream();
      }

      // For a status of 400 or above, HttpURLConnection.getInputStream throws, so error responses
      // are handled by the catch below.
      result.body = readStream(is);
      result.headers = connection.getHeaderFields();

      Logger.log(this, "Response: %d %s", result.getStatusCode(), result.getStatusMessage());

      return result;
    } catch (Exception e) {
      // Unexpected status code or connection failure
      HttpResponse result = HttpResponse.forClientFailure(e);
      result.headers = connection.getHeaderFields();

      // If we can get the status code and body, attempt to parse them
      try {
        // For example, a 404 ends with statusCode 404 but keeps the "Client failure: ..." message
        // from forClientFailure.
        result.statusCode = connection.getResponseCode();
      } catch (Exception e2) {
        // Ignore
      }

      try {
        if (connection.getErrorStream() != null) {
          result.body = readStream(connection.getErrorStream());
        }
      } catch (Exception e2) {
        // Ignore
      }

      Logger.warn(this, "Response error: " + result.getStatusCode() + " " + result.getStatusMessage(), e);

      return result;
    }
  }

  private String getFinalUrl(String oldUrl, String redirectedToUrl) {
    Uri redirectUri = Uri.parse(redirectedToUrl);
    Uri oldUri = Uri.parse(oldUrl);

    // An absolute Location is used as is; a relative one keeps the old scheme and authority.
    return redirectUri.isAbsolute() ? redirectedToUrl : oldUri.buildUpon()
        .encodedPath(redirectUri.getEncodedPath()).encodedQuery(redirectUri.getEncodedQuery()).build().toString();
  }

  /**
   * Copies the stream in 1024-byte chunks until read returns -1, and always closes the input
   * stream.
   */
  private HttpBody readStream(InputStream is) throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    try {

      byte[] buffer = new byte[1024];
      int length;
      while ((length = is.read(buffer, 0, buffer.length)) != -1) {
        result.write(buffer, 0, length);
      }

      result.flush();

    } finally {
      try {
        is.close();
        if (result != null) result.close();
      } catch (Exception ignore) {
        // ignore
      }
    }

    byte[] bytes = result.toByteArray();
    // The text form decodes the bytes with the platform default charset, not the request's
    // encoding.
    return new HttpBody(bytes, new String(bytes));
  }

  HttpResponse execute(Context context, HttpRequest request) {
    return execute(context, request, 0);
  }

  void executeAsync(final Context context, final HttpRequest request) {
    executeAsync(context, request, null);
  }

  void executeAsync(final Context context, final HttpRequest request, final ResponseListener listener) {
    executorService.submit(new Runnable() {
      @Override
      public void run() {
        // Runs on a pool thread, so the request must not be changed while it is in flight, because
        // redirects mutate it.
        final HttpResponse response = execute(context, request);

        if (listener == null) return;

        // With background handling, the listener runs on the pool thread. Otherwise the result is
        // posted to the main looper.
        if (request.handleResponseInBackground) {
          listener.onResult(response);
        } else {
          mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onResult(response);
            }
          });
        }
      }
    });
  }
}
