package com.dorvanor.conference.phoenixconvention.fragments.info;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Callback;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import uk.co.senab.photoview.PhotoView;

/**
 * This {@link ActivityAreaFragment} fragment displays an image resource showing activity area
 * map.
 * If the image is successfully fetched and displayed, two Views hide themselves. Progress bar as
 * a progress indicator, and the text view for displaying an error in image fetching.
 * A safety guidelines button is displayed below the image.
 * A FragmentNavigationHelper is used to navigate to the {@link SafetyGuidelinesFragment}.
 */
public class ActivityAreaFragment extends ThemedFragment {

    // Variables for logging
    private static final String TAG = ActivityAreaFragment.class.getSimpleName();

    // Argument keys
    private static final String ARG_URI = "uri";

    // Views
    private TextView textViewEmptyStateText;
    private Button btnSafetyGuidelines;
    private PhotoView mActivityAreaMapPhotoView;
    private ProgressBar progressBar;

    // Fields
    private StorageReference activityAreaReference;
    private Uri activityAreaUri;

    public ActivityAreaFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of {@link ActivityAreaFragment} with parameters.
     *
     * @param uri the Uri for the resource to display
     * @return A new instance of fragment ActivityAreaFragment.
     */
    public static ActivityAreaFragment newInstance(Uri uri) {
        ActivityAreaFragment fragment = new ActivityAreaFragment();
        Bundle args = new Bundle();
        // Bundle holds the Uri as a string. A null uri throws here, before the fragment exists.
        args.putString(ARG_URI, uri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // This reverses the toString in newInstance. Without arguments activityAreaUri stays
            // null.
            activityAreaUri = Uri.parse(arguments.getString(ARG_URI));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_activity_area, container, false);

        mActivityAreaMapPhotoView = contentView.findViewById(R.id.photo_view_activity_area_map);

        // Text view indicating an empty state of image resource
        textViewEmptyStateText = contentView.findViewById(R.id.textview_empty_state_text);
        // All three views must be bound before loadActivityAreaImage runs, because its callbacks use them.
        progressBar = contentView.findViewById(R.id.progress_bar);
        btnSafetyGuidelines = contentView.findViewById(R.id.button_safety_guidelines);

        // Set title for this fragment
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_activity_area), false);

        // Load the activity area map image
        loadActivityAreaImage();

        // Button to open safety guidelines fragment
        btnSafetyGuidelines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafetyGuidelinesFragment safetyGuidelinesFragment = SafetyGuidelinesFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), safetyGuidelinesFragment);
            }
        });

        return contentView;
    }

    /**
     * Load the image from the activity area uri and display it. If the image is loaded and displayed
     * successfully, this method hides the text view and the progress bar.
     * If loading fails, it shows the empty state text indicating
     * failure to fetch or error in fetching image.
     */
    private void loadActivityAreaImage() {
        // show progress bar
        progressBar.setVisibility(View.VISIBLE);

        // fit() scales the image to the PhotoView's measured size, so the load waits until the
        // view is laid out. centerInside keeps the whole map visible without cropping.
        ConferenceApplication.sPicasso.load(activityAreaUri).fit().centerInside().into(mActivityAreaMapPhotoView, new Callback() {
            @Override
            public void onSuccess() {
                Log.d(TAG,"Image loading successful");
                try {
                    // getActivity() is null once the fragment is detached, which throws the
                    // NullPointerException caught below.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewEmptyStateText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                } catch (NullPointerException npe){
                    // In this case the image loaded but no activity is available. The fallback
                    // updates the views directly and hides the empty-state text as well.
                    npe.printStackTrace();
                    textViewEmptyStateText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the empty-state text replaces the map, and the progress bar is hidden
                // on both outcomes.
                textViewEmptyStateText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
