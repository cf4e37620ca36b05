package com.dorvanor.conference.phoenixconvention.helpers;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SystemUtils {

    /**
     * Makes the first Toolbar in the activity's layout its action bar, with the title left to the
     * layout's own title views and the up arrow shown when showHomeAsUp is true. Returns the
     * Toolbar, or null when the layout has none.
     */
    public static Toolbar setupToolbar(AppCompatActivity activity, boolean showHomeAsUp) {
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
            }
        }
        return toolbar;
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) return toolbar;
            }
        }
        return null;
    }
}
