/*
 * Shows the signed-in user's orders as a scrollable list inside a fragment. onCreateView sets up
 * the formatters and the hour-slot table, and attaches an adapter to the list view. It then starts
 * a background query for OrderSummary records. The query callback turns each record into a display
 * row with convertFrom, stores it in orderList, and reloads the adapter through refreshListView.
 * Tapping a row passes that row's record to the shared helper and opens the detail activity.
 */
package com.dorvibex.cleanit.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display User order history
 */
public class OrderHistoryFragment extends BaseFragment {

	/**
	 * Backing list of display rows, rebuilt by the query callback. The adapter keeps its own copy,
	 * so changes here appear only after refreshListView copies them across.
	 */
	protected ArrayList<SampleItem> orderList = new ArrayList<SampleItem>();
	protected SampleAdapter adapter;
	protected ListView orderListView;
	protected SimpleDateFormat viewDateFormatter;
	/**
	 * Hour-slot labels where index 0 is the slot starting at settingStartTime, so a stored hour h
	 * maps to index h - settingStartTime.
	 */
	protected String[] timeArray;
	/**
	 * First hour covered by timeArray. It is subtracted from stored pickup and delivery hours to
	 * get an array index.
	 */
	protected int settingStartTime = 6;
	private NumberFormat currencyFormat;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_order_history, container, false);

		TextView titleLabel = (TextView) rootView.findViewById(R.id.mTitleLabel);
		titleLabel.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
		myCreateView(rootView);

		// These must be set before fetchOrderData runs, because convertFrom indexes timeArray
		// when the results arrive.
		this.settingStartTime = 6;
		// Eighteen labels from 6:00 AM to 11:00 PM. A slot start therefore needs index 16 or less,
		// so that its end label at index + 1 still exists.
		this.timeArray = new String[]{ "6:00 AM", "7:00 AM", "8:00 AM", "9:00 AM", "10:00 AM", "11:00 AM", "12:00 PM", "1:00 PM", "2:00 PM", "3:00 PM", "4:00 PM", "5:00 PM", "6:00 PM", "7:00 PM", "8:00 PM", "9:00 PM", "10:00 PM", "11:00 PM"};
		// Initialize date formatter
		viewDateFormatter = new SimpleDateFormat("EEEE, dd MMM");

		// Uses the default locale's currency, forced to exactly two decimals, so an amount of 12.5
		// prints as 12.50 with the locale's sign.
		currencyFormat = NumberFormat.getCurrencyInstance();
		currencyFormat.setMinimumFractionDigits(2);
		currencyFormat.setMaximumFractionDigits(2);

		// Menu Button
		ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.mMenuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				menuAction();
			}
		});

		orderListView = (ListView) rootView.findViewById(R.id.mOrderListView);

		// Starts from orderList's current contents, which stay empty until the first query result
		// arrives.
		adapter = new SampleAdapter(this.getActivity());
		adapter.clear();
		adapter.addAll(orderList);
		orderListView.setAdapter(adapter);

		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showItemAtPosition(position);
			}
		});

		// Runs after the adapter is attached, because the callback's refreshListView writes into
		// adapter.
		fetchOrderData();
		return rootView;
	}

	/**
	 * False here, so every order is listed. Returning true makes fetchOrderData leave out
	 * completed and cancelled orders.
	 */
	protected boolean showOpenOnly() {
		return false;
	}

	protected void showItemAtPosition(int position) {
		SampleItem currItem = adapter.getItem(position);
		ParseObject summaryObject = currItem.summaryObject;
		// The tapped record reaches the detail screen through the shared helper rather than the
		// intent, so it must be set before the activity starts.
		SharedHelperObject.getInstance().setOrderSummary(summaryObject);

		// Start an intent for the order detail activity
		Intent i = new Intent(this.getActivity(), OrderDetailFromListActivity.class);
		startActivityForResult(i, 500);
	}

	protected void fetchOrderData() {

		ParseQuery<ParseObject> query = ParseQuery.getQuery("OrderSummary");
		// Keeps only records whose user field points at the signed-in user.
		query.whereEqualTo("user", ParseUser.getCurrentUser());

		if (this.showOpenOnly()) {
			ArrayList<String> postStatuses = new ArrayList<String>();
			postStatuses.add("Order Completed");
			postStatuses.add("Order Cancelled");
			query.whereNotContainedIn("status", postStatuses);
		}

		// Newest pickup date first. Orders with the same pickup date are then sorted by status
		// text, descending.
		query.orderByDescending("pickupDate");
		query.addDescendingOrder("status");

		// At most 1000 orders come back, and any beyond that are not listed.
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> orderSummaryList, ParseException e) {
				// On a failed query orderList keeps its earlier rows and refreshListView still
				// runs, so the screen keeps the last successful results.
				if (e == null) {
					Log.d("Order History", "Total count: " + orderSummaryList.size());
					// Cleared before refilling so that a repeated fetch does not duplicate rows.
					orderList.clear();
					for (ParseObject orderSummary : orderSummaryList) {
						SampleItem newItem = convertFrom(orderSummary);
						orderList.add(newItem);
					}
				}
				// Update the screen
				refreshListView();
			}
		});
	}

	protected SampleItem convertFrom(ParseObject parseObj) {
		String status = parseObj.getString("status");

		boolean isCustom = parseObj.getBoolean("customItem");
		String statusSuffix = "";
		// The suffix is added only when both customItem and pricingComplete are true. Otherwise
		// the status shows as stored.
		if (isCustom) {
            boolean pricingComplete = parseObj.getBoolean("pricingComplete");
			if (pricingComplete) {
				statusSuffix = "- Item(s) Priced";
			}
		}

		// The suffix is appended directly with no separating space.
		status = status + statusSuffix;

		String count = "Count: " + String.valueOf(parseObj.getInt("orderTotalCount"));
		double amount = parseObj.getDouble("orderAmount");
		String price = currencyFormat.format(amount);

		// Example: pickupTime 9 gives index 3, so the label reads 9:00 AM - 10:00 AM. Stored hours
		// must lie from 6 to 22, or one of the two lookups falls outside timeArray.
		int pickUpTime = parseObj.getInt("pickupTime") - settingStartTime;
		String pickUp = "Pickup:   " + viewDateFormatter.format(parseObj.getDate("pickupDate")) + "   " + timeArray[pickUpTime] + " - " + timeArray[pickUpTime + 1];

		// Same slot lookup as pickup, with the same 6 to 22 hour range.
		int deliveryTime = parseObj.getInt("deliveryTime") - settingStartTime;
		String delivery = "Delivery:  " + viewDateFormatter.format(parseObj.getDate("deliveryDate")) + "   " + timeArray[deliveryTime] + " - " + timeArray[deliveryTime + 1];

		SampleItem newItem = new SampleItem(status, price, count, pickUp, delivery, parseObj);
		return newItem;
	}

	protected void refreshListView() {
		// Reload the adapter from the current order list
		adapter.clear();
		adapter.addAll(orderList);
		// Tells the list view to redraw with the rows just copied in.
		adapter.notifyDataSetChanged();
	}

    protected void menuAction() {
        // The menu opens only when the host is HomeActivity. In any other host the button does
        // nothing.
        if (this.getActivity() instanceof HomeActivity) {
            HomeActivity parentActivity = (HomeActivity) this.getActivity();
            parentActivity.showHidMenu(true);
        }
    }

	public class SampleAdapter extends ArrayAdapter<SampleItem> {
		public SampleAdapter(Context context) {
			// Resource id 0 because getView inflates list_orderhistory itself.
			super(context, 0);
		}

		public int getViewTypeCount() {
			return 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is. All five fields are rewritten below, so no text from
			// its earlier order remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_orderhistory, null);

			}
			final TextView orderStatusText = (TextView) convertView.findViewById(R.id.orderStatus);
			final TextView countText = (TextView) convertView.findViewById(R.id.count);
			final TextView pickUpText = (TextView) convertView.findViewById(R.id.pickUp);
			final TextView deliveryText = (TextView) convertView.findViewById(R.id.delivery);
			final TextView priceText = (TextView) convertView.findViewById(R.id.price);

			orderStatusText.setText(getItem(position).status);
			countText.setText(getItem(position).count);
			pickUpText.setText(getItem(position).pickUp);
			deliveryText.setText(getItem(position).delivery);
			priceText.setText(getItem(position).price);

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Row id is simply the position in the adapter.
			return position;
		}
	}

	/**
	 * One display row: preformatted strings plus the source record, which is kept for the detail
	 * screen.
	 */
	private class SampleItem {
		public String status;
		public String price;
		public String count;
		public String pickUp;
		public String delivery;
		public ParseObject summaryObject;

		public SampleItem(String theStatus, String thePrice, String theCount, String thePickUp, String theDelivery, ParseObject sumObject) {
			this.status = theStatus;
			this.price = thePrice;
			this.count = theCount;
			this.pickUp = thePickUp;
			this.delivery = theDelivery;
			this.summaryObject = sumObject;
		}

	}
}
