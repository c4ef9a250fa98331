/*
 * Robolectric tests that walk a booking from the item list through options, summary, checkout and
 * confirmation, checking the screens and what is saved in Parse. Before each test, selectSchedule
 * signs up a new customer and fills the SharedHelperObject singleton with the pickup and delivery
 * choices the booking screens read. Screens are chained by hand: a row's button is tapped, the
 * intent it started is taken from the shadow, and that activity is built with it. Results go back
 * up the chain through returnResult. The two driver accounts and the promotion codes are read from
 * the backend and never created here.
 */
package com.dorvibex.cleanit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.dorvibex.cleanit.views.ConfirmationActivity;
import com.dorvibex.cleanit.views.NewServiceActivity;
import com.dorvibex.cleanit.views.OrderDetailActivity;
import com.dorvibex.cleanit.views.OrderOptionsActivity;
import com.dorvibex.cleanit.views.OrderSummaryActivity;
import com.dorvibex.cleanit.views.PaymentActivity;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * The booking screens from OrderDetailActivity on, with the month promotion, started
 * from the selections SchedulePickupActivity.showOrderDetail leaves in SharedHelperObject.
 */
public class BookingTest extends AppTestBase {

    /**
     * The account signed up for the current test; saved orders are found by their "user" field
     * equal to it.
     */
    private ParseUser customer;

    /** Pickup and delivery at the home, Normal, driver1 picks up at 10 on a future Monday, driver2 delivers at 14 on Wednesday. */
    @Before
    public void selectSchedule() throws Exception {
        // A new account per test means the "user" queries below find only this test's order, so
        // getFirst gets the right one.
        customer = signUpCustomer(true);
        SharedHelperObject s = SharedHelperObject.getInstance();
        // The singleton outlives a single test, so choices left by an earlier test are cleared
        // before new ones are set.
        s.performOrderCleanUp();
        s.setSelectedAddress("100 Congress Ave");
        s.setSelectedCity("Austin");
        s.setSelectedState("TX");
        s.setSelectedZip("78701");
        s.setSelectedGeoPoint(new ParseGeoPoint(30.2650, -97.7440));
        s.setDeliveryAddress("100 Congress Ave");
        s.setDeliveryCity("Austin");
        s.setDeliveryState("TX");
        s.setDeliveryZip("78701");
        s.setDeliveryGeoPoint(new ParseGeoPoint(30.2650, -97.7440));
        // Service type 0 is the one the summary shows and saves as "Normal".
        s.setSelectedServiceType(0);
        // getFirst runs the query synchronously and throws if no such user exists, so this account
        // must already be on the server.
        s.setSelectedPickUpDriver(ParseUser.getQuery().whereEqualTo("username", "driver1@cleanit.test").getFirst());
        s.setSelectedDropOffDriver(ParseUser.getQuery().whereEqualTo("username", "driver2@cleanit.test").getFirst());
        Calendar day = Calendar.getInstance();
        // A Monday some weeks ahead, so that bookings of many runs spread over the drivers' slots.
        day.add(Calendar.WEEK_OF_YEAR, 3 + new Random().nextInt(40));
        // Moves to the Monday of that week, which can be a few days before the computed day; the
        // time of day stays the current one.
        day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        s.setSelectedPickUpDate(day.getTime());
        s.setSelectedPickUpTime("10:00 AM - 11:00 AM");
        // The hour the app uses; it is saved as "PickUp 10" and the calendar event starts at
        // 10:00.
        s.setSelectedPickUpActualTime(10);
        // The calendar test expects delivery on a Wednesday, so for this Monday the helper gives
        // the date two days later.
        s.setSelectedDropDate(GeneralHelper.getNextDateForNormalDropOff(day.getTime()));
        s.setSelectedDropOffTime("2:00 PM - 3:00 PM");
        s.setSelectedDropOffAcutalTime(14);
    }

