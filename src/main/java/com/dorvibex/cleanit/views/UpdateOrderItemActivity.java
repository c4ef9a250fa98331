/*
 * Lets a customer change the item counts of an existing order and then save the revised order. It
 * blocks to load the order's pick-up driver, then asynchronously queries that driver's cleaner for
 * up to 100 services and splits them into a Men list and a list of every other type. A gender
 * radio group picks which list the adapter rebuilds. The rebuilt rows are the priced services,
 * then custom items, then two button rows. Counts live in one name-keyed table shared by both tabs
 * and by the row buttons. "Update Order" saves item records before the order summary, then returns
 * "refresh" to the caller.
 */
package com.dorvibex.cleanit.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.ImageLoader;
import com.dorvibex.cleanit.helper.OrderServiceStructure;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns its outcome through setResult with an "action" extra of "cancel", "back" or "refresh".
 * In all three cases the result code is RESULT_OK, so the caller must read the extra.
 */
public class UpdateOrderItemActivity extends Activity {
    // XML Resources
    private RadioGroup mGenderRadioGroup;

    /**
     * Created lazily by showProgress(true). showProgress(false) expects it to be non-null already.
     */
    private ProgressDialog progressDialog;

    protected ListView orderListView;
    protected OrderListAdapter adapter;
    /**
     * Locale currency format pinned to exactly two fraction digits, so 3.5 formats as "$3.50" in a
     * US locale.
     */
    private NumberFormat currencyStyle;

    /**
     * Services records whose "type" is "Men", compared case-insensitively.
     * orderDetailWomenServiceList gets every other record, including those with a null or
     * unrecognised type.
     */
    protected ArrayList<ParseObject> orderDetailMenServiceList;
    /**
     * Names of custom items that the service list lacks. They come from the current order or from
     * NewServiceActivity, and they have no price or icon.
     */
    protected ArrayList<String> newMenServiceList;
    protected ArrayList<ParseObject> orderDetailWomenServiceList;
    protected ArrayList<String> newWomenServiceList;

    /**
     * Count per service name, shared by both tabs and by custom items, so two services with the
     * same name share one count. onTouchContinue unboxes an entry for every listed and custom
     * name, so each of those names must have an entry before the update runs.
     */
    protected Hashtable<String, Integer> orderCountDict;

    /**
     * Request code that onActivityResult uses to recognise the reply from NewServiceActivity.
     */
    public static final int NEW_SERVICE_ACTIVITY_ID = 100;

    /**
     * One row of the list: either a service with a name, formatted price, icon and count, or a
     * bare button row that only sets type.
     */
    private class OrderItem {
        public String name;
        public String price;
        public String objectId;
        public int count;
        public ParseFile iconRes;
        public int type; // 1 - For Select Item

        /**
         * Service row; count starts at 0 and is filled in afterwards from orderCountDict by
         * displayService.
         */
        public OrderItem(String name, String price, String objId, ParseFile iconRes) {
            this.name = name;
            this.price = price;
            this.iconRes = iconRes;
            objectId = objId;
            type = ITEM_VIEW;
        }

        /**
         * Button row (ADD_NEW_VIEW or CONTINUE_VIEW); every other field stays null or zero.
         */
        public OrderItem(int nType) {
            type = nType;
        }
    }

    /**
     * Renders each OrderItem according to its type and forwards button presses and count changes
     * to the owning activity. The activity keeps the counts, so they outlive the rows.
     */
    public class OrderListAdapter extends ArrayAdapter<OrderItem> {
        ImageLoader imageLoader;
        UpdateOrderItemActivity detailActivity;

        public class ListItemViewHolder {
            ImageView imageView;
            TextView nameText;
            TextView countText;
            String serviceName;
            Button plusButton;
            Button minusButton;
        }

        /**
         * Passes resource 0 because getView inflates its own layouts. The activity reference
         * receives the button callbacks.
         */
        public OrderListAdapter(Context context, UpdateOrderItemActivity detailActivity) {
            super(context, 0);
            imageLoader = new ImageLoader(context);
            this.detailActivity = detailActivity;
        }

