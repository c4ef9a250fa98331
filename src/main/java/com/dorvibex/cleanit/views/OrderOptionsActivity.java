/*
 * Lets the customer choose service options offered by the selected pickup driver's cleaner, and
 * add notes, before reviewing the order. The options come from a background Parse query.
 * optionDict maps each option name to 1 (on) or 0 (off): it is first seeded from each option's
 * defaultValue, then overwritten by choices already held in the shared SharedHelperObject order.
 * displayService turns this state into adapter rows, always ending with one notes row, and the row
 * callbacks write edits back into optionDict and notes. Continue copies the state into the shared
 * order and opens the summary, while cancel and back finish with an "action" extra that the caller
 * reads.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.OrderServiceStructure;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OrderOptionsActivity extends Activity {
	/**
	 * Row kinds stored in OrderOption.type: CHECK_VIEW for each option row, TEXT_VIEW for the
	 * single notes row.
	 */
	public final static int CHECK_VIEW = 1;
	/**
	 * Request code that onActivityResult matches to recognise the summary screen's result.
	 */
	public final static int SHOW_ORDER_SUMMARY_ACTIVITY_ID = 101;
	public final static int TEXT_VIEW = 2;
	
	protected ListView orderListView;
	protected OrderOptionAdapter adapter;
	protected ArrayList<ParseObject> orderOptionList = new ArrayList<ParseObject>();
	/**
	 * Option name to 1 or 0. Option rows pass their name as objectId, so checkbox callbacks key
	 * into this map by name.
	 */
	protected Hashtable<String, Integer> optionDict = new Hashtable<String, Integer>();
	protected ArrayList<OrderOption> optionsList = new ArrayList<OrderOption>();
    /**
     * Edited by the notes row, and written to the shared object on continue.
     */
    protected String notes = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_options);

        TextView tv;
        tv = (TextView)findViewById(R.id.mTitleLabel);
        tv.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        
        ImageButton ib = (ImageButton)findViewById(R.id.mBackButton);
        ib.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				performBackAction();
			}
		}); 
        
        Button button;
        button = (Button)findViewById(R.id.mCancelButton);
        button.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onTouchCancel();
			}
		}); 
        button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        button = (Button)findViewById(R.id.mContinueButton);
        button.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onTouchContinue();
			}
		}); 
        button.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        orderListView = (ListView)findViewById(R.id.mOrderList);
    	// The adapter starts empty. The notes row appears at once, through fillFromCurrentOrder
    	// below, and the option rows once fetchOptions returns.
    	adapter = new OrderOptionAdapter(this, this);
    	adapter.clear();
    	adapter.addAll(optionsList);
    	orderListView.setAdapter(adapter);

    	// The query runs in the background, so fillFromCurrentOrder below runs before any options
    	// have arrived.
    	fetchOptions();
    	fillFromCurrentOrder();
    }
    
    /**
     * Loads the options whose cleanerCode matches the selected pickup driver, sorted by name, then
     * rebuilds the rows and applies saved choices.
     */
    protected void fetchOptions() {
		SharedHelperObject sharedObj = SharedHelperObject.getInstance();
		int cleanerCode = sharedObj.getSelectedPickUpDriver().getInt("cleanerCode");
		
    	ParseQuery<ParseObject> query = ParseQuery.getQuery("ServiceOptions");
		query.whereEqualTo("cleanerCode", cleanerCode);
		query.orderByAscending("name");
		// No more than 100 options are ever fetched or shown.
		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> itemList, ParseException error) {
				if (error == null) {
					orderOptionList.clear();
					// Every fetched name is reset to its default here. If two options share a
					// name, the later one's default wins.
					optionDict.clear();
					orderOptionList.addAll(itemList);
			    	for (ParseObject po : orderOptionList) {
						optionDict.put(po.getString("name"), po.getInt("defaultValue"));
			    	}
			    	
			    	// The order matters: the defaults are displayed first, then
			    	// fillFromCurrentOrder overwrites them with saved choices and redisplays. For
			    	// example, a default of 0 with a saved "on" ends as 1.
			    	displayService();
			    	fillFromCurrentOrder();
				} else {
					// On failure the current lists are left as they were, and only a dialog is
					// shown.
					GeneralHelper.showDialogBox(OrderOptionsActivity.this, "Error", error.getLocalizedMessage(), "Ok");
				}
			}
		});
    }
    
    /**
     * Rebuilds every row from orderOptionList and optionDict, appending the notes row last with
     * the current notes.
     */
    protected void displayService() {
    	adapter.clear();
		optionsList.clear();
		OrderOption option;
		
    	for (ParseObject obj : orderOptionList) {
    		String str = obj.getString("name");
    		// Requires an optionDict entry for every fetched name, which fetchOptions puts in
    		// before it calls this method.
    		int isOn = optionDict.get(str).intValue();
    		option = new OrderOption(str, isOn, str);
    		optionsList.add(option);
    	}
    	
    	option = new OrderOption(TEXT_VIEW);
    	option.notes = notes;
    	optionsList.add(option);
    	
    	adapter.addAll(optionsList);
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Copies saved on/off states and notes from the shared order into this screen. Names that are
     * not in the fetched list stay in optionDict but are never shown or saved, because
     * displayService and onTouchContinue both iterate orderOptionList.
     */
    protected void fillFromCurrentOrder() {
		SharedHelperObject sharedObj = SharedHelperObject.getInstance();
		ArrayList<OrderServiceStructure> orderList = sharedObj.getOrderOptionList();
		
    	for (OrderServiceStructure oss : orderList) {
    		String str = oss.getServiceName();
    		
    		if (oss.isOptionOn()) {
        		optionDict.put(str, 1);
    		} else {
        		optionDict.put(str, 0);
    		}
    	}
    	
    	notes = sharedObj.getNotes();
    	displayService();
    }
    
    /**
     * Called by the notes row after each edit.
     */
    public void setOnNotesChanged(String newText) {
    	notes = newText;
    }
    
	/**
	 * Called by a checkbox row with the option name as key.
	 */
	public void setOnCheckedChanged (String key, boolean isChecked) {
    			
		if (isChecked) {
    		optionDict.put(key, 1);
		} else {
    		optionDict.put(key, 0);
		}
	}
	
	/**
	 * Rebuilds the shared option list from scratch, with one entry per fetched option and any
	 * non-zero value counted as on. If the fetch has not returned yet, the shared list ends up
	 * empty.
	 */
	private void onTouchContinue() {
		SharedHelperObject sharedObj = SharedHelperObject.getInstance();
		sharedObj.getOrderOptionList().clear();
		OrderServiceStructure oss;
		
    	for (ParseObject po : orderOptionList) {
    		String key = po.getString("name");
    		int optOn = optionDict.get(key).intValue();
    		oss = new OrderServiceStructure();
    		oss.setServiceName(key);
    		oss.setServiceObject(po);
    		
    		if (optOn == 0) {
    			oss.setOptionOn(false);
    		} else {
    			oss.setOptionOn(true);
    		}

    		sharedObj.getOrderOptionList().add(oss);
    	}
    	
    	sharedObj.setNotes(notes);
		// display order summary 
		Intent intent = new Intent(this, OrderSummaryActivity.class);		
        startActivityForResult(intent, SHOW_ORDER_SUMMARY_ACTIVITY_ID);
	}

	/**
	 * A cancel from the summary also cancels this screen, passing it up to this screen's caller. A
	 * back or any other action leaves the user here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if (requestCode == SHOW_ORDER_SUMMARY_ACTIVITY_ID) {
			if (resultCode == RESULT_OK) {
				String action = intent.getStringExtra("action");
				if ("cancel".equalsIgnoreCase(action)) {
					onTouchCancel();
				}
			}
		}
	}
	
	/**
	 * Reuses the launching intent as the result, so the caller reads "cancel" from the "action"
	 * extra.
	 */
	private void onTouchCancel() {

		Intent mIntent = getIntent();
		Bundle mBundle = new Bundle();
		
		mBundle.putString("action", "cancel");
		mIntent.putExtras(mBundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * Same result shape as onTouchCancel, but with action "back", so the caller can tell the two
	 * apart.
	 */
	private void performBackAction() {

		Intent mIntent = getIntent();
		Bundle mBundle = new Bundle();
		
		mBundle.putString("action", "back");
		mIntent.putExtras(mBundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	/**
	 * Row model. The three-argument constructor makes an option row, and the type-only constructor
	 * makes the notes row, which uses only notes.
	 */
	private class OrderOption {
		public int type;
		public String name;
		public String objectId;
		public int value;
		public String notes;
		
		public OrderOption(String aName, int aValue, String anObjectId) {
			name = aName;
			value = aValue;
			objectId = anObjectId;
			type = CHECK_VIEW;
		}
		
		public OrderOption(int aType) {
			type = aType;
		}
	}
	
    /**
     * Shows option rows as checkboxes and the notes row as an editable text box, reporting edits
     * back to the owning activity.
     */
    public class OrderOptionAdapter extends ArrayAdapter<OrderOption> {
    	OrderOptionsActivity detailActivity;
    	
        public OrderOptionAdapter(Context context, OrderOptionsActivity detailActivity) {
            super(context, 0);
            this.detailActivity = detailActivity;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
        
		@Override
		public long getItemId(int position) {
			return position;
		}

        public class ListItemViewHolder {
            TextView nameText;
            CheckBox checkBox;
            String objectId;
        }
        
        /**
         * A fresh view is inflated on every call and convertView is ignored, so no listener from
         * another row carries over.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ListItemViewHolder holder = new ListItemViewHolder();

            if (getItem(position).type == TEXT_VIEW) {
            	view = LayoutInflater.from(getContext()).inflate(R.layout.list_notes, null); 

            	EditText text = (EditText)view.findViewById(R.id.mNotesText);
            	text.setHorizontallyScrolling(false);
            	text.setMaxLines(4);
            	// The text is set before the watcher is attached, so filling the box does not
            	// report a change.
            	text.setText(getItem(position).notes);
            	text.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Every edit overwrites the activity's notes with the full current text.
						detailActivity.setOnNotesChanged(s.toString());
					}
            		
            	});
            } else {
            	view = LayoutInflater.from(getContext()).inflate(R.layout.list_checkbox, null); 
                holder.nameText = (TextView) view.findViewById(R.id.price);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                holder.objectId = getItem(position).objectId;
                view.setTag(holder);

                holder.nameText.setText(getItem(position).name);

                // Only a value of 1 shows as checked.
                if (getItem(position).value == 1) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                
                // setChecked above runs before this listener is attached, so the initial state is
                // not written back to optionDict.
                final String oid = holder.objectId;
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                		detailActivity.setOnCheckedChanged(oid, isChecked);
        			}
                });
            }
            return view;
        }
    }
}
