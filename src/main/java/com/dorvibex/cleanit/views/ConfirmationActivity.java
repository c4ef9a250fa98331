/*
 * Final booking screen with two actions. Home closes it with RESULT_OK and an action of "cancel"
 * on the launching intent. Add to calendar reads the chosen pickup and drop-off dates and hours
 * from the SharedHelperObject singleton, which must already hold them. It inserts a one-hour
 * pickup event and then a one-hour delivery event into the device calendar. It stops at the first
 * failed insert with an error dialog and shows success only when both went in.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.util.Calendar;
import java.util.TimeZone;

public class ConfirmationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);

        TextView mLabel = (TextView) findViewById(R.id.mTitleLabel);
		mLabel.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
		
        Button homeButton = (Button) findViewById(R.id.mHomeButton);
        homeButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        homeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConfirmationActivity.this.onTouchHome();
				
			}
		});
        
        Button addToCalendarButton = (Button) findViewById(R.id.mAddToCalendarButton);
        addToCalendarButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        addToCalendarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConfirmationActivity.this.onTouchAddToCalendar();
				
			}
		});
        
        TextView textLabel = (TextView) findViewById(R.id.textView13);
        textLabel.setTypeface(SharedHelperObject.getInstance().getWalkWayBold());
    }
    
    protected void onTouchAddToCalendar () {
    	SharedHelperObject helperObject = SharedHelperObject.getInstance();
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(GeneralHelper.getDateWithTime(helperObject.getSelectedPickUpDate(), 0, 0, 0));
    	// The selected date carries the time it was picked, so the day starts at midnight before the
    	// slot's hour is set. Each event lasts an hour: hour 9 gives 09:00 to 10:00.
    	calendar.set(Calendar.HOUR_OF_DAY, helperObject.getSelectedPickUpActualTime());
    	// Times come out as epoch milliseconds, as the provider's DTSTART and DTEND expect.
    	long startMillis = calendar.getTimeInMillis();
    	// Adding minutes rolls the date over as needed: a slot at hour 23 gives 23:00 to 00:00 the
    	// next day.
    	calendar.add(Calendar.MINUTE, 60);
    	long endMillis = calendar.getTimeInMillis();
    	ContentResolver cr = this.getContentResolver();
    	ContentValues values = new ContentValues();
    	values.put(Events.DTSTART, startMillis);
    	values.put(Events.DTEND, endMillis);
    	values.put(Events.TITLE, "Cleanit Pickup Appointment");
    	values.put(Events.DESCRIPTION, "");
    	values.put(Events.CALENDAR_ID, 1);
    	// The calendar provider requires an event time zone alongside start, end and calendar id;
    	// the device default is used, the same zone Calendar.getInstance used for the times.
    	values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
    	Uri uri;
    	try {
			// Without calendar write permission, or on any other provider error, this throws and
			// the catch reports it.
			uri = cr.insert(Events.CONTENT_URI, values);
			// throws if the insert returned no event uri
			@SuppressWarnings("unused")
			long eventID = Long.parseLong(uri.getLastPathSegment());
		} catch (Exception e) {
			e.printStackTrace();
			GeneralHelper.showDialogBox(this, "Failure",  "Error saving Appointment.", "Ok");
			// Returning here skips the delivery event, so a failed pickup insert saves nothing.
			return;
		}
    	
    	// Built exactly like the pickup event, from the drop-off date and hour.
    	Calendar secondCalendar = Calendar.getInstance();
    	secondCalendar.setTime(GeneralHelper.getDateWithTime(helperObject.getSelectedDropDate(), 0, 0, 0));
    	secondCalendar.set(Calendar.HOUR_OF_DAY, helperObject.getSelectedDropOffAcutalTime());
    	long secondStartMillis = secondCalendar.getTimeInMillis();
    	secondCalendar.add(Calendar.MINUTE, 60);
    	long secondEndMillis = secondCalendar.getTimeInMillis();
    	ContentValues secondValues = new ContentValues();
    	secondValues.put(Events.DTSTART, secondStartMillis);
    	secondValues.put(Events.DTEND, secondEndMillis);
    	secondValues.put(Events.TITLE, "Cleanit Delivery Appointment");
    	secondValues.put(Events.DESCRIPTION, "");
    	secondValues.put(Events.CALENDAR_ID, 1);
    	secondValues.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
    	Uri secondUri;
    	try {
    		secondUri = cr.insert(Events.CONTENT_URI, secondValues);
    		@SuppressWarnings("unused")
			long eventID = Long.parseLong(secondUri.getLastPathSegment());
    	} catch (Exception e) {
    		e.printStackTrace();
    		GeneralHelper.showDialogBox(this, "Failure",  "Error saving Appointment.", "Ok");
    		// The pickup event saved above stays in the calendar; only the success dialog is
    		// skipped.
    		return;
    	}
    	GeneralHelper.showDialogBox(this, "Success",  "Appointment Saved Successfully.", "Ok");
    	
    }
    
    protected void onTouchHome() {
    	// The launching intent is returned with its own extras plus action "cancel".
    	Intent intent = getIntent();
    	Bundle bundle = new Bundle();
    	bundle.putString("action", "cancel");
    	intent.putExtras(bundle);
    	setResult(RESULT_OK, intent);
    	finish();
    }
}
