/*
 * Static UI helpers used from activities and fragments: a blocking progress dialog, toasts, hiding
 * the soft keyboard, and Glide image loading. A QR bitmap takes a two-step path: getImageUri
 * writes it to one fixed PNG in the app's external pictures folder and returns a file Uri, and
 * loadQrImage then shows that Uri. The other loaders use one placeholder for both loading and
 * failure. They differ only in scaling, or in the rotate-then-circle transform.
 */
package com.dorvanor.conference.phoenixconvention.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.Rotate;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UiUtil {

    /**
     * Every saved QR code reuses this one name, so each getImageUri call overwrites the previous
     * image.
     */
    private static final String QR_CODE_FILE_NAME = "qr_code.png";

    /**
     * An indeterminate progress dialog with the message, not yet shown.
     */
    public static ProgressDialog initializeProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Back presses and outside taps do not close the dialog, so the caller must dismiss it
        // once the work ends.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static void showToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void closeSoftKeyboardActivity(Activity activity) {
        View view = activity.getCurrentFocus();
        // Hiding the keyboard needs a window token. With no focused view, the decor view supplies
        // the activity window's token instead.
        if (view == null) view = activity.getWindow().getDecorView();
        hideKeyboard(activity, view);
    }

    public static void closeSoftKeyboardFragment(Fragment fragment) {
        // A fragment not attached to an activity returns null here, and then the call does
        // nothing.
        if (fragment.getActivity() != null) closeSoftKeyboardActivity(fragment.getActivity());
    }

    private static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Saves the bitmap as a PNG in the app's pictures folder and returns its Uri, or null when it
     * cannot be written. The bitmap may be recycled once this returns.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), QR_CODE_FILE_NAME);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a QR image saved by getImageUri. Nothing is cached, since the same file is rewritten
     * for each code.
     */
    public static void loadQrImage(Context context, Uri uri, ImageView imageView) {
        Glide.with(context)
                .load(uri)
                .apply(new RequestOptions()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter())
                .into(imageView);
    }

    /**
     * The same placeholder resource is shown while loading and when loading fails. centerInside
     * fits the whole image in the view without cropping.
     */
    public static void loadImageCenterInside(Context context, Uri uri, int placeholder, ImageView imageView) {
        Glide.with(context)
                .load(uri)
                .apply(new RequestOptions().placeholder(placeholder).error(placeholder).centerInside())
                .into(imageView);
    }

    /**
     * Fills the view and crops the overflow, with the same placeholder for loading and error.
     */
    public static void loadImageCenterCrop(Context context, Uri uri, int placeholder, ImageView imageView) {
        Glide.with(context)
                .load(uri)
                .apply(new RequestOptions().placeholder(placeholder).error(placeholder).centerCrop())
                .into(imageView);
    }

    public static void loadImageCircle(Context context, Uri uri, int placeholder, ImageView imageView) {
        // An orientation of 0 leaves the image unrotated before the circle crop.
        loadImageCircle(context, uri, placeholder, imageView, 0);
    }

    /**
     * Loads the image cropped to a circle, first turned clockwise by orientation degrees.
     */
    public static void loadImageCircle(Context context, Uri uri, int placeholder, ImageView imageView, int orientation) {
        // Rotate runs before CircleCrop, so the circle is cut from the already turned image. For
        // example, ExifUtil.getRotation gives 90 for an ORIENTATION_ROTATE_90 photo.
        Glide.with(context)
                .load(uri)
                .apply(new RequestOptions()
                        .placeholder(placeholder)
                        .error(placeholder)
                        .transform(new Rotate(orientation), new CircleCrop()))
                .into(imageView);
    }
}
