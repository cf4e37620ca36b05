/*
 * Renders the user's key, taken from the parcelable User extra, as a QR code drawn in the event's
 * primary colour on white, and shows it in an ImageView. Each time the screen starts, onStart
 * checks the storage permissions and calls generateQrCode when both read and write are held;
 * otherwise onRequestPermissionsResult calls it once the needed grant comes back. generateQrCode
 * shows the progress bar and starts a fresh GenerateQrCodeAsyncTask, which builds the bitmap off
 * the main thread and passes it through UiUtil to the image view in onPostExecute. The button
 * opens HowQRActivity with the same User.
 */
package com.dorvanor.conference.phoenixconvention.activities.profile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;

import java.util.HashMap;
import java.util.Map;

public class ViewProfileQrCodeActivity extends ThemedActivity {

    /**
     * Extras key used both to read the User from the launching intent and to forward it to
     * HowQRActivity.
     */
    public final static String USER_OBJECT = "user_object";

    private Context mContext;

    private User user;

    private ImageView mUserQrCodeImage;

    private ProgressBar mProgressBar;

    private Button btnHowQR;
    private TextView textViewQRHint;

    /**
     * Holds the most recently started task; every generateQrCode call replaces it with a new one.
     */
    private GenerateQrCodeAsyncTask asyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.activity_view_profile_qr_code);

        // user is only assigned when the intent carries extras; generateQrCode later reads its key
        // as the QR payload.
        if (getIntent().getExtras() != null) {
            user = getIntent().getExtras().getParcelable(USER_OBJECT);
        }

        mUserQrCodeImage = findViewById(R.id.image_user_qr_code);
        mProgressBar = findViewById(R.id.progress_bar);
        btnHowQR = findViewById(R.id.button_how_qr);
        textViewQRHint = findViewById(R.id.textview_qr_hint);

        // The hint wording depends on the networking preference read through ConstantsHelper for
        // this context.
        if (ConstantsHelper.getPrefsNetworkingEnabled(mContext)) {
            textViewQRHint.setText(getString(R.string.message_view_my_qr_code_networking));
        } else {
            textViewQRHint.setText(getString(R.string.message_view_my_qr_code));
        }

        btnHowQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Show How QR Activity when the User Clicks the Button Learn How the QR code works
                Intent goToHowQrIntent = new Intent(mContext, HowQRActivity.class);

                Bundle bundle = new Bundle();
                bundle.putParcelable(USER_OBJECT, user);

                goToHowQrIntent.putExtras(bundle);

                startActivity(goToHowQrIntent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //Check if there's another permission to check
                    PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // A read grant alone does not start generation: the code goes on only if write
                    // is already held, otherwise it waits for the write result handled in the next
                    // case.
                    if (writeExternalStoragePermissionUtil.isPermissionGranted()) {

                        generateQrCode();
                    }

                } else {
                    // Permission denied
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }
            // Only the first entry of grantResults is checked, so a grant here counts as the write
            // permission being held.
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    generateQrCode();

                } else {
                    // Permission denied
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                break;
            }
        }
    }

    /**
     * Runs on every start, so coming back to the screen regenerates the code when both storage
     * permissions are already held; without them nothing is generated here.
     */
    @Override
    public void onStart() {
        super.onStart();
        //Checking permission
        PermissionUtil readExternalStoragePermissionUtil = new PermissionUtil(mContext,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        PermissionUtil writeExternalStoragePermissionUtil = new PermissionUtil(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readExternalStoragePermissionUtil.isPermissionGranted() &&
                writeExternalStoragePermissionUtil.isPermissionGranted()) {

            generateQrCode();
        }
    }

    private void generateQrCode() {

        // Both branches do the same work: show the progress bar and run a new task with the user's
        // key as its single parameter, read back as strings[0].
        if (asyncTask != null) {

            mProgressBar.setVisibility(View.VISIBLE);
            // An AsyncTask can only run once, so a fresh one is needed
            asyncTask = new GenerateQrCodeAsyncTask();
            // Create the qr code.
            asyncTask.execute(user.getUserKey());

        } else {

            mProgressBar.setVisibility(View.VISIBLE);
            asyncTask = new GenerateQrCodeAsyncTask();

            // Create the qr code.
            asyncTask.execute(user.getUserKey());
        }
    }

    /**
     * Encodes on a background thread and delivers the bitmap on the main thread; doInBackground
     * returns null when encoding throws, and onPostExecute turns that null into an error toast.
     */
    private class GenerateQrCodeAsyncTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {

            //Get the user key in the params
            String userKey = strings[0];
            // The hint map is passed to encode so the chosen error correction level is used
            // instead of the writer's default.
            Map<EncodeHintType, ErrorCorrectionLevel> hintMap = new HashMap<>();
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);    //H = 30% damage

            QRCodeWriter qrCodeWriter = new QRCodeWriter();

            try {
                int qrCodeDimension = getResources().getDimensionPixelSize(R.dimen.dimen_qr_code);
                int primaryColor = mThemeUtil.getPrefsEventPrimaryColor();
                int whiteColor = ContextCompat.getColor(mContext, android.R.color.white);

                // The requested size is a square of the dimen resource in pixels; width and height
                // are then read back from the matrix rather than assumed.
                BitMatrix bitMatrix = qrCodeWriter.encode(userKey, BarcodeFormat.QR_CODE, qrCodeDimension, qrCodeDimension, hintMap);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();

                // RGB_565 stores two bytes per pixel and no alpha, which is enough for two opaque
                // colours; a 500 by 500 matrix gives a bitmap of about 500,000 bytes and 250,000
                // setPixel calls.
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        // Set modules take the theme's primary colour and unset ones white, so the
                        // code is tinted for the event.
                        bmp.setPixel(x, y, bitMatrix.get(x, y) ? primaryColor : whiteColor);
                    }
                }
                return bmp;
            } catch (WriterException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // The task can finish after the activity is closing, so views are touched only while
            // it is not finishing.
            if (!isFinishing()) {
                mProgressBar.setVisibility(View.GONE);
                // The how-it-works button is made visible only after a generation attempt ends,
                // whether it succeeded or failed.
                btnHowQR.setVisibility(View.VISIBLE);

                if (bitmap != null) {
                    Uri qrCodeUri = UiUtil.getImageUri(mContext, bitmap);

                    // The bitmap is recycled only on this path, after loadQrImage has been handed
                    // the Uri; when no Uri comes back it is left for the garbage collector.
                    if (qrCodeUri != null) {

                        UiUtil.loadQrImage(mContext, qrCodeUri, mUserQrCodeImage);

                        //Free up memory allocated to the bitmap
                        bitmap.recycle();
                    }
                } else {
                    // Any exception from the toast call is only logged, so a failure to show the
                    // message cannot crash onPostExecute.
                    try {

                        UiUtil.showToastMessage(mContext, "Error generating QR code");

                    } catch (Exception e) {

                        e.printStackTrace();

                    }
                }
            }
        }
    }
}
