package com.calvivel.eventor.activities;

import android.os.Bundle;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.LocationFragment;
import com.calvivel.eventor.model.Event;

/**
 * The drawer's Map screen: the current event's floor plan and map.
 */
public class MapsActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_fragment);
        setupNavigationView(NavigationDrawerMenu.MAP);
        setTitle(R.string.label_activity_map);

        Event event = getEvent();
        if (savedInstanceState == null && event != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(LocationFragment.EVENT_EXTRA_KEY, event);
            LocationFragment fragment = new LocationFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, LocationFragment.TAG)
                    .commit();
        }
    }
}
