/*
 * Hosts the "past" and "upcoming" EventsFragment tabs in a pager linked to the activity's
 * TabLayout. Past is at index 0 and upcoming at index 1, matching the order the tabs are added.
 * The host activity calls in to search the visible tab, refresh either tab, clear the selection in
 * the hidden tab, or ask which list type is active. Switching pages resets the search, lets the
 * new tab open its first event and logs the view with the screen orientation. An event passed in
 * the launch intent decides which tab is shown on start.
 */
package com.calvivel.eventor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.content.res.Configuration;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.EventsActivity;
import com.calvivel.eventor.adapters.PagerAdapter;
import com.calvivel.eventor.managers.couchdb.document.BaseWorker;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.views.CustomViewPager;

import java.util.Calendar;
import java.util.Date;

public class EventsListContainerFragment extends Fragment {

    public static final String TAG = "EventsListContainerFragment";
    /**
     * These indices must match the addTab order in initEventsTabsView.
     */
    private static final int UPCOMING_TAB = 1;
    private static final int PAST_TAB = 0;
    private CustomViewPager mViewPager;
    private PagerAdapter mTabsAdapter;

    private Event subscribedEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_event_list_main, container, false);
        initEventsTabsView(v);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getActivity().getIntent();

        subscribedEvent = (Event) intent.getSerializableExtra("MainActivity.subscribed_event");
        // The extra is removed once read, so a later onStart of the same activity does not force
        // the tab again.
        intent.removeExtra("MainActivity.subscribed_event");

        if (mViewPager != null) {
            mViewPager.setPagingEnabled(true);

            if (subscribedEvent != null) {
                Date subscribedEventHappeningDate = subscribedEvent.getEndDate();

                // start of the current day
                Calendar startOfToday = Calendar.getInstance();
                startOfToday.set(Calendar.HOUR_OF_DAY, 0);
                startOfToday.set(Calendar.MINUTE, 0);
                startOfToday.set(Calendar.SECOND, 0);
                startOfToday.set(Calendar.MILLISECOND, 0);

                // The end date is compared with midnight at the start of today, not with the
                // current time. An event that ended yesterday at 23:00 goes to the past tab, while
                // one that ended today at 08:00 still opens the upcoming tab.
                if (subscribedEventHappeningDate.getTime() < startOfToday.getTime().getTime()) {
                    mViewPager.setCurrentItem(PAST_TAB);
                } else {
                    mViewPager.setCurrentItem(UPCOMING_TAB);
                }
            }
        }
    }

    public void initEventsTabsView(View v) {
        mViewPager = (CustomViewPager) v.findViewById(R.id.pager);

        mTabsAdapter = new PagerAdapter(getActivity(), getActivity().getSupportFragmentManager());

        // The TabLayout is looked up in the activity's view, not in this fragment's layout, so it
        // may be null there. In that case the pager gets no adapter.
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.eventsTabLayout);

        Bundle pastBundle = new Bundle();
        pastBundle.putString(EventsFragment.EXTRA_KEY_EVENTS_LIST_TYPE, BaseWorker.EVENTS_PAST);
        mTabsAdapter.addTab(EventsFragment.class, pastBundle, getResources().getString(R.string.tab_title_past_events));

        Bundle upcomingBundle = new Bundle();
        upcomingBundle.putString(EventsFragment.EXTRA_KEY_EVENTS_LIST_TYPE, BaseWorker.EVENTS_UPCOMING);
        mTabsAdapter.addTab(EventsFragment.class, upcomingBundle, getResources().getString(R.string.tab_title_upcoming_events));

        if (mViewPager != null && tabLayout != null) {
            mViewPager.setAdapter(mTabsAdapter);
            tabLayout.setupWithViewPager(mViewPager);

            // Upcoming is the default tab. onStart may switch it to past later.
            mViewPager.setCurrentItem(UPCOMING_TAB);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clears the filter and closes the search view on every tab change, so no query
                // carries over from one tab to another.
                searchInActiveFragment("");

                ((EventsActivity) getActivity()).closeSearchView();

                EventsFragment eventsFragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(position);

                // The pager adapter returns null for a tab whose fragment has not been created
                // yet. Then the auto-select and logging are skipped.
                if (eventsFragment == null) return;

                String listType = eventsFragment.getArguments().getString(EventsFragment.EXTRA_KEY_EVENTS_LIST_TYPE);

                if (listType != null) {
                    // The list type from the fragment's arguments is passed as the active type, so
                    // the newly shown tab passes the equality check in setFirstEventToSecondColumn.
                    eventsFragment.setFirstEventToSecondColumn(listType);

                    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        AnalyticsLogUtil.logViewItemListEvent(listType, AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE);
                    } else {
                        AnalyticsLogUtil.logViewItemListEvent(listType, AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Search text in active fragment
     */
    public boolean searchInActiveFragment(String text) {
        // Stays false when the current page has no registered EventsFragment.
        boolean result = false;

        Fragment fragment = mTabsAdapter.getRegisteredFragment(mViewPager.getCurrentItem());

        if (fragment != null && fragment instanceof EventsFragment) {
            result = ((EventsFragment) fragment).searchByText(text);
        }

        return result;
    }

    /**
     * Set is paging enabled
     */
    public void setViewPagerPagingEnabled(boolean isEnabled) {
        mViewPager.setPagingEnabled(isEnabled);
    }

    public void notifyUpcomingListFragment() {
        if (mTabsAdapter != null) {
            // Refreshes only a fragment that already exists. An uncreated tab loads its data in
            // onCreateView instead.
            EventsFragment upcomingListFragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(UPCOMING_TAB);
            if (upcomingListFragment != null) {
                upcomingListFragment.updateList();
            }
        }
    }

    public void notifyPastListFragment() {
        if (mTabsAdapter != null) {
            EventsFragment pastListFragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(PAST_TAB);
            if (pastListFragment != null) {
                pastListFragment.updateList();
            }
        }
    }

    public void setSubscribedEvent(Event subscribedEvent) {
        this.subscribedEvent = subscribedEvent;
    }

    public void cleanSelectionInNotActiveTab(String excludeTab) {
        if (mTabsAdapter != null) {
            EventsFragment tabFragment = null;

            // Clears the tab other than the one named. Any other string clears nothing.
            if (excludeTab.equals(BaseWorker.EVENTS_PAST)) {
                tabFragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(UPCOMING_TAB);
            } else if (excludeTab.equals(BaseWorker.EVENTS_UPCOMING)) {
                tabFragment = (EventsFragment) mTabsAdapter.getRegisteredFragment(PAST_TAB);
            }

            if (tabFragment != null) {
                tabFragment.cleanSelection();
            }
        }
    }

    public String getActiveListType() {
        // Falls back to "upcoming" when the pager is null. Otherwise only index 0 maps to "past".
        String activeListType = BaseWorker.EVENTS_UPCOMING;

        if (mViewPager != null && mViewPager.getCurrentItem() == PAST_TAB) {
            activeListType = BaseWorker.EVENTS_PAST;
        }
        return activeListType;
    }
}
