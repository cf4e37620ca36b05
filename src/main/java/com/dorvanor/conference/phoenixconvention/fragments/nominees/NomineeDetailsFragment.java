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

/**
 * Shows one nominee's name, site location, story and circular photo.
 */
public class NomineeDetailsFragment extends Fragment {

    private static final String TAG = NomineesFragment.class.getSimpleName();

    private Nominee nomineeModel;

    public static NomineeDetailsFragment newInstance(Nominee nominee) {
        NomineeDetailsFragment nomineeDetailsFragment = new NomineeDetailsFragment();
        // The nominee is held only in this field, not in the arguments Bundle. The fragment has to
        // be created through newInstance so that it is set.
        nomineeDetailsFragment.nomineeModel = nominee;

        return nomineeDetailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nominee_details, container, false);

        // Clears the toolbar title for this screen.
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "", false);

        TextView tvName = (TextView) view.findViewById(R.id.tvNomineeDetails_Name);
        TextView tvSiteLocation = (TextView) view.findViewById(R.id.tvNomineeDetails_StoreLocation);
        TextView tvBiography = (TextView) view.findViewById(R.id.tvNomineeDetails_Biography);
        ImageView ivImage = (ImageView) view.findViewById(R.id.ivNomineeDetails_Image);

        // The full name and image URI are the values NomineeGridAdapter stored on this Nominee
        // after its reads returned.
        tvName.setText(nomineeModel.getFullName());
        tvSiteLocation.setText(nomineeModel.getSiteLocation());
        tvBiography.setText(nomineeModel.getStory());
        UiUtil.loadImageCircle(getContext(), nomineeModel.getImageURI(), R.drawable.img_profile_picture_placeholder_small, ivImage);

        return view;
    }
}
