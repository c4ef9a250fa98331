/*
 * Drives a staged booking screen: the user picks a service type, then a pickup hour slot, then a
 * drop-off slot, then confirms the delivery address before order details open. currentStage (2, 6,
 * 8 or 9) decides which input and summary layouts reloadView shows, and the step handlers set a
 * selection or the stage and then call reloadView. On creation, a chain of background Parse
 * queries fills the shared driver collections in a fixed order: drivers near the pickup point,
 * drivers by home location, their ProviderSetting records (radii and appointments per hour), then
 * their WorkHours records. fetchSchedule builds hourly slots for a date, and a tapped slot is
 * accepted only when getDriverFor finds a driver whose area flags, work hours and hourly capacity
 * allow it. The final selections go through the SharedHelperObject singleton to the order detail
 * screen.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.AppointmentStructure;
import com.dorvibex.cleanit.helper.DriverStructure;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class SchedulePickupActivity extends Activity {

	/** Request code for the address view activity. */
	private final static int ADDRESS_VIEW_ACTIVITY_ID = 100;

	/** Request code for the order detail activity. */
	private final static int ORDER_DETAIL_ACTIVITY_ID = 101;
	
	/**
	 * Each booking step has an input layout and a summary layout with its text view; reloadView
	 * shows or hides them as a set for the current stage.
	 */
	private LinearLayout pickUpAddressLayout;
	private TextView pickupAddress;

	private LinearLayout mServiceTypeLayout;
	private RadioGroup mServiceTypeRadioGroup;

	private LinearLayout mServiceSelectedLayout;
	private TextView mServiceTypeText;

	private LinearLayout mSelectPickupApptLayout;
	private TextView mSelectPickupApptTextView;

	private LinearLayout mPickUpApptSelectedLayout;
	private TextView mPickUpTimeText;

	private LinearLayout mSelectDeliveryApptLayout;
	private TextView mSelectDeliveryApptTextView;

	private LinearLayout mDeliveryApptSelectedLayout;
	private TextView mDeliveryTimeText;

	private LinearLayout mContinueLayout;

	/**
	 * Pickup address as received in the launching intent's extras; it is also shown in the address
	 * cell and in the confirm dialog.
	 */
	private String selectedAddress;
	private String selectedCity;
	private String selectedState;
	private String selectedZip;
	private ParseGeoPoint selectedGeoPoint;

	/**
	 * Delivery address: copied from the pickup fields on confirm, or taken from the address
	 * picker's result.
	 */
	private String deliveryAddress;
	private String deliveryCity;
	private String deliveryState;
	private String deliveryZip;
	private ParseGeoPoint deliveryGeoPoint;
	
	/**
	 * selectedPickUpTime is the tapped button's label, such as "7:00 AM - 8:00 AM";
	 * selectedPickUpActualTime is that slot's starting hour, read from the button tag.
	 */
	Date selectedPickUpDate;
	String selectedPickUpTime;
	int selectedPickUpActualTime;
	
	/**
	 * Same pair for drop-off; a null selectedDropDate makes showDropOffTimeCell derive a default
	 * from the pickup date.
	 */
	Date selectedDropDate;
	String selectedDropOffTime;
	int selectedDropOffAcutalTime;
	
	/**
	 * Drivers accepted for the chosen slots; the drop-off driver is the pickup driver whenever
	 * isAvailable accepts that driver for the drop-off slot.
	 */
	ParseObject selectedPickUpDriver;
	ParseObject selectedDropOffDriver;
	
	/**
	 * currentStage is 2 (service), 6 (pickup time), 8 (drop-off time) or 9 (summary); serviceType
	 * is 0 for normal and 1 for rush, as set by onChangedServiceType.
	 */
	int currentStage;
	int serviceType;
	
	/**
	 * driverDict is keyed by user objectId and holds the near and home flags; driverList holds the
	 * same users in the order the queries added them, which is the order getDriverFor tries them
	 * in.
	 */
	private Hashtable <String,DriverStructure> driverDict; 
	private ArrayList <ParseObject> driverList;
	
    /**
     * WorkHours record per driver, keyed by user objectId; isAvailable treats a missing entry as
     * unavailable.
     */
    private Hashtable <String,ParseObject> workHoursObjectArray;
    
    /**
     * Appointments per hour each driver may take at this address, keyed by user objectId;
     * fetchSettings stores 0 when a radius check fails.
     */
    private Hashtable <String,Integer> settingApptPerHourArray;
    
	/**
	 * Bookable slots for one date, cleared and rebuilt by each fetchSchedule call and read by the
	 * show...TimeCell methods to fill the buttons.
	 */
	private ArrayList <AppointmentStructure> cellStatus;
	
	private ArrayList <Date> dateArray;
	private ArrayList <String> dateStringArray;

	/**
	 * Hour of timeArray[0], so a slot starting at hour h takes its label from index h -
	 * settingStartTime.
	 */
	int settingStartTime;
	
	/**
	 * One label per hour from 6:00 AM to 11:00 PM, 18 entries; a slot reads both index and index +
	 * 1, so its start hour must be 22 or less.
	 */
	String timeArray[];
	

    /**
     * Both full formats give text like "Monday, Jan 05"; dayDateFormatter gives only the weekday,
     * which isAvailable lowercases to pick the WorkHours list.
     */
    protected SimpleDateFormat pickerDateFormatter;
    protected SimpleDateFormat viewDateFormatter;

    protected SimpleDateFormat dayDateFormatter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Views must be bound before anything below touches them; initializeViews also attaches
		// the service-type listener.
		setContentView(R.layout.activity_schedule_pickup);
		initializeViews();
		
		// Set Typeface

		TextView label = (TextView) findViewById(R.id.mTitleLabel);
		label.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
		
		ImageButton backButton = (ImageButton) findViewById(R.id.mBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				performBackAction();
			}
		});

		// The extras carry the pickup address; a missing latitude or longitude reads as 0.0.
		Bundle extras = getIntent().getExtras();
		
		if(extras != null){
			
			selectedAddress = extras.getString("address");
			selectedCity = extras.getString("city");
			selectedState = extras.getString("state");
			selectedZip = extras.getString("zip");
			double latittude = extras.getDouble("latitude");
			double longitude = extras.getDouble("longitude");
						
			selectedGeoPoint = new ParseGeoPoint(latittude,longitude);
			
		}
		
		dateArray = new ArrayList <Date>();
		dateStringArray = new ArrayList <String>();

		settingApptPerHourArray = new Hashtable <String,Integer>();
    	workHoursObjectArray = new Hashtable <String,ParseObject> ();

    	// Must match the hour of timeArray[0]; fetchSchedule subtracts it to index the labels.
    	settingStartTime = 6;
		
		timeArray = new String[] {
				"6:00 AM",
				"7:00 AM",
				"8:00 AM",
				"9:00 AM",
				"10:00 AM",
				"11:00 AM",
				"12:00 PM",
				"1:00 PM",
				"2:00 PM",
				"3:00 PM",
				"4:00 PM",
				"5:00 PM",
				"6:00 PM",
				"7:00 PM",
				"8:00 PM",
				"9:00 PM",
				"10:00 PM",
				"11:00 PM"
						};

		cellStatus = new ArrayList <AppointmentStructure>();

    	pickerDateFormatter = new SimpleDateFormat("EEEE, MMM dd");
        viewDateFormatter = new SimpleDateFormat("EEEE, MMM dd");
        dayDateFormatter = new SimpleDateFormat("EEEE");

        // Start at the service-type step.
        currentStage = 2;

		driverList = new ArrayList<ParseObject>();
		
		driverDict = new Hashtable <String,DriverStructure>();
		
		// Starts the asynchronous query chain; reloadView runs at once without waiting, since the
		// service step needs no driver data.
		fetchDrivers();
		
		reloadView();
		

		
	}
	
	/**
	 * First query of the chain: up to 100 users of type Driver whose location lies within 100
	 * miles of the pickup point. Each is marked near for now; fetchSettings later recomputes that
	 * flag against the driver's own radius. Both collections are cleared before filling so a rerun
	 * does not duplicate entries, and only a successful query moves on to fetchDriversHomeLocs.
	 */
	protected void fetchDrivers(){
		
	       ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();
	        innerQuery.whereWithinMiles("location",selectedGeoPoint,100.0);
	        innerQuery.whereEqualTo("type", "Driver");
	        
	        innerQuery.orderByAscending("location");
	        innerQuery.setLimit(100);

	        innerQuery.findInBackground(new FindCallback<ParseUser>() {
				
				@Override
				public void done(List<ParseUser> drivers, ParseException e) {
					if(e == null){

						driverList.clear();

						driverDict.clear();

						for (ParseObject driver : drivers) {
							
							DriverStructure driverStruct = new DriverStructure();
							driverStruct.setDriverObject(driver);
							driverStruct.setIsNear(true);

							driverDict.put(driver.getObjectId(), driverStruct);

						    driverList.add(driver);
						}
						
						fetchDriversHomeLocs();
			
					}
					else {
						// A failed lookup says so, rather than leave the list empty as if the area had no driver.
						GeneralHelper.showDialogBox(SchedulePickupActivity.this, "Error", e.getLocalizedMessage(), "Ok");
					}
				}
			});
		
	}
	
	/**
	 * Second query: ProviderSetting records whose home location lies within 30 miles of the pickup
	 * point, with the user included so its objectId can be read. A driver already known is flagged
	 * as home too; an unknown one is added to both collections as home but not near, so the later
	 * queries that filter on driverList include it. The chain moves on to fetchSettings only when
	 * this query succeeds.
	 */
	protected void fetchDriversHomeLocs(){
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProviderSetting");
		
		query.whereWithinMiles("homeLocation", selectedGeoPoint, 30.0);
	    
		query.orderByAscending("homeLocation");
	    
		query.include("user");

		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> settings, ParseException e) {
				if(e == null){
					for (ParseObject seetingObj : settings) {
						ParseUser obj = seetingObj.getParseUser("user");
						if(obj != null){
							DriverStructure driverStruct = driverDict.get(obj.getObjectId());
							if(driverStruct != null){
								driverStruct.setIsHome(true);
							}
							else {
								DriverStructure newdriverStruct = new DriverStructure();
								newdriverStruct.setDriverObject(obj);
								newdriverStruct.setIsNear(false);
								newdriverStruct.setIsHome(true);	
								driverDict.put(obj.getObjectId(), newdriverStruct);
							    driverList.add(obj);
							}
						    												
						}
						
					}
					
					fetchSettings();
				}
			}
		});
		
	}
	
	/**
	 * Third query: the ProviderSetting of each driver in driverList, which is why it must run
	 * after both earlier queries. For each, the straight-line distance from the pickup point to
	 * the driver's current location is tested against radiusCurrent, and then, when a home
	 * location is set, the distance to it against radiusMain; each test stores apptPerHour or 0
	 * and sets its flag. Every outcome, including failure, goes on to fetchWorkHours.
	 */
	protected void fetchSettings(){
		
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProviderSetting");
		
		query.whereContainedIn("user", driverList);
		query.include("user");

		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if(e == null){

					// An empty result skips the distance tests, leaving the flags as the earlier
					// queries set them and no apptPerHour entry for any driver.
					if(objects.size() > 0){
						
						Location pointALocation = new Location("Location A");
						pointALocation.setLatitude(selectedGeoPoint.getLatitude());
						pointALocation.setLongitude(selectedGeoPoint.getLongitude());
						
						for (ParseObject seetingObj : objects) {
							ParseUser user = seetingObj.getParseUser("user");
							
							DriverStructure driverStruct = driverDict.get(user.getObjectId());
							
							driverStruct.setSettingObject(seetingObj);
							
							int radius = seetingObj.getInt("radiusCurrent");
							
							ParseGeoPoint pointB = user.getParseGeoPoint("location");
							
							// A driver found only by home location may have no current location,
							// and then is not near.
							double distance = Double.MAX_VALUE;
							if(pointB != null){
						        Location pointBLocation = new Location("Location B");
						        pointBLocation.setLatitude(pointB.getLatitude());
						        pointBLocation.setLongitude(pointB.getLongitude());
							
								// Metres to miles
								distance = pointALocation.distanceTo(pointBLocation)*0.000621371192;
							}

							// Distances are in miles and the test is strict. For example, 20,000 m
							// gives about 12.43 miles: it passes a radiusCurrent of 13 but not 12,
							// and Double.MAX_VALUE fails against any int radius.
							if(distance < radius){
								settingApptPerHourArray.put(user.getObjectId(), seetingObj.getInt("apptPerHour"));	
								driverStruct.setIsNear(true);
							}
							else {
								settingApptPerHourArray.put(user.getObjectId(), 0);
								driverStruct.setIsNear(false);	
							}
							
							// When a home location is set, this second test runs after the first
							// and its put replaces the apptPerHour value the first one stored for
							// this user.
							ParseGeoPoint pointC  = seetingObj.getParseGeoPoint("homeLocation");
							
							if(pointC != null){
								 radius = seetingObj.getInt("radiusMain");
								
								Location pointCLocation = new Location("Location C");
								pointCLocation.setLatitude(pointC.getLatitude());
								pointCLocation.setLongitude(pointC.getLongitude());
								
								distance = pointALocation.distanceTo(pointCLocation)*0.000621371192;
								
								if(distance < radius){
									settingApptPerHourArray.put(user.getObjectId(), seetingObj.getInt("apptPerHour"));
									driverStruct.setIsHome(true);										
								}
								else {
									settingApptPerHourArray.put(user.getObjectId(), 0);
									driverStruct.setIsHome(false);	
								}
							}
							
							
							
				           
						}
					
						
						fetchWorkHours();
					}
					else {
						
						fetchWorkHours();
						
					}
				}
				else {
					
					// A failed settings query is only logged, not shown to the user, and the chain
					// still continues.
					fetchWorkHours();
					
					Log.d("SchedulePickupActivity",e.getLocalizedMessage());
					
				}
			}
		});
		
	}
	/**
	 * Last query of the chain: the WorkHours record of each driver in driverList, stored by user
	 * objectId for isAvailable. A failure here is shown in a dialog.
	 */
	protected void fetchWorkHours(){
		
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("WorkHours");
		
		query.whereContainedIn("user", driverList);
		query.include("user");

		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if(e == null){
					
					for (ParseObject workHoursObj : objects) {
						ParseUser user = workHoursObj.getParseUser("user");
						
						// A later record for the same user replaces an earlier one.
						workHoursObjectArray.put(user.getObjectId(), workHoursObj);	
						
					}
					

					
				}
				else {
					GeneralHelper.showDialogBox(SchedulePickupActivity.this, "Error", e.getLocalizedMessage(), "Ok");
				}
			}
		});
		
	}
     
	/**
	 * Returns to the pickup-time step and redraws it.
	 */
	protected void updateDisplay(){
		
		currentStage = 6;
		
		
       	 reloadView();
	}
	
	/**
	 * Rebuilds cellStatus with one-hour slots for the given date, from the slot starting at 7 AM
	 * up to the one starting at 8 PM. The rush rules depend on currentStage, so the caller must
	 * set the stage before calling. A slot is kept only when GeneralHelper.isTimePassed returns
	 * true for the date and its hour. Drivers are not consulted here; availability is checked only
	 * when a slot is tapped.
	 */
	protected void fetchSchedule(Date currentDate){
		
		cellStatus.clear();
		
		String startHour = "7";
		String endHour = "21";

			if(!startHour.equalsIgnoreCase("-1")){
				int start = Integer.parseInt(startHour);
				int end = Integer.parseInt(endHour);

				int breakStart = -1;
				int breakEnd = -1;
				
				// Example: hours 7 to 20 give label index 1 to 14, so labels run from "7:00 AM -
				// 8:00 AM" to "8:00 PM - 9:00 PM", at most 14 slots for the 14 buttons.
				for(int i = start;i < end;i++){
					
					// For rush pick-up this leaves hours 7 to 10, four slots; the rush drop-off
					// rules below leave hours 18 and 19, two slots.
					if(currentStage == 6 && serviceType == 1 && i >= 11){
						
						// Rush pick-ups are offered only before 11 AM
						
					}
					else if(currentStage == 8 && serviceType == 1 && GeneralHelper.isSameDate(selectedPickUpDate, selectedDropDate) && (i < 18 || i > 19)){
						
						// Same-day rush drop-offs are offered only from 6 PM to 8 PM
						
					}
					else if(currentStage == 8 && serviceType == 1  && GeneralHelper.checkIfMonday(selectedDropDate) && (i < 18 || i > 19)){
						
						// Monday rush drop-offs are offered only from 6 PM to 8 PM
						
					}
					else {
					
					
					
				    int index = i - settingStartTime;
					
					AppointmentStructure appt = new AppointmentStructure();	
					appt.setActualTime(i);
					appt.setStartLabel(timeArray[index]);
					appt.setEndLabel(timeArray[index+1]);
					
					// Slots inside the break range [breakStart, breakEnd) get type 4 and are not
					// added; all others get type 1.
					if(breakStart == -1){
						appt.setAppointmentType(1);
					}
					else {
						
						if(i >= breakStart && i < breakEnd){
							appt.setAppointmentType(4);
						}
						else {
							appt.setAppointmentType(1);
						}
					}
					
				    appt.setShowDates(true);
					
				    if(appt.getAppointmentType() == 1){
				    	
				    	if(GeneralHelper.isTimePassed(currentDate, appt.getActualTime())){
				    		cellStatus.add(appt);
				    	}
				    	
				    }
					
				}
					
				}
			}
						
		
	}
	
	protected void fetchScheduleOld(Date currentDate){
		
	}
	
     /**
      * Returns the first driver, in driverList order, that isAvailable accepts for the date and
      * hour, or null when none does, as when the fetch chain has not yet filled driverList.
      */
     protected ParseObject getDriverFor(Date currentDate,int time){
     	
     	for(ParseObject driver : driverList){
     		
     		if(isAvailable(driver,currentDate,time)){
     			return driver;
     		}
     		
     	}
     	
     	return null;
     }
	
     /**
      * Tests one driver for one date and starting hour through three gates: area, work hours and
      * capacity. The area gate passes when the driver is near, the date is the current date per
      * GeneralHelper.isSameDate, or the driver is home. The weekday list holds start and end hours
      * as strings, with "-1" meaning no work that day, and the break list holds two hours the same
      * way, with -1 meaning no break. Example: hours 8 to 17 with a 12 to 13 break accept 8 to 11
      * and 13 to 16, and reject 12 and 17.
      */
     protected boolean isAvailable(ParseObject driver,Date currentDate,int time){
     
     
     	
 		int count = 0;
 		
 		DriverStructure driverStruct = driverDict.get(driver.getObjectId());
 		if(driverStruct == null){
 			return false;
 		}

 		if(!(driverStruct.isNear() || GeneralHelper.isSameDate(currentDate, new Date()))){
 			
 			if(!driverStruct.isHome()){
     			return false;
     		}
 			
 		}
 		
 		
 		
 		ParseObject workHoursObject = workHoursObjectArray.get(driver.getObjectId());
 		
 		if(workHoursObject == null){
 			return false;
 		}
 		
 		
 		// Lowercase full weekday name in the default locale, such as "monday", used as the
 		// WorkHours field name.
 		String dayStr = dayDateFormatter.format(currentDate).toLowerCase();
     	
 		List <String>  workHoursArray = workHoursObject.getList(dayStr);
 		
 		String startHour = workHoursArray.get(0);
 		String endHour = workHoursArray.get(1);
 		
 		
 		List <String>  breakHours = workHoursObject.getList("break");
 		
 		int breakStartHour = Integer.parseInt(breakHours.get(0));
 		int breakEndHour = Integer.parseInt(breakHours.get(1));
         
 		
 		
 		boolean available = false;

 		if(!startHour.equalsIgnoreCase("-1")){
			int start = Integer.parseInt(startHour);
			int end = Integer.parseInt(endHour);

			if(breakStartHour != -1){
				
				if(start <= time && time < end){
					
					if(time >= breakStartHour && time < breakEndHour){
						available = false;
					}
					else {
						available = true;
					}
					
				}
				
			}
			else {
				
				if(start <= time && time < end){
					
				
						available = true;
					
					
				}
				
			}
			
		}

		if(available){
			
			// Capacity gate: the driver's existing appointment count for this date and hour, from
			// GeneralHelper.getTotalAppt, must stay below apptPerHour; with apptPerHour 3, counts
			// 0 to 2 pass and 3 fails.
			count = checkForTotalAppt(driver,currentDate,time);
			
			  int settingApptPerHourNum = 0;
		      
			  // The value comes from fetchSettings, and a driver outside both radii holds 0 here,
			  // so count < 0 never passes. A driver with no setting, or after a failed settings
			  // query, has no entry and keeps 0.
			  if(settingApptPerHourArray.get(driver.getObjectId()) != null){
			  settingApptPerHourNum = settingApptPerHourArray.get(driver.getObjectId());
			  }
		
	    	if(count < settingApptPerHourNum){
	    		
	    		return true;
	    	}
	    	
			
		}
    	
		return false;
     
	}
	

    protected int checkForTotalAppt(ParseObject driver,Date currentDate,int time){
    	
    	return GeneralHelper.getTotalAppt(driver, currentDate, time);
    }
	
	
	
	
	/**
	 * Shows and hides the step layouts for currentStage and refreshes their text. Stage 2 shows
	 * the service choice, 6 the service summary and pickup slots, 8 the pickup summary and
	 * drop-off slots, and 9 every summary plus the continue button. Any other stage value leaves
	 * the views unchanged. The show...TimeCell calls rebuild the slot buttons, so each reload
	 * recomputes the slots.
	 */
	protected void reloadView(){
		
		if(currentStage == 2){
			
			Log.d("Milo","reloadView STAGE_PICK_SERVICE");
			
			showPickUpAddressCell();
						
			showServiceInputCell();

			hideLayout(mServiceSelectedLayout);

			hideLayout(mSelectPickupApptLayout);
			hideLayout(mPickUpApptSelectedLayout);
			hideLayout(mSelectDeliveryApptLayout);
			hideLayout(mDeliveryApptSelectedLayout);
			
			hideLayout(mContinueLayout);
			
		}
	
		
		else if(currentStage == 6){
			
			Log.d("Milo","reloadView STAGE_PICK_PICKUP_TIME");
			showPickUpAddressCell();
			
			showServiceOutputCell();
			
			
			showPickUpTimeCell();
			
			hideLayout(mServiceTypeLayout);

			hideLayout(mPickUpApptSelectedLayout);
			hideLayout(mSelectDeliveryApptLayout);
			hideLayout(mDeliveryApptSelectedLayout);
			
			hideLayout(mContinueLayout);

		}					
	
		else if(currentStage == 8){
			
				showPickUpAddressCell();
				
				showServiceOutputCell();
				showPickUpOutputCell();
				showDropOffTimeCell();
			
				hideLayout(mServiceTypeLayout);

				hideLayout(mSelectPickupApptLayout);

				hideLayout(mDeliveryApptSelectedLayout);

				hideLayout(mContinueLayout);

			}	
		else if(currentStage == 9){
			
			showPickUpAddressCell();
			
			showServiceOutputCell();
			showPickUpOutputCell();
			showDropOffOutputCell();
			
			showContinueCell();
			
			
			hideLayout(mServiceTypeLayout);

			hideLayout(mSelectPickupApptLayout);
			hideLayout(mSelectDeliveryApptLayout);

			
		}	
	}
	
	protected void showContinueCell(){
		
		mContinueLayout.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * The summary text is the formatted date, a line break, then the chosen slot label.
	 */
	protected void showDropOffOutputCell(){
		
		mDeliveryApptSelectedLayout.setVisibility(View.VISIBLE);

		String time = viewDateFormatter.format(selectedDropDate) + "\n" + selectedDropOffTime;
	
		mDeliveryTimeText.setText(time);
		
	}
	
	/**
	 * With no drop date yet, this takes the first allowed drop date for the service type, derived
	 * from the pickup date. Because currentStage is 8 here, fetchSchedule applies the rush
	 * drop-off rules. All 14 buttons are hidden first; the first n are then shown for the n slots
	 * in order, each tagged with its start hour as an Integer for the click handler.
	 */
	protected void showDropOffTimeCell(){
		
		
		mSelectDeliveryApptLayout.setVisibility(View.VISIBLE);

	
        
		if(selectedDropDate == null){
			
	           if(serviceType == 0){
	        	   
	          	   selectedDropDate = GeneralHelper.getNextDateForNormalDropOff(selectedPickUpDate);
	        	   
	           }
	           else {
	        	   
	          	   selectedDropDate = GeneralHelper.getNextDateForRushDropOff(selectedPickUpDate);

	          	   
	           }
	           
		}
		
		 mSelectDeliveryApptTextView.setText(viewDateFormatter.format(selectedDropDate));
		 fetchSchedule(selectedDropDate);
		
	       for(int i = 0;i < 14;i++){
	   			Button button = (Button) findViewById(getDeliveryButtonId(i));
	   			button.setVisibility(View.GONE);
	   		}
			
	       int i = 0;
	       int j = 1;
	       for(AppointmentStructure appt : cellStatus){
	        	
	        		   if(appt.getAppointmentType() == 1){
	        			   
	        			    if(GeneralHelper.isTimePassed(selectedDropDate, appt.getActualTime())){
	        			   
		    	   			Button button = (Button) findViewById(getDeliveryButtonId(i));
		    				button.setTag(appt.getActualTime());
		        			String str = appt.getStartLabel() + " - "+appt.getEndLabel() ;
		        			button.setText(str);
		        			button.setVisibility(View.VISIBLE);
		        			i++;
	        		   }
	        		   }
				j++;
			}
		
	}
	protected void showPickUpOutputCell(){
		
		mPickUpApptSelectedLayout.setVisibility(View.VISIBLE);
		
		
		String time = viewDateFormatter.format(selectedPickUpDate) + "\n" + selectedPickUpTime;
		
		mPickUpTimeText.setText(time);
		
	}
	/**
	 * Does its work only at stage 6. With no pickup date, it tries the current date and, when that
	 * yields no slot, moves to GeneralHelper.getNextDateForPickUp; it then rebuilds the slots for
	 * the chosen date and fills the buttons the same way as the drop-off cell.
	 */
	protected void showPickUpTimeCell(){
		
		mSelectPickupApptLayout.setVisibility(View.VISIBLE);
   
		if(currentStage == 6){
			
			if(selectedPickUpDate == null){
				
		        selectedPickUpDate = new Date();
		        
		        fetchSchedule(selectedPickUpDate);
		        
		        if(cellStatus.size() == 0){
		        	
		        	selectedPickUpDate = GeneralHelper.getNextDateForPickUp(selectedPickUpDate);

		        }
				
				
			}
			
			
			

	   		mSelectPickupApptTextView.setText(viewDateFormatter.format(selectedPickUpDate));
	   		
			 fetchSchedule(selectedPickUpDate);
			 
		       for(int i = 0;i < 14;i++){
		   			Button button = (Button) findViewById(getPickUpButtonId(i));
		   			button.setVisibility(View.GONE);
		   		}
				
		       int i = 0;
		       int j = 1;
		       for(AppointmentStructure appt : cellStatus){
		        	
		        		   if(appt.getAppointmentType() == 1){
		        			   
		        			    if(GeneralHelper.isTimePassed(selectedPickUpDate, appt.getActualTime())){
		        			   
			    	   			Button button = (Button) findViewById(getPickUpButtonId(i));
			    				button.setTag(appt.getActualTime());
			        			String str = appt.getStartLabel() + " - "+appt.getEndLabel() ;
			        			button.setText(str);
			        			button.setVisibility(View.VISIBLE);
			        			i++;
		        		   }
		        		   }
					j++;
				}
			
		}
		
			
		
		
	}
	
	
	/**
	 * serviceType 0 shows Normal; any other value shows Rush.
	 */
	protected void showServiceOutputCell(){
		
		mServiceSelectedLayout.setVisibility(View.VISIBLE);
		
		if(serviceType == 0){
			
			mServiceTypeText.setText("Normal");
			
		}
		else {
			
			mServiceTypeText.setText("Rush");
			
		}
		
		
	}
	
	/**
	 * Builds "address,\ncity,state zip"; a null part is appended as the text null.
	 */
	protected void showPickUpAddressCell(){

Log.d("Milo","In showPickUpAddressCell");
		
		pickUpAddressLayout.setVisibility(View.VISIBLE);
		
		StringBuffer addressString = new StringBuffer("");
		addressString.append(selectedAddress);
		addressString.append(",\n");
		addressString.append(selectedCity);
		addressString.append(",");
		addressString.append(selectedState);
		addressString.append(" ");
		addressString.append(selectedZip);
		
		pickupAddress.setText(addressString);
		
		
	}
	
	/**
	 * The listener is detached while check(-1) clears the choice, so clearing does not count as a
	 * new selection, and it is attached again afterward.
	 */
	protected void showServiceInputCell(){
		
Log.d("Milo","In showServiceInputCell");
		
		mServiceTypeLayout.setVisibility(View.VISIBLE);

		mServiceTypeRadioGroup.setOnCheckedChangeListener(null);
		mServiceTypeRadioGroup.check(-1);
		mServiceTypeRadioGroup.setOnCheckedChangeListener(serviceTypeChangeListener);
		
		
		
	}
	

	protected void hideLayout(LinearLayout layout){
		
Log.d("Milo", "In hideLayout: ");
		
		layout.setVisibility(View.GONE);
		
	}

	/**
	 * Ignores a change to no selection (-1), so only a real choice moves the flow on.
	 */
	protected RadioGroup.OnCheckedChangeListener serviceTypeChangeListener = new RadioGroup.OnCheckedChangeListener() {
	
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
Log.d("Milo", "Current Checked Id: " + group.getCheckedRadioButtonId());
	
    	if(group.getCheckedRadioButtonId() != -1){
			
		onChangedServiceType();
		
    	}
	
		}
		
	};
	
	/**
	 * Any checked button other than the normal one means rush; the flow then moves to the
	 * pickup-time step.
	 */
	protected void onChangedServiceType(){
		
Log.d("Milo", "In onChangedServiceType");

		
		if(mServiceTypeRadioGroup.getCheckedRadioButtonId() == R.id.mNormalRadioButton){
		
			serviceType = 0;
			
		}
		else {
			
			serviceType = 1;
			
		}
		
		currentStage = 6;
		
		reloadView();
		
	}
	
	/**
	 * Returns to the service step; the pickup and drop-off selections stay in their fields.
	 */
	protected void onTouchEditServiceType(){
		
Log.d("Milo", "In onTouchEditServiceType");

		
	currentStage = 2;
		
		reloadView();
		
	}
	 
    /**
     * Date dialog limited to a range that reports the chosen date back to the activity. initalize
     * must run before show, because onCreateDialog reads setDate, startDate and endDate.
     */
    public static class DatePickerFragment extends DialogFragment
                                implements DatePickerDialog.OnDateSetListener {
    	
    	SchedulePickupActivity activity;

		Date startDate;
		Date endDate;
		Date setDate;
		
        public void initalize(SchedulePickupActivity act,Date stDate,Date enDate,Date current){
        	
        	activity = act;
        	
        	startDate = stDate;
        	
        	endDate = enDate;
        	
        	setDate = current;
        	
        	
        }
        
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the preset date as the default date in the picker
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(setDate);
            
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
              
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            
            dialog.getDatePicker().setMinDate(startDate.getTime());
            
            dialog.getDatePicker().setMaxDate(endDate.getTime());
            
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
        
        	Calendar calendar = Calendar.getInstance();
        	
            // The month is zero-based from the picker, as Calendar expects; hour and minute stay
            // those of the moment the date is set.
            calendar.set(year, month, day);
            
            activity.selectedPickerDate(calendar.getTime());
        }
    }
    
