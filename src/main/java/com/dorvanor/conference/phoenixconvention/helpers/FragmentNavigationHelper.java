/*
 * Routes fragment switches and toolbar title changes to the hosting DashboardActivity when the
 * given activity is one. For any other activity, fragment changes are only logged as warnings and
 * title changes are ignored.
 */
package com.dorvanor.conference.phoenixconvention.helpers;

import android.app.Activity;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;

public class FragmentNavigationHelper {
    private static final String TAG = FragmentNavigationHelper.class.getSimpleName();

    /**
     * Passes no bundle tag. Both changeFragment overloads pass true as the third argument.
     */
    public static void changeFragment(Activity activity, Fragment mFragment) {
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).changeFragment(mFragment, null, true);
        } else {
            Log.w(TAG, "Activity instance has no implementation yet: " + activity.getClass().getSimpleName());
        }
    }

    public static void changeFragment(Activity activity, Fragment mFragment, String bundleTag) {
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).changeFragment(mFragment, bundleTag, true);
        } else {
            Log.w(TAG, "Activity instance has no implementation yet: " + activity.getClass().getSimpleName());
        }
    }

    /**
     * Unlike changeFragment, a non-dashboard activity gets no log here.
     */
    public static void setToolbarTitle(
            Activity activity, String mFragmentLabel,
            boolean showBackButton
    ) {
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).setToolbarTitle(mFragmentLabel, showBackButton);
        }
    }
}
