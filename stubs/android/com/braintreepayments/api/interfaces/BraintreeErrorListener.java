// Stand-in for Braintree's BraintreeErrorListener (com.braintreepayments.api), which is not served
// for this build (billing is not rebuilt). The stand-in reports no errors.
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener {
    void onError(Exception error);
}
