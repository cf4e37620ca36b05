/*
 * Shows the event venue on an embedded map and offers directions through an external navigation
 * app. onCreateView reads the current event from the application, fills in the address text and
 * starts the MapView. Each fragment lifecycle callback is then passed on to that MapView, and
 * onMapReady drops a pin at the event's coordinates. The directions bottom sheet is rebuilt on
 * every onResume, and only buttons for navigation apps found installed at that moment get click
 * handlers; the rest are hidden. The Get Directions button shows that sheet, or shows a toast when
 * neither app is present.
 */
package com.dorvanor.conference.phoenixconvention.fragments.info;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Event;

public class MapToVenueFragment extends Fragment implements OnMapReadyCallback {
    private static final String TAG = MapToVenueFragment.class.getSimpleName();
    private Event mEvent;
    private MapView mVenueMapView;
    private TextView mVenueAddressText;
    private Button mGetDirectionsButton;
    private GoogleMap mMap;

    /**
     * Built in setupGetDirectionsOptionsDialog on each onResume and dismissed in onDestroyView.
     * The Get Directions button shows this instance, and both sheet buttons dismiss it.
     */
    private BottomSheetDialog mGetDirectionsOptionsBottomSheetDialog;

    public MapToVenueFragment() {
        // Required empty public constructor
    }

    public static MapToVenueFragment newInstance() {
        return new MapToVenueFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_map_to_venue),
                false);
        // The event must be set before getMapAsync below, because onMapReady reads its coordinates
        // and name.
        mEvent = ConferenceApplication.getInstance().getEvent();
        Log.d(TAG, "Event details: " + mEvent.toString());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map_to_venue, container, false);
        mVenueMapView = view.findViewById(R.id.map_venue);
        mVenueAddressText = view.findViewById(R.id.text_venue_address);
        mVenueAddressText.setText(mEvent.getEventAddress());
        mGetDirectionsButton = view.findViewById(R.id.button_get_directions);
        mGetDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is shown only when at least one of the two apps is found. Its buttons
                // reflect what was installed at the last onResume, not at this tap.
                if (!isGoogleMapsInstalled() && !isWazeInstalled()) {
                    try {
                        UiUtil.showToastMessage(getContext(), getString(R.string.message_no_get_directions_app));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mGetDirectionsOptionsBottomSheetDialog.show();
                }
            }
        });
        // MapView needs onCreate before getMapAsync. The bundle passed here is the one filled by
        // onSaveInstanceState below, and getMapAsync later calls onMapReady on this fragment.
        mVenueMapView.onCreate(savedInstanceState);
        mVenueMapView.getMapAsync(this);
        return view;
    }

    /**
     * The intent is resolved first, so a URL that no installed app can open is ignored instead of
     * making startActivity throw ActivityNotFoundException.
     */
    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * This callback and the ones after it, through onSaveInstanceState, pass each event on to the
     * MapView. MapView does not follow the fragment lifecycle by itself and relies on these calls
     * to manage its rendering and resources.
     */
    @Override
    public void onStart() {
        super.onStart();
        mVenueMapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mVenueMapView.onResume();
        // A sheet left open across a pause is dismissed before the field is replaced below.
        // Otherwise the old instance would stay on screen with nothing holding a reference to it.
        if (mGetDirectionsOptionsBottomSheetDialog != null && mGetDirectionsOptionsBottomSheetDialog.isShowing()) {
            mGetDirectionsOptionsBottomSheetDialog.dismiss();
        }
        setupGetDirectionsOptionsDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVenueMapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mVenueMapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mVenueMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mVenueMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is torn down together with the fragment's view rather than in onDestroy, because
        // the MapView belongs to that view.
        mVenueMapView.onDestroy();
        // A sheet still showing would outlive the activity's window.
        if (mGetDirectionsOptionsBottomSheetDialog != null && mGetDirectionsOptionsBottomSheetDialog.isShowing()) {
            mGetDirectionsOptionsBottomSheetDialog.dismiss();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng venuePosition = new LatLng(mEvent.getEventLatitude(), mEvent.getEventLongitude());
        // The single marker uses the event name as its title and a custom red pin drawable.
        mMap.addMarker(new MarkerOptions().position(venuePosition).title(mEvent.getEventName())
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_red_pin)));
        // Zoom 15 frames the pin at street level, and animateCamera moves there smoothly instead
        // of jumping.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(venuePosition, 15f));
    }

    //System Default Intent Handling
    private boolean isWazeInstalled() {
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri wazeProbeUri = Uri.parse("waze://?ll=100.43,100.43&navigate=yes");
        // Create an Intent from wazeProbeUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, wazeProbeUri);

        // Check whether any activity can handle the Intent
        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Installation is inferred from whether any activity can handle a view intent with the
            // waze: scheme. This is the same scheme the sheet's navigation intent uses later.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks by package lookup rather than by an intent probe. getApplicationInfo throws
     * NameNotFoundException when the package is absent, and that case returns false.
     */
    public boolean isGoogleMapsInstalled(){
        boolean installed;
        try {
            getActivity().getPackageManager().
                    getApplicationInfo("com.google.android.apps.maps", 0);
            installed = true;
        } catch ( PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void setupGetDirectionsOptionsDialog() {
        // A new dialog and a freshly inflated view are created on each call, so button visibility
        // matches the install state at this moment.
        mGetDirectionsOptionsBottomSheetDialog = new BottomSheetDialog(getContext());
        mGetDirectionsOptionsBottomSheetDialog.setCancelable(true);

        View bottomSheetView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_get_directions,
                null, false);
        Button googleMapsButton = bottomSheetView.findViewById(R.id.button_google_maps);
        if (isGoogleMapsInstalled()) {
            googleMapsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Dismissing first keeps the sheet from still being open when the user
                        // comes back from the navigation app.
                        mGetDirectionsOptionsBottomSheetDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String geoUri = "http://maps.google.com/maps?q=loc:" + mEvent.getEventLatitude() + "," + mEvent.getEventLongitude() + " (" +  mEvent.getEventAddress() + ")";
                    Intent intentPin = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                    startActivity(intentPin);
                }
            });
        } else {
            // A hidden button never gets a listener, so the sheet offers only the apps detected
            // when it was built.
            googleMapsButton.setVisibility(View.GONE);
        }

        Button wazeButton = bottomSheetView.findViewById(R.id.button_waze);
        if (isWazeInstalled()) {
            wazeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mGetDirectionsOptionsBottomSheetDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String wazeUri = "waze://?ll=" + mEvent.getEventLatitude() + "," + mEvent.getEventLongitude() + "&navigate=yes";
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeUri));
                    if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        Log.d(TAG, "No Intent available to handle action");
                    }
                }
            });
        } else {
            wazeButton.setVisibility(View.GONE);
        }
        mGetDirectionsOptionsBottomSheetDialog.setContentView(bottomSheetView);
    }
}
