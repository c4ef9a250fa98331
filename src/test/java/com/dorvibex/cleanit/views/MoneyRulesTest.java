/*
 * Checks the money shown on OrderSummaryActivity and OrderDetailFromListActivity: the delivery-fee
 * threshold, each promo code's minimum, cap and type, and the totals recomputed after
 * UpdateOrderItemActivity changes counts. summary() rebuilds the SharedHelperObject order state
 * before building the summary screen, which shows the items placed in that singleton. totals()
 * cuts the flattened rows down to the lines from the fee through the total, so each expectation is
 * one string. update() clicks plus or minus on the update screen, then hands its result to the
 * detail screen and waits for the refreshed rows.
 */
package com.dorvibex.cleanit.views;

import static com.dorvibex.cleanit.views.OrderRowsTest.order;
import static com.dorvibex.cleanit.views.OrderRowsTest.row;
import static com.dorvibex.cleanit.views.OrderRowsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorvibex.cleanit.AppTestBase;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.OrderServiceStructure;
import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

/** Delivery fee, promo codes and the amounts recomputed when an order's items change. */
public class MoneyRulesTest extends AppTestBase {

    private static ParseObject service(String name) throws Exception {
        return ParseQuery.getQuery("Services").whereEqualTo("serviceName", name).getFirst();
    }

    private static ParseObject promo(String code) throws Exception {
        return ParseQuery.getQuery("PromoCode").whereEqualTo("promoCode", code).getFirst();
    }

    /** The summary screen for an order of shirts (2.50) and pants (4.00), as the booking screens leave it. */
    private static OrderSummaryActivity summary(int shirts, int pants) throws Exception {
        SharedHelperObject helper = SharedHelperObject.getInstance();
        // Cleanup runs first because the singleton outlives each call and test, and items are
        // added to its list below.
        helper.performOrderCleanUp();
        // A month promotion another screen may have loaded would discount orders of 40.00 and more.
        Field month = SharedHelperObject.class.getDeclaredField("launchMonthPromoObject");
        month.setAccessible(true);
        month.set(helper, null);
        helper.setSelectedPickUpDriver(ParseUser.getQuery().whereEqualTo("username", "driver1@cleanit.test").getFirst());
        helper.setSelectedPickUpDate(new Date());
        helper.setSelectedDropDate(new Date());
        for (ParseObject service : Arrays.asList(service("Shirt"), service("Pants"))) {
            OrderServiceStructure item = new OrderServiceStructure();
            item.setServiceName(service.getString("serviceName"));
            item.setServiceObject(service);
            // Each service gets its own count, chosen by name, and counts one piece per item.
            item.setCount(service.getString("serviceName").equals("Shirt") ? shirts : pants);
            item.setPieceCount(1);
            item.setPrice((float) service.getDouble("servicePrice"));
            helper.getOrderServiceList().add(item);
        }
        // Cleared so applied() sees only dialogs raised by this new screen.
        ShadowAlertDialog.reset();
        return Robolectric.buildActivity(OrderSummaryActivity.class).setup().get();
    }

    private static String totals(OrderSummaryActivity activity) {
        // (?s) lets "." cross newlines: the lazy prefix is dropped, the text from "Delivery Fee:"
        // to the end of the Total line is kept, and its newlines become ", ", e.g. "Delivery Fee:
        // | $5.00\nTotal: | $37.50" becomes "Delivery Fee: | $5.00, Total: | $37.50".
        return rows(activity.orderSummaryView).replaceAll("(?s).*?(Delivery Fee:.*Total: [^\n]*).*", "$1").replace("\n", ", ");
    }

