/*
 * Opens URL connections: an http URL gets an ordinary connection, and an https URL gets a socket
 * factory whose trust manager is a new ApolloPubKeyManager. That manager receives the shared
 * custom key list and the self-signed flag. If the app has a raw resource named "client", it is
 * loaded as a PKCS12 keystore to supply client-certificate key managers. Keys must be registered
 * before a connection is created, because each manager copies the list as it is at that moment.
 * The listed crypto exceptions are printed and turn into a null result.
 */
package com.syrenor.libs.secnet;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ApolloSecureUrlConnection {

  /**
   * Process-wide and growing only: keys added by any caller apply to every later https connection,
   * and duplicates are kept.
   */
  private static List<String> customTrustedPublicKeysBase64 = new ArrayList<>();

  public static void addTrustedPublicKeysBase64(String[] base64PubKeys) {
    customTrustedPublicKeysBase64.addAll(Arrays.asList(base64PubKeys));
  }

  //region https connection methods

  public static URLConnection getSecureURLConnection(Context context, String url)
      throws IOException {
    return getSecureURLConnection(context, new URL(url), false);
  }

  public static URLConnection getSecureURLConnection(Context context, String url, boolean allowSelfSignedCertificate)
      throws IOException {
    return getSecureURLConnection(context, new URL(url), allowSelfSignedCertificate);
  }

  public static URLConnection getSecureURLConnection(Context context, URL url)
      throws IOException {
    return getSecureURLConnection(context, url, false);
  }

  public static URLConnection getSecureURLConnection(Context context, URL url, boolean allowSelfSignedCertificate)
      throws IOException {
    // An http URL, compared in any case, returns an unconfigured connection, so no pinning or
    // client certificate applies.
    if (url.getProtocol().equalsIgnoreCase("http")) {
      return url.openConnection();
    }

    // Any other scheme, such as "ftp", is rejected.
    if (!url.getProtocol().equalsIgnoreCase("https")) {
      throw new MalformedURLException("You must provide a https URL");
    }

    try {

      KeyManager[] keyManagers = null;

      Resources resources = context.getResources();
      // getIdentifier returns 0 when no such resource exists. In that case keyManagers stays null
      // and the SSLContext falls back to its default key managers.
      int clientCertId = resources.getIdentifier("client", "raw", context.getPackageName());
      if (clientCertId != 0) {
        InputStream keyStoreInput = resources.openRawResource(clientCertId);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(keyStoreInput, "KEYSTORE_PASSWORD".toCharArray());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
        keyManagers = kmf.getKeyManagers();
      }

      // Each call builds a fresh trust manager, which copies the current custom keys into its own
      // list.
      TrustManager[] trustManagers = {new ApolloPubKeyManager(customTrustedPublicKeysBase64, allowSelfSignedCertificate)};

      SSLContext sslContext = SSLContext.getInstance("TLS");
      // A null SecureRandom lets the context choose its default source.
      sslContext.init(keyManagers, trustManagers, null);

      HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
      httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());

      return httpsURLConnection;

    } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | CertificateException | UnrecoverableKeyException e) {
      // Only the listed exceptions are swallowed, so callers must handle a null return.
      // IOExceptions, such as from loading the keystore, still propagate.
      e.printStackTrace();
    }
    return null;
  }
}
