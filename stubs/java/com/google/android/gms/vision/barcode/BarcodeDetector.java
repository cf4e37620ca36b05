// Stand-in for Mobile Vision's BarcodeDetector (which decodes inside the Play services app): decodes
// the QR codes in each frame with zxing. A code keeps its tracking id while its text stays the same.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {

    private static final Map<DecodeHintType, Object> HINTS = Collections.<DecodeHintType, Object>singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    private final int formats;
    private final Map<String, Integer> ids = new HashMap<>();

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        /** A bit set of formats; 0, the default, is all. Only QR codes are decoded here. */
        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        // Any non-zero format set without the QR bit finds nothing here, where Mobile Vision would
        // decode the other formats asked for.
        if (formats != 0 && (formats & Barcode.QR_CODE) == 0) return found;
        Result[] results;
        try {
            results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(luminance(frame))), HINTS);
        } catch (NotFoundException e) {
            return found;
        }
        for (Result result : results) {
            Barcode barcode = new Barcode();
            barcode.format = Barcode.QR_CODE;
            barcode.valueFormat = Barcode.TEXT;
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            ResultPoint[] points = result.getResultPoints();
            // These are zxing's result points, which for a QR code are its finder pattern centres
            // and perhaps an alignment point, not the four corners Mobile Vision gives.
            barcode.cornerPoints = new Point[points == null ? 0 : points.length];
            for (int i = 0; i < barcode.cornerPoints.length; i++) {
                barcode.cornerPoints[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
            }
            // Codes with the same text share one id, so a second copy in the same frame replaces
            // the first.
            found.put(id(barcode.rawValue), barcode);
        }
        return found;
    }

    private synchronized int id(String value) {
        Integer id = ids.get(value);
        if (id == null) {
            id = ids.size() + 1;
            ids.put(value, id);
        }
        return id;
    }

    private static LuminanceSource luminance(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new RGBLuminanceSource(width, height, pixels);
        }
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();
        data.rewind();
        byte[] grey = new byte[data.remaining()];
        data.get(grey);
        return new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false);
    }
}
