/*
 * Walks one customer order through its detail screen in a fixed order, where each step builds on
 * the server state the step before left. The order is written with OrderListTest.saveOrder and
 * handed to the screen through SharedHelperObject. Its buttons are then driven: pay, change the
 * delivery address, reschedule, update the items, and cancel. After each action the OrderSummary
 * row and its Appointments rows are read back from the server. Further orders cover the cases of a
 * near pickup, a rush order, a missing driver, an order deleted from the server, and drivers in
 * Houston. Most checks poll with waitFor, because the screens load and save in the background.
 */
package com.dorvibex.cleanit;

import static com.dorvibex.cleanit.OrderListTest.button;
import static com.dorvibex.cleanit.OrderListTest.inDays;
import static com.dorvibex.cleanit.OrderListTest.rowText;
import static com.dorvibex.cleanit.OrderListTest.saveOrder;
import static com.dorvibex.cleanit.OrderListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.dorvibex.cleanit.views.AddressViewActivity;
import com.dorvibex.cleanit.views.DriverRulesTest;
import com.dorvibex.cleanit.views.NewServiceActivity;
import com.dorvibex.cleanit.views.OrderDetailFromListActivity;
import com.dorvibex.cleanit.views.PaymentActivity;
import com.dorvibex.cleanit.views.UpdateOrderItemActivity;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/** The order detail shows the saved order and its buttons pay, move, reschedule, change and cancel it. */
public class OrderDetailTest extends AppTestBase {

    @Test
    public void detailShowsOrderAndItsButtonsChangeAndCancelIt() throws Exception {
        signUpCustomer(true);
        // Four Shirts at 2.50 give 10.00 of items, and the delivery fee is 5.00 because that is
        // under 35. PCT10 takes 1.00, so the total is 14.00, the figure the detail and payment
        // screens must show.
        ParseObject order = saveOrder(inDays(4), 19, inDays(7), 20, "Appointments Scheduled", 4, "PCT10");
        OrderDetailFromListActivity detail = open(order);
        ListView rows = detail.findViewById(R.id.mOrderList);
        // Hangers is an option row, so its presence means the whole order, with items, options and
        // totals, has been loaded into the list.
        waitFor(() -> texts(rows).contains("Hangers"));
        String shown = texts(rows);
        for (String text : new String[]{"Shirt\n$2.50\nQty:4\nPrice: $10.00", "Delivery Fee:\n$5.00\nPromotion Discount:\n-$1.00\nTotal:\n$14.00",
                "Hangers\nYes", "Leave at the door\nPay for Order\nUpdate Locations\nReschedule Appointment\nUpdate Order Item\nCancel Order"}) {
            assertTrue(shown, shown.contains(text));
        }

        button(rows, "Pay for Order").performClick();
        Intent pay = shadowOf(detail).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The default is true, so this passes only if the extra is present and set to false.
        assertFalse(pay.getBooleanExtra("showConfirmScreen", true));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        assertEquals("$14.00", ((TextView) payment.findViewById(R.id.mAmountText)).getText().toString());

        // Update Locations: the delivery address, through the address form
        button(rows, "Update Locations").performClick();
        // Item index 1 of the choice dialog picks the delivery address; the form it opens is the
        // next started activity.
        shadowOf(dialog()).clickOnItem(1);
        Intent form = shadowOf(detail).getNextStartedActivity();
        AddressViewActivity address = Robolectric.buildActivity(AddressViewActivity.class, form).setup().get();
        ((EditText) address.findViewById(R.id.mAddressEdit)).setText("500 E 7th St");
        ((EditText) address.findViewById(R.id.mCityEdit)).setText("Austin");
        ((EditText) address.findViewById(R.id.mStateEdit)).setText("TX");
        ((EditText) address.findViewById(R.id.mZipEdit)).setText("78701");
        address.findViewById(R.id.mSubmitButton).performClick();
        // Submitting geocodes and saves in the background, so the form is waited on until it
        // finishes before its result intent is read.
        waitFor(address::isFinishing);
        // Robolectric does not return results by itself; the form's result intent is handed to the
        // detail screen here by hand.
        shadowOf(detail).receiveResult(form, Activity.RESULT_OK, shadowOf(address).getResultIntent());
        // The delivery appointment must move from the 30.2650 latitude that saveOrder wrote to
        // 30.2680. Because the comparison is an exact double equality, the saved value has to
        // match exactly.
        waitFor(() -> "500 E 7th St".equals(fetch(order).getString("deliveryAddress"))
                && appointment(order, "Delivery").getParseGeoPoint("location").getLatitude() == 30.2680);
        // Only the delivery side changed, so the pickup keeps the address saveOrder gave it.
        assertEquals("100 Congress Ave", fetch(order).getString("pickupAddress"));

        // Reschedule Appointment: the delivery alone, to its first slot, once the drivers' hours are in
        button(rows, "Reschedule Appointment").performClick();
        // The neutral button takes the delivery-only path of the reschedule dialog.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The private map is read by reflection; its first entry is taken as the sign that
        // drivers' hours are loaded and the slot buttons exist.
        waitFor(() -> !((Map<?, ?>) field(detail, "workHoursObjectArray")).isEmpty());
        button(rows, "7:00 AM - 8:00 AM").performClick();
        waitFor(() -> fetch(order).getInt("deliveryTime") == 7 && appointment(order, "Delivery").getInt("appointmentTime") == 7);
        // Rescheduling only the delivery must leave the pickup appointment at hour 19.
        assertEquals(19, appointment(order, "PickUp").getInt("appointmentTime"));

        // Reschedule Appointment: the pickup to a later day through the calendar, then a delivery from the earliest delivery date for it
        button(rows, "Reschedule Appointment").performClick();
        // The positive button reschedules the pickup, which in turn asks for a new delivery.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(rows).contains("Select Pickup Appointment:"));
        // Only the first row that holds a calendar button is clicked; the loop stops there.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View calendar = rows.getAdapter().getView(i, null, rows).findViewById(R.id.mCalSelectButton);
            if (calendar != null) {
                calendar.performClick();
                break;
            }
        }
        Calendar later = Calendar.getInstance();
        later.setTime(inDays(5));
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the value passes unchanged.
        picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The header uses "EEEE, MMM dd" in the default locale, for example "Monday, Dec 24",
        // unlike the order list's "EEEE, dd MMM".
        String laterText = new SimpleDateFormat("EEEE, MMM dd").format(later.getTime());
        waitFor(() -> texts(rows).contains("Select Pickup Appointment:\n" + laterText));
        // The pickup slot is picked first, which then offers delivery slots; 1 PM and 2 PM become
        // hours 13 and 14.
        button(rows, "1:00 PM - 2:00 PM").performClick();
        button(rows, "2:00 PM - 3:00 PM").performClick();
        // The delivery day follows the normal drop-off rule, applied to the new pickup day. By the
        // date rules, a Monday pickup gives Wednesday, and a Friday pickup gives Tuesday.
        Date delivery = GeneralHelper.getNextDateForNormalDropOff(later.getTime());
        waitFor(() -> fetch(order).getInt("pickupTime") == 13 && fetch(order).getInt("deliveryTime") == 14
                && appointment(order, "PickUp").getInt("appointmentTime") == 13 && appointment(order, "Delivery").getInt("appointmentTime") == 14);
        // isSameDate compares calendar days only, so the time of day stored with each date does
        // not matter.
        assertTrue(GeneralHelper.isSameDate(later.getTime(), fetch(order).getDate("pickupDate")));
        assertTrue(GeneralHelper.isSameDate(later.getTime(), appointment(order, "PickUp").getDate("appointmentDate")));
        assertTrue(GeneralHelper.isSameDate(delivery, fetch(order).getDate("deliveryDate")));
        assertTrue(GeneralHelper.isSameDate(delivery, appointment(order, "Delivery").getDate("appointmentDate")));

