/*
 * Sends a Parse password-reset email for the address typed in. The address is checked on the UI
 * thread, then requestPasswordResetInBackground is called, and its callback chooses the outcome.
 * Success shows a dialog whose Ok closes the screen; an unknown email and every other error each
 * get a message box.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;

public class ForgotPasswordActivity extends Activity {

    protected EditText emailTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        ((TextView)findViewById(R.id.mTitleLabel)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        emailTextView = (EditText)findViewById(R.id.mEmailText);
        emailTextView.setHintTextColor(getResources().getColor(R.color.hintColor));


        ((Button)findViewById(R.id.mSubmitButton)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        ((Button)findViewById(R.id.mSubmitButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSubmitAction();
            }
        });

        ((ImageButton)findViewById(R.id.mBackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBackAction();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return to the screen, so any typed address is cleared
        // whenever the activity resumes.
        emailTextView.setText("");
    }

    private void performSubmitAction(){
        // Empty is checked before format, so a blank field always gets the empty message.
        if(GeneralHelper.validateIsEmpty(emailTextView.getText().toString())){
            GeneralHelper.showDialogBox(this, "Error", "Email Id cannot be empty.", "Ok");
        }
        else if(!GeneralHelper.isValidEmail(emailTextView.getText().toString())){
            GeneralHelper.showDialogBox(this, "Error", "Enter valid Email Id.", "Ok");
        }
        else{
            // Read again after validation; the text cannot change in between because this all runs
            // on the UI thread.
            String email = emailTextView.getText().toString();
            ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                @Override
                public void done(ParseException error) {
                    // Left with back before the answer came: there is no screen to show it on.
                    if(isFinishing()){
                        return;
                    }
                    if(error==null){
                        resetSentSuccessfully();
                    }
                    else if(error.getCode() == ParseException.EMAIL_NOT_FOUND){
                        // EMAIL_NOT_FOUND is the only error code with its own text.
                        ShowMessageBoxWithTitle("Error", "Invalide Email. No user found with that email address.");
                    }
                    else{
                        // Any other failure shows the SDK's message as is.
                        ShowMessageBoxWithTitle("Error", error.getMessage());
                    }
                }
            });

        }

    }

    protected void resetSentSuccessfully(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
        // Not cancelable, so the user must press Ok, which also closes the reset screen.
        builder.setMessage("Email sent with password reset link.")
                .setCancelable(false)
                .setTitle("Success")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ForgotPasswordActivity.this.finish();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Every message box here uses the same single Ok button.
     */
    protected void ShowMessageBoxWithTitle(String title, String message) {
        GeneralHelper.showDialogBox(this, title, message, "Ok");
    }

    private void performBackAction(){
        ForgotPasswordActivity.this.finish();
    }

}
