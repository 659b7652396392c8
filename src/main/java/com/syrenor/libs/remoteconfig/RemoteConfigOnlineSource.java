/*
 * Fetches the remote config payload over HTTP on a background thread and hands the body back, as a
 * String, on the main thread. retrieve wraps the caller's listener in one that posts each callback
 * through a main-looper Handler, then starts a Downloader. The Downloader builds the URL with
 * RemoteConfigUrl and opens a plain connection in debug mode, or one from
 * ApolloSecureUrlConnection otherwise. It reads the whole body and reports either success or the
 * first exception. The listener field is the state shared between retrieve and the thread.
 */
package com.syrenor.libs.remoteconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.syrenor.libs.core.Logger;
import com.syrenor.libs.secnet.ApolloSecureUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class RemoteConfigOnlineSource implements RemoteConfigSource {

    private Context                  context;
    private Listener                 listener;
    private Map<String, String>      additionalUrlParams;
    private Handler                  mainHandler;
    private boolean                  debug;

    RemoteConfigOnlineSource(Context context, Map<String, String> additionalUrlParams, boolean debug) {
        this.context = context;
        this.additionalUrlParams = additionalUrlParams;
        // Bound to the main looper, so callbacks arrive on the UI thread whichever thread runs the
        // download.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.debug = debug;
    }

    private byte[] downloadFile(HttpURLConnection con) throws IOException {
        // The header must be set before getContentLength, which connects and sends the request.
        // After that, request properties can no longer be changed.
        con.setRequestProperty("Authorization", RemoteConfigUrl.getAuthProperty(debug));

        // getContentLength gives -1 when the server sends no length and 0 for an empty body. Both
        // cases fall back to 8192, which only sets the starting capacity, because the stream grows
        // as needed.
        int len = con.getContentLength();
        if (len <= 0) {
            len = 8192;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
        OutputStream outputStream = new BufferedOutputStream(baos);
        try {
            int read;
            byte[] buffer = new byte[1024];
            InputStream in = new BufferedInputStream(con.getInputStream());
            // read returns -1 at the end of the stream. A 0-byte read just loops again.
            while ((read = in.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } finally {
            // Disconnects whether reading succeeds or throws, and any exception still propagates
            // to Downloader.run.
            con.disconnect();
        }
        // Reached only after the flush above, so every byte held in the BufferedOutputStream has
        // reached baos.
        return baos.toByteArray();
    }

    @Override
    public void retrieve(final Listener givenListener) {
        listener = new Listener() {

            @Override
            public void onError(final Exception e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        givenListener.onError(e);
                    }
                });
            }

            @Override
            public void onSuccess(final String payload) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        givenListener.onSuccess(payload);
                    }
                });
            }
        };

        new Downloader().start();
    }

    private class Downloader extends Thread {
        // Taken when the thread is made, so a later retrieve does not redirect this result.
        private final Listener listener = RemoteConfigOnlineSource.this.listener;

        @Override
        public void run() {
            Logger.log(this, "Downloading remote config from server");

            try {
                String url = RemoteConfigUrl.get(context, additionalUrlParams, debug);
                Logger.log(this, "Using URL: %s", url);

                URLConnection urlConnection;
                if (debug) {
                    urlConnection = new URL(url).openConnection();
                } else {
                    urlConnection = ApolloSecureUrlConnection.getSecureURLConnection(context, url);
                }
                // Allows 10 s to connect and 30 s of silence while reading. A timeout throws, and
                // the exception is reported through onError.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(30000);

                // Both kinds of connection are cast to HttpURLConnection. Any other kind would
                // throw ClassCastException, which is caught below and passed to onError.
                byte[] data = downloadFile((HttpURLConnection) urlConnection);

                ((HttpURLConnection) urlConnection).getResponseCode();

                Logger.log(this, "Payload downloaded successfully");

                listener.onSuccess(new String(data));

            } catch (final Exception e) {
                Logger.warn(this, "Problems while fetching payload", e);
                // Every exception, including one from building the URL, goes to the listener once,
                // and nothing is retried.
                listener.onError(e);
            }
        }
    }
}