        // Update Order Item: one more Shirt and a new item needing pricing; the promo is 10% of the items
        button(rows, "Update Order Item").performClick();
        Intent itemsIntent = shadowOf(detail).getNextStartedActivity();
        UpdateOrderItemActivity items = Robolectric.buildActivity(UpdateOrderItemActivity.class, itemsIntent).setup().get();
        ListView itemRows = items.findViewById(R.id.mOrderList);
        waitFor(() -> texts(itemRows).contains("Shirt\n-\n4\n+"));
        // The row prefix matches while the Shirt count shows 4; one click raises it to 5.
        plus(itemRows, "Shirt\n-\n4");
        button(itemRows, "Add Other Items").performClick();
        Intent other = shadowOf(items).getNextStartedActivity();
        NewServiceActivity service = Robolectric.buildActivity(NewServiceActivity.class, other).setup().get();
        ((EditText) service.findViewById(R.id.mNameEdit)).setText("Rug");
        service.findViewById(R.id.mSubmitButton).performClick();
        // The new-service form's result is passed back by hand, which adds Rug to the list at
        // count 0.
        shadowOf(items).receiveResult(other, Activity.RESULT_OK, shadowOf(service).getResultIntent());
        plus(itemRows, "Rug\n-\n0");
        button(itemRows, "Update Order").performClick();
        waitFor(items::isFinishing);
        shadowOf(detail).receiveResult(itemsIntent, Activity.RESULT_OK, shadowOf(items).getResultIntent());
        waitFor(() -> texts(rows).contains("Items Requiring Pricing\nRug\nQty:1"));
        // Five Shirts give 12.50 of items, and 10% of that is a 1.25 discount. With the 5.00 fee
        // the total is 16.25; the unpriced Rug adds nothing.
        assertTrue(texts(rows), texts(rows).contains("Shirt\n$2.50\nQty:5\nPrice: $12.50\nItems Requiring Pricing\nRug\nQty:1\nDelivery Fee:\n$5.00\nPromotion Discount:\n-$1.25\nTotal:\n$16.25"));
        // Six is the five Shirts plus the one Rug.
        assertEquals(6, fetch(order).getInt("orderTotalCount"));
        // Shirt and Rug are stored as two OrderItems rows; the Shirt row is updated, not
        // duplicated.
        assertEquals(2, ParseQuery.getQuery("OrderItems").whereEqualTo("orderSummary", order).count());

