/*
 * Screen listing published events as upcoming and past, with a detail pane. In landscape
 * (two-pane) both panes show at once; in portrait the list and detail containers are swapped by
 * toggling their visibility. Live-query listeners are registered in onStart and removed in onStop,
 * and they push rows to the UI through setEvents. The selection flag and detail title survive
 * recreation through the saved-state bundle, and onStart uses them to choose the visible pane.
 * Back navigation returns from detail to list, or tries to exit when the list is showing and the
 * profile has no subscriptions.
 */
package com.calvivel.eventor.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.fragments.EventDetailsFragment;
import com.calvivel.eventor.managers.couchdb.document.BaseWorker;
import com.calvivel.eventor.managers.data.LiveDataListener;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;

public class AllEventsActivity extends EventsActivity {

    public final static String TAG = AllEventsActivity.class.getSimpleName();

    private boolean twoPane = false;
    private boolean isItemSelected = false;

    public static String EXTRA_KEY_IS_ITEM_SELECTED = "AllEventsActivity.is_item_selected";
    public static String EXTRA_KEY_DETAIL_TITLE = "UniversalActivity.detail_title";

    private ViewGroup detailContainer;
    private ViewGroup eventsContainer;
    private LiveDataListener pastEventsDataListener;
    private LiveDataListener upcomingEventsDataListener;
    private String detailsTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        detailContainer = (ViewGroup) findViewById(R.id.detail_container);
        eventsContainer = (ViewGroup) findViewById(R.id.eventsContainer);
        // Two-pane mode is inferred only from whether the inflated layout contains the landscape
        // container.
        twoPane = (null != findViewById(R.id.landscapeContainer));

