/*
 * Loads the event's nominees and the nominee categories from the Realtime Database and shows one
 * row per category, each with its nominees. Both reads are single-value reads whose callbacks
 * append to two shared list fields, and grouping builds the rows in category order. The inflated
 * view is kept in a field, so setup and both reads happen only on the first onCreateView. The
 * nominees read alone hides the progress bar and shows or hides the empty-state layout.
 */
package com.dorvanor.conference.phoenixconvention.fragments.nominees;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.models.Nominee;
import com.dorvanor.conference.phoenixconvention.models.NomineeCategories;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NomineesFragment extends ThemedFragment {

    private static final String TAG = NomineesFragment.class.getSimpleName();

    private ProgressBar pbLoading;

    private LinearLayout llEmptyState;

    private DatabaseReference nomineeCategoriesDatabaseReference;
    private DatabaseReference eventNomineesDatabaseReference;

    private View view;

    private RecyclerView mainRecyclerView;

    /**
     * These lists are only appended to; the reads that fill them start once per fragment instance
     * because of the view check in onCreateView.
     */
    private List<NomineeCategories> nomineeCategories = new ArrayList<>();
    private List<Nominee> nominees = new ArrayList<>();

    public NomineesFragment() {
    }

    public static NomineesFragment newInstance() {
        Bundle args = new Bundle();

        NomineesFragment fragment = new NomineesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_nominees), false);

        // A view kept from an earlier call is returned as it is, so coming back to this fragment
        // neither inflates again nor reloads data.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_nominees, container, false);
            pbLoading = view.findViewById(R.id.progress_bar);
            llEmptyState = view.findViewById(R.id.layout_placeholder);
            mainRecyclerView = view.findViewById(R.id.rvNominees_MainRecyclerView);
            mainRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            try {
                // loads nominees reference
                eventNomineesDatabaseReference = DatabaseTablesHelper.getEventNomineesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());

                // loads nominee categories references
                nomineeCategoriesDatabaseReference = DatabaseTablesHelper.getNomineeCategoriesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference());

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // The two reads run independently. Grouping happens when the nominees arrive, and again
            // when the categories arrive after them.
            getNomineeCategories();
            getNominees();
        }

        return view;
    }

    private void getNomineeCategories() {

        // The children arrive ordered by order, and sortCategoriesOrder sorts the list by order
        // again after they are added.
        this.nomineeCategoriesDatabaseReference.orderByChild("order")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for(DataSnapshot ds : dataSnapshot.getChildren()){
                            // The cast needs order stored as a whole number, which the database
                            // client returns as a Long; a name child must exist or toString
                            // throws.
                            nomineeCategories.add(new NomineeCategories(ds.getKey(),
                                    ds.child("name").getValue().toString(),
                                    (long) ds.child("order").getValue()));
                        }

                        sortCategoriesOrder();
                        // If nominees are already here, this is the second grouping; the first ran
                        // with no categories and produced an empty set of rows.
                        if (!nominees.isEmpty()) groupNomineesByCategory();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Only logged: no rows are built, and the spinner and empty state are left
                        // to the nominees read.
                        Log.e(TAG, "onCancelled: " + databaseError.getMessage());
                    }
                });
    }

    private void getNominees() {

        this.eventNomineesDatabaseReference.orderByChild("category")
                .addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            nominees.add(new Nominee(ds));
                        }

                        // An event with no nominees shows the empty state and never groups, even
                        // after the categories arrive.
                        if (!nominees.isEmpty()) {
                            groupNomineesByCategory();
                            llEmptyState.setVisibility(View.GONE);
                        } else {
                            llEmptyState.setVisibility(View.VISIBLE);
                        }

                        pbLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed read is shown the same way as an event without nominees.
                        llEmptyState.setVisibility(View.VISIBLE);
                        pbLoading.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Walks the categories in sorted order and adds every nominee whose category equals the
     * category key, so the cost is categories times nominees. A category with no match still
     * becomes a row with an empty grid, and a nominee whose category matches no key appears
     * nowhere. For example, categories k1 and k2 with nominees in k2, k2 and k9 give a row k1 with
     * none and a row k2 with two, and the k9 nominee is not shown.
     */
    private void groupNomineesByCategory() {

        List<NomineeCategories> categoriesWithNominees = new ArrayList<>();

        for (int i = 0; i < nomineeCategories.size(); i++) {
            NomineeCategories nmCategory = nomineeCategories.get(i);

            for (int j = 0; j < nominees.size(); j++) {
                if (nominees.get(j).getCategory().equals(nmCategory.getCategoryKey())) {
                    nmCategory.addNominees(nominees.get(j));
                }
            }

            categoriesWithNominees.add(nmCategory);
        }

        loadRecyclerView(categoriesWithNominees);
    }

    private void sortCategoriesOrder() {

        Collections.sort(nomineeCategories, new Comparator<NomineeCategories>() {
            @Override
            public int compare(NomineeCategories nm0, NomineeCategories nm1) {
                return nm0.getCategoryOrder().compareTo(nm1.getCategoryOrder());
            }
        });
    }

    /**
     * Each call sets a new adapter, replacing any rows from an earlier grouping.
     */
    private void loadRecyclerView(List<NomineeCategories> list) {
        NomineeCategoriesListAdapter adapter = new NomineeCategoriesListAdapter(getActivity(), list);
        mainRecyclerView.setAdapter(adapter);
    }
}
