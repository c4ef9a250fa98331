/*
 * Shows the bundled terms-and-conditions page in a WebView under a styled title, with a menu
 * button that asks the hosting HomeActivity to show its menu.
 */
package com.dorvibex.cleanit.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvibex.cleanit.R;
import com.dorvibex.cleanit.helper.SharedHelperObject;

public class TermsFragment extends BaseFragment {
    protected WebView mWebVeiw;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View rootView = inflater.inflate(R.layout.fragment_terms, container, false);
        ((TextView)rootView.findViewById(R.id.mTitleLabel)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());

        myCreateView(rootView);

        ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.mMenuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuAction();
            }
        });


        mWebVeiw = (WebView)rootView.findViewById(R.id.mWebView);

        mWebVeiw.loadUrl("file:///android_asset/TermsConditions.html");

        return rootView;
    }

    /**
     * The cast runs only when the host is HomeActivity; in any other host the tap does nothing.
     */
    protected void menuAction(){


        if(getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).showHidMenu(true);
        }
    }
}
