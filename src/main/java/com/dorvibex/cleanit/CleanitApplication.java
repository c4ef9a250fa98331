package com.dorvibex.cleanit;

import android.app.Application;

import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.parse.Parse;
import com.parse.ParseInstallation;

public class CleanitApplication extends Application{

        /*
         * (non-Javadoc)
         * @see android.app.Application#onCreate()
         * In this method we integrate a parse.com account with our application using application ID and
         * Client account.
         */
        @Override
        public void onCreate() {
            super.onCreate();
            SharedHelperObject.getInstance().init(this);

            // Parse is set up here, before any activity makes a Parse call.
            Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

            // Registers this device's installation; login later adds the user id to it.
            ParseInstallation.getCurrentInstallation().saveInBackground();

        }
    }
