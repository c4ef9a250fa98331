/*
 * Shows one cleaner's service prices, split into a men's list and a women's list that a radio
 * group switches between. onCreateView wires up the views and starts a background Parse query. Its
 * callback formats each price as currency, sorts the items into the two lists in serviceNumber
 * order, and calls refreshListView, which copies the chosen list into the adapter. Each row shows
 * a service name, a price and an icon loaded through ImageLoader, and tapping the icon previews
 * the cached image.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PricingFragment extends BaseFragment{

	protected ListView priceListView;
	protected SampleAdapter adapter;
	protected RadioGroup genderGroup;
	protected ArrayList<SampleItem> menPriceList = new ArrayList<SampleItem>();
	protected ArrayList<SampleItem> womenPriceList = new ArrayList<SampleItem>();
	private NumberFormat currencyFormat;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pricing, container, false);

		TextView tv;
        tv = (TextView)view.findViewById(R.id.mTitleLabel);
        tv.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        myCreateView(view);
		
		// Locale currency with exactly two decimals, so 12.5 becomes "$12.50" under a US locale.
		// It is set before fetchPricingData, whose callback uses it.
		currencyFormat = NumberFormat.getCurrencyInstance();
		currencyFormat.setMinimumFractionDigits(2);
		currencyFormat.setMaximumFractionDigits(2);
		
        ImageButton ib = (ImageButton)view.findViewById(R.id.mMenuButton);
        ib.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
            	menuAction();
			}
		}); 

        genderGroup = (RadioGroup)view.findViewById(R.id.mGenderRG);
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching gender rebuilds the adapter from the lists already held, without
				// fetching again.
				refreshListView();
			}
        });
        
		priceListView = (ListView)view.findViewById(R.id.mPriceListView);
		adapter = new SampleAdapter(getActivity());
		adapter.clear();
		// menPriceList is still empty here, so the list starts blank until the fetch returns.
		adapter.addAll(menPriceList);
		priceListView.setAdapter(adapter);
		
		fetchPricingData();
		return view;
    }
    
	/**
	 * Fetches up to 1000 services for a fixed cleanerCode in serviceNumber order, and keeps that
	 * order inside each gender list.
	 */
	protected void fetchPricingData() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Services");
		query.whereEqualTo("cleanerCode", 12115);
		query.orderByAscending("serviceNumber");
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> itemList, ParseException error) {
				if (error == null) {
					// Cleared first, so a repeated fetch replaces items instead of adding
					// duplicates.
					menPriceList.clear();
					womenPriceList.clear();
			    	for (ParseObject po : itemList) {
			    		String gender = po.getString("type");
			    		String serviceName = po.getString("serviceName");
			    		double price = po.getDouble("servicePrice");
			    		String priceStr = currencyFormat.format(price);
			    		ParseFile file = po.getParseFile("image");
			    		SampleItem si = new SampleItem(serviceName, priceStr, file);
					    			    		
			    		// Any type other than "Men", ignoring case, or none, is listed under women.
			    		if ("Men".equalsIgnoreCase(gender)) {
			    			menPriceList.add(si);
			    		} else {
			    			womenPriceList.add(si);
			    		}
			    	}
				}
				// Runs on failure too. The lists are then unchanged, so the current list is shown
				// again, and it is empty if no fetch has succeeded yet.
				refreshListView();
			}
		});
	}

	/**
	 * Shows the men's list only when its button is checked. Any other checked button, or none,
	 * shows the women's list.
	 */
	protected void refreshListView() {
		adapter.clear();
		if (genderGroup.getCheckedRadioButtonId() == R.id.mMenRadioButton) {
			adapter.addAll(menPriceList);
		} else {
			adapter.addAll(womenPriceList);
		}
		adapter.notifyDataSetChanged();
	}
	
    /**
     * Opens the menu only when the host activity is a HomeActivity; otherwise the tap does
     * nothing.
     */
    protected void menuAction() {
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity)getActivity()).showHidMenu(true);
        }
    }
    
	private class SampleItem {
		public String tag;
		public String price;
		public ParseFile iconRes;

		public SampleItem(String tag, String price, ParseFile iconRes) {
			this.tag = tag;
			this.price = price;
			this.iconRes = iconRes;
		}
	}
	
	/**
	 * Binds SampleItem rows to the list_pricing layout, with one ImageLoader shared by all rows.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {
	
	    Activity parentActivity;
	    ImageLoader imageLoader; 
		
	    public SampleAdapter(Context context) {
	        super(context, 0);
	        // The context must be an Activity, or this cast throws a ClassCastException. The
	        // activity is used for the image preview.
	        parentActivity = (Activity) context;
	        imageLoader = new ImageLoader(context);
	    }
	
	    @Override
	    public int getViewTypeCount() {
	        return 2;
	    }
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View view;
	
	    	// Reuses the recycled view when one is given. The image, the click listener and both
	    	// texts are reset below, so a reused row shows only the current item.
	    	if (convertView == null) {
	            view = LayoutInflater.from(getContext()).inflate(R.layout.list_pricing, null);
	    	} else {
	    		view = convertView;
	    	}
	    	
	    	ImageView imageView = (ImageView)view.findViewById(R.id.icon);
			// A service saved without an image shows an empty icon, and its preview opens nothing.
			final String iconUrl = getItem(position).iconRes == null ? null : getItem(position).iconRes.getUrl();
			imageLoader.DisplayImage(iconUrl, imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the cache when the icon is tapped, so the preview gets whatever the
					// loader holds for this URL at that moment.
					Bitmap bitmap = imageLoader.getBitmapFromCache(iconUrl);

					GeneralHelper.showImagePreview(parentActivity, bitmap);
				}});

	    	TextView textView;
            textView = (TextView) view.findViewById(R.id.title);
            textView.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
            textView.setText(getItem(position).tag);
 
            textView = (TextView) view.findViewById(R.id.price);
            textView.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
            textView.setText(getItem(position).price);
	        return view;
	    }
    }
}
