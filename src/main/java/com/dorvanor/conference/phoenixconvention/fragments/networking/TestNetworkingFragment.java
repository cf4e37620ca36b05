/*
 * Shows a hard-coded list of users sorted by first name beside a second list that acts as a letter
 * index, and scrolls the user list when the index is pressed. onCreateView builds the list and
 * sorts it. It then fills a letter-to-position map in which every letter A to Z starts as null and
 * gets the position of the first user under that letter. The index adapter receives that map and
 * the user list's layout manager. A press on the index turns the finger's height into an index
 * item and scrolls the user list to the position that item reports.
 */
package com.dorvanor.conference.phoenixconvention.fragments.networking;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.TestNetworkingUserAdapter;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.TestScrollAdapter;
import com.dorvanor.conference.phoenixconvention.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class TestNetworkingFragment extends Fragment {

    /**
     * Maps each upper-case first letter to the position of the first user with that letter in the
     * sorted userList, or to null when no user has it.
     */
    private HashMap<String, Integer> testScrollHashMap;
    private ArrayList<User> userList;
    private RecyclerView recyclerViewTest;
    private RecyclerView recyclerViewUserList;
    private TestScrollAdapter testScrollAdapter;
    private TestNetworkingUserAdapter testNetworkingUserAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Lays out the user list; the same manager is handed to the index adapter and is the one
     * getPositionToScrollTo scrolls.
     */
    private LinearLayoutManager linearLayoutManagerTwo;

    RecyclerView.SmoothScroller smoothScroller;

    public TestNetworkingFragment() {
        // Required empty public constructor
    }

    public static TestNetworkingFragment newInstance() {
        TestNetworkingFragment fragment = new TestNetworkingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_test_networking, container, false);

        // The 20 sample entries repeat some letters and leave others out, such as C, so the map
        // ends up with both filled and null letters.
        userList = new ArrayList<>();
        userList.add(new User("A"));
        userList.add(new User("B"));
        userList.add(new User("V"));
        userList.add(new User("D"));
        userList.add(new User("E"));
        userList.add(new User("G"));
        userList.add(new User("H"));
        userList.add(new User("Q"));

        userList.add(new User("A"));
        userList.add(new User("O"));
        userList.add(new User("P"));
        userList.add(new User("Q"));
        userList.add(new User("R"));
        userList.add(new User("S"));
        userList.add(new User("V"));
        userList.add(new User("X"));

        userList.add(new User("H"));
        userList.add(new User("M"));
        userList.add(new User("N"));
        userList.add(new User("A"));

        // Sorting must come before setHashMapValue, because the map stores positions in userList
        // and those must match the order the user adapter shows.
        sortAlphabetically();

        testScrollHashMap = new HashMap<>();
        // generateHashMap runs first so every letter A–Z exists as a key even when no user starts
        // with it; setHashMapValue then fills in only the letters that occur.
        generateHashMap();
        setHashMapValue();


        testScrollAdapter = new TestScrollAdapter(getContext(), testScrollHashMap);
        testNetworkingUserAdapter = new TestNetworkingUserAdapter(getContext(), userList);

        recyclerViewTest = view.findViewById(R.id.recycler_test);
        recyclerViewUserList = view.findViewById(R.id.recycler_user_list);

        linearLayoutManager = new LinearLayoutManager(this.getContext());

        linearLayoutManagerTwo = new LinearLayoutManager(this.getContext());
        recyclerViewUserList.setLayoutManager(linearLayoutManagerTwo);
        recyclerViewUserList.setAdapter(testNetworkingUserAdapter);
        testScrollAdapter.setReferenceManager(linearLayoutManagerTwo);

        recyclerViewTest.setLayoutManager(linearLayoutManager);
        recyclerViewTest.setAdapter(testScrollAdapter);

        recyclerViewTest.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e("TAG", "Action Down");
                        // Only the press picks a target; moves are just logged, so sliding a
                        // finger along the index does not scroll the user list.
                        getPositionToScrollTo(v.getHeight(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.e("TAG", "Action is moving");
                        Log.e("TAG", "Y is: " + event.getY());
                        break;
                }

                // Returning true consumes every event, so the RecyclerView's own touch handling
                // never runs and the index list cannot be dragged.
                return true;
            }
        });

        return view;
    }

    /**
     * Picks an index item by the touch's share of the view height. For example, with a view 1000
     * pixels high, a touch at y 250 and 26 items, the proportion is 0.25 and 0.25 × 26 = 6.5
     * truncates to item 6.
     */
    private void getPositionToScrollTo(int height, float y) {

        float proportion = y / height;
        Log.e("TAG", "Proportion is: " + proportion);

        int itemCount = recyclerViewTest.getAdapter().getItemCount();
        Log.e("TAG", "Item  Count is: " + itemCount);

        int nearestItemPosition = (int) (proportion * itemCount);

        Log.e("TAG", "Nearest Item Position Is: " + nearestItemPosition);

        // A touch above the view or below its bottom gives a proportion outside 0 to 1; these two
        // lines pull the result back to the first or last item.
        int targetPosition = Math.max(0, nearestItemPosition);
        targetPosition = Math.min(recyclerViewTest.getAdapter().getItemCount() - 1, targetPosition);

        Log.e("TAG", "Target Position is: " + targetPosition);

        Integer pos = testScrollAdapter.getData().get(targetPosition).getPos();
        // A null position means the chosen letter has no user, and the user list stays where it
        // is.
        if(pos != null) {
            // An offset of 0 puts the target user at the top of the list rather than just bringing
            // it into view.
            linearLayoutManagerTwo.scrollToPositionWithOffset(pos, 0);
        }
    }

    /**
     * Walks the sorted list once, and a key is written only while its value is still null, so each
     * letter keeps its lowest position. With the sample data, A gets 0, B gets 3, D gets 4 and H
     * gets 7, while C, F and others stay null. Users with an empty first name are skipped. A first
     * character outside A–Z after upper-casing is added as a new key.
     */
    private void setHashMapValue() {

        for(int i = 0; i < userList.size(); i++) {

            if(userList.get(i).getFirstName().length() > 0) {

                String key = userList.get(i).getFirstName().toUpperCase().substring(0, 1);

                if (testScrollHashMap.get(key) == null) {
                    testScrollHashMap.put(key, i);
                }
            }
        }
    }

    private void generateHashMap () {

        testScrollHashMap.put("A", null);
        testScrollHashMap.put("B", null);
        testScrollHashMap.put("C", null);
        testScrollHashMap.put("D", null);
        testScrollHashMap.put("E", null);
        testScrollHashMap.put("F", null);
        testScrollHashMap.put("G", null);
        testScrollHashMap.put("H", null);
        testScrollHashMap.put("I", null);
        testScrollHashMap.put("J", null);
        testScrollHashMap.put("K", null);
        testScrollHashMap.put("L", null);
        testScrollHashMap.put("M", null);
        testScrollHashMap.put("N", null);
        testScrollHashMap.put("O", null);
        testScrollHashMap.put("P", null);
        testScrollHashMap.put("Q", null);
        testScrollHashMap.put("R", null);
        testScrollHashMap.put("S", null);
        testScrollHashMap.put("T", null);
        testScrollHashMap.put("U", null);
        testScrollHashMap.put("V", null);
        testScrollHashMap.put("W", null);
        testScrollHashMap.put("X", null);
        testScrollHashMap.put("Y", null);
        testScrollHashMap.put("Z", null);

    }

    /**
     * Sorts userList in place by first name with String.compareTo, which is case-sensitive, so
     * upper-case names come before lower-case ones. A null user or null first name compares equal
     * to anything, so such entries have no fixed place.
     */
    private void sortAlphabetically() {
        try {
            Collections.sort(userList, new Comparator<User>() {
                @Override
                public int compare(User u1, User u2) {
                    if (u1 != null && u2 != null && u1.getFirstName() != null && u2.getFirstName() != null) {
                        return u1.getFirstName().compareTo(u2.getFirstName());
                    }
                    return 0;
                }
            });
        } catch (ConcurrentModificationException cme) {
            cme.printStackTrace();
        }
    }

}
