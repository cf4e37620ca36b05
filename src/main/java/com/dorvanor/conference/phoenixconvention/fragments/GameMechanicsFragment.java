/*
 * Fetches one fixed document record for the event from the database, downloads its file into the
 * cache directory and shows it in a PDFView. onCreateView sets the references only when the
 * application has an event and both Firebase roots. onStart, or a granted permission result, then
 * calls startDocumentQuery once the read and write checks pass. The single read builds an
 * EventDocuments, downloadDocumentFile saves the file to localFile, and setPdfView loads it.
 * onDetach deletes localFile unless the activity is changing configuration.
 */
package com.dorvanor.conference.phoenixconvention.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.models.EventDocuments;

import java.io.File;
import java.io.IOException;

public class GameMechanicsFragment extends Fragment {
    private Activity mActivity;

    /**
     * Child key, under the event's documents node, of the one record this fragment reads.
     */
    private final String GAME_MECHANICS_ID = "-KuTFtiX9697KU-96TzB";

    private DatabaseReference eventDocumentsDatabaseReference;
    private StorageReference documentStorageReference;

    /**
     * Set from the database read and then given the downloaded file's URI. The download and PDF
     * steps both read it from here.
     */
    private EventDocuments eventDocuments;
    /**
     * The current cached copy, replaced on each download and deleted in onDetach.
     */
    private File localFile;

    private String title;

    private PDFView pdfView;
    private ProgressBar progressBar;

    /**
     * Android re-creates fragments through a public no-argument constructor, so any arguments go
     * through newInstance.
     */
    public GameMechanicsFragment(){

    }

    /**
     * The bundle is empty, so the "title" lookup in onCreateView falls back to "Game Mechanics".
     */
    public static GameMechanicsFragment newInstance(){
        GameMechanicsFragment gameMechanicsFragment = new GameMechanicsFragment();
        Bundle args = new Bundle();
        gameMechanicsFragment.setArguments(args);
        return gameMechanicsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();
        View v = inflater.inflate(R.layout.fragment_game_mechanics, container, false);

        // When any check fails, only a toast is shown. The references, progressBar and pdfView
        // stay null, and no title is set.
        if(ConferenceApplication.getInstance() == null
                || ConferenceApplication.getInstance().getEvent() == null
                || ConferenceApplication.getInstance().getRootFirebaseStorage() == null
                || ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() == null) {
            ToastUtil.makeToast(mActivity, "An error has occurred while loading the document please try again");
        } else {
            // Both references use the event id from preferences. If either helper throws, the
            // error is printed, and startDocumentQuery returns early while the database reference
            // is null.
            try {
                documentStorageReference = StorageHelper.getStorageRefForReadingDocuments(
                        ConferenceApplication.getInstance().getRootFirebaseStorage(),
                        ConstantsHelper.getPrefsEventId(mActivity));
                eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConstantsHelper.getPrefsEventId(mActivity));

            } catch (Exception e) {
                e.printStackTrace();
            }
            progressBar = v.findViewById(R.id.progress_bar);
            pdfView = v.findViewById(R.id.pdf_view);

            if (getArguments() != null) {
                title = getArguments().getString("title", "Game Mechanics");
            }
            FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the same gate as the documents list: both permission checks must pass before the
        // read starts.
        PermissionUtil readPermission = new PermissionUtil(
                mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writePermission = new PermissionUtil(
                mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(readPermission.isPermissionGranted() && writePermission.isPermissionGranted()) {
            startDocumentQuery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is read. A read grant starts the query only if write
        // permission is already granted; a write grant starts it directly.
        switch (requestCode) {
            case PermissionUtil.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil writePermission = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(writePermission.isPermissionGranted()) {
                        startDocumentQuery();
                    }
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
            }
            case PermissionUtil.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDocumentQuery();
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                break;
            }
        }
    }

    private void startDocumentQuery() {
        // Without the references (no event or storage root at view creation) there is nothing to
        // read.
        if (eventDocumentsDatabaseReference == null) return;
        // Shows the progress bar on the UI thread. It is hidden only after the PDF first renders.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        Query gameMechanicsQuery = eventDocumentsDatabaseReference.child(GAME_MECHANICS_ID);
        // keepSynced asks the client to keep this location synced in its local cache, so later
        // reads can be served from the local copy.
        gameMechanicsQuery.keepSynced(true);
        // The listener fires once and is then removed, so a later change to the record does not
        // reload the PDF.
        gameMechanicsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing record gives a snapshot with a null value, which leads to the
                // not-found toast.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    eventDocuments = new EventDocuments(dataSnapshot);
                    downloadDocumentFile();
                } else {
                    ToastUtil.makeToast(mActivity, "Game Mechanics Document Not Found");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Mechanics", databaseError.getMessage());
                Log.e("Mechanics", databaseError.getDetails());
                ToastUtil.makeToast(mActivity, "Game Mechanics Document Not Found");
            }
        });
    }

    private void downloadDocumentFile(){
        try {
            // Each call creates a new uniquely named file in the cache directory, prefixed by the
            // key, in place of the one an earlier start made. A key shorter than three characters
            // makes createTempFile throw IllegalArgumentException, which the IOException catch
            // does not handle.
            if (localFile != null) localFile.delete();
            localFile = File.createTempFile(eventDocuments.getKey(), null, mActivity.getCacheDir());
            // Uses the same remote path scheme as the documents list: the key, then the extension.
            // Success and failure are reported through the listeners after this method returns.
            documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension()).getFile(localFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            Log.e("Documents","Success In Loading");


                            if(localFile != null) {
                                // Uri.fromFile gives a file URI for the cached copy, which
                                // setPdfView loads.
                                eventDocuments.setDocumentUri(Uri.fromFile(localFile));
                            }

                            if (eventDocuments.getDocumentUri() != null) {

                                setPdfView();
                            } else {
                                ToastUtil.makeToast(mActivity, "Error in viewing document");
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            Log.e("Documents","Fail to download",exception);
                            ToastUtil.makeToast(mActivity, "Error in viewing document");
                        }
                    });
        }catch (IOException e){
            Log.e("Documents","IO Exception",e);
        }
    }

    private void setPdfView() {

        // Pages scroll vertically by swiping, double tap zooms, and the first page is shown first.
        // Annotations are not drawn, and there is no scroll handle or gap between pages.
        pdfView.fromUri(eventDocuments.getDocumentUri())
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages) {

                        // Hides the spinner on the UI thread once the first pages are drawn; the
                        // page count nbPages is not used.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                })
                .enableAnnotationRendering(false)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .spacing(0)
                .load();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Skipped during configuration changes. Otherwise only this fragment's file is deleted,
        // and other cached files stay.
        if(mActivity != null && !mActivity.isChangingConfigurations() && localFile != null) {
            deleteTempFiles(localFile);
        }
    }

    /**
     * Deletes a file, or a directory together with its contents depth first. It returns only
     * whether the top entry itself was deleted.
     */
    private boolean deleteTempFiles(File file) {
        // localFile is a plain file, so for it only the final delete runs.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if(children != null){
                for(File child : children){
                    if(child.isDirectory()){
                        deleteTempFiles(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }
        return file.delete();
    }
}