    @Test
    public void itemsByGenderOtherItemsAndContinue() throws Exception {
        OrderDetailActivity detail = orderDetail();
        // The first gender tab lists "Suit 2pc" but not "Dress"; "Dress" shows only on the other
        // tab.
        assertTrue(rows(detail).contains("Suit 2pc"));
        assertFalse(rows(detail).contains("Dress"));
        // Continue with no item counted is refused with a dialog, and no next screen starts.
        click(row(detail, "Continue"), R.id.mListButton);
        assertEquals("No service selected.", waitForDialog());

        plus(detail, "Shirt", 3);
        // Three taps of + and one of − leave a count of 2.
        click(row(detail, "Shirt"), R.id.minusButton);
        ((RadioGroup) detail.findViewById(R.id.mGenderRadioGroup)).getChildAt(1).performClick();
        // The other tab hides "Shirt".
        assertFalse(rows(detail).contains("Shirt"));
        plus(detail, "Dress", 1);
        ((RadioGroup) detail.findViewById(R.id.mGenderRadioGroup)).getChildAt(0).performClick();
        // Switching back shows the count of 2 kept while the other tab was shown.
        assertTrue(shownTexts(row(detail, "Shirt")).contains("TextView: 2\n"));

        NewServiceActivity other = next(detail, NewServiceActivity.class, "Add Other Items");
        other.findViewById(R.id.mSubmitButton).performClick();
        // An empty name is refused before the screen finishes.
        assertEquals("Name is empty.", waitForDialog());
        ((EditText) other.findViewById(R.id.mNameEdit)).setText("Rug");
        other.findViewById(R.id.mSubmitButton).performClick();
        // Handing the result back makes the item list show "Rug", so + can be tapped on it.
        returnResult(other, detail);
        plus(detail, "Rug", 1);

        next(detail, OrderOptionsActivity.class, "Continue");
        // The item added on NewServiceActivity is marked "entered", while the listed items are
        // not.
        assertEquals("[Shirt 2, Dress 1, Rug 1 entered]", order());
    }

    @Test
    public void optionsWithDefaultsAndNotesReachSummary() throws Exception {
        OrderDetailActivity detail = orderDetail();
        plus(detail, "Pants", 1);
        OrderOptionsActivity options = options(detail);
        // Hangers starts checked and the other options unchecked; checks reads each option row but
        // the last, the notes row.
        assertEquals("Fold false|Hangers true|Light Starch false|", checks(options));
        click(row(options, "Light Starch"), R.id.checkBox);
        click(row(options, "Hangers"), R.id.checkBox);
        ((EditText) row(options, "Notes")).setText("Leave at the door");

        // The summary lists only checked options, Light Starch as "Yes", followed by the notes.
        String rows = rows(summary(options));
        assertTrue(rows, rows.contains("Order Options\nTextView: Light Starch\nTextView: Yes\nTextView: Leave at the door\n"));
        // Hangers, unchecked above, is left out of the summary.
        assertFalse(rows.contains("Hangers"));

        // Opened again (back from the summary, then Continue), the options keep the choices made.
        OrderOptionsActivity again = options(detail);
        // The options screen rebuilt from the shared state shows Light Starch checked and Hangers
        // not.
        assertEquals("Fold false|Hangers false|Light Starch true|", checks(again));
    }

