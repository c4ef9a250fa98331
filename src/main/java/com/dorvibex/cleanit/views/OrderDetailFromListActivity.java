/*
 * Shows one order, taken from the order summary held by SharedHelperObject, as a list of typed
 * rows that displayService rebuilds from this activity's fields and hands to OrderSummaryAdapter.
 * Loading runs as a chain of Parse background queries, each started from the previous one's
 * callback: order items, options, appointments, drivers near the appointment location, drivers
 * whose home is near it, their provider settings and finally their work hours. The driver maps
 * filled by that chain are what isAvailable reads when the user taps a time slot while
 * rescheduling, so a slot tapped before those maps are filled finds no driver. Row buttons open
 * the payment, address, item-editing and cancel flows, and their results come back through
 * onActivityResult by request code.
 */
package com.dorvibex.cleanit.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.AppointmentStructure;
import com.dorvibex.cleanit.helper.DriverStructure;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.ImageLoader;
import com.dorvibex.cleanit.helper.OrderServiceStructure;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class OrderDetailFromListActivity extends Activity {
	/**
	 * Backs the list; displayService clears it and refills it with the whole row set on every
	 * redraw.
	 */
	protected OrderSummaryAdapter adapter;
	
	/**
	 * Request codes given to startActivityForResult; onActivityResult branches on them, with the
	 * confirmation and payment codes sharing one branch.
	 */
	public static final int CONFIRMATION_ACTIVITY_ID = 400;
	public static final int PAYMENT_ACTIVITY_ID = 401;
	public static final int ADDRESS_VIEW_ACTIVITY_ID = 402;
	public static final int UPDATE_ORDER_ITEM_ACTIVITY_ID = 403;
	
	/**
	 * Row types stored in OrderSummary.type; getView picks the layout and bindings for each, and
	 * any value not handled there falls to the checkbox layout.
	 */
	public static final int SERVICE_VIEW = 1;
	public static final int PICKUP_VIEW = 2;
	public static final int DELIVERY_VIEW = 3;
	public static final int TITLE_VIEW = 4;
	public static final int PRICED_ITEM_VIEW = 5;
	public static final int OTHER_ITEM_VIEW = 6;
	public static final int TOTALS_VIEW = 7;
	public static final int OPTIONS_VIEW = 8;
	public static final int NOTES_VIEW = 9;
	public static final int PAYORDER_VIEW = 10;
	public static final int UPDATE_ADDRESS_VIEW = 11;
	public static final int RESCHEDULE_APPT_VIEW = 12;
	public static final int UPDATE_ORDERITEM_VIEW = 13;
	public static final int CANCEL_ORDER_VIEW = 14;
	public static final int PICKUP_TIME_VIEW = 15;
	public static final int DROP_OFF_TIME_VIEW = 16;
	
	/**
	 * Which address to change; sent to AddressViewActivity as a string extra and parsed back from
	 * its "addressType" result, where saveNewAddress compares it with these values.
	 */
	public static final int UPDATE_PICKUP_ADDRESS = 1;
	public static final int UPDATE_DELIVERY_ADDRESS = 2;
	public static final int UPDATE_BOTH_ADDRESS = 3;
	
	protected ListView orderSummaryView;
	
	private ProgressDialog progressDialog;
	/**
	 * Priced order items, meaning every item whose type is not "Custom", each with its price and
	 * count; they make up the billed rows and are handed to UpdateOrderItemActivity.
	 */
	private ArrayList<OrderServiceStructure> serviceArray = new ArrayList<OrderServiceStructure>();
	/**
	 * Items of type "Custom", which carry a count but no price and appear under the pricing
	 * header.
	 */
	private ArrayList<OrderServiceStructure> newServiceArray = new ArrayList<OrderServiceStructure>();
	/**
	 * Holds only options whose value is "Yes", each stored with optionOn set.
	 */
	private ArrayList<OrderServiceStructure> optionsArray = new ArrayList<OrderServiceStructure>();
	
	/**
	 * All appointments of this order; getCurrentAppointment picks the pickup and delivery ones
	 * from it.
	 */
	private ArrayList<ParseObject> appointmentsArray = new ArrayList<ParseObject>();
	/**
	 * Candidate drivers in query order, with drivers found only by home location appended after;
	 * getDriverFor takes the first available one in this order, and fetchSettings and
	 * fetchWorkHours limit their queries to these users.
	 */
	private ArrayList<ParseObject> driverList = new ArrayList<ParseObject>();
	/**
	 * Per-driver state keyed by user objectId: the isNear and isHome flags plus the setting
	 * object; isAvailable returns false for any driver missing here.
	 */
	private Hashtable<String, DriverStructure> driverDict = new Hashtable<String, DriverStructure>();
	/**
	 * Appointments allowed per hour for each driver id, set to 0 in fetchSettings when the
	 * distance check that runs last fails.
	 */
	private Hashtable<String, Integer> settingApptPerHourArray = new Hashtable<String, Integer>();
	/**
	 * The WorkHours object per driver id; without one, isAvailable treats the driver as
	 * unavailable.
	 */
	private Hashtable<String, ParseObject> workHoursObjectArray = new Hashtable<String, ParseObject>();
	private NumberFormat currencyStyle;
	/**
	 * Centre for both driver searches: the first appointment's location, or the device location
	 * when that is null.
	 */
	ParseGeoPoint driverGeoPoint;
	private ArrayList<Date> dateArray = new ArrayList<Date>();
	private ArrayList<String> dateStringArray = new ArrayList<String>();
	/**
	 * Bookable slots for the date most recently given to fetchSchedule; slot rows hold this same
	 * list object rather than a copy.
	 */
	private ArrayList<AppointmentStructure> cellStatus = new ArrayList<AppointmentStructure>();
	String[] timeArray;
	int settingStartTime;
	TextView dateLabel;
	protected SimpleDateFormat viewDateFormatter, alertDateFormatter, pickerDateFormatter, dayDateFormatter;
	
	/**
	 * Amounts read from the order summary in onResume and after a refresh; the totals rows show
	 * these cached values.
	 */
	private float orderTotal, promoValue;
	private float orderDeliveryCharge;
	private float orderItemTotal;
	private int orderTotalCount;
	protected ArrayList<OrderSummary> summaryList = new ArrayList<OrderSummary>();
	
	/**
	 * Working copy of the schedule: loaded from the order in onCreate, changed while rescheduling
	 * and written back by updateOrderWithNewSchedule.
	 */
	Date selectedPickUpDate, selectedDropDate;
	String selectedPickUpTime, selectedDropOffTime;
	/**
	 * Hours of the day, e.g. 14 for the 2:00 PM to 3:00 PM slot, as stored in the order's
	 * pickupTime and deliveryTime.
	 */
	int selectedPickUpActualTime, selectedDropOffAcutalTime;
	ParseObject selectedPickUpDriver, selectedDropOffDriver;
	/**
	 * Select which slot row displayService adds; the pickup step clears reschedulePickup and sets
	 * rescheduleDelivery, so delivery is always chosen after pickup.
	 */
	protected boolean rescheduleDelivery, reschedulePickup;
	/**
	 * The address choice last passed to updateAddress, read by pickNewAddress when it builds the
	 * intent.
	 */
	int addressToUpdate;
	
	/**
	 * Sets up the fixed labels and formats, copies the order's schedule into the selected fields,
	 * attaches an empty adapter and starts the loading chain; the amounts are read later, in
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail_from_list);
		
		TextView titleText = (TextView) findViewById(R.id.mTitleLabel);
		titleText.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
		
		ImageButton backButton = (ImageButton) findViewById(R.id.mBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performBackAction();
			}
		 });
		
		// Slot labels are indexed by hour minus settingStartTime: the 18 entries cover 6:00 AM to
		// 11:00 PM, so hour h reads its start label at h − 6 and its end label at h − 5.
		settingStartTime = 6;
		timeArray = new String[18];
		timeArray[0] = "6:00 AM"; timeArray[1] = "7:00 AM"; timeArray[2] = "8:00 AM"; timeArray[3] = "9:00 AM"; timeArray[4] = "10:00 AM"; timeArray[5] = "11:00 AM"; timeArray[6] = "12:00 PM"; timeArray[7] = "1:00 PM"; timeArray[8] = "2:00 PM";
		timeArray[9] = "3:00 PM"; timeArray[10] = "4:00 PM"; timeArray[11] = "5:00 PM"; timeArray[12] = "6:00 PM"; timeArray[13] = "7:00 PM"; timeArray[14] = "8:00 PM"; timeArray[15] = "9:00 PM"; timeArray[16] = "10:00 PM"; timeArray[17] = "11:00 PM";
		// Two fixed fraction digits, so 12.5 shows as 12.50 in the device's currency.
		currencyStyle =  NumberFormat.getCurrencyInstance();
		currencyStyle.setMinimumFractionDigits(2);
		currencyStyle.setMaximumFractionDigits(2);
		viewDateFormatter = new SimpleDateFormat("EEEE, MMM dd");
		alertDateFormatter = new SimpleDateFormat("dd MMM");
		pickerDateFormatter = new SimpleDateFormat("EEEE, MMM dd");
		// Gives the full weekday name, which isAvailable lowercases to pick the WorkHours list for
		// that day.
		dayDateFormatter = new SimpleDateFormat("EEEE");
		promoValue = 0;
		rescheduleDelivery = false;
		reschedulePickup = false;
		
		// These fields are read once here; rescheduling changes them in memory and then writes
		// them back to the order.
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		selectedPickUpDate = orderSummary.getDate("pickupDate");
		selectedPickUpDriver = orderSummary.getParseObject("pickupDriver");
		selectedPickUpActualTime = orderSummary.getInt("pickupTime");
		selectedDropDate = orderSummary.getDate("deliveryDate");
		selectedDropOffDriver = orderSummary.getParseObject("deliveryDriver");
		selectedDropOffAcutalTime = orderSummary.getInt("deliveryTime");
		
		orderSummaryView = (ListView) findViewById(R.id.mOrderList);
		adapter = new OrderSummaryAdapter(this, this);
		adapter.clear();
		adapter.addAll(summaryList);
		orderSummaryView.setAdapter(adapter);
		// Starts the loading chain; until it reaches its later stages, the rows drawn by onResume
		// show empty item and option lists.
		fetchItems();
	}
	
	/**
	 * Rereads the amounts on every return to this screen and redraws, so rows appear at once even
	 * while the queries from onCreate are still running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		promoValue = (float)orderSummary.getDouble("orderPromoValue");
		orderDeliveryCharge = (float)orderSummary.getDouble("orderDeliveryFee");
		orderTotal = (float)orderSummary.getDouble("orderAmount");
		
		displayService();
	}
	
	//Receive the results from the launched screens
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // A "cancel" action from confirmation or payment closes this screen too; an address result
	  // is saved; a "refresh" from item editing reloads the order and its items. Android delivers
	  // results before onResume, which then rereads the same totals and redraws.
	  if(requestCode == CONFIRMATION_ACTIVITY_ID || requestCode == PAYMENT_ACTIVITY_ID) {
		  if(resultCode == RESULT_OK) {
			  String action = data.getStringExtra("action");
			  if("cancel".equalsIgnoreCase(action)) {
				  finish();
			  }
		  }
	  }
	  else if(requestCode == ADDRESS_VIEW_ACTIVITY_ID) {
		  if(resultCode == RESULT_OK) {
			  String address = data.getStringExtra("address");
			  String city = data.getStringExtra("city");
			  String state = data.getStringExtra("state");
			  String zip = data.getStringExtra("zip");
			  String type = data.getStringExtra("addressType");
			  double latitude = data.getDoubleExtra("latitude", 0.0);
			  double longitude = data.getDoubleExtra("longitude", 0.0);
			  
			  // The type comes back as the string pickNewAddress sent, e.g. "2" for
			  // UPDATE_DELIVERY_ADDRESS; a missing extra would make parseInt throw.
			  int addressType = Integer.parseInt(type);
			  
			  saveNewAddress(address, city, state, zip, latitude, longitude, addressType);
		  }
	  }
	  else if(requestCode == UPDATE_ORDER_ITEM_ACTIVITY_ID) {
		  if(resultCode == RESULT_OK) {
			  String action = data.getStringExtra("action");
			  if("refresh".equalsIgnoreCase(action)) {
				  ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
				  try {
					// fetch loads the server copy before the totals are reread; if it fails the
					// old totals stay, yet fetchItems still runs.
					orderSummary.fetch();
					SharedHelperObject.getInstance().setOrderSummary(orderSummary);
					
					promoValue = (float)orderSummary.getDouble("orderPromoValue");
					orderDeliveryCharge = (float)orderSummary.getDouble("orderDeliveryFee");
					orderTotal = (float)orderSummary.getDouble("orderAmount");
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
				  fetchItems();
			  }
		  }
	  }
	  
	}
	
	/**
	 * Returns the launching intent with action "back" so the caller can tell a back tap apart from
	 * other results.
	 */
	private void performBackAction() {
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("action","back");
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * First stage of the loading chain. Items of this order are sorted by type and capped at 1000,
	 * and each becomes an OrderServiceStructure in one of two lists. On success the chain
	 * continues with fetchOrderOption; on failure it stops here and only redraws.
	 */
	protected void fetchItems() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("OrderItems");
		query.whereEqualTo("orderSummary", orderSummary);
		query.orderByAscending("type");
		query.setLimit(1000);
		
		showProgress(true);
		query.findInBackground(new FindCallback<ParseObject>() {
		    public void done(List<ParseObject> itemsArray, ParseException e) {
		    	// Hides the dialog shown just above before either branch runs, so each stage pairs
		    	// one show with one hide.
		    	showProgress(false);
		        if (e == null) {
		            // Both lists are cleared first, so a refresh after editing replaces the items
		            // rather than appending them.
		            serviceArray.clear();
		            newServiceArray.clear();
		            for(ParseObject itemObj:itemsArray) {
		            	String name = itemObj.getString("name");
		            	// getString is dereferenced directly, so every item needs a type; "Custom"
		            	// matches in any letter case.
		            	if(itemObj.getString("type").equalsIgnoreCase("Custom")) {
		            		OrderServiceStructure orderStruct = new OrderServiceStructure();
		            		orderStruct.setServiceName(name);
		            		orderStruct.setCount(itemObj.getInt("count"));
		            		orderStruct.setServiceObject(itemObj);
		            		newServiceArray.add(orderStruct);
		            	}
		            	else {
		            		OrderServiceStructure orderStruct = new OrderServiceStructure();
		            		orderStruct.setServiceObject(itemObj);
		            		orderStruct.setServiceName(name);
		            		orderStruct.setCount(itemObj.getInt("count"));
		            		orderStruct.setPrice((float)itemObj.getDouble("price"));
		            		serviceArray.add(orderStruct);
		            	}
		            }
		            fetchOrderOption();
		        }
		        else {
		        	displayService();
		        }
		    }
		});
	}
	
	/**
	 * Second stage: loads the order's option rows and keeps only those set to "Yes". On success it
	 * starts fetchOrderAppointments and redraws straight away, without waiting for the
	 * appointments.
	 */
	protected void fetchOrderOption() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("OrderOptions");
		query.whereEqualTo("orderSummary", orderSummary);
		query.setLimit(1000);
		
		showProgress(true);
		query.findInBackground(new FindCallback<ParseObject>() {
		    public void done(List<ParseObject> itemsArray, ParseException e) {
		    	showProgress(false);
		        if (e == null) {
		            optionsArray.clear();
		            for(ParseObject itemObj:itemsArray) {
		            	String name = itemObj.getString("name");
		            	// The check ignores case, so "yes" counts too; any other value, including
		            	// "No", is left out.
		            	if(itemObj.getString("value").equalsIgnoreCase("Yes")) {
		            		OrderServiceStructure orderStruct = new OrderServiceStructure();
		            		orderStruct.setServiceName(name);
		            		orderStruct.setServiceObject(itemObj);
		            		orderStruct.setOptionOn(true);
		            		optionsArray.add(orderStruct);
		            	}
		            }
		            fetchOrderAppointments();
		        	displayService();
		        }
		        else {
		        	displayService();
		        }
		    }
		});
	}
	
	/**
	 * Third stage: loads the order's appointments together with their driver objects. Whether or
	 * not the query succeeds, it moves on to fetchDrivers, which then searches around whatever
	 * driverGeoPoint holds.
	 */
	protected void fetchOrderAppointments() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Appointments");
		query.whereEqualTo("orderSummary", orderSummary);
		query.include("driver");
		showProgress(true);
		query.findInBackground(new FindCallback<ParseObject>() {
		    public void done(List<ParseObject> appointArray, ParseException e) {
		    	showProgress(false);
		        if (e == null) {
		            appointmentsArray.clear();
		            appointmentsArray.addAll(appointArray);
		            // Only the first appointment's location becomes the search centre;
		            // fetchDrivers falls back to the device location while driverGeoPoint is null.
		            if(appointArray.size() > 0)  {
		            	ParseObject obj = appointArray.get(0);
		            	if(obj != null) {
		            		driverGeoPoint = obj.getParseGeoPoint("location");
		            	}
		            }
		        }
		        fetchDrivers();
		        displayService();
		    }
		});
	}
	
	/**
	 * Fourth stage: finds up to 100 users of type "Driver" within 100 miles of driverGeoPoint and
	 * rebuilds driverList and driverDict from them. The chain continues only on success; after an
	 * error the maps keep their old contents and no later stage runs.
	 */
	protected void fetchDrivers() {
		ParseQuery<ParseUser> query = ParseUser.getQuery();
		
		// With no appointment location the device location stands in as the centre, which needs
		// SharedHelperObject to have a current location.
		if(driverGeoPoint == null) {
			LatLng currentLocation = SharedHelperObject.getInstance().getCurrentLocation();
			driverGeoPoint = new ParseGeoPoint(currentLocation.latitude, currentLocation.longitude);
		}
		query.whereWithinMiles("location", driverGeoPoint, 100);
		query.whereEqualTo("type", "Driver");
		query.orderByAscending("location");
		query.setLimit(100);
		
		query.findInBackground(new FindCallback<ParseUser>() {
		    public void done(List<ParseUser> driverArray, ParseException e) {
		        if (e == null) {
		            driverList.clear();
		            driverDict.clear();
		            
		            for(ParseObject obj:driverArray) {
		            	DriverStructure driverStruct = new DriverStructure();
		            	driverStruct.setDriverObject(obj);
		            	// Every driver found here starts as near; fetchSettings later recomputes
		            	// this against the driver's own radius.
		            	driverStruct.setIsNear(true);
		            	
		            	driverDict.put(obj.getObjectId(), driverStruct);
		            	driverList.add(obj);
		            }
		            fetchDriversHomeLocs();
		        }
		    }
		});
	}
	
	/**
	 * Fifth stage: provider settings whose home location is within 30 miles of the same centre. A
	 * driver already known is marked as home, and one not yet known is added with isNear false, so
	 * driverList ends up holding both groups with no driver twice.
	 */
	protected void fetchDriversHomeLocs() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProviderSetting");
		
		query.whereWithinMiles("homeLocation", driverGeoPoint, 30.0);
		query.orderByAscending("homeLocation");
		query.include("user");
		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseObject>() {
		    public void done(List<ParseObject> settingsArray, ParseException e) {
		        if (e == null) {
		            for(ParseObject object: settingsArray) {
		            	ParseUser obj = object.getParseUser("user");
		            	if(obj != null) {
			            	DriverStructure driverStruct = driverDict.get(obj.getObjectId());
			            	if(driverStruct != null) {
			            		driverStruct.setIsHome(true);
			            	}
			            	else {
			            		driverStruct = new DriverStructure();
				            	driverStruct.setDriverObject(obj);
				            	driverStruct.setIsNear(false);
				            	driverStruct.setIsHome(true);
				            	
				            	driverDict.put(obj.getObjectId(), driverStruct);
				            	driverList.add(obj);
			            	}
		            	}
		            }
		        	// Runs only on success; an error ends the chain at this stage.
		        	fetchSettings();
		        }
		    }
		});
	}
	
	/**
	 * Sixth stage: loads the settings of every user in driverList and, for each driver, decides
	 * isNear, isHome and the appointments-per-hour entry from distances to driverGeoPoint.
	 * Success, an empty result and an error all go on to fetchWorkHours.
	 */
	protected void fetchSettings() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProviderSetting");
		query.whereContainedIn("user", driverList);
		query.include("user");
		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseObject>() {
		    public void done(List<ParseObject> settingsArray, ParseException e) {
		    	if(e == null) {
		    		if(settingsArray.size() > 0) {
		    			// Point A is the search centre; point B is the driver's current location
		    			// and point C the driver's home.
		    			Location pointALocation = new Location("Location A");
				        pointALocation.setLatitude(driverGeoPoint.getLatitude());
				        pointALocation.setLongitude(driverGeoPoint.getLongitude());
				        for(ParseObject seetingObj:settingsArray) {
				        	ParseUser user = seetingObj.getParseUser("user");
				        	// Each returned setting's user must already be in driverDict, since it
				        	// is used without a null check. A driver found only by home location
				        	// may have no current location, and then is not near.
				        	DriverStructure driverStruct = driverDict.get(user.getObjectId());
				        	driverStruct.setSettingObject(seetingObj);
				        	
				        	int radius = seetingObj.getInt("radiusCurrent");
				        	ParseGeoPoint pointB = user.getParseGeoPoint("location");
				        	double distance = Double.MAX_VALUE;
				        	if(pointB != null) {
					        	Location pointBLocation = new Location("Location B");
					        	pointBLocation.setLatitude(pointB.getLatitude());
					        	pointBLocation.setLongitude(pointB.getLongitude());
					        	// distanceTo gives metres, and this factor turns them into miles to
					        	// compare with the whole-mile radiusCurrent. For example, 16,094 m ×
					        	// 0.000621371192 ≈ 10.0 miles, which passes a radius of 11 but not a
					        	// radius of 10.
					        	distance = pointALocation.distanceTo(pointBLocation) * 0.000621371192;
				        	}
				        	// A driver with no location keeps distance at Double.MAX_VALUE, which
				        	// is never below a radius, so that driver is marked not near with 0
				        	// appointments per hour.
				        	if(distance < radius) {
				        		settingApptPerHourArray.put(user.getObjectId(), seetingObj.getInt("apptPerHour"));
				        		driverStruct.setIsNear(true);
				        	}
				        	else {
				        		settingApptPerHourArray.put(user.getObjectId(), 0);
				        		driverStruct.setIsNear(false);
				        	}
				        	// When a home location exists, this second check runs last and
				        	// overwrites the per-hour entry: a driver near by current location
				        	// with apptPerHour 3, but 40 miles from home with radiusMain 25, ends
				        	// with 0.
				        	ParseGeoPoint pointC = seetingObj.getParseGeoPoint("homeLocation");
				        	if(pointC != null) {
				        		radius = seetingObj.getInt("radiusMain");
						        	Location pointCLocation = new Location("Location C");
						        	pointCLocation.setLatitude(pointC.getLatitude());
						        	pointCLocation.setLongitude(pointC.getLongitude());
						        	distance = pointALocation.distanceTo(pointCLocation) * 0.000621371192;
						        	if(distance < radius) {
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
		        }else {
		        	fetchWorkHours();
		        	Log.d("SchedulePickupActivity", e.getLocalizedMessage());
		        }
		    }
		});
	}
	
	/**
	 * Last stage: maps each driver's id to a WorkHours object. If a user has more than one, the
	 * last one returned wins; after an error the map keeps its earlier entries.
	 */
	protected void fetchWorkHours() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("WorkHours");
		query.whereContainedIn("user", driverList);
		query.include("user");
		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseObject>() {
		    public void done(List<ParseObject> workHoursList, ParseException e) {
		    	if(e == null) {
			        for(ParseObject workHoursObj:workHoursList) {
			        	ParseUser user = workHoursObj.getParseUser("user");
			        	workHoursObjectArray.put(user.getObjectId(), workHoursObj);
			        }
		        }
		    }
		});
	}
	
	/**
	 * Fills cellStatus with one-hour slots for currentDate. Hours run from 7 up to but not
	 * including 21, so there are at most 14 slots, matching the 14 buttons in a slot row. Rush
	 * orders narrow this: a rush pickup keeps only hours 7 to 10, and a rush delivery on the
	 * pickup day or on a Monday keeps only 18 and 19. A slot is kept only when
	 * GeneralHelper.isTimePassed returns true for the date and hour.
	 */
	protected void fetchSchedule(Date currentDate) {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		
		// The list is cleared in place, so any row already holding it sees the new slots too.
		cellStatus.clear();
		String startHour = "7";
		String endHour = "21";
		int breakStartHour = -1;
		int breakEndHour = -1;
		
		int serviceType = 0;	//Normal
		if(orderSummary.getString("orderType").equalsIgnoreCase("Rush")) {
			serviceType = 1;	
		}
		
		if(startHour.equalsIgnoreCase("-1")) {
			//Means the driver is closed for the day
		}
		else {
			int start = Integer.parseInt(startHour);
			int end = Integer.parseInt(endHour);
			
			for(int i = start; i < end; i++) {
				if(reschedulePickup == true && serviceType == 1 && i >= 11) {	//Limit for rush time
					continue;
				}
				else if(rescheduleDelivery == true && serviceType == 1 && 
						(
						(GeneralHelper.isSameDate(selectedPickUpDate, selectedDropDate) && (i < 18 || i > 19)) 
						||
						(GeneralHelper.checkIfMonday(selectedDropDate) && (i < 18 || i > 19))
						)
					) {
					//Rush delivery on the pickup day or on a Monday only allows the evening slots
					continue;
				}
				// For hour 14 the index is 8, giving the labels "2:00 PM" and "3:00 PM"; the
				// latest hour here, 20, uses indices 14 and 15.
				int index = i - settingStartTime;
				AppointmentStructure appt = new AppointmentStructure();
				appt.setActualTime(i);
				appt.setStartLabel(timeArray[index]);
				appt.setEndLabel(timeArray[index+1]);
				// With breakStartHour at -1, every slot gets type 1, the only type the slot rows
				// display.
				if(breakStartHour == -1) {
					appt.setAppointmentType(1);
				}
				else if(i >= breakStartHour && i < breakEndHour) {
					appt.setAppointmentType(4);
				}
				else {
					appt.setAppointmentType(1);
				}
				appt.setShowDates(true);
				if(appt.getAppointmentType() == 1) {
					//Check if the time is past or not
					if(GeneralHelper.isTimePassed(currentDate, appt.getActualTime())) {
						cellStatus.add(appt);
					}
				}
			}
		}
	}
	
	/**
	 * Handles a tap on a slot button: time is the button's label and actualTime the hour from its
	 * tag. In the pickup step it takes the first available driver for the pickup date and switches
	 * to the delivery step. In the delivery step it keeps the pickup driver when that driver is
	 * free, otherwise finds another, then saves the whole schedule.
	 */
	protected void onTouchChangeTime(String time, int actualTime) {
		if(reschedulePickup) {
			//Find a driver available at this time
			ParseObject obj = getDriverFor(this.selectedPickUpDate, actualTime);
			if(obj == null) {
				//Driver not available
				if(driverList.size() == 0) {
					GeneralHelper.showDialogBox(this, "We're Currently Not In Your Area",
		    				"Cleanit is not currently serving your area. Please visit us at www.laundry-pickup.example for more information and to request service in your area.","Ok");
				}
				else {
					GeneralHelper.showDialogBox(this, "No Driver Available",
		    				"Please select different time and/or date.","Ok");
				}
			}
			else {
				selectedPickUpDriver = obj;
				selectedPickUpTime = time;
				selectedPickUpActualTime = actualTime;
				reschedulePickup = false;
				rescheduleDelivery = true;
				displayService();
			}
		}
		else {
			//Check if you can use the same pick up driver first else find new driver
			if(isAvailable(selectedPickUpDriver, selectedDropDate, actualTime)) {
				selectedDropOffDriver = selectedPickUpDriver;
			}
			else {
				//Find a driver available at this time
				ParseObject obj = getDriverFor(selectedDropDate, actualTime);
				if(obj == null) {
					//Driver not available
					if(driverList.size() == 0) {
						GeneralHelper.showDialogBox(this, "We're Currently Not In Your Area",
			    				"Cleanit is not currently serving your area. Please visit us at www.laundry-pickup.example for more information and to request service in your area.","Ok");
					}
					else {
						GeneralHelper.showDialogBox(this, "No Driver Available",
			    				"Please select different time and/or date.","Ok");
					}
					// Returning here leaves the delivery step open so that another slot can be
					// picked.
					return;
				}
				else {
					selectedDropOffDriver = obj;
				}
			}
			
			selectedDropOffTime = time;
			selectedDropOffAcutalTime = actualTime;
			rescheduleDelivery = false;
			displayService();
			updateOrderWithNewSchedule();
		}
	}
	
	/**
	 * Writes the selected dates, hours and drivers to the pickup and delivery appointments and
	 * copies them onto the order summary. Each appointment is saved in the background without
	 * being awaited, and the list redraws when the summary save ends, whether or not it succeeded.
	 * Both appointments are written even when only one was rescheduled, the other with its
	 * unchanged values.
	 */
	protected void updateOrderWithNewSchedule() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		
		ParseObject pickUpObj = getCurrentAppointment(true);
		if(pickUpObj != null) {
			pickUpObj.getParseObject("driver");
			pickUpObj.put("driver", selectedPickUpDriver);
			pickUpObj.put("appointmentDate", selectedPickUpDate);
			pickUpObj.put("appointmentTime", selectedPickUpActualTime);
			pickUpObj.saveInBackground();
			
			orderSummary.put("pickupTime", selectedPickUpActualTime);
			orderSummary.put("pickupDate",  selectedPickUpDate);
			orderSummary.put("pickupDriver",  selectedPickUpDriver);
		}
		ParseObject deliveryObj = getCurrentAppointment(false);
		if(deliveryObj != null) {
			deliveryObj.getParseObject("driver");
			deliveryObj.put("driver", selectedDropOffDriver);
			deliveryObj.put("appointmentDate", selectedDropDate);
			deliveryObj.put("appointmentTime", selectedDropOffAcutalTime);
			deliveryObj.saveInBackground();
			
			orderSummary.put("deliveryTime", selectedDropOffAcutalTime);
			orderSummary.put("deliveryDate",  selectedDropDate);
			orderSummary.put("deliveryDriver",  selectedDropOffDriver);
		}
		
		orderSummary.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				displayService();
			}
		});
	}
	
	/**
	 * Returns the first appointment whose type is "PickUp", in any case, for a pickup, or the
	 * first with any other type for a delivery, and null when none matches. Every appointment
	 * needs an appointmentType, because its string is dereferenced.
	 */
	protected ParseObject getCurrentAppointment(boolean isPickup) {
		for(ParseObject object:appointmentsArray) {
			if(object.getString("appointmentType").equalsIgnoreCase("PickUp")) {
				if(isPickup == true) {
					return object;
				}
			}
			else if(isPickup == false) {
				return object;
			}
		}
		return null;
	}
	
	/**
	 * Scans driverList in order and returns the first driver that isAvailable accepts for that
	 * date and hour, or null.
	 */
	protected ParseObject getDriverFor(Date currentDate, int time) {
		for(ParseObject driver:driverList) {
			boolean available = isAvailable(driver, currentDate, time);
			if(available)
				return driver;
		}
		return null;
	}
	
	/**
	 * Decides whether a driver can take the one-hour slot starting at time on currentDate. The
	 * driver must be in driverDict and be near, be near by home, or be asked about for today. The
	 * driver must also have WorkHours whose entry for that weekday is open and covers the hour
	 * outside the break, and fewer booked appointments than the allowed count per hour.
	 */
	protected boolean isAvailable(ParseObject driver, Date currentDate, int time) {
		//Get driver near user and driver home near user
		DriverStructure driverStruct = driverDict.get(driver.getObjectId());
		if(driverStruct == null) {
			return false;
		}
		else {
			// The empty branch means the check passes: any one of the three conditions lets it
			// continue.
			if(driverStruct.isNear() || GeneralHelper.isSameDate(currentDate, new Date()) || driverStruct.isHome()) {
			}
			else {
				return false;
			}
		}
		ParseObject workHoursObject = workHoursObjectArray.get(driver.getObjectId());
		if(workHoursObject == null) {
			return false;
		}
		
		// The lowercased weekday name names the WorkHours field; each day holds start and end
		// hours as strings, and "break" holds its own start and end, with -1 meaning no break.
		String dayStr = dayDateFormatter.format(currentDate).toLowerCase();
		List<String> workHoursArray = workHoursObject.getList(dayStr);
		String startHour = workHoursArray.get(0);
		String endHour = workHoursArray.get(1);
		List<String> breakHours = workHoursObject.getList("break");
		int breakStartHour = Integer.parseInt(breakHours.get(0));
		int breakEndHour = Integer.parseInt(breakHours.get(1));
		
		boolean available = false;
		if(startHour.equalsIgnoreCase("-1")) {
			//Means the driver is closed for the day
		}
		else {
			int start = Integer.parseInt(startHour);
			int end = Integer.parseInt(endHour);
			
			// The end hour is exclusive: with hours 9 to 17 and a break from 12 to 13, hour 12 is
			// refused, 16 is accepted and 17 is refused.
			if(breakStartHour != -1) {
				if(start <= time && time < end) {
					if(time >= breakStartHour && time < breakEndHour) {
						available = false;
					}
					else {
						available = true;
					}
				}
			}
			else {
				if(start <= time && time < end) {
					available = true;
				}
			}
		}
		if(available) {
			//Check the driver's booked appointments against the allowed appointments per hour
			int count = checkForTotalAppt(driver, currentDate, time);
			// A driver with no setting, or after a failed settings query, has no entry: 0.
			int settingApptPerHourNum = 0;
			if(settingApptPerHourArray.get(driver.getObjectId()) != null) {
				settingApptPerHourNum = settingApptPerHourArray.get(driver.getObjectId());
			}
			// With 2 allowed per hour and 2 already booked the check fails; a driver whose entry
			// is 0 never passes.
			if(count < settingApptPerHourNum) {
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Hook for the booked-appointment count, which only forwards to GeneralHelper.getTotalAppt.
	 */
	protected int checkForTotalAppt(ParseObject driver, Date currentDate, int time) {
		return GeneralHelper.getTotalAppt(driver, currentDate, time);
	}
	
	/**
	 * Rebuilds every row from the current fields in a fixed order: service, pickup, optional
	 * pickup slots, delivery, optional delivery slots, billed items, items needing pricing, fees
	 * and totals, options, notes, then the action buttons. The fixed scroll position 3 in
	 * onTouchRescheduleAppointment depends on this order. It runs at every loading stage, and an
	 * empty list simply adds no rows.
	 */
	protected void displayService() {
		adapter.clear();
		summaryList.clear();
		
		OrderSummary item;
		item = showServiceOutputCell();
		summaryList.add(item);
		
		item = showPickUpOutputHeaderCell();
		summaryList.add(item);
		
		if(reschedulePickup) {
			item = showPickUpTimeCell();
			summaryList.add(item);
		}
		
		item = showDropOffOutputHeaderCell();
		summaryList.add(item);
		
		if(rescheduleDelivery) {
			item = showDeliveryTimeCell();
			summaryList.add(item);
		}
		
		item = showHeaderCell("Billed Order");
		summaryList.add(item);
		
		for (OrderServiceStructure orderStruct : serviceArray) {
			item = showOrderSumDetailCell(orderStruct, false);
			summaryList.add(item);
		}
		
		// The pricing header appears only when there are custom items, just as the options header
		// below is skipped when no option is on.
		if(newServiceArray.size() > 0) {
			item = showHeaderCell("Items Requiring Pricing");
			summaryList.add(item);
			for (OrderServiceStructure orderStruct : newServiceArray) {
				item = showOrderSumDetailCell(orderStruct, true);
				summaryList.add(item);
			}
		}
		
		item = showDeliveryFeeCell();
		summaryList.add(item);
		
		if(checkIfPromoAdded()) {
			item = showPromoTotalCell();
			summaryList.add(item);
		}
		
		item = showOrderTotalCell();
		summaryList.add(item);
		
		if(optionsArray.size() > 0) {
			item = showHeaderCell("Order Options");
			summaryList.add(item);
		}
		
		for(OrderServiceStructure orderStruct:optionsArray) {
			item = showOrderOptionCell(orderStruct);
			summaryList.add(item);
		}
		
		if(isNotesPresent()) {
			item = showNotesCell();
			summaryList.add(item);
		}
		// Button rows carry only a type; getView supplies their label and action.
		if(canShowPayment()) {
			OrderSummary item2 = new OrderSummary(PAYORDER_VIEW);
			summaryList.add(item2);
		}
		// Update Locations and Reschedule Appointment share one condition: any status except
		// cancelled or completed.
		if(canShowRescheduleOrder()) {
			OrderSummary item2 = new OrderSummary(UPDATE_ADDRESS_VIEW);
			summaryList.add(item2);
		}
		if(canShowRescheduleOrder()) {
			OrderSummary item2 = new OrderSummary(RESCHEDULE_APPT_VIEW);
			summaryList.add(item2);
		}
		if(canEditOrderItems()) {
			OrderSummary item2 = new OrderSummary(UPDATE_ORDERITEM_VIEW);
			summaryList.add(item2);
		}
		if(canShowCancelOrder()) {
			OrderSummary item2 = new OrderSummary(CANCEL_ORDER_VIEW);
			summaryList.add(item2);
		}
		
		// The adapter was cleared at the top of this method, so the full row set is added once and
		// then redrawn.
		adapter.addAll(summaryList);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the pickup slot row. With no pickup date yet it tries today and, when today has no
	 * slots, moves to the date GeneralHelper.getNextDateForPickUp gives; the schedule is then
	 * rebuilt for the final date, so cellStatus matches the date shown.
	 */
	private OrderSummary showPickUpTimeCell() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		int serviceType = 0;	//Normal
		if(orderSummary.getString("orderType").equalsIgnoreCase("Rush")) {
			serviceType = 1;
		}
		
		if(selectedPickUpDate == null) {
			selectedPickUpDate = new Date();
			fetchSchedule(selectedPickUpDate);
			if(cellStatus.size() == 0) {
				selectedPickUpDate = GeneralHelper.getNextDateForPickUp(selectedPickUpDate);
			}
		}
		
		fetchSchedule(selectedPickUpDate);
		return new OrderSummary(viewDateFormatter.format(selectedPickUpDate), cellStatus, PICKUP_TIME_VIEW);
	}
	
	/**
	 * Builds the delivery slot row; with no delivery date it takes the earliest one for the order
	 * type from the pickup date, through the normal or rush helper.
	 */
	private OrderSummary showDeliveryTimeCell() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		int serviceType = 0;	//Normal
		if(orderSummary.getString("orderType").equalsIgnoreCase("Rush")) {
			serviceType = 1;
		}
		if(selectedDropDate == null) {
			if(serviceType == 0) {	//Normal
				selectedDropDate = GeneralHelper.getNextDateForNormalDropOff(selectedPickUpDate);
			}
			else {
				selectedDropDate = GeneralHelper.getNextDateForRushDropOff(selectedPickUpDate);
			}
		}
		
		fetchSchedule(selectedDropDate);
		return new OrderSummary(viewDateFormatter.format(selectedDropDate), cellStatus, DROP_OFF_TIME_VIEW);
	}
	
	private OrderSummary showNotesCell() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		OrderSummary item = new OrderSummary(orderSummary.getString("orderNotes"), NOTES_VIEW);
		return item;
	}
	
	
	/**
	 * True only when the order's notes are set and not blank in the equalsIgnoreCase sense used
	 * here.
	 */
	protected boolean isNotesPresent() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		if(orderSummary.getString("orderNotes") != null && !orderSummary.getString("orderNotes").equalsIgnoreCase("")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the promo from the order itself, while the row shows the promoValue field cached in
	 * onResume or after a refresh.
	 */
	protected boolean checkIfPromoAdded() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		float promoValueNum = (float)orderSummary.getDouble("orderPromoValue");
		if(promoValueNum > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * The pay button shows until any amount is paid; a paidAmount of 0.01 already hides it.
	 */
	protected boolean canShowPayment() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		float payAmount = (float)orderSummary.getDouble("paidAmount");
		if(payAmount > 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Cancel shows only while the status is "Appointments Scheduled", in any case; onTouchCancel
	 * applies further checks on tap.
	 */
	protected boolean canShowCancelOrder() {
		boolean canCancelOrder = false;
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		if(orderSummary.getString("status").equalsIgnoreCase("Appointments Scheduled")) {
			canCancelOrder = true;
		}
		return canCancelOrder;
	}
	
	/**
	 * Items can be edited only while cancel and pay both show, that is scheduled and unpaid, and
	 * pricing is not yet marked complete.
	 */
	protected boolean canEditOrderItems() {
		boolean canEditOrder = false;
		if(canShowCancelOrder() && canShowPayment()) {
			canEditOrder = true;
		}
		if(canEditOrder) {
			ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
			boolean pricingComplete = orderSummary.getBoolean("pricingComplete");
			if(pricingComplete)
				canEditOrder = false;
		}
		
		return canEditOrder;
	}
	
	protected boolean canShowRescheduleOrder() {
		boolean canReshceduleOrder = false;
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		if(!orderSummary.getString("status").equalsIgnoreCase("Order Cancelled") && !orderSummary.getString("status").equalsIgnoreCase("Order Completed")) {
			canReshceduleOrder = true;
		}
		return canReshceduleOrder;
	}
	
	/**
	 * fetchOrderOption adds only options with optionOn set, so these rows read "Yes"; the value is
	 * kept in the notes field, which getView shows.
	 */
	private OrderSummary showOrderOptionCell(OrderServiceStructure orderStruct) {
		String name = orderStruct.getServiceName();
		OrderSummary item;
		if(orderStruct.isOptionOn())
			item = new OrderSummary(name, "Yes", OPTIONS_VIEW);
		else 
			item = new OrderSummary(name, "No", OPTIONS_VIEW);
		return item;
	}
	
	/**
	 * Shows the order's stored amount as read, without adding the fee or subtracting the promo
	 * here.
	 */
	private OrderSummary showOrderTotalCell() {
		float newTotal = orderTotal;
		OrderSummary item = new OrderSummary("Total:", newTotal, TOTALS_VIEW);
		return item;
	}
	
	/**
	 * Negated for display: a promo of 5 shows as the currency form of -5.00.
	 */
	private OrderSummary showPromoTotalCell() {
		float promoAmount = -1 * promoValue;
		OrderSummary item = new OrderSummary("Promotion Discount:", promoAmount, TOTALS_VIEW);
		return item;
	}
	
	private OrderSummary showDeliveryFeeCell() {
		OrderSummary item = new OrderSummary("Delivery Fee:", orderDeliveryCharge, TOTALS_VIEW);
		return item;
	}
	
	/**
	 * Priced rows show price, count and their product, e.g. 2.50 × 4 = 10.00; custom rows get
	 * zeros for price and total, and getView hides those fields.
	 */
	private OrderSummary showOrderSumDetailCell(OrderServiceStructure orderStruct, boolean isNew) {
		if(isNew) {
			String name = orderStruct.getServiceName();
			OrderSummary item = new OrderSummary(name, 0, orderStruct.getCount(), 0, null, OTHER_ITEM_VIEW);
			return item;
		}
		else {
			String name = orderStruct.getServiceName();
			float total = orderStruct.getPrice() * orderStruct.getCount();
			OrderSummary item = new OrderSummary(name, orderStruct.getPrice(), orderStruct.getCount(), total, null, PRICED_ITEM_VIEW);
			return item;
		}
	}
	
	private OrderSummary showHeaderCell(String name) {
		OrderSummary item = new OrderSummary(name, TITLE_VIEW);
		return item;
	}
	
	/**
	 * Any orderType other than "Rush", in any case, shows as Normal.
	 */
	private OrderSummary showServiceOutputCell() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		int serviceType = 0;	//Normal
		if(orderSummary.getString("orderType").equalsIgnoreCase("Rush")) {
			serviceType = 1;
		}
		String mainTitle = "";
		if(serviceType == 0) {
			mainTitle = "Normal";
		}
		else {
			mainTitle = "Rush";
		}
		OrderSummary item = new OrderSummary(mainTitle, SERVICE_VIEW);
		return item;
	}
	
	/**
	 * Needs a pickup date and an hour from 6 to 22, since the end label reads index + 1: hour 9
	 * gives index 3, "9:00 AM" to "10:00 AM", below the formatted date.
	 */
	private OrderSummary showPickUpOutputHeaderCell() {
		int timeInt = (selectedPickUpActualTime - settingStartTime);
		String time = viewDateFormatter.format(selectedPickUpDate) +"\n"+ timeArray[timeInt] + " - " + timeArray[timeInt+1];
		
		OrderSummary item = new OrderSummary(time, PICKUP_VIEW);
		return item;
	}
	
	/**
	 * Same rule for delivery: hour 18 gives index 12, "6:00 PM" to "7:00 PM".
	 */
	private OrderSummary showDropOffOutputHeaderCell() {
		int timeInt = (selectedDropOffAcutalTime - settingStartTime);
		String time = viewDateFormatter.format(selectedDropDate) +"\n"+ timeArray[timeInt] + " - " + timeArray[timeInt+1];
		
		OrderSummary item = new OrderSummary(time, DELIVERY_VIEW);
		return item;
	}
	
	/**
	 * Builds each row from its OrderSummary.type. Every call inflates a new view and never reuses
	 * convertView, so no recycled row is ever rebound. Buttons call back into detailActivity, the
	 * activity that owns the list.
	 */
	public class OrderSummaryAdapter extends ArrayAdapter<OrderSummary>
    {
        ImageLoader imageLoader;
        OrderDetailFromListActivity detailActivity;
        
        public OrderSummaryAdapter(Context context, OrderDetailFromListActivity detailActivity)
        {
            super(context, 0);

            this.detailActivity = detailActivity;
            
            // Loads priced-row icons by URL; the rows built by this activity pass a null icon, so
            // their icon is hidden.
            imageLoader=new ImageLoader(context);
        }
        
        public int getViewTypeCount() {
        	return 2;
		}

		/**
		 * The position serves as the id, so ids change whenever the rows are rebuilt.
		 */
		@Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Dispatches on the row type; each branch inflates its layout with a null parent, sets
         * fonts and binds that row's fields.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
        	if(getItem(position).type == SERVICE_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_service, null);
        		TextView nameText = (TextView) convertView.findViewById(R.id.service);
        		nameText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		
        		nameText.setText(getItem(position).name);
        	}
        	else if(getItem(position).type == PICKUP_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_datetime, null);
        		TextView nameText = (TextView) convertView.findViewById(R.id.title);
        		nameText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		TextView addressText = (TextView) convertView.findViewById(R.id.address);
        		addressText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		
        		nameText.setText("Pickup:");
        		addressText.setText(getItem(position).name);
        	}
        	else if(getItem(position).type == DELIVERY_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_datetime, null);
        		TextView nameText = (TextView) convertView.findViewById(R.id.title);
        		nameText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		TextView addressText = (TextView) convertView.findViewById(R.id.address);
        		addressText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		
        		nameText.setText("Delivery:");
        		addressText.setText(getItem(position).name);
        	}
        	else if(getItem(position).type == TITLE_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_title, null);
        		TextView nameText = (TextView) convertView.findViewById(R.id.title);
        		nameText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		
        		nameText.setText(getItem(position).name);
        	}
        	else if(getItem(position).type == PRICED_ITEM_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_item, null);
        		
        		if(getItem(position).iconRes != null) {
        			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
        			icon.setVisibility(View.VISIBLE);
        			imageLoader.DisplayImage(getItem(position).iconRes.getUrl(), icon);
        		}
        		else {
        			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
        			icon.setVisibility(View.INVISIBLE);
        		}	
        		TextView nameText = (TextView) convertView.findViewById(R.id.title);
        		nameText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		TextView price = (TextView) convertView.findViewById(R.id.price);
        		price.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		TextView quantity = (TextView) convertView.findViewById(R.id.quantity);
        		quantity.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		TextView total = (TextView) convertView.findViewById(R.id.total);
        		total.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
        		
        		nameText.setText(getItem(position).name);
        		price.setText(currencyStyle.format(getItem(position).price));
        		quantity.setText("Qty:" + String.valueOf(getItem(position).quantity));
        		total.setText("Price: " + currencyStyle.format(getItem(position).totalPrice));
        	}
        	else if(getItem(position).type == OTHER_ITEM_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_item, null);
        		
        		ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
        		icon.setVisibility(View.INVISIBLE);
        		
        		TextView nameText = (TextView) convertView.findViewById(R.id.title);
        		
        		TextView price = (TextView) convertView.findViewById(R.id.price);
        		price.setVisibility(View.INVISIBLE);
        		TextView quantity = (TextView) convertView.findViewById(R.id.quantity);
        		TextView total = (TextView) convertView.findViewById(R.id.total);
        		total.setVisibility(View.INVISIBLE);
        		
        		nameText.setText(getItem(position).name);
        		quantity.setText("Qty:" + String.valueOf(getItem(position).quantity));
        	}
        	else if(getItem(position).type == TOTALS_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_totals, null);
        		
        		TextView nameText = (TextView) convertView.findViewById(R.id.title);
        		TextView price = (TextView) convertView.findViewById(R.id.price);
        		
        		nameText.setText(getItem(position).name);
        		price.setText(currencyStyle.format(getItem(position).totalPrice));
        	}
        	else if(getItem(position).type == OPTIONS_VIEW) {
        		// Options reuse the service layout: the option name goes to the title and Yes or
        		// No to the service text.
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_service, null);
        		
        		TextView nameText = (TextView) convertView.findViewById(R.id.title);
        		TextView value = (TextView) convertView.findViewById(R.id.service);
        		
        		nameText.setText(getItem(position).name);
        		value.setText(getItem(position).notes);
        	}
        	else if(getItem(position).type == NOTES_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_notes, null);
        		
        		TextView nameText = (TextView) convertView.findViewById(R.id.notes);
        		nameText.setText(getItem(position).name);
            }
        	else if(getItem(position).type == PAYORDER_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_button, null);
        		
        		Button button = (Button)convertView.findViewById(R.id.mListButton);
        		button.setBackgroundResource(R.drawable.ltbluebutton);
        		button.setText("Pay for Order");
        		button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        		button.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				detailActivity.showPaymentScreen();
        			}
        		 });
        	}
        	else if(getItem(position).type == UPDATE_ADDRESS_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_button, null);
        		
        		Button button = (Button)convertView.findViewById(R.id.mListButton);
        		button.setBackgroundResource(R.drawable.ltbluebutton);
        		button.setText("Update Locations");
        		button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        		button.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				detailActivity.onTouchUpdateLocations();
        			}
        		 });
        	}
        	else if(getItem(position).type == RESCHEDULE_APPT_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_button, null);
        		
        		Button button = (Button)convertView.findViewById(R.id.mListButton);
        		button.setBackgroundResource(R.drawable.ltbluebutton);
        		button.setText("Reschedule Appointment");
        		button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        		button.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				detailActivity.onTouchRescheduleAppointment();
        			}
        		 });
            }
        	else if(getItem(position).type == UPDATE_ORDERITEM_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_button, null);
        		
        		Button button = (Button)convertView.findViewById(R.id.mListButton);
        		button.setBackgroundResource(R.drawable.ltbluebutton);
        		button.setText("Update Order Item");
        		button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        		button.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				detailActivity.onTouchUpdateItems();
        			}
        		 });
        	}
        	else if(getItem(position).type == CANCEL_ORDER_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_button, null);
        		
        		Button button = (Button)convertView.findViewById(R.id.mListButton);
        		button.setBackgroundResource(R.drawable.redbutton);
        		button.setText("Cancel Order");
        		button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        		button.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				detailActivity.onTouchCancel();
        			}
        		 });
        	}
        	else if(getItem(position).type == PICKUP_TIME_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_timecell, null);
        		
        		TextView title = (TextView)convertView.findViewById(R.id.title);
        		TextView dateText = (TextView)convertView.findViewById(R.id.mDateTitle);
        		ImageButton button = (ImageButton)convertView.findViewById(R.id.mCalSelectButton);
        		button.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) {
        				detailActivity.showSelectDateView();
        			}
        		});
        		
        		for (int i = 0; i < 14; i++) {
		            Button appointmentButton1 = (Button)convertView.findViewById(getButtonId(i));
		            appointmentButton1.setOnClickListener(new View.OnClickListener() {
		            	public void onClick(View view) {
		            		Button button = (Button)view;
		            		// The tag is the Integer hour set in showPickUpCell; the label text
		            		// becomes the selected time string.
		            		onTouchChangeTime(button.getText().toString(), (Integer)button.getTag());
		            	}
		            });
            	}
        		showPickUpCell(position, convertView);
        		title.setText("Select Pickup Appointment:");
        		dateText.setText(getItem(position).dateString);
        	}
        	else if(getItem(position).type == DROP_OFF_TIME_VIEW) {
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_timecell, null);
        		
        		TextView title = (TextView)convertView.findViewById(R.id.title);
        		TextView dateText = (TextView)convertView.findViewById(R.id.mDateTitle);
        		ImageButton button = (ImageButton)convertView.findViewById(R.id.mCalSelectButton);
        		button.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) {
        				detailActivity.showSelectDateView();
        			}
        		});
        		
        		for (int i = 0; i < 14; i++) {
		            Button appointmentButton1 = (Button)convertView.findViewById(getButtonId(i));
		            appointmentButton1.setOnClickListener(new View.OnClickListener() {
		            	public void onClick(View view) {
		            		Button button = (Button)view;
		            		onTouchChangeTime(button.getText().toString(), (Integer)button.getTag());
		            	}
		            });
            	}
        		showDeliveryCell(position, convertView);
        		title.setText("Select Delivery Appointment:");
        		dateText.setText(getItem(position).dateString);
        	}
        	else {
        		// Any type not handled above gets the checkbox layout with nothing bound.
        		convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_checkbox, null);
        	}
            
            return convertView;
        }
        
        /**
         * Hides all 14 buttons, then fills them from the front with type-1 slots that
         * GeneralHelper.isTimePassed accepts for the pickup date, so the shown buttons stay packed
         * with no gaps. fetchSchedule yields at most 14 slots, which keeps i inside the button
         * range.
         */
        protected void showPickUpCell(int position, View convertView) {
        	for (int i = 0; i < 14; i++) {
	            Button appointmentButton1 = (Button)convertView.findViewById(getButtonId(i));
	            appointmentButton1.setVisibility(View.GONE);
        	}
        	int i = 0;
        	int j = 1;
	        for(AppointmentStructure appt : getItem(position).appCellStatusList) {
	            if(appt.getAppointmentType() == 1) {
	        		if(GeneralHelper.isTimePassed(selectedPickUpDate, appt.getActualTime())) {
	        			Button appointmentButton = (Button)convertView.findViewById(getButtonId(i));
	            		appointmentButton.setTag(appt.getActualTime());
	            		String str = appt.getStartLabel() + " - " + appt.getEndLabel();
	            		appointmentButton.setText(str);
	            		appointmentButton.setVisibility(View.VISIBLE);
	            		i++;
	        		}	
	        	}
	        	j++;
	        }
        }
        
        /**
         * Works like showPickUpCell but checks slots against the delivery date.
         */
        protected void showDeliveryCell(int position, View convertView) {
        	for (int i = 0; i < 14; i++) {
	            Button appointmentButton1 = (Button)convertView.findViewById(getButtonId(i));
	            appointmentButton1.setVisibility(View.GONE);
        	}
        	int i = 0;
        	int j = 1;
	        for(AppointmentStructure appt : getItem(position).appCellStatusList) {
	            if(appt.getAppointmentType() == 1) {
	        		if(GeneralHelper.isTimePassed(selectedDropDate, appt.getActualTime())) {
	        			Button appointmentButton = (Button)convertView.findViewById(getButtonId(i));
	            		appointmentButton.setTag(appt.getActualTime());
	            		String str = appt.getStartLabel() + " - " + appt.getEndLabel();
	            		appointmentButton.setText(str);
	            		appointmentButton.setVisibility(View.VISIBLE);
	            		i++;
	        		}	
	        	}
	        	j++;
	        }
        }
        
        /**
         * Maps slot indices 0 to 13 to the layout's button ids in order; any other index gives -1.
         */
        protected int getButtonId(int index) {
        	int buttonId = -1;
        	switch(index){
        		case 0:
        				buttonId = R.id.button1;
        				break;
        		case 1:
						buttonId = R.id.button2;
						break;
        		case 2:
						buttonId = R.id.button3;
						break;
        		case 3:
						buttonId = R.id.button4;
						break;
        		case 4:
						buttonId = R.id.button5;
						break;
        		case 5:
						buttonId = R.id.button6;
						break;
        		case 6:
						buttonId = R.id.button7;
						break;
        		case 7:
						buttonId = R.id.button8;
						break;
        		case 8:
						buttonId = R.id.button9;
						break;
        		case 9:
						buttonId = R.id.button10;
						break;
        		case 10:
						buttonId = R.id.button11;
						break;
        		case 11:
						buttonId = R.id.button12;
						break;
        		case 12:
						buttonId = R.id.button13;
						break;
        		case 13:
						buttonId = R.id.button14;
						break;
        			
        	}
        	return buttonId;
        }
        
        public class ListItemViewHolder
        {
            TextView nameText;
            CheckBox checkBox;
            String objectId;
        }
    }
	
	/**
	 * Opens the confirmation screen; a "cancel" result from it also closes this screen.
	 */
	protected void showConfirmationScreen() {
		// Create an intent to receive to another view 
		Intent i = new Intent(this, ConfirmationActivity.class);
		startActivityForResult(i, CONFIRMATION_ACTIVITY_ID);
	}
	
	/**
	 * Opens payment with its confirmation step turned off; its result is handled the same way as
	 * the confirmation screen's.
	 */
	protected void showPaymentScreen() {
		// Create an intent to receive to another view 
		Intent i = new Intent(this, PaymentActivity.class);
		i.putExtra("showConfirmScreen", false);
		startActivityForResult(i, PAYMENT_ACTIVITY_ID);
	}
	
	/**
	 * One list row. Which fields are set depends on the constructor, picked per row type, and
	 * getView reads only the fields for that type.
	 */
	private class OrderSummary {
		public String name, notes;
		public ParseFile iconRes;
		public int value, quantity;
		public float price, totalPrice;
		public int type;
		public String objectId;
		public String dateString;
		public ArrayList<AppointmentStructure> appCellStatusList;
		
		/**
		 * For rows that show a single text: service, pickup, delivery, title and notes.
		 */
		public OrderSummary(String name, int type) {
			this.name = name;
			this.type = type;
		}
		
		/**
		 * For option rows; val is kept in notes.
		 */
		public OrderSummary(String name, String val, int type) {
			this.name = name;
			this.notes = val;
			this.type = type;
		}
		
		/**
		 * For slot rows; the list is stored as given, not copied.
		 */
		public OrderSummary(String dateStr, ArrayList<AppointmentStructure> cStatus, int type) {
			this.dateString = dateStr;
			this.appCellStatusList = cStatus;
			this.type = type;
		}
		
		/**
		 * For item rows with price, quantity, line total and an optional icon.
		 */
		public OrderSummary(String name, float price, int qty, float total, ParseFile iconRes, int type) {
			this.name = name;
			this.type = type;
			this.price = price;
			this.quantity = qty;
			this.totalPrice=total;
			this.iconRes = iconRes;
		}
		
		public OrderSummary(String name, int qty, int type) {
			this.name = name;
			this.type = type;
			this.quantity=qty;
		}
		
		/**
		 * For totals rows; a float argument selects this overload, while an int literal would
		 * select the (name, qty, type) constructor instead.
		 */
		public OrderSummary(String name, float total, int type) {
			this.name = name;
			this.type = type;
			this.totalPrice=total;
		}
		
		public OrderSummary (int nType) {
			this.type = nType;
		}
	}
	
	/**
	 * Shows one progress dialog at a time and dismisses it on false; a false call needs an earlier
	 * true call, because progressDialog is dismissed without a null check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(boolean show) {
		Log.d("DC DealAlrt", "ShowProgess: "+show);
		if(show) {
			if(progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(OrderDetailFromListActivity.this, null, null);
				progressDialog.setContentView(new ProgressBar(this));
			}
		} else {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Offers address changes by status. While scheduled and GeneralHelper.isTime1HourBefore holds
	 * for the pickup, it lists pickup, delivery, both or cancel; while scheduled but not meeting
	 * that check, only delivery. For other open statuses, delivery is offered when the same check
	 * holds for the delivery slot, and cancelled or completed orders get nothing.
	 */
	public void onTouchUpdateLocations() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		if(orderSummary.getString("status").equalsIgnoreCase("Appointments Scheduled")) {
			if(GeneralHelper.isTime1HourBefore(orderSummary.getDate("pickupDate"), orderSummary.getInt("pickupTime"))) {
				ArrayList<String> listItems = new ArrayList<String>();
				listItems.add("Pickup");
				listItems.add("Delivery");
				listItems.add("Pickup & Delivery");
				listItems.add("Cancel");
				CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 
				builder.setTitle("Update Address")
						.setItems(items, new DialogInterface.OnClickListener() {
							// which is the tapped item's index: 0 pickup, 1 delivery, 2 both, 3
							// cancel.
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
						    	performUpdateLocationOption(which);
						    }
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else {				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Please call (555) 010-0100 for assistance with updating your pickup location. To update your delivery address please select delivery.")
					   .setCancelable(true)
					   .setTitle("Update Address")
					   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				            	//Do Nothing
				           }
					   })
				       .setPositiveButton("Delivery", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   updateAddress(UPDATE_DELIVERY_ADDRESS);
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else if(!orderSummary.getString("status").equalsIgnoreCase("Order Cancelled") && !orderSummary.getString("status").equalsIgnoreCase("Order Completed")) {
			//Check 1 hour before
			if(GeneralHelper.isTime1HourBefore(orderSummary.getDate("deliveryDate"), orderSummary.getInt("deliveryTime"))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure you want to update the delivery appointment?")
					   .setCancelable(true)
					   .setTitle("Update Address")
					   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				            	//Do Nothing
				           }
					   })
				       .setPositiveButton("Update", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   updateAddress(UPDATE_DELIVERY_ADDRESS);
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Index 3, the Cancel entry, matches no branch and so does nothing.
	 */
	protected void performUpdateLocationOption(int buttonIndex) {
		if(buttonIndex == 0) {
    		updateAddress(UPDATE_PICKUP_ADDRESS);
    	}
    	else if(buttonIndex == 1) {
    		updateAddress(UPDATE_DELIVERY_ADDRESS);
    	}
    	else if(buttonIndex == 2) {
    		updateAddress(UPDATE_BOTH_ADDRESS);
    	}
	}
	
	/**
	 * Stores the choice before opening the picker, because pickNewAddress reads it from the field.
	 */
	protected void updateAddress(int type) {
		addressToUpdate = type;
		pickNewAddress();
	}
	
	protected void pickNewAddress() {
		Intent i = new Intent(this, AddressViewActivity.class);
		i.putExtra("addressType", String.valueOf(addressToUpdate));
		startActivityForResult(i, ADDRESS_VIEW_ACTIVITY_ID);
	}
	
	/**
	 * Writes the chosen address to the pickup fields, the delivery fields or both, and moves the
	 * matching appointment's location to the new coordinates. The order and each appointment are
	 * saved in separate background calls that are not awaited, and the list is not redrawn here.
	 */
	protected void saveNewAddress(String address, String city, String state, String zip, double latitude, double longitude, int addressType) {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		// For both, the same address and point go to pickup and delivery alike.
		if(addressType == UPDATE_BOTH_ADDRESS) {
			orderSummary.put("pickupAddress", address);
			orderSummary.put("pickupCity", city);
			orderSummary.put("pickupState", state);
			orderSummary.put("pickupZip", zip);
			
			orderSummary.put("deliveryAddress", address);
			orderSummary.put("deliveryCity", city);
			orderSummary.put("deliveryState", state);
			orderSummary.put("deliveryZip", zip);
			orderSummary.saveInBackground();
			
			ParseObject pickUpAppointment = getCurrentAppointment(true);
			if(pickUpAppointment != null) {
				pickUpAppointment.put("location", new ParseGeoPoint(latitude, longitude));
				pickUpAppointment.saveInBackground();
			}
			ParseObject deliveryAppointment = getCurrentAppointment(false);
			if(deliveryAppointment != null) {
				deliveryAppointment.put("location", new ParseGeoPoint(latitude, longitude));
				deliveryAppointment.saveInBackground();
			}
		}
		else if(addressType == UPDATE_PICKUP_ADDRESS) {
			orderSummary.put("pickupAddress", address);
			orderSummary.put("pickupCity", city);
			orderSummary.put("pickupState", state);
			orderSummary.put("pickupZip", zip);
			orderSummary.saveInBackground();
			
			ParseObject pickUpAppointment = getCurrentAppointment(true);
			if(pickUpAppointment != null) {
				pickUpAppointment.put("location", new ParseGeoPoint(latitude, longitude));
				pickUpAppointment.saveInBackground();
			}
		}
		else if(addressType == UPDATE_DELIVERY_ADDRESS) {
			orderSummary.put("deliveryAddress", address);
			orderSummary.put("deliveryCity", city);
			orderSummary.put("deliveryState", state);
			orderSummary.put("deliveryZip", zip);
			orderSummary.saveInBackground();
			
			ParseObject deliveryAppointment = getCurrentAppointment(false);
			if(deliveryAppointment != null) {
				deliveryAppointment.put("location", new ParseGeoPoint(latitude, longitude));
				deliveryAppointment.saveInBackground();
			}
		}
	}
	
	/**
	 * Chooses which step to reopen: setting a reschedule flag and redrawing adds that step's slot
	 * row, then the list scrolls to position 3. While scheduled and meeting the pickup time check,
	 * either step can be chosen, and after that only delivery; other open statuses get delivery
	 * once the delivery time check holds.
	 */
	public void onTouchRescheduleAppointment() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		if(orderSummary.getString("status").equalsIgnoreCase("Appointments Scheduled")) {
	 		if(GeneralHelper.isTime1HourBefore(orderSummary.getDate("pickupDate"), orderSummary.getInt("pickupTime"))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Which appointment would you like to reschedule?")
					   .setCancelable(true)
					   .setTitle("Reschedule Appointment")
					   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				            	//Do Nothing
				           }
					   })
					   .setNeutralButton("Delivery", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   rescheduleDelivery = true;
				        	   displayService();
				        	   // With only rescheduleDelivery set, the rows are service, pickup,
				        	   // delivery and delivery slots, so position 3 is the slot row
				        	   // itself.
				        	   orderSummaryView.smoothScrollToPosition(3);
				           }
				       })
				       .setPositiveButton("Pickup", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // The pickup time cell comes first; choosing a pickup slot then shows
				        	   // the delivery time cell. Position 3 is the delivery header just below
				        	   // the pickup time cell.
				        	   reschedulePickup = true;
				        	   displayService();
				        	   orderSummaryView.smoothScrollToPosition(3);
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Please call (555) 010-0100 for assistance with rescheduling your pickup appointment. To reschedule your delivery time please select delivery.")
					   .setCancelable(true)
					   .setTitle("Reschedule Appointment")
					   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				            	//Do Nothing
				           }
					   })
				       .setPositiveButton("Delivery", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   rescheduleDelivery = true;
				        	   displayService();
				        	   orderSummaryView.smoothScrollToPosition(3);
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else if(!orderSummary.getString("status").equalsIgnoreCase("Order Cancelled") && !orderSummary.getString("status").equalsIgnoreCase("Order Completed")) {
			//Check 1 hour before
			if(GeneralHelper.isTime1HourBefore(orderSummary.getDate("deliveryDate"), orderSummary.getInt("deliveryTime"))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Are you sure you want to reschedule the delivery appointment?")
					   .setCancelable(true)
					   .setTitle("Reschedule Order")
					   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				            	//Do Nothing
				           }
					   })
				       .setPositiveButton("Reschedule", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   rescheduleDelivery = true;
				        	   displayService();
				        	   orderSummaryView.smoothScrollToPosition(3);
								
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Opens a date picker for the step in progress. Pickup dates run from today to
	 * GeneralHelper.get10DaysInFuture of today. Delivery dates start at the earliest drop-off date
	 * for the order type after the current pickup date, run to get10DaysInFuture of that date, and
	 * that earliest date is preselected.
	 */
	protected void showSelectDateView() {
		if(reschedulePickup) {
			DatePickerFragment newFragment = new DatePickerFragment();
			newFragment.initalize(this, new Date(), GeneralHelper.get10DaysInFuture(new Date()), new Date());
		    newFragment.show(this.getFragmentManager(), "");
		}
		else {
			ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
			int serviceType = 0;	//Normal
			if(orderSummary.getString("orderType").equalsIgnoreCase("Rush")) {
				serviceType = 1;
			}
			if(serviceType == 0) {
				Date nDate = 	GeneralHelper.getNextDateForNormalDropOff(selectedPickUpDate);
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.initalize(this, nDate, GeneralHelper.get10DaysInFuture(nDate), nDate);
			    newFragment.show(this.getFragmentManager(), "");
			}
			else {
				Date nDate = 	GeneralHelper.getNextDateForRushDropOff(selectedPickUpDate);
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.initalize(this, nDate, GeneralHelper.get10DaysInFuture(nDate), nDate);
			    newFragment.show(this.getFragmentManager(), "");
			}
		}
	}
	
	/**
	 * Date picker whose range and starting date come from initalize, which must run before the
	 * dialog is created because onCreateDialog reads all three dates.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		OrderDetailFromListActivity activity;
		Date startDate, endDate, setDate;
		
		public void initalize(OrderDetailFromListActivity act, Date stDate, Date enDate, Date current) {
			this.activity = act;
			this.startDate = stDate;
			this.endDate = enDate;
			this.setDate = current;
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // The picker is limited to the range between the start and end dates
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTime(setDate);
	        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	        // setMinDate and setMaxDate take milliseconds, so Date.getTime is passed straight in.
	        dialog.getDatePicker().setMinDate(startDate.getTime());
	        dialog.getDatePicker().setMaxDate(endDate.getTime());
	        return dialog;
	    }

	    /**
	     * month is zero-based as DatePickerDialog gives it, matching Calendar.set; the time of day
	     * stays at the current time taken from getInstance.
	     */
	    public void onDateSet(DatePicker view, int year, int month, int day) {
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.set(year, month, day);
	    	activity.selectedPickerDate(calendar.getTime());
	    }
	}
	
	/**
	 * Finds every appointment of this order and deletes them together. Whatever the query returns,
	 * it then reloads drivers and redraws, without waiting for the delete to end.
	 */
	protected void cancelOrderAppointment() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Appointments");
		query.whereEqualTo("orderSummary", orderSummary);
		query.findInBackground(new FindCallback<ParseObject>() {
    		public void done(List<ParseObject> appObjects, ParseException e) {
    			if (e == null) {
    				ParseObject.deleteAllInBackground(appObjects, new DeleteCallback() {
						public void done(ParseException e) {
							// The confirmation shows once the delete succeeds; a failed delete
							// shows its error.
							if (e == null) {
								showMessageBox("Confirmation","Order cancelled.");
							} else {
								showMessageBox("Error", e.getLocalizedMessage());
							}
						}
					});
    			}
    			fetchDrivers();
		        displayService();
    		}
		});
	}
	
	/**
	 * Shows a one-button dialog with an "Ok" button.
	 */
	protected void showMessageBox(String title, String message) {
		GeneralHelper.showDialogBox(this, title, message,"Ok");
	}
	
	protected void selectedPickerDate(Date newDate) {
		if(reschedulePickup) {
			selectedPickUpDate = newDate;
			// Clearing the delivery date makes showDeliveryTimeCell work out the earliest delivery
			// date again from the new pickup date, here, before the delivery row shows that date.
			selectedDropDate = null;
			showDeliveryTimeCell();
		}
		else {
			// A new delivery date only changes the date; the slot row is rebuilt for it by the
			// redraw below.
			selectedDropDate = newDate;
		}
		displayService();
	}
	
	/**
	 * Passes both item lists through SharedHelperObject rather than the intent; a "refresh" result
	 * then reloads the order and its items.
	 */
	protected void onTouchUpdateItems() {
		SharedHelperObject helperObject = SharedHelperObject.getInstance();
		helperObject.setNewServiceArray(newServiceArray);
		helperObject.setServiceArray(serviceArray);
		// Create an intent to receive to another view 
		Intent i = new Intent(this, UpdateOrderItemActivity.class);
		startActivityForResult(i, UPDATE_ORDER_ITEM_ACTIVITY_ID);
	}
	
	/**
	 * Offers cancel only while the order is scheduled, GeneralHelper.isTime1HourBefore holds for
	 * the pickup slot and nothing has been paid; otherwise it shows a message asking the user to
	 * call.
	 */
	protected void onTouchCancel() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		boolean canCancelOrder = false;
		if(orderSummary.getString("status").equalsIgnoreCase("Appointments Scheduled")) {
			if(GeneralHelper.isTime1HourBefore(orderSummary.getDate("pickupDate"), orderSummary.getInt("pickupTime"))) {
				canCancelOrder = true;
			}
		}
		if(canCancelOrder) {
			// Any positive paidAmount blocks cancelling from this screen.
			if(orderSummary.getDouble("paidAmount") > 0) {
				canCancelOrder = false;
			}
		}
		if(canCancelOrder) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to cancel this order?")
				   .setCancelable(true)
				   .setTitle("Cancel Order")
				   .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			            	//Do Nothing
			           }
				   })
			       .setPositiveButton("Cancel Order", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   performCancelOrderAction();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			GeneralHelper.showDialogBox(this, "",
    				"Please call (555) 010-0100 for assistance with canceling your scheduled order.","Ok");
		}
	}
	
	protected void performCancelOrderAction() {
		ParseObject orderSummary = SharedHelperObject.getInstance().getOrderSummary();
		orderSummary.put("status", "Order Cancelled");
		// The status is saved first, and the appointments are deleted only after that save
		// succeeds. A failed save takes the unsaved status back and shows its error.
		orderSummary.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if(e == null) {
					cancelOrderAppointment();
				}
				else {
					orderSummary.revert("status");
					showMessageBox("Error", e.getLocalizedMessage());
				}
			}
		});
	}
}
