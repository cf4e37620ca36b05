package com.dorvanor.conference.phoenixconvention.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.welcome.SignInActivity;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppRun.reset();
    }

    @Test
    public void withoutSessionTheSignInShows() {
        SignInActivity signIn = AppRun.start(SignInActivity.class);
        assertNotNull(signIn.findViewById(R.id.button_sign_in));
    }

    @Test
    public void storedSessionGoesOnToTheDashboard() {
        DashboardActivity dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
        Menu menu = ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getMenu();
        assertEquals("Home", menu.getItem(0).getTitle().toString());
    }
}
