package com.dorvanor.conference.phoenixconvention.themed;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;

/**
 * Base of the fragments painted in the event's colours. mThemeUtil is ready from onAttach on.
 */
public class ThemedFragment extends Fragment {

    protected ThemeUtil mThemeUtil;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mThemeUtil = ThemeUtil.getInstance(context);
    }
}
