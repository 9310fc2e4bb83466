/*
 * Shows the subscribed event's agenda as a list of days and keeps it current through two live-data
 * listeners, which are created in initFragment, registered in onStart and removed in onStop. The
 * agenda listener turns query rows into AgendaDay items on the UI thread and passes them to
 * updateAgenda. That method refreshes the adapter, restores the talk selection, scrolls to today
 * and, in two-pane mode, fills the detail pane. The talks listener skips its first callback, then
 * re-reads the agenda talk rows and sends them down the same path. The scroll-to-today flag and
 * the last selected talk id survive recreation through the saved-state bundle.
 */
package com.calvivel.eventor.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.adapters.AgendaDaysAdapter;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.managers.data.LiveDataListener;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.AgendaDay;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;
import com.calvivel.eventor.utils.SchedulerUtil;
import com.calvivel.eventor.views.scheduler.AgendaTalkClickListener;
import com.calvivel.eventor.views.scheduler.SchedulerBasicView;
import com.calvivel.eventor.views.scheduler.UpdateCurrentTimeHandler;

import java.util.List;

public class AgendaFragment extends android.support.v4.app.Fragment
        implements AgendaTalkClickListener, AgendaDaysAdapter.CurrentDayLoadListener, UpdateCurrentTimeHandler {

    /**
     * Bundle keys for the saved state written in onSaveInstanceState and read back in
     * onCreateView.
     */
    public static String EXTRA_KEY_SAVED_STATE_NEED_SCROLL_TO_CURRENT_DATE = "AgendaFragment.EXTRA_KEY_SAVED_STATE_NEED_SCROLL_TO_CURRENT_DATE";
    public static String EXTRA_KEY_SAVED_STATE_LAST_SELECTED_TALK_ID = "AgendaFragment.EXTRA_KEY_SAVED_STATE_LAST_SELECTED_TALK_ID";

    public final String TAG = getClass().getSimpleName();

    private ListView listView;
    private TextView emptyAgendaTextView;
    private BaseListAdapter<AgendaDay> baseListAdapter;
    private AgendaManager agendaManager;
    private LiveDataListener agendaTalksLiveDataListener;
    private String eventId;
    private UniversalActivity activity;
    private Handler updateCurrentTimeHandler;
    /**
     * Stays true until the adapter first reports the current day through onCurrentDayLoaded. It is
     * persisted, so a rotated fragment does not scroll to today a second time.
     */
    private boolean needScrollToCurrentDay = true;
    private String lastSelectedTalkId;
    private TalkManager talkManager;
    private LiveDataListener talksLiveDataListener;
    /**
     * Set to false after the talks listener's first callback and never set back, so a later
     * onStop/onStart cycle does not skip a callback again.
     */
    private boolean disableFirstTimeUpdateFlag = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers are singletons obtained with the application context. eventId is read only
        // once here, and every later registration, analytics call and deletion check uses it.
        agendaManager = AgendaManager.getInstance(getActivity().getApplicationContext());
        talkManager = TalkManager.getInstance(getActivity().getApplicationContext());
        eventId = PreferencesUtil.getCurrentSubscribedEventID(this.getActivity().getApplicationContext());
        updateCurrentTimeHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView");

        // Analytics is logged on every view creation, so each rotation records the agenda again
        // with the new orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AnalyticsLogUtil.logAgendaEvent(eventId, AnalyticsLogUtil.VALUE_ORIENTATION_LANDSCAPE);
        } else {
            AnalyticsLogUtil.logAgendaEvent(eventId, AnalyticsLogUtil.VALUE_ORIENTATION_PORTRAIT);
        }

        final View view = inflater.inflate(R.layout.fragment_agenda, container, false);
        listView = (ListView) view.findViewById(R.id.agendaListView);
        emptyAgendaTextView = (TextView) view.findViewById(R.id.emptyAgendaTextView);

        // Values are restored only when a bundle exists; otherwise the field defaults remain
        // (scroll wanted, no selected talk).
        if (savedInstanceState != null) {
            this.needScrollToCurrentDay = savedInstanceState.getBoolean(EXTRA_KEY_SAVED_STATE_NEED_SCROLL_TO_CURRENT_DATE);
            this.lastSelectedTalkId = savedInstanceState.getString(EXTRA_KEY_SAVED_STATE_LAST_SELECTED_TALK_ID);
        }
        activity = (UniversalActivity) this.getActivity();

        // Must run before onStart, because onStart registers the listener objects that
        // initFragment creates; the fragment lifecycle calls onCreateView first.
        initFragment();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((UniversalActivity)this.getActivity()).setMainTitle(this.getActivity().getString(R.string.label_activity_agenda));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached only between onStart and onStop, so the list is not updated while
        // the fragment is stopped.
        agendaManager.registerLiveDataListener(agendaTalksLiveDataListener, eventId);
        this.talkManager.registerLiveDataListener(this.talksLiveDataListener, this.eventId);
    }

    @Override
    public void onStop() {
        super.onStop();
        agendaManager.removeLiveDataListener(agendaTalksLiveDataListener);
        this.talkManager.removeLiveDataListener(this.talksLiveDataListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_KEY_SAVED_STATE_NEED_SCROLL_TO_CURRENT_DATE, needScrollToCurrentDay);
        outState.putString(EXTRA_KEY_SAVED_STATE_LAST_SELECTED_TALK_ID, lastSelectedTalkId);
    }

    protected void initFragment() {
        activity = (UniversalActivity) getActivity();

        // The adapter receives this fragment, which implements its callback interfaces, together
        // with the two-pane flag.
        baseListAdapter = new AgendaDaysAdapter(this, activity.isTwoPane());
        listView.setAdapter(baseListAdapter);
        agendaTalksLiveDataListener = new LiveDataListener() {
            @Override
            public void onDataChanged(final QueryEnumerator rows) {
                // Live-data callbacks can arrive off the main thread, so conversion and view
                // updates are posted to the UI thread.
                AgendaFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logDebug(TAG, "agendaTalksLiveDataListener, onDataChanged(), + rows count: " + rows.getCount());
                        final List<AgendaDay> agendaDays = agendaManager.getAgendaDaysListWithSectionHeadersByRows(rows);
                        AgendaFragment.this.updateAgenda(agendaDays);
                    }
                });
            }
        };

        this.talksLiveDataListener = new LiveDataListener() {
            @Override
            public void onDataChanged(QueryEnumerator rows) {
                // Filter first time update from Talks live data listener
                if (AgendaFragment.this.disableFirstTimeUpdateFlag == false) {
                    // From the second callback on, every talk change re-reads the agenda talk rows
                    // and reuses the agenda listener, so both sources end in the same updateAgenda
                    // path.
                    QueryEnumerator talksRows = AgendaFragment.this.agendaManager.getAgendaTalkRows();
                    if (talksRows != null) {
                        agendaTalksLiveDataListener.onDataChanged(talksRows);
                        LogUtil.logDebug(TAG, "talksLiveDataListener" + ", onDataChanged()");
                    }
                }

                AgendaFragment.this.disableFirstTimeUpdateFlag = false;
            }
        };

    }

    private void updateAgenda(List<AgendaDay> agendaDays) {
        if (agendaDays.size() > 0) {
            emptyAgendaTextView.setVisibility(View.GONE);
        } else {
            emptyAgendaTextView.setVisibility(View.VISIBLE);
        }

        // The adapter must hold the new list before the next calls, because getFirstTalk reads the
        // talk from the adapter and not from agendaDays.
        baseListAdapter.setList(agendaDays);

        initLastSelectedTalk();
        setSelectedTalkToAdapter(lastSelectedTalkId);
        checkCurrentDayContains(agendaDays);

        // The dialog is shown only when the list is empty and the event's document is marked
        // deleted; an empty agenda for an existing event just shows the empty text.
        if (agendaDays.size() == 0 &&
                ApplicationHelper.getDatabaseHelper().getDatabase().getDocument(eventId).isDeleted()) {
            activity.showEventDeletedDialog(eventId);
        }

        // In two-pane mode with no user selection yet, the detail pane defaults to the first talk.
        if (activity.isTwoPane() && !activity.isItemSelected()) {
            showDefaultDetails();
        }
    }

    private void initLastSelectedTalk() {
        // Only fills an empty selection, so a restored or clicked talk id is kept;
        // cleanSelectedItem clears it so the next update picks the first talk again.
        if (lastSelectedTalkId == null) {
            Talk talk = getFirstTalk();

            if (talk != null) {
                lastSelectedTalkId = talk.getId();
            }
        }
    }

    private void checkCurrentDayContains(List<AgendaDay> agendaDays) {
        // Stops at the first day matching today, so only one scroll request is made per update.
        for (int i = 0; i < agendaDays.size(); i++) {
            if (SchedulerUtil.isCurrentDayEqualSelected(agendaDays.get(i).getDay())) {
                scrollToCurrentDay(i);
                break;
            }
        }
    }

    private void showDefaultDetails() {
        Talk talk = getFirstTalk();

        if (talk != null) {
            showDetailsFragment(talk);
        }
    }

    private Talk getFirstTalk() {
        Talk firstTalk = null;
        int listSize = baseListAdapter.getCount();
        // When the adapter has any items, the talk is taken from the item at position 1, not 0;
        // null is returned only for an empty adapter.
        if (listSize > 0) {
            firstTalk = baseListAdapter.getItem(1).getTalks().get(0);
        }

        return firstTalk;
    }

    private void setSelectedTalkToAdapter(String lastSelectedTalkId) {
        // The selection is pushed into the adapter only in two-pane mode, where a highlighted row
        // matches the open detail pane.
        if (lastSelectedTalkId != null
                && baseListAdapter instanceof AgendaDaysAdapter
                && activity.isTwoPane()) {
            AgendaDaysAdapter agendaDaysAdapter = (AgendaDaysAdapter) baseListAdapter;
            agendaDaysAdapter.setSelectedTalkId(lastSelectedTalkId);
        }
    }

    /**
     * The talk travels to the detail fragment as a Serializable argument. The replace is not added
     * to the back stack, so Back does not return to previously shown details.
     */
    protected void showDetailsFragment(Talk talk) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TalkDetailsFragment.ARG_TALK, talk);

        Fragment detailsFragment = new TalkDetailsFragment();
        detailsFragment.setArguments(bundle);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.detail_container, detailsFragment, TalkDetailsFragment.TAG);

        transaction.commit();
    }

    public void cleanFragmentBackStack() {
        // Passing a null name with the inclusive flag pops every entry on the back stack.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void cleanSelectedItem() {
        lastSelectedTalkId = null;
    }

    @Override
    public void onTalkClickAction(String talkId) {
        // An id with no matching talk does nothing. Otherwise the back stack and the container's
        // views are cleared before the new details fragment is shown.
        Talk talk = TalkManager.getInstance(this.getContext()).getTalkById(talkId);
        if (talk != null) {
            activity.setItemSelected(true);
            cleanFragmentBackStack();

            ViewGroup detailsContainer = (ViewGroup) getActivity().findViewById(R.id.detail_container);
            detailsContainer.removeAllViews();

            showDetailsFragment(talk);

            // Receives the previous id before it is overwritten, so the old row can be unchecked
            // and the new one checked.
            SchedulerUtil.setTalkChecked(talkId, this.getView(), lastSelectedTalkId, activity.isTwoPane());
            lastSelectedTalkId = talkId;
            setSelectedTalkToAdapter(lastSelectedTalkId);
        }
    }

    /**
     * Uses the full display height, not the list height; for example, a 1920 px screen and 200 px
     * items give 960 - 200 = 760 px from the top.
     */
    private int calculateTopOffsetForRedLine(int listItemHeight) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int height = dm.heightPixels;
        return height / 2 - listItemHeight;
    }

    private void scrollToCurrentDay(int currentDayIndex) {
        if (needScrollToCurrentDay) {
            // setSelection jumps without animation; the smooth scroll in onCurrentDayLoaded is
            // used once the adapter has measured the row.
            this.listView.setSelection(currentDayIndex);
        }
    }

    @Override
    public void onCurrentDayLoaded(int currentDayIndex, int listItemHeight, boolean currentDayContains) {
        // The flag is cleared after the first callback whether or not today was found, so later
        // loads never scroll on their own.
        if (needScrollToCurrentDay && currentDayContains) {
            this.listView.smoothScrollToPositionFromTop(currentDayIndex, calculateTopOffsetForRedLine(listItemHeight));
        }
        needScrollToCurrentDay = false;
    }

    @Override
    public void startTaskForUpdatingCurrentTime(final Object currentDayViewTag, final SchedulerBasicView schedulerBasicView,
                                                int interval) {
        // Clears any pending update first, so at most one refresh is queued; each call schedules a
        // single run, not a repeating one.
        updateCurrentTimeHandler.removeCallbacksAndMessages(null);
        updateCurrentTimeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view is looked up by tag when the task runs; nothing happens if the fragment
                // has no view by then or no view carries that tag.
                if (getView() != null) {
                    SchedulerBasicView view = (SchedulerBasicView) getView().
                            findViewWithTag(currentDayViewTag);
                    if (view != null) {
                        LogUtil.logDebug(TAG, "startTaskForUpdatingCurrentTime, run() view id: " + view.getId());
                        view.updateCurrentTimeViews();
                    }
                }
            }
        }, interval);
    }


}
