package com.dorvanor.conference.phoenixconvention.activities;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.welcome.SignInActivity;

/**
 * The launcher, also opened by push notifications: shows the launch image for a moment, then
 * opens SignInActivity, which resumes a stored session itself.
 */
public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_DURATION_MILLIS = 1000;

    private Handler mHandler;
    private Runnable openSignInTask = new Runnable() {
        @Override
        public void run() {
            startActivity(SignInActivity.newIntent(SplashActivity.this));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mHandler = new Handler();
        mHandler.postDelayed(openSignInTask, SPLASH_DURATION_MILLIS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left before the launch image was done: nothing opens.
        mHandler.removeCallbacks(openSignInTask);
    }
}