/**
 * At stage 6 the pickup range runs from now to get10DaysInFuture of now. Otherwise the drop-off
 * range starts at the first allowed drop date for the service type, derived from the pickup date,
 * and ends at get10DaysInFuture of that date, with the picker opened on the start date.
 */
protected void showSelectDateView(){
	if(currentStage == 6){
			
			 DatePickerFragment newFragment = new DatePickerFragment();
		        
			 newFragment.initalize(this,new Date(),GeneralHelper.get10DaysInFuture(new Date()),new Date());
		        
		        // Show the Date Picker
			 newFragment.show(getFragmentManager(), "");
		
	}
	else {
		
     Date nDate = null;
        	
        	if(serviceType == 0){
        	

        	
        	         nDate = GeneralHelper.getNextDateForNormalDropOff(selectedPickUpDate);
        	
        	
        	 DatePickerFragment newFragment = new DatePickerFragment();
             
        	 newFragment.initalize(this,nDate,GeneralHelper.get10DaysInFuture(nDate),nDate);
             
             // Show the Date Picker
        	 newFragment.show(getFragmentManager(), "");
        		
        	
        		
        		
        		
        	}
        	else {

        	
        	 nDate = GeneralHelper.getNextDateForRushDropOff(selectedPickUpDate);
             
        	
        	 DatePickerFragment newFragment = new DatePickerFragment();
             
        	 newFragment.initalize(this,nDate,GeneralHelper.get10DaysInFuture(nDate),nDate);
             
             // Show the Date Picker
        	 newFragment.show(getFragmentManager(), "");
        		
  
        	}
	}
	
}

