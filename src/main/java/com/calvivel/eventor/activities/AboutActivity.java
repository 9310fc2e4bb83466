package com.calvivel.eventor.activities;

import android.os.Bundle;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.EventDetailsFragment;
import com.calvivel.eventor.model.Event;

/**
 * The drawer's About screen: the current event's details, with its unsubscribe button.
 */
public class AboutActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_fragment);
        setupNavigationView(NavigationDrawerMenu.ABOUT);
        setTitle(R.string.label_activity_about);

        // A missing event gets the deleted-event warning from the drawer header instead.
        Event event = getEvent();
        if (savedInstanceState == null && event != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(EventDetailsFragment.EVENT_PARAM, event);
            EventDetailsFragment fragment = new EventDetailsFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, EventDetailsFragment.TAG)
                    .commit();
        }
    }
}
