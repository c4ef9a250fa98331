/*
 * Robolectric tests of PaymentActivity on its two entry points: opened after checkout with the
 * "showConfirmScreen" extra, and opened from OrderDetailFromListActivity's "Pay for Order" row.
 * The order reaches the payment screen through the SharedHelperObject singleton, and each test
 * reads the outcome back from the server with ParseQuery. CardPayment.processor is a static hook
 * that decides whether a charge succeeds. Each test swaps it and restores it in a finally block,
 * so the processor that declines, seen in the first click, is back in place for every later test.
 */
package com.dorvibex.cleanit;

import static com.dorvibex.cleanit.OrderListTest.button;
import static com.dorvibex.cleanit.OrderListTest.inDays;
import static com.dorvibex.cleanit.OrderListTest.saveOrder;
import static com.dorvibex.cleanit.OrderListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.dorvibex.cleanit.views.ConfirmationActivity;
import com.dorvibex.cleanit.views.OrderDetailFromListActivity;
import com.dorvibex.cleanit.views.PaymentActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cardpayment.CardPayment;

/**
 * The payment screen shows the amount due; unpaid leaves the order unpaid, paid stores the amount and
 * goes on to the confirmation from checkout, or back to the order from its detail.
 */
public class PaymentTest extends AppTestBase {

    @Test
    public void payShowsAmountAndStoresOnlyAPaidAmount() throws Exception {
        // The order as OrderSummaryActivity's checkout writes it and hands it on.
        ParseObject order = new ParseObject("OrderSummary");
        order.put("user", signUpCustomer(true));
        order.put("orderAmount", 26.6f);  // a float, as checkout computes it
        order.put("orderDeliveryFee", 5.0);
        order.put("status", "Appointments Scheduled");
        order.put("paymentType", "Unpaid");
        order.save();
        // The intent below carries only a flag, so the shown amount comes from this singleton,
        // which must hold the order before the activity is built.
        SharedHelperObject.getInstance().setOrderSummary(order);

        Intent intent = new Intent().putExtra("showConfirmScreen", true);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        assertEquals("$26.60", ((TextView) payment.findViewById(R.id.mAmountText)).getText().toString());

        // The first click still uses the declining processor.
        payment.findViewById(R.id.mPayButton).performClick();
        assertEquals("The payment was not completed. Your order remains unpaid.", waitForDialog());
        ParseObject stored = ParseQuery.getQuery("OrderSummary").get(order.getObjectId());
        assertEquals("Unpaid", stored.getString("paymentType"));
        // A declined charge writes no paidAmount at all.
        assertFalse(stored.has("paidAmount"));

        // Kept so the finally block can put the original processor back even if waiting fails.
        CardPayment.Processor unpaid = CardPayment.processor;
        CardPayment.processor = amount -> amount == 26.6f;
        try {
            // Clears the dialog recorded by the declined attempt before paying again.
            ShadowAlertDialog.reset();
            payment.findViewById(R.id.mPayButton).performClick();
            waitFor(() -> shadowOf(payment).peekNextStartedActivity() != null);
        } finally {
            CardPayment.processor = unpaid;
        }
        assertEquals(ConfirmationActivity.class.getName(),
                shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
        stored = ParseQuery.getQuery("OrderSummary").get(order.getObjectId());
        // A delta of 0 demands that paidAmount equal the stored orderAmount exactly.
        assertEquals(stored.getDouble("orderAmount"), stored.getDouble("paidAmount"), 0);
    }

    @Test
    public void paidFromTheOrderDetailReturnsToTheOrder() throws Exception {
        signUpCustomer(true);
        ParseObject order = saveOrder(inDays(4), 19, inDays(7), 20, "Appointments Scheduled", 4, "PCT10");
        // Re-read from the server so the detail screen works on the stored object rather than the
        // local one saveOrder returned.
        SharedHelperObject.getInstance().setOrderSummary(ParseQuery.getQuery("OrderSummary").get(order.getObjectId()));
        ActivityController<OrderDetailFromListActivity> controller = Robolectric.buildActivity(OrderDetailFromListActivity.class).setup();
        OrderDetailFromListActivity detail = controller.get();
        ListView rows = detail.findViewById(R.id.mOrderList);
        // "Hangers" appearing shows that the detail rows have loaded, so the Pay row can be found.
        waitFor(() -> texts(rows).contains("Hangers"));
        button(rows, "Pay for Order").performClick();
        controller.pause();
        Intent pay = shadowOf(detail).getNextStartedActivity();
        // Built from the intent the detail screen recorded, so it carries whatever extras that
        // screen set.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();

        CardPayment.Processor unpaid = CardPayment.processor;
        CardPayment.processor = amount -> true;
        try {
            payment.findViewById(R.id.mPayButton).performClick();
            // On this path a successful payment finishes the screen instead of starting another.
            waitFor(payment::isFinishing);
        } finally {
            CardPayment.processor = unpaid;
        }
        // Hands the payment screen's result code and data back to the detail screen, as the
        // framework would on return.
        shadowOf(detail).receiveResult(pay, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        controller.resume();
        assertFalse(detail.isFinishing());
        // The message argument prints the current rows if the Pay row is still there.
        assertFalse(texts(rows), texts(rows).contains("Pay for Order"));
        assertEquals(14.0, ParseQuery.getQuery("OrderSummary").get(order.getObjectId()).getDouble("paidAmount"), 0);
    }
}
