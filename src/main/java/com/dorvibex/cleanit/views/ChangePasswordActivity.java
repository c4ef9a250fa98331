/*
 * Lets the current Parse user set a new password typed twice. performSaveAction checks that the
 * first entry is not empty and that both match. It then sets the password on the current user and
 * saves it in the background behind a progress dialog. The save callback hides the dialog and
 * shows either a confirmation whose Ok closes the screen or a fixed error message. The back button
 * closes the screen without saving.
 */
package com.dorvibex.cleanit.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;

public class ChangePasswordActivity extends Activity {
	
	protected EditText passwordTextView;
	protected EditText password2TextView;
	/**
	 * Created lazily by showProgress(true) and dismissed by showProgress(false); null until the
	 * first show.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		TextView titleLabel = (TextView) findViewById(R.id.mTitleLabel);
		titleLabel.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
		
		passwordTextView = (EditText) findViewById(R.id.mPasswordText);
		passwordTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
		password2TextView = (EditText) findViewById(R.id.mPassword2Text);
		password2TextView.setHintTextColor(getResources().getColor(R.color.hintColor));
		
		Button submitButton = (Button) findViewById(R.id.mSubmitButton);
		submitButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ChangePasswordActivity.this.performSaveAction();
				
			}
		});
		
		ImageButton back = (ImageButton) findViewById(R.id.mBackButton);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ChangePasswordActivity.this.finish();
				
			}
		});
	}
	
	protected void performSaveAction () {
		String password = passwordTextView.getText().toString();
		String password2 = password2TextView.getText().toString();
		
		// Emptiness is checked first because two empty fields are equal and would otherwise pass
		// the match test. The match test is an exact, case-sensitive comparison, so "abc" and "abc
		// " do not match.
		if (GeneralHelper.validateIsEmpty(password)) {
			GeneralHelper.showDialogBox(this, "Error", "Password cannot be empty.", "Ok");
		} else if (!password.equals(password2)) {
			GeneralHelper.showDialogBox(this, "Error", "Password does not match.", "Ok");
		} else {
			showProgress(true);
			ParseUser currentUser = ParseUser.getCurrentUser();
			currentUser.setPassword(password);
			currentUser.saveInBackground(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					// The dialog is hidden on both outcomes before any other dialog is shown.
					showProgress(false);
	                if (e == null) {
	                    ChangePasswordActivity.this.passwordUpdateSuccess();
	                } else {
	                	performFailedPasswordUpdate(e);
	                }
				}
			});
		}
		
		
	}
	
	/**
	 * The exception's details are not shown; the message is always the same.
	 */
	private void performFailedPasswordUpdate (ParseException e) {
		GeneralHelper.showDialogBox(this, "Error", "Failed updating password. Try again later.", "Ok");
		
	}
	
	protected void passwordUpdateSuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert;

		// Not cancelable, so back cannot dismiss it; Ok is the only way out and it closes the
		// screen.
		builder.setMessage("Password updated successfully.")
				.setCancelable(false).setTitle("Confirmation")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						ChangePasswordActivity.this.finish();
					}
				});
		alert = builder.create();

		alert.show();
	}
	
	/**
	 * Calls with true while a dialog is already showing do nothing, so repeated calls never stack
	 * dialogs. A call with false needs an earlier call with true, since before that progressDialog
	 * is null.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        Log.d("DC DealAlrt", "ShowProgess: " + String.valueOf(show));
        if (show) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(this, null, null);
                // The title and message are null and the content is replaced by a bare
                // ProgressBar, leaving only a spinner.
                progressDialog.setContentView(new ProgressBar(this));
            }
        } else {
            progressDialog.dismiss();
        }
    }

}
