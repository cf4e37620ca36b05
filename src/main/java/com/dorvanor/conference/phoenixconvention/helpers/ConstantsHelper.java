/*
 * Stores app state in one private SharedPreferences file named after the package, and locates
 * files in the app-specific external Downloads folder. Every getter and setter goes through
 * getPreference or opens that same file directly, so all keys share one namespace:
 * clearCredentials wipes every key, while clearEventFeatures, removeEventId and
 * removeActivityAreaUri drop only chosen ones. Values are kept as booleans, ints, plain strings,
 * comma-joined lists, EncryptionHelper output, or Gson JSON for Event and User. Most setters use
 * apply, which updates memory at once and writes to disk in the background; those using commit
 * write before returning.
 */
package com.dorvanor.conference.phoenixconvention.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.models.User;

import java.io.File;
import java.util.ArrayList;

public class ConstantsHelper {

    private static final String TAG = ConstantsHelper.class.getSimpleName();

    /**
     * The 26 lowercase letters in order, so alphabet[0] is 'a' and alphabet[25] is 'z'; the
     * reference is final but the array's elements can still be reassigned.
     */
    public static final char[] alphabet = "abcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * Key strings for stored user data. The email and access-code entries hold EncryptionHelper
     * output and the event and user entries hold Gson JSON, so renaming a key leaves data saved
     * under the old name unreachable.
     */
    public static final String PREFS_USER_EMAIL = "digicon_constant_one";
    public static final String PREFS_USER_ACCESS = "digicon_constant_two";
    public static final String PREFS_SELECTED_FILTERS = "digicon_constant_three";
    public static final String PREFS_INSTAGRAM_ACCESS_TOKEN = "digicon_constant_four";
    public static final String PREFS_SKIP_WELCOME_PAGE = "digicon_constant_five";
    public static final String PREFS_USER_POINTS_NOTIFICATION = "digicon_constant_six";
    public static final String PREFS_EVENT = "digicon_constant_seven";
    public static final String PREFS_USER = "digicon_constant_eight";

    /**
     * Feature flag keys. Each getter below defaults to false when its key is absent, so a feature
     * reads as off until a setter stores true.
     */
    public static final String PREFS_AR_SUPPORTED = "ar-supported";
    public static final String PREFS_NETWORKING_ENABLED = "networking-enabled";
    public static final String PREFS_TRADE_X_ENABLED = "trade-x-enabled";
    public static final String PREFS_TICKET_ENABLED = "ticket-enabled";
    public static final String PREFS_MY_AGENDA_ENABLED = "my-agenda-enabled";
    public static final String PREFS_LEADERBOARD_ENABLED = "leaderboard-enabled";
    public static final String PREFS_FAQS_ENABLED = "faqs-enabled";
    public static final String PREFS_SPONSORS_ENABLED = "sponsors-enabled";
    public static final String PREFS_EXHIBITORS_ENABLED = "exhibitors-enabled";
    public static final String PREFS_DOCUMENT_ENABLED = "documents-enabled";
    public static final String PREFS_FEEDBACKFORM_ENABLED = "feedbackform-enabled";
    public static final String PREFS_NEWSFEED_ENABLED = "newsfeed-enabled";
    public static final String PREFS_SCHEDULE_ENABLED = "schedule-enabled";
    public static final String PREFS_SOCIAL_FEED_ENABLED = "socialfeed-enabled";
    public static final String PREFS_SPEAKERS_ENABLED = "speakers-enabled";
    public static final String PREFS_CAMERA_ENABLED = "camera-enabled";
    public static final String PREFS_POLL_ENABLED = "poll-enabled";
    public static final String PREFS_NOMINEES_ENABLED = "nominees-enabled";
    /**
     * Progress flags. They survive clearEventFeatures but are erased by clearCredentials.
     */
    public static final String PREFS_SCANNED_ALL_EXHIBITORS = "prefs_scanned_all_exhibitors";
    public static final String PREFS_HAS_SHOWN_RAFFLE_DIALOG = "prefs_has_shown_raffle_dialog";
    public static final String PREFS_ANSWERED_FEEDBACK_FORM = "prefs_answered_feedback_form";

    public static final String IS_FILTER_RECOMMENDED_ON = "isRecommended";

    /**
     * Holds a Uri as text; an empty string means none.
     */
    public static final String PREFS_ACTIVITY_AREA_URI = "activity_area";
    public static final String PREFS_EVENT_ID = "prefs_event_id";

