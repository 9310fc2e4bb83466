/*
 * Serves as the common base for the app's screens. It shows synchronisation progress, restores
 * "item deleted" warnings and offers share, exit and connectivity helpers. Sync callbacks from the
 * database helper are moved to the UI thread, where showSyncProgress chooses a modal dialog, an
 * in-layout panel or a menu-bar spinner. Listeners are registered in onCreate and onStart and
 * removed in onStop and onDestroy; the feedback listener is used only in the single-event app.
 * Dialog state is written in onSaveInstanceState and replayed in onCreate, and subclasses react
 * through the empty profileUpdated and syncStopped hooks.
 */
package com.calvivel.eventor.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.EventorApplication;
import com.calvivel.eventor.R;
import com.calvivel.eventor.dialogs.FeedbackForSingleEventAppDialog;
import com.calvivel.eventor.managers.couchdb.DatabaseHelper;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.FeedbackManager;
import com.calvivel.eventor.managers.data.FeedbackSingleEventListener;
import com.calvivel.eventor.managers.data.ProfileChangesListener;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.HttpUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.Calendar;
import java.util.Date;

public class BaseActivity extends AppCompatActivity implements DatabaseHelper.DatabaseSyncListener, ProfileChangesListener, FeedbackSingleEventListener {

    /**
     * Uses the runtime subclass name, so log lines identify the concrete screen rather than the
     * base class.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * Window in milliseconds within which a second back press ends the activity; see
     * attemptToExit.
     */
    private static final long DOUBLE_CLICK_TO_EXIT_INTERVAL = 3000;
    private static final String EXTRA_KEY_DELETED_EVENT_ID = "BaseActivity.deleted_event_id";
    /**
     * Static, so the first positive panel height measured by any instance is reused by all later
     * ones.
     */
    private static int syncPanelHeight;
    /**
     * Id of the event whose deletion warning was shown; it is saved across recreation and makes
     * isEventDeletedDialogOpen return true while set.
     */
    private String savedDeletedEventId = null;
    private static String EXTRA_KEY_IS_DIALOG_OPEN = "UniversalActivity.is_dialog_open";
    /**
     * Delay in milliseconds before a sync stop is shown on screen, giving a quickly following sync
     * start the chance to keep the indicator up.
     */
    private static int SYNC_WAIT_TIME_MLS = 500;
    private boolean isDialogOpen = false;
    /**
     * True when the activity was recreated from saved state; subclasses can read it.
     */
    protected boolean isSaveInstanceState = false;
    private ViewGroup synchronisationIndicatorContent;
    private MenuItem synchronisationProgressMenuItem;
    private long backPressedTime;
    private String eventId;
    /**
     * Last requested indicator state; showSyncProgress() replays it and onSyncStopped clears it.
     */
    private boolean syncIndicatorStatus = false;
    private IsServerReachableAsyncTask isServerReachableAsyncTask;
    private AlertDialog synchronisationWithServerDialog;
    /**
     * At most one delayed-stop thread exists at a time; it nulls this field when its work on the
     * UI thread is done.
     */
    private Thread waitStopSyncThread;

    /**
     * Looks up the in-layout progress panel once. The field stays null for layouts without one,
     * and onCreateOptionsMenu then uses the menu item instead.
     */
    public void initSyncProgressBar() {
        if (synchronisationIndicatorContent ==null){
            synchronisationIndicatorContent = findViewById(R.id.synchronisationIndicatorContent);
        }
    }

    /**
     * Records the requested state, then picks one indicator. In the single-event app during the
     * first synchronisation, a true status shows the blocking dialog, creating it on first use and
     * reshowing it later. Otherwise, if that dialog is showing in the single-event app, it is
     * cancelled and nothing else changes. In all other cases the panel, or failing that the menu
     * item, is shown or hidden.
     */
    public void showSyncProgress(boolean status) {
        syncIndicatorStatus = status;

        if(status && ApplicationHelper.isSingleEventApp() && ApplicationHelper.isFirstSynchronisation()) {
            if(synchronisationWithServerDialog == null) {
                openSyncDialog();
            } else if(!synchronisationWithServerDialog.isShowing() ) {
                synchronisationWithServerDialog.show();
            }
        } else {
            if (ApplicationHelper.isSingleEventApp() && synchronisationWithServerDialog != null && synchronisationWithServerDialog.isShowing()) {
                synchronisationWithServerDialog.cancel();
            } else {
                if (synchronisationIndicatorContent != null) {
                    synchronisationIndicatorContent.setVisibility(status ? View.VISIBLE : View.GONE);
                } else if (synchronisationProgressMenuItem != null) {
                    synchronisationProgressMenuItem.setVisible(status);
                }
            }
        }
    }

