// Stand-in for Braintree's PaymentMethodNonceCreatedListener (com.braintreepayments.api), which is
// not served for this build (billing is not rebuilt).
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Hears a paid request: the nonce the app's server settles.
 */
public interface PaymentMethodNonceCreatedListener {
    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
