/*
 * Finds the launcher class through the package's launch intent instead of naming it, and runs it
 * through the full lifecycle. It then waits for the first card's image, draws the decor view into
 * a bitmap and writes it out. Native graphics mode makes the drawing produce real pixels.
 */
package com.dralavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not part of the test suite: launches the manifest's launcher
 * activity as the system does, saves the screen to target/screen.png and prints the titles shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Unchecked cast: the manifest's launcher is taken to be an Activity, and the toolbar line
        // below also casts it to DashboardActivity.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        ImageView firstImage = list.getChildAt(0).findViewById(R.id.image_view);
        // Polls up to 100 times at 50 ms each, about five seconds, idling the main looper each
        // round so posted image loads can land. It stops early once the first image has a
        // drawable.
        for (int i = 0; i < 100 && firstImage.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs any work posted by the last load before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream creates no directories.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        System.out.println("Toolbar: " + ((DashboardActivity) activity).toolbar.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Card " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        System.out.println("Saved target/screen.png");
    }
}
