/*
 * Shows the priced services of the selected cleaner as a list split by the men/women radio choice,
 * where the user sets a quantity per service, and writes the chosen quantities into the shared
 * order list before opening the order options screen. fetchServices loads services in the
 * background, resets every count to zero and then fillFromCurrentOrder restores counts from the
 * shared order list, so reopening the screen keeps earlier choices. Quantities live in
 * orderCountDict, keyed by service object id for fetched services and by name for services the
 * user typed in. displayService rebuilds the adapter rows from that map, and the adapter's plus
 * and minus buttons write back into it. Results from this screen and its child screens travel as
 * an "action" extra of "cancel" or "back".
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.ImageLoader;
import com.dorvibex.cleanit.helper.OrderServiceStructure;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OrderDetailActivity extends Activity {
    
    /**
     * Request codes passed to startActivityForResult, matched again in onActivityResult to tell
     * the two child screens apart.
     */
    public static final int         NEW_SERVICE_ACTIVITY_ID     = 100;
    public static final int         SHOW_ORDER_OPTION_ACTIVITY_ID = 101;
    
    /**
     * Row kinds stored in OrderItem.type: a service row, and the two button rows placed after the
     * services.
     */
    public static final int     ITEM_VIEW                   = 1;
    public static final int     ADD_NEW_VIEW                = 2;
    public static final int     CONTINUE_VIEW               = 3;
    
    /**
     * Formats prices in the default locale's currency with exactly two decimals; a price of 3.5
     * shows as "$3.50" in a US locale.
     */
    private NumberFormat      currencyStyle;
	
    private RadioGroup mGenderRadioGroup;

    /**
     * Rows currently shown for each gender, rebuilt from scratch by displayService.
     */
    protected ArrayList<OrderItem> menPriceList             = new ArrayList<OrderItem>();
    protected ArrayList<OrderItem> womenPriceList           = new ArrayList<OrderItem>();
    
    /**
     * Fetched Parse services for each gender, plus the names of services the user entered by hand,
     * which have no Parse object.
     */
    protected ArrayList<ParseObject>    orderDetailMenServiceList;
    protected ArrayList<String>         newMenServiceList;
    protected ArrayList<ParseObject>    orderDetailWomenServiceList;
    protected ArrayList<String>         newWomenServiceList;
    
    protected ListView orderListView;
    protected OrderListAdapter adapter;

    /**
     * Quantity per service, with fetched services keyed by object id and entered services keyed by
     * their name. displayService and onTouchContinue call intValue on lookups, so each id or name
     * in the four service lists needs an entry here.
     */
    protected Hashtable<String, Integer> orderCountDict;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);

		TextView titleLabel = (TextView)findViewById(R.id.mTitleLabel);
	    titleLabel.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

	    mGenderRadioGroup = (RadioGroup)findViewById(R.id.mGenderRadioGroup);
	    mGenderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

	    	@Override
	    	public void onCheckedChanged(RadioGroup group, int checkedId) {
	    		displayService();
	    	}});

        ImageButton backButton = (ImageButton)findViewById(R.id.mBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                performBackAction();
            }
        });

        Button cancelButton = (Button)findViewById(R.id.mCancelButton);
        cancelButton.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onTouchCancel();
            }
        });
        cancelButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        currencyStyle = NumberFormat.getCurrencyInstance();
        currencyStyle.setMinimumFractionDigits(2);
        currencyStyle.setMaximumFractionDigits(2);

        orderDetailMenServiceList = new ArrayList<ParseObject>();
        newMenServiceList = new ArrayList<String>();
        
        orderDetailWomenServiceList = new ArrayList<ParseObject>();
        newWomenServiceList = new ArrayList<String>();
        
        orderCountDict = new Hashtable<String, Integer>();

        orderListView = (ListView)findViewById(R.id.mOrderList);
        
        // The adapter starts on menPriceList, which is still empty here, so the list shows no rows
        // until displayService runs.
        adapter = new OrderListAdapter(this, this);
        adapter.clear();
        adapter.addAll(menPriceList);
        
        orderListView.setAdapter(adapter);
        
        // The fetch finishes later on its callback, so fillFromCurrentOrder first runs against
        // empty service lists and shows only the entered services from the shared order; it runs
        // again once the fetch lands.
        fetchServices();

        fillFromCurrentOrder();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	    // Refreshes the monthly promo each time the screen comes to the foreground, including on
	    // return from child screens.
	    SharedHelperObject.getInstance().fetchMonthlyPromo();
	}

	/**
	 * Queries the Services class for the cleanerCode of the selected pickup driver, sorted by
	 * serviceNumber. It rebuilds the service lists and the count map only on success.
	 */
	protected void fetchServices() {
	    
	    SharedHelperObject sharedHelper = SharedHelperObject.getInstance();
	    ParseObject dryCleanerObj = sharedHelper.getSelectedPickUpDriver();
	    int cleanerCode = dryCleanerObj.getInt("cleanerCode");
	    
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Services");
		query.whereEqualTo("cleanerCode", cleanerCode);
		query.orderByAscending("serviceNumber");
		// At most the first 100 services by serviceNumber are loaded; any beyond that never appear
		// in the list.
		query.setLimit(100);
		
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> serviceList, ParseException e) {
				// On a query error the error shows and the lists keep whatever they held before.
				if ( e == null ) {
					
				    newMenServiceList.clear();
				    orderDetailMenServiceList.clear();
	                
				    newWomenServiceList.clear();
	                orderDetailWomenServiceList.clear();
				    
				    // Clearing the map wipes earlier counts; they come back from the shared order
				    // list through fillFromCurrentOrder below.
				    orderCountDict.clear();
					// A type equal to "Men" in any letter case goes to the men list. Every other
					// type, or none, goes to the women list.
					for ( ParseObject service : serviceList ) {
					    
					    String serviceType = service.getString("type");
					    if ( "Men".equalsIgnoreCase(serviceType)) {
					        orderDetailMenServiceList.add(service);
					    }
					    else {
					        orderDetailWomenServiceList.add(service);
					    }
                        // Seeds a zero count for each fetched service so the intValue lookups in
                        // displayService and onTouchContinue find an entry.
                        orderCountDict.put(service.getObjectId(), 0);
					}
					
                    // The entered-service lists were just cleared, so this pass shows fetched
                    // services only. The fillFromCurrentOrder call that follows adds the entered
                    // services back with their saved counts and redraws.
                    displayService();
                    fillFromCurrentOrder();
				}
				else {
					GeneralHelper.showDialogBox(OrderDetailActivity.this, "Error", e.getLocalizedMessage(), "Ok");
				}
			}
		});
	}
	
    /**
     * Rebuilds the visible rows for the checked gender from the service lists and orderCountDict.
     * Counts therefore survive switching gender, because they live in the map and not in the
     * OrderItem rows.
     */
    protected void displayService() {

        adapter.clear();
        // Only the list for the checked gender is rebuilt and shown; the other gender's rows stay
        // as they were until the user switches.
        if ( mGenderRadioGroup.getCheckedRadioButtonId() == R.id.mMenRadioButton ) {

            menPriceList.clear();
            
            for ( ParseObject orderDetailService : orderDetailMenServiceList) {
                
                String type     = orderDetailService.getString("type");
                String name     = orderDetailService.getString("serviceName");
                
                double price    =  orderDetailService.getDouble("servicePrice");
                String priceStr = currencyStyle.format(price);
                ParseFile imgFile = orderDetailService.getParseFile("image");
                
                OrderItem item = new OrderItem(name, priceStr, orderDetailService.getObjectId(), imgFile);
                // A fetched service with no map entry would throw here, which is why fetchServices
                // seeds zeros.
                item.count = orderCountDict.get(orderDetailService.getObjectId()).intValue();
                menPriceList.add(item);
            }
            
            for ( String newService : newMenServiceList) {
                
                Log.d("OrderDetail", "Adding Service: " + newService);
                // An entered service has no price or icon and uses its name as the object id, so
                // the plus and minus buttons update the map under the name key.
                OrderItem item = new OrderItem(newService, "", newService, null);
                item.count = orderCountDict.get(newService);
                menPriceList.add(item);
            }
            
            // Button rows at the end of the list
            OrderItem item = new OrderItem(ADD_NEW_VIEW);
            menPriceList.add(item);

            item = new OrderItem(CONTINUE_VIEW);
            menPriceList.add(item);
            
            adapter.addAll(menPriceList);
        }
        else {
            womenPriceList.clear();

            for ( ParseObject orderDetailService : orderDetailWomenServiceList) {
                
                String type     = orderDetailService.getString("type");
                String name     = orderDetailService.getString("serviceName");
                
                double price    = orderDetailService.getDouble("servicePrice");
                String priceStr = currencyStyle.format(price);
                ParseFile imgFile = orderDetailService.getParseFile("image");
                
                OrderItem item = new OrderItem(name, priceStr, orderDetailService.getObjectId(), imgFile);
                item.count = orderCountDict.get(orderDetailService.getObjectId()).intValue();
                womenPriceList.add(item);
            }
            
            for ( String newService : newWomenServiceList) {
                
                OrderItem item = new OrderItem(newService, "", newService, null);
                item.count = orderCountDict.get(newService);
                womenPriceList.add(item);
            }

            // Button rows at the end of the list
            OrderItem item = new OrderItem(ADD_NEW_VIEW);
            womenPriceList.add(item);
            
            item = new OrderItem(CONTINUE_VIEW);
            womenPriceList.add(item);

            adapter.addAll(womenPriceList);
        }
        
        // Adapter changes made through clear and addAll normally notify on their own; this call
        // redraws once more after the rebuild.
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Copies counts from the shared order list into orderCountDict and rebuilds the
     * entered-service name lists from it, then redraws. Fetched services are matched by the object
     * id of their stored Parse object, and entered ones by name.
     */
    protected void fillFromCurrentOrder()
    {
        newMenServiceList.clear();
        newWomenServiceList.clear();
        
        SharedHelperObject sharedHelper = SharedHelperObject.getInstance();
        ArrayList<OrderServiceStructure> cOrderList = sharedHelper.getOrderServiceList();
        for ( OrderServiceStructure serviceStruct : cOrderList ) {
            
            String name = serviceStruct.getServiceName();
            if ( serviceStruct.isEntered() ) {
                orderCountDict.put(name, serviceStruct.getCount());
                // Entries whose type is anything other than "Men", in any letter case, go to the
                // women list.
                if ( serviceStruct.getType().equalsIgnoreCase("Men")) {
                    newMenServiceList.add(name);
                }
                else {
                    newWomenServiceList.add(name);
                }
            }
            else {
                // This overwrites the zero that fetchServices seeded for the same id, so a saved
                // quantity is shown again.
                orderCountDict.put(serviceStruct.getServiceObject().getObjectId(), serviceStruct.getCount());
            }
        }
        
        displayService();
    }
    
	/**
	 * Called by the adapter's plus and minus buttons with the row's objectId, which is the service
	 * name for entered services.
	 */
	public void setOnTouchChangeCount(String name, int nCount) {

	    orderCountDict.put(name, nCount);
	}

	public void onTouchAddOtherItems() {
	    
	    Intent i = new Intent(this, NewServiceActivity.class);
	    startActivityForResult(i, NEW_SERVICE_ACTIVITY_ID);
	}
	
	/**
	 * Replaces the shared order list with every service whose count is above zero, in this order:
	 * fetched men, fetched women, entered men, entered women. It then opens the order options
	 * screen, or shows an error dialog if nothing was chosen.
	 */
	public void onTouchContinue() {

	    SharedHelperObject sharedHelper = SharedHelperObject.getInstance();
	    // The shared list is emptied before the check below, so an empty selection also leaves the
	    // shared order empty.
	    sharedHelper.getOrderServiceList().clear();
	    
	    for ( ParseObject menService : orderDetailMenServiceList ) {
	        
	        String name = menService.getString("serviceName");
	        int iCount = orderCountDict.get(menService.getObjectId()).intValue();
	        if ( iCount > 0 ) {
	            OrderServiceStructure orderStruct = new OrderServiceStructure();
	            orderStruct.setServiceName(name);
	            orderStruct.setType(menService.getString("type"));
	            orderStruct.setServiceObject(menService);
	            orderStruct.setCount(iCount);
                orderStruct.setPieceCount(menService.getInt("pieces"));
                // The price is narrowed from double to float for the order structure; the pieces
                // field is copied only for fetched services.
                float price = (float)menService.getDouble("servicePrice");
                orderStruct.setPrice(price);
	            orderStruct.setIsEntered(false);

	            sharedHelper.getOrderServiceList().add(orderStruct);
            }	        
	    }
	    

	    for ( ParseObject womenService : orderDetailWomenServiceList ) {
	        
	        String name = womenService.getString("serviceName");
	        int iCount = orderCountDict.get(womenService.getObjectId()).intValue();
	        if ( iCount > 0 ) {
                OrderServiceStructure orderStruct = new OrderServiceStructure();
                orderStruct.setServiceName(name);
	            orderStruct.setType(womenService.getString("type"));
	            orderStruct.setServiceObject(womenService);
	            orderStruct.setCount(iCount);
                orderStruct.setPieceCount(womenService.getInt("pieces"));
                float price = (float)womenService.getDouble("servicePrice");
                orderStruct.setPrice(price);
                orderStruct.setIsEntered(false);

                sharedHelper.getOrderServiceList().add(orderStruct);
                
            }
	    }
	    
        // Entered services get a fixed type matching the list they came from, no Parse object and
        // a price of 0, and are flagged as entered so fillFromCurrentOrder can restore them by
        // name.
        for ( String newService : newMenServiceList ) {

            String name = newService;
            int iCount = orderCountDict.get(name).intValue();
            if ( iCount > 0 ) {
                OrderServiceStructure orderStruct = new OrderServiceStructure();
                orderStruct.setServiceName(newService);
                orderStruct.setType("Men");
                orderStruct.setServiceObject(null);
                orderStruct.setCount(iCount);
                orderStruct.setPrice(0);
                orderStruct.setIsEntered(true);

                sharedHelper.getOrderServiceList().add(orderStruct);
            }
        }

        for ( String newService : newWomenServiceList ) {

            String name = newService;
            int iCount = orderCountDict.get(name).intValue();
            if ( iCount > 0 ) {
                OrderServiceStructure orderStruct = new OrderServiceStructure();
                orderStruct.setServiceName(newService);
                orderStruct.setType("Women");
                orderStruct.setServiceObject(null);
                orderStruct.setCount(iCount);
                orderStruct.setPrice(0);
                orderStruct.setIsEntered(true);

                sharedHelper.getOrderServiceList().add(orderStruct);
            }
        }

        if ( sharedHelper.getOrderServiceList().size() == 0 ) {
            GeneralHelper.showDialogBox(this, "Error!", "No service selected.", "Ok");
        }
        else {
            Intent i = new Intent(this, OrderOptionsActivity.class);
            OrderDetailActivity.this.startActivityForResult(i, SHOW_ORDER_OPTION_ACTIVITY_ID);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// NewServiceActivity returns the typed name in the "name" extra. It joins the list of
		// whichever gender is checked now, starting at a count of 0.
		if ( requestCode == NEW_SERVICE_ACTIVITY_ID ) {
	    	if ( resultCode == Activity.RESULT_OK ) {
	    		String name = data.getStringExtra("name");
	    		Log.d("OrderDetail", "Received: " + name);

	    		if ( mGenderRadioGroup.getCheckedRadioButtonId() == R.id.mMenRadioButton ) {
	    		    newMenServiceList.add(name);
	    		}
	    		else {
	                newWomenServiceList.add(name);
	    		}

	    		// If the name already exists, it is added to the list again and both rows share
	    		// this key, so its count drops back to 0.
	    		orderCountDict.put(name, 0);
                displayService();
	    	}
		}
        else if ( requestCode == SHOW_ORDER_OPTION_ACTIVITY_ID ) {

            if ( resultCode == Activity.RESULT_OK ) {
                String action = data.getStringExtra("action");
                // A cancel from the order options screen also closes this screen and passes
                // "cancel" up to the caller.
                if ( "cancel".equalsIgnoreCase(action)) {
                    onTouchCancel();
                }
            }
        }
	}

    /**
     * Returns RESULT_OK with action "cancel" on the launching intent, so the caller can tell
     * cancel from back, since both finish this screen the same way.
     */
    private void onTouchCancel() {
        
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("action", "cancel");
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Same as onTouchCancel but with action "back", so the caller can return to its own step
     * rather than drop the order.
     */
    private void performBackAction() {
        
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putString("action", "back");
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

	
    /**
     * One list row: a service row built with name, formatted price, key and icon, or a button row
     * built with only its ADD_NEW_VIEW or CONTINUE_VIEW type.
     */
    private class OrderItem {

        public OrderItem(String name, String price, String objId, ParseFile iconRes ) {
            this.name       = name;
            this.price      = price;
            this.iconRes    = iconRes;
            this.objectId   = objId;
            this.type       = ITEM_VIEW;
        }

        public OrderItem(int nType) {
            
            this.type       = nType;
        }
        
        public String   name;
        public String   price;
        public int      type;
        /**
         * Key into orderCountDict: the Parse object id for fetched services, or the name for
         * entered ones.
         */
        public String   objectId;
        
        /**
         * Displayed quantity, copied from orderCountDict at rebuild and changed in place by the
         * row buttons.
         */
        public int count;
        public ParseFile iconRes;
        
    }
	
	public class OrderListAdapter extends ArrayAdapter<OrderItem> {
        
        public OrderListAdapter(Context context, OrderDetailActivity detailActivity) {
            // Resource id 0 is passed because getView inflates every layout itself and never uses
            // the ArrayAdapter default view.
            super(context, 0);
            imageLoader = new ImageLoader(context);
            this.detailActivity = detailActivity;
        }
        ImageLoader imageLoader;
        OrderDetailActivity detailActivity;

        @Override
        public int getViewTypeCount() {
            return 2;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            // Each call inflates a fresh layout for its row type instead of reusing convertView,
            // so the holder is always new.
            final ListItemViewHolder  viewHolder = new ListItemViewHolder();
            int type = getItem(position).type;
            if ( type == ADD_NEW_VIEW) {
                
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_button, null);
                Button button = (Button)convertView.findViewById(R.id.mListButton);
                button.setBackgroundResource(R.drawable.yellowbutton);
                button.setTextColor(Color.BLACK);
                button.setText("Add Other Items");
                button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
                button.setOnClickListener( new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        detailActivity.onTouchAddOtherItems();
                    }
                });
            }
            else if ( type == CONTINUE_VIEW){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_button, null);
                Button button = (Button)convertView.findViewById(R.id.mListButton);
                button.setBackgroundResource(R.drawable.ltbluebutton);
                button.setText("Continue");
                button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
                button.setOnClickListener( new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        detailActivity.onTouchContinue();
                    }
                });
            }
            else {
                
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_detail, null);
                viewHolder.imageView = (ImageView)convertView.findViewById(R.id.icon);
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.name);

                viewHolder.nameText.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
                
                viewHolder.countText = (TextView)convertView.findViewById(R.id.price);
                viewHolder.plusButton = (Button)convertView.findViewById(R.id.plusButton);
                viewHolder.minusButton = (Button)convertView.findViewById(R.id.minusButton);
                // The key captured here goes to setOnTouchChangeCount, tying this row's buttons to
                // its map entry.
                viewHolder.objectId = getItem(position).objectId;
                
                convertView.setTag(viewHolder);

                if (getItem(position).iconRes != null ) {
                    // Rows without an image file, including every entered service, keep the
                    // layout's default icon.
                    imageLoader.DisplayImage(getItem(position).iconRes.getUrl(), viewHolder.imageView);
                }
                viewHolder.nameText.setText(getItem(position).name);
                viewHolder.countText.setText(String.valueOf(getItem(position).count));
                
                final String objectId = viewHolder.objectId;
                viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0) {
                        
                        // The decrement is clamped at zero: a count of 3 becomes 2, while 0 would
                        // become -1 and is set back to 0.
                        int count = getItem(position).count;
                        if ( --count < 0 ) {
                            count = 0;
                        }
                        
                        // The row item, the shown text and the activity's map are each updated, so
                        // the count survives both a redraw and a gender switch.
                        getItem(position).count = count;
                        viewHolder.countText.setText(String.valueOf(count));
                        
                        detailActivity.setOnTouchChangeCount(objectId, count);
                    }
                });
                

                viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View arg0) {
                        
                        int count = getItem(position).count;
                        
                        // There is no upper bound; each tap adds one.
                        count++;
                        getItem(position).count = count;
                        viewHolder.countText.setText(String.valueOf(count));
                        
                        detailActivity.setOnTouchChangeCount(objectId, count);
                    }
                });
            }
            
            return convertView;
        }

        /**
         * Holds the row widgets and key; getView stores it as the row's tag.
         */
        public class ListItemViewHolder {

            ImageView imageView;
            TextView nameText;
            TextView countText;
            Button plusButton;
            Button minusButton;

            String objectId;
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, since rows are rebuilt on each displayService call
            // and carry no stable numeric id.
            return position;
        }
        
    }

}
