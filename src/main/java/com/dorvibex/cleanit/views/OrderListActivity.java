/*
 * Lists the signed-in user's open orders on a standalone screen with a back button. onCreate
 * builds the formatters, the hour-slot table and an adapter over orderList. Every onResume reruns
 * the background query for OrderSummary records. Its callback converts each record with
 * convertFrom into orderList and reloads the adapter, so returning from the detail screen shows
 * fresh data. showOpenOnly returns true here, which makes the query drop completed and cancelled
 * orders.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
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
 * Activity to display user open order list
 */
public class OrderListActivity extends Activity {

    /**
     * Rows produced by the latest successful query. The adapter gets a copy of them only in
     * refreshListView.
     */
    protected ArrayList<SampleItem> orderList = new ArrayList<SampleItem>();
    protected SampleAdapter adapter;
    protected ListView orderListView;
    protected SimpleDateFormat viewDateFormatter;
    /**
     * Slot labels indexed by stored hour minus settingStartTime. With a start of 6, hour 14 maps
     * to index 8, which is "2:00 PM".
     */
    protected String[] timeArray;
    /**
     * Offset that turns a stored hour into a timeArray index.
     */
    protected int settingStartTime = 6;
    private NumberFormat currencyFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);

        // Set title
        TextView titleLabel = (TextView) findViewById(R.id.mTitleLabel);
        titleLabel.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        this.settingStartTime = 6;
        // Eighteen labels from 6:00 AM to 11:00 PM. Each row reads a start label and the next one,
        // so a start index must stay at 16 or below.
        this.timeArray = new String[]{"6:00 AM", "7:00 AM", "8:00 AM", "9:00 AM", "10:00 AM", "11:00 AM", "12:00 PM", "1:00 PM", "2:00 PM", "3:00 PM", "4:00 PM", "5:00 PM", "6:00 PM", "7:00 PM", "8:00 PM", "9:00 PM", "10:00 PM", "11:00 PM"};

        // Initialize date formatter
        viewDateFormatter = new SimpleDateFormat("EEEE, dd MMM");
        // Default-locale currency with exactly two decimals. For example, 7 prints as 7.00 with
        // the locale's sign.
        currencyFormat = NumberFormat.getCurrencyInstance();
        currencyFormat.setMinimumFractionDigits(2);
        currencyFormat.setMaximumFractionDigits(2);

        // Back Button
        ImageButton backButton = (ImageButton) findViewById(R.id.mBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Closes this screen and returns to whatever launched it.
                OrderListActivity.this.finish();
            }
        });

        orderListView = (ListView) findViewById(R.id.mOrderListView);

        // Empty at first, because fetchOrderData runs only once onResume is reached.
        adapter = new SampleAdapter(this);
        adapter.clear();
        adapter.addAll(orderList);
        orderListView.setAdapter(adapter);

        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItemAtPosition(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying on every resume reloads the list after the detail screen closes, and after any
        // other return to this screen.
        fetchOrderData();
    }


    protected void showItemAtPosition(int position) {
        SampleItem currItem = adapter.getItem(position);
        ParseObject summaryObject = currItem.summaryObject;
        // The detail screen receives the record through the shared helper, so it is stored before
        // startActivityForResult.
        SharedHelperObject.getInstance().setOrderSummary(summaryObject);
        Intent i = new Intent(this, OrderDetailFromListActivity.class);
        startActivityForResult(i, 500);
    }

    protected boolean showOpenOnly() {
        // True, so completed and cancelled orders are left out of this list.
        return true;
    }

    protected void fetchOrderData() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("OrderSummary");
        // Limits the query to the signed-in user's records.
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        if (this.showOpenOnly()) {
            ArrayList<String> postStatuses = new ArrayList<String>();
            postStatuses.add("Order Completed");
            postStatuses.add("Order Cancelled");
            // Excludes any record whose status text exactly matches one of the two listed values.
            query.whereNotContainedIn("status", postStatuses);
        }

        // Latest pickup date first, with ties broken by status text in descending order.
        query.orderByDescending("pickupDate");
        query.addDescendingOrder("status");
        // Caps the result at 1000 records.
        query.setLimit(1000);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> orderSummaryList, ParseException e) {
                // If the query fails, orderList is left unchanged and the refresh below redraws
                // the previous rows.
                if (e == null) {
                    Log.d("Order History", "Total count: " + orderSummaryList.size());
                    // Cleared first so that a refill on each resume does not stack duplicates.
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
        boolean isCustom = parseObj.getBoolean("customItem");
        String statusSuffix = "";
        // The priced suffix needs both customItem and pricingComplete to be true.
        if (isCustom) {
            boolean pricingComplete = parseObj.getBoolean("pricingComplete");
            if (pricingComplete) {
                statusSuffix = "- Item(s) Priced";
            }
        }

        // The suffix is joined to the status with no space between them.
        String status = parseObj.getString("status") + statusSuffix;
        String count = "Count: " + String.valueOf(parseObj.getInt("orderTotalCount"));
        double amount = parseObj.getDouble("orderAmount");
        String price = currencyFormat.format(amount);

        // Example: pickupTime 10 gives index 4, so the label reads 10:00 AM - 11:00 AM. A stored
        // hour above 22 or below 6 lands outside timeArray.
        int pickUpTime = parseObj.getInt("pickupTime") - settingStartTime;
        String pickUp = "Pickup:   " + viewDateFormatter.format(parseObj.getDate("pickupDate")) + "   " + timeArray[pickUpTime] + " - " + timeArray[pickUpTime + 1];

        // Same slot lookup for delivery, under the same hour range.
        int deliveryTime = parseObj.getInt("deliveryTime") - settingStartTime;
        String delivery = "Delivery:  " + viewDateFormatter.format(parseObj.getDate("deliveryDate")) + "   " + timeArray[deliveryTime] + " - " + timeArray[deliveryTime + 1];

        SampleItem newItem = new SampleItem(status, price, count, pickUp, delivery, parseObj);
        return newItem;
    }

    protected void refreshListView() {
        // Reload the adapter from the current order list
        adapter.clear();
        adapter.addAll(orderList);
        // Tells the list view that the rows changed so it redraws.
        adapter.notifyDataSetChanged();
    }


    public class SampleAdapter extends ArrayAdapter<SampleItem> {
        public SampleAdapter(Context context) {
            // Resource id 0 is enough because getView inflates the row layout itself.
            super(context, 0);
        }

        public int getViewTypeCount() {
            return 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every text field is overwritten below for the current
            // item.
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
            // Uses the row position as its id.
            return position;
        }
    }

    /**
     * One display row: formatted status, price, count, pickup and delivery strings, plus the
     * source record that is handed to the detail screen on tap.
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
