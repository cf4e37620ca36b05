/*
 * Shows the static activity_how_qr layout inside the themed base activity, with no further
 * behavior.
 */
package com.dorvanor.conference.phoenixconvention.activities.profile;

import android.os.Bundle;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;

public class HowQRActivity extends ThemedActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_how_qr);
    }

}
