package com.dorvanor.conference.phoenixconvention.themed;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;

/**
 * Base of the screens painted in the event's colours. mThemeUtil is ready once super.onCreate
 * returns; a subclass sets mToolbar itself (SystemUtils.setupToolbar).
 */
public class ThemedActivity extends AppCompatActivity {

    protected Toolbar mToolbar;
    protected ThemeUtil mThemeUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mThemeUtil = ThemeUtil.getInstance(this);
        super.onCreate(savedInstanceState);
    }
}
