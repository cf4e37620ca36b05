package com.dorvanor.conference.phoenixconvention.fragments.separate_camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.io.IOException;

/**
 * The camera screen: the phone's back camera shown full screen while the screen is in front. The
 * camera is opened on resume once the camera permission is held, and the preview starts as soon
 * as both the camera and the preview surface are ready.
 */
public class SeparateCameraFragment extends ThemedFragment implements SurfaceHolder.Callback {

    private static final String TAG = SeparateCameraFragment.class.getSimpleName();

    private SurfaceHolder mSurfaceHolder;
    private boolean mIsSurfaceReady = false;
    private Camera mCamera;
    private TextView mEmptyStateText;

    public SeparateCameraFragment() {
    }

    public static SeparateCameraFragment newInstance() {
        return new SeparateCameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_separate_camera, container, false);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.camera_title), false);

        SurfaceView surfaceView = view.findViewById(R.id.surface_view_camera_preview);
        mEmptyStateText = view.findViewById(R.id.textview_empty_state_text);
        mSurfaceHolder = surfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission the request is made here; the preview then starts from
        // onRequestPermissionsResult.
        if (new PermissionUtil(getActivity(), Manifest.permission.CAMERA).isPermissionGranted()) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PermissionUtil.PERMISSION_REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isResumed()) openCamera();
            } else {
                mEmptyStateText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void openCamera() {
        if (mCamera != null) return;
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera could not be opened", e);
        }
        if (mCamera == null) {
            // Camera.open gives null on a device without a back camera.
            mEmptyStateText.setVisibility(View.VISIBLE);
            return;
        }
        mEmptyStateText.setVisibility(View.GONE);
        // The screens are laid out in portrait, while the back camera's sensor lies in landscape.
        mCamera.setDisplayOrientation(90);
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mIsSurfaceReady) return;
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Camera preview could not be started", e);
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        mIsSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mIsSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
