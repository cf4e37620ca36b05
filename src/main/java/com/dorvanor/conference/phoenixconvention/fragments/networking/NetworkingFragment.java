/*
 * Lists the other participants who joined networking for the current event, reloading on every
 * start through a chain of single reads. The chain reads the event's networking node, then the
 * user's favourites, then one profile per participant. A shared pending counter tracks the profile
 * reads, and whichever callback brings it to zero calls setParticipants. setParticipants sorts the
 * loaded users and stores them in participants. showParticipants then filters that list by the
 * favourites checkbox and builds a first-letter index for the side list. Profile images arrive
 * afterwards and only refresh the current adapter.
 */
package com.dorvanor.conference.phoenixconvention.fragments.networking;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.networking.WriteNoteActivity;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.TestNetworkingUserAdapter;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.TestScrollAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.models.EventNetworking;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The event's participants who joined networking, A to Z beside a letter index, or only the
 * user's favourites. Each participant carries what they share, the favourite flag and the user's
 * note; a tap opens the profile. The scan button adds a participant to the favourites by their QR
 * code. Read again on every start.
 */
public class NetworkingFragment extends ThemedFragment {

    /**
     * Argument key written by newInstance and read in onCreateView for the toolbar title.
     */
    private static final String TITLE = "title";

    private RecyclerView recyclerViewIndex;
    private RecyclerView recyclerViewParticipants;
    private LinearLayoutManager participantsLayoutManager;
    private CheckBox checkBoxFavoritesOnly;
    private ProgressBar progressBar;
    private TextView textViewEmptyStateText;

    /**
     * Full sorted result of the last completed load; showParticipants filters from it, so toggling
     * the checkbox needs no new read.
     */
    private final ArrayList<User> participants = new ArrayList<>();
    /**
     * Replaced on every showParticipants call and null until the first list is shown; late
     * image-URL callbacks refresh whichever adapter is current.
     */
    private TestNetworkingUserAdapter participantsAdapter;

    public static NetworkingFragment newInstance(String title) {
        NetworkingFragment fragment = new NetworkingFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the title is empty.
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getArguments() != null ? getArguments().getString(TITLE) : "", false);
        View view = inflater.inflate(R.layout.fragment_networking, container, false);
        recyclerViewIndex = view.findViewById(R.id.recycler_view_index);
        recyclerViewParticipants = view.findViewById(R.id.recycler_view_participants);
        checkBoxFavoritesOnly = view.findViewById(R.id.check_box_favorites_only);
        progressBar = view.findViewById(R.id.progress_bar);
        textViewEmptyStateText = view.findViewById(R.id.textview_empty_state_text);

