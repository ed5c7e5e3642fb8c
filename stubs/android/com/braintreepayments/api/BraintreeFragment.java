// Stand-in for Braintree's BraintreeFragment (com.braintreepayments.api), which is not served for
// this build (billing is not rebuilt): it holds the authorization and the listeners that PayPal
// answers. It is not a real Fragment; the app only passes it on.
package com.braintreepayments.api;

import android.app.Activity;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;

/**
 * A payment session for one activity.
 */
public class BraintreeFragment {

    final List<Object> listeners = new ArrayList<>();
    final Activity activity;

    private BraintreeFragment(Activity activity) {
        this.activity = activity;
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization)
            throws InvalidArgumentException {
        if (TextUtils.isEmpty(authorization)) {
            throw new InvalidArgumentException("No client token or tokenization key");
        }
        return new BraintreeFragment(activity);
    }

    /**
     * Adds a listener; it hears whichever of the listener interfaces it implements.
     */
    public void addListener(Object listener) {
        listeners.add(listener);
    }
}
