package com.dorvanor.conference.phoenixconvention.helpers;

import android.media.ExifInterface;

/**
 * Turns an EXIF orientation tag value (1 to 8) into the clockwise rotation, in degrees, that
 * shows the image upright. Mirrored orientations get the rotation of their unmirrored pair.
 */
public class ExifUtil {

    public static int getRotation(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