        // Cancel Order
        button(rows, "Cancel Order").performClick();
        // The positive button confirms the cancellation.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Order cancelled.", message());
        assertEquals("Order Cancelled", fetch(order).getString("status"));
        // Cancelling removes both appointments of the order, not only its status.
        assertEquals(0, ParseQuery.getQuery("Appointments").whereEqualTo("orderSummary", order).count());
        assertFalse(texts(rows), texts(rows).contains("Cancel Order"));

        // A pickup too near for a change: the "please call" message
        Calendar now = Calendar.getInstance();
        // Before 6 am the order is put on yesterday, because the hour below is clamped into 6..22.
        // For example, 03:00 gives yesterday at 6, 14:00 gives today at 14, and 23:00 gives today
        // at 22, so the pickup is always at or before now.
        if (now.get(Calendar.HOUR_OF_DAY) < 6) {
            now.add(Calendar.DATE, -1);
        }
        ParseObject near = saveOrder(now.getTime(), Math.min(22, Math.max(6, now.get(Calendar.HOUR_OF_DAY))), inDays(3), 20, "Appointments Scheduled", 2, null);
        OrderDetailFromListActivity nearDetail = open(near);
        ListView nearRows = nearDetail.findViewById(R.id.mOrderList);
        waitFor(() -> texts(nearRows).contains("Hangers"));
        button(nearRows, "Cancel Order").performClick();
        // The near pickup is refused with a call message, so the status check below must find it
        // unchanged.
        assertEquals("Please call (555) 010-0100 for assistance with canceling your scheduled order.", message());
        assertEquals("Appointments Scheduled", fetch(near).getString("status"));