/**
 * A new pickup date clears the drop date, so showDropOffTimeCell derives a fresh default from the
 * new pickup date.
 */
protected void selectedPickerDate(Date newDate){

	if(currentStage == 6){
		
		
	     selectedPickUpDate = newDate;
	     
	     selectedDropDate = null;
	     
	     
	}
	else {
		
		
	     selectedDropDate = newDate;

	     
	}
	
	
	reloadView();
	
}

/**
 * Handles a tapped slot for the current step. At stage 6 it takes the first available driver and
 * moves to stage 8, or shows a dialog and stays: an empty driverList gives the not-in-area
 * message, otherwise the no-driver message. At any other stage it keeps the pickup driver for
 * drop-off when that driver is available, else searches again, and moves to stage 9 only once a
 * drop-off driver is set.
 */
protected void onTouchChangeTime(String timeStr,int actualTime){
	
	if(currentStage == 6){
		
						ParseObject obj = getDriverFor(selectedPickUpDate, actualTime);
			               if(obj == null){
				  
			            	   if(driverList.size() == 0){
			            	   
			            	   GeneralHelper.showDialogBox(this, "We're Currently Not In Your Area", "Freshfold is not currently serving your area. Please visit us at www.freshfold.example for more information and to request service in your area.", "Ok");
			            	   }
			            	   else {
			            	   
				            	   GeneralHelper.showDialogBox(this, "No Driver Available", "Please select different time and/or date.", "Ok");

			            	   }
			            	   
			               }
			               else {
				
				selectedPickUpDriver = obj;
				
				selectedPickUpTime = timeStr;
				
				selectedPickUpActualTime = actualTime;
				
				currentStage = 8;
				
				reloadView();
			   }
	}
	else {
		
          if(isAvailable(selectedPickUpDriver, selectedDropDate, actualTime)){
	        	
	        	selectedDropOffDriver = selectedPickUpDriver;
	        
	        }
	        else {
					ParseObject obj = getDriverFor(selectedDropDate, actualTime);
			               if(obj == null){
				  
			            	   if(driverList.size() == 0){
			            	   
			            	   GeneralHelper.showDialogBox(this, "We're Currently Not In Your Area", "Freshfold is not currently serving your area. Please visit us at www.freshfold.example for more information and to request service in your area.", "Ok");
			            	   }
			            	   else {
			            	   
				            	   GeneralHelper.showDialogBox(this, "No Driver Available", "Please select different time and/or date.", "Ok");

			            	   }
			            	 // Returning here keeps stage 8 and the earlier drop-off selection.
			            	 return;  
			               }
			               else {
				
			     selectedDropOffDriver = obj;
			               }
	        }
		
		
		
			selectedDropOffTime = timeStr;
			selectedDropOffAcutalTime = actualTime;
		
			currentStage = 9;
			
			reloadView();
		

		
	}
	
}
	
