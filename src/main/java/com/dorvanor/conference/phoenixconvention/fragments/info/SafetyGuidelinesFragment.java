/*
 * Displays the event's safety guidelines PDF, downloading it once into a permanent local file and
 * reusing that copy on later visits. Loading starts in onCreateView when write-storage permission
 * is already granted, or in onRequestPermissionsResult when a grant arrives for that request code.
 * getDocument loads an existing file straight into the PDF view. Otherwise it starts a Firebase
 * Storage download for the current event id and loads the file on success. On failure the progress
 * bar gives way to an empty-state layout.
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

import androidx.annotation.NonNull;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.io.File;

public class SafetyGuidelinesFragment extends ThemedFragment {

    private static final String TAG = SafetyGuidelinesFragment.class.getSimpleName();
    private PDFView pdfView;
    /**
     * The same name is used both to test for the cached file and to create it, so after a
     * successful download later calls find the file and skip the network.
     */
    private static final String fileName = "Safety Guidelines.pdf";

    private ProgressBar progressBar;
    private LinearLayout llEmptyState;

    public SafetyGuidelinesFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     */
    public static SafetyGuidelinesFragment newInstance() {
        // The arguments bundle is empty; nothing in this fragment reads it.
        SafetyGuidelinesFragment fragment = new SafetyGuidelinesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_safety_guidelines, container, false);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_safety_guidelines), false);
        pdfView = rootView.findViewById(R.id.pdf_view);
        progressBar = rootView.findViewById(R.id.progress_bar);
        llEmptyState = rootView.findViewById(R.id.layout_placeholder);

        // isAdded ensures getContext has a host before the permission check builds on it.
        if (isAdded()) {
            PermissionUtil writeExternalPermission = new PermissionUtil(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeExternalPermission.isPermissionGranted()) {
                getDocument();
            }
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Other request codes are ignored. The isAdded check keeps a late result from loading
            // into a fragment that has already been removed.
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && isAdded()) {
                    getDocument();
                }
            }
        }
    }

    private void getDocument() {
//        Check if permanent file exists
        if (!ConstantsHelper.doesPermanentFileExists(getActivity(), fileName)) {
            Log.e(TAG, "getDocument: file does not exists");
//            If not, download file
            final File file = ConstantsHelper.createPermanentFile(getActivity(), fileName);
            StorageReference safetyGuidelinesFileRef = StorageHelper.getStorageRefForReadingSafetyGuidelines
                    (ConferenceApplication.getInstance().getRootFirebaseStorage(),
                            ConferenceApplication.getInstance().getEvent().getEventId());
            // These listeners run after the download finishes, possibly after the user has left
            // the screen. Each one therefore checks isAdded before touching the views.
            safetyGuidelinesFileRef.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // Successfully downloaded data to local file
                    Log.e(TAG, "getDocument: file downloaded");
                    if (isAdded()) {
                        pdfView.fromFile(file).load();
                        pdfView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle any errors
                    if (isAdded()) {
                        progressBar.setVisibility(View.GONE);
                        // The placeholder replaces the spinner, and the PDF view keeps its
                        // previous visibility.
                        llEmptyState.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            Log.e(TAG, "getDocument: file exists");
//            Else, get existing file
            if (isAdded()) {
                // No network is used on this branch; the cached copy is loaded directly.
                pdfView.fromFile(ConstantsHelper.
                        getExistingPermanentFile(getActivity(), fileName)).load();
                pdfView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
