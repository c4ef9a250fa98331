/*
 * Static helpers with no state of their own. They read and write one private preferences file,
 * check input, show a one-button alert, build a city/state/zip line and do calendar-day arithmetic
 * for pickup and drop-off dates. One helper counts appointments on the server; another hands a
 * bitmap to the image-preview screen. All date helpers use the device's default time zone, and
 * time of day is kept unless stated.
 */
package com.dorvibex.cleanit.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Patterns;

import com.dorvibex.cleanit.views.ImagePreviewActivity;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.Date;

public class GeneralHelper {
    /**
     * Every helper here reads and writes this one preferences file.
     */
    public static final String PREFS_NAME = "CLEAN_IT_PREF";

    //Saves new value to Shared preference for given key
    public static void saveToPreference(Activity activity, String value, String key){
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // commit writes to disk before returning, so the value can be read back immediately, but
        // the calling thread waits for the write.
        editor.commit();
    }


    public static void saveToPreferenceInt(Activity activity, int value, String key){
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveToPreferenceBool(Activity activity, boolean value, String key){
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    //Fetch data from preference object using Key value
    public static String getStringFromPreference(Activity activity, String key){
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key returns an empty string rather than null, so callers can put the result
        // straight into a text field.
        String value = settings.getString(key, "");
        return value;
    }

    public static int getIntegerFromPreference(Activity activity, String key){
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 stands for "never saved", so a stored value of -1 looks the same as no value.
        return settings.getInt(key, -1);
    }

    public static boolean getBoolFromPreference(Activity activity, String key){
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, false);
    }

    //Clear preference data.
    public static void removeFromPreference(Activity activity, String key){
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    //This will validate if the given text is null or empty
    public static boolean validateIsEmpty(String target){
        return (TextUtils.isEmpty(target));
    }

    //This will validate if the given email and pattern matches our email pattern.
    public static boolean isValidEmail(String target){
        // Null or empty text returns false before the pattern runs. Otherwise the whole string
        // must match the platform email pattern.
        return (TextUtils.isEmpty(target)) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    //Function to validate Password
    public static boolean isValidPassword(String target){
        return true;
    }

    //This method can be used to show an alert message to user
    //Will have to specify title, message and button text
    public static void showDialogBox(Activity activity, String title, String message, String buttonTitle){
        // Not cancelable: back presses and outside taps do not close it. The positive button
        // closes it on its own, so the empty listener adds nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setTitle(title)
                .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only non-null, non-empty parts are joined. ("Austin","TX","78701") gives "Austin, TX 78701".
     * ("Austin","","78701") gives "Austin, 78701". (null,"TX",null) gives "TX". All missing gives
     * "".
     */
    public static String convertCityStateZip(String city, String state, String zip){

        if(city != null && !city.equalsIgnoreCase("")){
            if(state != null && !state.equalsIgnoreCase("")){
                if(zip != null && !zip.equalsIgnoreCase("")){
                    city = city + ", " + state + " " + zip;
                }else{
                    city = city + ", " + state;
                }
            }else if(zip != null && !zip.equalsIgnoreCase("")){
                city = city + ", " + zip;
            }
        }else if(state != null && !state.equalsIgnoreCase("")){
            if(zip != null && !zip.equalsIgnoreCase("")){
                city = state + " " + zip;
            }else{
                city = state;
            }
        }else if(zip != null && !zip.equalsIgnoreCase("")){
            city = zip;
        }else{
            city = "";
        }

        return city;
    }

    /**
     * Both dates are cut to midnight, so 09:00 and 23:59 on the same day compare equal.
     */
    public static boolean isSameDate(Date firstDate, Date secondDate){
        // Get date without time
        firstDate = getDateWithTime(firstDate, 0, 0, 0);
        secondDate = getDateWithTime(secondDate, 0, 0, 0);
        return firstDate.compareTo(secondDate) == 0;
    }

    /**
     * Lenient Calendar rolls values past the end of the day into the next day, so hour 24 gives
     * 00:00 on the following day.
     */
    public static Date getDateWithTime(Date nowDt, int hour, int min, int second){
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowDt);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Builds the slot at hour:00 on dt's day and compares it with today at the current hour plus
     * two, in whole hours. At 13:40 the threshold is 15:00, so slot 15 gives false and slot 16
     * gives true. At 22:xx the threshold rolls to the next midnight.
     */
    public static boolean isTime1HourBefore(Date dt, int hour){

        Date newDate = GeneralHelper.getDateWithTime(dt, hour, 0, 0);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);

        Date currentDate = GeneralHelper.getDateWithTime(new Date(), currentHour + 2, 0, 0);

        return newDate.compareTo(currentDate) > 0;
    }

    /**
     * Same computation as isTime1HourBefore: true only when the slot on dt's day is strictly later
     * than today's current hour plus two.
     */
    public static boolean isTimePassed(Date dt, int hour){

        Date newDate = GeneralHelper.getDateWithTime(dt, hour, 0, 0);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);

        Date currentDate = GeneralHelper.getDateWithTime(new Date(), currentHour + 2, 0, 0);

        return newDate.compareTo(currentDate) > 0;
    }

    public static boolean checkIfMonday(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK constants do not depend on the locale's first day of the week, so this holds
        // everywhere.
        return dayOfWeek == Calendar.MONDAY;
    }

    public static boolean isCurrentMonth(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int month = cal.get(Calendar.MONTH);
        int yr = cal.get(Calendar.YEAR);

        cal.setTime(new Date());
        int currentMonth = cal.get(Calendar.MONTH);
        int currentYr = cal.get(Calendar.YEAR);

        // The year must match too, so the same month in another year gives false.
        return (month == currentMonth) && (yr == currentYr);
    }

    public static boolean checkIfWeekend(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        return (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY);
    }

    /**
     * Saturday moves forward 2 days and Sunday 1, both landing on Monday. Any weekday returns the
     * same Date object unchanged.
     */
    public static Date getNextDateForRushDropOff(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        if(dayOfWeek == Calendar.SUNDAY){
            // Sunday: move to Monday
            cal.add(Calendar.DATE, 1);
        }
        else if(dayOfWeek == Calendar.SATURDAY){
            // Saturday: move to Monday
            cal.add(Calendar.DATE, 2);

        }
        else {
            return date;
        }

        return cal.getTime();
    }

    /**
     * Monday to Thursday add 2 days, so Thursday gives Saturday. Friday adds 4, giving Tuesday.
     * Saturday adds 4 and Sunday adds 3, both giving Wednesday.
     */
    public static Date getNextDateForNormalDropOff(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        if(dayOfWeek == Calendar.SUNDAY){
            // Increase current date by 3 days.
            cal.add(Calendar.DATE, 3);

        }
        else if(dayOfWeek == Calendar.SATURDAY){
            // Increase current date by 4 days.
            cal.add(Calendar.DATE, 4);
        }
        else if(dayOfWeek == Calendar.FRIDAY){
            cal.add(Calendar.DATE, 4);
        }
        else{
            // Increase current date by 2 days.
            cal.add(Calendar.DATE, 2);
        }

        return cal.getTime();
    }

    public static Date get10DaysInFuture(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Increase current date by 10 day.
        cal.add(Calendar.DATE, 10);

        return cal.getTime();
    }

    /**
     * Adding a calendar day rather than 24 hours keeps the same clock time across daylight-saving
     * changes. getTotalAppt uses this as the day's end bound.
     */
    public static Date getNextDateForPickUp(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Increase current date by 1 day.
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    /**
     * Counts on the server the driver's Appointments on date's calendar day at the given hour. It
     * queries synchronously; a failed query counts 0.
     */
    public static int getTotalAppt(ParseObject driver, Date date, int hour){
        // The window runs from midnight inclusive to the next midnight exclusive, with an exact
        // hour match. An appointment at 10 on that day is counted only when hour is 10.
        Date dayStart = getDateWithTime(date, 0, 0, 0);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Appointments");
        query.whereEqualTo("driver", driver);
        query.whereGreaterThanOrEqualTo("appointmentDate", dayStart);
        query.whereLessThan("appointmentDate", getNextDateForPickUp(dayStart));
        query.whereEqualTo("appointmentTime", hour);
        try {
            return query.count();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A null image does nothing. The bitmap goes to the shared singleton rather than into the
     * Intent, and the preview starts with request code 555.
     */
    public static void showImagePreview(Activity activity, Bitmap image){
        if(image != null){
            SharedHelperObject.getInstance().setPreviewImage(image);
            Intent i = new Intent(activity, ImagePreviewActivity.class);
            activity.startActivityForResult(i, 555);
        }
    }

}