/**
 * Returns to the pickup step without clearing any selection, so showPickUpTimeCell reuses the
 * selected pickup date.
 */
protected void onTouchEditPickupTime(){
	
	
	currentStage = 6;
	
	
	reloadView();
	
}

/**
 * Returns to the drop-off step; the kept drop date is shown again.
 */
protected void onTouchEditDropOffTime(){
	
currentStage = 8;
	
	
	reloadView();
}

/**
 * Asks the user to confirm the pickup address as the delivery address in a dialog that cannot be
 * dismissed without a choice. Confirmed copies it; Add New opens the address picker, whose result
 * sets the delivery fields.
 */
protected void onTouchContinue(){
	
	
	
	
	
	StringBuffer addressString = new StringBuffer("");
	addressString.append(selectedAddress);
	addressString.append(",\n");
	addressString.append(selectedCity);
	addressString.append(",");
	addressString.append(selectedState);
	addressString.append(" ");
	addressString.append(selectedZip);
	
	String message = "Please confirm your delivery address:\n" + addressString;

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(message)
	       .setCancelable(false)
	       .setTitle("Delivery Address")
	       .setNegativeButton("Add New", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {
	                pickNewAddress();
	           }
	       })
	       .setPositiveButton("Confirmed", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                performConfirmAction();
	           }
	       });
	AlertDialog alert = builder.create();
	
	alert.show();
	
}