    /**
     * Re-applies the stored status. The delayed stop uses this so that a sync which restarted in
     * the meantime keeps the indicator visible.
     */
    public void showSyncProgress() {
        showSyncProgress(syncIndicatorStatus);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug(TAG, "onCreate");
        AnalyticsLogUtil.initFirebaseAnalytics(this);
        AnalyticsLogUtil.setCurrentScreen(this);
        // Paired with removeProfileListener in onDestroy, unlike the feedback listener, which is
        // added in onStart and removed in onStop.
        ProfileManager.getInstance(getApplicationContext()).registerProfileListener(this);

        // Read once per creation; getEvent, the share link and the feedback check all depend on
        // it.
        eventId = PreferencesUtil.getCurrentSubscribedEventID(getApplicationContext());

        // After recreation, reopens whichever warning dialogs were open before. The deleted-event
        // dialog also stores its id again.
        if(savedInstanceState != null) {
            isSaveInstanceState = true;
            savedDeletedEventId = savedInstanceState.getString(EXTRA_KEY_DELETED_EVENT_ID);

            if (savedDeletedEventId != null) {
                showEventDeletedDialog(savedDeletedEventId);
            }

            if(savedInstanceState.getBoolean(EXTRA_KEY_IS_DIALOG_OPEN)) {
                showItemDeletedDialog();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logDebug(TAG, "onStart");
        // Must run before the sync check below so that showSyncProgress can find the panel.
        initSyncProgressBar();
        ApplicationHelper.addSyncListener(this);
        if(ApplicationHelper.isSingleEventApp()) {
            FeedbackManager.getInstance(getApplicationContext()).addFeedbackListener(this);
        }
        // Only one branch runs. An active sync takes priority, the connectivity check matters only
        // before the single-event app's first sync, and the feedback prompt is considered only on
        // return from background.
        if (ApplicationHelper.getDatabaseHelper().isSyncInProgress()){
            showSyncProgress(true);
        } else if (ApplicationHelper.isSingleEventApp() && ApplicationHelper.isFirstSynchronisation()) {
            checkInternetConnection();
        } else if (EventorApplication.wasBackground){
            // Cleared first so the prompt is considered once per return from background, not on
            // every screen start.
            EventorApplication.wasBackground = false;
            initFeedbackForSingleEvent();
        }
    }

    /**
     * A stored postpone time of 0 means no feedback is pending. Once that time has passed, the
     * dialog opens only on the event's last day and at or after its average talks hour. For
     * example, hour 17 with an average of 15 opens it, while hour 14 does nothing. A time still in
     * the future is passed to the feedback manager's timer instead.
     */
    private void initFeedbackForSingleEvent() {
        if(ApplicationHelper.isSingleEventApp()) {
            long feedbackLaterTime = PreferencesUtil.getFeedbackLaterTime(getApplicationContext());
            if (feedbackLaterTime != 0) {
                EventManager eventManager = EventManager.getInstance(getApplicationContext());
                FeedbackManager feedbackManager = FeedbackManager.getInstance(getApplicationContext());

                Date feedbackLaterDate = new Date(feedbackLaterTime);
                Calendar calendar = Calendar.getInstance();
                if (feedbackLaterDate.compareTo(calendar.getTime()) <= 0) {
                    if (eventManager.isCurrentDayTheLast(eventId)) {
                        int averageTalksHour = eventManager.getAverageTalksHour(calendar.getTime(), getEventId());
                        if (calendar.get(Calendar.HOUR_OF_DAY) >= averageTalksHour) {
                            openFeedbackForSingleEventDialog();
                        }
                    }
                } else {
                    feedbackManager.initFeedbackLaterTimer(feedbackLaterTime);
                }
            }
        }
    }

    @Override
    public void notifyUserAboutAppFeedback() {
        openFeedbackForSingleEventDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.logDebug(TAG, "onStop");
        // Hides whatever indicator is showing before the activity leaves the screen, including
        // cancelling the single-event sync dialog.
        showSyncProgress(false);

        if(ApplicationHelper.isSingleEventApp()) {
            FeedbackManager.getInstance(getApplicationContext()).deleteFeedbackListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logDebug(TAG, "onDestroy");
        // Another screen may have registered since; only this screen's own listener is removed.
        if (ApplicationHelper.getDatabaseHelper().getDatabaseSyncListener() == this) {
            ApplicationHelper.removeSyncListener();
        }
        ProfileManager.getInstance(getApplicationContext()).removeProfileListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when no deletion dialog was shown, so onCreate reopens that dialog only when
        // needed.
        outState.putString(EXTRA_KEY_DELETED_EVENT_ID, savedDeletedEventId);
        outState.putBoolean(EXTRA_KEY_IS_DIALOG_OPEN, isDialogOpen);
    }

    //DatabaseHelper.DatabaseSyncListener
    @Override
    public void onSyncInProgress() {
        // Recorded at once, as onSyncStopped records its stop, so that a stop arriving before this
        // reaches the UI thread still wins.
        syncIndicatorStatus = true;
        // Posted to the UI thread because showSyncProgress changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSyncProgress();
            }
        });
    }

