/*
 * Shows the speaker's biography, or a placeholder when it is empty, and wires the go-to-session
 * button. The Speaker comes in through newInstance's argument bundle and is read in onCreate
 * before onCreateView uses it; with no speaker the view is returned without text or click
 * handling. The button opens SpeakerSessionsListFragment for a speaker with sessions and otherwise
 * shows a toast.
 */
package com.dorvanor.conference.phoenixconvention.fragments.speaker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.models.Speaker;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

public class SpeakerInnerDetailsFragment extends ThemedFragment
{
    /**
     * Bundle key shared by newInstance and onCreate for the Speaker.
     */
    private static final String SPEAKER_TAG = "speaker_object";

    //fields
    private Speaker speaker;
    /**
     * Host activity captured in onCreateView and used as the toast context.
     */
    private Activity mActivity;

    //factory method
    public static SpeakerInnerDetailsFragment newInstance(Speaker speaker) {
        SpeakerInnerDetailsFragment fragment = new SpeakerInnerDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speaker_inner_details, container, false);

        mActivity = getActivity();

        Button goToSessionButton = rootView.findViewById(R.id.button_go_to_session_button);

        TextView speakerBiographyTextView = rootView.findViewById(R.id.textview_speaker_biography);
        View speakerEmptyBiographyPlaceholderLayout = rootView.findViewById(R.id.layout_placeholder);

        if (speaker != null) {
            // The biography must be non-null here; when it is empty the placeholder shows and the
            // text view is left unset.
            if (speaker.getBiography().isEmpty()) {
                speakerEmptyBiographyPlaceholderLayout.setVisibility(View.VISIBLE);
            } else {
                speakerEmptyBiographyPlaceholderLayout.setVisibility(View.GONE);
                speakerBiographyTextView.setText(this.speaker.getBiography());
            }


            // A null or empty session map gets the toast listener instead of navigation.
            if (speaker.getSessionIdList() != null &&
                    speaker.getSessionIdList().size() > 0) {
                goToSessionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigation looks up the activity at click time through getActivity,
                        // while the toast uses the activity captured when the view was built.
                        FragmentNavigationHelper.changeFragment(getActivity(),
                                SpeakerSessionsListFragment.newInstance(speaker));
                    }
                });
            } else {
                goToSessionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.makeToast(mActivity, "Sorry, this speaker has no sessions");
                    }
                });
            }
        }


        return rootView;
    }
}
