// Stand-in for Braintree's InvalidArgumentException (com.braintreepayments.api), which is not
// served for this build (billing is not rebuilt).
package com.braintreepayments.api.exceptions;

/**
 * Thrown when BraintreeFragment gets no usable authorization.
 */
public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
