/*
 * Builds the login screen and the sign-up screen, and clicks each clickable span in their terms
 * text. It checks that the started intent names the matching page and that the page loads the
 * right asset into its WebView. It also checks that the asset file exists and that the page title
 * equals the link's label.
 */
package com.dorvibex.cleanit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvibex.cleanit.views.CreateAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Terms of Use and Privacy Policy links of the login and sign-up screens open their pages. */
public class LegalLinksTest extends AppTestBase {

    @Test
    public void linksOpenTermsAndPrivacyPages() throws Exception {
        checkLinks(Robolectric.buildActivity(MainActivity.class).setup().get());
        checkLinks(Robolectric.buildActivity(CreateAccountActivity.class).setup().get());
    }

    private static void checkLinks(Activity screen) throws Exception {
        TextView terms = (TextView) screen.findViewById(R.id.mTermsText);
        Spanned text = (Spanned) terms.getText();
        // Exactly two spans are expected, one per page; any extra or missing link fails here,
        // before any click.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            String label = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            link.onClick(terms);
            // getNextStartedActivity removes the intent it returns, so each loop pass reads the
            // intent of its own click only.
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Any label other than exactly "Privacy Policy" is taken as the terms link.
            boolean privacy = label.equals("Privacy Policy");
            Class<? extends Activity> pageClass = privacy ? PrivacyActivity.class : TermsActivity.class;
            assertEquals(label, pageClass.getName(), next.getComponent().getClassName());
            Activity page = Robolectric.buildActivity(pageClass, next).setup().get();
            String file = privacy ? "PrivacyPolicy.html" : "TermsConditions.html";
            assertEquals("file:///android_asset/" + file,
                    shadowOf((WebView) page.findViewById(R.id.mWebView)).getLastLoadedUrl());
            // The URL check only compares strings, so opening the asset proves the file really
            // ships; a missing file throws IOException.
            page.getAssets().open(file).close();
            // Each page's title is its link's label.
            assertEquals(label, ((TextView) page.findViewById(R.id.mTitleLabel)).getText().toString());
        }
    }
}
