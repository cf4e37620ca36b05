/*
 * Shows a how-to PDF for QR codes inside a PDFView. The document is kept as a file named by
 * fileName in app-managed storage. If it is not there yet, it is downloaded from Firebase Storage
 * for the current event; otherwise the stored copy is loaded directly. Loading starts from
 * onCreateView when the write-storage permission is already granted, or from
 * onRequestPermissionsResult once it is granted, and each step that touches views first checks
 * isAdded because the download completes asynchronously.
 */
package com.dorvanor.conference.phoenixconvention.fragments.info;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.io.File;

public class HowUseQRFragment extends ThemedFragment {

  private PDFView pdfView;
  private ProgressBar progressBar;
  /**
   * The same name is used for the existence check, creation and reading, so after one successful
   * download later visits skip the network.
   */
  private static final String fileName="How To Use QR.pdf";
  private static final String TAG = HowUseQRFragment.class.getSimpleName();

  /**
   * Placeholder shown in place of the PDF when the download fails.
   */
  private LinearLayout llEmptyState;

  public HowUseQRFragment() {
    // Required empty public constructor
  }

  public static HowUseQRFragment newInstance() {
    Bundle args = new Bundle();
    HowUseQRFragment fragment = new HowUseQRFragment();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_how_use_qr, container, false);

    //This changes the current Toolbar title without changing the original title label for this Fragment
    FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_how_to_use_qr_code), false);

    pdfView=rootView.findViewById(R.id.pdf_view);
    progressBar=rootView.findViewById(R.id.progress_bar);
    llEmptyState=rootView.findViewById(R.id.layout_placeholder);

    // Loading goes ahead only if write-storage permission is already granted here; otherwise it
    // waits for onRequestPermissionsResult.
    if (isAdded())
    {
      PermissionUtil permissionUtil =new PermissionUtil(
              getContext(),
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionUtil.isPermissionGranted())
      {
        getDocument();
      }
    }

    return rootView;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      // Storage permission request
      case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
        // An empty result array means the request was interrupted; only the first entry is
        // checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          if (isAdded())
          {
            getDocument();
          }
        }
      }
    }
  }

  private void getDocument(){

    if (!ConstantsHelper.doesPermanentFileExists(getActivity(),fileName)){
      Log.e(TAG, "getDocument: file does not exists");
      // The file is created before the download so getFile has a target to write into.
      File permanentFile = ConstantsHelper.createPermanentFile(getActivity(),fileName);
        StorageHelper.getStorageRefForReadingHowUseQR(ConferenceApplication.getInstance().getRootFirebaseStorage()
                , ConferenceApplication.getInstance().getEvent().getEventId())
                .getFile(permanentFile)
                .addOnSuccessListener(taskSnapshot -> {
                    Log.e(TAG, "getDocument: file downloaded");
                    // Views are touched only while the fragment is attached, since the download
                    // may finish after the user has left.
                    if (isAdded())
                    {
                      pdfView.fromFile(permanentFile).load();
                      pdfView.setVisibility(View.VISIBLE);
                      progressBar.setVisibility(View.GONE);
                    }
                })
                .addOnFailureListener(e -> {
                  // On failure the progress bar gives way to the placeholder, and the PDF view
                  // keeps its inflated visibility.
                  if (isAdded())
                  {
                    progressBar.setVisibility(View.GONE);
                    llEmptyState.setVisibility(View.VISIBLE);
                  }

                });

    }else {
      Log.e(TAG, "getDocument: file exists");
      // The stored copy loads synchronously here, but the same attach check guards the view
      // updates.
      if (isAdded())
      {
        pdfView.fromFile(ConstantsHelper.getExistingPermanentFile(getActivity(), fileName)).load();
        pdfView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
      }

    }
  }
}
