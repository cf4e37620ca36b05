package com.dorvanor.conference.phoenixconvention.support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import org.robolectric.RuntimeEnvironment;

import com.dorvanor.conference.phoenixconvention.activities.SplashActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.models.FeaturesObject;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app from its launcher on the sample data, as a phone's user would. */
public final class AppRun {
    public static final String ANA = "ana.reyes@phoenixconvention.test";
    public static final String ANA_CODE = "PHX-4821";
    public static final String BEN = "ben.cruz@phoenixconvention.test";
    public static final String BEN_CODE = "PHX-7356";
    public static final String EVENT = "phoenix-con-2026";

    private AppRun() {
    }

    /** Fresh sample data, nobody signed in, and the permissions the flows ask for granted. */
    public static void reset() {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /** Lets posted work, database callbacks and delays of up to a few seconds run. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Glide decodes images on its own threads: waits up to 10 s for what they show. */
    public static boolean eventually(BooleanSupplier shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!shown.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            settle();
        }
        return true;
    }

    /** Starts the launcher and follows the activities the app starts until one of the given class shows. */
    public static <T extends Activity> T start(Class<T> until) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return follow(until);
    }

    /** Signed in earlier on this phone (a stored session), with the welcome page already done. */
    public static <T extends Activity> T startSignedIn(String email, String code, Class<T> until) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, code);
        ConstantsHelper.setPrefsSkipWelcomePage(RuntimeEnvironment.getApplication(), true);
        settle();
        return start(until);
    }

    /** Builds each activity the app starts, in order, until one of class {@code until} is resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> until) {
        Application app = RuntimeEnvironment.getApplication();
        for (int step = 0; step < 12; step++) {
            settle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            Activity activity = open(next);
            if (until.isInstance(activity)) {
                settle();
                return (T) activity;
            }
        }
        throw new AssertionError("the app never opened " + until.getSimpleName());
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The database node at that path, as the server holds it now. */
    public static DataSnapshot snapshot(String path) {
        final DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        settle();
        return out[0];
    }

    /** The value at that path (null when there is none). */
    public static Object read(String path) {
        return snapshot(path).getValue();
    }

    /** Taps the drawer item of an event feature key, as a user would, and returns the screen it opens. */
    public static Fragment openFeature(DashboardActivity dashboard, String key) {
        List<FeaturesObject> features = ReflectionHelpers.getField(dashboard, "featuresObjectList");
        Menu menu = ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (key.equals(features.get(menu.getItem(i).getOrder()).getFeatureKey())) {
                dashboard.onNavigationItemSelected(menu.getItem(i));
                return shown(dashboard);
            }
        }
        throw new AssertionError("no drawer item " + key);
    }

    /** The screen in the activity's fragment container, once posted work has run. */
    public static Fragment shown(FragmentActivity activity) {
        settle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
