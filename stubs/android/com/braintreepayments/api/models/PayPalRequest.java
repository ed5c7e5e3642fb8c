// Stand-in for Braintree's PayPalRequest (com.braintreepayments.api), which is not served for this
// build (billing is not rebuilt).
package com.braintreepayments.api.models;

/**
 * A one-time PayPal payment: amount, currency and intent.
 */
public class PayPalRequest {

    private final String amount;
    private String currencyCode;
    private String intent;

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public PayPalRequest intent(String intent) {
        this.intent = intent;
        return this;
    }
}
