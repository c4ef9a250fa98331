/*
 * Shows the order the user built in the shared helper object, prices it, and on checkout stores it
 * as Parse records. onResume splits the services into priced items and items the user entered
 * without a price. It then totals them, adds the delivery fee, applies any launch promotion and
 * gathers the options that are switched on; displayService turns that state into rows that
 * OrderSummaryAdapter draws by row type. Checkout runs a chain of background saves (order,
 * appointments, items, options, notifications), and each step starts the next from its callback
 * and deletes the order if a save fails. Back, Edit and Cancel finish with an "action" extra for
 * the calling screen.
 */
package com.dorvibex.cleanit.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.ImageLoader;
import com.dorvibex.cleanit.helper.OrderServiceStructure;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order state is computed in onResume and shared by the display, promo and save methods, so they
 * all see the same totals and item lists.
 */
public class OrderSummaryActivity extends Activity {
	protected OrderSummaryAdapter adapter;
	protected ListView orderSummaryView;
	/**
	 * Listed services (not user-entered) with a known price; these make up the billed item
	 * subtotal and are the items an item-type promo can match.
	 */
	private ArrayList<OrderServiceStructure> serviceArray = new ArrayList<OrderServiceStructure>();
	/**
	 * User-entered items without a price. If this is non-empty the order is flagged customItem, a
	 * pricing push goes out and the flow ends on the confirmation screen instead of payment.
	 */
	private ArrayList<OrderServiceStructure> newServiceArray = new ArrayList<OrderServiceStructure>();
	/**
	 * Options switched on when onResume ran; only these are shown.
	 */
	private ArrayList<OrderServiceStructure> optionsArray = new ArrayList<OrderServiceStructure>();
	/**
	 * Rows in display order, rebuilt from scratch by displayService and then copied into the
	 * adapter.
	 */
	protected ArrayList <OrderSummary> summaryList = new ArrayList <OrderSummary> ();
	protected SimpleDateFormat viewDateFormatter;
	protected SimpleDateFormat alertDateFormatter;
	private NumberFormat currencyStyle;
	/**
	 * Listed item subtotal plus delivery fee, without the discount; every displayed or saved
	 * amount subtracts promoValue from it.
	 */
	private float orderTotal;
	/**
	 * Listed item subtotal before the delivery fee; promo minimums and percentages are measured
	 * against this value.
	 */
	private float orderItemTotal;
	private float orderDeliveryCharge;
	/**
	 * Discount in currency units; zero means no promotion is in effect and the Add Promo button is
	 * shown.
	 */
	private float promoValue;
	/**
	 * Sum of the counts of all services, listed and entered alike.
	 */
	private int orderTotalCount;
	boolean sentForPricing;
	/**
	 * The promotion behind promoValue, linked to the saved order; its usageLeft is reduced by one
	 * after the order goes through.
	 */
	ParseObject promoObject;

	
	/**
	 * Row types stored in OrderSummary.type; getView picks a layout and behaviour by these values.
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
	public static final int ADD_PROMO_VIEW = 10;
	public static final int CHECKOUT_VIEW = 11;
	public static final int EDIT_ORDER_VIEW = 12;
	public static final int CANCEL_ORDER_VIEW = 13;
	/**
	 * Request codes for the two screens started at the end of checkout; onActivityResult matches
	 * on them.
	 */
	public static final int CONFIRMATION_ACTIVITY_ID = 400;
	public static final int PAYMENT_ACTIVITY_ID = 401;

	
	
	private ProgressDialog progressDialog;
	/**
	 * Hour of the first entry in timeArray, used to turn an hour number into a label: hour 9 gives
	 * index 9 - 6 = 3, which is "9:00 AM".
	 */
	int settingStartTime;
	String[] timeArray;
	
