package com.dorvibex.cleanit.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.dorvibex.cleanit.AppTestBase;
import com.dorvibex.cleanit.R;
import com.parse.ParseACL;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Driver availability of SchedulePickupActivity on the sample drivers: driver1 "Dan" works every
 * day 7-21 without a break; driver2 "Dora" works Mon-Fri 8-18, Sat 9-13, not on Sunday, with a
 * break 12-13. Dates lie more than a year ahead, where no test books anything.
 */
public class DriverRulesTest extends AppTestBase {

    /** Opens the schedule screen for a pickup point and waits until the drivers' work hours are loaded. */
    private static SchedulePickupActivity scheduleAt(double latitude, double longitude) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedulePickupActivity.class)
                .putExtra("address", "Pickup St").putExtra("city", "Austin").putExtra("state", "TX")
                .putExtra("zip", "78701").putExtra("latitude", latitude).putExtra("longitude", longitude);
        SchedulePickupActivity activity = Robolectric.buildActivity(SchedulePickupActivity.class, intent).setup().get();
        Field hours = SchedulePickupActivity.class.getDeclaredField("workHoursObjectArray");
        hours.setAccessible(true);
        waitFor(() -> ((Map<?, ?>) hours.get(activity)).size() >= 2);
        return activity;
    }

    /** The first day of the given weekday at least 400 days ahead, at noon. */
    private static Date ahead(int weekday) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 400);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        while (cal.get(Calendar.DAY_OF_WEEK) != weekday) {
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTime();
    }

    private static String who(SchedulePickupActivity activity, Date date, int hour) {
        ParseObject driver = activity.getDriverFor(date, hour);
        return driver == null ? "none" : driver.getString("name").split(" ")[0];
    }

    @Test
    public void nearestFreeDriverWithinWorkHoursBreakAndClosedDay() throws Exception {
        Date monday = ahead(Calendar.MONDAY);
        Date saturday = ahead(Calendar.SATURDAY);
        Date sunday = ahead(Calendar.SUNDAY);
        // Close to Dora: she is tried first whenever she works.
        SchedulePickupActivity nearDora = scheduleAt(30.2950, -97.7380);
        assertEquals("Dora", who(nearDora, monday, 10));
        assertEquals("Dan", who(nearDora, monday, 7));
        assertEquals("Dora", who(nearDora, monday, 8));
        assertEquals("Dan", who(nearDora, monday, 12));
        assertEquals("Dora", who(nearDora, monday, 13));
        assertEquals("Dora", who(nearDora, monday, 17));
        assertEquals("Dan", who(nearDora, monday, 18));
        assertEquals("Dan", who(nearDora, monday, 20));
        assertEquals("none", who(nearDora, monday, 21));
        assertEquals("Dora", who(nearDora, saturday, 11));
        assertEquals("Dan", who(nearDora, saturday, 12));
        assertEquals("Dan", who(nearDora, saturday, 13));
        assertEquals("Dan", who(nearDora, sunday, 10));
        // Close to Dan: he comes first.
        SchedulePickupActivity nearDan = scheduleAt(30.2650, -97.7440);
        assertEquals("Dan", who(nearDan, monday, 10));
    }

    @Test
    public void driversOutsideBothRadiiTakeNoAppointment() throws Exception {
        // About 23-25 miles from both drivers and their homes: beyond radiusCurrent 15 and
        // radiusMain 20, but found by the 100-mile search.
        SchedulePickupActivity far = scheduleAt(30.6300, -97.6800);
        ParseUser dan = ParseUser.getQuery().whereEqualTo("username", "driver1@cleanit.test").getFirst();
        // Today lets a driver who is neither near nor home through, so only apptPerHour 0 refuses.
        assertFalse(far.isAvailable(dan, new Date(), 10));
        assertNull(far.getDriverFor(new Date(), 10));
        assertNull(far.getDriverFor(ahead(Calendar.MONDAY), 10));

        ShadowAlertDialog.reset();
        far.findViewById(R.id.mNormalRadioButton).performClick();
        far.findViewById(R.id.mPickUpButton1).performClick();
        assertEquals("Please select different time and/or date.", waitForDialog());
        assertEquals("No Driver Available", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    /**
     * Two drivers near Houston, far from the sample ones, working every day 7-21: the first found by
     * its home alone, with no current location; the second with a current location and no
     * ProviderSetting. A new customer is logged in afterwards.
     */
    public static ParseUser[] houstonDrivers() throws Exception {
        ParseUser[] drivers = {new ParseUser(), new ParseUser()};
        for (int i = 0; i < 2; i++) {
            String email = uniqueEmail();
            drivers[i].setUsername(email);
            drivers[i].setEmail(email);
            drivers[i].setPassword("driverpass");
            drivers[i].put("type", "Driver");
            drivers[i].put("name", "Houston Driver");
            if (i == 1) {
                drivers[i].put("location", new ParseGeoPoint(29.7600, -95.3700));
            }
            drivers[i].signUp();
            ParseACL acl = new ParseACL(drivers[i]);
            acl.setPublicReadAccess(true);
            drivers[i].setACL(acl);
            drivers[i].save();
            if (i == 0) {
                ParseObject setting = new ParseObject("ProviderSetting");
                setting.put("user", drivers[i]);
                setting.put("homeLocation", new ParseGeoPoint(29.7600, -95.3700));
                setting.put("radiusCurrent", 15);
                setting.put("radiusMain", 20);
                setting.put("apptPerHour", 2);
                setting.save();
            }
            ParseObject hours = new ParseObject("WorkHours");
            hours.put("user", drivers[i]);
            for (String day : new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"}) {
                hours.put(day, Arrays.asList("7", "21"));
            }
            hours.put("break", Arrays.asList("-1", "-1"));
            hours.save();
        }
        signUpCustomer(true);
        return drivers;
    }

    @Test
    public void driversWithoutCurrentLocationOrSettingLoad() throws Exception {
        ParseUser[] houston = houstonDrivers();
        SchedulePickupActivity schedule = scheduleAt(29.7610, -95.3710);
        Date monday = ahead(Calendar.MONDAY);
        // Its home radius alone lets the first one take the slot; the second, with no setting, takes none.
        assertTrue(schedule.isAvailable(houston[0], monday, 10));
        assertFalse(schedule.isAvailable(houston[1], monday, 10));
    }

    @Test
    public void deliverySlotsOfALaterDayAreNotCutByTodaysHour() throws Exception {
        SchedulePickupActivity schedule = scheduleAt(30.2650, -97.7440);
        schedule.selectedPickUpDate = new Date();
        schedule.selectedDropDate = null;
        schedule.serviceType = 0;
        schedule.showDropOffTimeCell();
        // A normal delivery is two or more days after a pickup today: its day starts at 7 AM.
        Button first = (Button) schedule.findViewById(schedule.getDeliveryButtonId(0));
        assertEquals("7:00 AM - 8:00 AM", first.getText().toString());
    }
}
