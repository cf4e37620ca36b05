package com.dorvanor.conference.phoenixconvention.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.support.AppRun;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the news feed, profile and networking tests do on screen: taps, rows, texts, results. */
public final class Screen {
    private Screen() {
    }

    /** The row at a position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppRun.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens an activity the app started, after checking it is the expected one. */
    public static Activity open(Intent started, Class<? extends Activity> expected) {
        assertEquals(expected.getName(), started.getComponent().getClassName());
        Activity activity = AppRun.open(started);
        AppRun.settle();
        return activity;
    }

    /** Hands a finished activity's result back to the activity that started it. */
    public static void giveBack(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppRun.settle();
    }

    /** Lets loads that run on worker threads (images) finish. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppRun.settle();
            Thread.sleep(20);
        }
    }
}