    /**
     * The context argument is not used: the file is always opened through the application
     * instance, so any caller's context, or even a short-lived one, yields the same shared file.
     */
    public static SharedPreferences getPreference(Context context) {

        return ConferenceApplication.getInstance().getSharedPreferences(
                ConferenceApplication.getInstance().getPackageName(),
                Context.MODE_PRIVATE);
    }

    /**
     * This flag is stored separately from the scanned and total exhibitor counts; nothing here
     * derives one from the other.
     */
    public static void setPrefsScannedAllExhibitors(Context context, boolean has_scanned_all) {
        getPreference(context).edit().putBoolean(PREFS_SCANNED_ALL_EXHIBITORS, has_scanned_all).apply();
    }

    public static boolean getHasScannedAllExhibitors(Context context) {
        return getPreference(context).getBoolean(PREFS_SCANNED_ALL_EXHIBITORS, false);
    }

    public static void setPrefsAnsweredFeedbackForm(Context context, boolean answered_form) {
        getPreference(context).edit().putBoolean(PREFS_ANSWERED_FEEDBACK_FORM, answered_form).apply();
    }

    public static boolean getHasAnsweredFeedbackForm(Context context) {
        return getPreference(context).getBoolean(PREFS_ANSWERED_FEEDBACK_FORM, false);
    }

    /**
     * putBoolean takes a primitive, so a null Boolean here is unboxed and throws
     * NullPointerException; the same holds for every Boolean setter below.
     */
    public static void setPrefsSkipWelcomePage(Context context, Boolean skip) {
        getPreference(context).edit().putBoolean(PREFS_SKIP_WELCOME_PAGE, skip).apply();
    }

    /**
     * The Boolean comes from autoboxing the primitive result, so it is never null; it is false
     * when the key was never set.
     */
    public static Boolean getSkipWelcomePage(Context context) {
        return getPreference(context).getBoolean(PREFS_SKIP_WELCOME_PAGE, false);
    }

    public static void setPrefsPointsNotification(Context context, Boolean this_onoff) {
        getPreference(context).edit().putBoolean(PREFS_USER_POINTS_NOTIFICATION, this_onoff).apply();
    }

    /**
     * Unlike the other flags, this one defaults to true, so the notification counts as on until it
     * is explicitly turned off.
     */
    public static Boolean isPrefsPointsNotificationOn(Context context) {
        return getPreference(context).getBoolean(PREFS_USER_POINTS_NOTIFICATION, true);
    }

    /**
     * A null Uri is saved as an empty string, which the getter turns back into null, so null
     * round-trips.
     */
    public static void setPrefsActivityAreaUri(Context context, Uri uri) {
        String this_uri = uri != null ? uri.toString() : "";
        getPreference(context).edit().putString(PREFS_ACTIVITY_AREA_URI, this_uri).apply();
    }

    /**
     * Returns null both when nothing was stored and when an empty string was stored; otherwise the
     * text is parsed back into a Uri.
     */
    public static Uri getPrefsActivityAreaUri(Context context) {
        String return_string = getPreference(context).getString(PREFS_ACTIVITY_AREA_URI, "");
        if (!return_string.isEmpty()) {
            return Uri.parse(return_string);
        }
        return null;
    }

