/*
 * Shows an event's location either as a floor-plan image or as a Google map. Two toggle buttons
 * choose between the views, and a spinner chooses the map type. The location Map comes from saved
 * state or from the Event in the arguments, and onCreateView wires the buttons only when the Map
 * and both buttons exist. Each choice replaces the single child in locationFragmentsContainer,
 * through the activity's fragment manager, with either a PlanFragment or a new SupportMapFragment.
 * For the map, this fragment is the ready callback: onMapReady stores the GoogleMap, shows the
 * spinner and places a marker, while showing the plan hides the spinner again.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.Map;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;

public class LocationFragment extends Fragment implements OnMapReadyCallback {
    public static final String TAG = "LocationFragment";
    public static final String EVENT_EXTRA_KEY = "LocationFragment.event";
    public static final String MAP_SAVED_STATE_KEY = "LocationFragment.map_saved";

    public static final String PARAM_PLAN_BUTTON_STATE = "LocationFragment.plan_button_state";
    public static final String PARAM_MAP_BUTTON_STATE = "LocationFragment.map_button_state";

    /**
     * Camera zoom used in onMapReady when centring on the event's coordinates.
     */
    private static final float GOOGLE_MAP_ZOOM = 14;

    /**
     * Null until onMapReady runs; the spinner listener checks it before changing the map type.
     */
    private GoogleMap googleMap;
    private SupportMapFragment supportMapFragment;
    /**
     * Location read by every handler here; it stays null when neither saved state nor arguments
     * supply it, and then no button is wired.
     */
    private Map map = null;
    private Button mapButton;
    private Button planButton;
    private ViewGroup spinnerContainer;
    private Spinner mapTypeSpinner;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug(TAG, "onCreate");
        Bundle arguments = getArguments();

        // Saved state wins over the arguments, so after recreation the saved Map is used even
        // though the arguments still hold the Event.
        if (savedInstanceState != null) {
            map = (Map) savedInstanceState.getSerializable(MAP_SAVED_STATE_KEY);
        } else if (arguments != null) {
            Event event = (Event) arguments.getSerializable(EVENT_EXTRA_KEY);

            if (event != null) {
                map = event.getMap();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_location, container, false);
        mapButton = (Button) view.findViewById(R.id.mapButton);
        planButton = (Button) view.findViewById(R.id.planButton);
        spinnerContainer = (ViewGroup) view.findViewById(R.id.spinnerContainer);
        mapTypeSpinner = (Spinner) view.findViewById(R.id.mapTypeSpinner);

        // Without a Map the inflated view is returned as it is: no content fragment is shown and
        // no listeners are set.
        if (mapButton != null && planButton != null && map != null) {

            // On first creation the default view is chosen from the data; on recreation the saved
            // button states are restored instead.
            if (savedInstanceState == null) {
                setActiveFragment();
            } else {
                mapButton.setActivated(savedInstanceState.getBoolean(PARAM_MAP_BUTTON_STATE));
                planButton.setActivated(savedInstanceState.getBoolean(PARAM_PLAN_BUTTON_STATE));

                // Only the map branch is rebuilt here: a new SupportMapFragment registers this
                // fragment again for onMapReady, so googleMap is set afresh.
                if (mapButton.isActivated()) {
                    showSupportMapFragment();
                }
            }

            setButtonVisibility();
            initSpinner();

            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the button that is already active does nothing, so the content
                    // fragment is not replaced again.
                    if (!mapButton.isActivated()) {
                        planButton.setActivated(false);
                        mapButton.setActivated(true);
                        // The new map starts as a normal map, so the spinner goes back to its
                        // first item to match it.
                        setDefaultSpinnerItem();
                        showSupportMapFragment();
                    }
                }
            });

            planButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!planButton.isActivated()) {
                        mapButton.setActivated(false);
                        planButton.setActivated(true);
                        showPlanFragment(map);
                    }
                }
            });

        }
        return view;
    }

    /**
     * Position 0 of map_types stands for the normal map type in the spinner listener.
     */
    private void setDefaultSpinnerItem() {
        mapTypeSpinner.setSelection(0);
    }

    @Override
    public void onStart() {
        LogUtil.logDebug(TAG, "onStart");
        super.onStart();

        // The detail title is set only when the host is AllEventsActivity; any other host keeps
        // its own title.
        if (getActivity() instanceof AllEventsActivity) {
            ((AllEventsActivity) getActivity()).setDetailTitle(getActivity().getString(R.string.label_activity_map));
        }
    }

    /**
     * The plan is preferred: with a plan image id the plan is shown even if coordinates exist,
     * otherwise the map is shown when coordinates exist, and with neither no content is shown and
     * both buttons stay inactive.
     */
    private void setActiveFragment() {
        LogUtil.logDebug(TAG, "setActiveFragment");
        if (map.getPlanImageId() != null) {
            showPlanFragment(map);
            planButton.setActivated(true);
        } else if (map.isCoordinatesAvailable()) {
            showSupportMapFragment();
            mapButton.setActivated(true);
        }
    }

    /**
     * The plan button is made visible when a plan image id exists, and the map button is made
     * visible when coordinates exist.
     */
    private void setButtonVisibility() {
        if (map.getPlanImageId() != null) {
            planButton.setVisibility(View.VISIBLE);
        } else {
            mapButton.setEnabled(false);
        }
        if (map.isCoordinatesAvailable()) {
            mapButton.setVisibility(View.VISIBLE);
        } else {
            planButton.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Button states are saved only once the view has been built; the Map is saved in every
        // case, possibly as null.
        if (mapButton != null && planButton != null) {
            outState.putBoolean(PARAM_MAP_BUTTON_STATE, mapButton.isActivated());
            outState.putBoolean(PARAM_PLAN_BUTTON_STATE, planButton.isActivated());
        }
        outState.putSerializable(MAP_SAVED_STATE_KEY, map);
    }

    /**
     * The spinner is filled from the map_types array, but a selection only takes effect once a
     * GoogleMap is ready.
     */
    private void initSpinner() {
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.map_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (mapTypeSpinner != null) {
            mapTypeSpinner.setAdapter(adapter);
        }
        if (mapTypeSpinner != null) {
            mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (googleMap != null) {
                        // Positions 0, 1 and 2 give normal, satellite and hybrid maps; any other
                        // position leaves the type unchanged.
                        switch (position) {
                            case 0:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                break;
                            case 1:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                            case 2:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (googleMap != null) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored so that the spinner listener can change the map type from now on.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);

        // The spinner only appears once a map exists; showPlanFragment hides it again.
        spinnerContainer.setVisibility(View.VISIBLE);

        if (map != null && map.isCoordinatesAvailable()) {
            // The coordinates are parsed with Double.valueOf. Any failure while parsing or placing
            // the marker is logged, and the map is left without a marker at its default camera
            // position.
            try {
                double latitude = Double.valueOf(map.getLatitude());
                double longitude = Double.valueOf(map.getLongitude());

                LatLng locationPoint = new LatLng(latitude, longitude);
                this.googleMap.addMarker(new MarkerOptions().position(locationPoint).title(map.getAddress()));
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locationPoint, GOOGLE_MAP_ZOOM));
            } catch (Exception e) {
                LogUtil.logError(TAG, "onMapReady", e);
            }
        }
    }

    /**
     * Logs a plan view for analytics, then replaces the container's content with a PlanFragment
     * that receives the same Map in its arguments.
     */
    private void showPlanFragment(Map map) {
        AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.PLAN.item_action, map.getEventId(), "plan");
        Bundle extras = new Bundle();
        extras.putSerializable(PlanFragment.MAP_EXTRA_KEY, map);
        PlanFragment fragment = new PlanFragment();
        fragment.setArguments(extras);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.locationFragmentsContainer, fragment);
        fragmentTransaction.commit();
        spinnerContainer.setVisibility(View.GONE);
    }

    /**
     * Each call creates a new SupportMapFragment and requests its map before committing;
     * onMapReady is called later, asynchronously, and the spinner stays as it was until then.
     */
    private void showSupportMapFragment() {
        AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.MAP.item_action, map.getEventId(), "map");
        supportMapFragment = SupportMapFragment.newInstance();
        supportMapFragment.getMapAsync(this);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.locationFragmentsContainer, supportMapFragment, "MAP_FRAGMENT_TAG");
        fragmentTransaction.commit();
    }
}