    @Test
    public void summaryTotalsPromoCodesAndCheckoutToPayment() throws Exception {
        OrderDetailActivity detail = orderDetail();
        plus(detail, "Shirt", 2);
        plus(detail, "Pants", 1);
        plus(detail, "Suit 2pc", 1);
        OrderSummaryActivity summary = summary(options(detail));
        String rows = rows(summary);
        // Service type 0 shows as "Normal", and the pickup date starts with Monday.
        assertTrue(rows, rows.contains("Normal\nTextView: Pickup:\nTextView: Monday, "));
        // Unit price times count: 2 × $2.50 = $5.00.
        assertTrue(rows, rows.contains("TextView: Shirt\nTextView: $2.50\nTextView: Qty:2\nTextView: Price: $5.00\n"));
        // Items $21.00 (shirts $5.00, suit $12.00, so pants $4.00) plus the $5.00 fee give $26.00.
        assertTrue(rows, rows.contains("Delivery Fee:\nTextView: $5.00\nTextView: Total:\nTextView: $26.00\n"));

        promo(summary, "NOSUCHCODE");
        // An unknown code and LAUNCH20 get the same invalid-or-expired reply.
        assertTrue(waitForDialog().contains("invalid or expired promotion code"));
        promo(summary, "LAUNCH20");
        assertTrue(waitForDialog().contains("invalid or expired promotion code"));
        promo(summary, "MONTH10");
        // MONTH10 needs $40.00, more than this $26.00 order.
        assertEquals("Order total should be at least $40.00 to use the promo code", waitForDialog());
        // $Off, %Off and item codes, each on the same order: items 21.00, fee 5.00.
        String[][] codes = {{"SAVE5", "$21.00"}, {"PCT10", "$23.90"}, {"FREESHIRT", "$23.50"}};
        for (String[] code : codes) {
            // A fresh summary for each code, built from the shared selections, so one code's
            // discount is not counted on top of another's.
            summary = Robolectric.buildActivity(OrderSummaryActivity.class).setup().get();
            promo(summary, code[0]);
            // The lambda needs a variable that is not reassigned, hence this copy.
            OrderSummaryActivity shown = summary;
            // The code is checked in the background, so the loop waits until the discount row
            // appears.
            waitFor(() -> rows(shown).contains("Promotion Discount:"));
            assertTrue(rows(summary).contains("Total:\nTextView: " + code[1] + "\n"));
        }

        click(row(summary, "Checkout"), R.id.mListButton);
        OrderSummaryActivity checkedOut = summary;
        // Checkout saves first and opens the payment screen only later, so the test waits for the
        // started intent.
        waitFor(() -> shadowOf(checkedOut).peekNextStartedActivity() != null);
        Intent payment = shadowOf(summary).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(payment.getBooleanExtra("showConfirmScreen", false));

        ParseObject order = ParseQuery.getQuery("OrderSummary").whereEqualTo("user", customer).getFirst();
        // The last code applied, FREESHIRT, is what is saved: amount 23.50 and promo value 2.50.
        assertEquals(23.5, order.getDouble("orderAmount"), 0.001);
        assertEquals(2.5, order.getDouble("orderPromoValue"), 0.001);
        // orderTotalCount 4 is 2 shirts + 1 pants + 1 suit; customItem is false because no item
        // was added by name.
        assertEquals("Appointments Scheduled|Unpaid|Normal|5|4|false|100 Congress Ave|78701",
                order.getString("status") + "|" + order.getString("paymentType") + "|" + order.getString("orderType")
                + "|" + order.getInt("providerCount") + "|" + order.getInt("orderTotalCount") + "|" + order.getBoolean("customItem")
                + "|" + order.getString("deliveryAddress") + "|" + order.getString("pickupZip"));
        assertEquals(SharedHelperObject.getInstance().getSelectedDropOffDriver().getObjectId(),
                order.getParseObject("deliveryDriver").getObjectId());
        // After checkout the shared object holds the saved order.
        assertEquals(SharedHelperObject.getInstance().getOrderSummary().getObjectId(), order.getObjectId());
        // saved sorts by the first field, so "Delivery" comes before "PickUp"; the hours are the
        // ones selectSchedule set.
        assertEquals("Delivery 14,PickUp 10,", saved("Appointments", order, "appointmentType", "appointmentTime"));
        assertEquals("Pants 1,Shirt 2,Suit 2pc 1,", saved("OrderItems", order, "name", "count"));
        // Only Hangers, the default, is saved, since no option was changed.
        assertEquals("Hangers Yes,", saved("OrderOptions", order, "name", "value"));

        click(row(summary, "Edit Order"), R.id.mListButton);
        // Edit and Cancel each set an "action" in the result intent for the screen that opened the
        // summary.
        assertEquals("edit", shadowOf(summary).getResultIntent().getStringExtra("action"));
        click(row(summary, "Cancel Order"), R.id.mListButton);
        assertEquals("cancel", shadowOf(summary).getResultIntent().getStringExtra("action"));
    }

    @Test
    public void monthPromotionBelowMinimumNoneElsePercentCappedAtMax() throws Exception {
        OrderDetailActivity detail = orderDetail();
        // The month promotion loads in the background after the item list opens.
        waitFor(() -> SharedHelperObject.getInstance().getLaunchMonthPromoObject() != null);
        assertEquals("MONTH10", SharedHelperObject.getInstance().getLaunchMonthPromoObject().getString("promoCode"));
        // Suits of 12.00: 3 make 36.00 (below the 40.00 minimum), 4 make 48.00 (10 %), 9 make 108.00 (10.80, capped at 10.00).
        int[] suits = {3, 1, 5};
        // 36.00 has no discount; 48.00 × 10 % = 4.80, giving 43.20; 108.00 × 10 % = 10.80, capped
        // at 10.00, giving 98.00. In each case the total is the items less any discount.
        String[] totals = {"Delivery Fee:\nTextView: $0.00\nTextView: Total:\nTextView: $36.00\n",
                "Promotion Discount:\nTextView: -$4.80\nTextView: Total:\nTextView: $43.20\n",
                "Promotion Discount:\nTextView: -$10.00\nTextView: Total:\nTextView: $98.00\n"};
        for (int i = 0; i < suits.length; i++) {
            plus(detail, "Suit 2pc", suits[i]);
            // Each pass opens options and summary again, so the summary shows the current counts.
            String rows = rows(summary(options(detail)));
            assertTrue(rows, rows.contains(totals[i]));
            assertEquals(i > 0, rows.contains("Promotion Discount:"));
        }
    }

