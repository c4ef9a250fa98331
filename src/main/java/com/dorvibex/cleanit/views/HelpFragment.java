/*
 * Shows the help screen: it inflates the layout and turns the phone number and email address in
 * two text views into orange tappable spans. The phone span starts a call or opens the dialer, and
 * the email span opens a mail chooser. The menu button asks the hosting HomeActivity to show its
 * menu. myCreateView from BaseFragment is called with the root view before the menu button is
 * wired.
 */
package com.dorvibex.cleanit.views;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.SharedHelperObject;

public class HelpFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        // Works on rootView directly, since getView() still returns null inside onCreateView.
        setTextViewsWithLinks(rootView);
        ((TextView)rootView.findViewById(R.id.mTitleLabel)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        myCreateView(rootView);
        ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.mMenuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuAction();
            }
        });

        return rootView;
    }

    protected void setTextViewsWithLinks(View rootView){
        TextView feedbackTextView = (TextView)rootView.findViewById(R.id.textView2);

        String feedbackStr = "For service feedback, comments, suggestions or complaints, please send an email to support@helpdesk.example or call (555) 010-0199.";

        SpannableString feedbackSpan = new SpannableString(feedbackStr);

        ClickableSpan clickSpanPhone = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showContactUs();
            }
        };

        ClickableSpan clickSpanEmail = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                showEmailUs();
            }
        };

        // Three color spans are made because one span object can sit on only one range. The third
        // one is used on the assistance text further down.
        ForegroundColorSpan orangeColorSpanPhone = new ForegroundColorSpan(getResources().getColor(R.color.orangeColor));
        ForegroundColorSpan orangeColorSpanEmail = new ForegroundColorSpan(getResources().getColor(R.color.orangeColor));
        ForegroundColorSpan orangeColorSpanAssistPhone  = new ForegroundColorSpan(getResources().getColor(R.color.orangeColor));


        int startLink;
        int stopLink;
        // The number must appear in feedbackStr exactly as written here, punctuation included, or
        // indexOf gives -1 and setSpan throws.
        startLink = feedbackStr.indexOf("(555) 010-0199");
        stopLink = startLink + "(555) 010-0199".length();
        feedbackSpan.setSpan(clickSpanPhone, startLink, stopLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        feedbackSpan.setSpan(orangeColorSpanPhone, startLink, stopLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        startLink = feedbackStr.indexOf("support@helpdesk.example");
        stopLink = startLink + "support@helpdesk.example".length();
        feedbackSpan.setSpan(clickSpanEmail, startLink, stopLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        feedbackSpan.setSpan(orangeColorSpanEmail, startLink, stopLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        feedbackTextView.setText(feedbackSpan);
        feedbackTextView.setMovementMethod(LinkMovementMethod.getInstance());



        // The second TextView gets its own ClickableSpan with the same action, because span
        // objects cannot be shared between texts.
        TextView assistTextView = (TextView)rootView.findViewById(R.id.textView);

        String assistStr = "For immediate assistance related to scheduling, re-scheduling or your order, please call (555) 010-0199.";

        SpannableString assistSpan = new SpannableString(assistStr);

        ClickableSpan clickSpanAssistPhone = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                showContactUs();
            }
        };


        // Same rule as above: the phone text must match assistStr exactly.
        int startAssist = assistStr.indexOf("(555) 010-0199");
        int stopAssist = startAssist + "(555) 010-0199".length();
        assistSpan.setSpan(clickSpanAssistPhone, startAssist, stopAssist, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        assistSpan.setSpan(orangeColorSpanAssistPhone, startAssist, stopAssist, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        assistTextView.setText(assistSpan);
        // Without LinkMovementMethod the spans are colored but do not respond to taps.
        assistTextView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    protected void showContactUs(){

        String phoneCallUri = "tel:15550100199";
        // ACTION_CALL places the call directly, which needs the call permission granted; without
        // it the dialer opens with the number filled in, and without a phone app a toast shows.
        Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            phoneCallIntent.setAction(Intent.ACTION_DIAL);
        }
        phoneCallIntent.setData(Uri.parse(phoneCallUri));
        try {
            startActivity(phoneCallIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(),
                    "There is no phone app installed.", Toast.LENGTH_SHORT).show();
        }
    }

    protected void showEmailUs(){

        Log.i("Send email", "");
        String[] TO = {"support@helpdesk.example"};
        String[] CC = {""};
        // Recipients travel in EXTRA_EMAIL; subject, body and CC are left empty for the user to
        // fill in.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");

        try {
            // The chooser asks the user which app to use each time, and ActivityNotFoundException
            // is turned into a toast.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            // startActivity returns as soon as the chooser launches, so this logs the hand-off,
            // not a sent mail.
            Log.i("Finished sending email", "");
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(),
                    "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    protected void menuAction(){
        // In any other host activity the menu button does nothing.
        if(getActivity() instanceof HomeActivity){
            ((HomeActivity)getActivity()).showHidMenu(true);
        }
    }

}
