// Stand-in for Braintree's PayPal (com.braintreepayments.api), which is not served for this build
// (billing is not rebuilt), nor is PayPal: every request ends unpaid, in the cancel listeners.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

/**
 * Answers a one-time PayPal payment on the main looper, as the return from PayPal would; an
 * unpaid answer is told to the user, as PayPal's own page would.
 */
public class PayPal {

    static final int REQUEST_CODE = 1;

    /**
     * When true, requests end paid: a new nonce labelled "PayPal" goes to the nonce listeners.
     * Nothing in the app's build sets it; only a test may, from a class of its own in this
     * package.
     */
    static boolean answerPaid;

    public static void requestOneTimePayment(final BraintreeFragment fragment, PayPalRequest request) {
        final boolean paid = answerPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    Toast.makeText(fragment.activity, "PayPal: the payment was not made.", Toast.LENGTH_LONG).show();
                }
                for (Object listener : fragment.listeners) {
                    if (paid && listener instanceof PaymentMethodNonceCreatedListener) {
                        ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(
                                new PaymentMethodNonce(UUID.randomUUID().toString(), "PayPal"));
                    } else if (!paid && listener instanceof BraintreeCancelListener) {
                        ((BraintreeCancelListener) listener).onCancel(REQUEST_CODE);
                    }
                }
            }
        });
    }
}
