/*
 * Shows the current event's partners as a scrolling list. A flag passed through the fragment
 * arguments chooses whether the list holds entries typed as exhibitors or entries typed as
 * installations. View setup resolves the event's database and storage references and builds a
 * query and listener; each onStart clears the shared list and runs that listener once. A loaded
 * list is filtered and sorted by name, optionally marked with the booths the signed-in user has
 * scanned, handed to the adapter, and then walked one entry at a time to fetch each image URL from
 * storage. The progress bar and empty placeholder are toggled along that path, and an AR support
 * check caches its settled result in preferences.
 */
package com.dorvanor.conference.phoenixconvention.fragments.exhibitors;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.ar.core.ArCoreApk;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.ExhibitorsAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.models.EventPartners;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

/**
 *
 * Fragment showing a list of exhibitors
 *
 */
public class ExhibitorsListFragment extends ThemedFragment {

    private static final String TAG = ExhibitorsListFragment.class.getSimpleName();

    /**
     * Captured in onCreateView; the asynchronous callbacks post their view changes through it with
     * runOnUiThread.
     */
    private Activity mActivity;
    private View layoutPlaceholder;

    /**
     * Folder of partner images, where each entry's picture is looked up as its key plus ".jpg". It
     * stays null if resolving the event failed, and the image walk then makes no requests.
     */
    private StorageReference exhibitorStorageReference;
    /**
     * True lists exhibitors and false lists installations; it stays true when the fragment has no
     * arguments.
     */
    private Boolean isExhibitors = true;

    private RecyclerView recyclerView;
    /**
     * One list shared by the read listener, the scan check and the image walk, all of which change
     * it in place; onStart clears it before each reload.
     */
    private ArrayList<EventPartners> exhibitorsList;
    private ExhibitorsAdapter exhibitorsAdapter;
    private ProgressBar progressBar;

    // Data fetching elements
    private Query getAllExhibitorsQuery;
    /**
     * Built in setExhibitorListener and reused by every onStart, so the same listener object
     * serves each reload.
     */
    private ValueEventListener getAllExhibitorsListener;

    private DatabaseReference exhibitorsListDataReference;
    /**
     * Node under the event keyed by the signed-in user's id; its child keys are matched against
     * partner keys to mark scanned booths.
     */
    private DatabaseReference eventParticipantExhibitorsDatabaseReference;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, which is
     * why values travel through newInstance and the arguments bundle instead.
     */
    public ExhibitorsListFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment ExhibitorsListFragment.
     */
    public static ExhibitorsListFragment newInstance(Boolean isExhibitor) {
        ExhibitorsListFragment fragment = new ExhibitorsListFragment();
        Bundle args = new Bundle();
        // Read back in onCreate under the same key; the arguments bundle survives recreation,
        // unlike a field set here.
        args.putBoolean("is_exhibitor", isExhibitor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getBoolean yields false when the key is absent, so only a fragment with no arguments
            // bundle at all keeps the default of true.
            isExhibitors = getArguments().getBoolean("is_exhibitor");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_exhibitors_list, container, false);
        mActivity = getActivity();
        layoutPlaceholder = view.findViewById(R.id.layout_placeholder);

        progressBar = view.findViewById(R.id.progress_bar);
        // Stays visible until a load path hides it: the empty result, a failed read, or the end of
        // loading.
        progressBar.setVisibility(View.VISIBLE);

        // Resolves the database and storage references for the current event
        try {
            // Any exception while resolving is printed, and every reference not yet assigned stays
            // null; setExhibitorListener then fails on a null database reference and builds no
            // query.
            exhibitorsListDataReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
            exhibitorStorageReference = StorageHelper.getStorageRefForEventPartners(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
            eventParticipantExhibitorsDatabaseReference = DatabaseTablesHelper.getEventParticipantExhibitorsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        exhibitorsList = new ArrayList<>();
        recyclerView = view.findViewById(R.id.recycler_view_list);
        // The adapter is given the list object that the listeners fill later; setData is called
        // again once loading ends.
        exhibitorsAdapter = new ExhibitorsAdapter(mActivity, exhibitorsList);

        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(exhibitorsAdapter);

        // The key is written only after a non-transient answer, so the check runs again on later
        // views until one arrives.
        if (!ConstantsHelper.getPreference(getContext()).contains("ar-supported")) {
            checkArSupported();
        }

        // Only builds the query; loading waits for onStart, which follows view creation.
        setExhibitorListener();
        return view;
    }

    private void checkArSupported() {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(getContext());

        // A transient state means ARCore has not finished checking, so the same check is posted
        // again after 200 ms on this thread's handler.
        if(availability.isTransient()) {
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Once the fragment has left, the check waits for its next view.
                            if (isAdded()) checkArSupported();
                        }
                    },
                    200);
        } else {
            // Only a settled answer is stored; a transient one is not an answer yet.
            ConstantsHelper.setPrefsArSupported(getContext(), availability.isSupported());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Usual path, because onCreateView already built the query. The list is cleared first so
        // the listener's adds start from empty instead of stacking onto the previous start's
        // entries.
        if(getAllExhibitorsQuery!= null && getAllExhibitorsListener!=null){
            if(exhibitorsList!=null)
                exhibitorsList.clear();
            getAllExhibitorsQuery.removeEventListener(getAllExhibitorsListener);
            // keepSynced asks the client to keep this query's data synced locally, so later
            // one-shot reads can be served from that copy.
            getAllExhibitorsQuery.keepSynced(true);
            getAllExhibitorsQuery.addListenerForSingleValueEvent(getAllExhibitorsListener);
        }
        else{
            // Reached when onCreateView built no query; building is retried with whatever
            // references exist.
            if(exhibitorsList!=null)
                exhibitorsList.clear();
            setExhibitorListener();
            // Still no query when the event's references could not be made.
            if (getAllExhibitorsQuery == null) return;
            getAllExhibitorsQuery.keepSynced(true);
            getAllExhibitorsQuery.addListenerForSingleValueEvent(getAllExhibitorsListener);
        }
    }


