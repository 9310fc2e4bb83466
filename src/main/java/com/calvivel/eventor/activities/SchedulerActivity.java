/*
 * Shows an event's schedule as one tab per event day in a view pager, with talk details either
 * next to the tabs (a layout with landscapeContainer, called two-pane) or in place of them.
 * onCreate sets up the drawer for SCHEDULE and restores the selection, page and checked talk.
 * loadScheduler then builds the tabs, either at once, after a single-event sync, or shortly after
 * each resume, depending on the inherited isSaveInstanceState flag. Day fragments share
 * isItemSelected and checkedTalkId through the public getters and setters. openDetails and
 * closeDetails switch the visibility of the detail container, center shim, shadow, pager and share
 * icon. A back press closes an open detail pane before any exit is attempted.
 */
package com.calvivel.eventor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.PagerAdapter;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.BaseDetailsFragment;
import com.calvivel.eventor.fragments.SchedulerDayViewFragment;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;
import com.calvivel.eventor.views.CustomViewPager;
import com.calvivel.eventor.views.scheduler.AddTalkToAgendaListener;

import java.util.ArrayList;
import java.util.List;

public class SchedulerActivity extends NavigationActivity implements ListWithDetailsActivity, AddTalkToAgendaListener {
    private static final String TAG = SchedulerActivity.class.getSimpleName();

    /**
     * Bundle keys for the selection flag, page index and checked talk, written in
     * onSaveInstanceState and read in onCreate.
     */
    public static final String EXTRA_KEY_STATE_IS_ITEM_SELECTED = "SchedulerActivity.is_item_selected";
    public static final String EXTRA_KEY_STATE_CURRENT_PAGE_POSITION = "SchedulerActivity.current_page_position";
    public static final String EXTRA_KEY_STATE_CHECKED_TALK_ID = "SchedulerActivity.EXTRA_KEY_STATE_CHECKED_TALK_ID";

    private CustomViewPager mViewPager;
    private View centerShim;
    private View shadow;