        // Reschedule the pickup of a rush order delivered the same day: its rush pickup slots, then its evening delivery slots
        Calendar day = Calendar.getInstance();
        // The day is 2 to 41 weeks ahead, and then the Wednesday of that week. Pickup and delivery
        // fall on the same day.
        day.add(Calendar.WEEK_OF_YEAR, 2 + new Random().nextInt(40));
        day.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        ParseObject rush = saveOrder(day.getTime(), 9, day.getTime(), 18, "Appointments Scheduled", 2, null);
        // saveOrder always writes Normal, so the type is changed and saved afterwards. The
        // appointments keep the Normal type that saveOrder gave them.
        rush.put("orderType", "Rush");
        rush.save();
        OrderDetailFromListActivity rushDetail = open(rush);
        ListView rushRows = rushDetail.findViewById(R.id.mOrderList);
        waitFor(() -> texts(rushRows).contains("Hangers"));
        button(rushRows, "Reschedule Appointment").performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !((Map<?, ?>) field(rushDetail, "workHoursObjectArray")).isEmpty());
        // Rush pickup slots at 9 and 10 are listed before the Delivery heading; the 10 AM pick
        // then offers the 6 PM delivery.
        assertTrue(texts(rushRows), texts(rushRows).contains("9:00 AM - 10:00 AM\n10:00 AM - 11:00 AM\nDelivery:"));
        button(rushRows, "10:00 AM - 11:00 AM").performClick();
        button(rushRows, "6:00 PM - 7:00 PM").performClick();
        waitFor(() -> fetch(rush).getInt("pickupTime") == 10 && fetch(rush).getInt("deliveryTime") == 18);
        // The rush order's appointments are removed once checked, so they are not left on the
        // server.
        ParseObject.deleteAll(ParseQuery.getQuery("Appointments").whereEqualTo("orderSummary", rush).find());

        // Update Order Item when the pickup driver cannot be fetched: an error, and no services listed
        ParseObject lost = saveOrder(inDays(4), 10, inDays(7), 10, "Appointments Scheduled", 2, null);
        // The pointer names a user id that does not exist, so fetching the pickup driver fails.
        lost.put("pickupDriver", ParseObject.createWithoutData(ParseUser.class, "noSuchDriver"));
        lost.save();
        SharedHelperObject.getInstance().setOrderSummary(fetch(lost));
        // Built with no intent, the items screen reads the order set just above and shows an Error
        // dialog instead of services.
        Robolectric.buildActivity(UpdateOrderItemActivity.class).setup();
        AlertDialog error = dialog();
        assertEquals("Error", String.valueOf(shadowOf(error).getTitle()));
        error.dismiss();

        // Update Order when the order is gone from the server: an error, and the screen stays open
        ParseObject gone = saveOrder(inDays(4), 10, inDays(7), 10, "Appointments Scheduled", 2, null);
        OrderDetailFromListActivity goneDetail = open(gone);
        ListView goneDetailRows = goneDetail.findViewById(R.id.mOrderList);
        waitFor(() -> texts(goneDetailRows).contains("Hangers"));
        button(goneDetailRows, "Update Order Item").performClick();
        UpdateOrderItemActivity goneItems = Robolectric.buildActivity(UpdateOrderItemActivity.class, shadowOf(goneDetail).getNextStartedActivity()).setup().get();
        ListView goneRows = goneItems.findViewById(R.id.mOrderList);
        waitFor(() -> texts(goneRows).contains("Shirt\n-\n2\n+"));
        // The order is deleted only after the items screen has loaded, so the failure comes from
        // the Update Order save itself.
        gone.delete();
        button(goneRows, "Update Order").performClick();
        assertEquals("Error", String.valueOf(shadowOf(dialog()).getTitle()));
        // On that error the screen must stay open rather than finish with a result.
        assertFalse(goneItems.isFinishing());

        // An order near Houston, where one driver has no current location and one no setting: their hours load, and only the first takes a slot
        ParseUser[] houston = DriverRulesTest.houstonDrivers();
        ParseObject far = saveOrder(inDays(4), 10, inDays(7), 10, "Appointments Scheduled", 2, null);
        for (ParseObject appointment : ParseQuery.getQuery("Appointments").whereEqualTo("orderSummary", far).find()) {
            // Both appointments are moved to Houston coordinates, so the screen loads the hours of
            // the drivers there.
            appointment.put("location", new ParseGeoPoint(29.7610, -95.3710));
            appointment.save();
        }
        OrderDetailFromListActivity farDetail = open(far);
        // The wait is on the second driver's objectId, so the hours of that driver are in the map
        // before isAvailable is called.
        waitFor(() -> ((Map<?, ?>) field(farDetail, "workHoursObjectArray")).containsKey(houston[1].getObjectId()));
        // The private isAvailable takes a driver, a day and an hour. It is called by reflection
        // for the same day 9 and hour 10, where only the first Houston driver is expected to be
        // free.
        Method available = OrderDetailFromListActivity.class.getDeclaredMethod("isAvailable", ParseObject.class, Date.class, int.class);
        available.setAccessible(true);
        assertEquals(true, available.invoke(farDetail, houston[0], inDays(9), 10));
        assertEquals(false, available.invoke(farDetail, houston[1], inDays(9), 10));
    }

    private static OrderDetailFromListActivity open(ParseObject order) throws Exception {
        // The detail screen is built without an intent, so the order it shows must be in
        // SharedHelperObject first. A fresh copy is fetched from the server for that.
        SharedHelperObject.getInstance().setOrderSummary(ParseQuery.getQuery("OrderSummary").get(order.getObjectId()));
        return Robolectric.buildActivity(OrderDetailFromListActivity.class).setup().get();
    }

    /** Waits for the next dialog that is not a progress dialog. */
    private static AlertDialog dialog() throws Exception {
        // A one-element array lets the lambda store its find. The loop keeps overwriting, so the
        // last showing match in the list wins.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                // ProgressDialog extends AlertDialog, so it is excluded by name; dialogs already
                // dismissed fail isShowing.
                if (shown instanceof AlertDialog && !(shown instanceof ProgressDialog) && shown.isShowing()) {
                    found[0] = (AlertDialog) shown;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The message of the next dialog, which is then closed. */
    private static String message() throws Exception {
        AlertDialog dialog = dialog();
        // Dismissing first stops the next dialog() call from finding this one again; the shadow
        // still holds the message text.
        dialog.dismiss();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void plus(ListView list, String row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View view = list.getAdapter().getView(i, null, list);
            // A prefix match, so a row is found by its name and current count, for example
            // "Shirt\n-\n4", ignoring what follows.
            if (rowText(view).startsWith(row)) {
                view.findViewById(R.id.plusButton).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + row + " in\n" + texts(list));
    }

    private static ParseObject fetch(ParseObject order) throws Exception {
        // Reads the current server copy each time, so polls see changes that the screens saved in
        // the background.
        return ParseQuery.getQuery("OrderSummary").get(order.getObjectId());
    }

    private static ParseObject appointment(ParseObject order, String type) throws Exception {
        return ParseQuery.getQuery("Appointments").whereEqualTo("orderSummary", order).whereEqualTo("appointmentType", type).getFirst();
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
