/*
 * Shows one tab's list of events, either "upcoming" (the default) or "past" as read from the
 * fragment arguments, and handles search and selection for it. The host activity must implement
 * EventsListListener, which supplies the events and says when they are ready. updateList pulls the
 * events, sorts them and stores them in list, then copies the visible subset into displayedList
 * and hands it to the adapter. In AllEventsActivity's two-pane layout, the fragment also tracks
 * selectedItemId, keeps that row checked and can open the first event in the detail pane. Outside
 * it, a tap opens another screen instead.
 */
package com.calvivel.eventor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.activities.EventsActivity;
import com.calvivel.eventor.activities.MainActivity;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.adapters.EventsAdapter;
import com.calvivel.eventor.managers.couchdb.document.BaseWorker;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Events List Fragment
 */
public class EventsFragment extends Fragment {

    public static final String EXTRA_KEY_EVENTS_LIST_TYPE = "EventsFragment.events_list_type";
    /**
     * Key under which selectedItemId is saved and restored, so the checked row survives
     * recreation.
     */
    public static String EXTRA_KEY_SELECTED_ITEM_ID = "EventsFragment.selected_item_id";
    private ListView listView;
    private EventsAdapter eventsAdapter;
    private String selectedItemId = null;
    /**
     * The subset of list currently shown. It is rebuilt on every search and is what row positions
     * and the selection lookup refer to.
     */
    private List<Event> displayedList = new ArrayList<>();
    /**
     * Every event last supplied for this list type, kept unfiltered so that clearing a search can
     * restore it.
     */
    private List<Event> list = new ArrayList<>();
    private String listType;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        eventsAdapter = new EventsAdapter(context);
        // The cast throws if the host does not implement EventsListListener. Every later callback
        // relies on this reference.
        eventsListListener = (EventsListListener) context;

