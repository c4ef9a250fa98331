/*
 * Checks what the order screens show for orders saved by the signed-up customer. The first test
 * compares the open-orders list with the history list, and the second compares the buttons the
 * detail screen offers for each status, payment and pricing state. The rows helper renders every
 * adapter row into a line of its visible texts. The order helper builds the saved fixtures, so
 * each test signs up a customer before building orders, because order stores
 * ParseUser.getCurrentUser().
 */
package com.dorvibex.cleanit.views;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvibex.cleanit.AppTestBase;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rows of the order lists and the buttons the order detail offers. */
public class OrderRowsTest extends AppTestBase {

    /** Every row of a list as the adapter draws it: its visible texts joined by " | ", one line a row. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so no recycled
            // row's texts leak in. substring(3) drops the leading " | " that texts puts before the
            // first text; a row with no visible text would make substring throw.
            out.append(texts(list.getAdapter().getView(i, null, list), new StringBuilder()).substring(3)).append('\n');
        }
        return out.toString();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Buttons are TextViews too, so their labels count. The visibility check applies only to
        // this view, so a visible child inside a hidden group is still collected.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        // The instanceof test in the condition ends the loop at once for leaf views. Children are
        // visited depth-first after their parent, which fixes the order of texts in a row.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The row the adapter draws for the first item whose texts contain the given text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // This is a substring match, so the first row containing the text anywhere wins.
            if (texts(row, new StringBuilder()).toString().contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + rows(list));
    }

    /** An order of the current user picked up on the given day of Dec 2029, delivered two days later. */
    static ParseObject order(String status, int day) {
        Calendar cal = Calendar.getInstance();
        // Clearing first zeroes seconds and milliseconds, so the saved dates hold exactly the hour
        // and minute set below.
        cal.clear();
        cal.set(2029, Calendar.DECEMBER, day, 10, 30);
        ParseObject order = new ParseObject("OrderSummary");
        order.put("user", ParseUser.getCurrentUser());
        order.put("status", status);
        order.put("orderType", "Normal");
        order.put("pickupDate", cal.getTime());
        // pickupTime is the hour slot shown in the row and is separate from the date's own time.
        // With 9, the row shows "9:00 AM - 10:00 AM".
        order.put("pickupTime", 9);
        // Moves the calendar two days on, so a pickup on day 24 gives a delivery on day 26, as the
        // expected rows show.
        cal.add(Calendar.DATE, 2);
        order.put("deliveryDate", cal.getTime());
        order.put("deliveryTime", 15);
        order.put("orderAmount", 12.5);
        order.put("orderTotalCount", 3);
        return order;
    }

    @Test
    public void listRowsShowPricedSuffixAndSlotLabels() throws Exception {
        signUpCustomer(false);
        ParseObject priced = order("Appointments Scheduled", 24);
        priced.put("customItem", true);
        priced.put("pricingComplete", true);
        priced.put("pickupTime", 7);
        priced.put("deliveryTime", 20);
        ParseObject unpriced = order("Order Picked Up", 23);
        unpriced.put("customItem", true);
        unpriced.put("pricingComplete", false);
        ParseObject completed = order("Order Completed", 22);
        completed.put("customItem", false);
        completed.put("pricingComplete", true);
        // Four orders are saved, but the open list is expected to show only the scheduled and
        // picked-up ones, while history shows all four, latest pickup day first.
        ParseObject.saveAll(Arrays.asList(priced, unpriced, completed, order("Order Cancelled", 21)));

        // The "- Item(s) Priced" suffix appears only for the order with both customItem and
        // pricingComplete set. Slot hours become one-hour windows: 7 gives "7:00 AM - 8:00 AM" and
        // 20 gives "8:00 PM - 9:00 PM".
        String open = "Appointments Scheduled- Item(s) Priced | Count: 3 | Pickup:   Monday, 24 Dec   7:00 AM - 8:00 AM"
                + " | Delivery:  Wednesday, 26 Dec   8:00 PM - 9:00 PM | $12.50\n"
                + "Order Picked Up | Count: 3 | Pickup:   Sunday, 23 Dec   9:00 AM - 10:00 AM"
                + " | Delivery:  Tuesday, 25 Dec   3:00 PM - 4:00 PM | $12.50\n";
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // The adapter fills only after the orders query answers, so the test waits before reading
        // the rows.
        waitFor(() -> list.adapter.getCount() > 0);
        assertEquals(open, rows(list.orderListView));

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OrderHistoryFragment history = new OrderHistoryFragment();
        // commitNow attaches the fragment synchronously, so its adapter exists before the wait
        // starts.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commitNow();
        waitFor(() -> history.adapter.getCount() > 0);
        assertEquals(open
                + "Order Completed | Count: 3 | Pickup:   Saturday, 22 Dec   9:00 AM - 10:00 AM"
                + " | Delivery:  Monday, 24 Dec   3:00 PM - 4:00 PM | $12.50\n"
                + "Order Cancelled | Count: 3 | Pickup:   Friday, 21 Dec   9:00 AM - 10:00 AM"
                + " | Delivery:  Sunday, 23 Dec   3:00 PM - 4:00 PM | $12.50\n", rows(history.orderListView));
    }

    @Test
    public void detailOffersButtonsByStatusPaymentAndPricing() throws Exception {
        signUpCustomer(false);
        SharedHelperObject.getInstance().setCurrentLocation(new LatLng(30.2650, -97.7440));
        ParseObject paid = order("Appointments Scheduled", 24);
        paid.put("paidAmount", 20.0);
        ParseObject priced = order("Appointments Scheduled", 24);
        priced.put("pricingComplete", true);
        ParseObject paidCompleted = order("Order Completed", 24);
        paidCompleted.put("paidAmount", 12.5);
        List<ParseObject> orders = Arrays.asList(order("Appointments Scheduled", 24), paid, priced,
                order("Order Picked Up", 24), paidCompleted, order("Order Cancelled", 24));
        ParseObject.saveAll(orders);

        List<String> offered = new ArrayList<String>();
        for (ParseObject order : orders) {
            // The detail activity gets its order from the shared helper singleton, so the order
            // must be set before each build.
            SharedHelperObject.getInstance().setOrderSummary(order);
            ListView list = Robolectric.buildActivity(OrderDetailFromListActivity.class).setup().get().orderSummaryView;
            List<String> buttons = new ArrayList<String>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows without an R.id.mListButton view contribute no button.
                View button = list.getAdapter().getView(i, null, list).findViewById(R.id.mListButton);
                if (button != null) {
                    buttons.add(((Button) button).getText().toString());
                }
            }
            offered.add(order.getString("status") + ": " + String.join(", ", buttons));
        }
        // Expected outcomes by case. A paidAmount of 20 against 12.5 due drops Pay for Order and
        // Update Order Item. pricingComplete alone drops only Update Order Item. Picked up loses
        // Cancel Order and Update Order Item. A paid completed order gets nothing. A cancelled
        // unpaid order keeps only Pay for Order.
        assertEquals(Arrays.asList(
                "Appointments Scheduled: Pay for Order, Update Locations, Reschedule Appointment, Update Order Item, Cancel Order",
                "Appointments Scheduled: Update Locations, Reschedule Appointment, Cancel Order",
                "Appointments Scheduled: Pay for Order, Update Locations, Reschedule Appointment, Cancel Order",
                "Order Picked Up: Pay for Order, Update Locations, Reschedule Appointment",
                "Order Completed: ",
                "Order Cancelled: Pay for Order"), offered);
    }
}
