// Stand-in for Braintree's BraintreeCancelListener (com.braintreepayments.api), which is not
// served for this build (billing is not rebuilt).
package com.braintreepayments.api.interfaces;

/**
 * Hears a payment request that ended unpaid.
 */
public interface BraintreeCancelListener {
    void onCancel(int requestCode);
}