    /** Applies a promo code and waits for the new totals or an alert. */
    private static String applied(OrderSummaryActivity activity, String code) throws Exception {
        activity.applyPromo(code);
        // A code either adds a Promotion line or raises an alert; waiting for either covers both
        // outcomes.
        waitFor(() -> totals(activity).contains("Promotion") || ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog() != null ? waitForDialog() : totals(activity);
    }

    @Test
    public void deliveryFeeOnlyUnder35() throws Exception {
        // 13 shirts make 32.50 plus the 5.00 fee; 14 shirts make exactly 35.00, which already pays
        // no fee; 8 shirts and 4 pants make 20.00 + 16.00 = 36.00.
        assertEquals("Delivery Fee: | $5.00, Total: | $37.50", totals(summary(13, 0)));
        assertEquals("Delivery Fee: | $0.00, Total: | $35.00", totals(summary(14, 0)));
        assertEquals("Delivery Fee: | $0.00, Total: | $36.00", totals(summary(8, 4)));
    }

    @Test
    public void promoCodesKeepTheirTypeMinimumAndMaximum() throws Exception {
        // SAVE5 needs 20.00 in items: 7 shirts (17.50) are refused, while 8 shirts (20.00) get
        // 5.00 off, with the fee still charged on 20.00: 20 + 5 - 5 = 20.00.
        assertEquals("Order total should be at least $20.00 to use the promo code", applied(summary(7, 0), "SAVE5"));
        assertEquals("Delivery Fee: | $5.00, Promotion Discount: | -$5.00, Total: | $20.00", applied(summary(8, 0), "SAVE5"));
        assertEquals("Order total should be at least $10.00 to use the promo code", applied(summary(3, 0), "PCT10"));
        // 2 shirts and 2 pants make 13.00, so 10% is 1.30 and the total is 13 + 5 - 1.30 = 16.70.
        // 84 shirts make 210.00, whose 10% of 21.00 is capped at 20.00, giving 190.00.
        assertEquals("Delivery Fee: | $5.00, Promotion Discount: | -$1.30, Total: | $16.70", applied(summary(2, 2), "PCT10"));
        assertEquals("Delivery Fee: | $0.00, Promotion Discount: | -$20.00, Total: | $190.00", applied(summary(84, 0), "PCT10"));
        // 2 shirts and 1 pants make 9.00; FREESHIRT takes off one shirt's 2.50, so the total is 9
        // + 5 - 2.50 = 11.50.
        assertEquals("Delivery Fee: | $5.00, Promotion Discount: | -$2.50, Total: | $11.50", applied(summary(2, 1), "FREESHIRT"));
        // startsWith, because the refusal message goes on after this sentence.
        assertTrue(applied(summary(16, 0), "LAUNCH20").startsWith("You have entered an invalid or expired promotion code."));
    }

    /** Changes the counts on Update Order Item of the order's detail screen; the detail's rows once it shows the given item text. */
    private static String update(OrderDetailFromListActivity detail, int shirts, int pants, String item) throws Exception {
        row(detail.orderSummaryView, "Update Order Item").findViewById(R.id.mListButton).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        UpdateOrderItemActivity update = Robolectric.buildActivity(UpdateOrderItemActivity.class, intent).setup().get();
        waitFor(() -> rows(update.orderListView).contains("Pants"));
        // The sign selects the plus or minus button, and the absolute value gives the number of
        // clicks.
        for (int i = 0; i < Math.abs(shirts); i++) {
            row(update.orderListView, "Shirt").findViewById(shirts > 0 ? R.id.plusButton : R.id.minusButton).performClick();
        }
        for (int i = 0; i < Math.abs(pants); i++) {
            row(update.orderListView, "Pants").findViewById(pants > 0 ? R.id.plusButton : R.id.minusButton).performClick();
        }
        row(update.orderListView, "Update Order").findViewById(R.id.mListButton).performClick();
        waitFor(update::isFinishing);
        // RESULT_OK is passed explicitly; only the data comes from the update screen.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, shadowOf(update).getResultIntent());
        // The detail screen reloads asynchronously; the given item text marks that the new rows
        // are in.
        waitFor(() -> rows(detail.orderSummaryView).contains(item));
        return rows(detail.orderSummaryView);
    }

    @Test
    public void updatedItemsRecomputeFeeAndPromoOnTheItems() throws Exception {
        signUpCustomer(false);
        SharedHelperObject.getInstance().setCurrentLocation(new LatLng(30.2650, -97.7440));
        ParseObject order = order("Appointments Scheduled", 24);
        order.put("pickupDriver", ParseUser.getQuery().whereEqualTo("username", "driver1@cleanit.test").getFirst());
        order.put("orderPromoObj", promo("PCT10"));
        // A discount under 1.00 as saved (a low percent code), shown as it is
        order.put("orderPromoValue", 0.75);
        // One saved item row: 10 shirts at 2.50, i.e. 25.00 in items.
        ParseObject shirts = new ParseObject("OrderItems");
        shirts.put("customer", ParseUser.getCurrentUser());
        shirts.put("orderSummary", order);
        shirts.put("name", "Shirt");
        shirts.put("count", 10);
        shirts.put("price", 2.5);
        shirts.put("type", "Listed");
        shirts.save();
        SharedHelperObject.getInstance().setOrderSummary(order);
        OrderDetailFromListActivity detail = Robolectric.buildActivity(OrderDetailFromListActivity.class).setup().get();
        waitFor(() -> rows(detail.orderSummaryView).contains("Qty:10"));
        // On load, the saved discount is shown as stored, not recomputed from the items.
        assertTrue(rows(detail.orderSummaryView), rows(detail.orderSummaryView).contains("Promotion Discount: | -$0.75\n"));

        // 13 shirts and 1 pants: 36.50, no fee, 10% off.
        String shown = update(detail, 3, 1, "Qty:13");
        assertTrue(shown, shown.contains("Shirt | $2.50 | Qty:13 | Price: $32.50") && shown.contains("Pants | $4.00 | Qty:1 | Price: $4.00"));
        assertTrue(shown, shown.contains("Delivery Fee: | $0.00\nPromotion Discount: | -$3.65\nTotal: | $32.85\n"));
        // 3 shirts: 7.50 with the 5.00 fee; the promo's minimum of 10.00 is on the items.
        shown = update(detail, -10, -1, "Qty:3");
        assertTrue(shown, shown.contains("Delivery Fee: | $5.00\nTotal: | $12.50\n"));
        // Re-read from the server to confirm the update stored the dropped discount and the new
        // item count, not just displayed them.
        order.fetch();
        assertEquals(0.0, order.getDouble("orderPromoValue"), 0.001);
        assertEquals(3, order.getInt("orderTotalCount"));
    }
}