        /**
         * Reports two view types for recycling.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Ignores convertView and inflates a fresh layout on every call, choosing list_button for
         * the two button types and list_detail for anything else.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View listView;
            final ListItemViewHolder viewHolder = new ListItemViewHolder();

            // The "Add Other Items" row opens NewServiceActivity through the activity.
            if (getItem(position).type == ADD_NEW_VIEW) {
                listView = LayoutInflater.from(getContext()).inflate(R.layout.list_button, null);
                Button button = (Button) listView.findViewById(R.id.mListButton);
                button.setBackgroundResource(R.drawable.yellowbutton);
                button.setTextColor(Color.BLACK);
                button.setText("Add Other Items");
                button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        detailActivity.onTouchAddOtherItems();
                    }
                });
            } else if (getItem(position).type == CONTINUE_VIEW) {
                listView = LayoutInflater.from(getContext()).inflate(R.layout.list_button, null);
                Button button = (Button) listView.findViewById(R.id.mListButton);
                button.setBackgroundResource(R.drawable.ltbluebutton);
                button.setText("Update Order");
                button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        detailActivity.onTouchContinue();
                    }
                });
            } else {
                // A service row shows its icon, its name and its current count, with minus and
                // plus buttons.
                listView = LayoutInflater.from(getContext()).inflate(R.layout.list_detail, null);

                viewHolder.imageView = (ImageView) listView.findViewById(R.id.icon);
                viewHolder.nameText = (TextView) listView.findViewById(R.id.name);
                viewHolder.nameText.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
                viewHolder.countText = (TextView) listView.findViewById(R.id.price);
                viewHolder.plusButton = (Button) listView.findViewById(R.id.plusButton);
                viewHolder.minusButton = (Button) listView.findViewById(R.id.minusButton);
                viewHolder.serviceName = getItem(position).name;
                listView.setTag(viewHolder);

                // Rows without an image, such as custom items, keep the icon slot with INVISIBLE,
                // so the text stays aligned with rows that have icons.
                if (getItem(position).iconRes != null) {
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    imageLoader.DisplayImage(getItem(position).iconRes.getUrl(), viewHolder.imageView);
                } else {
                    viewHolder.imageView.setVisibility(View.INVISIBLE);
                }
                // Populate the data into the template view using the data object
                viewHolder.nameText.setText(getItem(position).name);
                // Shows the count rather than the price; the formatted price stored on the item is
                // not set on any view here.
                viewHolder.countText.setText(String.valueOf(getItem(position).count));

                final String serviceName = viewHolder.serviceName;
                // Each button captures its row position and the service name. It updates the
                // adapter item, the visible text and orderCountDict together, so a tab switch or
                // rebuild keeps the new count.
                viewHolder.minusButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        int count = getItem(position).count;
                        count--;

                        // Count is floored at 0: pressing minus at 0 leaves 0, and the dictionary
                        // is still written with 0.
                        if (count < 0)
                            count = 0;

                        getItem(position).count = count;
                        viewHolder.countText.setText(String.valueOf(count));

                        detailActivity.setOnTouchChangeCount(serviceName, count);
                    }
                });

                // No upper bound: each press adds one.
                viewHolder.plusButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        int count = getItem(position).count;
                        count++;

                        getItem(position).count = count;
                        viewHolder.countText.setText(String.valueOf(count));

                        detailActivity.setOnTouchChangeCount(serviceName, count);
                    }
                });
            }

            return listView;
        }
    }

    /**
     * Row kinds read by getView and set on OrderItem.type; only service rows use ITEM_VIEW.
     */
    public static final int ITEM_VIEW = 1;
    public static final int ADD_NEW_VIEW = 2;
    public static final int CONTINUE_VIEW = 3;

    /**
     * Backing lists for the two tabs. displayService clears and rebuilds them each time, so they
     * hold no state of their own.
     */
    protected ArrayList<OrderItem> menPriceList = new ArrayList<OrderItem>();
    protected ArrayList<OrderItem> womenPriceList = new ArrayList<OrderItem>();

