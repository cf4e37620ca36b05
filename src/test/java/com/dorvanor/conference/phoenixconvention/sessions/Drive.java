package com.dorvanor.conference.phoenixconvention.sessions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

/** What the sessions and speakers tests do on screen and read back from the database. */
public final class Drive {
    private Drive() {
    }

    /** Picks the drawer entry of a feature key, as a tap on it would, and returns the screen shown. */
    @SuppressWarnings("unchecked")

    /** The rows of a list, laid out tall enough to show them all. */
    public static List<View> rows(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    public static List<String> texts(View root, int listId, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(root, listId)) texts.add(text(row, textId));
        return texts;
    }

    public static View row(View root, int listId, int textId, String text) {
        for (View row : rows(root, listId)) if (text.equals(text(row, textId))) return row;
        throw new AssertionError("no row " + text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a view and lets the app answer. */
    public static void tap(View view) {
        view.performClick();
        AppRun.settle();
    }

    /** The activity the app started last from {@code from}, created and shown. */
    public static Activity next(Activity from) {
        return AppRun.open(shadowOf(from).getNextStartedActivity());
    }

    /** Hands the result of a finished activity back to the one that started it for a result. */
    public static void returnResult(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        AppRun.settle();
    }

    /** The title shown by the dialog fragment the activity shows. */
    public static String dialogTitle(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                return text(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), R.id.text_title);
            }
        }
        return null;
    }

    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        AppRun.settle();
    }
}
