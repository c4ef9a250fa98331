/*
 * Runs the login screen: it reads email and password, rejects either one when empty, then signs in
 * through Parse in the background. On success it keeps or clears the remembered email, and only
 * users whose "type" is "Customer" go on to the home screen. Any other user is logged out again
 * and shown an error. onResume skips the form when a Parse session already exists, and refills the
 * email when "remember me" was saved. Clickable spans open the terms, privacy and account-creation
 * screens, each started with its own request code from 100 to 104.
 */
package com.dorvibex.cleanit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;
import com.dorvibex.cleanit.views.CreateAccountActivity;
import com.dorvibex.cleanit.views.ForgotPasswordActivity;
import com.dorvibex.cleanit.views.HomeActivity;

/*
 * This class acts as controller for the Login Page on application loading. Here we will perform all operations
 * related to this specific screen
 */
public class MainActivity extends Activity {

    /**
     * Bound in onCreate; onResume, the login callbacks and the background-tap handler all read
     * these, so they must be set before any of those run.
     */
    protected EditText emailTextView;
    protected EditText passwordTextView;
    protected CheckBox rememberMeCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTextViewsWithLinks();

        emailTextView = (EditText) findViewById(R.id.mEmailText);
        emailTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        passwordTextView = (EditText) findViewById(R.id.mPasswordText);
        passwordTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        rememberMeCheckBox = (CheckBox) findViewById(R.id.mRememberCheck);
        // The typeface comes from the shared singleton that CleanitApplication initialises in its
        // onCreate, which runs before any activity is created.
        rememberMeCheckBox.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        ((Button) findViewById(R.id.mLoginButton)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        ((Button) findViewById(R.id.mLoginButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSignInAction();
            }
        });

        ((Button) findViewById(R.id.mForgotPasswordButton)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        ((Button) findViewById(R.id.mForgotPasswordButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performForgotPwdAction();
            }
        });

