package com.dorvanor.conference.phoenixconvention.helpers;

/**
 * Turns an EXIF orientation tag value (1 to 8) into the clockwise rotation, in degrees, that
 * shows the image upright. Mirrored orientations get the rotation of their unmirrored pair.
 */
public class ExifUtil {

    public static int getRotation(int exifOrientation) {
        switch (exifOrientation) {
            case 3:
            case 4:
                return 180;
            case 5:
            case 6:
                return 90;
            case 7:
            case 8:
                return 270;
            default:
                return 0;
        }
    }
}
