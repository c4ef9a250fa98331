/*
 * Drives the account screens under Robolectric against a Parse server. Each step is checked
 * through the message of the dialog it raises, then through the data stored on the server. type
 * sets a field's text, click presses a button and returns the next message dialog's text through
 * answerDialog, and takePhoto stands in for the camera app. Each test signs up its own user
 * through the base class helper. It signs out wherever a screen must start without one, because
 * the current Parse user is shared across screens.
 */
package com.dorvibex.cleanit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dorvibex.cleanit.views.ChangePasswordActivity;
import com.dorvibex.cleanit.views.CreateAccountActivity;
import com.dorvibex.cleanit.views.ForgotPasswordActivity;
import com.dorvibex.cleanit.views.HomeActivity;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Log in, create account, forgot password, profile and help, through their screens and the server. */
public class AccountTest extends AppTestBase {

    /** Waits for the next message dialog (not the spinner), presses its button and returns its message. */
    private static String answerDialog() throws Exception {
        // ProgressDialog is a subclass of AlertDialog, so without the instanceof check the waiting
        // spinner would be taken for the answer.
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing message into the text null, so a later comparison fails
        // instead of throwing.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // Pressing the positive button dismisses the dialog, so the next click starts with no
        // dialog showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return message;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Use this only for buttons that answer with a dialog; clicks that open another screen call
     * performClick directly.
     */
    private static String click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        return answerDialog();
    }

    /** Plays the camera app: the activity asks for a picture, the "camera" answers with a thumbnail in "data". */
    private static void takePhoto(Activity activity, int buttonId) {
        // Registers a handler for the capture intent so that a package-manager lookup of it finds
        // an activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(buttonId).performClick();
        // The activity must have started the capture for a result; this reads that request.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // Answers with a 16 by 16 bitmap under the data extra, which is where the capture intent
        // returns its thumbnail when no output file is given.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
    }

    /**
     * getFirst throws when no user has that username.
     */
    private static ParseUser serverUser(String email) throws Exception {
        return ParseUser.getQuery().whereEqualTo("username", email).getFirst();
    }

    @Test
    public void logIn() throws Exception {
        // Signed out again so MainActivity opens on its login form.
        String email = signUpCustomer(false).getUsername();
        ParseUser.logOut();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Both fields are empty here, and the email message is the one returned.
        assertEquals("Email Id cannot be empty.", click(activity, R.id.mLoginButton));
        type(activity, R.id.mEmailText, email);
        type(activity, R.id.mPasswordText, "wrong");
        assertEquals("Email ID or Password is incorrect.", click(activity, R.id.mLoginButton));
        // A rejected login empties both fields.
        assertEquals("", activity.emailTextView.getText().toString());
        assertEquals("", activity.passwordTextView.getText().toString());

        // These credentials belong to a user this screen refuses: the message is shown and nobody
        // stays signed in.
        type(activity, R.id.mEmailText, "driver1@cleanit.test");
        type(activity, R.id.mPasswordText, "driverpass");
        assertTrue(click(activity, R.id.mLoginButton).startsWith("We don't recoginze your username"));
        assertNull(ParseUser.getCurrentUser());

        type(activity, R.id.mEmailText, email);
        type(activity, R.id.mPasswordText, "secret1");
        // Remember me is checked so that the email survives the pause and resume below.
        activity.rememberMeCheckBox.setChecked(true);
        activity.findViewById(R.id.mLoginButton).performClick();
        // A successful login opens HomeActivity instead of a dialog, so the test waits for the
        // started activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());

        ParseUser.logOut();
        // Pausing and resuming puts the remembered email back in the field even though the user is
        // signed out.
        controller.pause().resume();
        assertEquals(email, activity.emailTextView.getText().toString());
    }

    @Test
    public void createAccount() throws Exception {
        String taken = signUpCustomer(false).getUsername();
        ParseUser.logOut();
        CreateAccountActivity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        String email = uniqueEmail();
        type(activity, R.id.mNameEdit, "New Person");
        type(activity, R.id.mEmailEdit, taken);
        // Nine digits are rejected as a phone number; the ten-digit value below passes.
        type(activity, R.id.mPhoneEdit, "512555010");
        type(activity, R.id.mPasswordEdit, "pw1");
        type(activity, R.id.mPassword2Edit, "pw1");
        assertEquals("Not a valid Phone number.", click(activity, R.id.mCreateButton));
        type(activity, R.id.mPhoneEdit, "5125550101");
        // With a valid phone, the taken email is refused, so the duplicate check comes after the
        // phone check.
        assertEquals("Account already exists.", click(activity, R.id.mCreateButton));

        // The photo is taken before the successful create so that profilePic can be checked on the
        // stored user.
        takePhoto(activity, R.id.mUploadPhotoButton);
        type(activity, R.id.mEmailEdit, email);
        assertEquals("Account created successfully.", click(activity, R.id.mCreateButton));
        assertTrue(activity.isFinishing());

        ParseUser user = serverUser(email);
        assertEquals("New Person", user.getString("name"));
        assertEquals("5125550101", user.getString("phone"));
        assertEquals("Customer", user.getString("type"));
        assertNotNull(user.getParseFile("profilePic").getUrl());
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Fetched so the check reads installedUser from the server rather than from the local
        // copy.
        installation.fetch();
        assertEquals(user.getObjectId(), installation.getString("installedUser"));
    }