    /**
     * Removes the key outright with a synchronous commit; afterwards getPrefsActivityAreaUri falls
     * back to "" and returns null.
     */
    public static void removeActivityAreaUri() {
        SharedPreferences sf = ConferenceApplication.getInstance().getSharedPreferences(
                ConferenceApplication.getInstance().getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.remove(PREFS_ACTIVITY_AREA_URI);
        editor.commit();
    }

    /**
     * Only the encrypted form reaches the preferences file; getPrefsUserEmail reverses it.
     */
    public static void setPrefsUserEmail(Context context, String email) {
        getPreference(context).edit().putString(PREFS_USER_EMAIL, EncryptionHelper.encryptToken(email)).apply();
    }

    /**
     * Decrypts only when a value exists; a missing key returns null without calling
     * EncryptionHelper.
     */
    public static String getPrefsUserEmail(Context context) {
        String return_email = getPreference(context).getString(PREFS_USER_EMAIL, null);
        if (return_email != null) {
            return EncryptionHelper.decryptToken(return_email);
        }
        return null;
    }

    /**
     * Stored encrypted like the email and read back through getPrefsUserAccessCode.
     */
    public static void setPrefsUserAccessCode(Context context, String authCode) {
        getPreference(context).edit().putString(PREFS_USER_ACCESS, EncryptionHelper.encryptToken(authCode)).apply();
    }

    public static String getPrefsUserAccessCode(Context context) {
        String return_code = getPreference(context).getString(PREFS_USER_ACCESS, null);
        if (return_code != null) {
            return EncryptionHelper.decryptToken(return_code);
        }
        return null;
    }

    /**
     * Unlike the email and access code, this token is stored as given without EncryptionHelper,
     * and it is written with a synchronous commit.
     */
    public static void setPrefsUserInstagramAccessToken(Context context, String code) {
        getPreference(context).edit().putString(PREFS_INSTAGRAM_ACCESS_TOKEN, code).commit();
    }

    /**
     * When the key is absent, the fixed default string comes back instead of null, so callers get
     * a non-null value either way.
     */
    public static String getPrefsUserInstagramAccessToken(Context context) {
        return getPreference(context).getString(PREFS_INSTAGRAM_ACCESS_TOKEN, "invalidaccesstoken");
    }

    /**
     * Expects tracks as one comma-separated string; tracks must be non-null because it is
     * dereferenced for the log line before saving.
     */
    public static void setPrefsUserSelectedFilters(Context context, String tracks) {
        Log.d(TAG, "Tracks selected: " + tracks.toString());
        getPreference(context).edit().putString(PREFS_SELECTED_FILTERS, tracks).commit();
    }

    /**
     * Rebuilds the list by splitting on commas and dropping blank pieces. Kept pieces are not
     * trimmed: "Design, Tech," gives ["Design", " Tech"], since split drops the trailing empty
     * piece and " Tech" keeps its space. A missing key gives an empty list, never null.
     */
    public static ArrayList<String> getPrefsUserSelectedFilters(Context context) {
        String tracks = getPreference(context).getString(PREFS_SELECTED_FILTERS, null);
        ArrayList<String> selectedTracks = new ArrayList<String>();

        if (tracks != null) {
            Log.d(TAG, "Filter has value: " + tracks.toString());
            String[] trackList = tracks.split(",");
            for (String track : trackList) {
                // trim is used only for the emptiness test, so a piece made only of spaces is
                // skipped.
                if (!track.trim().isEmpty()) {
                    selectedTracks.add(track);
                }
            }
        }

        Log.d(TAG, "Returning selected filters: " + selectedTracks.toString());
        return selectedTracks;
    }

    /**
     * Serialises the whole Event to JSON with Gson and replaces any previous value synchronously.
     */
    public static void setEventSharedPreference(Context context, Event event) {
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(event);
        Log.d("DEBUG", "Seting event to shared preference:\n" + json);
        getPreference(context).edit().putString(PREFS_EVENT, json).commit();
    }

    /**
     * When nothing has been stored, the default "{}" makes Gson build an Event whose fields all
     * keep their default values, instead of returning null.
     */
    public static Event getEventSharedPreference(Context context) {
        Gson gson = new GsonBuilder().create();
        String json = getPreference(context).getString(PREFS_EVENT, "{}");
        Log.d("DEBUG", "JSON String received: " + json);
        Event event = gson.fromJson(json, Event.class);
        Log.d("DEBUG", "Event from preference: " + event.toString());
        return event;
    }

    /**
     * Same scheme as the event: the whole User becomes Gson JSON under PREFS_USER, written with
     * commit.
     */
    public static void setUserSharedPreference(Context context, User user) {
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(user);
        Log.d("DEBUG", "Setting user to shared preference:\n" + json);
        getPreference(context).edit().putString(PREFS_USER, json).commit();
    }

    /**
     * A missing entry falls back to "{}", so Gson returns a User with default field values.
     */
    public static User getUserSharedPreference(Context context) {
        Gson gson = new GsonBuilder().create();
        String json = getPreference(context).getString(PREFS_USER, "{}");
        Log.d("DEBUG", "User JSON String received: " + json);
        User user = gson.fromJson(json, User.class);
        Log.d("DEBUG", "User from preference: " + user.toString());
        return user;
    }

    /**
     * clear() removes every key in the shared file, not just credentials: the stored event and
     * user, filters, counters, feature flags and notification settings all go back to their
     * defaults. commit makes this finish before the method returns.
     */
    public static void clearCredentials() {
        SharedPreferences sf = ConferenceApplication.getInstance().getSharedPreferences(
                ConferenceApplication.getInstance().getPackageName(),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sf.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * This key, like the notification, counter and file-path keys below, is a literal string
     * rather than a constant, yet it lives in the same file, so clearCredentials erases it and
     * clearEventFeatures does not.
     */
    public static void setPrefsSingleEventOnly(Context context, Boolean is_checked) {
        getPreference(context).edit().putBoolean("is_single_event", is_checked).apply();
    }

    public static Boolean getPrefsSingleEventOnly(Context context) {
        return getPreference(context).getBoolean("is_single_event", false);
    }

    public static void setPrefsEventId(Context context, String event_id) {
        getPreference(context).edit().putString(PREFS_EVENT_ID, event_id).apply();
    }

    /**
     * Returns "" when no id is stored, including after removeEventId.
     */
    public static String getPrefsEventId(Context context) {
        return getPreference(context).getString(PREFS_EVENT_ID, "");
    }

    /**
     * Both notification flags default to false until set.
     */
    public static Boolean getPrefsHasNotifs(Context context) {
        return getPreference(context).getBoolean("has_notif", false);
    }

    public static void setPrefsHasNotifs(Context context, Boolean hasNotif) {
        getPreference(context).edit().putBoolean("has_notif", hasNotif).apply();
    }

    public static Boolean getPrefsHasPollNotif(Context context) {
        return getPreference(context).getBoolean("has_poll_notif", false);
    }

    public static void setPrefsHasPollNotif(Context context, Boolean hasNotif) {
        getPreference(context).edit().putBoolean("has_poll_notif", hasNotif).apply();
    }

    /**
     * The four counters default to 0 and are stored independently, so nothing here ties scanned to
     * total exhibitors, or attended to total sessions.
     */
    public static void setTotalExhibitors(Context context, int total) {
        getPreference(context).edit().putInt("prefs_total_exhibitors", total).apply();
    }

    public static int getTotalExhibitors(Context context) {
        return getPreference(context).getInt("prefs_total_exhibitors", 0);
    }

    public static void setScannedExhibitors(Context context, int total) {
        getPreference(context).edit().putInt("prefs_scanned_exhibitors", total).apply();
    }

    public static int getScannedExhibitors(Context context) {
        return getPreference(context).getInt("prefs_scanned_exhibitors", 0);
    }

    public static void setTotalSessions(Context context, int total) {
        getPreference(context).edit().putInt("prefs_total_sessions", total).apply();
    }

    public static int getTotalSessions(Context context) {
        return getPreference(context).getInt("prefs_total_sessions", 0);
    }

    public static void setAttendedSessions(Context context, int total) {
        getPreference(context).edit().putInt("prefs_attended_sessions", total).apply();
    }

    public static int getAttendedSessions(Context context) {
        return getPreference(context).getInt("prefs_attended_sessions", 0);
    }

    /**
     * Networking is not among the keys clearEventFeatures removes, so its value outlives that
     * call.
     */
    public static void setPrefsNetworkingEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_NETWORKING_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsNetworkingEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_NETWORKING_ENABLED, false);
    }

    public static void setPrefsTradeXEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_TRADE_X_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsTradeXEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_TRADE_X_ENABLED, false);
    }

    public static void setPrefsTicketEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_TICKET_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsTicketEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_TICKET_ENABLED, false);
    }

    public static void setPrefsMyAgendaEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_MY_AGENDA_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsMyAgendaEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_MY_AGENDA_ENABLED, false);
    }

    public static void setPrefsLeaderboardEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_LEADERBOARD_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsLeaderboardEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_LEADERBOARD_ENABLED, false);
    }

    public static void setPrefsFAQsEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_FAQS_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsFAQsEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_FAQS_ENABLED, false);
    }

    public static void setPrefsSponsorsEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_SPONSORS_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsSponsorsEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_SPONSORS_ENABLED, false);
    }

    public static void setPrefsExhibitorsEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_EXHIBITORS_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsExhibitorsEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_EXHIBITORS_ENABLED, false);
    }

    public static void setPrefsDocumentEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_DOCUMENT_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsDocumentEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_DOCUMENT_ENABLED, false);
    }

    public static void setPrefsFeedbackformEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_FEEDBACKFORM_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsFeedbackformEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_FEEDBACKFORM_ENABLED, false);
    }

    public static void setPrefsNewsfeedEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_NEWSFEED_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsNewsfeedEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_NEWSFEED_ENABLED, false);
    }

    public static void setPrefsScheduleEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_SCHEDULE_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsScheduleEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_SCHEDULE_ENABLED, false);
    }

    public static void setPrefsSocialFeedEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_SOCIAL_FEED_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsSocialFeedEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_SOCIAL_FEED_ENABLED, false);
    }

    public static void setPrefsSpeakersEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_SPEAKERS_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsSpeakersEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_SPEAKERS_ENABLED, false);
    }

    public static Boolean getPrefsCameraEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_CAMERA_ENABLED, false);
    }

    public static void setPrefsCameraEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_CAMERA_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsPollEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_POLL_ENABLED, false);
    }

    public static void setPrefsPollEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_POLL_ENABLED, enabled).apply();
    }

    public static Boolean getPrefsNomineesEnabled(Context context) {
        return getPreference(context).getBoolean(PREFS_NOMINEES_ENABLED, false);
    }

    public static void setPrefsNomineesEnabled(Context context, Boolean enabled) {
        getPreference(context).edit().putBoolean(PREFS_NOMINEES_ENABLED, enabled).apply();
    }

    /**
     * Also left in place by clearEventFeatures; only clearCredentials resets it to false.
     */
    public static Boolean getPrefsArSupported(Context context) {
        return getPreference(context).getBoolean(PREFS_AR_SUPPORTED, false);
    }

    public static void setPrefsArSupported(Context context, Boolean isSupported) {
        getPreference(context).edit().putBoolean(PREFS_AR_SUPPORTED, isSupported).apply();
    }

    /**
     * Removes only the event id, synchronously; the stored Event JSON under PREFS_EVENT stays.
     */
    public static void removeEventId() {
        SharedPreferences sf = ConferenceApplication.getInstance().getSharedPreferences(
                ConferenceApplication.getInstance().getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.remove(PREFS_EVENT_ID);
        editor.commit();
    }

    public static void setPrefsTempFilePath(Context context, String filePath) {
        getPreference(context).edit().putString("filePath", filePath).apply();
    }

    /**
     * Returns null when no path has been saved.
     */
    public static String getPrefsTempFilePath(Context context) {
        return getPreference(context).getString("filePath", null);
    }

    /**
     * Removes 16 feature flags in one synchronous commit so each of their getters reads false
     * again; PREFS_NETWORKING_ENABLED and PREFS_AR_SUPPORTED are not removed and keep their
     * values.
     */
    public static void clearEventFeatures() {
        SharedPreferences sf = ConferenceApplication.getInstance().getSharedPreferences(
                ConferenceApplication.getInstance().getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        editor.remove(PREFS_DOCUMENT_ENABLED);
        editor.remove(PREFS_FEEDBACKFORM_ENABLED);
        editor.remove(PREFS_NEWSFEED_ENABLED);
        editor.remove(PREFS_SPONSORS_ENABLED);
        editor.remove(PREFS_FAQS_ENABLED);
        editor.remove(PREFS_LEADERBOARD_ENABLED);
        editor.remove(PREFS_MY_AGENDA_ENABLED);
        editor.remove(PREFS_TICKET_ENABLED);
        editor.remove(PREFS_TRADE_X_ENABLED);
        editor.remove(PREFS_EXHIBITORS_ENABLED);
        editor.remove(PREFS_SCHEDULE_ENABLED);
        editor.remove(PREFS_SOCIAL_FEED_ENABLED);
        editor.remove(PREFS_SPEAKERS_ENABLED);
        editor.remove(PREFS_CAMERA_ENABLED);
        editor.remove(PREFS_POLL_ENABLED);
        editor.remove(PREFS_NOMINEES_ENABLED);
        editor.commit();
    }

    /**
     * Only builds a File object in the app-specific external Downloads folder; nothing is created
     * on disk until the caller writes to it.
     */
    public static File createPermanentFile(Activity activity, String file_name) {
        File store = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(store, file_name);
    }

    /**
     * Builds the same path as createPermanentFile by joining the folder and name with "/", then
     * checks whether it exists.
     */
    public static boolean doesPermanentFileExists(Activity activity, String file_name) {
        String fullPath = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + file_name;
        File file = new File(fullPath);
        Log.e(TAG, "doesPermanentFileExists: " + fullPath);
        return file.exists();
    }

    /**
     * getUriForFile needs a FileProvider declared with authority packageName + ".provider" whose
     * configured paths cover this folder; otherwise it throws IllegalArgumentException.
     */
    public static Uri getExistingPermanentFilePathUri(Activity activity, String file_name) {
        String fullPath = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + file_name;
        File file = new File(fullPath);
        return FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
    }

    /**
     * Returns a File for the same path as the other helpers without checking that it exists; pair
     * it with doesPermanentFileExists when that matters.
     */
    public static File getExistingPermanentFile(Activity activity, String file_name) {
        String fullPath = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + file_name;
        return new File(fullPath);
    }

}
