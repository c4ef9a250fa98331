/*
 * Shows an editable address form, prefilled from the launching intent, and returns the address
 * with its coordinates once it checks out. Submit rejects the first empty field with a dialog;
 * otherwise an AsyncTask runs validateAddress off the main thread, which geocodes the joined
 * fields and stores the first match in geoCoordinate. Back on the main thread, a true result packs
 * the four fields, addressType and the coordinate into the launching intent, sets RESULT_OK and
 * finishes; a false one shows an error and leaves the form open. Cancel finishes with no result
 * set.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;

import java.util.List;

public class AddressViewActivity extends Activity {

	protected EditText addressTextView;
	protected EditText cityTextView;
	protected EditText zipTextView;
	protected EditText stateTextView;
	/**
	 * Taken from the launching intent and passed back unchanged in the result; null when no extras
	 * came in.
	 */
	protected String addressType;
	/**
	 * Written by validateAddress on the background thread and read only after it returned true, so
	 * it is set whenever the result is built.
	 */
	private LatLng geoCoordinate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_view);
		
		addressTextView = (EditText) findViewById(R.id.mAddressEdit);
		addressTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
		cityTextView = (EditText) findViewById(R.id.mCityEdit);
		cityTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
		stateTextView = (EditText) findViewById(R.id.mStateEdit);
		stateTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
		zipTextView = (EditText) findViewById(R.id.mZipEdit);
		zipTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
		
		Button cancelButton = (Button) findViewById(R.id.mCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AddressViewActivity.this.finish();
				
			}
		});
		
		Button submitButton = (Button) findViewById(R.id.mSubmitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AddressViewActivity.this.performSubmitAction();
				
			}
		});
		
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            addressType = extras.getString("addressType");
            String address =  extras.getString("address");
            String city =  extras.getString("city");
            String state =  extras.getString("state");
            String zip =  extras.getString("zip");
            addressTextView.setText(address);
            cityTextView.setText(city);
            stateTextView.setText(state);
            zipTextView.setText(zip);
        } 
	}
	
	protected void performSubmitAction () {
		String address = addressTextView.getText().toString();
		String city = cityTextView.getText().toString();
		String state = stateTextView.getText().toString();
		String zip = zipTextView.getText().toString();
		
		// Fields are checked in this order and only the first empty one is reported; for example,
		// an empty city and zip shows only the city error.
		if (GeneralHelper.validateIsEmpty(address)) {
			GeneralHelper.showDialogBox(this, "Error",  "Address is empty.", "Ok");
		} else if (GeneralHelper.validateIsEmpty(city)) {
			GeneralHelper.showDialogBox(this, "Error",  "City is empty.", "Ok");
		} else if (GeneralHelper.validateIsEmpty(state)) {
			GeneralHelper.showDialogBox(this, "Error",  "State is empty.", "Ok");
		} else if (GeneralHelper.validateIsEmpty(zip)) {
			GeneralHelper.showDialogBox(this, "Error",  "Zip is empty.", "Ok");
		} else {
			// Geocoder may look the address up over the network, so it runs off the main thread and
			// the answer is handled back on it, unless the form was closed meanwhile.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return validateAddress(address,city,state,zip);
				}

				@Override
				protected void onPostExecute(Boolean valid) {
					if (isFinishing()) {
						return;
					}
					if (valid) {
						// The launching intent is reused, so the caller gets its own extras back,
						// with these keys overwritten.
						Intent intent = getIntent();
						Bundle bundle = new Bundle();
						bundle.putString("address", address);
						bundle.putString("city", city);
						bundle.putString("state", state);
						bundle.putString("zip", zip);
						bundle.putString("addressType", addressType);
						bundle.putDouble("latitude", geoCoordinate.latitude);
						bundle.putDouble("longitude", geoCoordinate.longitude);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
			
					} else {
						GeneralHelper.showDialogBox(AddressViewActivity.this, "Error",  "Not a valid address. Please modify and try again.", "Ok");
					}
				}
			}.execute();
		}
	}
	
	protected boolean validateAddress (String address, String city, String state, String zip) {
		// Joined into one query such as "1 Main St, Springfield, IL, 62701".
		String finalAddress = address + ", " + city + ", " + state + ", " + zip;
		Geocoder geocoder = new Geocoder(this);
		boolean success = false;
		try {	
			// Up to five matches are asked for, but only the first sets the coordinate.
			List<Address> addressList = geocoder.getFromLocationName(finalAddress,5);
				// A null list means no answer; an empty list makes get(0) throw, which the catch
				// below also turns into false.
				if(addressList == null)	{
					success = false;
			} else {
				Address addressObject = addressList.get(0);
				geoCoordinate = new LatLng(addressObject.getLatitude(), addressObject.getLongitude());
				success = true;
			}
		} catch (Exception e) {
			// Any failure, including a network error or an unusable query, counts as an invalid
			// address.
			success = false;
		}
		return success;
	}

}
