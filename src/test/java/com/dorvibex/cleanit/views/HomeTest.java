/*
 * Tests HomeActivity: reaching it from MainActivity with a kept session, the open-order count,
 * each side-menu entry's fragment, logout, and the home-address flow through dialogs and
 * AddressViewActivity. startHome plants a last-known GPS location in the shadow LocationManager
 * before building the activity, then captures HomeFragment and its GoogleMap into fields that
 * later assertions read. Those fields are set only by startHome, so it must run before
 * assertMarkerAt. Child activities are built by hand from the intent Home recorded, and their
 * results are handed back with receiveResult. Dialogs are answered through answer(), which clears
 * the dialog record before clicking.
 */
package com.dorvibex.cleanit.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvibex.cleanit.AppTestBase;
import com.dorvibex.cleanit.MainActivity;
import com.dorvibex.cleanit.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** The home screen, its side menu, and setting the home address. */
public class HomeTest extends AppTestBase {

    // The device's last known location; the nearest sample place is 500 E 7th St, Austin.
    private static final double LAT = 30.2681, LNG = -97.7372;

    /**
     * These three fields are set by startHome and stay null until it has run in the current test.
     */
    private HomeActivity home;
    private HomeFragment fragment;
    private GoogleMap map;

    /** Starts HomeActivity with a device location and waits for the first fix's address. */
    private void startHome(Intent intent) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // Set before the activity is built, so the location is already there when the home screen
        // asks for its first fix.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        fragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.mContentFrame);
        map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // The address is looked up asynchronously from the fix and resolves to the nearest sample
        // place.
        waitFor(() -> "500 E 7th St".equals(fragment.currentAddress));
        // After the first fix the map shows one marker at the device location, with the camera on
        // it.
        assertMarkerAt(LAT, LNG);
    }

    private void assertMarkerAt(double lat, double lng) {
        // Exactly one marker: moving the home must replace the old marker, not add another.
        assertEquals(1, map.getMarkers().size());
        LatLng marker = map.getMarkers().get(0).getPosition();
        assertEquals(lat, marker.latitude, 1e-6);
        assertEquals(lng, marker.longitude, 1e-6);
        // Only the camera's latitude is compared.
        assertEquals(lat, map.getCameraTarget().latitude, 1e-6);
    }

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // waitFor is called with a condition that is already true, so whatever waitFor does before
        // checking runs once after the click and before the caller asserts.
        waitFor(() -> true);
    }

    private static void answer(String expectedMessage, int button) throws Exception {
        assertEquals(expectedMessage, waitForDialog());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is kept and the record cleared before the click, so a dialog that the button
        // opens is the only one the next waitForDialog can return.
        ShadowAlertDialog.reset();
        dialog.getButton(button).performClick();
        waitFor(() -> true);
    }

    @Test
    public void homeShowsLocationOpenOrdersAndMenu() throws Exception {
        ParseUser user = signUpCustomer(false);
        for (String status : new String[] {"Appointments Scheduled", "Order Completed"}) {
            ParseObject order = new ParseObject("OrderSummary");
            order.put("user", user);
            order.put("status", status);
            order.put("pickupDate", new Date());
            order.put("pickupTime", 9);
            order.put("deliveryDate", new Date());
            order.put("deliveryTime", 10);
            order.save();
        }
        // With a kept session the login screen goes straight to Home.
        ActivityController<MainActivity> login = Robolectric.buildActivity(MainActivity.class).setup();
        // With a kept session, MainActivity starts Home itself; that recorded intent is used to
        // build Home.
        startHome(shadowOf(login.get()).getNextStartedActivity());
        TextView count = (TextView) home.findViewById(R.id.mOrderCountLabel);
        waitFor(() -> count.getText().toString().equals("1"));

        // items[i] must lead to screens[i]; Home is last, so the content frame ends back on
        // HomeFragment.
        int[] items = {R.id.mMenuProfile, R.id.mMenuOrderHistory, R.id.mMenuPricing, R.id.mMenuHelp,
                R.id.mMenuTerms, R.id.mMenuHome};
        Class<?>[] screens = {ProfileFragment.class, OrderHistoryFragment.class, PricingFragment.class,
                HelpFragment.class, TermsFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            click(home, R.id.mMenuButton);
            // Each menu item is reached with the menu open, and choosing it must close the menu
            // again.
            assertTrue(home.getSlidingMenu().isMenuShowing());
            click(home, items[i]);
            assertFalse(home.getSlidingMenu().isMenuShowing());
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.mContentFrame);
            assertEquals(screens[i], shown.getClass());
            if (shown instanceof TermsFragment) {
                // The terms page is loaded from the app's assets.
                assertEquals("file:///android_asset/TermsConditions.html",
                        shadowOf((WebView) shown.getView().findViewById(R.id.mWebView)).getLastLoadedUrl());
            }
        }

        click(home, R.id.mMenuButton);
        click(home, R.id.mMenuLogout);
        // Logout both finishes Home and clears the stored session.
        assertTrue(home.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        // Back on the login screen, which no longer moves on to Home.
        login.pause().resume();
        assertNull(shadowOf(login.get()).getNextStartedActivity());
    }

    @Test
    public void setHomeAddressThenSchedule() throws Exception {
        ParseUser user = signUpCustomer(false);
        startHome(new Intent());

        // With no home address saved, the first dialog offers to set one up and the second
        // proposes the device's address; "No" leads to the address form.
        click(home, R.id.mSetHomeButton);
        answer("You have not set up home address. Do you want to do it now?", AlertDialog.BUTTON_POSITIVE);
        answer("Is this your home address?\n500 E 7th St, Austin, TX, 78701", AlertDialog.BUTTON_NEGATIVE);
        Intent formIntent = shadowOf(home).getNextStartedActivity();
        AddressViewActivity form = Robolectric.buildActivity(AddressViewActivity.class, formIntent).setup().get();
        click(form, R.id.mSubmitButton);
        // An empty submit is refused before any lookup.
        assertEquals("Address is empty.", waitForDialog());
        fill(form, "9 Nowhere Rd", "Austin", "TX", "78701");
        // An address that cannot be resolved is refused with its own message.
        assertEquals("Not a valid address. Please modify and try again.", waitForDialog());
        fill(form, "2100 Guadalupe St", "Austin", "TX", "78705");
        waitFor(form::isFinishing);
        // The form's result is handed back to Home as the framework would on return.
        shadowOf(home).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

        // Saved, Home moves the marker to the new home.
        waitFor(() -> map.getCameraTarget().latitude == 30.2840);
        assertMarkerAt(30.2840, -97.7420);
        ParseUser saved = ParseQuery.getQuery(ParseUser.class).get(user.getObjectId());
        // The four saved fields are joined with "|" so that one assertion compares them all.
        assertEquals("2100 Guadalupe St|Austin|TX|78705", saved.getString("address") + "|" + saved.getString("city")
                + "|" + saved.getString("state") + "|" + saved.getString("zip"));
        ParseGeoPoint location = saved.getParseGeoPoint("location");
        assertEquals(30.2840, location.getLatitude(), 1e-6);
        assertEquals(-97.7420, location.getLongitude(), 1e-6);

        click(home, R.id.mSchedulePickDelivery);
        // The confirmation quotes the saved address, and "Yes" passes it on to
        // SchedulePickupActivity.
        answer("2100 Guadalupe St, Austin, TX, 78705\n\nIs this the address we should use for your pickup appointment?",
                AlertDialog.BUTTON_POSITIVE);
        Intent schedule = shadowOf(home).getNextStartedActivity();
        assertEquals(SchedulePickupActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals("2100 Guadalupe St", schedule.getStringExtra("address"));

        // "Current" moves back to the device's location and offers its address for editing; a
        // cancelled form changes nothing.
        click(home, R.id.mSetCurrentButton);
        // "Current" moves the marker back to the device location from the fix.
        assertMarkerAt(LAT, LNG);
        formIntent = shadowOf(home).getNextStartedActivity();
        form = Robolectric.buildActivity(AddressViewActivity.class, formIntent).setup().get();
        // The form is prefilled with the device location's street.
        assertEquals("500 E 7th St", ((EditText) form.findViewById(R.id.mAddressEdit)).getText().toString());
        click(form, R.id.mCancelButton);
        shadowOf(home).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // A cancelled form leaves the current address as it was.
        assertEquals("500 E 7th St", fragment.currentAddress);
    }

    private static void fill(AddressViewActivity form, String address, String city, String state, String zip)
            throws Exception {
        // Cleared before the submit so that waitForDialog afterwards returns only this submit's
        // answer.
        ShadowAlertDialog.reset();
        ((EditText) form.findViewById(R.id.mAddressEdit)).setText(address);
        ((EditText) form.findViewById(R.id.mCityEdit)).setText(city);
        ((EditText) form.findViewById(R.id.mStateEdit)).setText(state);
        ((EditText) form.findViewById(R.id.mZipEdit)).setText(zip);
        click(form, R.id.mSubmitButton);
    }
}
