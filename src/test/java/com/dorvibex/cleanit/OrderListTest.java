/*
 * Checks that the home cart button lists only open orders and that Order History lists all orders.
 * It also checks that tapping a row opens that order's detail. The file also holds static helpers
 * that OrderDetailTest imports. saveOrder writes an order, its item, option and appointments
 * straight to the server. texts, rowText and button read the rows of a ListView through collect, a
 * walk over the visible views that finds texts and buttons.
 */
package com.dorvibex.cleanit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.dorvibex.cleanit.views.HomeActivity;
import com.dorvibex.cleanit.views.OrderDetailFromListActivity;
import com.dorvibex.cleanit.views.OrderListActivity;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Home's cart button lists the open orders, the menu's Order History all of them; a row opens the order. */
public class OrderListTest extends AppTestBase {

    @Test
    public void cartListsOpenOrdersHistoryListsAllAndRowOpensOrder() throws Exception {
        signUpCustomer(true);
        // Two Shirts give 5.00 of items and a 5.00 fee, so the row shows $10.00.
        ParseObject open = saveOrder(inDays(4), 19, inDays(7), 20, "Appointments Scheduled", 2, null);
        // The provider app marks a custom item priced this way
        open.put("customItem", true);
        open.put("pricingComplete", true);
        open.save();
        // This order is cancelled and gets no appointments; the cart's single expected row shows
        // it is left out.
        saveOrder(inDays(2), 9, inDays(4), 10, "Order Cancelled", 2, null);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.mCartButton).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class, next).setup().get();
        ListView rows = list.findViewById(R.id.mOrderListView);
        waitFor(() -> rows.getAdapter().getCount() > 0);
        SimpleDateFormat day = new SimpleDateFormat("EEEE, dd MMM");
        // Hours 19 and 20 show as one-hour slots, 7:00 PM - 8:00 PM and 8:00 PM - 9:00 PM.
        assertEquals("Appointments Scheduled- Item(s) Priced\nCount: 2\nPickup:   " + day.format(inDays(4))
                + "   7:00 PM - 8:00 PM\nDelivery:  " + day.format(inDays(7)) + "   8:00 PM - 9:00 PM\n$10.00\n",
                texts(rows));

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals(OrderDetailFromListActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Besides starting the detail screen, the tap stores the tapped order in
        // SharedHelperObject, where the detail screen reads it.
        assertEquals(open.getObjectId(), SharedHelperObject.getInstance().getOrderSummary().getObjectId());

        home.findViewById(R.id.mMenuOrderHistory).performClick();
        // History loads into the home screen itself, so its list view may not exist yet; a count
        // of 2 includes the cancelled order.
        waitFor(() -> home.findViewById(R.id.mOrderListView) != null
                && ((ListView) home.findViewById(R.id.mOrderListView)).getAdapter().getCount() == 2);
        String history = texts(home.findViewById(R.id.mOrderListView));
        assertTrue(history, history.startsWith("Appointments Scheduled- Item(s) Priced\n"));
        assertTrue(history, history.contains("Order Cancelled\nCount: 2\nPickup:   " + day.format(inDays(2)) + "   9:00 AM - 10:00 AM"));
    }

    /** Now plus some days, keeping the time of day as the schedule screen does. */
    static Date inDays(int days) {
        Calendar calendar = Calendar.getInstance();
        // Only the day moves, so the result keeps the current hour and minute.
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * Saves an order of the current user as OrderSummaryActivity.doAddOrder and the methods after it
     * write it: Normal, driver1, home 100 Congress Ave both ways, Shirts at 2.50, Hangers, a note, and
     * a percent promo code if one is named.
     */
    static ParseObject saveOrder(Date pickupDate, int pickupHour, Date deliveryDate, int deliveryHour, String status,
            int shirts, String percentPromo) throws ParseException {
        // For example, 4 Shirts give 10.0 of items. The fee is 5 while items stay under 35, which
        // holds up to 13 Shirts (32.5); at 14 Shirts (35.0) it drops to 0.
        float items = 2.5f * shirts;
        float fee = items < 35 ? 5 : 0;
        float promoValue = 0;
        ParseUser user = ParseUser.getCurrentUser();
        // Every saved order uses the driver with this username for both pickup and delivery.
        ParseUser driver = ParseUser.getQuery().whereEqualTo("username", "driver1@cleanit.test").getFirst();
        ParseObject order = new ParseObject("OrderSummary");
        order.put("user", user);
        order.put("orderType", "Normal");
        for (String way : new String[]{"pickup", "delivery"}) {
            order.put(way + "Address", "100 Congress Ave");
            order.put(way + "City", "Austin");
            order.put(way + "State", "TX");
            order.put(way + "Zip", "78701");
            order.put(way + "Driver", driver);
        }
        order.put("pickupTime", pickupHour);
        order.put("pickupDate", pickupDate);
        order.put("deliveryTime", deliveryHour);
        order.put("deliveryDate", deliveryDate);
        if (percentPromo != null) {
            ParseObject promo = ParseQuery.getQuery("PromoCode").whereEqualTo("promoCode", percentPromo).getFirst();
            // The promo's value is a percent of the items; a value of 10 on 10.0 of items gives
            // 1.0.
            promoValue = items * (float) promo.getDouble("promoValue") / 100.0f;
            order.put("orderPromoObj", promo);
        }
        order.put("providerCount", shirts);
        order.put("orderTotalCount", shirts);
        // The amount is items plus fee minus promo, for example 10 + 5 - 1 = 14 for four Shirts
        // with PCT10.
        order.put("orderAmount", items + fee - promoValue);
        order.put("orderDeliveryFee", fee);
        order.put("orderPromoValue", promoValue);
        order.put("orderNotes", "Leave at the door");
        order.put("status", status);
        order.put("cleanerCode", driver.getInt("cleanerCode"));
        order.put("customItem", false);
        order.put("paymentType", "Unpaid");
        // The order is saved before its children, so the item, option and appointments refer to a
        // stored order.
        order.save();

        ParseObject item = new ParseObject("OrderItems");
        item.put("customer", user);
        item.put("orderSummary", order);
        item.put("name", "Shirt");
        item.put("count", shirts);
        item.put("price", 2.5f);
        item.put("type", "Listed");
        ParseObject option = new ParseObject("OrderOptions");
        option.put("customer", user);
        option.put("orderSummary", order);
        option.put("name", "Hangers");
        option.put("value", "Yes");
        // Copied into an ArrayList because Arrays.asList is fixed-size, and the add calls below
        // would throw.
        List<ParseObject> objects = new ArrayList<>(Arrays.asList(item, option));
        if (!"Order Cancelled".equals(status)) {
            // Cancelling an order deletes its appointments
            objects.add(appointment(order, driver, pickupDate, pickupHour, "PickUp"));
            objects.add(appointment(order, driver, deliveryDate, deliveryHour, "Delivery"));
        }
        // The children, and the appointments when the order is not cancelled, are saved together
        // in one call.
        ParseObject.saveAll(objects);
        return order;
    }

    /**
     * Every appointment is placed at the same Austin point and typed Normal, whatever the order's
     * own type.
     */
    private static ParseObject appointment(ParseObject order, ParseUser driver, Date date, int hour, String type) {
        ParseObject appointment = new ParseObject("Appointments");
        appointment.put("driver", driver);
        appointment.put("customer", ParseUser.getCurrentUser());
        appointment.put("orderSummary", order);
        appointment.put("location", new ParseGeoPoint(30.2650, -97.7440));
        appointment.put("appointmentDate", date);
        appointment.put("appointmentTime", hour);
        appointment.put("appointmentType", type);
        appointment.put("orderType", "Normal");
        return appointment;
    }

    /** The texts of every row the list's adapter makes, one line each. */
    static String texts(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new view for every row, including rows
            // that would be off screen.
            collect(adapter.getView(i, null, list), out, null);
        }
        return out.toString();
    }

    /** The texts of one view, one line each. */
    static String rowText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out, null);
        return out.toString();
    }

    /** The first visible button of the list's rows whose text starts with the given text. */
    static Button button(ListView list, String text) {
        // Rows are tried in order, and the found[0] check keeps the first match within a row, so
        // the earliest matching button wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Button[] found = new Button[1];
            collect(list.getAdapter().getView(i, null, list), new StringBuilder(), view -> {
                if (found[0] == null && view instanceof Button && ((Button) view).getText().toString().startsWith(text)) {
                    found[0] = (Button) view;
                }
            });
            if (found[0] != null) {
                return found[0];
            }
        }
        // Fails with the list's texts, so a missing or differently labelled button shows what was
        // on screen instead.
        throw new AssertionError("no button " + text + " in\n" + texts(list));
    }

    private static void collect(View view, StringBuilder out, java.util.function.Consumer<View> visit) {
        // Views that are INVISIBLE or GONE are skipped with their whole subtree, so hidden texts
        // and buttons are never read or matched.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The visitor sees each view before its children, which gives a depth-first walk in layout
        // order.
        if (visit != null) {
            visit.accept(view);
        }
        // Button is a TextView, so button labels are collected too; empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, visit);
            }
        }
    }
}
