/*
 * Walks the scheduling flow through Robolectric activities that are built by hand from the intents
 * each screen starts. The steps are: confirming an address, choosing Normal or Rush, picking
 * pickup and delivery slots, and confirming the delivery address to reach the items screen. The
 * helpers find slot buttons by index and hour tag, wait for dialogs, press their buttons and idle
 * the main looper. They also save Appointments rows that count against a driver's hourly capacity;
 * the capacity test deletes these in a finally block.
 */
package com.dorvibex.cleanit.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvibex.cleanit.AppTestBase;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Schedule, the drivers' hourly capacity, an entered item's type and the reschedule picker's date. */
public class ScheduleTest extends AppTestBase {

    @Test
    public void scheduleConfirmsTheAddressAssignsDriversAndKeepsThePickupAddress() throws Exception {
        signUpCustomer(true);
        Location dallas = new Location(LocationManager.GPS_PROVIDER);
        dallas.setLatitude(32.7800);
        dallas.setLongitude(-96.8000);
        // Gives the device a last known GPS location, so the map's location layer can report it.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, dallas);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeFragment fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.mContentFrame);
        // The home screen resolves an address asynchronously, so Schedule is pressed only once it
        // exists.
        waitFor(() -> fragment.currentAddress != null);

        // The current address (Dallas) first: no driver is near it.
        home.findViewById(R.id.mSchedulePickDelivery).performClick();
        AlertDialog confirm = dialog();
        // startsWith is used because the dialog message continues after the address.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("1 Main St, Dallas, TX, 75201"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // Robolectric records started activities without running them, so startNext builds the
        // next screen from the recorded intent.
        SchedulePickupActivity far = startNext(home, SchedulePickupActivity.class);
        // Rush offers pickups only before 11 AM.
        ((RadioGroup) far.findViewById(R.id.mServiceTypeRadioGroup)).getChildAt(1).performClick();
        int rushSlots = 0;
        // A schedule has 14 pickup slot buttons, found by index, and each button's tag holds its
        // hour.
        for (int i = 0; i < 14; i++) {
            Button button = (Button) far.findViewById(far.getPickUpButtonId(i));
            if (button.getVisibility() == View.VISIBLE) {
                assertTrue((Integer) button.getTag() < 11);
                rushSlots++;
            }
        }
        // Ensures the loop above checked at least one shown slot.
        assertTrue(rushSlots > 0);
        far.findViewById(R.id.mEditServiceButton).performClick();
        // Returns this screen to Normal, and the test keeps it open for the final no-driver check.
        normal(far);

        // Home, then Schedule: the saved home is confirmed and scheduled.
        home.findViewById(R.id.mSetHomeButton).performClick();
        home.findViewById(R.id.mSchedulePickDelivery).performClick();
        confirm = dialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("100 Congress Ave, Austin, TX, 78701"));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        SchedulePickupActivity schedule = startNext(home, SchedulePickupActivity.class);
        // The schedule shows the street on one line, then the city, state and zip on the next.
        assertTrue(screenTexts(schedule).contains("100 Congress Ave,\nAustin,TX 78701"));
        normal(schedule);
        pickSlots(schedule);
        assertNotNull(schedule.selectedPickUpDriver);
        assertNotNull(schedule.selectedDropOffDriver);
        Date earliest = GeneralHelper.getNextDateForNormalDropOff(schedule.selectedPickUpDate);
        assertTrue(GeneralHelper.isSameDate(earliest, schedule.selectedDropDate));
        // Delivery defaults to the earliest normal drop-off after the pickup date. It is shown as
        // the weekday and date, then a newline and the chosen time.
        assertEquals(new SimpleDateFormat("EEEE, MMM dd").format(earliest) + "\n" + schedule.selectedDropOffTime,
                ((TextView) schedule.findViewById(R.id.mDeliveryTimeText)).getText().toString());

        // Continue asks for the delivery address; Confirmed keeps the pickup address.
        OrderDetailActivity items = confirmDelivery(schedule);
        assertNotNull(items);
        SharedHelperObject shared = SharedHelperObject.getInstance();
        assertEquals("100 Congress Ave", shared.getDeliveryAddress());
        assertEquals("78701", shared.getDeliveryZip());
        assertEquals(30.2650, shared.getDeliveryGeoPoint().getLatitude(), 1e-9);
        // The shared helper is expected to hold the same driver instance the schedule picked, not
        // a copy.
        assertSame(schedule.selectedPickUpDriver, shared.getSelectedPickUpDriver());

