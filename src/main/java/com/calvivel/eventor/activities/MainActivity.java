package com.calvivel.eventor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.managers.couchdb.document.BaseWorker;
import com.calvivel.eventor.model.Event;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher. The single-event app goes straight on to its event's schedule; the multi-event
 * app shows My events, the subscribed events in past and upcoming tabs, or All events when
 * nothing is subscribed.
 */
public class MainActivity extends EventsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ApplicationHelper.isSingleEventApp()) {
            openSingleEventActivity();
            finish();
        } else if (profile.getSubscribedEvents().isEmpty()) {
            startActivity(new Intent(this, AllEventsActivity.class));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // EventsListContainerFragment reads the subscribed event from the current intent.
        setIntent(intent);
    }

    @Override
    protected void setTitle(Toolbar toolbar) {
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.label_activity_my_events);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void inflateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_all_events).setVisible(true);
        menu.findItem(R.id.action_my_events).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
    }

    @Override
    protected boolean optionItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_all_events) {
            startActivity(new Intent(this, AllEventsActivity.class));
            return true;
        }
        return false;
    }

    @Override
    protected void initEventsList() {
        HashMap<String, ArrayList<Event>> eventsMap = eventManager.getEventsMap(profile);
        setEvents(BaseWorker.EVENTS_UPCOMING, eventsMap.get(BaseWorker.EVENTS_UPCOMING));
        setEvents(BaseWorker.EVENTS_PAST, eventsMap.get(BaseWorker.EVENTS_PAST));
    }
}
