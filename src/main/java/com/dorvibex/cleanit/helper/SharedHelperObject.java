/*
 * Keeps one process-wide object that screens read and write in turn while a booking is built. It
 * holds the two fonts, the Parse order summary and promo, the lists of order lines, and the
 * location, driver, date and time choices. getInstance creates it on first use and init fills the
 * fonts. Booking screens fill the rest through the setters, and performOrderCleanUp resets the
 * booking fields for the next order. Nothing is copied: getters hand out the stored objects and
 * lists themselves, and only getInstance is synchronized.
 */
package com.dorvibex.cleanit.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * App-wide singleton that carries the fonts, the order in progress and the booking selections
 * between screens. CleanitApplication calls init before the first screen is shown.
 */
public class SharedHelperObject {
    /**
     * Created lazily by getInstance and never replaced, so every caller shares this one object for
     * the life of the process.
     */
    private static SharedHelperObject instance;

    /**
     * Both fonts are null until init has run; init sets them together.
     */
    private Typeface walkWaySemiBold;
    private Typeface walkWayBold;

    private Bitmap previewImage;
    private LatLng currentLocation;
    /**
     * PaymentActivity reads orderAmount from this object and writes the payment fields onto it
     * before saving it.
     */
    private ParseObject orderSummary;
    /**
     * Written only by the fetchMonthlyPromo callback, so it stays null until a lookup has
     * returned.
     */
    private ParseObject launchMonthPromoObject;

    /**
     * Starts non-null, and performOrderCleanUp resets it to the same initial value, so it is null
     * only if setNotes is given null.
     */
    private String notes = "";
    /**
     * Both lists are created once and have no setters; callers change them through the references
     * the getters return.
     */
    private ArrayList<OrderServiceStructure> orderServiceList = new ArrayList<OrderServiceStructure>();
    private ArrayList<OrderServiceStructure> orderOptionList = new ArrayList<OrderServiceStructure>();
    /**
     * Null until set; the setters replace them as a whole, and performOrderCleanUp leaves them
     * alone.
     */
    private ArrayList<OrderServiceStructure> serviceArray;
    private ArrayList<OrderServiceStructure> newServiceArray;

    /**
     * Set one by one through their setters and cleared together by performOrderCleanUp.
     */
    private String selectedAddress;
    private String selectedCity;
    private String selectedState;
    private String selectedZip;
    private ParseGeoPoint selectedGeoPoint;

    /**
     * The delivery location, set and cleared the same way as the selected one above.
     */
    private String deliveryAddress;
    private String deliveryCity;
    private String deliveryState;
    private String deliveryZip;
    private ParseGeoPoint deliveryGeoPoint;

    private int selectedServiceType;
    private ParseObject selectedPickUpDriver;
    private ParseObject selectedDropOffDriver;

    private Date selectedPickUpDate;
    /**
     * The time is kept both as a string and as an int, through separate setters; nothing here
     * keeps the two in step.
     */
    private String selectedPickUpTime;
    private int selectedPickUpActualTime;

    private Date selectedDropDate;
    private String selectedDropOffTime;
    private int selectedDropOffAcutalTime;

    /**
     * synchronized makes the null check and the creation one step, so two threads calling at once
     * still get the same object.
     */
    public static synchronized SharedHelperObject getInstance() {
        if (instance == null) {
            instance = new SharedHelperObject();
        }
        return instance;
    }

    // Loads the fonts from assets/fonts once; later calls keep the first ones.
    public void init(Context context) {
        // Only the semi-bold font is checked, which is enough because both fonts are assigned in
        // the same block.
        if (walkWaySemiBold == null) {
            // The font files are read from the app assets; createFromAsset throws if a path is not
            // found there.
            walkWaySemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/WalkWay_SemiBold.ttf");
            walkWayBold = Typeface.createFromAsset(context.getAssets(), "fonts/WalkWay_Bold.ttf");
        }
    }

    /**
     * Returns null before init, which TextView.setTypeface accepts as the default font.
     */
    public Typeface getWalkWaySemiBold() {
        return walkWaySemiBold;
    }

    public Typeface getWalkWayBold() {
        return walkWayBold;
    }

    // Empties the order in progress before a new booking starts. The order summary stays.
    public void performOrderCleanUp() {
        // clear() empties the existing lists in place, so any reference a screen got from the
        // getters earlier now sees them empty instead of the old lines.
        orderServiceList.clear();
        orderOptionList.clear();
        notes = "";
        selectedAddress = null;
        selectedCity = null;
        selectedState = null;
        selectedZip = null;
        selectedGeoPoint = null;
        deliveryAddress = null;
        deliveryCity = null;
        deliveryState = null;
        deliveryZip = null;
        deliveryGeoPoint = null;
        // The zeros and nulls match the defaults of a fresh object, so a cleaned booking looks
        // like one never set.
        selectedServiceType = 0;
        selectedPickUpDriver = null;
        selectedDropOffDriver = null;
        selectedPickUpDate = null;
        selectedPickUpTime = null;
        selectedPickUpActualTime = 0;
        selectedDropDate = null;
        selectedDropOffTime = null;
        selectedDropOffAcutalTime = 0;
    }

