package com.dorvanor.conference.phoenixconvention.themed.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.models.FeaturesObject;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

/**
 * The current event's colours, kept in the app's preferences, and the helpers that paint views
 * with them. Until an event sets its colours, the primary colour is the app's colorPrimary.
 */
public class ThemeUtil {

    private static final String PREFS_EVENT_PRIMARY_COLOR = "prefs_event_primary_color";
    private static final String PREFS_EVENT_ACCENT_COLOR = "prefs_event_accent_color";

    private static ThemeUtil sInstance;

    private final Context mContext;

    private ThemeUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ThemeUtil getInstance(Context context) {
        if (sInstance == null) sInstance = new ThemeUtil(context);
        return sInstance;
    }

    /**
     * Stores a colour string such as "#4A148C" or "#FF4A148C".
     */
    public static void setPrefsEventPrimaryColor(Context context, String color) {
        ConstantsHelper.getPreference(context).edit().putInt(PREFS_EVENT_PRIMARY_COLOR, Color.parseColor(color)).apply();
    }

    public static void setPrefsEventAccentColor(Context context, String color) {
        ConstantsHelper.getPreference(context).edit().putInt(PREFS_EVENT_ACCENT_COLOR, Color.parseColor(color)).apply();
    }

    public int getPrefsEventPrimaryColor() {
        return ConstantsHelper.getPreference(mContext).getInt(PREFS_EVENT_PRIMARY_COLOR,
                ContextCompat.getColor(mContext, R.color.colorPrimary));
    }

    public static void tintDrawableColor(Drawable drawable, int color) {
        DrawableCompat.setTint(drawable.mutate(), color);
    }

    public static void changeTextViewColor(ThemeUtil themeUtil, TextView textView) {
        textView.setTextColor(themeUtil.getPrefsEventPrimaryColor());
    }

    /**
     * Replaces the drawer menu with one checkable item per feature, in list order: the item at
     * index i has id and order i, so MenuItem.getOrder() is the feature's index in the list. An
     * icon whose name matches a drawable is shown. Icons and the checked item's text take the
     * primary colour.
     */
    public static void updateDrawerUI(ThemeUtil themeUtil, Context context, NavigationView navigationView,
                                      List<FeaturesObject> features) {
        Menu menu = navigationView.getMenu();
        menu.clear();
        for (int i = 0; i < features.size(); i++) {
            FeaturesObject feature = features.get(i);
            MenuItem item = menu.add(Menu.NONE, i, i, feature.getFeatureTitle());
            item.setCheckable(true);
            String iconName = feature.getFeatureIconName();
            int iconId = iconName == null ? 0
                    : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            if (iconId != 0) item.setIcon(iconId);
        }
        int primaryColor = themeUtil.getPrefsEventPrimaryColor();
        navigationView.setItemIconTintList(ColorStateList.valueOf(primaryColor));
        navigationView.setItemTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{primaryColor, ContextCompat.getColor(context, R.color.colorText)}));
    }
}
