/*
 * main runs the nested Start test through JUnitCore, prints each failure's trace to standard
 * error, and exits with 0 on success or 1 otherwise so a shell can see the result. Start asks the
 * package manager for the launch intent instead of naming a class, so it follows whatever the
 * manifest declares, then draws the fully set-up window into a bitmap.
 */
package com.veldelix.calculator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric as Android would (the manifest's launcher activity) and saves its
 * screen as target/screenshot.png: mvn -q test-compile exec:java
 */
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw produce real pixels; without it the saved picture would not
     * show the screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, resume and visible, so the decor view is laid out and has
            // a width and height for the bitmap.
            View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(launcher.getSimpleName() + " started; its screen is in " + file);
        }
    }
}
