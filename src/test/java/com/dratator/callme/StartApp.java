/*
 * Resolves the app's launcher activities through the package manager, builds and starts each with
 * Robolectric, and lets it run about 30 frames. It then prints the entry's label and visible texts
 * and writes a PNG of its window. printTexts walks the view tree depth first. Native graphics mode
 * makes drawing produce real pixels.
 */
package com.dratator.callme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import device.Device;

/**
 * Starts the app as a launcher would: each launcher entry of the manifest is resolved and launched,
 * its label and the texts on its screen are printed, and a picture of the screen is saved under
 * target/. Run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void launchEachEntry() throws Exception {
        Device.setUp();
        // The call screen's arrow animations repeat 10000 times; frames are stepped by hand.
        ShadowChoreographer.setPaused(true);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = pm.queryIntentActivities(main, 0);
        // Exactly two launcher entries are expected, so a change to the manifest's launcher
        // activities fails here first.
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            // A copy of the launcher intent made explicit, so each activity sees the same action
            // and category as from a launcher.
            Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName,
                    entry.activityInfo.name);
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // Thirty rounds of a 20 ms sleep and one frame give about 600 ms of wall time and 30
            // frames, so delayed work and animations show in the picture.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(20);
                shadowOf(getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            }
            System.out.println("== " + entry.loadLabel(pm) + " (" + entry.activityInfo.name + ")");
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Uses the decor view's laid-out size; a zero width or height makes createBitmap
            // throw.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            String file = "target/" + activity.getClass().getSimpleName() + ".png";
            // The path is relative to the working directory, so target/ must already exist or
            // FileOutputStream throws.
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 is ignored.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + file);
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so nothing below it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text and hint print here and any
        // children are not visited.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("   " + text.getText()
                    + (text.getHint() != null ? " [hint: " + text.getHint() + "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
