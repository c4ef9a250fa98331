/*
 * Checks that a cold start of MainActivity saves the device installation to the server and stays
 * on the login form.
 */
package com.dorvibex.cleanit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app starts, saves its installation on the server and shows the login form. */
public class StartTest extends AppTestBase {

    @Test
    public void startSavesInstallationAndShowsLoginForm() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The installation is saved asynchronously; it has an objectId only once the server has
        // stored it.
        waitFor(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mLoginButton).getVisibility());
        assertTrue(screenTexts(activity).contains("Create New"));
        // Null shows that MainActivity stayed on the login form and started no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