    /**
     * Looks up in the background the PromoCode running a month promotion today and keeps it; it
     * stays null when none runs or the query fails.
     */
    public void fetchMonthlyPromo() {
        // Queries the PromoCode class on the server in the background; the method returns at once.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("PromoCode");
        // Keeps only rows whose promoType equals one of these two literal values; whereContainedIn
        // compares whole values, not patterns.
        query.whereContainedIn("promoType", Arrays.asList("month%Off", "launch%Off"));
        // Together with the next line, this keeps promos whose date window includes now, both ends
        // included; each line builds its own new Date().
        query.whereLessThanOrEqualTo("startDate", new Date());
        query.whereGreaterThanOrEqualTo("endDate", new Date());
        // A promo whose usageLeft is 0 or below is left out.
        query.whereGreaterThan("usageLeft", 0);
        // No sort order is set, so when several promos match, this code does not decide which one
        // comes back.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            // Each lookup overwrites the stored promo with its own result, null included, so a
            // later empty or failed lookup clears an earlier find.
            @Override
            public void done(ParseObject object, ParseException e) {
                // object is null when nothing matched or the query failed.
                launchMonthPromoObject = object;
            }
        });
    }

    /**
     * May be null, either before the first lookup finishes or when the last lookup found nothing.
     */
    public ParseObject getLaunchMonthPromoObject() {
        return launchMonthPromoObject;
    }

    public Bitmap getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(Bitmap previewImage) {
        this.previewImage = previewImage;
    }

    public LatLng getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(LatLng currentLocation) {
        this.currentLocation = currentLocation;
    }

    public ParseObject getOrderSummary() {
        return orderSummary;
    }

    public void setOrderSummary(ParseObject orderSummary) {
        this.orderSummary = orderSummary;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Returns the stored list itself; adding to it changes the order in progress directly.
     */
    public ArrayList<OrderServiceStructure> getOrderServiceList() {
        return orderServiceList;
    }

    public ArrayList<OrderServiceStructure> getOrderOptionList() {
        return orderOptionList;
    }

    /**
     * Null until setServiceArray has been called.
     */
    public ArrayList<OrderServiceStructure> getServiceArray() {
        return serviceArray;
    }

    public void setServiceArray(ArrayList<OrderServiceStructure> serviceArray) {
        this.serviceArray = serviceArray;
    }

    public ArrayList<OrderServiceStructure> getNewServiceArray() {
        return newServiceArray;
    }

    public void setNewServiceArray(ArrayList<OrderServiceStructure> newServiceArray) {
        this.newServiceArray = newServiceArray;
    }

    public String getSelectedAddress() {
        return selectedAddress;
    }

    public void setSelectedAddress(String selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public String getSelectedCity() {
        return selectedCity;
    }

    public void setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
    }

    public String getSelectedState() {
        return selectedState;
    }

    public void setSelectedState(String selectedState) {
        this.selectedState = selectedState;
    }

    public String getSelectedZip() {
        return selectedZip;
    }

    public void setSelectedZip(String selectedZip) {
        this.selectedZip = selectedZip;
    }

    public ParseGeoPoint getSelectedGeoPoint() {
        return selectedGeoPoint;
    }

    public void setSelectedGeoPoint(ParseGeoPoint selectedGeoPoint) {
        this.selectedGeoPoint = selectedGeoPoint;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getDeliveryCity() {
        return deliveryCity;
    }

    public void setDeliveryCity(String deliveryCity) {
        this.deliveryCity = deliveryCity;
    }

    public String getDeliveryState() {
        return deliveryState;
    }

    public void setDeliveryState(String deliveryState) {
        this.deliveryState = deliveryState;
    }

    public String getDeliveryZip() {
        return deliveryZip;
    }

    public void setDeliveryZip(String deliveryZip) {
        this.deliveryZip = deliveryZip;
    }

    public ParseGeoPoint getDeliveryGeoPoint() {
        return deliveryGeoPoint;
    }

    public void setDeliveryGeoPoint(ParseGeoPoint deliveryGeoPoint) {
        this.deliveryGeoPoint = deliveryGeoPoint;
    }

    public int getSelectedServiceType() {
        return selectedServiceType;
    }

    public void setSelectedServiceType(int selectedServiceType) {
        this.selectedServiceType = selectedServiceType;
    }

    public ParseObject getSelectedPickUpDriver() {
        return selectedPickUpDriver;
    }

    public void setSelectedPickUpDriver(ParseObject selectedPickUpDriver) {
        this.selectedPickUpDriver = selectedPickUpDriver;
    }

    public ParseObject getSelectedDropOffDriver() {
        return selectedDropOffDriver;
    }

    public void setSelectedDropOffDriver(ParseObject selectedDropOffDriver) {
        this.selectedDropOffDriver = selectedDropOffDriver;
    }

    public Date getSelectedPickUpDate() {
        return selectedPickUpDate;
    }

    public void setSelectedPickUpDate(Date selectedPickUpDate) {
        this.selectedPickUpDate = selectedPickUpDate;
    }

    public String getSelectedPickUpTime() {
        return selectedPickUpTime;
    }

    public void setSelectedPickUpTime(String selectedPickUpTime) {
        this.selectedPickUpTime = selectedPickUpTime;
    }

    public int getSelectedPickUpActualTime() {
        return selectedPickUpActualTime;
    }

    public void setSelectedPickUpActualTime(int selectedPickUpActualTime) {
        this.selectedPickUpActualTime = selectedPickUpActualTime;
    }

    public Date getSelectedDropDate() {
        return selectedDropDate;
    }

    public void setSelectedDropDate(Date selectedDropDate) {
        this.selectedDropDate = selectedDropDate;
    }

    public String getSelectedDropOffTime() {
        return selectedDropOffTime;
    }

    public void setSelectedDropOffTime(String selectedDropOffTime) {
        this.selectedDropOffTime = selectedDropOffTime;
    }

    public int getSelectedDropOffAcutalTime() {
        return selectedDropOffAcutalTime;
    }

    public void setSelectedDropOffAcutalTime(int selectedDropOffAcutalTime) {
        this.selectedDropOffAcutalTime = selectedDropOffAcutalTime;
    }
}
