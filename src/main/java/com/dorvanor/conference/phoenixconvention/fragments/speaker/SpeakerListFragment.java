/*
 * Shows the current event's speakers in a scrolling list. onCreateView reads the event id from the
 * application object, builds the list and starts a one-time database read. When that read returns,
 * the shared speakers list is refilled, the adapter redraws, and one photo lookup is started for
 * each speaker. Each lookup that succeeds stores the photo address on that speaker and redraws
 * only that speaker's row. The adapter draws straight from the same speakers list that these
 * callbacks change.
 */
package com.dorvanor.conference.phoenixconvention.fragments.speaker;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Speaker;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.util.ArrayList;

/**
 * The event's speakers with their photos (events/<eventId>/speakers/<speakerKey>.jpg in storage).
 * A tap opens the speaker's details.
 */
public class SpeakerListFragment extends ThemedFragment {

    /**
     * Argument key under which newInstance stores the toolbar title.
     */
    private static final String ARG_TITLE = "title";

    /**
     * Null when the fragment has no arguments bundle; a bundle without the key gives an empty
     * string instead.
     */
    private String title;
    /**
     * Set in onCreateView before loadSpeakers runs, and reused by every photo lookup to build its
     * storage path.
     */
    private String eventId;
    /**
     * Shared by the adapter and the load callbacks; the adapter's item count is its size, so any
     * change here has to be followed by a notify call.
     */
    private final ArrayList<Speaker> speakers = new ArrayList<>();

    private SpeakerAdapter speakerAdapter;
    private ProgressBar progressBar;
    private View placeholderLayout;

    public SpeakerListFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the title through the arguments bundle rather than a field, so it comes back when the
     * framework recreates the fragment.
     */
    public static SpeakerListFragment newInstance(String title) {
        SpeakerListFragment fragment = new SpeakerListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speaker_list, container, false);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        // Read again each time the view is built, so a rebuilt view loads the speakers of whatever
        // event the application holds at that moment.
        eventId = ConferenceApplication.getInstance().getEvent().getEventId();

        progressBar = view.findViewById(R.id.progress_bar);
        placeholderLayout = view.findViewById(R.id.layout_placeholder);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_speakers);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        speakerAdapter = new SpeakerAdapter();
        recyclerView.setAdapter(speakerAdapter);

        // Called last, after the adapter and both status views exist, because the callbacks use
        // all three.
        loadSpeakers();

        return view;
    }

    private void loadSpeakers() {
        // The spinner stays up until one of the two callbacks runs; a single-value read answers
        // once and does not follow later changes.
        progressBar.setVisibility(View.VISIBLE);
        DatabaseTablesHelper.getEventSpeakersListDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Clearing first keeps a repeated load from listing each speaker twice.
                        speakers.clear();
                        for (DataSnapshot speakerSnapshot : dataSnapshot.getChildren()) {
                            speakers.add(new Speaker(speakerSnapshot));
                        }
                        speakerAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // A node with no children gives no speakers and shows the placeholder
                        // instead of an empty list.
                        placeholderLayout.setVisibility(speakers.isEmpty() ? View.VISIBLE : View.GONE);

                        // Photos are requested only after the list is complete and the adapter has
                        // been notified, so every speaker already has a row when its address
                        // arrives.
                        for (Speaker speaker : speakers) {
                            loadSpeakerPhoto(speaker);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On a failed read the list keeps whatever it held before, and the
                        // placeholder is shown.
                        progressBar.setVisibility(View.GONE);
                        placeholderLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Sets the photo's address on the speaker's user object; a speaker without one keeps the
     * placeholder.
     */
    private void loadSpeakerPhoto(final Speaker speaker) {
        // The file is the speaker key plus ".jpg" in the event's speakers folder, e.g. key "s7"
        // gives "s7.jpg". Only success is handled, so a missing file or a failed request leaves
        // that row on its placeholder.
        StorageHelper.getStorageRefForReadingSpeakers(ConferenceApplication.getInstance().getRootFirebaseStorage(), eventId)
                .child(speaker.getSpeakerKey() + ".jpg")
                .getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        speaker.getSpeakerUserObject().setImageUrl(uri);
                        // The row is looked up when the address arrives, not when the request was
                        // sent; if the speaker is not found, indexOf gives -1 and no row is
                        // redrawn.
                        int position = speakers.indexOf(speaker);
                        if (position >= 0) speakerAdapter.notifyItemChanged(position);
                    }
                });
    }

    /**
     * Binds rows straight from the outer speakers list and keeps no copy of its own.
     */
    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {

        @NonNull
        @Override
        public SpeakerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SpeakerViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_speaker, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SpeakerViewHolder holder, int position) {
            final Speaker speaker = speakers.get(position);
            User speakerUser = speaker.getSpeakerUserObject();

            holder.nameText.setText(speakerUser.getFirstName() + " " + speakerUser.getLastName());
            // With an empty company the line is the position alone, e.g. "Engineer"; otherwise the
            // two are joined with a comma, e.g. "Engineer, Lab". getCompany must not return null
            // here.
            holder.positionText.setText(speakerUser.getCompany().isEmpty() ? speakerUser.getPosition()
                    : speakerUser.getPosition() + ", " + speakerUser.getCompany());

            // The else branch resets the image because rows are recycled; without it, a speaker
            // whose address has not arrived would show the previous speaker's photo.
            if (speakerUser.getImageUrl() != null) {
                UiUtil.loadImageCircle(getContext(), speakerUser.getImageUrl(),
                        R.drawable.img_profile_picture_placeholder_small, holder.photoImage);
            } else {
                holder.photoImage.setImageResource(R.drawable.img_profile_picture_placeholder_small);
            }

            // The listener is set again on every bind, so a recycled row always opens the speaker
            // it shows now.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentNavigationHelper.changeFragment(getActivity(), SpeakerDetailsFragment.newInstance(speaker));
                }
            });
        }

        @Override
        public int getItemCount() {
            return speakers.size();
        }

        /**
         * Finds its three views once per inflated row, so binding does not search the layout
         * again.
         */
        class SpeakerViewHolder extends RecyclerView.ViewHolder {
            private final ImageView photoImage;
            private final TextView nameText;
            private final TextView positionText;

            SpeakerViewHolder(View itemView) {
                super(itemView);
                photoImage = itemView.findViewById(R.id.image_speaker_photo);
                nameText = itemView.findViewById(R.id.text_speaker_name);
                positionText = itemView.findViewById(R.id.text_speaker_position);
            }
        }
    }
}