    private void setExhibitorListener(){
        // A null exhibitorsListDataReference throws here and is caught. The query and listener
        // keep their earlier values, which are null on the first call, so onStart returns early.
        try {
            // This only builds the query and listener and attaches nothing. onStart attaches the
            // listener as a one-shot read, so the list loads again on every start.
            // Installations are typed otherwise, so only the exhibitors' read asks for the type.
            getAllExhibitorsQuery = isExhibitors ? exhibitorsListDataReference.orderByChild("type").equalTo("exhibitor")
                    : exhibitorsListDataReference.orderByChild("type");
            getAllExhibitorsListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if (snapshot != null) {
                        // Each child is one partner record. EventPartners is built from it once to
                        // test the type, and again to store it.
                        for (DataSnapshot snap : snapshot.getChildren()) {
                            EventPartners eventPartner = new EventPartners(snap);
                            // Entries whose trimmed type equals or contains "exhibitor" in any
                            // case are kept only in exhibitor mode.
                            // Types containing "installation" are kept only when isExhibitors is
                            // false. Any other type is dropped.
                            if (eventPartner.getType().trim().equalsIgnoreCase("exhibitor") || eventPartner.getType().trim().toLowerCase().contains("exhibitor")) {
                                // For example, with isExhibitors true, the types "Exhibitor " and
                                // "Gold exhibitor" are kept and "installation" is dropped. With it
                                // false only "installation" stays, and "Installation" would not
                                // match because that test is case-sensitive.
                                if (isExhibitors) {
                                    exhibitorsList.add(new EventPartners(snap));
                                }
                            } else if (eventPartner.getType().trim().contains("installation")) {
                                if (!isExhibitors) {
                                    exhibitorsList.add(new EventPartners(snap));
                                }
                            }
                        }

                        // Sorting comes before any adapter update, so the scan check and the image
                        // walk use the final indexes.
                        sortAlphabetically();
                        /** Avoids procession when the exhibitors list is empty */
                        if (exhibitorsList.size() > 0) {
                            // The placeholder hides as soon as there is something to show; the
                            // progress bar stays up until a later step.
                            mActivity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            layoutPlaceholder.setVisibility(View.GONE);
                                        }
                                    }
                            );
                            // With the TradeX preference on, scan flags are fetched before the
                            // adapter sees the list. Otherwise the list goes straight to the
                            // adapter and the image walk starts at index 0.
                            if (ConstantsHelper.getPrefsTradeXEnabled(mActivity)) {
                                checkIfScannedBooth();
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                exhibitorsAdapter.setData(exhibitorsList);
                                getImageUri(0);
                            }
                        } else {
                            // Nothing passed the filter, so progress stops and the placeholder
                            // fills the empty screen.
                            mActivity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            layoutPlaceholder.setVisibility(View.VISIBLE);
                                        }
                                    }
                            );
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                    Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
                    // Firebase delivers this callback on the main thread, so the views are changed
                    // directly rather than through runOnUiThread.
                    progressBar.setVisibility(View.GONE);
                    layoutPlaceholder.setVisibility(View.VISIBLE);
                }
            };
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every outcome here ends the same way: hide progress, hand the list to the adapter, and start
     * the image walk at index 0. Only the scan flags differ.
     */
    private void checkIfScannedBooth() {
        Log.e("TAG", "IS CHECKING OF BOOTHS SCANNED BEING CALLED");
        // Without the participant reference, the list is shown with no scan flags.
        if (eventParticipantExhibitorsDatabaseReference != null) {
            eventParticipantExhibitorsDatabaseReference.keepSynced(true);
            eventParticipantExhibitorsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // An absent node has a null value and takes the else branch, which shows the
                    // list unflagged.
                    if (snapshot != null && snapshot.getValue() != null) {
                        // For example, keys a and c against partners a, b and c mark a and c as
                        // scanned and leave b untouched. contains on an ArrayList is a linear
                        // search, so the cost grows with both lists.
                        ArrayList<String> keys = new ArrayList<>();
                        for (DataSnapshot snap : snapshot.getChildren()) {
                            keys.add(snap.getKey());
                        }

                        for (EventPartners partners : exhibitorsList) {
                            if (keys.contains(partners.getKey())) {
                                partners.setScanned(true);
                            }
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        exhibitorsAdapter.setData(exhibitorsList);
                        getImageUri(0);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        exhibitorsAdapter.setData(exhibitorsList);
                        getImageUri(0);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e("Check Scan", databaseError.getDetails());
                    Log.e("Check Scan", databaseError.getMessage());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    // A failed read still shows the list, just without scan flags.
                    exhibitorsAdapter.setData(exhibitorsList);
                    getImageUri(0);
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            exhibitorsAdapter.setData(exhibitorsList);
            getImageUri(0);
        }
    }

    /**
     * Fetches image URLs one entry at a time. Each request's success or failure callback starts
     * the request for count + 1, and only the last index hides progress and hands the list to the
     * adapter again. For three entries that means requests for 0, 1 and 2 in turn, then one
     * setData.
     */
    private void getImageUri(final int count) {
        try {
            if (exhibitorStorageReference != null) {
                // An empty list makes get(0) throw here; the outer catch absorbs it and nothing
                // more happens.
                exhibitorStorageReference.child(exhibitorsList.get(count).getKey() + ".jpg").getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                try {
                                    // A new onStart can clear the list while a request is in
                                    // flight, so the index is checked again before writing.
                                    if (uri != null && count < exhibitorsList.size() && exhibitorsList.get(count) != null) {
                                        exhibitorsList.get(count).setImageUrl(uri);
                                    }
                                    if ((count + 1) < exhibitorsList.size()) {
                                        getImageUri(count + 1);
                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        exhibitorsAdapter.setData(exhibitorsList);
                                    }
                                } catch (NullPointerException exception) {
                                    if ((count + 1) < exhibitorsList.size()) {
                                        getImageUri(count + 1);
                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                                        exhibitorsAdapter.setData(exhibitorsList);
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A missing or unreadable image skips that entry, and no image URL is set
                        // for it.
                        if ((count + 1) < exhibitorsList.size()) {
                            getImageUri(count + 1);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            exhibitorsAdapter.setData(exhibitorsList);
                        }
                    }
                });
            } else {
                // With no storage reference, the walk steps through every index synchronously
                // without requests, recursing once per entry, and then calls setData once.
                if ((count + 1) < exhibitorsList.size()) {
                    getImageUri(count + 1);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    exhibitorsAdapter.setData(exhibitorsList);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Reached when the list is empty or has shrunk below count; the walk then ends without
            // the final setData.
            e.printStackTrace();
        }
    }

    /**
     * Sorts by name ignoring case, so "apple" comes before "Banana". Entries without a name come
     * first, equal among themselves; a null entry compares as equal to any.
     */
    private void sortAlphabetically() {
        try {
            // Collections.sort is stable, so entries with equal lower-cased names keep the order
            // the read gave them. toLowerCase uses the default locale.
            Collections.sort(exhibitorsList, new Comparator<EventPartners>() {
                public int compare(final EventPartners object1, final EventPartners object2) {
                    if (object1 != null && object2 != null && object1.getName() != null && object2.getName() != null) {
                        return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
                    }
                    if (object1 != null && object2 != null) return Boolean.compare(object1.getName() != null, object2.getName() != null);
                    return 0;
                }
            });
        } catch(ConcurrentModificationException e) {
            e.printStackTrace();
        }

    }

}
