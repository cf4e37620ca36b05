/*
 * Receives Firebase Cloud Messaging pushes and picks a reaction based on what the app is showing
 * when each one arrives. onMessageReceived sorts messages by payload: those whose data has type
 * "poll" take the poll path, and all others take the general path. Each path checks static weak
 * references in a fixed order: an open fragment, then an open dedicated activity, then the
 * dashboard. It then refreshes the open screen on the main thread, posts a notification into the
 * running app, or stores a preference flag and posts a notification that opens the splash screen.
 * On O and newer, the channel-creating variants make the same decision under one "default"
 * channel.
 */
package com.dorvanor.conference.phoenixconvention.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.SplashActivity;
import com.dorvanor.conference.phoenixconvention.activities.notifications.MainNotificationActivity;
import com.dorvanor.conference.phoenixconvention.activities.poll.RecyclerPollActivity;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.phoenixconvention.fragments.poll.RecyclerPollFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;

/**
 * Messaging callbacks run off the main thread, so every UI change below is posted to the main
 * looper.
 */
public class NotificationMessagingService extends FirebaseMessagingService {

    /**
     * Log tag taken from the class name and shared by every log call in this class.
     */
    private static final String TAG = NotificationMessagingService.class.getSimpleName();

    /**
     * Only defers to the superclass; this class neither stores nor forwards the refreshed token.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    /**
     * A non-empty data map takes priority even when a notification part is also present. A
     * notification-only message is used only when it has a body, and anything else is just logged.
     * For example, data {type=poll} plus a notification body goes to sendNotifWithData and then to
     * the poll path.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "With Data");
            Log.e(TAG, remoteMessage.getData().toString());
            sendNotifWithData(remoteMessage);

        } else if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();

            // A notification whose body is null is dropped without any log entry.
            if (body != null) {
                sendNotification(body);
            }
        } else {
            Log.e(TAG, "Error on notification body");
        }
    }

    /**
     * The notification part supplies the text, so a data-only message ends in the error log. The
     * type value is compared case-insensitively, so "poll" and "POLL" both pick the poll path,
     * while a missing key or any other value falls back to the general path.
     */
    private void sendNotifWithData(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            String body = remoteMessage.getNotification().getBody();

            if (remoteMessage.getData().containsKey("type")) {
                if (remoteMessage.getData().get("type").equalsIgnoreCase("poll")) {
                    sendPollNotif(body);

                } else {
                    sendNotification(body);
                }
            } else {
                sendNotification(body);
            }
        } else {
            Log.e(TAG, "Error on notification body");
        }
    }

    /**
     * Before O this method runs the four-way decision itself; from O onward it hands off to
     * initPollChannel. Here the builder names the "default" channel without creating it, and
     * PRIORITY_MAX sets how prominent the notification is, because these versions have no
     * channels.
     */
    private void sendPollNotif(String body) {
        // Channel APIs exist only from O, so newer devices go to the variant that registers a
        // channel first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initPollChannel(this, body);

        } else {
            RecyclerPollFragment recyclerPollFragment;
            // Checks run from most to least specific: a live, attached poll fragment that is not
            // being removed, then an unfinished poll activity, then an unfinished dashboard. Only
            // when none match is the app treated as closed. get() returns null once the referent
            // has been collected, hence the null test before each state call.
            if (RecyclerPollFragment.recyclerPollFragmentWeakReference != null
                    && RecyclerPollFragment.recyclerPollFragmentWeakReference.get() != null
                    && RecyclerPollFragment.recyclerPollFragmentWeakReference.get().isAdded()
                    && !RecyclerPollFragment.recyclerPollFragmentWeakReference.get().isRemoving()) {

                Log.i(TAG, "Received notification while poll fragment is opened. Refreshing poll fragment.");

                // A new fragment instance is built here on the messaging thread and swapped in
                // later on the main thread. No notification is posted in this case; the refresh is
                // the only reaction.
                recyclerPollFragment = RecyclerPollFragment.newInstance("Poll");
                // Fragment transactions must run on the main thread, so the swap is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the dashboard's current fragment with the new poll instance,
                        // passing false as the third argument, unlike the general path.
                        DashboardActivity.dashboardActivityWeakReference.get().changeFragment(
                                recyclerPollFragment, recyclerPollFragment.getTag(), false);
                    }
                });

            } else if (RecyclerPollActivity.recyclerPollActivityWeakReference != null
                    && RecyclerPollActivity.recyclerPollActivityWeakReference.get() != null
                    && !RecyclerPollActivity.recyclerPollActivityWeakReference.get().isFinishing()) {

                Log.i(TAG, "Received while poll activity is opened. Recreating poll activity");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // recreate sends the open poll activity back through its creation path; it
                        // is posted because it must run on the UI thread.
                        RecyclerPollActivity.recyclerPollActivityWeakReference.get().recreate();
                    }
                });

            } else if (DashboardActivity.dashboardActivityWeakReference != null
                    && DashboardActivity.dashboardActivityWeakReference.get() != null
                    && !DashboardActivity.dashboardActivityWeakReference.get().isFinishing()) {

                Log.i(TAG, "Received while app is opened. Opening poll activity");

                // The app is already running, so a tap opens the poll list directly instead of
                // going through the splash screen.
                Intent intent = new Intent(this, RecyclerPollActivity.class);
                // The current time in milliseconds, cast to int, keeps its low 32 bits. It serves
                // as both the PendingIntent request code and the notification id, so pushes a
                // millisecond or more apart get separate intents and notifications instead of
                // replacing each other.
                int requestID = (int) System.currentTimeMillis();
                // FLAG_ONE_SHOT lets this PendingIntent fire only once.
                PendingIntent contentIntent = PendingIntent.getActivity(this, requestID,
                        intent, PendingIntent.FLAG_ONE_SHOT);

                Uri notificationSound = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION);

                // Before O, PRIORITY_MAX sets how prominent the notification is; the "default"
                // channel id passed here only takes effect on O and newer.
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, "default")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(body)
                                .setAutoCancel(true)
                                .setSound(notificationSound)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(contentIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(requestID, notificationBuilder.build());

            } else {
                Log.i(TAG, "Received notif while app is closed");

                // No screen is open to refresh, so the pending poll is saved as a preference
                // through ConstantsHelper before the notification is posted.
                ConstantsHelper.setPrefsHasPollNotif(this, true);

                // A tap goes through SplashActivity. With FLAG_ACTIVITY_CLEAR_TOP, if a
                // SplashActivity already exists in the task, it is brought forward and the
                // activities above it are finished.
                Intent intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                int requestID = (int) System.currentTimeMillis();
                PendingIntent contentIntent = PendingIntent.getActivity(this, requestID,
                        intent, PendingIntent.FLAG_ONE_SHOT);

                Uri notificationSound = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, "default")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(body)
                                .setAutoCancel(true)
                                .setSound(notificationSound)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(contentIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(requestID, notificationBuilder.build());
            }
        }
    }

    /**
     * Version of the poll path for O and newer; it returns at once on older versions because
     * NotificationChannel does not exist there. It makes the same decision in the same order as
     * sendPollNotif, but its two notification branches register the "default" channel before
     * posting. The only caller passes the service itself, so this and context refer to the same
     * object here.
     */
    private void initPollChannel(Context context, String body) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final RecyclerPollFragment recyclerPollFragment;
        if (RecyclerPollFragment.recyclerPollFragmentWeakReference != null
                && RecyclerPollFragment.recyclerPollFragmentWeakReference.get() != null
                && RecyclerPollFragment.recyclerPollFragmentWeakReference.get().isAdded()
                && !RecyclerPollFragment.recyclerPollFragmentWeakReference.get().isRemoving()) {

            Log.i(TAG, "Received notification while poll fragment is opened. Refreshing poll fragment.");

            // As before O, the open poll fragment is replaced by a new instance on the main
            // thread, and nothing is posted to the status bar.
            recyclerPollFragment = RecyclerPollFragment.newInstance("Poll");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DashboardActivity.dashboardActivityWeakReference.get().changeFragment(
                            recyclerPollFragment, recyclerPollFragment.getTag(), false);
                }
            });

        } else if (RecyclerPollActivity.recyclerPollActivityWeakReference != null
                && RecyclerPollActivity.recyclerPollActivityWeakReference.get() != null
                && !RecyclerPollActivity.recyclerPollActivityWeakReference.get().isFinishing()) {

            Log.i(TAG, "Received while poll activity is opened. Recreating poll activity");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the main looper because recreate must run on the UI thread.
                    RecyclerPollActivity.recyclerPollActivityWeakReference.get().recreate();
                }
            });

        } else if (DashboardActivity.dashboardActivityWeakReference != null
                && DashboardActivity.dashboardActivityWeakReference.get() != null
                && !DashboardActivity.dashboardActivityWeakReference.get().isFinishing()) {

            // The dashboard is alive but shows no poll screen, so the user is alerted with a
            // notification that opens the poll list.
            Log.i(TAG, "Received while app is opened. Opening poll activity");

            Intent intent = new Intent(this, RecyclerPollActivity.class);
            int requestID = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestID,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            Uri notificationSound = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel whose id already exists does not add a second one. The system
            // keeps the single "default" channel and updates its name and description on each
            // call, but not its importance.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "default", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            // The channel description is set to the latest message body, so the shared channel
            // always shows the text of whichever push arrived last.
            notificationChannel.setDescription(body);

            // The channel must be registered before notify, because on O and newer a notification
            // posted to a missing channel is not shown.
            notificationManager.createNotificationChannel(notificationChannel);

            // The builder takes its id from the channel just registered. IMPORTANCE_HIGH on the
            // channel replaces the PRIORITY_MAX used before O.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, notificationChannel.getId());

            notificationBuilder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(contentIntent);

            notificationManager.notify(requestID, notificationBuilder.build());

        } else {
            Log.i(TAG, "Received notif while app is closed");

            // The poll flag is saved before posting, as in the closed-app branch used before O.
            ConstantsHelper.setPrefsHasPollNotif(this, true);

            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Same millisecond-based id scheme: one value serves as both the request code and the
            // notification id.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestID,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            Uri notificationSound = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(
                    "default", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription(body);

            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, notificationChannel.getId());

            notificationBuilder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(contentIntent);

            notificationManager.notify(requestID, notificationBuilder.build());
        }
    }

    /**
     * General counterpart of sendPollNotif. On O and newer it hands off to initChannels; older
     * versions run the same four-way decision against the notifications fragment and activity.
     * When the app is closed it sets the general notifications flag instead of the poll flag.
     */
    private void sendNotification(String body) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initChannels(this, body);

        } else {
            final MainNotificationFragment mainNotificationFragment;
            // Same fragment-then-activity-then-dashboard order as the poll path, with the
            // notifications screens in place of the poll screens.
            if (MainNotificationFragment.mainNotificationFragmentWeakReference != null
                    && MainNotificationFragment.mainNotificationFragmentWeakReference.get() != null
                    && MainNotificationFragment.mainNotificationFragmentWeakReference.get().isAdded()
                    && !MainNotificationFragment.mainNotificationFragmentWeakReference.get().isRemoving()) {

                Log.i(TAG, "Received notification while notifications fragment is opened. Refreshing notifications fragment.");

                // The new instance is created here, then shown inside the posted task.
                mainNotificationFragment = MainNotificationFragment.newInstance();
                // Unlike the poll refresh, the dashboard first handles a back press and then swaps
                // in the new notifications fragment with true as the third argument. Both steps
                // run in one posted task, so nothing else on the main thread runs between them.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DashboardActivity.dashboardActivityWeakReference.get().onBackPressed();
                        DashboardActivity.dashboardActivityWeakReference.get().changeFragment(
                                mainNotificationFragment, mainNotificationFragment.getTag(), true);
                    }
                });

            } else if (MainNotificationActivity.mainNotificationActivityWeakReference != null
                    && MainNotificationActivity.mainNotificationActivityWeakReference.get() != null
                    && !MainNotificationActivity.mainNotificationActivityWeakReference.get().isFinishing()) {

                Log.i(TAG, "Received while notifications activity is opened. Recreating notifications activity");
                // Restarts the open notifications activity through its creation path on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MainNotificationActivity.mainNotificationActivityWeakReference.get().recreate();
                    }
                });

            } else if (DashboardActivity.dashboardActivityWeakReference != null
                    && DashboardActivity.dashboardActivityWeakReference.get() != null
                    && !DashboardActivity.dashboardActivityWeakReference.get().isFinishing()) {

                Log.i(TAG, "Received while app is opened. Opening notifications activity");

                // The dashboard proves the app is running, so a tap opens the notifications screen
                // directly.
                Intent intent = new Intent(this, MainNotificationActivity.class);
                int requestID = (int) System.currentTimeMillis();
                PendingIntent contentIntent = PendingIntent.getActivity(this, requestID,
                        intent, PendingIntent.FLAG_ONE_SHOT);

                Uri notificationSound = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, "default")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(body)
                                .setAutoCancel(true)
                                .setSound(notificationSound)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(contentIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(requestID, notificationBuilder.build());

            } else {
                Log.i(TAG, "Received notif while app is closed");

                // Saves the general notifications flag through ConstantsHelper; this is separate
                // from the poll flag set on the poll path.
                ConstantsHelper.setPrefsHasNotifs(this, true);

                // Opens through SplashActivity, like the closed-app poll branch.
                Intent intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                int requestID = (int) System.currentTimeMillis();
                PendingIntent contentIntent = PendingIntent.getActivity(this, requestID,
                        intent, PendingIntent.FLAG_ONE_SHOT);

                Uri notificationSound = RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(this, "default")
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(body)
                                .setAutoCancel(true)
                                .setSound(notificationSound)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setContentIntent(contentIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(requestID, notificationBuilder.build());
            }
        }
    }

    /**
     * Public version of the general path for O and newer; it returns early on older versions,
     * where channels are unavailable. It uses the same "default" channel id as initPollChannel, so
     * poll and general pushes share one channel whose description each push overwrites. Within
     * this class, the only call passes the service itself as context.
     */
    public void initChannels(Context context, String body) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final MainNotificationFragment mainNotificationFragment;
        if (MainNotificationFragment.mainNotificationFragmentWeakReference != null
                && MainNotificationFragment.mainNotificationFragmentWeakReference.get() != null
                && MainNotificationFragment.mainNotificationFragmentWeakReference.get().isAdded()
                && !MainNotificationFragment.mainNotificationFragmentWeakReference.get().isRemoving()) {

            Log.i(TAG, "Received notification while notifications fragment is opened. Refreshing notifications fragment.");

            // The new fragment is created before posting; the back press and swap then run
            // together on the main thread.
            mainNotificationFragment = MainNotificationFragment.newInstance();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DashboardActivity.dashboardActivityWeakReference.get().onBackPressed();
                    DashboardActivity.dashboardActivityWeakReference.get().changeFragment(
                            mainNotificationFragment, mainNotificationFragment.getTag(), true);
                }
            });

        } else if (MainNotificationActivity.mainNotificationActivityWeakReference != null
                && MainNotificationActivity.mainNotificationActivityWeakReference.get() != null
                && !MainNotificationActivity.mainNotificationActivityWeakReference.get().isFinishing()) {

            Log.i(TAG, "Received while notifications activity is opened. Recreating notifications activity");
            // The same main-thread recreate as the other branches, written as a lambda.
            new Handler(Looper.getMainLooper()).post(() -> MainNotificationActivity.mainNotificationActivityWeakReference.get().recreate());

        } else if (DashboardActivity.dashboardActivityWeakReference != null
                && DashboardActivity.dashboardActivityWeakReference.get() != null
                && !DashboardActivity.dashboardActivityWeakReference.get().isFinishing()) {

            Log.i(TAG, "Received while app is opened. Opening notifications activity");

            // The Intent is built on this and the PendingIntent on context; from sendNotification
            // both are the service.
            Intent intent = new Intent(this, MainNotificationActivity.class);
            int requestID = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestID,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            Uri notificationSound = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Registering the shared channel on every push keeps it present even if nothing else
            // created it; repeated calls only refresh its name and description.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "default", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            // The latest general message becomes the channel description, overwriting any earlier
            // poll or general text.
            notificationChannel.setDescription(body);

            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, notificationChannel.getId());

            notificationBuilder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(contentIntent);

            notificationManager.notify(requestID, notificationBuilder.build());

        } else {
            Log.i(TAG, "Received notif while app is closed");

            // The general flag is saved before posting, matching the closed-app branch used before
            // O.
            ConstantsHelper.setPrefsHasNotifs(this, true);

            Intent intent = new Intent(context, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The millisecond-based id again serves as both the request code and the notification
            // id, so separate pushes do not replace one another.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestID,
                    intent, PendingIntent.FLAG_ONE_SHOT);

            Uri notificationSound = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(
                    "default", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription(body);

            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, notificationChannel.getId());

            notificationBuilder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setContentIntent(contentIntent);

            // Posts the notification; once tapped it opens SplashActivity, and FLAG_ONE_SHOT means
            // that tap can be used only once.
            notificationManager.notify(requestID, notificationBuilder.build());
        }
    }
}
