/*
 * Runs an order's payment through ConfirmOrderActivity against the in-process backend. A role 0
 * user submits an order, and two screens open that same order before PayPal is set to answer paid.
 * The first screen's pay press stores one payment and marks the order paid. The second screen then
 * gets the verify_failed toast and keeps its pay box.
 */
package com.braintreepayments.api;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.oblenix.oblenix.AppHarness;
import com.oblenix.oblenix.R;
import com.oblenix.oblenix.activity.for_paperwork.ConfirmOrderActivity;
import com.oblenix.oblenix.activity.for_paperwork.PaperworkTest;
import com.oblenix.oblenix.model.Paperwork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * The payment of an order when the billing stand-in is set to answer paid, which only a test may do: the
 * payment reaches create_a_transaction.php and the pay box hides; paying the order again is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PaperworkPaymentTest extends AppHarness {

    /**
     * answerPaid is static and outlives the test, so it is set back here to keep later tests in
     * the same process from paying.
     */
    @After
    public void answerUnpaidAgain() {
        PayPal.answerPaid = false;
    }

    @Test
    public void paymentReachesTheServerOnceAndThePayBoxHides() throws Exception {
        signIn(addUser("role", "0"));
        String reply = PaperworkTest.submitOrder(app, 1, 11).getJSONObject("data").toString();
        Paperwork paperwork = new Gson().fromJson(reply, Paperwork.class);
        Intent open = new Intent().putExtra("paperwork", paperwork);
        ConfirmOrderActivity order = launch(ConfirmOrderActivity.class, open);
        // Launched with the same intent before any payment, so this screen still offers to pay an
        // order that will already be paid.
        ConfirmOrderActivity stale = launch(ConfirmOrderActivity.class, open);
        PayPal.answerPaid = true;

        order.findViewById(R.id.payment_btn).performClick();
        // waitFor runs the main looper and the background tasks, for up to 10 s, until the pay box
        // hides.
        waitFor(() -> order.findViewById(R.id.payment_methods_container).getVisibility() == View.GONE);
        JsonObject payment = backend.store.payments.get(0);
        assertEquals(paperwork.getId(), payment.get("paperwork_application_id").getAsInt());
        assertEquals(5600.0, payment.get("total_amount").getAsDouble(), 0);
        assertEquals("PayPal", payment.get("payment_method").getAsString());
        assertEquals("paid", backend.store.paperwork.get(paperwork.getId()).get("status").getAsString());

        stale.findViewById(R.id.payment_btn).performClick();
        waitFor(() -> stale.getString(R.string.verify_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, stale.findViewById(R.id.payment_methods_container).getVisibility());
        // Still one payment, since the refused second press stored nothing.
        assertEquals(1, backend.store.payments.size());
    }
}
