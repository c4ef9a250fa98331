/*
 * A map screen for choosing where a pickup starts: the device's current location or the home
 * address stored on the Parse user, after which the chosen address is passed to
 * SchedulePickupActivity. The first location fix places the marker and starts a GetAddressTask,
 * and callBackDataFromAsyncTask stores its result in the current or home fields depending on
 * locationSelect. When no home location exists, dialogs lead either to saving the current address
 * as home or to AddressViewActivity (request codes 100 and 101), and onActivityResult handles what
 * comes back. Scheduling copies one address set into the selected fields, asks for confirmation,
 * then launches the next screen with those values. Each resume refreshes the count of open orders.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.dorvibex.cleanit.tasks.GetAddressTask;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment implements OnMapReadyCallback{
    private GoogleMap mGoogleMap;
    /**
     * The single pin on the map; every placement removes the previous one first, so only one
     * marker is shown at a time.
     */
    private Marker marker;
    private TextView mCountTextView;
    /**
     * Only 1 and 2 are assigned; callBackDataFromAsyncTask takes any value but 1 as current mode.
     */
    private int locationSelect; //1.Home Address; 2.Current Address
    ParseGeoPoint homeGeoPoint;
    String homeAddress;
    String homeCity;
    String homeState;
    String homeZip;

    ParseGeoPoint currentGeoPoint;
    String currentAddress;
    String currentCity;
    String currentState;
    String currentZip;

    /**
     * Filled by performSchedulePickupAction just before the confirmation dialog and read by
     * showSchedulePickUpScreen, so these must be set before that screen is opened.
     */
    String selectedAddress;
    String selectedCity;
    String selectedState;
    String selectedZip;
    ParseGeoPoint selectedGeoPoint;

    SupportMapFragment mapFragment;
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        myCreateView(rootView);
        // Starts in current-location mode, so scheduling uses the current address until the home
        // button switches modes.
        locationSelect = 2;

        ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.mMenuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuAction();
            }
        });

        mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // The map is taken right away so the listener and my-location layer can be set up in this
        // method, since onMapReady does nothing.
        mGoogleMap = mapFragment.getMap();

        // The listener is set before my-location is enabled so the first fix is caught; it removes
        // itself after that fix.
        mGoogleMap.setOnMyLocationChangeListener(myLocationChangeListener());

        mGoogleMap.setMyLocationEnabled(true);

        mCountTextView = (TextView)rootView.findViewById(R.id.mOrderCountLabel);
        mCountTextView.setText("0");
        TextView titleLabel= (TextView)rootView.findViewById(R.id.mTitleLabel);
        titleLabel.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        //buttons

        ImageButton orderListButton = (ImageButton)rootView.findViewById(R.id.mCartButton);
        orderListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performOrderListAction();
            }
        });

        Button currentButton = (Button)rootView.findViewById(R.id.mSetCurrentButton);
        currentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSetCurrentAction(true);
            }
        });
        currentButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        Button homeButton = (Button)rootView.findViewById(R.id.mSetHomeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSetHomeAction();
            }
        });
        homeButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        Button scheduleButton = (Button)rootView.findViewById(R.id.mSchedulePickDelivery);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSchedulePickupAction();
            }
        });
        scheduleButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());


        return rootView;
    }

    public void onResume(){
        super.onResume();
        SharedHelperObject.getInstance().fetchMonthlyPromo();
        updateOrderNotCompleteCount();
    }

    /**
     * Counts the current user's OrderSummary rows whose status is neither completed nor cancelled;
     * for example, with three orders of which one is completed, the label shows 2.
     */
    protected void updateOrderNotCompleteCount(){
        ArrayList<String> statuses = new ArrayList<String>();
        statuses.add("Order Completed");
        statuses.add("Order Cancelled");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("OrderSummary");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereNotContainedIn("status", statuses);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                // A failed count leaves the number shown before.
                if (e == null) {
                    mCountTextView.setText(String.valueOf(i));
                }
            }
        });

    }

    /**
     * Reuses the last fix stored in SharedHelperObject by the location listener and zooms to level
     * 18. When mShowPrompt is true, it also opens address entry prefilled with the current fields,
     * and the edited result returns as request 101.
     */
    protected void performSetCurrentAction(boolean mShowPrompt){
        locationSelect = 2;
        LatLng loc = SharedHelperObject.getInstance().getCurrentLocation();
        currentGeoPoint = new ParseGeoPoint(loc.latitude, loc.longitude);
        if (marker != null) {
            marker.remove();
        }
        marker = mGoogleMap.addMarker(new MarkerOptions().position(loc));
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 18));
        if (mShowPrompt){
            showCurrentAddressEntryPrompt(currentAddress, currentCity, currentState, currentZip);
        }

    }
    protected void performSetHomeAction(){
        ParseUser user = ParseUser.getCurrentUser();
        // This local variable hides the field of the same name; the field is updated from it
        // further down.
        ParseGeoPoint homeGeoPoint = user.getParseGeoPoint("location");
        if (homeGeoPoint == null){
            homeAddressConfirmation();
        }else {
            LatLng loc = new LatLng(homeGeoPoint.getLatitude(), homeGeoPoint.getLongitude());
            if (marker != null) {
                marker.remove();
            }
            marker = mGoogleMap.addMarker(new MarkerOptions().position(loc));
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 18));
            this.homeGeoPoint = homeGeoPoint;
            // Set before the lookup starts so the callback writes the result into the home fields.
            // The mode stays 1 afterwards, so scheduling uses the home address until current mode
            // is chosen again.
            locationSelect = 1;
            new GetAddressTask(this).execute(String.valueOf(homeGeoPoint.getLatitude()), String.valueOf(homeGeoPoint.getLongitude()));
        }
    }

    protected void performSchedulePickupAction(){

        ParseUser user = ParseUser.getCurrentUser();
        ParseGeoPoint homeLocation = user.getParseGeoPoint("location");

        // A stored home location is required even when current mode is selected; without one, the
        // user is offered the flow that sets a home address.
        if (homeLocation == null ){

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("You have not set your home address. First setup Home address and then start with Scheduling Pickup and Delivery?")
                    .setCancelable(true)
                    .setTitle("Home Address")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton("Set Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Action for 'Yes' Button
                            showQuestionOfSetCurrentASHome();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }else{
            if (locationSelect == 2){//current location
                // In current mode, an empty current address stops the flow; the address is filled
                // by the geocoding callback or by address entry.
                if (GeneralHelper.validateIsEmpty(currentAddress)){
                    GeneralHelper.showDialogBox(getActivity(), "No address selected", "Please select Current or Home Address and try again.", "Ok");
                }else {
                    selectedAddress = currentAddress;
                    selectedCity = currentCity;
                    selectedState = currentState;
                    selectedZip = currentZip;
                    selectedGeoPoint = currentGeoPoint;
                    String addressString = selectedAddress + ", " + selectedCity + ", " + selectedState + ", " + selectedZip;
                    verifyAddressAlert(addressString + "\n\nIs this the address we should use for your pickup appointment?");
                }
            }else{
                //home address
                selectedAddress = user.getString("address");
                selectedCity = user.getString("city");
                selectedState = user.getString("state") ;
                selectedZip = user.getString("zip");
                selectedGeoPoint = user.getParseGeoPoint("location");

                String addressString = selectedAddress + ", " + selectedCity + ", " + selectedState + ", " + selectedZip;
                verifyAddressAlert(addressString + "\n\nIs this the address we should use for your pickup appointment?");
            }
        }

    }

    /**
     * Only the positive button continues to the scheduling screen; Cancel and dismissing the
     * dialog do nothing.
     */
    protected void verifyAddressAlert(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(true)
                .setTitle("Address Confirmation")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Action for 'Yes' Button
                        showSchedulePickUpScreen();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void showSchedulePickUpScreen(){
        // Runs the shared order clean-up before the new scheduling screen starts.
        SharedHelperObject.getInstance().performOrderCleanUp();
        Intent i = new Intent(getActivity(), SchedulePickupActivity.class);
        i.putExtra("address", selectedAddress);
        i.putExtra("city", selectedCity);
        i.putExtra("state", selectedState);
        i.putExtra("zip", selectedZip);
        i.putExtra("latitude", selectedGeoPoint.getLatitude());
        i.putExtra("longitude", selectedGeoPoint.getLongitude());
        // No branch of onActivityResult handles request 200 (or 500 below), so returning from
        // these screens changes no state here; the open-order count is refreshed by onResume
        // instead.
        startActivityForResult(i, 200);
    }
    protected void performOrderListAction(){
        Intent i = new Intent(getActivity(), OrderListActivity.class);
        startActivityForResult(i, 500);
    }

    protected void homeAddressConfirmation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("You have not set up home address. Do you want to do it now?")
                .setCancelable(true)
                .setTitle("Home Address")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton("Set Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Action for 'Yes' Button
                        showQuestionOfSetCurrentASHome();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void showQuestionOfSetCurrentASHome(){
       // Without any current point, there is nothing to offer as home, so the user goes straight
       // to manual entry.
       if (currentGeoPoint == null){
           showAddressEntryPrompt();
       }else {
           String addressString = currentAddress + ", " + currentCity + ", " + currentState + ", " + currentZip;
           AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
           builder.setMessage("Is this your home address?\n" + addressString)
                   .setCancelable(true)
                   .setTitle("Address")
                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // Action for 'NO' Button
                           showAddressEntryPrompt();
                       }
                   })
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // Action for 'Yes' Button
                           setCurrentAsHome();
                       }
                   });
           AlertDialog alert = builder.create();
           alert.show();
       }
    }

    /**
     * The addressType extra tells the returned result to be saved as home; onActivityResult uses
     * that returned value, not the request code, to decide.
     */
    protected void showAddressEntryPrompt() {
        Intent i = new Intent(getActivity(), AddressViewActivity.class);
        i.putExtra("addressType", "setHomeAddress");
        startActivityForResult(i, 100);
    }

    protected void showCurrentAddressEntryPrompt(String address, String city, String state, String zip) {
        Intent i = new Intent(getActivity(), AddressViewActivity.class);
        i.putExtra("address", address);
        i.putExtra("city", city);
        i.putExtra("state", state);
        i.putExtra("zip", zip);
        i.putExtra("addressType", "setCurrentAddress");
        startActivityForResult(i, 101);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only address-entry results with RESULT_OK are handled. Missing coordinates default to
        // 0.0, 0.0.
        if ((requestCode == 100 || requestCode == 101) && resultCode == Activity.RESULT_OK){
            String address = data.getStringExtra("address");
            String city = data.getStringExtra("city");
            String state = data.getStringExtra("state");
            String zip = data.getStringExtra("zip");
            String addressType = data.getStringExtra("addressType");
            double latitude = data.getDoubleExtra("latitude", 0.0);
            double longitude = data.getDoubleExtra("longitude", 0.0);
            // A home result is saved to Parse. Any other type only replaces the in-memory current
            // fields, without a new geocoding lookup.
            if (addressType.equalsIgnoreCase("setHomeAddress")){
                saveAddressToParse(address, city, state, zip, new ParseGeoPoint(latitude, longitude));
            }else{
                currentAddress = address;
                currentCity = city;
                currentState = state;
                currentZip = zip;
                currentGeoPoint = new ParseGeoPoint(latitude, longitude);
            }

        }
    }

    protected void setCurrentAsHome(){
        saveAddressToParse(currentAddress, currentCity, currentState, currentZip, currentGeoPoint);
    }

    /**
     * The values are put on the local user object first and then saved in the background while the
     * progress indicator shows. On success, performSetHomeAction reads the new location back,
     * moves the marker there and starts the home lookup. On failure, the server's message is shown
     * in a dialog.
     */
    protected void saveAddressToParse(final String address, final String city, final String state, final String zip, final ParseGeoPoint location){
        ParseUser user = ParseUser.getCurrentUser();
        user.put("address", address);
        user.put("city", city);
        user.put("state", state);
        user.put("zip", zip);
        user.put("location", location);
        showProgress(true);
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                showProgress(false);
                if (e == null) {
                    performSetHomeAction();
                } else {
                    GeneralHelper.showDialogBox(getActivity(), "Error", e.getLocalizedMessage(), "Ok");
                }
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

    }

    /**
     * Handles one fix. It stores the position for performSetCurrentAction, moves the marker,
     * records currentGeoPoint and starts geocoding. It does not change locationSelect, so the
     * looked-up address lands in whichever set the mode names when the callback arrives.
     */
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener() {
        return new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {

                LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
                SharedHelperObject.getInstance().setCurrentLocation(loc);
                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                if (marker != null) {
                    marker.remove();
                }
                marker = mGoogleMap.addMarker(new MarkerOptions().position(loc));
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, 18));
                currentGeoPoint = new ParseGeoPoint(latitude, longitude);
                new GetAddressTask(HomeFragment.this).execute(String.valueOf(latitude), String.valueOf(longitude));
                // only the first location fix is used
                mGoogleMap.setOnMyLocationChangeListener(null);
            }
        };
    }

    protected void menuAction(){
        // The side menu is opened only when the host activity is HomeActivity; otherwise the tap
        // does nothing.
        if (getActivity() instanceof HomeActivity){
            ((HomeActivity)getActivity()).showHidMenu(true);
        }
    }

    /**
     * Receives the address parts from the GetAddressTask started with this fragment. Because the
     * mode is read when the result arrives, a home lookup followed by a switch to current mode
     * before it returns would write the home result into the current fields.
     */
    public void callBackDataFromAsyncTask(final String address, final String city, final String state, final String zip) {
        if (locationSelect == 1){
            homeAddress = address;
            homeCity = city;
            homeState = state;
            homeZip = zip;
        }else{
            currentAddress = address;
            currentCity = city;
            currentState = state;
            currentZip = zip;
        }
        Log.d("AddressLookup", address);
    }


}