    /**
     * Wires the tab, back and cancel controls, sets up the empty lists and adapter, then starts
     * loading services and order counts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_order_item);

        ((TextView) findViewById(R.id.mTitleLabel)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());


        mGenderRadioGroup = (RadioGroup) findViewById(R.id.mGenderRadioGroup);

        // Any change of tab rebuilds the rows from the stored lists and counts; no query is made.
        mGenderRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                displayService();
            }
        });

        ((ImageButton)findViewById(R.id.mBackButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                performBackAction();
            }
        });

        ((Button)findViewById(R.id.mCancelButton)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onTouchCancel();
            }
        });

        ((Button)findViewById(R.id.mCancelButton)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        // Get fixed currency decimal style.
        currencyStyle = NumberFormat.getCurrencyInstance();
        currencyStyle.setMinimumFractionDigits(2);
        currencyStyle.setMaximumFractionDigits(2);

        orderDetailMenServiceList = new ArrayList<ParseObject>();
        newMenServiceList = new ArrayList<String>();
        orderDetailWomenServiceList = new ArrayList<ParseObject>();
        newWomenServiceList =  new ArrayList<String>();

        orderCountDict = new Hashtable<String, Integer>();

        // The adapter starts empty because menPriceList is still empty here; rows appear only
        // after displayService runs.
        orderListView = (ListView)findViewById(R.id.mOrderList);
        adapter = new OrderListAdapter(this, this);
        adapter.clear();
        adapter.addAll(menPriceList);
        orderListView.setAdapter(adapter);

        // The query's callback runs later on the main thread and calls displayService and
        // fillFromCurrentOrder itself.
        fetchServices();
        // Runs before the services arrive, so at first only custom items and the two button rows
        // can show. Its counts are wiped and reloaded once the callback runs.
        fillFromCurrentOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the cleaner's service catalogue for the order's pick-up driver. On success it rebuilds
     * the lists and the count table and then re-applies the order's counts. Either failure shows a
     * dialog and leaves the lists as they were.
     */
    protected void fetchServices() {
        SharedHelperObject helperObject = SharedHelperObject.getInstance();
        ParseObject selectedPickUpDriver = helperObject.getOrderSummary().getParseObject("pickupDriver");
        try {
            // fetchIfNeeded blocks the calling thread until the driver's fields are available.
            selectedPickUpDriver.fetchIfNeeded();
        } catch (ParseException e1) {
            e1.printStackTrace();
            // Without the driver its cleaner's services are unknown, so none are listed.
            GeneralHelper.showDialogBox(this, "Error", e1.getLocalizedMessage(), "Ok");
            return;
        }

        // The driver's cleanerCode selects which cleaner's services are offered.
        int cleanerCode = selectedPickUpDriver.getInt("cleanerCode");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Services");
        query.whereEqualTo("cleanerCode", cleanerCode);
        query.orderByAscending("serviceNumber");
        // At most 100 services come back, sorted by serviceNumber, so a larger catalogue is cut
        // off.
        query.setLimit(100);

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Check for exception

                if (e == null) {
                    // Now add the Services for Order Detail State.
                    newMenServiceList.clear();
                    // Every list and every count is reset before repopulating, so a repeated fetch
                    // cannot leave duplicates.
                    orderDetailMenServiceList.clear();
                    newWomenServiceList.clear();
                    orderDetailWomenServiceList.clear();

                    orderCountDict.clear();

                    // Enumerate the objects
                    for (ParseObject object : objects) {
                        String type = object.getString("type");
                        String title = object.getString("serviceName");
                        // Only "Men" in any case goes to the men list; every other type value goes
                        // to the women list.
                        if ("Men".equalsIgnoreCase(type)) {
                            orderDetailMenServiceList.add(object);
                        } else {
                            orderDetailWomenServiceList.add(object);
                        }

                        // Seeds every service at 0 so onTouchContinue can unbox its count.
                        // fillFromCurrentOrder, called just below, then overwrites the ones
                        // already in the order.
                        orderCountDict.put(title, 0);
                    }

                    // Draws the catalogue with zero counts first. fillFromCurrentOrder repopulates
                    // the custom lists, reloads the counts and calls displayService again.
                    displayService();
                    fillFromCurrentOrder();
                } else {
                    GeneralHelper.showDialogBox(UpdateOrderItemActivity.this, "Error", e.getLocalizedMessage(), "Ok");
                }
            }
        });
    }

    /**
     * Rebuilds the adapter for the checked tab. The men list is used only when the Men button is
     * checked; any other state, including no selection, shows the women list.
     */
    protected void displayService() {
        adapter.clear();

        // Row order is fixed: priced services in query order, then custom items, then "Add Other
        // Items", then "Update Order".
        if (mGenderRadioGroup.getCheckedRadioButtonId() == R.id.mMenRadioButton) {
            menPriceList.clear();
            for (ParseObject object : orderDetailMenServiceList) {
                String type = object.getString("type");
                String title = object.getString("serviceName");
                double price = object.getDouble("servicePrice");
                String priceStr = currencyStyle.format(price);
                ParseFile imgFile = object.getParseFile("image");
                OrderItem item = new OrderItem(title, priceStr, object.getObjectId(), imgFile);
                // A name with no entry keeps the count of 0 set at construction.
                if (orderCountDict.get(title) != null) {
                    item.count = orderCountDict.get(title).intValue();
                }
                menPriceList.add(item);
            }

            // Custom rows have an empty price and no icon, and they use their own name as
            // objectId.
            for (String service : newMenServiceList) {
                Log.d("Taylor", "Adding Service: " + service);
                String title = service;
                String priceStr = "";
                ParseFile imgFile = null;
                OrderItem item = new OrderItem(title, priceStr, service, imgFile);
                if (orderCountDict.get(title) != null) {
                    item.count = orderCountDict.get(service).intValue();
                }

                menPriceList.add(item);
            }

            // The two button rows go last, so they always sit below every item.
            OrderItem addButtonItem = new OrderItem(ADD_NEW_VIEW);
            menPriceList.add(addButtonItem);

            OrderItem updateButtonItem = new OrderItem(CONTINUE_VIEW);
            menPriceList.add(updateButtonItem);

            adapter.addAll(menPriceList);
        } else {
            // Mirrors the men branch for every non-men service and for custom items added while
            // the women tab was shown.
            womenPriceList.clear();
            for (ParseObject object : orderDetailWomenServiceList) {
                String type = object.getString("type");
                String title = object.getString("serviceName");
                double price = object.getDouble("servicePrice");
                String priceStr = currencyStyle.format(price);
                ParseFile imgFile = object.getParseFile("image");
                OrderItem item = new OrderItem(title, priceStr, object.getObjectId(), imgFile);
                if (orderCountDict.get(title) != null) {
                    item.count = orderCountDict.get(title).intValue();
                }
                womenPriceList.add(item);
            }

            for (String service : newWomenServiceList) {
                String title = service;
                String priceStr = "";
                ParseFile imgFile = null;
                OrderItem item = new OrderItem(title, priceStr, service, imgFile);
                if (orderCountDict.get(title) != null) {
                    item.count = orderCountDict.get(service).intValue();
                }

                womenPriceList.add(item);
            }

            OrderItem addButtonItem = new OrderItem(ADD_NEW_VIEW);
            womenPriceList.add(addButtonItem);

            OrderItem updateButtonItem = new OrderItem(CONTINUE_VIEW);
            womenPriceList.add(updateButtonItem);

            adapter.addAll(womenPriceList);
        }

        // Tells the ListView to redraw from the items just added.
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies counts from the order held in SharedHelperObject into orderCountDict and rebuilds the
     * custom-item list. Custom items from the order are all placed in newMenServiceList. It can
     * run before or after the catalogue loads.
     */
    protected void fillFromCurrentOrder() {
        newMenServiceList.clear();
        newWomenServiceList.clear();

        SharedHelperObject helperObject = SharedHelperObject.getInstance();
        ArrayList<OrderServiceStructure> nServiceArray = helperObject.getNewServiceArray();
        ArrayList<OrderServiceStructure> serviceArray = helperObject.getServiceArray();

        // Each custom item of the order sets its count, overwriting a 0 seeded by fetchServices.
        for (OrderServiceStructure service : nServiceArray) {
            String name = service.getServiceName();
            orderCountDict.put(name, service.getCount());

            newMenServiceList.add(name);
        }

        // Listed items only set counts; their rows come from the service query rather than from
        // this array.
        for (OrderServiceStructure service : serviceArray) {
            String name = service.getServiceName();
            orderCountDict.put(name, service.getCount());
        }

        displayService();
    }

    /**
     * Called by the row buttons; it writes to the shared table only and leaves the adapter rows
     * unchanged.
     */
    public void setOnTouchChangeCount(String name, int nCount) {
        orderCountDict.put(name, nCount);
    }

    /**
     * The reply arrives in onActivityResult under NEW_SERVICE_ACTIVITY_ID.
     */
    public void onTouchAddOtherItems() {
        Intent i = new Intent(this, NewServiceActivity.class);
        startActivityForResult(i, NEW_SERVICE_ACTIVITY_ID);
    }

    /**
     * Adds the returned custom item to the list of the tab showing now and redraws. Canceled
     * replies and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NEW_SERVICE_ACTIVITY_ID) {
            if(resultCode == RESULT_OK) {
                // The name comes only from the "name" extra.
                String name = data.getStringExtra("name");
                Log.d("Taylor", "Received: " + name);
                // Add to corresponding Service
                if (mGenderRadioGroup.getCheckedRadioButtonId() == R.id.mMenRadioButton) {
                    newMenServiceList.add(name);
                } else {
                    newWomenServiceList.add(name);
                }

                // The new item starts at 0, which also resets any earlier count stored under the
                // same name.
                orderCountDict.put(name, 0);
                displayService();
            }
        }
    }

    /**
     * Returns the launching Intent itself with action "cancel" and closes the screen. Counts
     * already changed are not saved.
     */
    private void onTouchCancel() {
        Intent data = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("action", "cancel");
        data.putExtras(bundle);

        // Cancel still reports RESULT_OK; the "action" extra tells the caller what happened.
        setResult(RESULT_OK, data);
        // Close the Activity
        finish();
    }

    /**
     * Same as onTouchCancel but tagged "back", so the caller can tell the two exits apart.
     */
    private void performBackAction() {
        Intent data = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("action", "back");
        data.putExtras(bundle);

        setResult(RESULT_OK, data);
        // Close the Activity
        finish();
    }

    /**
     * Turns the current counts into records to save and recomputes the order totals, fee and promo
     * discount. It saves the records first and the order summary only if that succeeds.
     */
    private void onTouchContinue() {
        SharedHelperObject helperObject = SharedHelperObject.getInstance();
        final ParseObject orderSummary = helperObject.getOrderSummary();
        ArrayList<OrderServiceStructure> nServiceArray = helperObject.getNewServiceArray();
        ArrayList<OrderServiceStructure> serviceArray = helperObject.getServiceArray();
        final ArrayList<ParseObject> objectsToSave = new ArrayList<ParseObject>();

        // orderTotal sums price × count over priced services only. Custom items add to the counts
        // but not to the total, because they have no price yet.
        float orderTotal = 0;
        // orderTotalCount is the number of units across all items. It is a float but holds whole
        // counts.
        float orderTotalCount = 0;
        // orderProviderCount weights priced services by their "pieces" field and counts each
        // custom unit as one piece.
        int orderProviderCount = 0;
        // Each catalogue service is matched to an existing order line by case-insensitive name. A
        // match updates that line's count, and an unmatched service with a positive count becomes
        // a new "Listed" OrderItems record.
        for (ParseObject object : orderDetailMenServiceList) {
            String name = object.getString("serviceName");
            // Unboxes without a null check; fetchServices seeded every catalogue name, so every
            // name here has an entry.
            int iCount = orderCountDict.get(name).intValue();
            if (iCount > 0) {
                float itemPrice = (float)object.getDouble("servicePrice");
                float total = itemPrice * iCount;
                orderTotal += total;
                // Example: count 2 of a service with pieces 3 adds 6 to orderProviderCount and 2
                // to orderTotalCount.
                orderProviderCount += object.getInt("pieces") * iCount;
                orderTotalCount += iCount;

                // Check from the order detail list
                boolean found = false;
                // Only the first name match is updated because of the break. A match with no
                // stored record is marked found but saves nothing.
                for (OrderServiceStructure service : serviceArray) {
                    String srvname = service.getServiceName();
                    if (srvname.equalsIgnoreCase(name)) {
                        found = true;
                        ParseObject serviceParseObj = service.getServiceObject();
                        if (serviceParseObj != null) {
                            serviceParseObj.put("count", iCount);
                            objectsToSave.add(serviceParseObj);
                        }

                        break;
                    }
                }

                // A new line copies the catalogue price at the time of the update together with
                // the count.
                if (!found) {
                    // Add a new Item
                    ParseObject orderItem = new ParseObject("OrderItems");
                    orderItem.put("customer", ParseUser.getCurrentUser());
                    orderItem.put("orderSummary", orderSummary);
                    orderItem.put("name", name);
                    orderItem.put("count", iCount);
                    orderItem.put("price", itemPrice);
                    orderItem.put("type", "Listed");
                    objectsToSave.add(orderItem);
                }
            } else {
                // At count 0 an existing line is kept and saved with count 0 rather than deleted.
                // A catalogue service that was never ordered creates nothing.
                for (OrderServiceStructure service : serviceArray) {
                    String srvname = service.getServiceName();
                    if (srvname.equalsIgnoreCase(name)) {
                        ParseObject serviceParseObj = service.getServiceObject();
                        if (serviceParseObj != null) {
                            serviceParseObj.put("count", iCount);
                            objectsToSave.add(serviceParseObj);
                        }

                        break;
                    }
                }
            }
        }

        // Same handling for the non-men catalogue; both loops add to the same totals and the same
        // save list.
        for (ParseObject object : orderDetailWomenServiceList) {
            String name = object.getString("serviceName");
            int iCount = orderCountDict.get(name).intValue();
            if (iCount > 0) {
                float itemPrice = (float)object.getDouble("servicePrice");
                float total = itemPrice * iCount;
                orderTotal += total;
                orderProviderCount += object.getInt("pieces") * iCount;
                orderTotalCount += iCount;
                // Check from the order detail list
                boolean found = false;
                for (OrderServiceStructure service : serviceArray) {
                    String srvname = service.getServiceName();
                    if (srvname.equalsIgnoreCase(name)) {
                        found = true;
                        ParseObject serviceParseObj = service.getServiceObject();
                        if (serviceParseObj != null) {
                            serviceParseObj.put("count", iCount);
                            objectsToSave.add(serviceParseObj);
                        }

                        break;
                    }
                }

                if (!found) {
                    // Add a new Item
                    ParseObject orderItem = new ParseObject("OrderItems");
                    orderItem.put("customer", ParseUser.getCurrentUser());
                    orderItem.put("orderSummary", orderSummary);
                    orderItem.put("name", name);
                    orderItem.put("count", iCount);
                    orderItem.put("price", itemPrice);
                    orderItem.put("type", "Listed");
                    objectsToSave.add(orderItem);
                }
            } else {
                for (OrderServiceStructure service : serviceArray) {
                    String srvname = service.getServiceName();
                    if (srvname.equalsIgnoreCase(name)) {
                        ParseObject serviceParseObj = service.getServiceObject();
                        if (serviceParseObj != null) {
                            serviceParseObj.put("count", iCount);
                            objectsToSave.add(serviceParseObj);
                        }

                        break;
                    }
                }
            }
        }

        // Set only when a custom item with a positive count has no existing order line, which
        // means it still needs a price.
        boolean bSendNotification = false;
        // Custom items are matched against the order's custom lines (nServiceArray) rather than
        // the listed ones.
        for (String serviceName : newMenServiceList) {
            int iCount = orderCountDict.get(serviceName).intValue();
            if (iCount > 0) {
                // Each custom unit counts as one piece and adds nothing to orderTotal.
                orderProviderCount += iCount;
                orderTotalCount += iCount;
                boolean found = false;
                for (OrderServiceStructure service : nServiceArray) {
                    String srvname = service.getServiceName();
                    if (srvname.equalsIgnoreCase(serviceName)) {
                        found = true;
                        ParseObject serviceParseObj = service.getServiceObject();
                        if (serviceParseObj != null) {
                            serviceParseObj.put("count", iCount);
                            objectsToSave.add(serviceParseObj);
                        }

                        break;
                    }
                }

                // A new custom line is saved without a price, with type "Custom".
                if (!found) {
                    bSendNotification = true;
                    // Add a new Item
                    ParseObject orderItem = new ParseObject("OrderItems");
                    orderItem.put("customer", ParseUser.getCurrentUser());
                    orderItem.put("orderSummary", orderSummary);
                    orderItem.put("name", serviceName);
                    orderItem.put("count", iCount);
                    orderItem.put("type", "Custom");
                    objectsToSave.add(orderItem);
                }
            } else {
                for (OrderServiceStructure service : nServiceArray) {
                    String srvname = service.getServiceName();
                    if (srvname.equalsIgnoreCase(serviceName)) {
                        ParseObject serviceParseObj = service.getServiceObject();
                        if (serviceParseObj != null) {
                            serviceParseObj.put("count", iCount);
                            objectsToSave.add(serviceParseObj);
                        }

                        break;
                    }
                }
            }
        }

        // Same handling for custom items added on the women tab.
        for (String serviceName : newWomenServiceList) {
            int iCount = orderCountDict.get(serviceName).intValue();
            if (iCount > 0) {
                orderProviderCount += iCount;
                orderTotalCount += iCount;

                boolean found = false;
                for (OrderServiceStructure service : nServiceArray) {
                    String srvname = service.getServiceName();
                    if (srvname.equalsIgnoreCase(serviceName)) {
                        found = true;
                        ParseObject serviceParseObj = service.getServiceObject();
                        if (serviceParseObj != null) {
                            serviceParseObj.put("count", iCount);
                            objectsToSave.add(serviceParseObj);
                        }

                        break;
                    }
                }

                if (!found) {
                    bSendNotification = true;
                    // Add a new Item
                    ParseObject orderItem = new ParseObject("OrderItems");
                    orderItem.put("customer", ParseUser.getCurrentUser());
                    orderItem.put("orderSummary", orderSummary);
                    orderItem.put("name", serviceName);
                    orderItem.put("count", iCount);
                    orderItem.put("type", "Custom");
                    objectsToSave.add(orderItem);
                }

            } else {
                for (OrderServiceStructure service : nServiceArray) {
                    String srvname = service.getServiceName();
                    if (srvname.equalsIgnoreCase(serviceName)) {
                        ParseObject serviceParseObj = service.getServiceObject();
                        if (serviceParseObj != null) {
                            serviceParseObj.put("count", iCount);
                            objectsToSave.add(serviceParseObj);
                        }
                        break;
                    }
                }
            }
        }

        // Check if new Item has been added, then send Pricing notification to
        // Provider.
        if (bSendNotification) {
            // Flags the order as containing an unpriced item and alerts the driver and the admins.
            orderSummary.put("customItem", true);
            // Send Pricing notification
            sendPricingNotification();
        }

        // Delivery fee for orders below the free-delivery amount
        float orderDeliveryCharge = 0;
        // The fee is decided on the item total before any discount. For example, 30.00 of items
        // pays a fee of 5, while 35.00 or more pays no fee.
        if (orderTotal < 35) {
            orderDeliveryCharge = 5;
        }

        // handle promotions
        float promoValue = 0;
        // The promo is optional. A failed fetch is only logged, and the fields already loaded are
        // used.
        ParseObject promoObject = orderSummary.getParseObject("orderPromoObj");
        if (promoObject != null) {
            try {
                promoObject.fetchIfNeeded();
            } catch (ParseException e2) {
                e2.printStackTrace();
            }

            // An order below minOrderAmount gets no discount; the total here does not yet include
            // the delivery fee.
            float minValue = (float)promoObject.getDouble("minOrderAmount");
            if (orderTotal < minValue) {
                promoValue = 0;
            } else {
                String promoType = promoObject.getString("promoType");

                float pValue = (float)promoObject.getDouble("promoValue");
                // Example: "$Off" with promoValue 5 takes 5 off. A "%Off" type with promoValue 10
                // on a total of 40.00 takes 4.00 off.
                if (promoType.equalsIgnoreCase("$Off")) {
                    promoValue = pValue;
                } else if (promoType.equalsIgnoreCase("%Off") || promoType.equalsIgnoreCase("launch%Off") || promoType.equalsIgnoreCase("month%Off")) {
                    promoValue = pValue * orderTotal / 100.0f;
                } else {
                    // Any other promo type discounts one unit of the first ordered service whose
                    // name contains itemName, ignoring case. For example, "shirt" matches "Dress
                    // Shirt" priced 3.50 and gives 3.50.
                    String itemName = promoObject.getString("itemName");
                    if (itemName != null) {
                        for (ParseObject object : orderDetailMenServiceList) {
                            String name = object.getString("serviceName");
                            int iCount = orderCountDict.get(name).intValue();
                            if (iCount <= 0)
                                continue;

                            name = name.toLowerCase();
                            itemName = itemName.toLowerCase();
                            if (name.indexOf(itemName) >= 0) {
                                // Got the Item, so update promoValue.
                                promoValue = (float)object.getDouble("servicePrice");
                                break;
                            }
                        }

                        // The non-men list is searched only when the men list gave no match.
                        if (promoValue == 0) {
                            for (ParseObject object : orderDetailWomenServiceList) {
                                String name = object.getString("serviceName");
                                int iCount = orderCountDict.get(name).intValue();
                                if (iCount <= 0)
                                    continue;

                                name = name.toLowerCase();
                                itemName = itemName.toLowerCase();
                                if (name.indexOf(itemName) >= 0) {
                                    // Got the Item, so update promoValue.
                                    promoValue = (float)object.getDouble("servicePrice");
                                    break;
                                }
                            }
                        }
                    }
                }

                // Caps a positive discount at maxDiscount. Example: 10% of 80.00 is 8.00, cut to
                // 6.00 if maxDiscount is 6.
                if (promoValue > 0) {
                    float maxPromo = (float)promoObject.getDouble("maxDiscount");
                    if (promoValue > maxPromo) {
                        promoValue = maxPromo;
                    }
                }
            }
        }

        // The fee is added after the discount has been worked out, so the fee is never discounted.
        orderTotal += orderDeliveryCharge;

        orderSummary.put("providerCount", orderProviderCount);
        orderSummary.put("orderTotalCount", orderTotalCount);
        // Example: 30.00 of items, a fee of 5 and no promo store orderAmount 35.00. 40.00 with a
        // 4.00 promo stores 36.00.
        orderSummary.put("orderAmount", (orderTotal - promoValue));
        orderSummary.put("orderDeliveryFee", orderDeliveryCharge);
        orderSummary.put("orderPromoValue", promoValue);

        // Save the new objects
        showProgress(true);
        // Line items are saved before the summary. If that save fails, the summary is not saved
        // and the screen stays open with an error.
        ParseObject.saveAllInBackground(objectsToSave, new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The screen returns "refresh" to the caller only after the summary save
                    // succeeds.
                    orderSummary.saveInBackground(new SaveCallback() {

                        @Override
                        public void done(ParseException e) {
                            showProgress(false);
                            // Unsaved totals keep the screen open, so the caller is not told to refresh.
                            if (e != null) {
                                GeneralHelper.showDialogBox(UpdateOrderItemActivity.this, "Error", e.getLocalizedMessage(), "Ok");
                                return;
                            }

                            // Set results and finish this Activity
                            Intent data = getIntent();
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "refresh");
                            data.putExtras(bundle);

                            setResult(RESULT_OK, data);
                            // Close the Activity
                            finish();
                        }
                    });
                } else {
                    // The progress dialog is closed on this path too, before the error is shown.
                    showProgress(false);
                    GeneralHelper.showDialogBox(UpdateOrderItemActivity.this, "Error", e.getLocalizedMessage(), "Ok");
                }

            }
        });
    }

    /**
     * Pushes a pricing request to the provider app for every Admin user and the order's pick-up
     * driver. It sends without a completion callback, so the update goes on whether or not the
     * push reaches anyone.
     */
    protected void sendPricingNotification() {
        // Send Pricing request to Driver and Admin
        SharedHelperObject helperObject = SharedHelperObject.getInstance();
        final ParseObject selectedPickUpDriver = helperObject.getOrderSummary().getParseObject("pickupDriver");
        try {
            // A failed fetch is only logged; the driver's objectId is still used below.
            selectedPickUpDriver.fetchIfNeeded();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("type", "Admin");
        // The admins are looked up off the main thread; the push goes out once they are in, or
        // to the pick-up driver alone when the lookup fails.
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> adminArray, ParseException e1) {
                // If the admin lookup fails, the list becomes empty, so the push still goes to the
                // driver alone.
                if (e1 != null) {
                    e1.printStackTrace();
                    adminArray = new ArrayList<ParseUser>();
                }

                ArrayList<String> allIds = new ArrayList<String>();
                for (ParseUser obj : adminArray) {
                    allIds.add(obj.getObjectId());
                }

                // The driver is always added last, after any admins.
                allIds.add(selectedPickUpDriver.getObjectId());

                // Initialize push Notification
                ParseQuery<ParseInstallation> pricingQueryPickUp = ParseInstallation.getQuery();
                // Targets installations whose installedUser is one of the collected user ids.
                pricingQueryPickUp.whereContainedIn("installedUser", allIds);
                // Restricts delivery to installations registered under the provider app's
                // identifier, not the customer app.
                pricingQueryPickUp
                        .whereEqualTo("appIdentifier", "com.dorvibex.cleanit-Provider");
                JSONObject dataPickUp = null;
                try {
                    // The payload carries the alert text, a badge increment and an nType of
                    // "Pricing" for the receiving app.
                    dataPickUp = new JSONObject(
                            "{\"alert\": \"Customer needs price for item not listed on Order Detail screen.\", \"badge\": \"Increment\", \"nType\": \"Pricing\"}");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ParsePush pushPickup = new ParsePush();
                pushPickup.setData(dataPickUp);
                pushPickup.setQuery(pricingQueryPickUp);
                // Sent in the background and not awaited.
                pushPickup.sendInBackground();
            }
        });
    }

    /**
     * Shows/hides the progress dialog
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(boolean show) {
        // Logs every show and hide call.
        Log.d("DC DealAlrt", "ShowProgess: " + String.valueOf(show));
        if (show) {
            // Creates a new dialog only when none is showing, so two show calls in a row do not
            // stack dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                // Shown without title or message. Its content is replaced with a bare ProgressBar,
                // so only a spinner appears.
                progressDialog = ProgressDialog.show(UpdateOrderItemActivity.this, null, null);
                progressDialog.setContentView(new ProgressBar(UpdateOrderItemActivity.this));
            }
        } else {
            // Hiding assumes show(true) ran first; progressDialog is null until then.
            progressDialog.dismiss();
        }
    }
}
