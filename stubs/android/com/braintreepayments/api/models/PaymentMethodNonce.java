// Stand-in for Braintree's PaymentMethodNonce (com.braintreepayments.api), which is not served for
// this build (billing is not rebuilt).
package com.braintreepayments.api.models;

/**
 * The one-use reference to a payment that the app's server settles, and its kind ("PayPal").
 */
public class PaymentMethodNonce {

    private final String nonce;
    private final String typeLabel;

    public PaymentMethodNonce(String nonce, String typeLabel) {
        this.nonce = nonce;
        this.typeLabel = typeLabel;
    }

    public String getNonce() {
        return nonce;
    }

    public String getTypeLabel() {
        return typeLabel;
    }
}
