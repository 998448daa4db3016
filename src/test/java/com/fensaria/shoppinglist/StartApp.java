package com.fensaria.shoppinglist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fensaria.shoppinglist.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

/**
 * Starts the app with Robolectric as its Android host (the README's start command): the backend
 * stand-in runs, the launcher activity starts as Android's launcher starts it, and so does each
 * activity that the app asks for; the screen that shows is printed and saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        try {
            // Action and category match what Android's launcher sends.
            Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
            Activity shown = null;
            // Each activity the app starts is built in turn; the last one built is the screen left
            // showing. This loops for as long as the app keeps starting activities.
            while (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, next).setup().get();
                // Runs posted work, so that activities started from it are queued before the
                // check.
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity also takes the intent off the queue, so each one is built
                // once.
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            System.out.println("Screen shown: " + shown.getClass().getSimpleName());

            View screen = shown.getWindow().getDecorView();
            // createBitmap throws when the screen has zero width or height; drawing gives real
            // pixels only under the NATIVE graphics mode set on the class.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/screen.png");
            // The target folder must already exist, or FileOutputStream throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved as " + file.getAbsolutePath());
        } finally {
            // Stopping here frees the port even when the run fails.
            backend.stop();
        }
    }
}