	ParseObject currentOrderSummary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_summary);

		final TextView titleTextField = (TextView) findViewById(R.id.mTitleLabel);
		titleTextField.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
		
		ImageButton mBackButton = (ImageButton) findViewById(R.id.mBackButton);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performBackAction();
			}
		});
		
		settingStartTime = 6;
		// One label per hour from 6 AM through 11 PM, indexed by hour minus settingStartTime.
		timeArray = new String[]{"6:00 AM", "7:00 AM", "8:00 AM", "9:00 AM", "10:00 AM", "11:00 AM", "12:00 PM", "1:00 PM",
				"2:00 PM", "3:00 PM", "4:00 PM", "5:00 PM", "6:00 PM", "7:00 PM", "8:00 PM", 
				"9:00 PM", "10:00 PM", "11:00 PM"};
		
		// Currency formatter for the device locale, fixed at two decimals, so 7.5f prints with two
		// fraction digits.
		currencyStyle = NumberFormat.getCurrencyInstance();
		currencyStyle.setMinimumFractionDigits(2);
		currencyStyle.setMaximumFractionDigits(2);
		
		// Full weekday, short month and two-digit day for the pickup and delivery rows;
		// alertDateFormatter is the shorter day-month form used in driver pushes.
		viewDateFormatter = new SimpleDateFormat("EEEE, MMM dd");
		alertDateFormatter = new SimpleDateFormat("dd MMM");
		promoValue = 0;
		sentForPricing = false;

		orderSummaryView = (ListView) findViewById(R.id.mOrderList);
		adapter = new OrderSummaryAdapter(this, this);
		// The adapter starts empty; rows are filled in by displayService from onResume.
		adapter.clear();
		adapter.addAll(summaryList);
		orderSummaryView.setAdapter(adapter);
	}


	@Override
	// Called when the activity will start interacting with the user.
	protected void onResume() {
		super.onResume(); // Call the superclass method first

		// onResume runs again each time this screen comes back to the front, so the lists and sums
		// are rebuilt from the shared helper rather than added onto.
		serviceArray.clear();
		newServiceArray.clear();
		optionsArray.clear();
		orderTotal = 0;
		orderTotalCount = 0;

		SharedHelperObject helperObject = SharedHelperObject.getInstance();
		Iterator<OrderServiceStructure> serviceList = helperObject.getOrderServiceList().iterator();
		while (serviceList.hasNext()) {
			OrderServiceStructure serviceStruct = serviceList.next();
			// Entered items have no price, so they are left out of the money total but still
			// counted in orderTotalCount.
			if (serviceStruct.isEntered()) {
				newServiceArray.add(serviceStruct);
			}
			else {
				serviceArray.add(serviceStruct);
				// Line total is unit price times count, e.g. 2.50 × 4 = 10.00.
				float total = serviceStruct.getPrice() * serviceStruct.getCount();
				orderTotal += total;
			}
			orderTotalCount = orderTotalCount + serviceStruct.getCount();
			
		}
		// The subtotal is captured before the delivery fee is added, because the promo rules use
		// the items alone.
		orderItemTotal = orderTotal;
		// Orders whose items come to under 35 pay a 5 fee: items of 30 give a total of 35, while
		// items of 40 stay at 40.
		if (orderTotal < 35.0f) {
			orderDeliveryCharge = 5.0f;
		}
		else {
			orderDeliveryCharge = 0.0f;
		}
		orderTotal += orderDeliveryCharge;
		
		// Need to check if CleanIt is running a coupon code promo
		applyLaunchMonthPromo();

		// Only options switched on are kept; the same filter is used again when the options are
		// saved in doSaveOrderOption.
		serviceList = helperObject.getOrderOptionList().iterator();
		while (serviceList.hasNext()) {
			OrderServiceStructure orderStruct = serviceList.next();
			 if (orderStruct.isOptionOn() == true) {
				 optionsArray.add(orderStruct);
			 }
		}
		

		displayService();
	}
	
	/**
	 * Builds rows in a fixed order: service type, pickup, delivery, billed items, the pricing
	 * section if needed, fee, discount, total, options, notes and buttons. It is called from
	 * onResume and again after a promo code is applied.
	 */
	protected void displayService() {
		// Both lists are cleared because the adapter keeps its own copy of the rows added by
		// addAll; without clearing, a rebuild would repeat every row.
		adapter.clear();
		summaryList.clear();
		
		OrderSummary item;
		item = showServiceOutputCell();
		summaryList.add(item);

		item = showPickUpOutputHeaderCell();
		summaryList.add(item);
		
		item = showDropOffOutputHeaderCell();
		summaryList.add(item);
		
		item = showHeaderCell("Billed Order");
		summaryList.add(item);
		
		Iterator<OrderServiceStructure> serviceList = serviceArray.iterator();
		while (serviceList.hasNext()) {
			OrderServiceStructure orderStruct = serviceList.next();
			item = showOrderSumDetailCell(orderStruct, false);
			summaryList.add(item);
		}
		
		// The pricing section and its header appear only when there are entered items.
		if (newServiceArray.size() > 0) {
			// display items that are not in the list
			item = showHeaderCell("Items Requiring Pricing");
			summaryList.add(item);
			serviceList = newServiceArray.iterator();
			while (serviceList.hasNext()) {
				OrderServiceStructure orderStruct = serviceList.next();
				item = showOrderSumDetailCell(orderStruct, true);
				summaryList.add(item);
			}
		}
		
		item = showDeliveryFeeCell();
		summaryList.add(item);
		
		// A discount row appears only for a positive promoValue; the total row below already has
		// the discount taken off.
		if (promoValue > 0) {
			item = showPromoTotalCell();
			summaryList.add(item);
		}
		
		item = showOrderTotalCell();
		summaryList.add(item);
		
		// The header is skipped when no option is on, so the loop below adds nothing and leaves no
		// empty section.
		if (optionsArray.size() > 0) {
			item = showHeaderCell("Order Options");
			summaryList.add(item);
		}
		serviceList = optionsArray.iterator();
		while (serviceList.hasNext()) {
			OrderServiceStructure orderStruct = serviceList.next();
			item = showOrderOptionCell(orderStruct);
			summaryList.add(item);
		}
		if (isNotesPresent()) {
			item = showNotesCell();
			summaryList.add(item);
		}
		
		// Once a discount is in effect the Add Promo button is left out, so only one promotion can
		// be applied from this screen.
		if (!(promoValue > 0)) {
			OrderSummary item1 = new OrderSummary(ADD_PROMO_VIEW);
			summaryList.add(item1);
		}
		
		// The three action buttons close the list in every case.
		OrderSummary item1 = new OrderSummary(CHECKOUT_VIEW);
		summaryList.add(item1);

		item1 = new OrderSummary(EDIT_ORDER_VIEW);
		summaryList.add(item1);

		item1 = new OrderSummary(CANCEL_ORDER_VIEW);
		summaryList.add(item1);
	
		// notifyDataSetChanged makes the list redraw with the new rows.
		adapter.addAll(summaryList);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * The notes text goes in the row's name field, which getView shows for NOTES_VIEW.
	 */
	private OrderSummary showNotesCell() {
		SharedHelperObject helperObject = SharedHelperObject.getInstance();
		return new OrderSummary(helperObject.getNotes(), NOTES_VIEW);
	}

	/**
	 * Null or empty notes count as absent; text made only of spaces still counts as present and
	 * gets a row.
	 */
	protected boolean isNotesPresent() {
		boolean result = true;
		SharedHelperObject helperObject = SharedHelperObject.getInstance();
		if (helperObject.getNotes() == null || helperObject.getNotes().equalsIgnoreCase("")) {
			result = false;
		}
		
		return result;
	}
	/**
	 * The Yes/No value goes in the notes field, which getView writes into the second text view of
	 * the options row.
	 */
	private OrderSummary showOrderOptionCell( OrderServiceStructure orderStruct) {
		OrderSummary item = null;
		String name = orderStruct.getServiceName();
		if (orderStruct.isOptionOn() == true) {
			item = new OrderSummary(name, "Yes", OPTIONS_VIEW);
		}
		else {
			item = new OrderSummary(name, "No", OPTIONS_VIEW);
		}
		return item;
	}

	/**
	 * Total shown is orderTotal minus the discount: items of 30, fee 5 and a 3 discount show
	 * 32.00.
	 */
	private OrderSummary showOrderTotalCell() {
		return new OrderSummary("Total:", orderTotal - promoValue, TOTALS_VIEW);
	}

	/**
	 * The discount is negated so the currency formatter prints it as a negative amount under the
	 * fee.
	 */
	private OrderSummary showPromoTotalCell() {
		return new OrderSummary("Promotion Discount:", (-1.0f * promoValue), TOTALS_VIEW);
	}
	
	private OrderSummary showDeliveryFeeCell() {
		return new OrderSummary("Delivery Fee:", orderDeliveryCharge, TOTALS_VIEW);
	}
	
	/**
	 * Entered items get price and total of zero and no image, and are drawn as OTHER_ITEM_VIEW.
	 * Listed items carry unit price, line total and the "image" file of their Parse service
	 * object.
	 */
	private OrderSummary showOrderSumDetailCell(OrderServiceStructure orderStruct, boolean isNew) {
		OrderSummary item;
			
		if (isNew) {
			String name = orderStruct.getServiceName();
			item = new OrderSummary(name, 0, orderStruct.getCount(), 0, null , OTHER_ITEM_VIEW);
		}
		else {
			String name = orderStruct.getServiceName();
			float total = orderStruct.getPrice() * orderStruct.getCount();
			item = new OrderSummary(name, orderStruct.getPrice(), orderStruct.getCount(), total, orderStruct.getServiceObject().getParseFile("image"), PRICED_ITEM_VIEW);
		}
		
		return item;
	}

	private OrderSummary showHeaderCell(String title) {
		return new OrderSummary(title, TITLE_VIEW);
	}
	
	/**
	 * Service type 0 means Normal and any other value means Rush; doAddOrder and doSaveAppointment
	 * use the same mapping.
	 */
	private OrderSummary showServiceOutputCell() {
		String name;
		SharedHelperObject helperObject = SharedHelperObject.getInstance();

		if (helperObject.getSelectedServiceType() == 0) {
			name = "Normal";
		}
		else {
			name = "Rush";
		}
		
		return new OrderSummary(name, SERVICE_VIEW);
	}

	/**
	 * Date and time go on two lines in one string; getView shows it under a fixed "Pickup:" label.
	 */
	private OrderSummary showPickUpOutputHeaderCell() {
		SharedHelperObject helperObject = SharedHelperObject.getInstance();

		String time = viewDateFormatter.format(helperObject.getSelectedPickUpDate()) + "\n" + helperObject.getSelectedPickUpTime();
		return new OrderSummary(time, PICKUP_VIEW);
	}

	/**
	 * Same two-line form as the pickup row, built from the drop-off date and time.
	 */
	private OrderSummary showDropOffOutputHeaderCell() {
		SharedHelperObject helperObject = SharedHelperObject.getInstance();

		String time = viewDateFormatter.format(helperObject.getSelectedDropDate()) + "\n" + helperObject.getSelectedDropOffTime();
		return new OrderSummary(time, DELIVERY_VIEW);
	}

	/**
	 * One list row. Which fields matter depends on type: name for text rows, notes for option
	 * values, price, quantity, totalPrice and iconRes for item rows, and totalPrice for total
	 * rows.
	 */
	private class OrderSummary {
		public String name;
		public float price;
		public float totalPrice;
		public int quantity;
		public int value;
		public int type;
		public ParseFile iconRes;
		public String notes;
		public String objectId;
		
		/**
		 * Used for header, service, date, notes and title rows, where only the text matters.
		 */
		public OrderSummary(String name, int nType) {
			this.name = name;
			this.type = nType;
		}
		
		/**
		 * Name and value pair used for option rows.
		 */
		public OrderSummary(String name, String val, int nType) {
			this.name = name;
			this.notes = val;
			this.type = nType;
		}

		/**
		 * Item rows; icon may be null, and then getView hides the image.
		 */
		public OrderSummary(String name, float price, int nQty, float total, ParseFile icon, int nType) {
			this.name = name;
			this.type = nType;
			this.price = price;
			this.quantity = nQty;
			this.totalPrice = total;
			this.iconRes = icon;
		}

		public OrderSummary(String name, int nQty, int nType) {
			this.name = name;
			this.type = nType;
			this.quantity = nQty;
		}

		/**
		 * Amount rows (fee, discount, total) that print totalPrice.
		 */
		public OrderSummary(String name, float total, int nType) {
			this.name = name;
			this.type = nType;
			this.totalPrice = total;
		}
		
		/**
		 * Button rows that carry no data.
		 */
		public OrderSummary(int nType) {
			this.type = nType;
		}
	}

	/**
	 * Draws each row with the layout for its type and sends button taps back to the activity held
	 * in detailActivity.
	 */
	public class OrderSummaryAdapter extends ArrayAdapter<OrderSummary> {
		ImageLoader imageLoader; 
		OrderSummaryActivity detailActivity;

		public OrderSummaryAdapter(Context context, OrderSummaryActivity activity) {
			// Resource id 0 is passed because getView inflates its own layouts and never uses
			// ArrayAdapter's default view.
			super(context, 0);
			detailActivity = activity;
			// ImageLoader fetches item pictures from their file URLs for the priced rows.
			imageLoader = new ImageLoader(context);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		// Every row is inflated fresh; recycled views are not reused.
		@Override
		public View getView(int position, View view, ViewGroup parent) {

		    // The row type at this position selects the branch; each branch inflates its layout
		    // and fills it from the row's fields.
		    if (getItem(position).type == SERVICE_VIEW) {
		    	ListItemViewHolder holder;
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_service,
						null);

					holder = new ListItemViewHolder();

					TextView nameText = (TextView) view.findViewById(R.id.service);
					holder.nameText = nameText;
					holder.nameText.setTypeface(SharedHelperObject
							.getInstance().getWalkWayBold());

				holder.nameText
						.setText(getItem(position).name);
			}
		    else if (getItem(position).type == PICKUP_VIEW) {
		    	ListItemViewHolder holder;
		    	
		    		holder = new ListItemViewHolder();

		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_datetime,
		    				null);
		        
		    		TextView nameText = (TextView) view.findViewById(R.id.title);
		    		holder.nameText = nameText;
		    		holder.nameText.setTypeface(SharedHelperObject
		    				.getInstance().getWalkWayBold());

		    		TextView addressText = (TextView) view.findViewById(R.id.address);
		    		addressText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());

		    	// The label is fixed text; the two-line date and time from the row go into the
		    	// address view.
		    	holder.nameText.setText("Pickup:");
	        ((TextView) view.findViewById(R.id.address)).setText(getItem(position).name);
		    }
		    else if (getItem(position).type == DELIVERY_VIEW) {
		    	ListItemViewHolder holder;
		    	
		    		holder = new ListItemViewHolder();

		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_datetime,
		    				null);
		        
		    		TextView nameText = (TextView) view.findViewById(R.id.title);
		    		holder.nameText = nameText;
		    		holder.nameText.setTypeface(SharedHelperObject
		    				.getInstance().getWalkWayBold());
		    		
		    		TextView addressText = (TextView) view.findViewById(R.id.address);
		    		addressText.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());

		        // Same layout as the pickup row, with the delivery label.
		        holder.nameText.setText("Delivery:");
		        ((TextView) view.findViewById(R.id.address)).setText(getItem(position).name);
		      }
		    else if (getItem(position).type == TITLE_VIEW) {
		    	ListItemViewHolder holder;
		    	
		    		holder = new ListItemViewHolder();

		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_title,
		    				null);
		        
		    		TextView nameText = (TextView) view.findViewById(R.id.title);
		    		holder.nameText = nameText;
		    		holder.nameText.setTypeface(SharedHelperObject
		    				.getInstance().getWalkWayBold());

		        holder.nameText.setText(getItem(position).name);
		      }
		    else if (getItem(position).type == PRICED_ITEM_VIEW) {
		    	ListItemViewHolder holder;
		    	
		    		holder = new ListItemViewHolder();

		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_item,
		    				null);
		        
		    		// The image view is shown and loaded only when the item has a Parse file;
		    		// otherwise it is made invisible and keeps its space in the layout.
		    		if (getItem(position).iconRes != null) {
		    			ImageView icon = (ImageView) view
		    					.findViewById(R.id.icon);
		    			icon.setVisibility(View.VISIBLE);
		    			imageLoader.DisplayImage(getItem(position).iconRes.getUrl(), icon);
		    		} else {
		    			ImageView icon = (ImageView) view
		    					.findViewById(R.id.icon);
		    			icon.setVisibility(View.INVISIBLE);
		    		}
		        
		    		TextView nameText = (TextView) view.findViewById(R.id.title);
		    		holder.nameText = nameText;
		    		holder.nameText.setTypeface(SharedHelperObject
		    				.getInstance().getWalkWayBold());

		    		TextView price = (TextView) view.findViewById(R.id.price);
		    		price.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());

		    		TextView quantity = (TextView) view.findViewById(R.id.quantity);
		    		quantity.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());

		    		TextView total = (TextView) view.findViewById(R.id.total);
		    		total.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());

		        // Shows unit price, "Qty:" with the count, and the line total, all money values
		        // through the shared currency formatter.
		        holder.nameText.setText(getItem(position).name);
		        ((TextView) view.findViewById(R.id.price)).setText(currencyStyle.format(getItem(position).price));
		        ((TextView) view.findViewById(R.id.quantity)).setText("Qty:" + 
		        		String.valueOf(getItem(position).quantity));
		        ((TextView) view.findViewById(R.id.total)).setText("Price: " + currencyStyle.format(getItem(position).totalPrice));

		      }
		    else if (getItem(position).type == OTHER_ITEM_VIEW) {
		    	ListItemViewHolder holder;
		    	
		    		holder = new ListItemViewHolder();

		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_item,
		    				null);
		        
		    		ImageView icon = (ImageView) view
		    				.findViewById(R.id.icon);
		    		// Entered items have no price yet, so the icon, price and total views are
		    		// hidden and only the name and quantity show.
		    		icon.setVisibility(View.INVISIBLE);
		        
		    		TextView nameText = (TextView) view.findViewById(R.id.title);
		    		holder.nameText = nameText;

		    		TextView price = (TextView) view.findViewById(R.id.price);
		    		price.setVisibility(View.INVISIBLE);

		    		TextView quantity = (TextView) view.findViewById(R.id.quantity);

		    		TextView total = (TextView) view.findViewById(R.id.total);
		    		total.setVisibility(View.INVISIBLE);

		        holder.nameText.setText(getItem(position).name);
		        ((TextView) view.findViewById(R.id.quantity)).setText("Qty:" + 
		        		String.valueOf(getItem(position).quantity));
		      }
		    else if (getItem(position).type == TOTALS_VIEW) {
		    	ListItemViewHolder holder;
		    	
		    		holder = new ListItemViewHolder();

		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_totals,
		    				null);
		        
		    		TextView nameText = (TextView) view.findViewById(R.id.title);
		    		holder.nameText = nameText;

		    		TextView price = (TextView) view.findViewById(R.id.price);

		        // Fee, discount and total rows print totalPrice; the discount prints negative
		        // because showPromoTotalCell stored it negated.
		        holder.nameText.setText(getItem(position).name);
		        ((TextView) view.findViewById(R.id.price)).setText(currencyStyle.format(getItem(position).totalPrice));
		      }
		    else if (getItem(position).type == OPTIONS_VIEW) {
		    	ListItemViewHolder holder;
		    	
		    		holder = new ListItemViewHolder();

		    		// Option rows reuse the service layout: the title view gets the option name
		    		// and the service view gets Yes or No.
		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_service,
		    				null);
		        
		    		TextView nameText = (TextView) view.findViewById(R.id.title);
		    		holder.nameText = nameText;

		    		TextView value = (TextView) view.findViewById(R.id.service);

		        holder.nameText.setText(getItem(position).name);
		        value.setText(getItem(position).notes);
		      }
		    else if (getItem(position).type == NOTES_VIEW) {
		    	ListItemViewHolder holder;
		    	
		    		holder = new ListItemViewHolder();

		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_summary_notes,
		    				null);
		        
		    		TextView nameText = (TextView) view.findViewById(R.id.notes);
		    		holder.nameText = nameText;

		        holder.nameText.setText(getItem(position).name);
		      }
		    else if (getItem(position).type == ADD_PROMO_VIEW) {
		    		// Each button row inflates the same button layout and differs only in
		    		// background, label, text colour and the activity method it calls.
		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_button,
		    				null);
		        
		    		final Button button = (Button) view.findViewById(R.id.mListButton);

		    		button.setBackgroundResource(R.drawable.yellowbutton);
		    		button.setText("Add Promo Code");
		    		button.setTypeface(SharedHelperObject
		    				.getInstance().getWalkWaySemiBold());
		    		button.setTextColor(Color.BLACK);
		    		button.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				detailActivity.onTouchAddPromoCode();
		    			}
		    		});

		      }
		    else if (getItem(position).type == CHECKOUT_VIEW) {
		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_button,
		    				null);
		        
		    		final Button button = (Button) view.findViewById(R.id.mListButton);

		    		button.setBackgroundResource(R.drawable.ltbluebutton);
		    		button.setText("Checkout");
		    		button.setTypeface(SharedHelperObject
		    				.getInstance().getWalkWaySemiBold());
		    		button.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				detailActivity.onTouchCheckout();
		    			}
		    		});

		      }
		    else if (getItem(position).type == EDIT_ORDER_VIEW) {
		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_button,
		    				null);
		        
		    		final Button button = (Button) view.findViewById(R.id.mListButton);

		    		button.setBackgroundResource(R.drawable.yellowbutton);
		    		button.setText("Edit Order");
		    		button.setTypeface(SharedHelperObject
		    				.getInstance().getWalkWaySemiBold());
		    		button.setTextColor(Color.BLACK);
		    		button.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				detailActivity.onTouchEditOrder();
		    			}
		    		});

		      }
		    else if (getItem(position).type == CANCEL_ORDER_VIEW) {
		    		view = LayoutInflater.from(getContext()).inflate(R.layout.list_button,
		    				null);
		        
		    		final Button button = (Button) view.findViewById(R.id.mListButton);

		    		button.setBackgroundResource(R.drawable.redbutton);
		    		button.setText("Cancel Order");
		    		button.setTypeface(SharedHelperObject
		    				.getInstance().getWalkWaySemiBold());
		    		button.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				detailActivity.onTouchCancel();
		    			}
		    		});

		      }
		    else {
		    	// Any type without a branch gets the checkbox layout with nothing filled in.
		    	view = LayoutInflater.from(getContext()).inflate(R.layout.list_checkbox,
		          null);
		     }
			return view;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, as the rows have no stable ids of their own.
			return position;
		}

		
		public class ListItemViewHolder {
			TextView nameText;
			CheckBox checkBox;
			String objectId;
		}
	}
	
	/**
	 * Starts the save chain with doAddOrder; the remaining steps run from the save callbacks.
	 */
	public void onTouchCheckout() {
		doAddOrder();
	}

	public void onTouchEditOrder() {
		// Back, Edit and Cancel all return RESULT_OK on the launching intent and differ only in
		// the "action" extra, which the caller reads to choose what to do.
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("action", "edit");
		intent.putExtras(bundle);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void onTouchCancel() {
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("action", "cancel");
		intent.putExtras(bundle);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void performBackAction() {
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putString("action", "back");
		intent.putExtras(bundle);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	// Ask the user for promo code
	private void onTouchAddPromoCode() {
	    //use alertdialog
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    // The flag asks the keyboard for capitals; the code is still sent exactly as typed and
	    // matched exactly by the query in applyPromo.
	    final EditText edittext= new EditText(this);
	    edittext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    alert.setMessage("Enter Promo Code!");
	    alert.setTitle("Clean It");

	    alert.setView(edittext);

	    alert.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		String promoCode = edittext.getText().toString();
	    		// Empty input is ignored and no lookup runs.
	    		if (promoCode.length() != 0) {
	    			applyPromo(promoCode);
	    		}

	    	}
	    });

	    alert.setNegativeButton("Cancel",
	    		new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    	}
	    });

	    alert.show();
		
	}

	
	/**
	 * Saves the order header first, because the appointment, item and option records made later
	 * all point to it.
	 */
	protected void doAddOrder() {
		SharedHelperObject helperObject = SharedHelperObject.getInstance();

		// providerCount adds entered items at their count and listed items at count × pieceCount:
		// two listed items of three pieces plus one entered item give 2 × 3 + 1 = 7.
		int provideCount = 0;
		Iterator<OrderServiceStructure> serviceList = helperObject.getOrderServiceList().iterator();
		while (serviceList.hasNext()) {
			OrderServiceStructure orderStruct = serviceList.next();
			int count = orderStruct.getCount();
			
			if (orderStruct.isEntered()) {
				provideCount = provideCount + count;
			}
			else {
				int pieceCount = orderStruct.getPieceCount();
				provideCount = provideCount + count * pieceCount;
			}
			
		}

		
		final ParseObject orderSummary = new ParseObject("OrderSummary");

		orderSummary.put("user", ParseUser.getCurrentUser());
		
		if (helperObject.getSelectedServiceType() == 0) {
			orderSummary.put("orderType", "Normal");
		}
		else {
			orderSummary.put("orderType", "Rush");
		}
		
		orderSummary.put("pickupAddress", helperObject.getSelectedAddress());
		orderSummary.put("pickupCity", helperObject.getSelectedCity());
		orderSummary.put("pickupState", helperObject.getSelectedState());
		orderSummary.put("pickupZip", helperObject.getSelectedZip());
		orderSummary.put("pickupTime", helperObject.getSelectedPickUpActualTime());
		orderSummary.put("pickupDate", helperObject.getSelectedPickUpDate());
		orderSummary.put("pickupDriver", helperObject.getSelectedPickUpDriver());
		
		
		orderSummary.put("deliveryAddress", helperObject.getDeliveryAddress());
		orderSummary.put("deliveryCity", helperObject.getDeliveryCity());
		orderSummary.put("deliveryState", helperObject.getDeliveryState());
		orderSummary.put("deliveryZip", helperObject.getDeliveryZip());
		orderSummary.put("deliveryTime", helperObject.getSelectedDropOffAcutalTime());
		orderSummary.put("deliveryDate", helperObject.getSelectedDropDate());
		orderSummary.put("deliveryDriver", helperObject.getSelectedDropOffDriver());
		
		orderSummary.put("providerCount", provideCount);
		orderSummary.put("orderTotalCount", orderTotalCount);
		// The stored amount has the discount taken off; the fee and the discount are also stored
		// on their own.
		orderSummary.put("orderAmount", orderTotal - promoValue);
		orderSummary.put("orderDeliveryFee", orderDeliveryCharge);
		orderSummary.put("orderPromoValue", promoValue);
		orderSummary.put("orderNotes", helperObject.getNotes());
		// The promo is linked only while a discount is in effect, matching the condition under
		// which sendNotification later reduces its usageLeft.
		if (promoValue > 0 && promoObject != null) {
			orderSummary.put("orderPromoObj", promoObject);
		}
		orderSummary.put("status", "Appointments Scheduled");
		// The cleaner code comes from the pickup driver, the same value applyPromo uses to choose
		// which promo codes apply.
		orderSummary.put("cleanerCode", helperObject.getSelectedPickUpDriver().getInt("cleanerCode"));
		if (newServiceArray.size() > 0) {
			orderSummary.put("customItem", true);
		}
		else {
			orderSummary.put("customItem", false);
		}
		
		orderSummary.put("paymentType", "Unpaid");
		
		// The spinner shows while the save runs; the callback hides it before the next step shows
		// it again.
		showProgress(true);
		orderSummary.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				showProgress(false);

				if (e == null) {

					// Only a successful save moves on to the appointments, passing the saved order
					// so they can point to it.
					doSaveAppointment(orderSummary);
				} else {
					GeneralHelper.showDialogBox(
							OrderSummaryActivity.this,
							"Error",
							"Error saving an order. Please try again later",
							"Ok");
				}
			}
		});

	}

	
	/**
	 * Makes two Appointments records, pickup and delivery, each with its own driver, location,
	 * date and time, and saves them in one batch.
	 */
	protected void doSaveAppointment(final ParseObject orderSummary) {
		SharedHelperObject helperObject = SharedHelperObject.getInstance();

	    ParseObject pickUpAppointment = new ParseObject("Appointments");
		
	    pickUpAppointment.put("driver", helperObject.getSelectedPickUpDriver());
	    pickUpAppointment.put("customer", ParseUser.getCurrentUser());
	    pickUpAppointment.put("orderSummary", orderSummary);
	    pickUpAppointment.put("location", helperObject.getSelectedGeoPoint());
	    pickUpAppointment.put("appointmentDate", helperObject.getSelectedPickUpDate());
	    pickUpAppointment.put("appointmentTime", helperObject.getSelectedPickUpActualTime());
	    pickUpAppointment.put("appointmentType", "PickUp");
		
		if (helperObject.getSelectedServiceType() == 0) {
		    pickUpAppointment.put("orderType", "Normal");
		}
		else {
		    pickUpAppointment.put("orderType", "Rush");
		}

	    ParseObject deliveryAppointment = new ParseObject("Appointments");
		
	    deliveryAppointment.put("driver", helperObject.getSelectedDropOffDriver());
	    deliveryAppointment.put("customer", ParseUser.getCurrentUser());
	    deliveryAppointment.put("orderSummary", orderSummary);
	    deliveryAppointment.put("location", helperObject.getDeliveryGeoPoint());
	    deliveryAppointment.put("appointmentDate", helperObject.getSelectedDropDate());
	    deliveryAppointment.put("appointmentTime", helperObject.getSelectedDropOffAcutalTime());
	    deliveryAppointment.put("appointmentType", "Delivery");

		if (helperObject.getSelectedServiceType() == 0) {
		    deliveryAppointment.put("orderType", "Normal");
		}
		else {
		    deliveryAppointment.put("orderType", "Rush");
		}

		showProgress(true);
		// Saving both records together means one callback decides whether the chain goes on.
		List <ParseObject> objectToAdd = java.util.Arrays.asList(pickUpAppointment,deliveryAppointment);
		ParseObject.saveAllInBackground(objectToAdd, new SaveCallback() {
			@Override
			public void done(ParseException e) {
				showProgress(false);

				if (e == null) {
					doSaveOrderDetail(orderSummary);
				} else {
			    	// If the appointments fail, the order header saved just before is deleted in
			    	// the background so no order is left without appointments.
			    	orderSummary.deleteInBackground();

					GeneralHelper.showDialogBox(
							OrderSummaryActivity.this,
							"Error",
							"Error saving an order. Please try again later",
							"Ok");
				}
			}
		});

	}
	
	/**
	 * One OrderItems record per service, listed or entered; entered items are typed "Custom" and
	 * carry no price, listed ones carry their unit price.
	 */
	protected void doSaveOrderDetail(final ParseObject orderSummary) {
		SharedHelperObject helperObject = SharedHelperObject.getInstance();

		List <ParseObject> objectsToSave = new ArrayList <ParseObject> ();
		
		Iterator<OrderServiceStructure> serviceList = helperObject.getOrderServiceList().iterator();
		while (serviceList.hasNext()) {
			OrderServiceStructure orderStruct = serviceList.next();
			
		    final ParseObject orderItem = new ParseObject("OrderItems");
			
		    orderItem.put("customer", ParseUser.getCurrentUser());
		    orderItem.put("orderSummary", orderSummary);
		    orderItem.put("name", orderStruct.getServiceName());
		    orderItem.put("count", orderStruct.getCount());
		    
		    if (orderStruct.isEntered()) {
		    	orderItem.put("type", "Custom");
		    }
		    else {
			    orderItem.put("price", orderStruct.getPrice());
			    orderItem.put("type", "Listed");
			}
		    
		    objectsToSave.add(orderItem);
		}

		showProgress(true);
		ParseObject.saveAllInBackground(objectsToSave, new SaveCallback() {
				@Override
				public void done(ParseException e) {
					showProgress(false);

				if (e == null) {
					doSaveOrderOption(orderSummary);
				} else {
					// A failure here goes to deleteUnsavedOrder, which also removes the
					// appointments saved in the step before.
					deleteUnsavedOrder(orderSummary);
				}
			}
		});
	}

	
	/**
	 * OrderOptions records are made only for options that are switched on now, the same filter
	 * onResume used for display.
	 */
	protected void doSaveOrderOption(final ParseObject orderSummary) {
		SharedHelperObject helperObject = SharedHelperObject.getInstance();

		List <ParseObject> objectsToSave = new ArrayList <ParseObject> ();
		
		Iterator<OrderServiceStructure> serviceList = helperObject.getOrderOptionList().iterator();
		while (serviceList.hasNext()) {
			OrderServiceStructure orderStruct = serviceList.next();
			 if (orderStruct.isOptionOn() == true) {

				 final ParseObject orderItem = new ParseObject("OrderOptions");
			
				 orderItem.put("customer", ParseUser.getCurrentUser());
				 orderItem.put("orderSummary", orderSummary);
				 orderItem.put("name", orderStruct.getServiceName());
			    
				 if (orderStruct.isOptionOn() == true) {
					 orderItem.put("value", "Yes");
				 }
				 else {
					 orderItem.put("value", "No");
				 }
			    
				 objectsToSave.add(orderItem);
			 }
		}

		showProgress(true);
		ParseObject.saveAllInBackground(objectsToSave, new SaveCallback() {
				@Override
				public void done(ParseException e) {
					showProgress(false);

					if (e == null) {
						// After the options are saved, sendNotification is the last step and
						// decides which screen follows.
						sendNotification(orderSummary);
					} else {
						deleteUnsavedOrder(orderSummary);
					}
			}
		});
	}

	/**
	 * Takes back an order whose items or options could not be saved: the order and what was
	 * already saved for it are deleted, as after a failed appointment save, and the user is asked
	 * to try again.
	 */
	protected void deleteUnsavedOrder(final ParseObject orderSummary) {
		// Each record type is looked up by its pointer to this order, and whatever is found is
		// deleted in the background.
		for (String className : new String[] {"Appointments", "OrderItems", "OrderOptions"}) {
			ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
			query.whereEqualTo("orderSummary", orderSummary);
			query.findInBackground(new FindCallback<ParseObject>() {
				@Override
				public void done(List<ParseObject> objects, ParseException e) {
					// If a lookup fails, the records of that type are left as they are.
					if (e == null) {
						ParseObject.deleteAllInBackground(objects);
					}
				}
			});
		}
		// The order itself is deleted right away, without waiting for the lookups above to finish.
		orderSummary.deleteInBackground();
		GeneralHelper.showDialogBox(this, "Error", "Error saving an order. Please try again later", "Ok");
	}

	
	/**
	 * Sends up to three pushes to provider installations: a pricing push when there are entered
	 * items, plus a pickup and a delivery appointment push. The callback of the delivery push ends
	 * the checkout flow.
	 */
	protected void sendNotification(final ParseObject orderSummary) {
		SharedHelperObject helperObject = SharedHelperObject.getInstance();
		ParsePush push;
		JSONObject data;
		String jSonString;
		
		// The spinner stays up until the delivery push calls back; the pricing push runs on its
		// own and does not hide it.
		showProgress(true);
		
		if (newServiceArray.size() > 0) {
			ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
			userQuery.whereEqualTo("type", "Admin");
			
			// The admins are looked up off the main thread; the pricing push goes out once they
			// are in, or to the pick-up driver alone when the lookup fails.
			userQuery.findInBackground(new FindCallback<ParseUser>() {
				@Override
				public void done(List<ParseUser> adminArray, ParseException e) {
					if (e != null) {
					    e.printStackTrace();
					    adminArray = new ArrayList <ParseUser> ();
					}
			
					ArrayList <String> allIds = new ArrayList <String> ();
					for (ParseUser obj : adminArray) {
					    allIds.add(obj.getObjectId());
					}
					// The pickup driver is added after the admins, so the pricing push reaches
					// that driver even when the admin list is empty.
					allIds.add(helperObject.getSelectedPickUpDriver().getObjectId());

					ParseQuery<ParseInstallation> pricingQueryPickUp = ParseInstallation.getQuery();
					pricingQueryPickUp.whereContainedIn("installedUser", allIds);
					// Only installations of the provider app are targeted, not customer devices of
					// the same user.
					pricingQueryPickUp.whereEqualTo("appIdentifier", "com.dorvibex.cleanit-Provider");

					JSONObject data = null;
					// If the JSON cannot be built, data stays null and the push is sent with it
					// anyway.
					try {
					      data = new JSONObject(
					          "{\"alert\": \"Customer needs price for item not listed on Order Detail screen.\", \"badge\": \"Increment\", \"nType\": \"Pricing\"}");
					} catch (JSONException je) {
					    je.printStackTrace();
					}
					ParsePush pushPickup = new ParsePush();
					pushPickup.setData(data);
					pushPickup.setQuery(pricingQueryPickUp);
					pushPickup.sendInBackground();
				}
			});

		}
		
		ParseQuery<ParseInstallation> pushQueryPickUp = ParseInstallation.getQuery();
		pushQueryPickUp.whereEqualTo("installedUser", helperObject.getSelectedPickUpDriver().getObjectId());
		pushQueryPickUp.whereEqualTo("appIdentifier", "com.dorvibex.cleanit-Provider");

		// The stored pickup hour is turned into a label: hour 14 gives index 8, which is "2:00
		// PM".
		int index = helperObject.getSelectedPickUpActualTime() - settingStartTime;
		String pickUpMessage = "You have a scheduled pick up appointment at " + timeArray[index] +
				" on " + alertDateFormatter.format(helperObject.getSelectedPickUpDate());
		
		data = null;
		try {
		      // The alert text is spliced straight into a JSON literal, so it holds only fixed
		      // words, an hour label and a date formatted with alertDateFormatter.
		      jSonString = "{\"alert\": \"" + pickUpMessage + "\", \"badge\": \"Increment\"}";
		      data = new JSONObject(jSonString);
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		push = new ParsePush();
		push.setData(data);
		push.setQuery(pushQueryPickUp);
		push.sendInBackground();

		ParseQuery<ParseInstallation> pushQueryDelivery = ParseInstallation.getQuery();
		pushQueryDelivery.whereEqualTo("installedUser", helperObject.getSelectedDropOffDriver().getObjectId());
		pushQueryDelivery.whereEqualTo("appIdentifier", "com.dorvibex.cleanit-Provider");

		// Same hour-to-label step for the delivery time.
		index = helperObject.getSelectedDropOffAcutalTime() - settingStartTime;
		String deliveryMessage = "You have a scheduled delivery appointment at " + timeArray[index] +
				" on " + alertDateFormatter.format(helperObject.getSelectedDropDate());
		data = null;
		try {
		      jSonString = "{\"alert\": \"" + deliveryMessage + "\", \"badge\": \"Increment\"}";
		      data = new JSONObject(jSonString);
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		push = new ParsePush();
		push.setData(data);
		push.setQuery(pushQueryDelivery);
	    // The callback does not check e, so the flow goes on to the next screen even if this push
	    // could not be sent.
	    push.sendInBackground(new SendCallback() {
	        public void done(ParseException e) {
				showProgress(false);

				// usageLeft drops by one once the order is saved, which is what the usageLeft > 0
				// filter in applyPromo checks. A launch promotion held in promoObject is reduced
				// the same way.
				if (promoValue > 0 && promoObject != null) {
					// Decrement number of times coupon can be used
					promoObject.increment("usageLeft", -1);
					promoObject.saveInBackground();
				}
				// Orders with entered items still need prices, so they go to the confirmation
				// screen. Other orders are stored in the helper and go on to payment.
				if (newServiceArray.size() > 0) {
					// launch the confirmation view
					showConfirmationScreen();
				}
				else {
			    //Kick off payment screen
					currentOrderSummary = orderSummary;
					SharedHelperObject.getInstance().setOrderSummary(currentOrderSummary);
					showPaymentScreen();
				}
	        }
	    });
	}
	
	protected void showConfirmationScreen() {
		// Go on the confirmation screen
		Intent i = new Intent(this, ConfirmationActivity.class);
		
	    // The result comes back through onActivityResult with CONFIRMATION_ACTIVITY_ID.
	    startActivityForResult(i, CONFIRMATION_ACTIVITY_ID);
	    
	}

	protected void showPaymentScreen() {
		// Go on the payment screen
		Intent i = new Intent(this, PaymentActivity.class);
		// The payment screen is told to show its confirmation step; its result comes back under
		// PAYMENT_ACTIVITY_ID.
		i.putExtra("showConfirmScreen", true);
		
	    startActivityForResult(i, PAYMENT_ACTIVITY_ID);
	}
	

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a "cancel" action from either screen is handled, by finishing this screen with
		// "cancel" as well; any other result keeps the screen, and onResume rebuilds it.
		if ((requestCode == CONFIRMATION_ACTIVITY_ID || requestCode == PAYMENT_ACTIVITY_ID) &&
				resultCode == Activity.RESULT_OK) {
			// Checked the action at bottom to clear the Order Detail screen
			String text = data.getStringExtra("action");
			if ("cancel".equalsIgnoreCase(text)) {
				onTouchCancel();
			}
		}
	}

	// Applies the launch month promotion, if any, as a percentage of the item total capped at its maximum discount
	protected void applyLaunchMonthPromo() {
		// The launch promo comes from the shared helper rather than from a typed code; if there is
		// none, promoValue keeps whatever value it has.
		ParseObject pObject = SharedHelperObject.getInstance().getLaunchMonthPromoObject();
		if (pObject != null) {
			promoObject = pObject;
			float minValue = (float) promoObject.getDouble("minOrderAmount");
			// Below the promo's minimum item subtotal, promoObject is cleared, so checkout neither
			// links the promo nor reduces its usageLeft.
			if (orderItemTotal < minValue) {
				promoObject = null;
			}
			else {
				float pValue = (float) promoObject.getDouble("promoValue");
				// The promo value is read as a percent of the item subtotal: items of 60 at 10
				// give a discount of 6.
				promoValue = ((orderItemTotal * pValue) / 100.0f);
				if (promoValue > 0) {
					float maxPromo = (float) promoObject.getDouble("maxDiscount");
					// The discount is capped at maxDiscount: 6 against a cap of 5 gives 5.
					if (promoValue > maxPromo) {
						promoValue = maxPromo;
					}

				}

			}
		}
	}
	
	
	/**
	 * Looks up a typed promo code in the background and, if one applies, sets promoValue and
	 * rebuilds the rows.
	 */
	protected void applyPromo(String promoString) {
		final SharedHelperObject helperObject = SharedHelperObject.getInstance();
		int cleanerCode = helperObject.getSelectedPickUpDriver().getInt("cleanerCode");

		ParseQuery<ParseObject> query = ParseQuery.getQuery("PromoCode");

		// The code must match exactly, be within its start and end dates, have uses left and
		// belong to the pickup driver's cleaner code.
		query.whereEqualTo("promoCode", promoString);
		query.whereLessThanOrEqualTo("startDate", new Date());
		query.whereGreaterThanOrEqualTo("endDate", new Date());
		query.whereGreaterThan("usageLeft", 0);
		query.whereEqualTo("cleanerCode", cleanerCode);
		// Up to 100 matches are fetched, but only the first one is used.
		query.setLimit(100);

		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					if (objects.size() > 0) {
						promoObject = objects.get(0);
						float minValue = (float) promoObject.getDouble("minOrderAmount");
						// The minimum is checked against the item subtotal, without the delivery
						// fee; when it is not met, the dialog shows the minimum and promoValue
						// does not change.
						if (orderItemTotal < minValue) {
						    String message = "Order total should be at least " + currencyStyle.format(promoObject.getDouble("minOrderAmount")) +
					    			" to use the promo code";
						    GeneralHelper
						    .showDialogBox(
						    		OrderSummaryActivity.this,
						    		"Invalid Code",
						    		message,
						    		"Ok");
						}
						else {
							String promoType = promoObject.getString("promoType");
							float pValue = (float) promoObject.getDouble("promoValue");
							// "$Off" is a fixed amount, so a value of 10 gives 10 off. "%Off" is a
							// percent of the item subtotal, so 15 on items of 40 gives 6. Any
							// other type reads as an item promo.
							if (promoType.equalsIgnoreCase("$Off")) {
								promoValue = pValue;
							}
							else if (promoType.equalsIgnoreCase("%Off")) {
								promoValue = ((orderItemTotal * pValue) / 100.0f);
							}
							else {
								// Item promo: the discount is the price of the first listed item whose name contains the promo's item name
								String itemName = promoObject.getString("itemName");
								if (itemName != null) {
									Iterator<OrderServiceStructure> orderList = serviceArray.iterator();
									while (orderList.hasNext()) {
										OrderServiceStructure orderStruct = orderList.next();
										String name = orderStruct.getServiceName();
										// Both names are lower-cased so the contains check ignores
										// case: "shirt" matches "Dress Shirt".
										name = name.toLowerCase();
										itemName = itemName.toLowerCase();
										
										if (name.indexOf(itemName) >= 0) {
											promoValue = orderStruct.getPrice();
											break;
										}
									}
								}
							}
							
							// As with the launch promo, any positive discount is capped at the
							// promo's maxDiscount.
							if (promoValue > 0) {
								float maxPromo = (float) promoObject.getDouble("maxDiscount");
								if (promoValue > maxPromo) {
									promoValue = maxPromo;
								}

							}
							// The rebuild shows the discount row, takes the discount off the total
							// and drops the Add Promo button.
							displayService();
						}
					}
					else {
						// Invalid or expired coupon does not exist
						showInvalidExpirePromoAlert();
					}
				}
				else {
					// A failed query shows the library's own error message.
					GeneralHelper.showDialogBox(OrderSummaryActivity.this, "Error", e.getLocalizedMessage(), "Ok");
				}
			}
		});
		
		
	}


	protected void showInvalidExpirePromoAlert() {
	    // The dialog cannot be dismissed by tapping outside it; the user must pick Cancel, Email
	    // us or Call us.
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("You have entered an invalid or expired promotion code. Please contact us at support@laundry-service.example or at (555) 010-0199 for further assistance.")
	    	.setCancelable(false)
	    	.setTitle("Invalid Code")
	    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    		}
	    	})
	    	.setNeutralButton("Email us", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			showEmailUs();
	    		}
	    	})
	    	.setPositiveButton("Call us", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			showContactUs();
	    		}
	    	});
	    AlertDialog alert = builder.create();
	    alert.show();

	}
	
	protected void showContactUs() {
		String phoneCallUri = "tel:15550100199";
		// Without the call permission granted the dialer opens with the number filled in.
		Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
		if (checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			phoneCallIntent.setAction(Intent.ACTION_DIAL);
		}
		phoneCallIntent.setData(Uri.parse(phoneCallUri));
		// A missing phone app shows a short toast instead of throwing.
		try {
			startActivity(phoneCallIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(OrderSummaryActivity.this,
					"There is no phone app installed.", Toast.LENGTH_SHORT)
					.show();
		}
		
	}
	
	protected void showEmailUs() {
		Log.i("Send email", "");
		String[] TO = { "support@laundry-service.example" };
		String[] CC = { "" };
		// Builds a plain-text send intent with the support address and empty subject and body,
		// then lets the user choose the mail app.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/plain");

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, CC);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

		try {
			// The chooser lets the user pick the mail app; if none exists, a toast is shown.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			Log.i("Finished sending email", "");
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(OrderSummaryActivity.this,
					"There is no email client installed.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		Log.d("DC DealAlrt", "ShowProgess: " + String.valueOf(show));

		if (show) {
			// A new dialog is made only when none is showing, so repeated show calls keep a single
			// spinner.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog
						.show(this, null, null);
				// The dialog's content is replaced by a bare ProgressBar, so only the spinner is
				// drawn.
				progressDialog.setContentView(new ProgressBar(this));
			}
		} else {
			// Hiding dismisses the most recently made dialog.
			progressDialog.dismiss();
		}

	}

}