        // Tapping empty background hides the soft keyboard. Each call uses one field's window
        // token, so it works whichever field had focus.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mBackgroundLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CleantIt", "Tap Backgroud");
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailTextView.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordTextView.getWindowToken(), 0);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A cached Parse session sends the user straight to the home screen. The remember-me block
        // below still runs, so the form is filled in for when the user comes back.
        ParseUser user = ParseUser.getCurrentUser();
        if(user != null){
            showMainScreen();
        }

        // An unsaved key reads as false, so on first launch the box starts unchecked and the email
        // field is left as it is.
        boolean remeberEmail = GeneralHelper.getBoolFromPreference(this, "REMEMBER_LOGIN_EMAIL");
        if(remeberEmail){
            String email = GeneralHelper.getStringFromPreference(this, "LOGIN_EMAIL");
            emailTextView.setText(email);
            rememberMeCheckBox.setChecked(true);
        }
        else{
            rememberMeCheckBox.setChecked(false);
        }
    }

    /*
     * Here we validate if the email and password field are valid or not. If email or password are wrong,
     * this function would return relevant message.
     * else, the call is passed to cloud for processing and finally performSuccessLogin or performFailedLogin is called
     */
    protected void performSignInAction() {

        String email = emailTextView.getText().toString();
        String password = passwordTextView.getText().toString();

        // validateIsEmpty only rejects null or zero-length text, so input made only of spaces
        // passes on to the server.
        if(GeneralHelper.validateIsEmpty(email)){
            GeneralHelper.showDialogBox(this, "Error", "Email Id cannot be empty.", "Ok");
        }else if(GeneralHelper.validateIsEmpty(password)){
            GeneralHelper.showDialogBox(this, "Error", "Password cannot be empty.", "Ok");
        }else{
            // The spinner is shown before the background call and hidden first thing in the
            // callback, before either outcome is handled.
            showProgress(true);
            ParseUser.logInInBackground(email, password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    showProgress(false);
                    // Parse supplies either a user or an exception, so a null user means e holds
                    // the failure.
                    if (user != null) {
                        performSuccessLogin(user);
                    } else {
                        performFailedLogin(e);
                    }
                }
            });
        }
    }

    private void performSuccessLogin(ParseUser user){

        // The remember-me choice is stored only after a successful login. Ticking or unticking the
        // box before a failed attempt changes nothing that is saved.
        if(rememberMeCheckBox.isChecked()){
            GeneralHelper.saveToPreferenceBool(this, true, "REMEMBER_LOGIN_EMAIL");
            GeneralHelper.saveToPreference(this, emailTextView.getText().toString(), "LOGIN_EMAIL");
        }else{
            GeneralHelper.saveToPreferenceBool(this, false, "REMEMBER_LOGIN_EMAIL");
            GeneralHelper.removeFromPreference(this, "LOGIN_EMAIL");
        }

        // The check ignores case. A missing "type" gives null, and
        // "Customer".equalsIgnoreCase(null) is false, so such users are rejected. logOut clears
        // the cached session, so the next onResume does not let them in.
        String type = user.getString("type");
        if("Customer".equalsIgnoreCase(type)){
            emailTextView.setText("");
            passwordTextView.setText("");
            showMainScreen();
        }
        else{
            ParseUser.logOut();
            GeneralHelper.showDialogBox(this, "Error!", "We don't recoginze your username and/or password. Please try again, or use the Forgot Password option below.", "Ok");
        }
    }

    /**
     * Both fields are cleared on any failure. OBJECT_NOT_FOUND gets a fixed wrong-credentials
     * message; every other code shows the library's own localized text.
     */
    private void performFailedLogin(ParseException e){
        emailTextView.setText("");
        passwordTextView.setText("");
        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
            GeneralHelper.showDialogBox(this, "Error", "Email ID or Password is incorrect.", "Ok");
        }else{
            GeneralHelper.showDialogBox(this, "Error", e.getLocalizedMessage(), "Ok");
        }
    }

    //On successfull login, show home screen of application
    private void showMainScreen(){
        // Both callers reach this point only once a current user exists. The device's installation
        // record gets the user's objectId under "installedUser" and is saved in the background
        // before home opens.
        ParseUser user = ParseUser.getCurrentUser();

        ParseInstallation parseInstall = ParseInstallation.getCurrentInstallation();
        parseInstall.put("installedUser", user.getObjectId());
        parseInstall.saveInBackground();

        Intent i = new Intent(this, HomeActivity.class);
        startActivityForResult(i, 104);
    }

    //On forgot password button pressed in mainActivity
    private void performForgotPwdAction(){
        Intent i = new Intent(this, ForgotPasswordActivity.class);
        startActivityForResult(i, 101);
    }

    //Transfer control to terms of use activity
    private void onClickTerms(){
        Intent i = new Intent(this, TermsActivity.class);
        startActivityForResult(i, 102);
    }

    //Transfer control to Privacy Policy activity
    private void onClickPrivacy(){
        Intent i = new Intent(this, PrivacyActivity.class);
        startActivityForResult(i, 103);
    }

    //Transfer control to Customer account creation
    private void onClickCreateNew(){
        Intent i = new Intent(this, CreateAccountActivity.class);
        startActivityForResult(i, 100);
    }

    //This function make terms and condition and few other texts clickable.
    protected void setTextViewsWithLinks() {

        //find the textView
        TextView termsTextView = (TextView) findViewById(R.id.mTermsText);

        //prepare the spannable string
        String termsStr = "By continuing, you accept the Terms of Use and Privacy Policy";
        // Span ranges come from indexOf on the fixed string. "Terms of Use" gives start 30 and
        // stop 42; "Privacy Policy" gives 47 and 61, the end of the string.
        SpannableString termsSpan = new SpannableString(termsStr);

        //hook up click interface for each item
        ClickableSpan clickSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClickTerms();
            }
        };

        ClickableSpan clickSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClickPrivacy();
            }
        };

        //custom color
        ForegroundColorSpan orangeColorSpanTerms = new ForegroundColorSpan(
                getResources().getColor(R.color.orangeColor));

        // Each range gets its own ForegroundColorSpan object, because setting one span object
        // again on a Spannable moves it rather than copying it.
        ForegroundColorSpan orangeColorSpanPrivacy = new ForegroundColorSpan(
                getResources().getColor(R.color.orangeColor));

        ForegroundColorSpan orangeColorSpanCreateNew = new ForegroundColorSpan(
                getResources().getColor(R.color.orangeColor));

        //set text
        int start = termsStr.indexOf("Terms of Use");
        int stop = start + "Terms of Use".length();
        termsSpan.setSpan(clickSpanTerms, start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsSpan.setSpan(orangeColorSpanTerms, start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = termsStr.indexOf("Privacy Policy");
        stop = start + "Privacy Policy".length();
        termsSpan.setSpan(clickSpanPrivacy, start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsSpan.setSpan(orangeColorSpanPrivacy, start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //place the text into the textview and sets its movement method
        termsTextView.setText(termsSpan);
        // LinkMovementMethod is what sends taps to ClickableSpan.onClick; without it the coloured
        // text would not respond.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());


        //find the textView
        TextView createNewTextView = (TextView) findViewById(R.id.mCreateNewText);

        //prepare the spannable string
        String createNewStr = "Don't have an account? Create New";
        SpannableString createNewSpan = new SpannableString(createNewStr);

        //hook up click interface for each item
        ClickableSpan clickSpanCreateNew = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                onClickCreateNew();
            }
        };

        //set text
        start = createNewStr.indexOf("Create New");
        // "Create New" starts at index 23 and stops at 33, the end of the string, so the last two
        // words become the link.
        stop = start + "Create New".length();
        createNewSpan.setSpan(clickSpanCreateNew, start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        createNewSpan.setSpan(orangeColorSpanCreateNew, start, stop,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //place the text into the textview and set its movement methos
        createNewTextView.setText(createNewSpan);
        createNewTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /*
     * This function shows Progress bar when we try to login. It cancels progress bar once our login is completed
     */
    private ProgressDialog progressDialog;

    /**
     * Asking to show while a dialog is already visible does nothing, so only one spinner appears
     * at a time. The hide branch dismisses the most recently created dialog.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if(show) {
            if(progressDialog==null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, null, null);
                // The default dialog layout is replaced by a bare ProgressBar after show, so no
                // title or message area appears.
                progressDialog.setContentView(new ProgressBar(this));
            }
        }else{
            progressDialog.dismiss();
        }
    }
}
