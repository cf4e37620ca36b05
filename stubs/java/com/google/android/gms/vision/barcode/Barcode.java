// Stand-in for Mobile Vision's Barcode: one decoded code, as BarcodeDetector finds it.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    /** Format: a QR code. */
    public static final int QR_CODE = 256;
    /** Value format: plain text (this stand-in does not sort values into kinds). */
    public static final int TEXT = 7;

    public int format;
    public int valueFormat;
    public String rawValue;
    public String displayValue;
    /** The code's points found in the frame, in frame pixels. */
    public Point[] cornerPoints;

    public Barcode() {
    }

    protected Barcode(Parcel in) {
        format = in.readInt();
        valueFormat = in.readInt();
        rawValue = in.readString();
        displayValue = in.readString();
        cornerPoints = in.createTypedArray(Point.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(format);
        out.writeInt(valueFormat);
        out.writeString(rawValue);
        out.writeString(displayValue);
        out.writeTypedArray(cornerPoints, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in);
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
