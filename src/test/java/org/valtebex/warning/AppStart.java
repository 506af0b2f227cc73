/*
 * Starts the local server and then the app the way a launcher would. It finds the activity that
 * answers a MAIN/LAUNCHER intent for the app's package and builds it through its lifecycle. Once
 * the server's answers have had time to arrive, the screen is laid out at a fixed size, its
 * visible texts are printed and a PNG is saved. The same is done for the first screen that one
 * starts, if there is one.
 */
package org.valtebex.warning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the server stand-in, then the app the way Android starts it, with
 * Robolectric as the host: the Application of the manifest, then the Activity of its MAIN/LAUNCHER
 * filter. Prints the texts of the first screen and of the screen it opens, and saves screenshots
 * under target/. Not part of the test suite: run it with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server's base URL, which the app reads from the org.valtebex.server property.
        String base = backend.Main.start();
        System.setProperty("org.valtebex.server", base);
        System.out.println("Server stand-in: " + base);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Only the first match is used; an empty match list makes get(0) throw.
        Class<? extends Activity> first = Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class);
        // setup() takes the activity from create through resume and makes it visible. Passing the
        // intent gives the activity the same intent a launch would.
        Activity activity = Robolectric.buildActivity(first, main).setup().get();
        settle();
        show(activity, "start");

        // Only the first activity the start screen launched is followed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An intent without a component names no class to build, so it is skipped.
        if (next != null && next.getComponent() != null) {
            Activity opened = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            settle();
            show(opened, "start-next");
        }
    }

    /** Lets the answers of the server stand-in reach the main thread. */
    private static void settle() throws InterruptedException {
        // About 2 s in all: 40 rounds of running queued main-thread work, each followed by 50 ms
        // so that background answers can post more.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getName() + " shows:");
        View root = activity.getWindow().getDecorView();
        // 1080 by 1920 px is the configured 360 by 640 dp at xxhdpi's factor of 3, so the layout
        // matches the qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Drawing gives real pixels only because the native graphics mode is set on the class.
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and text fields are TextViews too, so their text is printed as well; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so the texts print in the order of the view tree.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