    @Test
    public void confirmationAddsCalendarEventsAndHomeClosesBookingScreens() throws Exception {
        // A whole booking: two listed items and one needing pricing, an option, notes and a promo code.
        OrderDetailActivity detail = orderDetail();
        plus(detail, "Shirt", 3);
        ((RadioGroup) detail.findViewById(R.id.mGenderRadioGroup)).getChildAt(1).performClick();
        plus(detail, "Blouse", 1);
        NewServiceActivity other = next(detail, NewServiceActivity.class, "Add Other Items");
        ((EditText) other.findViewById(R.id.mNameEdit)).setText("Wedding Gown");
        other.findViewById(R.id.mSubmitButton).performClick();
        returnResult(other, detail);
        plus(detail, "Wedding Gown", 1);
        OrderOptionsActivity options = options(detail);
        click(row(options, "Fold"), R.id.checkBox);
        ((EditText) row(options, "Notes")).setText("Gown has beads");
        OrderSummaryActivity summary = summary(options);
        // An item added by name is listed for pricing with its count and no price.
        assertTrue(rows(summary).contains("Items Requiring Pricing\nTextView: Wedding Gown\nTextView: Qty:1\n"));
        promo(summary, "SAVE5");
        // SAVE5 has its own minimum of $20.00, above this order's priced items.
        assertEquals("Order total should be at least $20.00 to use the promo code", waitForDialog());
        promo(summary, "FREESHIRT");
        waitFor(() -> rows(summary).contains("Promotion Discount:"));
        click(row(summary, "Checkout"), R.id.mListButton);
        waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        // The intent was already started by Checkout, so no row is tapped.
        ConfirmationActivity confirmation = next(summary, ConfirmationActivity.class, null);

        ParseObject order = ParseQuery.getQuery("OrderSummary").whereEqualTo("user", customer).getFirst();
        // The added gown makes customItem true; 13.5 is the amount after the FREESHIRT discount.
        assertEquals("true|Gown has beads|13.5", order.getBoolean("customItem") + "|" + order.getString("orderNotes")
                + "|" + order.getDouble("orderAmount"));
        assertEquals("FREESHIRT", order.getParseObject("orderPromoObj").fetch().getString("promoCode"));
        // Items from the list are saved as "Listed" and the one added by name as "Custom".
        assertEquals("Blouse Listed,Shirt Listed,Wedding Gown Custom,", saved("OrderItems", order, "name", "type"));
        // Fold checked here plus Hangers, checked by default.
        assertEquals("Fold Yes,Hangers Yes,", saved("OrderOptions", order, "name", "value"));
        assertEquals("Delivery 14,PickUp 10,", saved("Appointments", order, "appointmentType", "appointmentTime"));

        confirmation.findViewById(R.id.mAddToCalendarButton).performClick();
        assertEquals("Appointment Saved Successfully.", waitForDialog());
        List<ShadowContentResolver.InsertStatement> events = shadowOf(confirmation.getContentResolver()).getInsertStatements();
        // Two inserts: the pickup event first, then the delivery event.
        assertEquals(2, events.size());
        for (int i = 0; i < 2; i++) {
            ContentValues event = events.get(i).getContentValues();
            assertEquals(Events.CONTENT_URI, events.get(i).getUri());
            assertEquals(i == 0 ? "Cleanit Pickup Appointment" : "Cleanit Delivery Appointment", event.getAsString(Events.TITLE));
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(event.getAsLong(Events.DTSTART));
            // Monday at 10:00 sharp, Wednesday at 14:00 sharp.
            assertEquals(i == 0 ? "2 10 0" : "4 14 0", start.get(Calendar.DAY_OF_WEEK) + " " + start.get(Calendar.HOUR_OF_DAY) + " "
                    + (start.get(Calendar.MINUTE) * 60000 + start.get(Calendar.SECOND) * 1000 + start.get(Calendar.MILLISECOND)));
            // Each event lasts one hour, 3 600 000 ms.
            assertEquals(3600000L, event.getAsLong(Events.DTEND) - event.getAsLong(Events.DTSTART));
        }

        // Home: each booking screen closes with action "cancel" back to the scheduling screen.
        confirmation.findViewById(R.id.mHomeButton).performClick();
        // Each screen finishes with "cancel" as it gets the result of the one above, so the
        // results are passed down one by one until the item list finishes too.
        returnResult(confirmation, summary);
        returnResult(summary, options);
        returnResult(options, detail);
        assertTrue(detail.isFinishing());
        assertEquals("cancel", shadowOf(detail).getResultIntent().getStringExtra("action"));
    }

