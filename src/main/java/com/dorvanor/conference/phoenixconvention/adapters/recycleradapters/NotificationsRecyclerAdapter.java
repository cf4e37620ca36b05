/*
 * Shows a list of conference notifications, each row with the current event's logo, a relative
 * timestamp and the message. Callers fill the adapter through setData, addData, clearData or
 * removeData, and onBindViewHolder hands each item to NotificationsViewHolder.bindViewHolderItems.
 * The Firebase Storage reference to the logo is built once in the constructor and shared by every
 * row. A row whose notification is not a push notification opens the comment screen for the linked
 * post when tapped.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.phoenixconvention.glide.GlideApp;
import com.dorvanor.conference.phoenixconvention.helpers.DateFormatUtil;
import com.dorvanor.conference.phoenixconvention.models.ConferenceNotifications;
import com.dorvanor.conference.phoenixconvention.models.NewsFeedPosts;

import java.util.ArrayList;
import java.util.List;

public class NotificationsRecyclerAdapter extends RecyclerView.Adapter<NotificationsRecyclerAdapter.NotificationsViewHolder> {
    private static final String TAG = NotificationsRecyclerAdapter.class.getSimpleName();

    //Adapter variables
    private List<ConferenceNotifications> data;
    /**
     * Used to start activities, as the Activity whose UI thread runs the notify calls in setData
     * and clearData, and as the Glide context for the logo.
     */
    private Context mContext;

    //FirebaseStorage
    private StorageReference firebaseStorageRef;

    /**
     * mContext must be an Activity, since setData and clearData cast it.
     * The current event must already be set on ConferenceApplication, because its id builds the
     * logo path events/<eventId>/logo.jpg in Firebase Storage.
     */
    public NotificationsRecyclerAdapter(Context context) {
        mContext = context;
        // Starts empty, so getItemCount returns 0 until data arrives.
        data = new ArrayList<>();
        //Init firebaseStorageRef
        firebaseStorageRef = FirebaseStorage.getInstance().getReference()
                .child("events").child(ConferenceApplication.getInstance().getEvent().getEventId()).child("logo.jpg");
        Log.e("TAG", "FIREBASE REF IS: " + firebaseStorageRef.getPath());
    }

    //Adapter methods
    public void setData(List<ConferenceNotifications> list) {
        // Copies the incoming list, so later changes to the caller's list do not reach the
        // adapter. The field is swapped at once on the calling thread while the notify is posted
        // to the UI thread, so this may be called from a background thread.
        data = new ArrayList<>(list);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void addData(List<ConferenceNotifications> list) {
        // Appends to the current list and notifies directly, so unlike setData this must run on
        // the main thread.
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(ConferenceNotifications object) {
        data.add(object);
        notifyDataSetChanged();
    }

    public void clearData() {
        // Emptied on the UI thread together with the notify, so rows bound meanwhile still find
        // their items.
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                data.clear();
                notifyDataSetChanged();
            }
        });
    }

    public void removeData(int position) {
        // position must be within 0..size-1, or ArrayList throws IndexOutOfBoundsException;
        // notifyItemRemoved lets the list animate just that row instead of rebinding every row.
        data.remove(position);
        notifyItemRemoved(position);
    }

    public List<ConferenceNotifications> getData() {
        // Returns the live list, not a copy; changing it directly skips any notify call.
        return data;
    }


    @Override
    public NotificationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout params from item_notification apply.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotificationsViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(NotificationsViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class NotificationsViewHolder extends RecyclerView.ViewHolder {
        private TextView mPostContent;
        private TextView mPostTimestamp;
        private ImageView mProfilePhoto;
        private LinearLayout layoutPostMain;
        private ImageView imageViewNotification;


        NotificationsViewHolder(View itemView) {
            super(itemView);

            //Init views
            mProfilePhoto = itemView.findViewById(R.id.image_person_profile_photo);
            mPostTimestamp = itemView.findViewById(R.id.textview_notification_timestamp);
            mPostContent = itemView.findViewById(R.id.textview_notification_message);
            layoutPostMain = itemView.findViewById(R.id.layout_post_main);
            // Found by the same id as mProfilePhoto, so both fields point at one view; the logo is
            // loaded into it.
            imageViewNotification = itemView.findViewById(R.id.image_person_profile_photo);
        }

        void bindViewHolderItems(final ConferenceNotifications conferenceNotifications) {
            // Only notifications that are not push notifications get a tap action.
            if (!conferenceNotifications.getPushNotif()) {
                layoutPostMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Pass newsfeed object to Write Comment Activity
                        NewsFeedPosts newsFeedPosts = new NewsFeedPosts();
                        // Builds a minimal post holding only the key taken from the notification's
                        // post id, plus the current user as author when the application and user
                        // exist, and passes it to WriteCommentActivity.newIntent.
                        newsFeedPosts.setNewsFeedKey(conferenceNotifications.getPostId());
                        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getCurrentUser() != null) {
                            newsFeedPosts.setAuthorUser(ConferenceApplication.getInstance().getCurrentUser());
                            newsFeedPosts.setAuthorKey(ConferenceApplication.getInstance().getCurrentUser().getUserKey());
                        }
                        //Start Write Comment Activity
                        mContext.startActivity(WriteCommentActivity.newIntent(mContext, newsFeedPosts));
                    }
                });
            } else {
                // A recycled row drops the comment-screen click of the notification it showed before.
                layoutPostMain.setOnClickListener(null);
            }
            //Load event logo
            try {
                // Every row loads the same logo reference; the small profile placeholder shows
                // while loading and on error, and the image is centered inside the view and then
                // circle-cropped.
                GlideApp.with(mContext)
                        .load(firebaseStorageRef)
                        .placeholder(R.drawable.img_profile_picture_placeholder_small)
                        .error(R.drawable.img_profile_picture_placeholder_small)
                        .centerInside()
                        .apply(RequestOptions.circleCropTransform())
                        .into(imageViewNotification);
            } catch (Exception e) {
                // A failing load request only prints the stack trace, so the timestamp and message
                // below are still set.
                e.printStackTrace();
            }

            // Turns the stored notification timestamp into display text with
            // DateFormatUtil.timeSinceSeconds.
            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(conferenceNotifications.getConferenceNotificationTimestamp()));
            mPostContent.setText(conferenceNotifications.getConferenceNotificationMessage());
        }

    }

}
