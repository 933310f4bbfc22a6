/*
 * Runs the dashboard the way a launcher would, under Robolectric, and prints its title and row
 * texts. It then draws the whole window into a bitmap and saves it as a PNG. main runs this class
 * through JUnitCore, prints any failure traces and exits with 0 on success or 1 otherwise. NATIVE
 * graphics mode makes the drawing produce real pixels.
 */
package com.ralnofen.doalengkapharian;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher does: opens Dashboard_000, prints its title and rows and
 * writes a picture of the screen to target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        final Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(getMainLooper()).idle();
        System.out.println(dashboard.getSupportActionBar().getTitle());
        final RecyclerView rows = (RecyclerView) dashboard.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("  " + ((TextView) rows.getChildAt(i).findViewById(R.id.item_title)).getText());
        }
        final View screen = dashboard.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size on Robolectric's default display.
        final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // target/ does not exist there.
        final File file = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getPath());
    }
}
