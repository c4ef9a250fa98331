/*
 * Starts the app the way a phone does and records its first screen. A GPS last known location is
 * placed in Robolectric's LocationManager before launch, so the launcher activity finds it during
 * setup. The manifest's launch intent is resolved to an activity class, started with setup, and
 * the main looper is drained. The decor view is then measured and drawn into a bitmap the size of
 * the display, written as a PNG, and printed with the texts from screenTexts.
 */
package com.dorvibex.cleanit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone does (run by README's start command, not by `mvn test`): the device's
 * last known location is a sample place, the manifest's launcher activity starts under the real
 * CleanitApplication; the first screen's texts are printed and its screenshot written to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the location already exists when the first screen
        // starts and asks for it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2650);
        here.setLongitude(-97.7440);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Resolved from the manifest rather than named, so the screen that starts is whichever
        // activity the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(first, launch).setup().get();
        // Fifty rounds of idling with 10 ms pauses give about half a second for posted and
        // background work to land on the main thread before drawing.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        View root = activity.getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs fix the root to the full display size from the w360dp-h640dp qualifier, so
        // layout does not depend on any earlier pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so a missing target folder makes this
        // throw FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + first.getSimpleName() + " ==\n" + screenTexts(activity)
                + "screenshot: target/screenshot.png");
    }
}