    @Test
    public void forgotPassword() throws Exception {
        String email = signUpCustomer(false).getUsername();
        ParseUser.logOut();
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();

        // A malformed address gets the format message, while a well-formed unknown one gets a
        // different message next.
        type(activity, R.id.mEmailText, "not-an-email");
        assertEquals("Enter valid Email Id.", click(activity, R.id.mSubmitButton));
        type(activity, R.id.mEmailText, uniqueEmail());
        assertEquals("A user with that email does not exist.", click(activity, R.id.mSubmitButton));
        // A failed request keeps the screen open.
        assertFalse(activity.isFinishing());

        // Back before the answer: the closed screen shows no dialog when it comes.
        ForgotPasswordActivity left = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(left, R.id.mEmailText, email);
        left.findViewById(R.id.mSubmitButton).performClick();
        left.onBackPressed();
        // The first screen is reused, since its earlier failure left it open.
        type(activity, R.id.mEmailText, email);
        assertEquals("Email sent with password reset link.", click(activity, R.id.mSubmitButton));
        assertTrue(activity.isFinishing());
        // Counts over every dialog shown in the test, so a dialog from left would make the count
        // 2.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "Email sent with password reset link.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
        // The stub server's mail log must name the address the reset mail went to.
        assertTrue(new String(Files.readAllBytes(Paths.get("stubs/parse-server/mail.log")), "UTF-8").contains(email));
    }

    @Test
    public void profile() throws Exception {
        ParseUser me = signUpCustomer(true);
        // A stored location is set first, to see whether a save keeps it or replaces it.
        me.put("location", new ParseGeoPoint(1, 1));
        me.save();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.mMenuProfile).performClick();
        // A fragment commit runs later, so the test waits for the profile form's save button to
        // exist.
        waitFor(() -> home.findViewById(R.id.mSaveButton) != null);
        assertEquals("Test Customer", ((TextView) home.findViewById(R.id.mNameEdit)).getText().toString());
        assertEquals("100 Congress Ave", ((TextView) home.findViewById(R.id.mAddressEdit)).getText().toString());

        type(home, R.id.mPhoneEdit, "512555010");
        assertEquals("Not a valid Phone number.", click(home, R.id.mSaveButton));
        type(home, R.id.mPhoneEdit, "5125550199");
        type(home, R.id.mNameEdit, "Renamed");
        // Saving with the address unchanged keeps the stored location, which is checked next.
        assertEquals("Profile updated successfully.", click(home, R.id.mSaveButton));
        ParseUser saved = serverUser(me.getUsername());
        assertEquals("Renamed", saved.getString("name"));
        assertEquals(1, saved.getParseGeoPoint("location").getLatitude(), 1e-9);

        // A new address replaces the stored location with the coordinates asserted below.
        type(home, R.id.mAddressEdit, "500 E 7th St");
        takePhoto(home, R.id.mUploadPhotoButton);
        assertEquals("Profile updated successfully.", click(home, R.id.mSaveButton));
        saved = serverUser(me.getUsername());
        assertEquals(30.2680, saved.getParseGeoPoint("location").getLatitude(), 1e-6);
        assertEquals(-97.7370, saved.getParseGeoPoint("location").getLongitude(), 1e-6);
        assertNotNull(saved.getParseFile("profilePic"));

        home.findViewById(R.id.mChangePasswordButton).performClick();
        // The change-password screen is built from the intent HomeActivity started, so it gets the
        // same extras.
        Intent next = shadowOf(home).getNextStartedActivity();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        // The checks run in order: empty first, then a mismatch, then a matching pair that saves.
        assertEquals("Password cannot be empty.", click(change, R.id.mSubmitButton));
        type(change, R.id.mPasswordText, "newpass1");
        type(change, R.id.mPassword2Text, "newpass2");
        assertEquals("Password does not match.", click(change, R.id.mSubmitButton));
        type(change, R.id.mPassword2Text, "newpass1");
        assertEquals("Password updated successfully.", click(change, R.id.mSubmitButton));
        assertTrue(change.isFinishing());
        ParseUser.logOut();
        // Logging in with the new password proves the server stored it.
        assertNotNull(ParseUser.logIn(me.getUsername(), "newpass1"));
    }

    @Test
    public void help() throws Exception {
        signUpCustomer(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.mMenuHelp).performClick();
        // Waits for the help fragment's text view to appear after the menu click.
        waitFor(() -> home.findViewById(R.id.textView2) != null);
        TextView text = home.findViewById(R.id.textView2);
        Spanned spanned = (Spanned) text.getText();
        // Offsets of the phone and mail text, used to pick out the clickable span over each.
        int phone = text.getText().toString().indexOf("(555) 010-0199");
        int mail = text.getText().toString().indexOf("support@helpdesk.example");
        // Earlier started activities are dropped so each read below sees only what the span clicks
        // start.
        shadowOf(home).clearNextStartedActivities();

        // Without the call permission granted the dialer opens; with it the call is placed; with no phone app a toast says so.
        spanned.getSpans(phone, phone + 1, ClickableSpan.class)[0].onClick(text);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent carries the number as bare digits in a tel uri.
        assertEquals("tel:15550100199", call.getDataString());
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        spanned.getSpans(phone, phone + 1, ClickableSpan.class)[0].onClick(text);
        assertEquals(Intent.ACTION_CALL, shadowOf(home).getNextStartedActivity().getAction());
        // With activity checks on, starting an intent that no activity handles fails, which leads
        // to the toast.
        shadowOf(home.getApplication()).checkActivities(true);
        spanned.getSpans(phone, phone + 1, ClickableSpan.class)[0].onClick(text);
        assertEquals("There is no phone app installed.", ShadowToast.getTextOfLatestToast());
        // Turned off again so the mail click below can start its chooser.
        shadowOf(home.getApplication()).checkActivities(false);

        spanned.getSpans(mail, mail + 1, ClickableSpan.class)[0].onClick(text);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose recipient list is checked next.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"support@helpdesk.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
