/*
 * Supplies the vision MultiProcessor with a new BarcodeTracker for each detected barcode, passing
 * along the stored Context. BarcodeTracker casts that Context to its callback interface, so the
 * Context must implement it or tracker creation throws ClassCastException.
 */
package com.dorvanor.conference.phoenixconvention.qr.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private Context mContext;

    BarcodeTrackerFactory(Context context) {
        mContext = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(mContext);
    }
}