    private PagerAdapter mTabsAdapter;
    private List<EventDay> eventDayList = new ArrayList<>();
    private ViewGroup detailContainer;
    private ProgressBar progressBar;
    /**
     * Set in loadScheduler from whether the layout has a landscapeContainer; the detail-pane
     * methods branch on it.
     */
    private boolean twoPane = false;
    private boolean isItemSelected = false;
    /**
     * Index of the shown day tab, used to find its fragment in onAddTalkToAgenda and to detect
     * real page changes.
     */
    private int currentPagePosition = 0;
    /**
     * ID of the highlighted talk in the day list; it is cleared whenever the highlight is removed.
     */
    private String checkedTalkId;
    /**
     * Stays null until onCreateOptionsMenu runs; setShareIconVisible skips the call while it is
     * null.
     */
    private MenuItem shareMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);

        // Called after setContentView because it looks up the toolbar, drawer and menu container.
        super.setupNavigationView(NavigationDrawerMenu.SCHEDULE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        detailContainer = (ViewGroup) findViewById(R.id.detail_container);

        // When a key is missing, the Bundle getters give false, 0 and null, which match the field
        // defaults.
        if(savedInstanceState != null) {
            isItemSelected = savedInstanceState.getBoolean(EXTRA_KEY_STATE_IS_ITEM_SELECTED);
            currentPagePosition = savedInstanceState.getInt(EXTRA_KEY_STATE_CURRENT_PAGE_POSITION);
            checkedTalkId = savedInstanceState.getString(EXTRA_KEY_STATE_CHECKED_TALK_ID);
        }

        setTitle(R.string.label_activity_schedule);

        // When the inherited flag is set the schedule loads now; otherwise only the spinner is
        // shown and onResume does the loading.
        if(isSaveInstanceState){
            loadScheduler();
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void syncStopped() {
        super.syncStopped();

        // Only a single-event app reloads the schedule after a sync; otherwise only the parent's
        // menu and header refresh runs.
        if(ApplicationHelper.isSingleEventApp()) {
            loadScheduler();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!isSaveInstanceState){
            // load with a short delay so the progress bar gets shown first
            new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadScheduler();
                        }
                    }, 50
            );
        }
    }

    public void loadScheduler() {
        // Replaces the whole day list; every call rebuilds the tabs from it.
        eventDayList = EventManager.getInstance(getApplicationContext()).getEventDays(getEventId());
        LogUtil.logInfo(TAG, "event days: " + eventDayList.size());

        twoPane = findViewById(R.id.landscapeContainer) != null;

        if (twoPane) {
            AnalyticsLogUtil.logViewSchedulerEvent(AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE, getEventId());
            centerShim = findViewById(R.id.centerShim);
            shadow = findViewById(R.id.shadow);
        } else {
            AnalyticsLogUtil.logViewSchedulerEvent(AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT, getEventId());
        }

        initEventsTabsView();

        // A restored selection reopens the detail layout; this call only changes visibility.
        if (isItemSelected) {
            openDetails();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_KEY_STATE_IS_ITEM_SELECTED, isItemSelected);
        outState.putInt(EXTRA_KEY_STATE_CURRENT_PAGE_POSITION, currentPagePosition);
        outState.putString(EXTRA_KEY_STATE_CHECKED_TALK_ID, checkedTalkId);
    }

    public void initEventsTabsView() {
        mViewPager = (CustomViewPager) findViewById(R.id.schedulerViewPager);

        // A new adapter is created on every load, so the tabs never pile up across reloads.
        mTabsAdapter = new PagerAdapter(this, getSupportFragmentManager());

        TabLayout tabLayout = (TabLayout) findViewById(R.id.schedulerTabLayout);

        //start position for today
        int findPosition = -1;

        for (int i = 0; i < eventDayList.size(); i++) {
            EventDay eventDay = eventDayList.get(i);

            Bundle agendaBundle = new Bundle();
            agendaBundle.putSerializable(SchedulerDayViewFragment.EXTRA_KEY_EVENT_DAY, eventDay);

            mTabsAdapter.addTab(SchedulerDayViewFragment.class, agendaBundle, FormatterUtil.shortFormatEventDay(getApplicationContext(), eventDay.getDay()));

            // A day that matches today becomes the start page and the current position; if several
            // match, the last one wins. For example, with three days where today is the second,
            // findPosition is 1.
            if (SchedulerUtil.isCurrentDayEqualSelected(eventDay.getDay())) {
                currentPagePosition = i;
                findPosition = i;
            }
        }

        if(mViewPager != null && tabLayout != null) {
            mViewPager.setAdapter(mTabsAdapter);

            // Listeners from an earlier load are dropped before the tabs and this load add theirs.
            mViewPager.clearOnPageChangeListeners();
            tabLayout.setupWithViewPager(mViewPager);

            if (findPosition != -1) {
                // Jumps without animation, so the pager opens directly on today's tab.
                mViewPager.setCurrentItem(findPosition, false);
            }

            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // In single pane, moving to another day closes the open details; two-pane
                    // keeps them open.
                    if (!twoPane) {
                        if (currentPagePosition != position) {
                            closeDetails();
                        }
                    }

                    currentPagePosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // The spinner is hidden on the first layout of the pager, meaning the day tabs have
            // been laid out; the listener is then removed.
            mViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if(progressBar.getVisibility() == View.VISIBLE){
                        progressBar.setVisibility(View.GONE);
                    }
                    v.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        boolean closeAppFlag = false;
        FragmentManager fm = getSupportFragmentManager();

        // Detail views and the talk highlight are cleared before it is decided what this back
        // press does.
        detailContainer.removeAllViews();

        cleanTalkViewSelection();

        // A non-empty back stack goes straight to the exit attempt; only with an empty one is an
        // open pane looked for.
        if(fm.getBackStackEntryCount() > 0) {
            closeAppFlag = true;
        } else {    // close right pane if it's opened
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            isItemSelected = false;

            // An open two-pane detail closes first, then a hidden single-pane pager is shown
            // again, and only when neither applies does the app try to exit.
            if (twoPane && centerShim.getVisibility() != View.GONE) {
                centerShim.setVisibility(View.GONE);
                shadow.setVisibility(View.INVISIBLE);

                setShareIconVisible(false);
            } else if (mViewPager.getVisibility() != View.VISIBLE) {
                mViewPager.setVisibility(View.VISIBLE);
                detailContainer.setVisibility(View.GONE);

                setShareIconVisible(false);
            } else {
                closeAppFlag = true;
            }
        }

        // close application if nothing opened
        if (closeAppFlag) {
            attemptToExitIfRoot();
        }
    }


    /**
     * Only switches visibility and the share icon; it puts no content in the detail container.
     */
    public void openDetails() {
        detailContainer.setVisibility(View.VISIBLE);

        if (twoPane) {
            centerShim.setVisibility(View.INVISIBLE);
            shadow.setVisibility(View.VISIBLE);
        } else {
            mViewPager.setVisibility(View.INVISIBLE);
        }

        setShareIconVisible(true);
    }

    /**
     * Undoes everything openDetails set, and also clears the selection, the container's views and
     * the whole fragment back stack.
     */
    @Override
    public void closeDetails() {
        isItemSelected = false;

        cleanTalkViewSelection();

        detailContainer.setVisibility(View.GONE);
        detailContainer.removeAllViews();
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (twoPane) {
            centerShim.setVisibility(View.GONE);
            shadow.setVisibility(View.GONE);
        } else {
            mViewPager.setVisibility(View.VISIBLE);
        }

        setShareIconVisible(false);
    }

    private void cleanTalkViewSelection() {
        // The old ID is passed before it is cleared because the highlight is found by that ID.
        SchedulerUtil.cleanTalkSelection(mViewPager, checkedTalkId);
        checkedTalkId = null;
    }

    public String getCheckedTalkId() {
        return checkedTalkId;
    }

    public void setCheckedTalkId(String checkedTalkId) {
        this.checkedTalkId = checkedTalkId;
    }

    public CustomViewPager getViewPager() {
        return mViewPager;
    }

    public boolean isItemSelected() {
        return isItemSelected;
    }

    public void setItemSelected(boolean itemSelected) {
        isItemSelected = itemSelected;
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    @Override
    public void onAddTalkToAgenda(boolean isFavorite) {
        // The fragment of the shown day; if none is registered at that position, nothing is
        // updated.
        Fragment fragment = mTabsAdapter.getRegisteredFragment(currentPagePosition);

        if(fragment != null) {
            SchedulerDayViewFragment defaultEventDayViewFragment = (SchedulerDayViewFragment) fragment;
            // Updates the highlighted talk's view with its new agenda state.
            defaultEventDayViewFragment.setViewChecked(checkedTalkId, isFavorite);
        }
    }

    private void setShareIconVisible(boolean isVisible) {
        if(shareMenuItem != null) {
            shareMenuItem.setVisible(isVisible);
        }
    }

    @Nullable
    private BaseDetailsFragment getDetailFragment() {
        Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);

        // Returns null when the detail container holds no fragment or a fragment of another type.
        if(detailFragment != null && detailFragment instanceof BaseDetailsFragment) {
            return (BaseDetailsFragment) detailFragment;
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        shareMenuItem = menu.findItem(R.id.action_share);
        // Matches the icon to whether details are showing, including after the activity is
        // recreated.
        setShareIconVisible(detailContainer.getVisibility() == View.VISIBLE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_share){
            BaseDetailsFragment detailFragment = getDetailFragment();
            // With no detail fragment the title is null; the inherited getShareIntent receives it
            // anyway and may return null.
            String shareTitle = (detailFragment != null ? detailFragment.getShareTitle() : null);

            Intent chooserShareIntent = getShareIntent(shareTitle);
            if(chooserShareIntent != null) {
                if(detailFragment != null) {
                    // The analytics action is looked up by the simple class name of the detail
                    // fragment.
                    AnalyticsLogUtil.logShareEvent(AnalyticsLogUtil.EventAction.findByFragmentClass(detailFragment.getClass().getSimpleName()).item_action);
                }

                startActivity(Intent.createChooser(chooserShareIntent, getResources().getString(R.string.text_share_with)));
                return true;
            }
        }

        // Other items, and a share request with no intent, fall through to the parent's handling.
        return super.onOptionsItemSelected(item);
    }
}
