/*
 * Shows a QR code to the scanner screen through Robolectric's shadow camera. addBackCamera must
 * run before the scanner activity is built, so the camera source finds a camera to open. show
 * reaches the activity's CameraSource and its Camera by reflection, opens the camera first if
 * needed, and feeds it one preview frame. It then waits for the frame's buffer to come back and
 * settles the main looper.
 */
package com.dorvanor.conference.phoenixconvention.support;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.qr.camera.CameraSource;
import com.dorvanor.conference.phoenixconvention.qr.camera.CameraSourcePreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Shows the scanner's camera a QR code, as a phone held over it would. */
public final class QrScan {
    private QrScan() {
    }

    /** The phone has a back camera; call before the scanner activity is built. */
    public static void addBackCamera() {
        // Registered at index 0, facing back, with a 90 degree orientation as on a portrait phone.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Hands the scanner's camera one preview frame holding a QR code of {@code text}, waits until the
     *  detector is done with it, then lets the main looper run (AppRun.settle). */
    public static void show(ScanQrWithToolbarActivity scanner, String text) throws Exception {
        CameraSource source = (CameraSource) field(ScanQrWithToolbarActivity.class, "mCameraSource").get(scanner);
        Field cameraField = field(CameraSource.class, "mCamera");
        // mCamera is still null while the preview surface has not been created. Calling
        // surfaceCreated on each callback of the preview's first child does what a real surface
        // would, and is what gets the camera set. The list is copied in case a callback changes
        // it.
        if (cameraField.get(source) == null) {
            CameraSourcePreview preview = scanner.findViewById(R.id.preview);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        }
        Camera camera = (Camera) cameraField.get(source);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is a square in the top-left corner. For a 640x480 preview, side is 480.
        int side = Math.min(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // The frame is sized as YUV 4:2:0, luma first and then chroma: 640*480*3/2 = 460800 bytes.
        // The fill of 128 leaves the chroma neutral.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is written: 0 where a QR module is set, and 255 everywhere
                // else, including outside the square.
                frame[y * size.width + x] = (byte) (x < side && y < side && qr.get(x, y) ? 0 : 255);
            }
        }
        ShadowCamera shadow = shadowOf(camera);
        shadow.invokePreviewCallback(frame);
        long end = System.currentTimeMillis() + 10000;
        // contains compares arrays by identity, so this waits until this exact buffer has been
        // handed back, which is taken as the detector having finished with the frame.
        while (!shadow.getAddedCallbackBuffers().contains(frame)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the detector never handled the frame");
            Thread.sleep(10);
        }
        AppRun.settle();
    }

    /**
     * Used to read private fields of the app's classes.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