        // Kept in a field because showParticipants hands it to the index adapter, which scrolls
        // the participant list with it.
        participantsLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewParticipants.setLayoutManager(participantsLayoutManager);
        recyclerViewIndex.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Refilters the in-memory participants; nothing is read from the database.
        checkBoxFavoritesOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showParticipants();
            }
        });
        view.findViewById(R.id.button_scan_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ScanQrWithToolbarActivity.newIntent(getActivity(), ScanQrWithToolbarActivity.TYPE_QR_NETWORKING));
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on each start lets favourites added by the scanner, or notes written
        // elsewhere, appear when the user comes back.
        loadParticipants();
    }

    /**
     * Reads the event's networking node (every participant's choices, and the user's notes under
     * the user's own entry), then the user's favourites, then each participant's profile.
     */
    private void loadParticipants() {
        progressBar.setVisibility(View.VISIBLE);
        final String eventId = ConferenceApplication.getInstance().getEvent().getEventId();
        final String uid = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        final DatabaseReference root = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();

        root.child(WriteNoteActivity.EVENT_PARTICIPANT_NETWORKING).child(eventId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot networkingSnapshot) {
                DatabaseTablesHelper.getEventParticipantFavoritesDatabaseReference(root, eventId, uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot favoritesSnapshot) {
                        // The user's notes sit under the user's own entry, keyed by the other
                        // participant's key, hence the later lookup notesSnapshot.child(key).
                        DataSnapshot notesSnapshot = networkingSnapshot.child(uid).child(WriteNoteActivity.NOTES_NODE);
                        final ArrayList<User> loaded = new ArrayList<>();
                        // A one-element array so the anonymous listeners below can change the
                        // shared count.
                        final int[] pending = {0};
                        // Counts every entry except the user's own before any profile read starts,
                        // so the count cannot hit zero early; for example, three entries including
                        // the user give 2.
                        for (DataSnapshot participantSnapshot : networkingSnapshot.getChildren()) {
                            if (!participantSnapshot.getKey().equals(uid)) pending[0]++;
                        }
                        // With no other participants no profile read will ever call
                        // setParticipants, so the empty list is shown here instead.
                        if (pending[0] == 0) setParticipants(loaded);
                        for (DataSnapshot participantSnapshot : networkingSnapshot.getChildren()) {
                            String key = participantSnapshot.getKey();
                            // The user's own entry is skipped here too, matching the count above.
                            if (key.equals(uid)) continue;
                            EventNetworking eventNetworking = new EventNetworking(participantSnapshot);
                            eventNetworking.setParticipantKey(key);
                            // A participant is a favourite when the favourites node has a child
                            // with their key.
                            eventNetworking.setUserIsFavorite(favoritesSnapshot.hasChild(key));
                            Object note = notesSnapshot.child(key).getValue();
                            // A missing note, or one that is not a String, becomes an empty
                            // string.
                            eventNetworking.setUserNetworkingNotes(note instanceof String ? (String) note : "");
                            loadParticipant(key, eventNetworking, loaded, pending);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reads one participant's profile and attaches the prepared networking data to it. Every
     * outcome decrements the shared count, so a missing profile or a cancelled read still lets the
     * list finish. For example, with pending at 2, one cancelled read and one found profile give a
     * list of one.
     */
    private void loadParticipant(final String key, final EventNetworking eventNetworking,
                                 final ArrayList<User> loaded, final int[] pending) {
        DatabaseTablesHelper.getUserDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A profile that does not exist, or maps to null, leaves that participant
                        // out of the list.
                        final User user = dataSnapshot.exists() ? dataSnapshot.getValue(User.class) : null;
                        if (user != null) {
                            user.setUserKey(key);
                            user.setEventNetworking(eventNetworking);
                            loaded.add(user);
                            // The image URL is fetched after the user is already in loaded, so it
                            // may arrive after the list is shown; the adapter refresh then redraws
                            // it. Without a success the user simply has no image.
                            StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), key)
                                    .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    user.setImageUrl(uri);
                                    if (participantsAdapter != null) participantsAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        if (--pending[0] == 0) setParticipants(loaded);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        if (--pending[0] == 0) setParticipants(loaded);
                    }
                });
    }

    /**
     * Sorts by first and last name joined by a space, ignoring case; for example, "anna Berg"
     * comes before "Ben Ash" because 'a' sorts before 'b'.
     */
    private void setParticipants(ArrayList<User> loaded) {
        Collections.sort(loaded, new Comparator<User>() {
            @Override
            public int compare(User u1, User u2) {
                return (u1.getFirstName() + " " + u1.getLastName()).compareToIgnoreCase(u2.getFirstName() + " " + u2.getLastName());
            }
        });
        participants.clear();
        participants.addAll(loaded);
        progressBar.setVisibility(View.GONE);
        // The reads can finish after the fragment has been detached; the results are still stored,
        // but the views are only touched while it is added.
        if (isAdded()) showParticipants();
    }

    /**
     * Shows all participants or only the favourites, with the index of the first one of each
     * letter.
     */
    private void showParticipants() {
        ArrayList<User> shown = new ArrayList<>();
        for (User user : participants) {
            // With the checkbox unchecked every participant passes; with it checked only
            // favourites pass.
            if (!checkBoxFavoritesOnly.isChecked() || user.getEventNetworking().getUserIsFavorite()) shown.add(user);
        }
        // Maps each upper-cased first letter of a first name to its first position in the shown
        // list. Because the list is sorted, Alex, Anna and Ben give A→0 and B→2; empty first names
        // get no entry.
        HashMap<String, Integer> letterPositions = new HashMap<>();
        for (int i = 0; i < shown.size(); i++) {
            String name = shown.get(i).getFirstName();
            if (name.length() > 0 && !letterPositions.containsKey(name.substring(0, 1).toUpperCase())) {
                letterPositions.put(name.substring(0, 1).toUpperCase(), i);
            }
        }
        participantsAdapter = new TestNetworkingUserAdapter(getActivity(), shown);
        recyclerViewParticipants.setAdapter(participantsAdapter);
        TestScrollAdapter indexAdapter = new TestScrollAdapter(getActivity(), letterPositions);
        // The index adapter scrolls the participant list through this layout manager, so the
        // positions above must match the adapter's list.
        indexAdapter.setReferenceManager(participantsLayoutManager);
        recyclerViewIndex.setAdapter(indexAdapter);
        // The empty text also appears when the favourites filter leaves nothing.
        textViewEmptyStateText.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
