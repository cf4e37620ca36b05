/*
 * Collects the user's six share choices into an EventNetworking and writes them under the user's
 * entry in the event's networking node. On success it updates the cached current user and opens
 * the networking list. On failure it re-enables the button and shows a toast. The button stays
 * disabled while the write is pending.
 */
package com.dorvanor.conference.phoenixconvention.fragments.networking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.networking.WriteNoteActivity;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.models.EventNetworking;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The user chooses what other participants may see. The choices are written to the user's
 * networking node for the event, which joins networking, and the networking list opens.
 */
public class NetworkingInfoShareFragment extends ThemedFragment {

    /**
     * Used by NetworkingAccessFragment as the tag when it switches to this screen.
     */
    public static final String TAG = NetworkingInfoShareFragment.class.getSimpleName();

    private CheckBox checkBoxEmail, checkBoxContactNumber, checkBoxFacebook, checkBoxTwitter,
            checkBoxLinkedin, checkBoxInstagram;
    private Button buttonShare;

    public static NetworkingInfoShareFragment newInstance() {
        return new NetworkingInfoShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking), false);
        View view = inflater.inflate(R.layout.fragment_networking_info_share, container, false);
        checkBoxEmail = view.findViewById(R.id.check_box_share_email);
        checkBoxContactNumber = view.findViewById(R.id.check_box_share_contact_number);
        checkBoxFacebook = view.findViewById(R.id.check_box_share_facebook);
        checkBoxTwitter = view.findViewById(R.id.check_box_share_twitter);
        checkBoxLinkedin = view.findViewById(R.id.check_box_share_linkedin);
        checkBoxInstagram = view.findViewById(R.id.check_box_share_instagram);
        buttonShare = view.findViewById(R.id.button_share_info);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInfo();
            }
        });
        return view;
    }

    /**
     * updateChildren keeps the notes stored beside the choices.
     */
    private void shareInfo() {
        // Blocks repeated taps while the write is pending; only the failure path turns the button
        // back on.
        buttonShare.setEnabled(false);
        final EventNetworking eventNetworking = new EventNetworking();
        eventNetworking.setWillShowEmail(checkBoxEmail.isChecked());
        eventNetworking.setWillShowContactNumber(checkBoxContactNumber.isChecked());
        eventNetworking.setWillShowFacebook(checkBoxFacebook.isChecked());
        eventNetworking.setWillShowTwitter(checkBoxTwitter.isChecked());
        eventNetworking.setWillShowLinkedIn(checkBoxLinkedin.isChecked());
        eventNetworking.setWillShowInstagram(checkBoxInstagram.isChecked());

        final String uid = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                .child(WriteNoteActivity.EVENT_PARTICIPANT_NETWORKING)
                .child(ConferenceApplication.getInstance().getEvent().getEventId())
                .child(uid)
                .updateChildren(eventNetworking.toWriteNetworking())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The participant key is set to the user's own uid, mirroring how
                        // NetworkingFragment keys each entry it loads.
                        eventNetworking.setParticipantKey(uid);
                        User user = ConferenceApplication.getInstance().getCurrentUser();
                        user.setEventNetworking(eventNetworking);
                        // Stores the updated user back so other screens see that the user has
                        // joined networking.
                        ConferenceApplication.getInstance().setCurrentUser(user);
                        // The write can finish after the user has left this screen; the cached
                        // user is updated regardless, but navigation happens only while the
                        // fragment is attached.
                        if (isAdded()) {
                            FragmentNavigationHelper.changeFragment(getActivity(),
                                    NetworkingFragment.newInstance(getString(R.string.label_networking)));
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Re-enabling the button lets the user retry with the same choices still
                        // checked.
                        buttonShare.setEnabled(true);
                        ToastUtil.makeToast(getActivity(), "Oops, something went wrong please try again!");
                    }
                });
    }
}
