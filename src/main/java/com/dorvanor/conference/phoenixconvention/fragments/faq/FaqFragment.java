/*
 * Shows the current event's FAQ entries in a vertical list, with a progress bar while loading and
 * a placeholder when there are none. onCreate gets the view model and initialises it with a
 * repository for the event id stored in preferences. onCreateView binds the views, sets the
 * toolbar title from the "title" argument and attaches an adapter over an initially empty list.
 * onStart shows the progress bar and observes the view model's FAQ list, and onStop asks the view
 * model to drop the observers tied to this fragment, so each start registers one fresh observer.
 */
package com.dorvanor.conference.phoenixconvention.fragments.faq;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.faq.FaqAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.models.Faq;
import com.dorvanor.conference.phoenixconvention.repositories.FaqRepository;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.dorvanor.conference.phoenixconvention.viewmodels.FaqViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends ThemedFragment {

    private static final String TAG = FaqFragment.class.getSimpleName();

    /**
     * Handed to the adapter at creation and starts empty, so the list shows nothing until the
     * first onChanged delivers data.
     */
    private ArrayList<Faq> mFaqArrayList = new ArrayList<>();
    private RecyclerView mFaqRecyclerView;
    private FaqAdapter mFaqAdapter;
    private Activity mActivity;
    private String title;
    private LifecycleOwner lifecycleOwner;
    private ProgressBar mProgressBar;
    private View layoutPlaceholder;

    private FaqViewModel faqViewModel;
    private FragmentActivity fragmentActivity;

    public FaqFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of {@link FaqFragment} with parameters.
     *
     * @param title The title for the Toolbar
     * @return A new instance of fragment FaqFragment.
     */
    public static FaqFragment newInstance(String title) {
        FaqFragment fragment = new FaqFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentActivity = getActivity();
        faqViewModel = ViewModelHelper.getViewModelProvider(fragmentActivity, null).get(FaqViewModel.class);
        faqViewModel.init(new FaqRepository(ConstantsHelper.getPrefsEventId(fragmentActivity)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_faq, container, false);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The fragment itself, not its view, is the owner. It is kept so onStop removes observers
        // with the same owner that onStart used.
        lifecycleOwner = this;
        mFaqRecyclerView = contentView.findViewById(R.id.recycler_view_faq);
        mProgressBar = contentView.findViewById(R.id.progress_bar);
        layoutPlaceholder = contentView.findViewById(R.id.layout_placeholder);

        if (getArguments() != null) {
            // Falls back to an empty string when the key is absent; with no arguments at all the
            // title stays null.
            title = getArguments().getString("title", "");
        }

        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        mActivity = getActivity();
        mFaqAdapter = new FaqAdapter(mThemeUtil, mActivity, mFaqArrayList);

        mFaqRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mFaqRecyclerView.setAdapter(mFaqAdapter);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mProgressBar.setVisibility(View.VISIBLE);
        // A new observer is added on every start, so the removal in onStop is what keeps observers
        // from piling up.
        faqViewModel.getFaqList().observe(lifecycleOwner, new Observer<List<Faq>>() {
            @Override
            public void onChanged(List<Faq> faqList) {
                // Hidden on every emission, including null or empty lists, so loading never spins
                // forever once data arrives.
                mProgressBar.setVisibility(View.GONE);
                if (faqList != null) {
                    if (!faqList.isEmpty()) {
                        // Precondition: the emitted list must be an ArrayList, or this cast throws
                        // ClassCastException.
                        mFaqAdapter.setData((ArrayList<Faq>) faqList);
                        layoutPlaceholder.setVisibility(View.GONE);
                    } else {
                        // An empty result only shows the placeholder; the adapter keeps whatever
                        // data it was last given.
                        layoutPlaceholder.setVisibility(View.VISIBLE);
                    }
                } else {
                    layoutPlaceholder.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both fields can be null if the fragment stops before onCreate or onCreateView has set
        // them.
        if (lifecycleOwner != null && faqViewModel != null) {
            faqViewModel.removeObservers(lifecycleOwner);
        }
    }
}