        talkManager = TalkManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        // A missing argument falls back to "upcoming". This string is passed back to the listener
        // and to EventManager.sortEvents to pick the data and its order.
        listType = extras.getString(EXTRA_KEY_EVENTS_LIST_TYPE, BaseWorker.EVENTS_UPCOMING);
        if (savedInstanceState != null) {
            // Restores only the id. The row is re-checked later, when setListToAdapter or
            // setFirstEventToSecondColumn runs.
            selectedItemId = savedInstanceState.getString(EXTRA_KEY_SELECTED_ITEM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events, container, false);

        listView = (ListView) view.findViewById(R.id.eventsListView);

        if (getActivity() instanceof AllEventsActivity) {
            AllEventsActivity act = (AllEventsActivity) getActivity();
            // Single-choice mode is turned on only when the activity reports two panes, so rows
            // show a checked state only in the master-detail layout.
            enableSelectionItem(act.isTwoPane(), listView);
        }

        listView.setAdapter(eventsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Event currentEvent = (Event) eventsAdapter.getItem(position);

                // This writes the preference only when hosted by MainActivity.
                saveSelectedEvent(currentEvent);

                if (getActivity() instanceof AllEventsActivity) {
                    AllEventsActivity act = (AllEventsActivity) getActivity();
                    // Marking an item as selected stops setFirstEventToSecondColumn from replacing
                    // the user's choice with the first event.
                    act.setItemSelected(true);
                    act.cleanDetail();

                    selectedItemId = currentEvent.getId();
                    eventsListListener.onEventSelect(listType);

                    act.showEventDetailsFragment(currentEvent);
                } else {
                    Intent intent;

                    // Events without scheduled talks open AboutActivity. All others open
                    // SchedulerActivity.
                    if (talkManager.isSchedulerEmpty(currentEvent)) {
                        intent = new Intent(EventsFragment.this.getActivity(), AboutActivity.class);
                    } else {
                        intent = new Intent(EventsFragment.this.getActivity(), SchedulerActivity.class);
                    }

                    startActivity(intent);
                }
            }
        });

        // Loads data right away only if the listener says this list type is ready. Otherwise
        // updateList must be called from outside later.
        if (eventsListListener.onListIsReady(listType)) {
            updateList();
        }

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_KEY_SELECTED_ITEM_ID, selectedItemId);
    }


    private EventsListListener eventsListListener;

    public interface EventsListListener {
        List<Event> getEvents(String listType);

        void onEventSelect(String listType);

        boolean onListIsReady(String listType);
    }

    private TalkManager talkManager;

    /**
     * Search events by name (event.name)
     */
    public boolean searchByText(String text) {
        displayedList.clear();

        // A null or whitespace-only query shows the full list.
        if (text == null || text.trim().length() <= 0) {
            displayedList.addAll(list);
        } else {
            for (Event currentEvent : list) {
                // Matching is a case-insensitive substring test on the name. For example, "con"
                // matches "DevConf".
                if (currentEvent.getName().toLowerCase().contains(text.toLowerCase())) {
                    displayedList.add(currentEvent);
                }
            }
        }

        setListToAdapter(displayedList);
        // Returns true when at least one event is shown. Because a blank query shows everything,
        // it returns false then only when list itself is empty.
        return !displayedList.isEmpty();
    }

    /**
     * Setup list to adapter
     */
    public void setEvents(List<Event> eventList) {
        list.clear();
        displayedList.clear();

        list.addAll(eventList);

        // When the host still holds search text, the new data is filtered by it again, so a
        // refresh does not undo an active search.
        if (!isSearchEmpty()) {
            searchByText(((EventsActivity) getActivity()).getSearchText());
        } else {
            displayedList.addAll(eventList);
            setListToAdapter(eventList);
        }
    }

    /**
     * Find out if search is not used
     */
    private boolean isSearchEmpty() {
        // The search counts as empty when the fragment is detached or the activity's search text
        // is null. An empty string counts as active, and searchByText then shows everything.
        return getActivity() == null || ((EventsActivity) getActivity()).getSearchText() == null;
    }

    private void setListToAdapter(List<Event> eventList) {
        eventsAdapter.setList(eventList);

        // in case of two pane selected item id
        if (getActivity() instanceof AllEventsActivity && selectedItemId != null) {
            // Called after the adapter gets new rows, because the checked position depends on
            // where the selected id now sits in displayedList.
            setSelectedItemChecked();
        }
    }

    private void saveSelectedEvent(Event event) {
        if (getActivity() instanceof MainActivity) {
            PreferencesUtil.setCurrentEventID(getActivity(), event.getId());
        }
    }

    /**
     * Update current active fragment
     */
    public void setFirstEventToSecondColumn(String activeListType){

        // Acts only in AllEventsActivity, and only in the fragment whose list type equals the
        // active tab's, so a hidden tab never opens details.
        if (getActivity() instanceof AllEventsActivity && listType.equals(activeListType) /*in case of Master Detail Layout*/){
            // Skipped when the user has already picked an item or a search is active.
            if (!((AllEventsActivity)getActivity()).isItemSelected() /* to prevent detail fragment opening if the user already selected something*/ && isSearchEmpty()){
                // This local shadows the displayedList field. The first event comes from the
                // listener's list, not from the filtered rows.
                List<Event> displayedList = eventsListListener.getEvents(listType);

                if (displayedList != null && displayedList.size() > 0){
                    Event firstEvent = displayedList.get(0);
                    ((AllEventsActivity)getActivity()).showEventDetailsFragment(firstEvent);
                    selectedItemId = firstEvent.getId();
                    setSelectedItemChecked();
                }
            }
        }

    }

    /**
     * Finds the index of selectedItemId in displayedList by a linear scan, returning -1 when there
     * is no selection or the id is not shown.
     */
    private int findSelectedItemPosition() {
        int index = -1;

        if (selectedItemId != null) {
            int size = displayedList.size();
            for (int i = 0; i < size; i++) {
                Event event = displayedList.get(i);
                if (event.getId().equals(selectedItemId)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    public void enableSelectionItem(boolean isEnabled, ListView listView) {
        if (isEnabled) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }


    public void updateList() {

        if (getActivity() != null) {
            // This local shadows the field list. The fetched events are sorted for this list type
            // before setEvents stores them.
            List<Event> list = eventsListListener.getEvents(this.listType);

            EventManager.getInstance(getActivity()).sortEvents(list, listType);
            setEvents(list);

            // After loading, the active tab may push its first event into the detail pane.
            setFirstEventToSecondColumn(((EventsActivity) getActivity()).getActiveListType());
        }
    }

    public void cleanSelection() {
        // Unchecks whatever row the ListView has checked and forgets the id, so the next
        // setListToAdapter will not check it again.
        int curCheck = listView.getCheckedItemPosition();
        listView.setItemChecked(curCheck, false);
        selectedItemId = null;
    }

    private void setSelectedItemChecked() {
        int selectedItemPosition = findSelectedItemPosition();

        listView.setItemChecked(selectedItemPosition, true);
        scrollToSelectedPosition(selectedItemPosition);
    }

    private void scrollToSelectedPosition(int selectedItemPosition) {
        listView.setSelection(selectedItemPosition);
    }

}