        pastEventsDataListener = new LiveDataListener() {
            @Override
            public void onDataChanged(final QueryEnumerator rows) {
                // Rows are converted and applied on the UI thread because setEvents touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setEvents(BaseWorker.EVENTS_PAST,
                                eventManager.getEventsByRow(rows));
                    }
                });
            }
        };

        upcomingEventsDataListener = new LiveDataListener() {
            @Override
            public void onDataChanged(final QueryEnumerator rows) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setEvents(BaseWorker.EVENTS_UPCOMING,
                                eventManager.getEventsByRow(rows));
                    }
                });
            }
        };

        if (savedInstanceState != null) {
            isItemSelected = savedInstanceState.getBoolean(EXTRA_KEY_IS_ITEM_SELECTED);
            detailsTitle = savedInstanceState.getString(EXTRA_KEY_DETAIL_TITLE);
        }
    }

    private boolean hasSubscribedEvents() {
        // A null profile counts as having no subscribed events.
        return profile != null && profile.getSubscribedEvents().size() > 0;
    }

    private void enableToolbarHomeButton(boolean isEnabled) {
        ActionBar actionBar  = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isEnabled);
            // The listener is set even when the button is being disabled, and the icon follows the
            // same rules as the system back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here pairs with removal in onStop, so updates arrive only while the screen
        // is started.
        registerEventsListeners();
        enableToolbarHomeButton(hasSubscribedEvents());

        if (!twoPane) {
            AnalyticsLogUtil.logViewItemListEvent(AnalyticsLogUtil.EventAction.ALL_EVENTS.list_action, AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT);
            // In portrait a restored selection hides the list so the detail shows; otherwise any
            // detail fragment is removed and the selection is cleared.
            if (isItemSelected) {
                setListFragmentVisible(false);
            } else {
                setDetailFragmentVisible(false);
            }
        } else {
            AnalyticsLogUtil.logViewItemListEvent(AnalyticsLogUtil.EventAction.ALL_EVENTS.list_action, AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE);
        }

        if (isItemSelected) {
            // Re-applies the bottom margin so the subscribe button clears the sync progress bar.
            EventDetailsFragment fragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentByTag(EventDetailsFragment.TAG);
            if (fragment != null) {
                fragment.setBottomMarginForSubscribeButton(getHeightOfSynchronisationProgress());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        removeEventsListeners();
    }

    protected void registerEventsListeners() {
        eventManager.registerPublishedUpcomingEventsListener(upcomingEventsDataListener);
        eventManager.registerPublishedPastEventsListener(pastEventsDataListener);
        LogUtil.logDebug(TAG, "registerPublishedEventsListeners");
    }

    protected void removeEventsListeners() {
        eventManager.removePublishedPastEventsListener(pastEventsDataListener);
        eventManager.removePublishedUpcomingEventsListener(upcomingEventsDataListener);
        LogUtil.logDebug(TAG, "removePublishedEventsListeners");
    }

    @Override
    protected void initEventsList() {
        // Intentionally only logs; the lists are filled by the live-query listeners instead.
        LogUtil.logDebug(TAG, "initEventsList");
    }

    @Override
    public void onBackPressed() {
        if (!twoPane) {
            // Case: portrait with an empty back stack and the detail showing; back returns to the
            // list instead of leaving the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !isFragmentListVisible()) {
                setDetailFragmentVisible(false);
                setListFragmentVisible(true);
            } else if (isFragmentListVisible() && (profile == null || profile.getSubscribedEvents().size() == 0)) {
                // The list is showing and there are no subscriptions, so there is no screen to
                // return to.
                attemptToExit();
            } else {
                super.onBackPressed();
            }
        } else {
            if (isFragmentListVisible() && (profile == null || profile.getSubscribedEvents().size() == 0)) {
                attemptToExit();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate and acted on in onStart.
        outState.putBoolean(EXTRA_KEY_IS_ITEM_SELECTED, isItemSelected);
        outState.putString(EXTRA_KEY_DETAIL_TITLE, detailsTitle);
    }

    @Override
    protected void setTitle(Toolbar toolbar) {
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.label_activity_events);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_all_events);
    }

    @Override
    protected void inflateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        menu.findItem(R.id.action_scan_qr).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_my_events).setVisible(false);
        menu.findItem(R.id.sync_icon).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
    }

    @Override
    protected boolean optionItemSelected(MenuItem menuItem) {
        // Returns false, so no item is handled here.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Search and QR scanning are offered only when the list can be seen: always in two-pane
        // mode, in portrait only while the list is showing.
        setSearchVisible(twoPane || isFragmentListVisible());
        setQrCodeScanVisible(twoPane || isFragmentListVisible());

        return result;
    }

    public boolean isItemSelected() {
        return isItemSelected;
    }

    private boolean isFragmentListVisible() {
        // The hidden list is INVISIBLE, not GONE, so this check is a plain VISIBLE test.
        return eventsContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    private void setActivityTitle() {
        if(toolbar != null) {
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
            if (toolbarTitle != null) {
                // The generic label is used whenever the list shows or no detail title has been
                // set yet.
                if (isFragmentListVisible() || detailsTitle == null) {
                    toolbarTitle.setText(R.string.label_activity_events);
                } else {
                    toolbarTitle.setText(detailsTitle);
                }
            }
        }
    }

    private void setListFragmentVisible(boolean visible) {
        if (eventsContainer != null) {
            // INVISIBLE keeps the list's layout space, while the detail pane below uses GONE.
            eventsContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            setActivityTitle();
        }

        if (!visible) {
            // The query is saved before the search view is closed, so it can be restored when the
            // list returns.
            saveSearchQuery();
        }

        setQrCodeScanVisible(visible);
        setSearchVisible(visible);
        setTabTitlesVisible(visible);
        setBackButtonVisibilityOnDetails(visible);
    }

    private void setDetailFragmentVisible(boolean visible) {
        if (detailContainer != null) {
            detailContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            setActivityTitle();
        }

        if (!visible) {
            // Hiding the detail drops its fragment and resets the selection, so the next onStart
            // shows the list.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            isItemSelected = false;
        }
    }

    private void setBackButtonVisibilityOnDetails(boolean visible) {
        // List visible or two-pane: the home button is disabled when there are no subscriptions
        // and otherwise left as it was. Portrait detail showing: it is enabled so the user can go
        // back to the list.
        if ((visible || twoPane)) {
            if(hasSubscribedEvents()) {
            } else {
                enableToolbarHomeButton(false);
            }

        } else {
            enableToolbarHomeButton(true);
        }
    }

    private void setTabTitlesVisible(boolean visible) {
        View tabTitles = findViewById(R.id.eventsTabLayout);
        if(tabTitles != null) {
            tabTitles.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setDetailTitle(String title) {
        this.detailsTitle = title;
        setActivityTitle();
    }

    private void setSearchVisible(boolean visible) {
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(visible);
            if (visible) {
                restoreSearchViewWithQuery();
            } else {
                saveSearchQuery();
                closeSearchView();
            }
        }
    }

    private void setQrCodeScanVisible(boolean visible) {
        if (scanQrCodeMenu != null) {
            scanQrCodeMenu.setVisible(visible);
        }
    }

    public void setItemSelected(boolean isItemSelected) {
        this.isItemSelected = isItemSelected;

        // Only portrait swaps panes; in two-pane mode the selection is just recorded.
        if (!twoPane && isItemSelected) {
            setListFragmentVisible(false);
            setDetailFragmentVisible(true);
        }

    }

    public void cleanDetail() {
        // Pops every back-stack entry, including the oldest, and then clears the detail
        // container's views.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        detailContainer.removeAllViews();
    }

    public void showEventDetailsFragment(Event event) {
        LogUtil.logDebug(TAG, getClass().getSimpleName() + " - initEventDetailsFragment");
        Bundle args = new Bundle();
        args.putSerializable(EventDetailsFragment.EVENT_PARAM, event);
        EventDetailsFragment detailFragment = new EventDetailsFragment();
        detailFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replace keeps at most one details fragment. Its tag is how onStart and showSyncProgress
        // find it, and the transaction is not added to the back stack.
        fragmentTransaction.replace(R.id.detail_container, detailFragment, EventDetailsFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void showSyncProgress(boolean isVisible) {
        super.showSyncProgress(isVisible);
        // After the base class updates the progress bar, the detail fragment's margin is
        // recomputed to match its new height.
        if (isItemSelected) {
            EventDetailsFragment fragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentByTag(EventDetailsFragment.TAG);
            if (fragment != null) {
                fragment.setBottomMarginForSubscribeButton(getHeightOfSynchronisationProgress());
            }
        }
    }
}
