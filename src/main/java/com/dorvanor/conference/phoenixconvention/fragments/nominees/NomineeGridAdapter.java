/*
 * Binds each nominee cell in a category grid: it shows or hides the winner frame, then starts two
 * reads that answer later. One read gets the user record for the first and last name; the other
 * gets the storage download URL for the nominee's photo. Each answer is written into the cell only
 * if the holder still shows the same position, but the name and URL are stored on the Nominee in
 * either case, which is where NomineeDetailsFragment gets them. A tap opens the details once the
 * image view has a drawable and the name has arrived.
 */
package com.dorvanor.conference.phoenixconvention.fragments.nominees;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Nominee;

import java.util.List;

public class NomineeGridAdapter extends ListAdapter<Nominee, NomineeGridAdapter.NomineeViewHolder> {

    private Context context;
    private List<Nominee> nominees;

    /**
     * Protected, so it is built from this package; NomineeCategoriesListAdapter makes one per
     * category with an already sorted list that this adapter reads directly.
     */
    protected NomineeGridAdapter(Context context, List<Nominee> nominees) {
        super(Nominee.DIFF_CALLBACK);

        this.context = context;
        this.nominees = nominees;
    }

    @Override
    public NomineeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_nominee, parent, false);
        return new NomineeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NomineeViewHolder holder, final int position) {

        // Both branches set visibility, so a recycled cell never keeps the previous nominee's
        // winner frame.
        if (nominees.get(position).isWinner()) {
            holder.rlAwardeeFrame.setVisibility(View.VISIBLE);
        } else {
            holder.rlAwardeeFrame.setVisibility(View.GONE);
        }

        DatabaseReference databaseReference = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();
        DatabaseTablesHelper.getUserDatabaseReference(databaseReference, nominees.get(position).getNomineeUID())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Both first_name and last_name must exist on the user record, or getValue returns
                // null and toString throws; the full name is the two joined by one space.
                String fullName = dataSnapshot.child("first_name").getValue().toString()
                                + " " + dataSnapshot.child("last_name").getValue().toString();
                // A holder recycled for another row before this answer came keeps that row's name.
                if (holder.getAdapterPosition() == position) {
                    holder.tvName.setText(fullName);
                    // The site location is set only together with the name, so a cell whose user
                    // read never returns shows neither.
                    holder.tvSiteLocation.setText(nominees.get(position).getSiteLocation());
                }
                // Stored whatever the holder now shows, so a later tap on this nominee still finds
                // the name.
                nominees.get(position).setFullName(fullName);
            }

            // A cancelled read leaves the cell's name and site location unset and the Nominee's
            // full name null, so taps on that cell do nothing.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        FirebaseStorage firebaseStorage = ConferenceApplication.getInstance().getRootFirebaseStorage();
        // The photo is looked up as the nominee UID plus .jpg under the current event's nominee
        // folder.
        StorageReference storageReference = StorageHelper.getStorageRefForReadingNominees(firebaseStorage, ConferenceApplication.getInstance().getEvent().getEventId())
                                                         .child(nominees.get(position).getNomineeUID() + ".jpg");
        storageReference.getDownloadUrl()
                        .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                          @Override
                                          public void onSuccess(Uri uri) {
                                              // getAdapterPosition returns NO_POSITION for a
                                              // holder that has left the list, which also fails
                                              // this check.
                                              if (holder.getAdapterPosition() == position)
                                                  UiUtil.loadImageCenterCrop(context, uri, R.drawable.img_placeholder_nominees, holder.ivImage);
                                              nominees.get(position).setImageURI(uri);
                                          }
                                      }
                        )
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On a failed lookup the launch image is shown instead, which still gives
                        // the view a drawable; the Nominee's image URI stays unset.
                        if (holder.getAdapterPosition() == position)
                            holder.ivImage.setImageResource(R.drawable.img_launch);
                    }
                });

        holder.llMainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name check holds only after the user read has stored a non-empty name;
                // position is the one captured when this cell was bound.
                if (holder.ivImage.getDrawable() != null && nominees.get(position).getFullName() != null
                        && !nominees.get(position).getFullName().isEmpty()) {
                    // context must be an Activity, or this cast throws.
                    FragmentNavigationHelper.changeFragment((Activity) context, NomineeDetailsFragment.newInstance(nominees.get(position)));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return nominees.size();
    }

    class NomineeViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvSiteLocation;
        ImageView ivImage;
        RelativeLayout rlAwardeeFrame;
        LinearLayout llMainContainer;

        public NomineeViewHolder(View view) {
            super(view);

            tvName = view.findViewById(R.id.tvNominee_Name);
            tvSiteLocation = view.findViewById(R.id.tvNominee_SiteLocation);
            ivImage = view.findViewById(R.id.ivNominee_Image);
            rlAwardeeFrame = view.findViewById(R.id.rlNominee_AwardeeFrame);
            llMainContainer = view.findViewById(R.id.clNominee_MainContainer);
        }
    }
}