    // ---- helpers ----

    private static OrderDetailActivity orderDetail() throws Exception {
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        // Items come from Parse in the background, so the test waits until "Shirt" is listed.
        waitFor(() -> rows(detail).contains("Shirt"));
        return detail;
    }

    /** Taps + on the row of the named item. */
    private static void plus(Activity detail, String name, int times) {
        for (int i = 0; i < times; i++) {
            click(row(detail, name), R.id.plusButton);
        }
    }

    private static void promo(OrderSummaryActivity summary, String code) throws Exception {
        // Cleared so getLatestAlertDialog returns the code entry dialog opened by the next tap.
        ShadowAlertDialog.reset();
        click(row(summary, "Add Promo Code"), R.id.mListButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        // Cleared again so waitForDialog later sees only the reply dialog, not the entry dialog
        // still showing.
        ShadowAlertDialog.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tap's callbacks queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static OrderOptionsActivity options(OrderDetailActivity detail) throws Exception {
        OrderOptionsActivity options = next(detail, OrderOptionsActivity.class, "Continue");
        // Options load in the background; "Hangers" shows they have arrived.
        waitFor(() -> rows(options).contains("Hangers"));
        return options;
    }

    private static OrderSummaryActivity summary(OrderOptionsActivity options) {
        // Continue here is a view of the screen itself, not a list row.
        options.findViewById(R.id.mContinueButton).performClick();
        return next(options, OrderSummaryActivity.class, null);
    }

    /** Taps the list's button row (if named) and starts the screen it opened. */
    private static <T extends Activity> T next(Activity from, Class<T> screen, String button) {
        if (button != null) {
            click(row(from, button), R.id.mListButton);
        }
        // Takes the started intent off the shadow, so a later call sees only intents started after
        // it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built with the intent so its extras reach the new screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished screen's result to the screen that started it. */
    private static void returnResult(Activity finished, Activity caller) {
        ShadowActivity shadow = shadowOf(finished);
        assertTrue(finished.isFinishing());
        // The finished screen's own intent stands for the request, together with its result code
        // and intent.
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row (drawn by the list's adapter, so rows below the fold too) that shows the text. */
    private static View row(Activity activity, String text) {
        ListView list = activity.findViewById(R.id.mOrderList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter draw a new row, so rows not on screen are found
            // too; taps on it run the listeners the adapter set.
            View row = adapter.getView(i, null, list);
            // ": text\n" must match a whole text, so "Shirt" does not match a longer name that
            // starts with it.
            if (shownTexts(row).contains(": " + text + "\n")) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + rows(activity));
    }

    private static String rows(Activity activity) {
        ListView list = activity.findViewById(R.id.mOrderList);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(shownTexts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    private static String checks(Activity options) {
        ListView list = options.findViewById(R.id.mOrderList);
        StringBuilder out = new StringBuilder();
        // The last row is the notes field and has no checkbox, so it is skipped.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The price view of an option row holds the option's name.
            out.append(((TextView) row.findViewById(R.id.price)).getText()).append(' ')
                    .append(((android.widget.CheckBox) row.findViewById(R.id.checkBox)).isChecked()).append('|');
        }
        return out.toString();
    }

    /** The shared order list as name, count, and "entered" for items needing pricing. */
    private static String order() {
        StringBuilder out = new StringBuilder();
        for (com.dorvibex.cleanit.helper.OrderServiceStructure item : SharedHelperObject.getInstance().getOrderServiceList()) {
            out.append(out.length() > 0 ? ", " : "").append(item.getServiceName()).append(' ').append(item.getCount())
                    .append(item.isEntered() ? " entered" : "");
        }
        return "[" + out + "]";
    }

    /** The rows of a class saved for the order, ordered by a, as "a b,". */
    private static String saved(String className, ParseObject order, String a, String b) throws Exception {
        StringBuilder out = new StringBuilder();
        // Only the rows pointing at this order, sorted by field a, so the expected strings do not
        // depend on save order.
        for (ParseObject row : ParseQuery.getQuery(className).whereEqualTo("orderSummary", order).orderByAscending(a).find()) {
            out.append(row.get(a)).append(' ').append(row.get(b)).append(',');
        }
        return out.toString();
    }
}
