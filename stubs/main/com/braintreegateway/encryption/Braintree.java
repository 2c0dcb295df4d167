/*
 * Stand-in for the outside client encryption library, which no registry serves: it encrypts a
 * value with the RSA public key it was made with, through javax.crypto.
 */
package com.braintreegateway.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public final class Braintree {
    private final String publicKey;

    /**
     * @param key
     *            - Base64 of an X.509 RSA public key
     */
    public Braintree(final String key) {
        this.publicKey = key;
    }

    /**
     * Encrypts the value with the key.
     * 
     * @return Base64 of the encrypted value
     */
    public String encrypt(final String value) {
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
