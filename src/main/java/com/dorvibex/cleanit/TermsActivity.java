/*
 * Shows the terms page bundled in the app's assets inside a WebView, under a header whose title
 * uses the shared semi-bold typeface. The close button and the back image button both just finish
 * the activity, returning to the screen that started it; MainActivity uses request code 102 for
 * that.
 */
package com.dorvibex.cleanit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvibex.cleanit.helper.SharedHelperObject;

public class TermsActivity extends Activity {
    protected WebView mWebVeiw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        ((TextView) findViewById(R.id.mTitleLabel)).setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        mWebVeiw = (WebView) findViewById(R.id.mWebView);
        mWebVeiw.loadUrl("file:///android_asset/TermsConditions.html");

        ((Button) findViewById(R.id.mCloseButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TermsActivity.this.finish();
            }
        });

        ((ImageButton) findViewById(R.id.mBackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TermsActivity.this.finish();
            }
        });
    }
}
