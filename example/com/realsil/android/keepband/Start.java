/*
 * Plays a launch from the home screen under Robolectric: HostServer is started and BandStandIn
 * installed on the Application before any activity exists, the launcher activity is chosen from
 * the package manager and brought up, and the main looper is idled so posted UI work settles. The
 * decor view is then drawn to a PNG named after the activity class, its visible texts are printed,
 * and BandStandIn and HostServer are removed in reverse order.
 */
package com.realsil.android.keepband;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.host.HostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric plays the phone. It makes the manifest's Application, builds the app's
 * LAUNCHER activity as Android would, with a band in range and the servers on 127.0.0.1, saves a
 * picture of the screen under target/screens/ and prints the texts that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HostServer.start();
        Application app = RuntimeEnvironment.getApplication();
        BandStandIn.install(app);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = null;
        // The manifest has three: the app's own, under the app's label, and the OTA tool's and the wallet's, each with its own.
        for (ResolveInfo each : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Keeps the entry with neither a label resource nor a literal label, the one listed
            // under the application's label; if several qualified, the last one wins.
            if (each.activityInfo.labelRes == 0 && each.activityInfo.nonLocalizedLabel == null) info = each;
        }
        launcher.setClassName(app, info.activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        // Advances the main looper clock by 500 ms, running tasks posted with delays up to then so
        // their changes are in the picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", screen saved to " + png);
        printTexts(root);
        BandStandIn.uninstall();
        HostServer.stop();
    }

    /**
     * Depth-first, parent before children; a view that is not VISIBLE is skipped with its whole
     * subtree, and empty texts print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