        // Dallas's driver queries have long answered by now: no driver at all.
        slot(far, true, -1).performClick();
        AlertDialog none = dialog();
        assertEquals("We're Currently Not In Your Area", shadowOf(none).getTitle().toString());
    }

    @Test
    public void aFullDriverLeavesTheHourToTheNextFreeDriverThenNoneIsAvailable() throws Exception {
        signUpCustomer(false);
        ParseUser dan = driver("driver1@cleanit.test");   // 2 per hour, every day 7 to 21
        ParseUser dora = driver("driver2@cleanit.test");  // 1 per hour, weekdays 8 to 18
        // Starts nine days ahead and steps back while on a weekend, so the day is a weekday on
        // which the weekday-only driver works.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 9);
        while (GeneralHelper.checkIfWeekend(day.getTime())) {
            day.add(Calendar.DATE, -1);
        }
        int hour = 15;
        // 2100 Guadalupe St is nearer Dora than Dan, so she is tried first.
        SchedulePickupActivity schedule = openSchedule("2100 Guadalupe St", "78705", 30.2840, -97.7420);
        schedule.findViewById(R.id.mSelectPickupDateButton).performClick();
        // Idling the looper lets the click's dialog appear so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GeneralHelper.isSameDate(day.getTime(), schedule.selectedPickUpDate));
        // Drivers load asynchronously, and getDriverFor returns null until then.
        waitFor(() -> schedule.getDriverFor(schedule.selectedPickUpDate, hour) != null);
        assertEquals(dora.getObjectId(), schedule.getDriverFor(schedule.selectedPickUpDate, hour).getObjectId());

        List<ParseObject> booked = new ArrayList<ParseObject>();
        // The bookings are saved to the backend and count against the drivers' capacity in later
        // tests, so they are deleted even when an assertion fails.
        try {
            // Dora's one booking at that hour fills her; Dan's two at that hour from the next day's
            // start are another day's.
            Date nextDay = GeneralHelper.getDateWithTime(GeneralHelper.getNextDateForPickUp(day.getTime()), 0, 0, 0);
            book(booked, dora, day.getTime(), hour);
            book(booked, dan, nextDay, hour);
            book(booked, dan, nextDay, hour);
            slot(schedule, true, hour).performClick();
            assertEquals(dan.getObjectId(), schedule.selectedPickUpDriver.getObjectId());

            // Reopens pickup time selection so the same hour can be clicked again after more
            // bookings.
            schedule.findViewById(R.id.mEditPickupTimeButton).performClick();
            // Two bookings on the chosen day reach that driver's two-per-hour limit. With the
            // nearer driver already full, no one is left for the hour.
            book(booked, dan, day.getTime(), hour);
            book(booked, dan, day.getTime(), hour);
            slot(schedule, true, hour).performClick();
            AlertDialog none = dialog();
            assertEquals("No Driver Available", shadowOf(none).getTitle().toString());
        } finally {
            ParseObject.deleteAll(booked);
        }
    }

    @Test
    public void reopeningTheItemsScreenKeepsAnEnteredItemAndItsCount() throws Exception {
        signUpCustomer(false);
        SharedHelperObject.getInstance().performOrderCleanUp();
        SchedulePickupActivity schedule = openSchedule("100 Congress Ave", "78701", 30.2650, -97.7440);
        pickSlots(schedule);
        OrderDetailActivity items = confirmDelivery(schedule);
        // Waits until the service rows have loaded, with a Shirt row as the sign.
        waitFor(() -> row(items, "Shirt") != null);
        row(items, "Add Other Items").performClick();
        Intent newService = shadowOf(items).getNextStartedActivity();
        assertEquals(NewServiceActivity.class.getName(), newService.getComponent().getClassName());
        // Plays the new-service screen answering with a custom item named Rug, which adds a row
        // for it.
        shadowOf(items).receiveResult(newService, Activity.RESULT_OK, new Intent().putExtra("name", "Rug"));
        row(items, "Rug").findViewById(R.id.plusButton).performClick();
        row(items, "Continue").performClick();

        // Back from the options, back to the schedule, then Continue and Confirmed again.
        Intent options = shadowOf(items).getNextStartedActivity();
        assertEquals(OrderOptionsActivity.class.getName(), options.getComponent().getClassName());
        // The options screen answers "back", which returns to the items screen instead of going
        // on.
        shadowOf(items).receiveResult(options, Activity.RESULT_OK, new Intent().putExtra("action", "back"));
        items.findViewById(R.id.mBackButton).performClick();
        // Feeds the items screen's result back to the schedule, as if the items screen had
        // finished.
        shadowOf(schedule).receiveResult(items.getIntent(), Activity.RESULT_OK, shadowOf(items).getResultIntent());
        OrderDetailActivity again = confirmDelivery(schedule);
        waitFor(() -> row(again, "Shirt") != null);
        // The price view of the Rug row is expected to show the count 1 set by the single plus
        // click.
        assertEquals("1", ((TextView) row(again, "Rug").findViewById(R.id.price)).getText().toString());
    }

    @Test
    public void theReschedulePickerOpensOnTheGivenDate() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar given = Calendar.getInstance();
        given.add(Calendar.DATE, 3);
        OrderDetailFromListActivity.DatePickerFragment fragment = new OrderDetailFromListActivity.DatePickerFragment();
        // Allowed range runs from now to ten days ahead, and the selected date is three days
        // ahead.
        fragment.initalize(null, new Date(), GeneralHelper.get10DaysInFuture(new Date()), given.getTime());
        fragment.show(host.getFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(given.get(Calendar.YEAR), picker.getYear());
        assertEquals(given.get(Calendar.MONTH), picker.getMonth());
        assertEquals(given.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
    }

    /** The schedule screen for an Austin address, as HomeFragment starts it, with Normal chosen. */
    private static SchedulePickupActivity openSchedule(String address, String zip, double lat, double lng) {
        // The extras carry the address parts and coordinates the schedule screen reads from its
        // intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedulePickupActivity.class)
                .putExtra("address", address).putExtra("city", "Austin").putExtra("state", "TX")
                .putExtra("zip", zip).putExtra("latitude", lat).putExtra("longitude", lng);
        SchedulePickupActivity schedule = Robolectric.buildActivity(SchedulePickupActivity.class, intent).setup().get();
        normal(schedule);
        return schedule;
    }

    private static void normal(SchedulePickupActivity schedule) {
        schedule.findViewById(R.id.mNormalRadioButton).performClick();
    }

    /** Picks the latest pickup slot with a free driver (once the drivers have loaded), then the latest delivery slot with one. */
    private static void pickSlots(SchedulePickupActivity schedule) throws Exception {
        Button[] free = new Button[1];
        // A one-element array lets the lambda store the button it found. waitFor retries until
        // drivers have loaded and a slot has a free driver.
        waitFor(() -> (free[0] = freeSlot(schedule, true)) != null);
        free[0].performClick();
        freeSlot(schedule, false).performClick();
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.mContinueLayout).getVisibility());
    }

    private static Button freeSlot(SchedulePickupActivity schedule, boolean pickup) {
        Date date = pickup ? schedule.selectedPickUpDate : schedule.selectedDropDate;
        // Searches from index 13 down, so the latest shown slot with a driver is chosen.
        for (int i = 13; i >= 0; i--) {
            Button button = (Button) schedule.findViewById(pickup ? schedule.getPickUpButtonId(i) : schedule.getDeliveryButtonId(i));
            if (button.getVisibility() == View.VISIBLE && schedule.getDriverFor(date, (Integer) button.getTag()) != null) {
                return button;
            }
        }
        return null;
    }

    /** The shown pickup (or delivery) slot button of the hour; the last one for hour -1. */
    private static Button slot(SchedulePickupActivity schedule, boolean pickup, int hour) {
        Button found = null;
        for (int i = 0; i < 14; i++) {
            Button button = (Button) schedule.findViewById(pickup ? schedule.getPickUpButtonId(i) : schedule.getDeliveryButtonId(i));
            // The last match is kept, so hour -1 gives the last visible slot; no match fails the
            // assertNotNull.
            if (button.getVisibility() == View.VISIBLE && (hour == -1 || (Integer) button.getTag() == hour)) {
                found = button;
            }
        }
        assertNotNull(found);
        return found;
    }

    /** Continue, then Confirmed in the delivery address dialog: the items screen it starts. */
    private static OrderDetailActivity confirmDelivery(SchedulePickupActivity schedule) throws Exception {
        schedule.findViewById(R.id.mContinueButton).performClick();
        AlertDialog address = dialog();
        // The message must equal this prefix plus exactly the pickup address text shown on the
        // schedule.
        assertEquals("Please confirm your delivery address:\n" + ((TextView) schedule.findViewById(R.id.mPickUpAddress)).getText(),
                shadowOf(address).getMessage().toString());
        press(address, AlertDialog.BUTTON_POSITIVE);
        return startNext(schedule, OrderDetailActivity.class);
    }

    private static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The row of the items list that shows the text (a service name or a button's word), or null. */
    private static View row(OrderDetailActivity items, String text) {
        ListView list = (ListView) items.findViewById(R.id.mOrderList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Button-like rows such as Continue are bare TextViews, while service rows hold their
            // label in R.id.name.
            TextView label = (TextView) (row instanceof TextView ? row : row.findViewById(R.id.name));
            if (text.equals(label.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static AlertDialog dialog() throws Exception {
        waitForDialog();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs anything the click posted, such as starting the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ParseUser driver(String email) throws Exception {
        // Parse's getFirst throws when no user has that username.
        return ParseUser.getQuery().whereEqualTo("username", email).getFirst();
    }

    private static void book(List<ParseObject> booked, ParseUser driver, Date date, int hour) throws Exception {
        ParseObject appointment = new ParseObject("Appointments");
        appointment.put("driver", driver);
        appointment.put("appointmentDate", date);
        appointment.put("appointmentTime", hour);
        appointment.put("appointmentType", "PickUp");
        // A synchronous save, so the booking exists before the next slot click.
        appointment.save();
        booked.add(appointment);
    }
}
