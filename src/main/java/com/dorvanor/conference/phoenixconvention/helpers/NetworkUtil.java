package com.dorvanor.conference.phoenixconvention.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtil {
    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Returns true only when an active network exists and reports itself connected. A missing
     * connectivity service and no active network both give false.
     */
    public static boolean isNetworkConnected(Context mContext) {
        final ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check if there is a network
        if (connMgr == null) {
            Log.w(TAG, "Device doesn't support connectivity services");
            return false;
        }

        // View current state of the network
        final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        // Check if it is connected
        final boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (!isConnected) {
            // There is no internet connection.
            Log.i(TAG, "There is no internet connection.");
        }

        return isConnected;
    }
}
