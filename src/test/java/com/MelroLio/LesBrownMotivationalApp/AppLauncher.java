/*
 * Builds each activity that answers this app's launcher intent under Robolectric with native
 * graphics, and saves a picture of its window. The two audio services are created first and their
 * binders registered, so screens that bind them while starting get a connection. Each activity
 * then runs through its setup lifecycle. Its decor view is measured and laid out at 480 by 800
 * pixels, drawn into a bitmap and written as a PNG named after the activity's simple class name.
 */
package com.MelroLio.LesBrownMotivationalApp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): opens each launcher activity the way the device's launcher does and
 * writes a PNG of its window under target/. It asserts nothing and is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The query is limited to this package, so only the app's own launcher activities are
        // opened, in the order the package manager returns them.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Robolectric connects no bound service by itself: as the system would, the podcast screens get
        // the binders of the services they bind with their START intents.
        for (Class<? extends Service> type : Arrays.asList(AudioService.class, AudioCacheService.class)) {
            Intent bind = new Intent(type == AudioService.class ? AudioService.ACTION_START
                    : "com.MelroLio.LesBrownMotivationalApp.AudioCache.action.START", null, app, type);
            // The service is only created, never started or destroyed; just the binder from its
            // onBind is used.
            Service service = Robolectric.buildService(type, bind).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
        }
        for (ResolveInfo info : launchers) {
            // Copies the MAIN action, LAUNCHER category and package from the query intent and pins
            // the resolved class, so the activity receives the intent a launcher would send.
            Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // setup() takes the activity through create, start, resume and visible; asSubclass
            // throws ClassCastException for a declared name that is not an Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // Exact specs force the 480 by 800 size whatever the layout asks for, and layout has
            // to follow measure before draw, or the views would be drawn at zero size.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            decor.draw(new Canvas(bitmap));
            // For a name such as a.b.MainActivity this gives target/MainActivity.png; the target
            // directory must already exist, and two activities with the same simple name would
            // write the same file.
            File png = new File("target", info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("started " + info.activityInfo.name + " -> " + png);
        }
    }
}
