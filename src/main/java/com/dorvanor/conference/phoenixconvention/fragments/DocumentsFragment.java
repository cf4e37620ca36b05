/*
 * Shows the current event's documents in a list and downloads and opens the one the user taps.
 * onCreate gets an EventDocumentsViewModel and points it at a repository for the event id stored
 * in preferences. onCreateView builds the adapter and the storage reference. Each onStart, and
 * each granted permission result, calls startDocumentQuery once both read and write permission
 * checks pass. Its observer fills the list and hands a sorted copy to the adapter. The adapter's
 * tap callback reuses a saved file or downloads one, then opens it with ACTION_VIEW, falling back
 * to ACTION_SEND. isDownloadingDocument allows one download at a time.
 */
package com.dorvanor.conference.phoenixconvention.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.DocumentsAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.models.EventDocuments;
import com.dorvanor.conference.phoenixconvention.repositories.EventDocumentsRepository;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.dorvanor.conference.phoenixconvention.viewmodels.EventDocumentsViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.ViewModelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the adapter's DocumentsCallbacks, so taps in the list arrive at
 * onDocumentDownloadRequested.
 */
public class DocumentsFragment extends ThemedFragment
        implements DocumentsAdapter.DocumentsCallbacks {

    private static final String TAG = DocumentsFragment.class.getSimpleName();

    /**
     * Cached in onCreateView and used afterwards for toasts, permission checks, intents and file
     * paths, so those steps need the view to have been created first.
     */
    private Activity mActivity;

    /**
     * Set when a request starts and cleared in the download's success or failure listener, or at
     * once when the file is already saved. While it is true, new taps only get a toast.
     */
    private boolean isDownloadingDocument = false;

    private RecyclerView recyclerViewDocumentsList;
    private DocumentsAdapter documentsAdapter;

    private DatabaseReference eventDocumentsDatabaseReference;
    private StorageReference documentStorageReference;

    /**
     * Filled by the observer in startDocumentQuery and cleared before each new query. What the
     * adapter is given comes from sortList, which builds a new list from this one.
     */
    private ArrayList<EventDocuments> eventDocumentsArrayList;

    /**
     * Read from the arguments in onCreateView, with "" when the key is absent, and passed on to
     * the new instance that restartFragment creates.
     */
    private String title;

    private EventDocumentsViewModel eventDocumentsViewModel;
    /**
     * Set to the fragment itself. The same owner is used both to remove old observers and to add
     * the new one, so each query replaces the previous observer.
     */
    private LifecycleOwner lifecycleOwner;
    private Query getDocumentsQuery;

    private View layoutPlaceholder, layoutDocumentProgress;
    private ProgressBar progressBar;
    private TextView textViewDocumentProgress;

    /**
     * Stores the title under the "title" key that onCreateView reads back. Putting it in the
     * arguments bundle lets it survive when the system re-creates the fragment.
     */
    public static DocumentsFragment newInstance(String title) {
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init runs on every onCreate, each time with a new repository built from the event id
        // stored in preferences.
        eventDocumentsViewModel =
                ViewModelHelper.getViewModelProvider(getActivity(), null)
                        .get(EventDocumentsViewModel.class);
        eventDocumentsViewModel.init(
                new EventDocumentsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();
        lifecycleOwner = this;

        View v = inflater.inflate(R.layout.fragment_documents, container, false);

        // If a helper throws IllegalArgumentException, the error is only logged and
        // documentStorageReference stays null. A later tap then fails inside the try in
        // onDocumentDownloadRequested and ends in restartFragment.
        try {
            initializeDatabaseReference();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error initializing database reference", e);
        }

        // The list is created before the adapter so the adapter is constructed with the same
        // object. startDocumentQuery later clears this list and refills it.
        eventDocumentsArrayList = new ArrayList<>();
        documentsAdapter = new DocumentsAdapter(mActivity, eventDocumentsArrayList, this);

        layoutDocumentProgress = v.findViewById(R.id.layout_document_progress);
        textViewDocumentProgress = v.findViewById(R.id.textview_progress);

        recyclerViewDocumentsList = v.findViewById(R.id.recycler_view_documents);
        layoutPlaceholder = v.findViewById(R.id.layout_placeholder);
        progressBar = v.findViewById(R.id.progress_bar);
        recyclerViewDocumentsList.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerViewDocumentsList.setAdapter(documentsAdapter);

        if (getArguments() != null) {
            title = getArguments().getString("title", "");
        }

        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        return v;
    }

    private void initializeDatabaseReference() throws IllegalArgumentException {
        eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(
        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
        ConferenceApplication.getInstance().getEvent().getEventId());

        documentStorageReference = StorageHelper.getStorageRefForReadingDocuments(
                ConferenceApplication.getInstance().getRootFirebaseStorage(),
                ConferenceApplication.getInstance().getEvent().getEventId());
    }

    /**
     * Handles when the fragment needs to be restarted.
     *
     */
    private void restartFragment() {
        // Does nothing once the activity reference is gone. Otherwise it shows a toast. Only when
        // the host is a DashboardActivity is this fragment then replaced by a new instance with
        // the same title, whose isDownloadingDocument starts out false.
        if (mActivity != null) {
            Toast.makeText(mActivity,
                    "An error occurred while downloading the document. Please try again.",
                    Toast.LENGTH_SHORT).show();
            if (mActivity instanceof DashboardActivity) {
                Log.d(TAG, "Restarting fragment");
                ((DashboardActivity) mActivity).changeFragment(newInstance(title), TAG, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the first grant result is checked. The read request also checks the write
            // permission before querying, while the write request queries as soon as it is granted.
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

    @Override
    public void onStart() {
        super.onStart();

        // Runs every time the fragment starts, so the query is rebuilt on each return. Without
        // both permissions nothing is queried here, and the list waits for
        // onRequestPermissionsResult.
        PermissionUtil readPermission = new PermissionUtil(
                mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writePermission = new PermissionUtil(
                mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(readPermission.isPermissionGranted() && writePermission.isPermissionGranted()) {
            startDocumentQuery();
        }
    }

    /**
     * Reached from onStart and from both permission results, so it can run more than once for the
     * same view.
     */
    private void startDocumentQuery() {
        try {
            if(eventDocumentsArrayList != null) {
                // Clearing the list and the adapter first lets the observer fill an empty list
                // instead of appending to old results.
                eventDocumentsArrayList.clear();
            }
            if(documentsAdapter != null) {
                documentsAdapter.clearData();
            }

            if(eventDocumentsViewModel != null) {
                // Removing earlier observers before adding one keeps repeated calls from stacking
                // observers that would each append the same documents.
                eventDocumentsViewModel.removeAllObservers(lifecycleOwner);
                eventDocumentsViewModel.getEventDocumentList().observe(lifecycleOwner, new Observer<List<EventDocuments>>() {
                    @Override
                    public void onChanged(List<EventDocuments> documents) {
                        // A null list and an empty list both end with the placeholder shown; in
                        // every branch the progress bar is hidden.
                        if(documents != null) {
                            Iterator<EventDocuments> iterator = documents.iterator();
                            while(iterator.hasNext()) {
                                EventDocuments newDoc = iterator.next();
                                eventDocumentsArrayList.add(newDoc);
                            }
                            if (eventDocumentsArrayList.size() > 0) {
                                progressBar.setVisibility(View.GONE);
                                layoutPlaceholder.setVisibility(View.GONE);
                                // The adapter receives the new list built by sortList, not
                                // eventDocumentsArrayList itself.
                                documentsAdapter.setData(sortList(eventDocumentsArrayList));
                            } else {
                                progressBar.setVisibility(View.GONE);
                                layoutPlaceholder.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            layoutPlaceholder.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Documents without a header come first, ordered by lower-cased name, then documents with a
     * header, ordered by lower-cased header. For example, "b" and "A" without a header and "C"
     * with one give A, b, C.
     */
    private ArrayList<EventDocuments> sortList(ArrayList<EventDocuments> eventDocumentsArrayList) {
        // Both sort helpers sort in place and return the list they were given. The input list is
        // only read here, while the two split lists are reordered.
        ArrayList<EventDocuments> finalList = new ArrayList<>();
        ArrayList<EventDocuments> eventDocHeaderList = new ArrayList<>();
        ArrayList<EventDocuments> eventDocDefault = new ArrayList<>();
        //Get headers and general list of documents
        Iterator<EventDocuments> documentsIterator = eventDocumentsArrayList.iterator();
        while(documentsIterator.hasNext()){
            EventDocuments eventDocuments = documentsIterator.next();
            // A header counts only when it is non-null and non-empty, so a document with header ""
            // is sorted by name with the others.
            if(eventDocuments.getHeader() != null && !eventDocuments.getHeader().isEmpty()){
                eventDocHeaderList.add(eventDocuments);
            } else {
                eventDocDefault.add(eventDocuments);
            }
        }
        //Sort documents in alphabetical order
        eventDocDefault = sortAlphabetically(eventDocDefault);
        finalList.addAll(eventDocDefault);
        //Sort headers
        eventDocHeaderList = sortHeader(eventDocHeaderList);
        finalList.addAll(eventDocHeaderList);
        return finalList;
    }

    private ArrayList<EventDocuments> sortHeader(ArrayList<EventDocuments> eventDocumentsArrayList) {
        try {
            // Compares lower-cased headers, so "agenda" comes before "Workshops". sortList passes
            // only non-empty headers. Collections.sort is stable, so documents sharing a header
            // keep the order they had in the input.
            Collections.sort(eventDocumentsArrayList, new Comparator<EventDocuments>() {
                @Override
                public int compare(EventDocuments o1, EventDocuments o2) {
                    if (o1 == null || o2 == null || o1.getHeader() == null || o2.getHeader() == null) {
                        return 0;
                    }
                    return o1.getHeader().toLowerCase().compareTo(o2.getHeader().toLowerCase());
                }
            });
        } catch (ConcurrentModificationException cme){
            cme.printStackTrace();
        }
        return eventDocumentsArrayList;
    }

    private ArrayList<EventDocuments> sortAlphabetically(ArrayList<EventDocuments> eventDocumentsArrayList) {
        try {
            // Same scheme applied to lower-cased names: "alpha" sorts before "Beta", though plain
            // compareTo would put 'B' before 'a'. A null document or name compares as equal.
            Collections.sort(eventDocumentsArrayList, new Comparator<EventDocuments>() {
                @Override
                public int compare(EventDocuments o1, EventDocuments o2) {
                    if (o1 == null || o2 == null || o1.getName() == null || o2.getName() == null) {
                        return 0;
                    }
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
            });
        } catch (ConcurrentModificationException cme){
            cme.printStackTrace();
        }
        return eventDocumentsArrayList;
    }

    @Override
    public void onDocumentDownloadRequested(final EventDocuments eventDocuments) {
        // Only one request runs at a time. A tap while the flag is set falls through to the toast
        // at the end of this method.
        if(!isDownloadingDocument) {
            isDownloadingDocument = true;
            try {
                // runOnUiThread runs the Runnable at once when called on the UI thread, and
                // otherwise posts it. The progress text is reset to 0% for each new request.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewDocumentProgress.setText("0%");
                        layoutDocumentProgress.setVisibility(View.VISIBLE);
                    }
                });
                // Saved files are looked up by document name. A hit skips the download and goes to
                // the else branch, which opens the saved copy.
                if (!ConstantsHelper.doesPermanentFileExists(mActivity, eventDocuments.getName())) {
                    final File file = ConstantsHelper.createPermanentFile(mActivity, eventDocuments.getName());
                    // The remote object's path is the document key with the file extension
                    // appended directly, while the local file is named after the document name.
                    documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension())
                            .getFile(file)
                            .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    layoutDocumentProgress.setVisibility(View.GONE);
                                    // The flag is cleared before any viewer is started, so a
                                    // missing viewer app still leaves the next tap free to run.
                                    isDownloadingDocument = false;
                                    if (file != null) {
                                        Log.d(TAG, "File successfully downloaded");
                                        // The URI comes from the saved-file path helper for the
                                        // document name, not from the task snapshot.
                                        eventDocuments.setDocumentUri(ConstantsHelper.getExistingPermanentFilePathUri(mActivity, eventDocuments.getName()));
                                    }
                                    if (eventDocuments.getDocumentUri() != null) {

                                        Log.d(TAG, "BEFORE URI: " + eventDocuments.getDocumentUri());

                                        Intent viewDocIntent = new Intent(Intent.ACTION_VIEW);

                                        Log.d(TAG, eventDocuments.toString());

                                        Log.d(TAG, "AFTER URI: " + eventDocuments.getDocumentUri());

                                        viewDocIntent.setData(eventDocuments.getDocumentUri());
                                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
                                        // read the URI when it is a content URI.
                                        // FLAG_ACTIVITY_NEW_TASK starts that app in its own task.
                                        viewDocIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        try {
                                            mActivity.startActivity(viewDocIntent);
                                        } catch (ActivityNotFoundException ex) {
                                            //No handler for intent, try sending it as a SEND intent instead
                                            try {
                                                // ACTION_SEND carries the same URI both as data and
                                                // as EXTRA_STREAM. If neither intent finds a
                                                // handler, a long toast is shown.
                                                Intent sendDocIntent = new Intent(Intent.ACTION_SEND);
                                                sendDocIntent.setData(eventDocuments.getDocumentUri());
                                                sendDocIntent.putExtra(Intent.EXTRA_STREAM, eventDocuments.getDocumentUri());
                                                sendDocIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                mActivity.startActivity(sendDocIntent);
                                            } catch (ActivityNotFoundException ex2) {
                                                Toast.makeText(mActivity, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } else {
                                        ToastUtil.makeToast(mActivity, "Error in downloading document");
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    isDownloadingDocument = false;
                                    // A partial file would be opened by later taps in place of a
                                    // new download.
                                    file.delete();
                                    Log.e(TAG, "Failed to download document", exception);
                                    ToastUtil.makeToast(mActivity, "Error in downloading document");
                                    layoutDocumentProgress.setVisibility(View.GONE);
                                }
                            })
                            .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    // Example: 512 of 2048 bytes gives 25.0, shown as "25%". The
                                    // int cast truncates, so 99.9 shows as "99%".
                                    double percentage = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                                    textViewDocumentProgress.setText(((int) percentage) + "%");
                                }
                            });
                } else {
                    try {
                        // For a saved file no download runs, so the progress view is hidden and
                        // the flag cleared right away.
                        layoutDocumentProgress.setVisibility(View.GONE);
                        isDownloadingDocument = false;
                        eventDocuments.setDocumentUri(ConstantsHelper.getExistingPermanentFilePathUri(mActivity, eventDocuments.getName()));
                        if (eventDocuments.getDocumentUri() != null) {
                            Intent viewDocIntent = new Intent(Intent.ACTION_VIEW);

                            viewDocIntent.setData(eventDocuments.getDocumentUri());
                            viewDocIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            try {
                                mActivity.startActivity(viewDocIntent);
                            } catch (ActivityNotFoundException ex) {
                                //No handler for intent, try sending it as a SEND intent instead
                                try {
                                    Intent sendDocIntent = new Intent(Intent.ACTION_SEND);

                                    sendDocIntent.setData(eventDocuments.getDocumentUri());
                                    sendDocIntent.putExtra(Intent.EXTRA_STREAM, eventDocuments.getDocumentUri());
                                    sendDocIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    mActivity.startActivity(sendDocIntent);
                                } catch (ActivityNotFoundException ex2) {
                                    Toast.makeText(mActivity, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error downloading documents");
                restartFragment();
            }
        } else {
            ToastUtil.makeToast(mActivity, "A file is still being downloaded, please try again once it's finished");
        }
    }
}
