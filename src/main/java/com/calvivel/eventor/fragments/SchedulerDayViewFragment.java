/*
 * Shows the schedule of one EventDay in a SchedulerView that is built in code and added to a
 * container. The host SchedulerActivity holds the shared selection: the checked talk id, whether
 * an item is selected, and the two-pane flag. A talk click opens TalkDetailsFragment in
 * detail_container, records the clicked view's position as the scroll position to restore, and
 * passes the checked state on through SchedulerUtil and the activity. Scroll positions survive
 * recreation through saved state, and the view's current-time updates run on a Handler that is
 * cleared when the view is destroyed.
 */
package com.calvivel.eventor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.SchedulerUtil;
import com.calvivel.eventor.views.scheduler.SchedulerBasicView;
import com.calvivel.eventor.views.scheduler.SchedulerView;
import com.calvivel.eventor.views.scheduler.SchedulerViewClickListener;
import com.calvivel.eventor.views.scheduler.UpdateCurrentTimeHandler;

public class SchedulerDayViewFragment extends Fragment implements SchedulerViewClickListener, UpdateCurrentTimeHandler {
    public static String TAG = "SchedulerDayViewFragment";
    public static final String EXTRA_KEY_EVENT_DAY = "SchedulerDayViewFragment.event_day";
    public static final String EXTRA_KEY_STATE_HORIZONTAL_SCROLL_POSITION = "SchedulerDayViewFragment.horizontal_scroll_position";
    public static final String EXTRA_KEY_STATE_VERTICAL_SCROLL_POSITION = "SchedulerDayViewFragment.vertical_scroll_position";

    private SchedulerView schedulerView;
    private EventDay eventDay;
    private ViewGroup scheduleScrollContainer;
    /**
     * Left and top of the last clicked talk view; while both are 0, scrollToSavedPosition does
     * nothing.
     */
    private int horizontalScrollPosition = 0;
    private int verticalScrollPosition = 0;
    private Handler updateCurrentTimeHandler;
    /**
     * Set in onAttach; the host must be a SchedulerActivity, or the cast throws
     * ClassCastException.
     */
    public SchedulerActivity schedulerActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.schedulerActivity = (SchedulerActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments must be present and hold the EventDay; there is no fallback.
        eventDay = (EventDay) arguments.getSerializable(EXTRA_KEY_EVENT_DAY);
        // Created in onCreate, so it posts to the looper of the main thread, where fragment
        // callbacks run.
        updateCurrentTimeHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_scheduler_day_view, container, false);
        // Scroll positions are restored before the view is built, so scrollToSavedPosition can use
        // them.
        if (savedInstanceState != null) {
            horizontalScrollPosition = savedInstanceState.getInt(EXTRA_KEY_STATE_HORIZONTAL_SCROLL_POSITION, 0);
            verticalScrollPosition = savedInstanceState.getInt(EXTRA_KEY_STATE_VERTICAL_SCROLL_POSITION, 0);
        }

        // The checked talk comes from the activity, so a rebuilt view marks the talk that is still
        // checked there.
        String checkedTalkId = schedulerActivity.getCheckedTalkId();
        initComponents(rootView, checkedTalkId);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is built again in onCreateView, which starts its updates again.
        updateCurrentTimeHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_KEY_STATE_HORIZONTAL_SCROLL_POSITION, horizontalScrollPosition);
        outState.putInt(EXTRA_KEY_STATE_VERTICAL_SCROLL_POSITION, verticalScrollPosition);
    }

    private void initComponents(View rootView, String checkedTalkId) {
        LogUtil.logTimeStart(TAG, "initComponents");
        scheduleScrollContainer = (ViewGroup) rootView.findViewById(R.id.schedulerViewContainer);
        loadUI(checkedTalkId);

        // The listener stays registered, so in two-pane mode with a selected item every layout
        // pass scrolls back to the saved position.
        scheduleScrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (schedulerActivity.isTwoPane() && schedulerActivity.isItemSelected()) {
                    scrollToSavedPosition();
                }
            }
        });

        // When an item is selected, the view is also scrolled right away, in one-pane mode too.
        if (schedulerActivity.isItemSelected()) {
            scrollToSavedPosition();
        }
        LogUtil.logTimeStop(TAG, "initComponents");
    }

    private void scrollToSavedPosition() {
        // Example: after a click on a talk view at left 0 and top 480, the vertical 480 alone is
        // enough to scroll; at (0, 0) the call is skipped.
        if (horizontalScrollPosition > 0 || verticalScrollPosition > 0) {
            schedulerView.schedulerScrollTo(horizontalScrollPosition, verticalScrollPosition);
        }
    }

    /**
     * Each call builds a fresh SchedulerView for the day and adds it to the container, with this
     * fragment as both its current-time handler and its click listener.
     */
    public void loadUI(String checkedTalkId) {
        schedulerView = new SchedulerView(getActivity());
        schedulerView.setUpdateCurrentTimeHandler(this);
        schedulerView.loadUI(eventDay, checkedTalkId);
        schedulerView.setSchedulerViewClickListener(this);
        scheduleScrollContainer.addView(schedulerView);
    }

    /**
     * Does nothing until loadUI has built the view.
     */
    public void setViewChecked(String talkId, boolean checked) {
        if (schedulerView != null) {
            schedulerView.setTalkChecked(talkId, checked);
        }
    }

    @Override
    public void onTalkClickAction(String talkId, View view) {
        // Talks are looked up by id in the database; an id with no document leaves the screen
        // unchanged.
        Document document = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(talkId);

        if (document != null) {
            Talk talk = new Talk(document);

            Bundle arguments = new Bundle();
            arguments.putSerializable(TalkDetailsFragment.ARG_TALK, talk);
            TalkDetailsFragment fragment = new TalkDetailsFragment();
            fragment.setArguments(arguments);

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.replace(R.id.detail_container, fragment, TalkDetailsFragment.TAG);
            ft.commit();

            schedulerActivity.setItemSelected(true);
            // The clicked view's left and top within its parent become the scroll position to
            // restore.
            horizontalScrollPosition = view.getLeft();
            verticalScrollPosition = view.getTop();

            // This runs before setCheckedTalkId, so SchedulerUtil still receives the previously
            // checked talk id together with the new one.
            SchedulerUtil.setTalkChecked(talkId, schedulerActivity.getViewPager(), schedulerActivity.getCheckedTalkId(), schedulerActivity.isTwoPane());
            schedulerActivity.setCheckedTalkId(talkId);
            schedulerActivity.openDetails();
        }
    }

    @Override
    public void startTaskForUpdatingCurrentTime(Object tag, final SchedulerBasicView view, int updateDelay) {
        // Clearing first keeps at most one update pending; a new request replaces any earlier one,
        // whatever its tag.
        updateCurrentTimeHandler.removeCallbacksAndMessages(null);
        // updateDelay is in milliseconds, as Handler.postDelayed expects.
        updateCurrentTimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.logDebug(TAG, "startTaskForUpdatingCurrentTime, run()");
                view.updateCurrentTimeViews();
            }
        }, updateDelay);
    }
}
