/*
 * Turns a latitude and longitude, passed as two decimal strings, into a street, city, state and
 * postal code, and hands them to the HomeFragment that started it. The Geocoder lookup runs in
 * doInBackground off the main thread and packs the first match into a map. onPostExecute unpacks
 * that map and calls the fragment back on the main thread. A null map, from no match or a failed
 * lookup, means the fragment is never called.
 */
package com.dorvibex.cleanit.tasks;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvibex.cleanit.views.HomeFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GetAddressTask extends AsyncTask<String, Void, HashMap<String,String>> {
	
	private HomeFragment fragment;
	
	public GetAddressTask (HomeFragment frag) {
		this.fragment = frag;
	}

	@Override
	protected HashMap<String, String> doInBackground(String... params) {
		
		Geocoder coder = new Geocoder(fragment.getActivity(), Locale.getDefault());
	    List<Address> geoResults = null;
	    
	    try {
	        // params[0] is read as latitude and params[1] as longitude, and only one match is
	        // asked for. A string that is not a number throws NumberFormatException, and a
	        // latitude outside -90..90 or a longitude outside -180..180 makes Geocoder throw
	        // IllegalArgumentException; the IllegalArgumentException catch below takes both.
	        geoResults = coder.getFromLocation(Double.parseDouble(params[0]), Double.parseDouble(params[1]),1);
	        if (geoResults != null && geoResults.size() > 0) {
	        	String streetAddress = geoResults.get(0).getAddressLine(0);
	        	String stateName = geoResults.get(0).getAdminArea();
	        	String cityName = geoResults.get(0).getLocality();
	        	String postalCode = geoResults.get(0).getPostalCode();
	        	
	        	HashMap<String,String> addressMap = new HashMap<String,String>();
	        	addressMap.put("Street", streetAddress);
	        	addressMap.put("City", cityName);
	        	addressMap.put("State", stateName);
	        	addressMap.put("PostalCode", postalCode);
	        	
	        	return addressMap;
	        } else {
	        	return null;
	        }
	    } catch (IOException ex) {                
	        ex.printStackTrace();
	        return null;
	    } catch (IllegalArgumentException ex) {
	    	ex.printStackTrace();
	    	return null;
	    }
	}
	
	@Override
	protected void onPostExecute(HashMap<String,String> addressMap) {
		if (addressMap != null) {
			Log.d ("Jordan", addressMap.toString());
			String streetAddress = addressMap.get("Street");
			String cityName = addressMap.get("City");
        	String stateName = addressMap.get("State");
        	String postalCode = addressMap.get("PostalCode");
        	fragment.callBackDataFromAsyncTask(streetAddress, cityName, stateName, postalCode);
		}
	}

}
