/*
 * Shows the events the signed-in user takes part in and lets them pick one. onCreate sets up the
 * list and the user view model, then getUserEvents observes the user's event ids. For each id it
 * observes that event and collects the ones whose company id matches COMPANY_ID into mEvents. A
 * countdown of pending reads makes showEvents run once the last read reports; it sorts the events
 * by start time and refreshes the adapter. Tapping a row saves the chosen event id in preferences
 * before starting the dashboard.
 */
package com.dorvanor.conference.phoenixconvention.activities.welcome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.repositories.EventsRepository;
import com.dorvanor.conference.phoenixconvention.repositories.UserRepository;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;
import com.dorvanor.conference.phoenixconvention.viewmodels.UserViewmodel;
import com.dorvanor.conference.phoenixconvention.viewmodels.ViewModelHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The event picker of a user of several events: lists the user's events of the company, earliest
 * first. A tap makes the event the current one and opens its dashboard.
 */
public class EventsListActivity extends ThemedActivity {

    /**
     * Only events whose company id equals this value are listed.
     */
    private static final String COMPANY_ID = "NZ81h5fz3iNiHMqEG5vNfBtes5w2";

    private Context mContext;
    private ProgressDialog mRetrievingEventsProgressDialog;
    private EventsAdapter mEventsAdapter;
    private UserViewmodel userViewmodel;

    /**
     * Shared by the read callbacks, which fill it, and the adapter, which reads it. The adapter
     * shows nothing new until showEvents notifies it.
     */
    private final List<Event> mEvents = new ArrayList<>();
    // events still being read
    private int mPendingEventReads;

    /**
     * The flags clear the task, so the list becomes the only screen and back from it leaves the app.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, EventsListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_list);
        mContext = this;

        mToolbar = SystemUtils.setupToolbar(this, false);

        RecyclerView recyclerView = findViewById(R.id.recycler_view_events);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mEventsAdapter = new EventsAdapter();
        recyclerView.setAdapter(mEventsAdapter);

        // The dialog stays up from getUserEvents until the list is shown, no ids are found, or the
        // activity stops.
        mRetrievingEventsProgressDialog = UiUtil.initializeProgressDialog(mContext, "Retrieving your events...");

        String userId = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        // init binds the view model to this user's repository before getUserEvents asks it for
        // event ids.
        userViewmodel = ViewModelHelper.getViewModelProvider(this, null).get(UserViewmodel.class);
        userViewmodel.init(new UserRepository(userId));
        getUserEvents(userId);
    }

    /**
     * Reads the ids of the user's events, then each event; those of another company are left out.
     */
    private void getUserEvents(String userId) {
        mRetrievingEventsProgressDialog.show();
        userViewmodel.getUserEventsId(userId).observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> eventIds) {
                // With no ids there is nothing to count down, so the dialog is dismissed here and
                // the list stays empty.
                if (eventIds == null || eventIds.isEmpty()) {
                    mRetrievingEventsProgressDialog.dismiss();
                    UiUtil.showToastMessage(mContext, "Sorry, user is not a participant of the event");
                    return;
                }
                // Set to the number of ids before any read starts. Each event callback lowers it
                // by one whether or not it keeps the event, so showEvents runs when the count
                // reaches zero. For example, with three ids, one null event and one from another
                // company, the count goes 3, 2, 1, 0 and the list shows one event.
                mPendingEventReads = eventIds.size();
                for (String eventId : eventIds) {
                    new EventsRepository(eventId).getMainEvent().observe(EventsListActivity.this, new Observer<Event>() {
                        @Override
                        public void onChanged(@Nullable Event event) {
                            // A null event and an event of another company are both left out, but
                            // they still count toward the countdown below.
                            if (event != null && COMPANY_ID.equals(event.getCompanyId())) {
                                mEvents.add(event);
                            }
                            mPendingEventReads--;
                            if (mPendingEventReads == 0) showEvents();
                        }
                    });
                }
            }
        });
    }

    private void showEvents() {
        mRetrievingEventsProgressDialog.dismiss();
        // Sorted by start timestamp, earliest first. Collections.sort is stable, so events with
        // equal start times keep the order in which their reads arrived.
        Collections.sort(mEvents, new Comparator<Event>() {
            @Override
            public int compare(Event o1, Event o2) {
                return Long.compare(o1.getEventStartTimestamp(), o2.getEventStartTimestamp());
            }
        });
        mEventsAdapter.notifyDataSetChanged();
    }

    private void openEvent(Event event) {
        // The id goes to preferences before the dashboard is started.
        ConstantsHelper.setPrefsEventId(mContext, event.getEventId());
        startActivity(DashboardActivity.newIntent(mContext));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed here so the dialog is not left on the window of a stopped activity.
        mRetrievingEventsProgressDialog.dismiss();
    }

    private class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {

        /**
         * Medium-length date style in the default locale. It is created once per adapter and
         * reused for every row.
         */
        private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        @NonNull
        @Override
        public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
            // Final so that the click listener below captures this row's event.
            final Event event = mEvents.get(position);
            holder.mEventNameTextView.setText(event.getEventName());
            // Shows "start - end" as dates only; the date-only format drops the time of day.
            holder.mEventDatesTextView.setText(mDateFormat.format(new Date(event.getEventStartTimestamp()))
                    + " - " + mDateFormat.format(new Date(event.getEventEndTimestamp())));
            holder.mEventAddressTextView.setText(event.getEventAddress());
            // A new listener is set on each bind. It replaces the listener for whatever event the
            // recycled row showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEvent(event);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mEvents.size();
        }

        class EventViewHolder extends RecyclerView.ViewHolder {

            private final TextView mEventNameTextView;
            private final TextView mEventDatesTextView;
            private final TextView mEventAddressTextView;

            EventViewHolder(@NonNull View itemView) {
                super(itemView);
                mEventNameTextView = itemView.findViewById(R.id.text_event_name);
                mEventDatesTextView = itemView.findViewById(R.id.text_event_dates);
                mEventAddressTextView = itemView.findViewById(R.id.text_event_address);
            }
        }
    }
}
