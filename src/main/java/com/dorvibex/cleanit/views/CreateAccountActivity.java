/*
 * Collects sign-up details and an optional camera photo, validates them on the UI thread, then
 * registers a Parse user in a chain of background calls. performCreateAction checks the fields and
 * calls signUpInBackground. On success, createUserNowSuccess uploads the photo if one was taken.
 * performUserCreationComplete then links the device installation to the new user, and
 * performInstallSuccess shows the closing dialog. profileImage is the state shared between the
 * camera result and that chain. showProgress wraps each network step in the one shared
 * progressDialog.
 */
package com.dorvibex.cleanit.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.dorvibex.cleanit.PrivacyActivity;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.TermsActivity;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.io.ByteArrayOutputStream;

public class CreateAccountActivity extends Activity{

    public static final String TAG = CreateAccountActivity.class.getSimpleName();

    private ProgressDialog progressDialog;
    protected EditText nameTextView, emailTextView, passwordTextView, password2TextView, phoneTextView;
    protected ImageView profileImgView;
    /**
     * Stays null until the camera returns a picture; while null, the sign-up chain skips the photo
     * upload entirely.
     */
    private Bitmap profileImage;
    /**
     * Only this request code is matched in onActivityResult, so results from the terms (102) and
     * privacy (103) screens are ignored.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        ((TextView)findViewById(R.id.mTitleLabel)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        // Must run after setContentView, because it looks up the terms TextView in the inflated
        // layout.
        setTextViewsWithLinks();

        nameTextView = (EditText)findViewById(R.id.mNameEdit);
        nameTextView.setHintTextColor(getResources().getColor(R.color.hintColor));

        emailTextView = (EditText)findViewById(R.id.mEmailEdit);
        emailTextView.setHintTextColor(getResources().getColor(R.color.hintColor));

        passwordTextView = (EditText)findViewById(R.id.mPasswordEdit);
        passwordTextView.setHintTextColor(getResources().getColor(R.color.hintColor));

        password2TextView = (EditText)findViewById(R.id.mPassword2Edit);
        password2TextView.setHintTextColor(getResources().getColor(R.color.hintColor));

        phoneTextView = (EditText)findViewById(R.id.mPhoneEdit);
        phoneTextView.setHintTextColor(getResources().getColor(R.color.hintColor));

        profileImgView = (ImageView)findViewById(R.id.mProfileImgView);

        ((Button)findViewById(R.id.mUploadPhotoButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performUploadImageAction();
            }
        });

        ((Button)findViewById(R.id.mCreateButton)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        ((Button)findViewById(R.id.mCreateButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCreateAction();

            }
        });

        ((ImageButton)findViewById(R.id.mBackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateAccountActivity.this.finish();
            }
        });

    }

    private void performUploadImageAction(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app handles image capture; the tap then does
        // nothing and shows no message.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // Without EXTRA_OUTPUT the camera returns only a small thumbnail under the "data"
            // extra. A second capture replaces the first one.
            profileImage = (Bitmap) data.getExtras().get("data");
            profileImgView.setImageBitmap(profileImage);
        }
    }

    private void performCreateAction(){
        String name = nameTextView.getText().toString();
        String email = emailTextView.getText().toString();
        String password = passwordTextView.getText().toString();
        String password2 = password2TextView.getText().toString();
        String phone = phoneTextView.getText().toString();

        // Checks run in this order and only the first failure is reported. Password2 is compared
        // only once password is non-empty. The phone check counts characters only, so any ten
        // characters pass, digits or not.
        if(GeneralHelper.validateIsEmpty(name)){
            GeneralHelper.showDialogBox(this, "Error", "Name is empty.", "Ok");
        }
        else if(GeneralHelper.validateIsEmpty(email)){
            GeneralHelper.showDialogBox(this, "Error", "Email Id cannot be empty.", "Ok");
        }
        else if(!GeneralHelper.isValidEmail(email)){
            GeneralHelper.showDialogBox(this, "Error", "Not a valid Email Address.", "Ok");
        }
        else if(phone.length() != 10){
            GeneralHelper.showDialogBox(this, "Error", "Not a valid Phone number.", "Ok");
        }
        else if(GeneralHelper.validateIsEmpty(password)){
            GeneralHelper.showDialogBox(this, "Error", "Password cannot be empty.", "Ok");
        }
        else if(!password.equals(password2)){
            GeneralHelper.showDialogBox(this, "Error", "Password does not match.", "Ok");
        }
        else{
            // Shown before the background sign-up; the callback hides it before branching, so both
            // outcomes clear the spinner.
            showProgress(true);

            final ParseUser user = new ParseUser();
            user.put("name", name);
            user.setPassword(password);
            user.setEmail(email.toLowerCase());
            user.setUsername(email.toLowerCase());
            user.put("phone", phone);
            // Every account created from this screen gets the fixed type "Customer".
            user.put("type", "Customer");

            user.signUpInBackground(new SignUpCallback() {
                @Override
                public void done(ParseException e) {
                    showProgress(false);
                    if(e==null){
                        createUserNowSuccess(user);
                    }
                    else{
                        performFailedCreateAccount(e);
                    }
                }
            });

        }
    }

    private void createUserNowSuccess(final ParseUser user){
        // With no photo, completion runs at once; otherwise it waits for the extra save below.
        if(profileImage!=null){
            showProgress(true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
            profileImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] image = stream.toByteArray();

            ParseFile file = new ParseFile("profile.png", image);
            user.put("profilePic", file);

            // The file is attached after sign-up succeeded, so a second save on the same user is
            // needed. Its callback continues to completion whether or not e is set.
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    showProgress(false);
                    performUserCreationComplete(user);
                }
            });
        }
        else{
            performUserCreationComplete(user);
        }
    }

    private void performUserCreationComplete(final ParseUser user){
        final ParseInstallation parseInstall = ParseInstallation.getCurrentInstallation();
        // getObjectId is filled in by the successful sign-up, which is why this step runs only at
        // the end of the chain.
        parseInstall.put("installedUser", user.getObjectId());
        parseInstall.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Reached whether or not the installation save reported an error.
                performInstallSuccess();
            }
        });

    }

    private void performInstallSuccess(){
        AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccountActivity.this);
        // Not cancelable, so the only way out is Ok, which finishes the activity and returns to
        // the previous screen.
        builder.setMessage("Account created successfully.")
                .setCancelable(false)
                .setTitle("Confirmation")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CreateAccountActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void performFailedCreateAccount(ParseException e){
        // USERNAME_TAKEN is shown as a duplicate account. Any other code falls back to the SDK's own
        // message.
        if(e.getCode()==ParseException.USERNAME_TAKEN) {
            GeneralHelper.showDialogBox(this, "Error", "Account already exists.", "Ok");
        }else{
            GeneralHelper.showDialogBox(this, "Error", e.getLocalizedMessage(), "Ok");
        }
    }

    private void onClickTerms(){
        Intent i = new Intent(this, TermsActivity.class);
        // The request code is not checked in onActivityResult, so nothing comes back from this
        // screen.
        startActivityForResult(i, 102);
    }

    private void onClickPrivacy(){
        Intent i = new Intent(this, PrivacyActivity.class);
        startActivityForResult(i, 103);
    }

    protected void setTextViewsWithLinks(){
        TextView termsTextView = (TextView)findViewById(R.id.mTermsText);

        String termsStr = "By creating account, you accept the Terms of Use and Privacy Policy";

        SpannableString termsSpan = new SpannableString(termsStr);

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

        // Two separate color spans are needed: setting the same span object a second time moves it
        // rather than copying it.
        ForegroundColorSpan orangeColorSpanTerms = new ForegroundColorSpan(getResources().getColor(R.color.orangeColor));
        ForegroundColorSpan orangeColorSpanPrivacy = new ForegroundColorSpan(getResources().getColor(R.color.orangeColor));


        int startTerms;
        int stopTerms;
        // Both phrases must stay literal substrings of termsStr, or indexOf gives -1 and setSpan
        // throws. Here "Terms of Use" covers 36 to 48 and "Privacy Policy" covers 53 to 67.
        startTerms = termsStr.indexOf("Terms of Use");
        stopTerms = startTerms + "Terms of Use".length();
        termsSpan.setSpan(clickSpanTerms, startTerms, stopTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsSpan.setSpan(orangeColorSpanTerms, startTerms, stopTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        startTerms = termsStr.indexOf("Privacy Policy");
        stopTerms = startTerms + "Privacy Policy".length();
        termsSpan.setSpan(clickSpanPrivacy, startTerms, stopTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsSpan.setSpan(orangeColorSpanPrivacy, startTerms, stopTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsTextView.setText(termsSpan);
        // ClickableSpan only gets taps when the TextView uses LinkMovementMethod.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(boolean show) {

        Log.d("DC DealAlrt", "ShowProgess: "+String.valueOf(show));
        if (show) {
            // Guards against stacking a second dialog when two steps ask for the spinner back to
            // back.
            if(progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, null, null);
                // Replaces the dialog's default title and message area with a bare spinner.
                progressDialog.setContentView(new ProgressBar(this));
            }
        } else {
            // Dismisses the one dialog held in progressDialog; show(true) calls are not counted,
            // so one hide ends the spinner.
            progressDialog.dismiss();
        }
    }

}
