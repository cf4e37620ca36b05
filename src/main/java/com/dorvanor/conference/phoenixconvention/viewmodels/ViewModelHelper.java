/*
 * Builds the ViewModelProvider scoped to the given activity, so callers can pass a factory or null
 * and still share view models across that activity's fragments.
 */
package com.dorvanor.conference.phoenixconvention.viewmodels;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

public class ViewModelHelper {

    /**
     * The activity-scoped provider; a null factory uses the default one.
     */
    public static ViewModelProvider getViewModelProvider(FragmentActivity activity, ViewModelProvider.Factory factory) {
        if (factory != null) return ViewModelProviders.of(activity, factory);
        else return ViewModelProviders.of(activity);
    }
}
