package com.dorvibex.cleanit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.dorvibex.cleanit.views.ConfirmationActivity;
import com.dorvibex.cleanit.views.PaymentActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import cardpayment.CardPayment;

/** J13: the payment screen shows the amount due; unpaid leaves the order unpaid, paid stores the amount. */
public class PaymentTest extends AppTestBase {

    @Test
    public void payShowsAmountAndStoresOnlyAPaidAmount() throws Exception {
        // The order as OrderSummaryActivity's checkout writes it and hands it on.
        ParseObject order = new ParseObject("OrderSummary");
        order.put("user", signUpCustomer(true));
        order.put("orderAmount", 23.5);
        order.put("orderDeliveryFee", 5.0);
        order.put("status", "Appointments Scheduled");
        order.put("paymentType", "Unpaid");
        order.save();
        SharedHelperObject.getInstance().setOrderSummary(order);

        Intent intent = new Intent().putExtra("showConfirmScreen", true);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        assertEquals("$23.50", ((TextView) payment.findViewById(R.id.mAmountText)).getText().toString());

        payment.findViewById(R.id.mPayButton).performClick();
        assertEquals("The payment was not completed. Your order remains unpaid.", waitForDialog());
        ParseObject stored = ParseQuery.getQuery("OrderSummary").get(order.getObjectId());
        assertEquals("Unpaid", stored.getString("paymentType"));
        assertFalse(stored.has("paidAmount"));

        CardPayment.Processor unpaid = CardPayment.processor;
        CardPayment.processor = amount -> amount == 23.5;
        try {
            ShadowAlertDialog.reset();
            payment.findViewById(R.id.mPayButton).performClick();
            waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        } finally {
            CardPayment.processor = unpaid;
        }
        assertEquals(ConfirmationActivity.class.getName(),
                shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
        stored = ParseQuery.getQuery("OrderSummary").get(order.getObjectId());
        assertEquals(23.5, stored.getDouble("paidAmount"), 0.001);
    }
}
