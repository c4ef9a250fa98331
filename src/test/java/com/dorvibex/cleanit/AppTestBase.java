package com.dorvibex.cleanit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** Shared helpers of the tests: idling the main looper until something appears, and a fresh Parse per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Idles the main looper (Parse callbacks arrive there) until the condition holds, for up to 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for a new alert dialog and returns its message. */
    public static String waitForDialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A unique email for a new account. */
    public static String uniqueEmail() {
        return "user" + System.nanoTime() + "@cleanit.test";
    }

    /** Signs up and logs in a new Customer; with a home, its home is 100 Congress Ave, Austin (a sample place). */
    public static ParseUser signUpCustomer(boolean withHome) throws ParseException {
        ParseUser user = new ParseUser();
        String email = uniqueEmail();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret1");
        user.put("name", "Test Customer");
        user.put("phone", "5125550100");
        user.put("type", "Customer");
        if (withHome) {
            user.put("address", "100 Congress Ave");
            user.put("city", "Austin");
            user.put("state", "TX");
            user.put("zip", "78701");
            user.put("location", new ParseGeoPoint(30.2650, -97.7440));
        }
        user.signUp();
        return user;
    }

    /** Every text on screen, one line each: the texts of text views, or their hints where empty. */
    public static String screenTexts(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views in a view and below it, one line each: class name, then text or hint. */
    public static String shownTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Robolectric makes a new Application per test; Parse keeps the first one unless it is destroyed. */
    @After
    public void resetParse() throws Exception {
        ParseUser.logOut();
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        // Parse.initialize makes the queue in the background under MUTEX: hold it, or a queue
        // made in between reaches destroy.
        Field mutex = Parse.class.getDeclaredField("MUTEX");
        mutex.setAccessible(true);
        synchronized (mutex.get(null)) {
            queue.set(null, null);
            destroy.invoke(null);
        }
        ShadowAlertDialog.reset();
    }
}
