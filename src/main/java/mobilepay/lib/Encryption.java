package mobilepay.lib;

import com.braintreegateway.encryption.Braintree;

/**
 * Encryption of the card fields with the public key of the dialog description.
 */
final class Encryption {
    private final String publicKey;

    Encryption(final String key) {
        this.publicKey = key;
    }

    Braintree getBraintree() {
        return new Braintree(publicKey);
    }
}
