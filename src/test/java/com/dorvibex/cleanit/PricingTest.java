/*
 * Tests of the Pricing screen reached from HomeActivity's menu. Services load from the server into
 * mPriceListView, the gender RadioGroup switches between two lists, and tapping a row's image
 * opens ImagePreviewActivity with that same Bitmap. The rows helper turns the laid-out rows into
 * "title price" lines so that a whole list is compared as one string. The second test adds a
 * Services object with no type and no image, and deletes it in finally so that later tests see
 * only the sample data.
 */
package com.dorvibex.cleanit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvibex.cleanit.views.HomeActivity;
import com.dorvibex.cleanit.views.ImagePreviewActivity;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The menu's Pricing lists the server's services by Men/Women; tapping an image previews it. */
public class PricingTest extends AppTestBase {

    @Test
    public void pricingListsServicesAndPreviewsImage() throws Exception {
        signUpCustomer(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.mMenuPricing).performClick();
        // The list view exists only once the Pricing fragment is shown, and it has children only
        // after the server query returns, so both are checked.
        waitFor(() -> home.findViewById(R.id.mPriceListView) != null
                && ((ListView) home.findViewById(R.id.mPriceListView)).getChildCount() > 0);
        ListView list = (ListView) home.findViewById(R.id.mPriceListView);
        assertEquals("Shirt $2.50\nPants $4.00\nSuit 2pc $12.00\n", rows(list));

        ((RadioGroup) home.findViewById(R.id.mGenderRG)).getChildAt(1).performClick();
        // The second group is loaded asynchronously; its first row marks the switch.
        waitFor(() -> rows(list).startsWith("Blouse"));
        assertEquals("Blouse $3.50\nDress $9.00\nSkirt $5.00\n", rows(list));

        // Child 1 is the Dress row of the second list.
        ImageView image = (ImageView) list.getChildAt(1).findViewById(R.id.icon);
        // The image is fetched asynchronously; until then the view does not hold a BitmapDrawable.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Dress's image on the server is a 16x16 square of this colour.
        assertEquals(Color.rgb(180, 40, 90), shown.getPixel(8, 8));
        image.performClick();
        Intent preview = shadowOf(home).getNextStartedActivity();
        ImagePreviewActivity screen = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        ImageView previewImage = (ImageView) screen.findViewById(R.id.mPreviewImageView);
        // assertSame requires the preview to show the very Bitmap object already decoded for the
        // row.
        assertSame(shown, ((BitmapDrawable) previewImage.getDrawable()).getBitmap());
    }

    @Test
    public void serviceWithoutTypeOrImageIsListedUnderWomen() throws Exception {
        signUpCustomer(false);
        // Saved with a cleaner code, number, name and price only, without the type or image
        // fields.
        ParseObject rug = new ParseObject("Services");
        rug.put("cleanerCode", 12115);
        rug.put("serviceNumber", 99);
        rug.put("serviceName", "Rug");
        rug.put("servicePrice", 20);
        rug.save();
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.mMenuPricing).performClick();
            waitFor(() -> home.findViewById(R.id.mPriceListView) != null
                    && ((ListView) home.findViewById(R.id.mPriceListView)).getChildCount() > 0);
            ListView list = (ListView) home.findViewById(R.id.mPriceListView);
            ((RadioGroup) home.findViewById(R.id.mGenderRG)).getChildAt(1).performClick();
            waitFor(() -> rows(list).startsWith("Blouse"));
            // With no type, Rug is appended after the sample items of the second group.
            assertEquals("Blouse $3.50\nDress $9.00\nSkirt $5.00\nRug $20.00\n", rows(list));
        } finally {
            // Removed even when an assertion fails, so the shared Services data stays as the other
            // tests expect.
            rug.delete();
        }
    }

    /**
     * Reads only the children currently laid out, each as title, a space, price and a newline,
     * e.g. "Shirt $2.50\n".
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(((TextView) row.findViewById(R.id.title)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.price)).getText()).append('\n');
        }
        return out.toString();
    }
}
