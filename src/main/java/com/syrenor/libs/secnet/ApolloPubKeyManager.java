/*
 * Validates a server's TLS certificate chain in three stages: the auth type must be RSA, the
 * platform's default trust checks must pass unless self-signed certificates are allowed, and then
 * at least one certificate in the chain must carry a pinned public key. The pinned set is the
 * built-in default list plus any keys given to the constructor, all held as Base64. Keys are
 * compared as hex strings of the DER-encoded key bytes, read as an unsigned big integer. Client
 * chains are accepted without any check, and no accepted issuers are reported.
 */
package com.syrenor.libs.secnet;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApolloPubKeyManager implements X509TrustManager {

  private static String[] defaultTrustedPublicKeys = {
      "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwxIMrbHQAX1xUV6Aq72FazhAS6PeLRMxaemE9bOo/fwSLGDsH1ZNXm0YYWyJPWrLk/lstCdp7MzoJM78oLeoLxjZujbfSTZHYTyQGudu3CgKzVsKOGSSkxhqr0G9y3hyojoJenInnafUE/eHQOlKaC2ZnpWaQN81Q28r8AO0vomW1UkES79vLhXQFshm+gW2WGtaGT27Izip4oLSAJTVBSvF208StC7GYTTK5mT0ydlHVBCIKtSj7t53JgBQBInDeiKlglr7b7hUXK/FyYwMAKdSlg6pzMQWiR3nvUtLqmVvh3Har0W0ZtM0AOrq4wSq6SENixqUdqPqb+Wo3jWYLwIDAQAB"
  };
  /**
   * The list is a new copy of the default array, so adding keys in the constructor never changes
   * the static defaults.
   */
  private List<String> trustedPublicKeysBase64 = new ArrayList<>(Arrays.asList(defaultTrustedPublicKeys));
  private boolean allowSelfSignedCertificate;

  /**
   * The collection must not be null, because addAll throws on null. Duplicate keys are kept, which
   * does no harm because a single match is enough.
   */
  ApolloPubKeyManager(Collection<String> additionalKeysBase64, boolean allowSelfSignedCertificate) {
    trustedPublicKeysBase64.addAll(additionalKeysBase64);
    this.allowSelfSignedCertificate = allowSelfSignedCertificate;
  }

  /**
   * Each trusted key is decoded again on every call and turned into the same unsigned-hex form as
   * the caller's key, so leading zero bytes are dropped on both sides. For example, bytes 0x30
   * 0x82 become "3082". An empty list returns false.
   */
  private boolean isPinnedCertificate(String publicKeyHex) {
    for (String keyBase64 : trustedPublicKeysBase64) {
      byte[] keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
      BigInteger trustedKeyInteger = new BigInteger(1, keyBytes);
      String trustedKeyHex = trustedKeyInteger.toString(16);
      if (publicKeyHex.equalsIgnoreCase(trustedKeyHex)) return true;
    }
    return false;
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (chain == null) {
      throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
    }

    if (!(chain.length > 0)) {
      throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
    }
    // "RSA" matches in any case, and a suffix such as "ECDHE_RSA" also passes, but the suffix
    // check is case-sensitive. A null auth type or "ECDHE_ECDSA" is rejected.
    if (!(null != authType && (authType.equalsIgnoreCase("RSA") || authType.endsWith("_RSA")))) {
      throw new CertificateException("checkServerTrusted: AuthType is not RSA: " + authType);
    }

    // When self-signed certificates are allowed, issuer-chain validation is skipped, so only the
    // pin match and the validity dates decide.
    if (!allowSelfSignedCertificate) {
      // Perform customary SSL/TLS checks
      try {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // A null KeyStore makes the factory use the system's default trust store.
        tmf.init((KeyStore) null);

        for (TrustManager trustManager : tmf.getTrustManagers()) {
          ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
        }
      } catch (Exception e) {
        // Failures from the default managers are rewrapped, so callers always see a
        // CertificateException.
        throw new CertificateException(e);
      }
    }

    // The chain is trusted if any of its certificates carries a pinned public key
    boolean pinned = false;
    for (X509Certificate certificate : chain) {
      // Every certificate's dates are checked, even after a match, so an expired certificate
      // anywhere in the chain fails the handshake.
      certificate.checkValidity();
      // Hack ahead: BigInteger and toString(). We know a DER encoded Public Key begins
      // with 0x30 (ASN.1 SEQUENCE and CONSTRUCTED), so there is no leading 0x00 to drop.
      RSAPublicKey pubkey = (RSAPublicKey) certificate.getPublicKey();
      String publicKeyHex = new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);
      // Pin it!
      if (!pinned) {
        // After the first match, further lookups are skipped, but the loop continues so validity
        // is still checked on the rest.
        pinned = isPinnedCertificate(publicKeyHex);
      }
    }
    if (!pinned) {
      throw new CertificateException("checkServerTrusted: Server public key not trusted");
    }
  }

  /**
   * An empty array advertises no acceptable issuers.
   */
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }
}
