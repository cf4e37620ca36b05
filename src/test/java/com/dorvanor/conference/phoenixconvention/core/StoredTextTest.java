/*
 * Checks text that ConstantsHelper stores and that ErrorHandlerUtil shows. The credentials test
 * reads the raw shared-preferences map to show the email and access code are not kept in readable
 * form, while the getters still return them until clearCredentials runs. The dialog tests pass
 * exceptions, raw error bodies or Retrofit responses to ErrorHandlerUtil. They then read the title
 * or message view of the latest dialog through shown.
 */
package com.dorvanor.conference.phoenixconvention.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.ErrorHandlerUtil;
import com.dorvanor.conference.phoenixconvention.support.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** Text the app keeps or shows: stored sign-in credentials and the error dialogs' messages. */
@RunWith(RobolectricTestRunner.class)
public class StoredTextTest {
    /**
     * Media type for every error body built below.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    @Before
    public void setUp() {
        AppRun.reset();
    }

    @Test
    public void credentialsAreStoredEncryptedAndComeBackUntilCleared() {
        Context app = RuntimeEnvironment.getApplication();
        assertNull(ConstantsHelper.getPrefsUserEmail(app));
        ConstantsHelper.setPrefsUserEmail(app, AppRun.ANA);
        ConstantsHelper.setPrefsUserAccessCode(app, AppRun.ANA_CODE);

        // The whole preferences map is turned into one string, so a readable copy in any key or
        // value would be caught.
        String stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getAll().toString();
        // Checks that neither part of the email nor the access code appears in the stored text.
        assertFalse(stored, stored.contains("ana.reyes") || stored.contains(AppRun.ANA_CODE));
        assertEquals(AppRun.ANA, ConstantsHelper.getPrefsUserEmail(app));
        assertEquals(AppRun.ANA_CODE, ConstantsHelper.getPrefsUserAccessCode(app));

        // clearCredentials takes no context, yet the getters using the application context
        // afterwards return null.
        ConstantsHelper.clearCredentials();
        assertNull(ConstantsHelper.getPrefsUserEmail(app));
        assertNull(ConstantsHelper.getPrefsUserAccessCode(app));
    }

    @Test
    public void throwableDialogsNameAnUnknownHostOrShowTheMessage() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ErrorHandlerUtil.showThrowableDialogError(new UnknownHostException("api.phoenixconvention.test"), activity);
        // For an unknown host the dialog shows a fixed sentence, with its leading space, instead
        // of the exception's host name.
        assertEquals(" Unable to resolve host; No address associated with hostname.", shown(android.R.id.message));
        ErrorHandlerUtil.showThrowableDialogError(new SocketTimeoutException("timeout"), activity);
        // Any other throwable shows its own message text.
        assertEquals("timeout", shown(android.R.id.message));
    }

    @Test
    public void responseDialogsListTheBodysMessages() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ErrorHandlerUtil.showRetrofitResponseErrorDialog(ResponseBody.create(JSON,
                "{\"error\":\"Bad token\",\"email\":[\"is taken\",3]}"), activity, 422);
        assertEquals("Network Error Code 422: Unprocessable Entity", shown(androidx.appcompat.R.id.alertTitle));
        assertEquals("error : Bad token\nis taken\n", shown(android.R.id.message));

        // A body that is not JSON is shown exactly as sent.
        ErrorHandlerUtil.showRetrofitResponseErrorDialog(ResponseBody.create(JSON, "Service down"), activity, 503);
        assertEquals("Service down", shown(android.R.id.message));

        // In the Response overload, the nested "errors" object is unwrapped and listed the same
        // way as a top-level object.
        ErrorHandlerUtil.showRetrofitResponseErrorDialog(Response.<ResponseBody>error(400, ResponseBody.create(JSON,
                "{\"errors\":{\"code\":\"E1\",\"email\":[\"required\"]}}")), activity);
        assertEquals("code : E1\nrequired\n", shown(android.R.id.message));

        // an array of error objects lists the errors of each
        ErrorHandlerUtil.showRetrofitResponseErrorDialog(ResponseBody.create(JSON,
                "[{\"error\":\"Bad token\"},{\"email\":[\"is taken\"]}]"), activity, 422);
        assertEquals("error : Bad token\nis taken\n", shown(android.R.id.message));
        ErrorHandlerUtil.showRetrofitResponseErrorDialog(Response.<ResponseBody>error(400, ResponseBody.create(JSON,
                "[{\"code\":\"E1\"},{\"errors\":{\"email\":[\"required\"]}}]")), activity);
        assertEquals("code : E1\nrequired\n", shown(android.R.id.message));
    }

    /**
     * Settles first so the dialog is on screen, then reads the view from the most recently shown
     * dialog.
     */
    private static String shown(int viewId) {
        AppRun.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }
}
