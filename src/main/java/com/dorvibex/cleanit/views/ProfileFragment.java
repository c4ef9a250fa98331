/*
 * Shows the signed-in Parse user's profile as an editable form, lets the user replace the photo
 * with a camera shot, and writes the edits back to that user. onCreateView finds the fields and
 * wires the buttons, and onActivityCreated then fills them from ParseUser.getCurrentUser(). Save
 * runs performSaveAction, which validates the fields and geocodes the address in the background
 * only when it changed. saveToParse then stores the fields, and profileSaveSuccess follows with a
 * second save for the picture and the result dialog. profileImage and geoCoordinate carry state
 * between these steps.
 */
package com.dorvibex.cleanit.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.GeneralHelper;
import com.dorvibex.cleanit.helper.SharedHelperObject;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ProfileFragment extends BaseFragment {

    protected EditText nameTextView;
    protected EditText emailTextView;
    protected EditText phoneTextView;
    protected EditText addressTextView;
    protected EditText cityTextView;
    protected EditText stateTextView;
    protected EditText zipTextView;
    protected EditText occupationTextView;

    protected ImageView profileImgView;
    /**
     * Set either by the stored profilePic download or by the camera result. Whenever it is
     * non-null after a successful field save, profileSaveSuccess uploads it, so even a picture
     * that was only loaded and not changed is uploaded again.
     */
    private Bitmap profileImage;

    /**
     * Lets onActivityResult tell camera results apart from other results, such as those for
     * request code 100 used by the password screen.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Written only on the success path of validateAddress and read by saveToParse when storeGeoPt
     * is true.
     */
    private LatLng geoCoordinate;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        myCreateView(rootView);
        ((TextView) rootView.findViewById(R.id.mTitleLabel)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        // These fields are assigned here because onActivityCreated, which runs after onCreateView,
        // and the save path both read and write them.
        nameTextView = (EditText) rootView.findViewById(R.id.mNameEdit);
        nameTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        emailTextView = (EditText) rootView.findViewById(R.id.mEmailEdit);
        emailTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        phoneTextView = (EditText) rootView.findViewById(R.id.mPhoneEdit);
        phoneTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        addressTextView = (EditText) rootView.findViewById(R.id.mAddressEdit);
        addressTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        cityTextView = (EditText) rootView.findViewById(R.id.mCityEdit);
        cityTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        stateTextView = (EditText) rootView.findViewById(R.id.mStateEdit);
        stateTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        zipTextView = (EditText) rootView.findViewById(R.id.mZipEdit);
        zipTextView.setHintTextColor(getResources().getColor(R.color.hintColor));
        occupationTextView = (EditText) rootView.findViewById(R.id.mOccupationEdit);
        occupationTextView.setHintTextColor(getResources().getColor(R.color.hintColor));



        ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.mMenuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuAction();
            }
        });

        profileImgView = (ImageView)rootView.findViewById(R.id.mProfileImgView);
        Button uploadPhtoButton = (Button) rootView.findViewById(R.id.mUploadPhotoButton);
        uploadPhtoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performUploadImageAction();
            }
        });

        Button saveButton = (Button)rootView.findViewById(R.id.mSaveButton);
        saveButton.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        ((Button)rootView.findViewById(R.id.mSaveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSaveAction();
            }
        });

        Button changePwdBtn = (Button)rootView.findViewById(R.id.mChangePasswordButton);
        changePwdBtn.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        ((Button)rootView.findViewById(R.id.mChangePasswordButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performChangePwdAction();
            }
        });
        return rootView;
    }


    /**
     * The fields exist by now because this runs after onCreateView. An unset key gives null from
     * getString, and TextView shows null text as empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fill the form with the current user's profile.
        ParseUser user = ParseUser.getCurrentUser();
        nameTextView.setText(user.getString("name"));
        emailTextView.setText(user.getEmail());
        phoneTextView.setText(user.getString("phone"));
        addressTextView.setText(user.getString("address"));
        cityTextView.setText(user.getString("city"));
        stateTextView.setText(user.getString("state"));
        zipTextView.setText(user.getString("zip"));

        if(user.getString("occupation")!= null){
        occupationTextView.setText(user.getString("occupation"));
        }
        else{
            occupationTextView.setText("");
        }
        // The stored picture is fetched asynchronously. On an error or no data, the view keeps its
        // layout image; otherwise the decoded bitmap is shown and also kept in profileImage.
        ParseFile image = user.getParseFile("profilePic");
        if (image != null) {
            image.getDataInBackground(new GetDataCallback() {
                public void done(byte[] data, ParseException e) {
                    if (e != null || data == null) {
                        return;
                    }
                    profileImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                    profileImgView.setImageBitmap(profileImage);
                }
            });
        }

    }


    /**
     * The camera starts only if some installed activity handles ACTION_IMAGE_CAPTURE; with none,
     * the tap does nothing.
     */
    private void performUploadImageAction() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * With no EXTRA_OUTPUT given, the camera returns only a small thumbnail bitmap in the "data"
     * extra. Cancelled or other results leave profileImage unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            profileImage = (Bitmap) extras.get("data");
            profileImgView.setImageBitmap(profileImage);
        }
    }


    /**
     * The checks stop at the first failure and show a single dialog, in this order: name, email
     * present, email format, phone, address, city, state, zip.
     */
    protected void performSaveAction() {
        String name = nameTextView.getText().toString();
        String email = emailTextView.getText().toString();
        String phoneNumber = phoneTextView.getText().toString();
        String address = addressTextView.getText().toString();
        String  city = cityTextView.getText().toString();
        String  state = stateTextView.getText().toString();
        String  zip = zipTextView.getText().toString();
        String occupaton = occupationTextView.getText().toString();


        if (GeneralHelper.validateIsEmpty(name)) {
            GeneralHelper.showDialogBox(getActivity(), "Error", "Name is empty.", "Ok");
            return;
        }
        if (GeneralHelper.validateIsEmpty(email)) {
            GeneralHelper.showDialogBox(getActivity(), "Error", "Email Id cannot be empty.", "Ok");
            return;

        }
        if (!GeneralHelper.isValidEmail(email)) {
            GeneralHelper.showDialogBox(getActivity(), "Error", "Not a valid Email Address.", "Ok");
            return;

        }

        // Only the length is checked, so any 10-character text passes, while "555-123-4567", with
        // 12 characters, fails.
        if (phoneNumber.length() != 10) {
            GeneralHelper.showDialogBox(getActivity(), "Error", "Not a valid Phone number.", "Ok");
            return;

        }

        if (GeneralHelper.validateIsEmpty(address)) {
            GeneralHelper.showDialogBox(getActivity(), "Error", "Address is empty.", "Ok");
            return;

        }

        if (GeneralHelper.validateIsEmpty(city)) {
            GeneralHelper.showDialogBox(getActivity(), "Error", "City is empty.", "Ok");
            return;

        }
        if (GeneralHelper.validateIsEmpty(state)) {
            GeneralHelper.showDialogBox(getActivity(), "Error", "State is empty.", "Ok");
            return;

        }
        if (GeneralHelper.validateIsEmpty(zip)) {
            GeneralHelper.showDialogBox(getActivity(), "Error", "Zip is empty.", "Ok");
            return;

        }

        // Geocode only when the address differs from the stored one. validateAddress sets
        // geoCoordinate, and saveToParse reads it when its last argument is true, so that flag
        // must stay tied to a successful validateAddress call.
        // Geocoder may look the address up over the network, so that runs off the main thread.
        if(checkIfAddressChanged(address,city, state, zip)) {
            // doInBackground geocodes off the UI thread. onPostExecute runs on the UI thread and
            // stops if the fragment was detached in the meantime, because both the dialog and the
            // save need the activity.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return validateAddress(address, city, state, zip);
                }

                @Override
                protected void onPostExecute(Boolean valid) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (valid) {
                       saveToParse(address,city, state, zip, true);
                    } else {
                        GeneralHelper.showDialogBox(getActivity(), "Error", "Not a valid address. Please modify and try again.", "Ok");
                    }
                }
            }.execute();
        }
        else{
            // The address is unchanged, so the stored location field is not touched.
            saveToParse(address,city, state, zip, false);
        }


    }
    /**
     * The address parts come in as arguments, but name, email, phone and occupation are reread
     * from the views when this runs, which after a geocode is later than validation.
     */
    protected void saveToParse(String address, String  city, String state, String zip, boolean storeGeoPt)
    {

        String name = nameTextView.getText().toString();
        String email = emailTextView.getText().toString();
        String phoneNumber = phoneTextView.getText().toString();
        String occupaton = occupationTextView.getText().toString();

        // Hidden again in the save callback whatever the outcome.
        showProgress(true);
        final ParseUser user = ParseUser.getCurrentUser();
        user.put("name", name);
        user.setEmail(email.toLowerCase());
        user.setUsername(email.toLowerCase());
        user.put("phone", phoneNumber);
        user.put("address", address);
        user.put("city", city);
        user.put("state", state);
        user.put("zip", zip);
        user.put("occupation",occupaton);
        if(storeGeoPt){
            // geoCoordinate is non-null here because storeGeoPt is true only after validateAddress
            // has returned true.
            ParseGeoPoint point = new ParseGeoPoint(geoCoordinate.latitude,geoCoordinate.longitude );
            user.put("location", point);

        }


        // On success the picture step follows; on failure the error is shown and no picture save
        // is attempted.
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                showProgress(false);
                if (e == null) {
                    profileSaveSuccess(user);
                } else {
                    performFailedProfileUpdate(e);
                }
            }
        });
    }


    /**
     * PNG is lossless, so the quality value 100 has no effect. The bytes become a new ParseFile
     * named profile.png that replaces profilePic on each save with a picture.
     */
    private void profileSaveSuccess(final ParseUser user){
        if (profileImage != null) {
            showProgress(true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            profileImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] image = stream.toByteArray();
            ParseFile file = new ParseFile("profile.png", image);

            user.put("profilePic", file);
            // This second save is only for the picture and runs after the profile fields are
            // stored. Its failure shows the error instead of the confirmation.
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    showProgress(false);
                    if (e == null) {
                        performProfileUpdateComplete(user);
                    } else {
                        performFailedProfileUpdate(e);
                    }
                }
            });
        } else {
            // No picture is held, so the confirmation shows right after the field save.
            performProfileUpdateComplete(user);
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through Ok, whose listener does nothing
     * beyond the default dismissal.
     */
    private void performProfileUpdateComplete(ParseUser user){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Profile updated successfully.")
                .setCancelable(false)
                .setTitle("Confirmation")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    private void performFailedProfileUpdate(ParseException e){


        // Since the username is the email, USERNAME_TAKEN means another account already uses this email.
        if(e.getCode() == ParseException.USERNAME_TAKEN){
            GeneralHelper.showDialogBox(getActivity(), "Error", "Account already exists.", "Ok");

        }else{
            // Any other Parse error shows the SDK's localized message as it is.
            GeneralHelper.showDialogBox(getActivity(), "Error", e.getLocalizedMessage(), "Ok");
        }
    }

    /**
     * Joins the parts into one query, e.g. "1 Main St, Springfield, IL, 62701", and asks Geocoder
     * for up to 5 matches, using only the first. A null result returns false. An empty list makes
     * get(0) throw, and that exception, like a Geocoder IOException, is caught and returns false.
     * Only a true result sets geoCoordinate. Callers run this in doInBackground because it may
     * block.
     */
    protected boolean validateAddress(String address, String city, String state, String zip){

        String addr = address + ", " + city + ", " + state + ", " + zip;

        Geocoder geo = new Geocoder(getActivity());
        List<android.location.Address> addresses = null;


        try {
            addresses = geo.getFromLocationName(addr, 5);
            if (addresses == null) {

                return false;
            } else {
                android.location.Address locationAddress = addresses.get(0);

                geoCoordinate = new LatLng(locationAddress.getLatitude(), locationAddress.getLongitude());

            }
        }
        catch(Exception e){

            return false;

        }


        return true;
    }

    /**
     * Compares each stored part with the form, ignoring case, and returns true if any stored part
     * is missing or differs. For example, stored "Austin" against typed "austin" counts as
     * unchanged, while a stored null zip always counts as changed. Each null test short-circuits
     * before its equalsIgnoreCase, so a missing value is never dereferenced.
     */
    protected boolean checkIfAddressChanged(String address, String city, String state, String zip){

        ParseUser user = ParseUser.getCurrentUser();
        return user.getString("address") == null || !user.getString("address").equalsIgnoreCase(address) ||
        user.getString("city") == null || !user.getString("city").equalsIgnoreCase(city)||
        user.getString("state") == null || !user.getString("state").equalsIgnoreCase(state)||
        user.getString("zip") == null || !user.getString("zip").equalsIgnoreCase(zip);

    }

    /**
     * onActivityResult reacts only to REQUEST_IMAGE_CAPTURE, so the result of this request code
     * 100 is ignored here.
     */
    protected void performChangePwdAction(){
        Intent i = new Intent(getActivity(), ChangePasswordActivity.class);

        startActivityForResult(i, 100);
    }

    /**
     * The instanceof check guards the cast; when the host is any other activity, the menu button
     * does nothing.
     */
    protected void menuAction(){


        if(getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).showHidMenu(true);
        }
    }

}
