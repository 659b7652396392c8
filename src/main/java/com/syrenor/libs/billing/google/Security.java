package com.syrenor.libs.billing.google;

import android.util.Base64;

import com.syrenor.libs.core.Logger;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA signature checks of receipt server answers.
 */
class Security {

    /**
     * Decodes a base64 X.509 RSA public key; throws IllegalArgumentException when it is not one.
     */
    static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * True only when the base64 SHA1withRSA signature covers data under the key; false on any bad
     * input.
     */
    static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.warn(Security.class, "Signature verification failed: %s", e);
            return false;
        }
    }
}
