package com.dorvanor.conference.phoenixconvention.fragments.session.myagenda;

import android.os.Bundle;

import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.SessionAdapter;
import com.dorvanor.conference.phoenixconvention.fragments.session.schedule.ScheduleFragment;

/**
 * The schedule narrowed to the sessions the user joined (and those open to all). Leaving a
 * session removes its row.
 */
public class MyAgendaFragment extends ScheduleFragment {

    public MyAgendaFragment() {
        // Required empty public constructor
    }

    public static MyAgendaFragment newInstance(String title) {
        MyAgendaFragment fragment = new MyAgendaFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getFilterType() {
        return SessionAdapter.FILTER_MY_AGENDA;
    }
}
