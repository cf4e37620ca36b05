/*
 * Holds only a log tag constant and declares no methods.
 */
package com.dorvanor.conference.phoenixconvention.services;

public class NotificationInstanceIdService {

    private static final String TAG = "Digicon FirebaseID";
}