protected void performConfirmAction(){
	
	 deliveryAddress = selectedAddress;
	 deliveryCity = selectedCity;
	 deliveryState = selectedState;
	 deliveryZip = selectedZip;
	 deliveryGeoPoint = selectedGeoPoint;
	
	showOrderDetail();
	
}

/**
 * Hands the whole selection over through the SharedHelperObject singleton instead of intent
 * extras, then opens OrderDetailActivity for a result.
 */
protected void showOrderDetail(){
	
	
	
	SharedHelperObject helperObject = SharedHelperObject.getInstance();
	
	helperObject.setSelectedAddress (selectedAddress);
	helperObject.setSelectedCity (selectedCity);
	helperObject.setSelectedState (selectedState);
	helperObject.setSelectedZip (selectedZip);
	helperObject.setSelectedGeoPoint(selectedGeoPoint);
	
	helperObject.setDeliveryAddress (deliveryAddress);
	helperObject.setDeliveryCity (deliveryCity);
	helperObject.setDeliveryState (deliveryState);
	helperObject.setDeliveryZip (deliveryZip);
	helperObject.setDeliveryGeoPoint(deliveryGeoPoint);

	helperObject.setSelectedServiceType(serviceType);
	

	helperObject.setSelectedPickUpDriver(selectedPickUpDriver);
	helperObject.setSelectedDropOffDriver(selectedDropOffDriver);
	
	

	helperObject.setSelectedPickUpDate(selectedPickUpDate);
	helperObject.setSelectedPickUpTime(selectedPickUpTime);
	helperObject.setSelectedPickUpActualTime(selectedPickUpActualTime);

	helperObject.setSelectedDropDate(selectedDropDate);
	helperObject.setSelectedDropOffTime(selectedDropOffTime);
	helperObject.setSelectedDropOffAcutalTime(selectedDropOffAcutalTime);

	
	Intent i = new Intent(this,OrderDetailActivity.class);
	
	startActivityForResult(i, ORDER_DETAIL_ACTIVITY_ID);
	
}

