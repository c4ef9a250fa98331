/*
 * Puts a local HTML page from the app's assets into a WebView and gives the title the shared
 * semi-bold font. The close button and the back button both end the screen without setting a
 * result.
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

/**
 * Shows the bundled privacy page in the terms screen's layout under its own title.
 */
public class PrivacyActivity extends Activity {
    protected WebView mWebVeiw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The terms layout supplies every id looked up below, so changing its ids breaks this
        // screen as well.
        setContentView(R.layout.activity_terms);

        TextView titleLabel = (TextView) findViewById(R.id.mTitleLabel);
        // Before SharedHelperObject.init has run, this typeface is null and the label keeps its
        // default font.
        titleLabel.setTypeface(SharedHelperObject.getInstance().getWalkWaySemiBold());
        titleLabel.setText("Privacy Policy");
        mWebVeiw = (WebView) findViewById(R.id.mWebView);
        // The page is loaded from the app's bundled assets, so it needs no network.
        mWebVeiw.loadUrl("file:///android_asset/PrivacyPolicy.html");

        ((Button) findViewById(R.id.mCloseButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.this.finish();
            }
        });

        ((ImageButton) findViewById(R.id.mBackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.this.finish();
            }
        });
    }
}
