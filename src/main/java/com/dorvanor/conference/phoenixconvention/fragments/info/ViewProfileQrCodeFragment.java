/*
 * Shows the signed-in Firebase user's id as a QR code, with the last six characters of that id
 * printed below it. The code is generated in onStart when read and write storage permissions are
 * both already granted, or later from onRequestPermissionsResult. A read grant triggers generation
 * only if write access is also held. generateQrCode shows the spinner and runs an AsyncTask that
 * encodes the uid into a bitmap off the main thread. onPostExecute then turns the bitmap into a
 * Uri with UiUtil.getImageUri and loads it into the image view.
 */
package com.dorvanor.conference.phoenixconvention.fragments.info;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.util.HashMap;
import java.util.Map;

public class ViewProfileQrCodeFragment extends ThemedFragment {
    private static final String TAG = ViewProfileQrCodeFragment.class.getSimpleName();

    /**
     * Stored in onCreateView so that onStart and onRequestPermissionsResult use the same activity
     * for permission checks and toasts.
     */
    private Activity mActivity;
    private ImageView mUserQrCodeImage;
    private ProgressBar mProgressBar;
    private TextView tvQRCode;
    private Button btnHowToUse;

    public ViewProfileQrCodeFragment() {
    }

    @SuppressWarnings("unused")
    public static ViewProfileQrCodeFragment newInstance() {
        return new ViewProfileQrCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_my_qr_code), false);
        mActivity = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_view_profile_qr_code, container, false);
        mUserQrCodeImage = rootView.findViewById(R.id.image_user_qr_code);
        mProgressBar = rootView.findViewById(R.id.progress_bar);
        tvQRCode = rootView.findViewById(R.id.text_qr_code);
        btnHowToUse = rootView.findViewById(R.id.button_how_qr);

        btnHowToUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help screen without waiting for the code to finish generating.
                HowUseQRFragment fragment = HowUseQRFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), fragment);
            }
        });

        // Show the last 6 characters of the Firebase user id below the QR code
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        String uid = firebaseAuth.getCurrentUser().getUid();
        // Example: a uid "abcdefghij" of length 10 gives substring(4), which is "efghij".
        String uidSuffix = uid.substring(uid.length() - 6);
        tvQRCode.setText(uidSuffix);
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    generateQrCode();
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
            }
            // Each case ends with break, so a write result never falls into the read handling.
            break;

            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A read grant alone is not enough here. Generation needs write access as
                    // well, the same pair of conditions that onStart checks.
                    PermissionUtil mWriteStoragePermission = new PermissionUtil(mActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (mWriteStoragePermission.isPermissionGranted()) {
                        generateQrCode();
                    }
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
            }
            break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because this runs on every onStart, coming back to the fragment regenerates the code
        // whenever both permissions are held.
        PermissionUtil mReadStoragePermission = new PermissionUtil(mActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil mWriteStoragePermission = new PermissionUtil(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (mReadStoragePermission.isPermissionGranted() && mWriteStoragePermission.isPermissionGranted()) {
            generateQrCode();
        }
    }

    private void generateQrCode() {
        mProgressBar.setVisibility(View.VISIBLE);
        GenerateQrCodeAsyncTask generateQrCodeAsyncTask = new GenerateQrCodeAsyncTask();
        generateQrCodeAsyncTask.execute(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    private class GenerateQrCodeAsyncTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            String qrCodeData = params[0];
            Map<EncodeHintType, ErrorCorrectionLevel> hintMap = new HashMap<EncodeHintType, ErrorCorrectionLevel>();
            // Level H is the highest QR error-correction level and tolerates roughly 30% damage.
            // The price is a denser matrix for the same data.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            try {
                // Pixel size comes from a dimension resource. The writer scales the symbol, quiet
                // zone included, to at least this size, so the bitmap below takes its size from
                // the matrix, not from this value.
                int qrCodeDimension = getResources().getDimensionPixelSize(R.dimen.dimen_qr_code);
                int white = ContextCompat.getColor(getContext(), android.R.color.white);
                int background = ContextCompat.getColor(getContext(), R.color.colorBackground);
                BitMatrix bitMatrix = qrCodeWriter.encode(qrCodeData, BarcodeFormat.QR_CODE,
                        qrCodeDimension, qrCodeDimension, hintMap);
                int matrixWidth = bitMatrix.getWidth();
                int matrixHeight = bitMatrix.getHeight();
                // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for a
                // two-colour image.
                Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.RGB_565);
                for (int y = 0; y < matrixHeight; y++) {
                    for (int x = 0; x < matrixWidth; x++) {
                        // Set modules are drawn white and unset ones in colorBackground.
                        bitmap.setPixel(x, y, bitMatrix.get(x, y) ? white : background);
                    }
                }
                // Any failure here, whether from resources, colours or encoding, returns null, and
                // onPostExecute turns that into an error toast.
                return bitmap;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The spinner is hidden and the help button shown whether or not a bitmap was
            // produced.
            mProgressBar.setVisibility(View.GONE);
            btnHowToUse.setVisibility(View.VISIBLE);
            // isVisible skips the image and toast updates when the fragment is hidden or detached
            // by the time the task ends.
            if (isVisible()) {
                if (bitmap != null) {
                    Uri uri = UiUtil.getImageUri(getContext(), bitmap);
                    if (uri != null) {
                        UiUtil.loadQrImage(getContext(), uri, mUserQrCodeImage);
                        // Recycling happens only on the branch where a Uri was produced and handed
                        // to the image loader.
                        bitmap.recycle();
                    }
                } else {
                    try {
                        UiUtil.showToastMessage(getContext(), "Error generating QR code");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