protected  void pickNewAddress(){
	
    Intent i = new Intent(this,AddressViewActivity.class);
	
	i.putExtra("addressType", "setDeliveryAddress");
	
	startActivityForResult(i, ADDRESS_VIEW_ACTIVITY_ID);
	
	
}

/**
 * A picked address replaces the delivery fields, with missing coordinates read as 0, and opens
 * order details; a result that is not OK leaves the screen unchanged. From order details, only an
 * OK result whose action is cancel, in any case, closes this screen; the constant comes first so a
 * null action just compares false.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	
	
	
	if (requestCode == ADDRESS_VIEW_ACTIVITY_ID) {
        if (resultCode == RESULT_OK) {            
            
        	String address = data.getStringExtra("address"); 
        	String city = data.getStringExtra("city"); 
        	String state = data.getStringExtra("state"); 
        	String zip = data.getStringExtra("zip"); 
        	double latitude = data.getDoubleExtra("latitude", 0); 
        	double longitude = data.getDoubleExtra("longitude", 0); 
        	
        	deliveryAddress = address;
        	deliveryCity = city;
        	deliveryState = state;
        	deliveryZip = zip;
        	deliveryGeoPoint = new ParseGeoPoint(latitude,longitude);

        	
        	showOrderDetail();
        	
        	
        }
    }
	else if (requestCode == ORDER_DETAIL_ACTIVITY_ID) {
        if (resultCode == RESULT_OK) {            
            
        	
        	String action = data.getStringExtra("action"); 
        
        	
        	if ("cancel".equalsIgnoreCase(action)) {
        		finish();
        	}
        	
        }
    }
    
	
}

    /**
     * Binds every layout and text view and attaches the listeners; the 14 pickup and 14 drop-off
     * buttons use one handler shape that passes the button label and its Integer tag.
     */
    private  void initializeViews() {

    	 pickUpAddressLayout = (LinearLayout) findViewById(R.id.mLocationLayout);
    	
    	 pickupAddress = (TextView) findViewById(R.id.mPickUpAddress);
    	
    	 mServiceTypeLayout = (LinearLayout) findViewById(R.id.mServiceTypeLayout);
    	
    	 mServiceTypeRadioGroup = (RadioGroup) findViewById(R.id.mServiceTypeRadioGroup);
    	 mServiceTypeRadioGroup.setOnCheckedChangeListener(serviceTypeChangeListener);
    	
    	 mServiceSelectedLayout = (LinearLayout) findViewById(R.id.mServiceSelectedLayout);
    	
    	 mServiceTypeText = (TextView) findViewById(R.id.mServiceTypeText);
    	
    	
    	 Button editServiceButton = (Button) findViewById(R.id.mEditServiceButton);
    	editServiceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTouchEditServiceType();
			}
		});
    	
    	 mSelectPickupApptLayout = (LinearLayout) findViewById(R.id.mSelectPickupApptLayout);
    	
    	 mSelectPickupApptTextView = (TextView) findViewById(R.id.mSelectPickupApptTextView);
    	
    	ImageButton selectPickUpDateButton = (ImageButton) findViewById(R.id.mSelectPickupDateButton);
    	selectPickUpDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectDateView();
			}
		});
    	
    	
       for(int i = 0;i < 14;i++){
    			Button button = (Button) findViewById(getPickUpButtonId(i));
    			button.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
 
    					Button button = (Button)v;
    					
    					// The tag is the slot's start hour, set together with the label when the
    					// slot was shown.
    					onTouchChangeTime(button.getText().toString(),(Integer)button.getTag());
    				}
    			});
       	}
    	
    	 mPickUpApptSelectedLayout = (LinearLayout) findViewById(R.id.mPickUpApptSelectedLayout);
    	
    	 mPickUpTimeText = (TextView) findViewById(R.id.mPickUpTimeText);
    	
    	 Button editPickupTimeButton = (Button) findViewById(R.id.mEditPickupTimeButton);
    	 editPickupTimeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTouchEditPickupTime();
			}
		});
    	
    	 mSelectDeliveryApptLayout = (LinearLayout) findViewById(R.id.mSelectDeliveryApptLayout);
    	
    	 mSelectDeliveryApptTextView = (TextView) findViewById(R.id.mSelectDeliveryApptTextView);
    	
    	ImageButton selectDropOffDateButton = (ImageButton) findViewById(R.id.mSelectDeliveryDateButton);
    	selectDropOffDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSelectDateView();
			}
		});
    	
       for(int i = 0;i < 14;i++){
    			Button button = (Button) findViewById(getDeliveryButtonId(i));
    			button.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
 
    					Button button = (Button)v;
    					
    					onTouchChangeTime(button.getText().toString(),(Integer)button.getTag());
    				}
    			});
       	}
    	
    	 mDeliveryApptSelectedLayout = (LinearLayout) findViewById(R.id.mDeliveryApptSelectedLayout);
    	
    	 mDeliveryTimeText = (TextView) findViewById(R.id.mDeliveryTimeText);
    	
    	 Button editDeliveryTimeButton = (Button) findViewById(R.id.mEditDeliveryTimeButton);
    	 editDeliveryTimeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTouchEditDropOffTime();
			}
		});
    	 
    	 mContinueLayout = (LinearLayout) findViewById(R.id.mContinueLayout);
    
    	 Button continueButton = (Button) findViewById(R.id.mContinueButton);
    	 continueButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onTouchContinue();
			}
		});
    	 
    	 // Set Typeface

    	 continueButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
    	 
    }


	
	private void performBackAction() {

		finish();
		
	}
	
	/**
	 * Maps index 0 to 13 onto the pickup buttons in order; any other index gives View.NO_ID.
	 */
	protected int getPickUpButtonId(int index){
		int id = View.NO_ID;
		
		switch(index){
		case 0:
			id = R.id.mPickUpButton1;
			break;
		case 1:
			id = R.id.mPickUpButton2;
			break;
		case 2:
			id = R.id.mPickUpButton3;
			break;
		case 3:
			id = R.id.mPickUpButton4;
			break;
		case 4:
			id = R.id.mPickUpButton5;
			break;
		case 5:
			id = R.id.mPickUpButton6;
			break;
		case 6:
			id = R.id.mPickUpButton7;
			break;
		case 7:
			id = R.id.mPickUpButton8;
			break;
		case 8:
			id = R.id.mPickUpButton9;
			break;	
		case 9:
			id = R.id.mPickUpButton10;
			break;	
		case 10:
			id = R.id.mPickUpButton11;
			break;
		case 11:
			id = R.id.mPickUpButton12;
			break;	
		case 12:
			id = R.id.mPickUpButton13;
			break;	
		case 13:
			id = R.id.mPickUpButton14;
			break;		
			
		}
		
		
		
		return id;
	}
	
	
	/**
	 * Maps index 0 to 13 onto the delivery buttons in order; any other index gives View.NO_ID.
	 */
	protected int getDeliveryButtonId(int index){
		int id = View.NO_ID;
		
		switch(index){
		case 0:
			id = R.id.mDelButton1;
			break;
		case 1:
			id = R.id.mDelButton2;
			break;
		case 2:
			id = R.id.mDelButton3;
			break;
		case 3:
			id = R.id.mDelButton4;
			break;
		case 4:
			id = R.id.mDelButton5;
			break;
		case 5:
			id = R.id.mDelButton6;
			break;
		case 6:
			id = R.id.mDelButton7;
			break;
		case 7:
			id = R.id.mDelButton8;
			break;
		case 8:
			id = R.id.mDelButton9;
			break;
		case 9:
			id = R.id.mDelButton10;
			break;
		case 10:
			id = R.id.mDelButton11;
			break;
		case 11:
			id = R.id.mDelButton12;
			break;
		case 12:
			id = R.id.mDelButton13;
			break;
		case 13:
			id = R.id.mDelButton14;
			break;
				
		}
		
		
		
		return id;
	}

	

}