    /**
     * Clears the status at once but updates the indicator only after SYNC_WAIT_TIME_MLS. If
     * onSyncInProgress sets the status back to true within those 500 ms, showSyncProgress() keeps
     * the indicator visible, so back-to-back syncs do not flicker. While a wait thread is alive,
     * further calls start no second thread. An interrupted sleep is logged and the stop is applied
     * at once.
     */
    @Override
    public void onSyncStopped() {
        syncIndicatorStatus = false;
        if(waitStopSyncThread == null || waitStopSyncThread.getState().equals(Thread.State.TERMINATED)) {
            waitStopSyncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(SYNC_WAIT_TIME_MLS);
                    } catch (InterruptedException e) {
                        LogUtil.logError(TAG, "Failed to wait synch stopping time", e);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSyncProgress();
                            syncStopped();
                            // Cleared on the UI thread so the next stop can start a fresh wait.
                            waitStopSyncThread = null;
                        }
                    });
                }
            });

            waitStopSyncThread.start();
        }
    }

    @Override
    public void onProfileUpdated(final Profile updatedProfile) {
        // Passes the profile to the subclass hook on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                profileUpdated(updatedProfile);
            }
        });
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public int getDisplayWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        return point.x;
    }

    public Intent getShareIntent() {
        return getShareIntent(null);
    }

    /**
     * Builds a plain-text ACTION_SEND intent. It holds the event name, a link ending in the event
     * id and, if given, the feedback on its own line. When the event is missing or deleted, it
     * shows the deletion warning and returns null, so callers must check for null.
     */
    public Intent getShareIntent(@Nullable String feedback) {
        Intent shareIntent = null;
        String link = "http://www.conference-app.example/ui/conference/" + getEventId();

        if(getEvent() != null) {
            String message = (feedback != null) ? getEvent().getName() + '\n' + link + '\n' + feedback :
                    getEvent().getName() + '\n' + link;
            shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("text/plain");
        } else {
            showEventDeletedDialog(eventId);
        }
        return shareIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search and share start hidden; subclasses that need them can show them after calling
        // this method.
        getMenuInflater().inflate(R.menu.base_menu, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);

        if(ApplicationHelper.isSingleEventApp()) {
            menu.findItem(R.id.action_my_events).setVisible(false);
        }

        // Without an in-layout panel, the menu item hosts the progress bar view and appears at
        // once if a sync is already running. With a panel, the item stays hidden so that only one
        // indicator is shown.
        synchronisationProgressMenuItem = menu.findItem(R.id.sync_icon);
        if(synchronisationIndicatorContent == null) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.synchronisation_progress_bar_view, null);
            synchronisationProgressMenuItem.setActionView(view);

            if(ApplicationHelper.getDatabaseHelper().isSyncInProgress()) {
                synchronisationProgressMenuItem.setVisible(true);
            }
        } else {
            synchronisationProgressMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_my_events) {
            Intent intent = new Intent(this, MainActivity.class);
            // SINGLE_TOP reuses MainActivity when it is already on top of the stack instead of
            // stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * Loads the event from the local database on every call. Returns null when no event id is
     * stored or its document is absent or deleted.
     */
    public Event getEvent() {
        Event event = null;
        if (eventId != null) {
            Document document = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(eventId);
            if (document != null && !document.isDeleted()) {
                event = new Event(document);
            }
        }

        return event;
    }

    public boolean isSynchronisationProgressVisible() {
        return synchronisationIndicatorContent != null && (synchronisationIndicatorContent.getVisibility() == View.VISIBLE);
    }

    /**
     * Returns 0 when the panel is hidden. The first positive measured height is cached in the
     * static field. For example, a call before layout measures 0 and caches nothing; a later one
     * measuring 48 stores 48, and later calls return 48.
     */
    public int getHeightOfSynchronisationProgress() {
        int height = 0;
        if(isSynchronisationProgressVisible()) {
            height = (syncPanelHeight > 0) ? syncPanelHeight : synchronisationIndicatorContent.getHeight();
            if(height > 0) {
                syncPanelHeight = height;
            }
        }

        return height;
    }

    /**
     * Non-cancelable, so the user must press OK. In AllEventsActivity, OK only dismisses the
     * dialog and leaves savedDeletedEventId set. Elsewhere it unsubscribes the event, clears the
     * id and returns to MainActivity; the single-event app skips that last step.
     */
    public void showEventDeletedDialog(String eventId) {
        savedDeletedEventId = eventId;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_title_warning).setMessage(R.string.dialog_message_item_was_deleted)
                .setCancelable(false)
                .setNegativeButton(R.string.button_title_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(BaseActivity.this instanceof AllEventsActivity) {
                                    dialog.dismiss();
                                } else {
                                    EventManager.getInstance(BaseActivity.this).unsubscribeEvent(savedDeletedEventId);
                                    savedDeletedEventId = null;
                                    goToMainActivity();
                                }
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    protected void openSingleEventActivity() {
        Intent startMain = new Intent(this, SchedulerActivity.class);
        // NEW_TASK with CLEAR_TASK discards the current task so that SchedulerActivity becomes its
        // only, launcher-like root.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startMain.addCategory(Intent.CATEGORY_LAUNCHER);
        startMain.setAction(Intent.ACTION_MAIN);
        startActivity(startMain);
    }

    /**
     * Non-cancelable and kept in a field, so showSyncProgress can reshow or cancel the same dialog
     * rather than stacking new ones.
     */
    protected void openSyncDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.synchronisation_progress_dialog_view, null);

        builder.setTitle(getString(R.string.synchronisation_title))
                .setView(view)
                .setCancelable(false);

        this.synchronisationWithServerDialog = builder.create();
        synchronisationWithServerDialog.show();
    }

    /**
     * Pressing OK pops the whole support fragment back stack. isDialogOpen is saved in
     * onSaveInstanceState so the dialog is rebuilt after recreation.
     */
    public void showItemDeletedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_title_warning).setMessage(R.string.dialog_message_item_was_deleted)
                .setCancelable(false)
                .setNegativeButton(R.string.button_title_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                isDialogOpen = false;
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        isDialogOpen = true;
    }

    public boolean isEventDeletedDialogOpen() {
        return savedDeletedEventId != null;
    }

    private void goToMainActivity() {
        if(!ApplicationHelper.isSingleEventApp()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * With no network, shows a warning without contacting the server. Otherwise it runs a
     * background reachability check unless one is already pending, so repeated calls start at most
     * one task.
     */
    public void checkInternetConnection() {
        if (!HttpUtil.hasInternetConnection(this)) {
            showNoConnectionWarning(R.string.dialog_message_internet_unavailable);
        } else {
            if (isServerReachableAsyncTask == null) {
                isServerReachableAsyncTask = new IsServerReachableAsyncTask();
                isServerReachableAsyncTask.execute();
            }
        }
    }

    private void showNoConnectionWarning(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_title_warning).setMessage(message)
                .setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Does not create a second dialog when one with the same tag is already showing, for example
     * when the feedback callback and onStart both ask for it.
     */
    private void openFeedbackForSingleEventDialog() {
        if (!checkIsVisibleFeedbackForSingleEvent()) {
            DialogFragment dialog = new FeedbackForSingleEventAppDialog();
            dialog.show(getFragmentManager(), FeedbackForSingleEventAppDialog.TAG);
        }
    }

    private boolean checkIsVisibleFeedbackForSingleEvent() {
        boolean result = false;

        Fragment fragment = getFragmentManager().findFragmentByTag(FeedbackForSingleEventAppDialog.TAG);
        if (fragment != null) {
            FeedbackForSingleEventAppDialog dialogFragment = (FeedbackForSingleEventAppDialog) fragment;
            if (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Runs the blocking reachability probe off the UI thread and reports a failure with a warning
     * on the UI thread.
     */
    class IsServerReachableAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return HttpUtil.isServerReachable();
        }

        @Override
        protected void onPostExecute(Boolean isServerReachable) {
            super.onPostExecute(isServerReachable);
            // Cleared before the result is handled so that a later checkInternetConnection can
            // start a new task.
            isServerReachableAsyncTask = null;

            if (!isServerReachable) {
                showNoConnectionWarning(R.string.dialog_message_server_unreachable);
            }
        }
    }

    /**
     * backPressedTime starts at 0, so the first press always shows the hint. A press at time t
     * records t. A second press at t+2000 falls within the 3000 ms window and finishes with
     * RESULT_OK. One at t+4000 shows the hint again and restarts the window.
     */
    public void attemptToExit() {
        if (backPressedTime + DOUBLE_CLICK_TO_EXIT_INTERVAL > System.currentTimeMillis()) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Snackbar.make(findViewById(android.R.id.content), R.string.press_once_again_to_exit, Snackbar.LENGTH_SHORT).show();
            backPressedTime = System.currentTimeMillis();
        }
    }

    /**
     * The double-press confirmation applies only on the task's root screen with no fragments on
     * the back stack; otherwise back behaves normally.
     */
    public void attemptToExitIfRoot() {
        if(isTaskRoot() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            attemptToExit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hook for subclasses; onProfileUpdated always calls it on the UI thread.
     */
    public void profileUpdated(Profile profile) {}

    /**
     * Hook for subclasses, called on the UI thread after the delayed stop has updated the
     * indicator.
     */
    public void syncStopped() {}
}
