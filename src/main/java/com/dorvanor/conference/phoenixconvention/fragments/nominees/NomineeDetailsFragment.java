/*
 * Shows one nominee's name, site location, story and round image under an empty toolbar title.
 * newInstance copies those four values out of the Nominee into the arguments, and onCreateView
 * reads them back, so the key strings in both methods must match. The fragment must be made
 * through newInstance, since onCreateView reads getArguments without a null check.
 */
package com.dorvanor.conference.phoenixconvention.fragments.nominees;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Nominee;

public class NomineeDetailsFragment extends Fragment {

    private static final String TAG = NomineeDetailsFragment.class.getSimpleName();

    public static NomineeDetailsFragment newInstance(Nominee nominee) {
        NomineeDetailsFragment nomineeDetailsFragment = new NomineeDetailsFragment();
        // The shown values go in the arguments Bundle, so a fragment the system makes again after
        // a rotation or process death shows them too.
        Bundle args = new Bundle();
        args.putString("full_name", nominee.getFullName());
        args.putString("site_location", nominee.getSiteLocation());
        args.putString("story", nominee.getStory());
        // The image goes across as its URI, not as loaded pixels, and onCreateView loads it again
        // from that URI.
        args.putParcelable("image_uri", nominee.getImageURI());
        nomineeDetailsFragment.setArguments(args);

        return nomineeDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nominee_details, container, false);

        // An empty title replaces whatever title the previous screen had set while the details are
        // shown.
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "", false);

        TextView tvName = view.findViewById(R.id.tvNomineeDetails_Name);
        TextView tvSiteLocation = view.findViewById(R.id.tvNomineeDetails_StoreLocation);
        TextView tvBiography = view.findViewById(R.id.tvNomineeDetails_Biography);
        ImageView ivImage = view.findViewById(R.id.ivNomineeDetails_Image);

        // The full name and image URI are the values NomineeGridAdapter stored on the Nominee
        // after its reads returned.
        tvName.setText(getArguments().getString("full_name"));
        tvSiteLocation.setText(getArguments().getString("site_location"));
        tvBiography.setText(getArguments().getString("story"));
        // The stored URI is loaded into a circular image, with the small profile placeholder
        // passed as the fallback drawable.
        UiUtil.loadImageCircle(getContext(), getArguments().getParcelable("image_uri"), R.drawable.img_profile_picture_placeholder_small, ivImage);

        return view;
    }
}
