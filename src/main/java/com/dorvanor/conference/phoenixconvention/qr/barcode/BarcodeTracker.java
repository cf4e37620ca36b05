package com.dorvanor.conference.phoenixconvention.qr.barcode;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Forwards each newly detected barcode to the context that created it.
 */
class BarcodeTracker extends Tracker<Barcode> {

    private BarcodeGraphicTrackerCallback mListener;

    BarcodeTracker(Context context) {
        // The context must implement BarcodeGraphicTrackerCallback, otherwise this cast fails
        // during construction.
        mListener = (BarcodeGraphicTrackerCallback) context;
    }

    /**
     * Consume the item instance detected from an Activity or Fragment level by implementing the
     * BarcodeGraphicTrackerCallback interface.
     */
    @Override
    public void onNewItem(int id, Barcode item) {
        // Only barcodes with a displayValue are reported, and only on first detection, not on
        // later updates.
        if (item.displayValue != null) {
            mListener.onDetectedQrCode(item);
        }
    }

    public interface BarcodeGraphicTrackerCallback {
        void onDetectedQrCode(Barcode item);
    }
}
