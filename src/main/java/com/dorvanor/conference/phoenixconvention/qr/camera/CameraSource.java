package com.dorvanor.conference.phoenixconvention.qr.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the device camera and hands its preview frames (NV21) to a detector on a thread of its own.
 * The newest frame waits while the detector works on the one before; a frame it replaces goes
 * straight back to the camera, so the detector never falls behind the preview.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = CameraSource.class.getSimpleName();

    private final Context mContext;
    private final Detector<?> mDetector;

    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mFlashMode;

    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    // Frame.ROTATION_* of the preview images relative to the screen
    private int mRotation;
    private FrameProcessor mFrameProcessor;
    private Thread mProcessingThread;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    public static class Builder {

        private final CameraSource mCameraSource;

        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(context, detector);
        }

        /**
         * Camera.CameraInfo.CAMERA_FACING_BACK (0, the default) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        /**
         * The camera's supported preview size closest to this one is used.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters focus mode, used when the camera supports it; null keeps the default.
         */
        public Builder setFocusMode(String focusMode) {
            mCameraSource.mFocusMode = focusMode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode, used when the camera supports it; null keeps the default.
         */
        public Builder setFlashMode(String flashMode) {
            mCameraSource.mFlashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }

    /**
     * Opens the camera, shows its preview on the surface and starts handing frames to the
     * detector. Does nothing while already started.
     *
     * @throws IOException when there is no camera with the requested facing, or the preview
     *                     cannot be shown on the surface
     */
    public void start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) return;

            int cameraId = findCameraId(mFacing);
            if (cameraId == -1) throw new IOException("No camera with facing " + mFacing);
            mCamera = Camera.open(cameraId);
            try {
                setParameters(mCamera, cameraId);
                mCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException | RuntimeException e) {
                mCamera.release();
                mCamera = null;
                throw e;
            }

            mFrameProcessor = new FrameProcessor(mCamera);
            mCamera.setPreviewCallbackWithBuffer(mFrameProcessor);
            // two buffers: the camera fills one while the detector reads the other
            int bufferSize = mPreviewSize.width * mPreviewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            mCamera.addCallbackBuffer(new byte[bufferSize]);
            mCamera.addCallbackBuffer(new byte[bufferSize]);
            mCamera.startPreview();

            mProcessingThread = new Thread(mFrameProcessor, "CameraSource frames");
            mProcessingThread.start();
        }
    }

    /**
     * Stops the frames and the preview and closes the camera; start opens it again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mCamera == null) return;

            mFrameProcessor.stopProcessing();
            try {
                // the frame being detected is finished before the camera closes
                mProcessingThread.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while waiting for the frame thread", e);
                Thread.currentThread().interrupt();
            }
            mProcessingThread = null;
            mFrameProcessor = null;

            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            try {
                mCamera.setPreviewDisplay(null);
            } catch (IOException e) {
                Log.e(TAG, "Failed to clear the camera preview", e);
            }
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Stops the camera and releases the detector; the source cannot be started again.
     */
    public void release() {
        stop();
        mDetector.release();
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) return i;
        }
        return -1;
    }

    private void setParameters(Camera camera, int cameraId) {
        Camera.Parameters parameters = camera.getParameters();

        mPreviewSize = closestPreviewSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        if (mFocusMode != null && isSupported(parameters.getSupportedFocusModes(), mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        } else if (mFocusMode != null) {
            Log.i(TAG, "Focus mode " + mFocusMode + " is not supported on this device.");
        }
        if (mFlashMode != null && isSupported(parameters.getSupportedFlashModes(), mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        } else if (mFlashMode != null) {
            Log.i(TAG, "Flash mode " + mFlashMode + " is not supported on this device.");
        }

        setRotation(camera, parameters, cameraId);
        camera.setParameters(parameters);
    }

    private static boolean isSupported(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    private Camera.Size closestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size closest = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - mRequestedPreviewWidth) + Math.abs(size.height - mRequestedPreviewHeight);
            if (diff < minDiff) {
                closest = size;
                minDiff = diff;
            }
        }
        return closest;
    }

    /**
     * The supported range (in fps * 1000) whose bounds are nearest the requested rate.
     */
    private int[] closestFpsRange(List<int[]> ranges) {
        if (ranges == null) return null;
        int requested = (int) (mRequestedFps * 1000.0f);
        int[] closest = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                closest = range;
                minDiff = diff;
            }
        }
        return closest;
    }

    /**
     * Turns the preview to the screen and records how the frames are turned, from the screen's
     * rotation and the camera sensor's orientation.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 90 * windowManager.getDefaultDisplay().getRotation();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // the front preview is mirrored
        } else {
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /**
     * Receives the preview frames on the camera's callback thread and runs the detector on its
     * own thread.
     */
    private class FrameProcessor implements Camera.PreviewCallback, Runnable {

        private final Camera mFrameCamera;
        private final Object mLock = new Object();
        private boolean mActive = true;
        private byte[] mPendingFrameData;
        private int mFrameId = 0;

        FrameProcessor(Camera camera) {
            mFrameCamera = camera;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            synchronized (mLock) {
                if (mPendingFrameData != null) {
                    // not detected yet, and now stale: its buffer goes back to the camera
                    camera.addCallbackBuffer(mPendingFrameData);
                }
                mPendingFrameData = data;
                mLock.notifyAll();
            }
        }

        void stopProcessing() {
            synchronized (mLock) {
                mActive = false;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Frame frame;
                synchronized (mLock) {
                    while (mActive && mPendingFrameData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Frame thread interrupted", e);
                            return;
                        }
                    }
                    if (!mActive) return;

                    data = mPendingFrameData;
                    mPendingFrameData = null;
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mPreviewSize.width, mPreviewSize.height, ImageFormat.NV21)
                            .setId(mFrameId++)
                            .setTimestampMillis(SystemClock.elapsedRealtime())
                            .setRotation(mRotation)
                            .build();
                }

                try {
                    mDetector.receiveFrame(frame);
                } catch (Throwable t) {
                    Log.e(TAG, "Exception thrown from the detector", t);
                } finally {
                    // the buffer is free again once the detector is done with it
                    mFrameCamera.addCallbackBuffer(data);
                }
            }
        }
    }
}
