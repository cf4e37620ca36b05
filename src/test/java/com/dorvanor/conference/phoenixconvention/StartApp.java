/*
 * Drives the app from the splash screen to the screen it finally rests on, then reports that
 * screen. start builds the splash activity and, in a fixed number of rounds, settles the app and
 * opens the next activity the application asked to start, keeping the last one opened as the
 * current screen. printText then walks the current screen's visible view tree and prints its
 * non-empty texts, and the decor view is drawn into a bitmap that is saved as a PNG file.
 */
package com.dorvanor.conference.phoenixconvention;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.conference.phoenixconvention.activities.SplashActivity;
import com.dorvanor.conference.phoenixconvention.support.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README), not a test: launches the app under Robolectric as a phone would, brings
 * forward each activity it starts, then prints the text of the screen it ends on and writes a screenshot
 * to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun.reset();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Twelve rounds bound the walk: a round with no new intent keeps the current screen, and a
        // chain of launches longer than twelve ends on whichever screen the last round opened.
        for (int step = 0; step < 12; step++) {
            AppRun.settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                screen = AppRun.open(next);
            }
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printText(root);
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printText(View view) {
        // A hidden or gone view is skipped together with all its children, so texts under a hidden
        // container are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
