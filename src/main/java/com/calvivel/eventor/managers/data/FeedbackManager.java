/*
 * Stores app feedback and talk feedback for events as Couchbase Lite documents, and schedules a
 * one-shot reminder to ask the user for app feedback later. The no-argument initFeedbackLaterTimer
 * saves a due time one hour ahead in preferences and passes it to the timed variant. That variant
 * posts a callback on an Android Handler, and the callback notifies the first registered
 * FeedbackSingleEventListener. feedbackHandler is the shared state: while it is non-null no second
 * timer is scheduled, and both the callback and cancelLaterHandler reset it. App feedback is found
 * through a view query keyed by event id, and updateOrCreateFeedback merges the new values over
 * the stored document before logging them to analytics.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;
import android.os.Handler;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackManager {

    private static final String TAG = "FeedbackManager";
    private static FeedbackManager instance;
    private Context context;
    /**
     * Non-null only while a reminder is pending; initFeedbackLaterTimer(long) schedules nothing
     * while it is set.
     */
    private Handler feedbackHandler;
    /**
     * Kept in registration order, because the reminder goes only to the listener at index 0.
     */
    private List<FeedbackSingleEventListener> feedbackSingleEventListeners = new ArrayList<>();
    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private static final int FEEDBACK_LATER_INTERVAL = 1000 * 60 * 60;

    /**
     * Returns the shared instance; the Context of the first call is kept, and contexts passed on
     * later calls are ignored.
     */
    public static FeedbackManager getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackManager(context);
        }
        return instance;
    }

    private FeedbackManager(Context context) {
        this.context = context;
    }

    public void addFeedbackListener(FeedbackSingleEventListener feedbackSingleEventListener) {
        feedbackSingleEventListeners.add(feedbackSingleEventListener);
    }

    public void deleteFeedbackListener(FeedbackSingleEventListener feedbackSingleEventListener) {
        feedbackSingleEventListeners.remove(feedbackSingleEventListener);
    }

    /**
     * Schedules the reminder for an absolute time in epoch milliseconds. For example, a due time
     * 90,000 ms from now gives a delay of 90,000. A due time already past gives a delay of 0 or
     * less, so nothing is posted and feedbackHandler stays null.
     */
    public void initFeedbackLaterTimer(long feedbackLaterTime) {
        if (feedbackHandler == null) {
            long delay = feedbackLaterTime - new Date().getTime();

            if (delay > 0) {
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        // Only the first registered listener is notified, so the prompt is shown
                        // once. The handler is cleared either way, so later calls can schedule again.
                        if (!feedbackSingleEventListeners.isEmpty()) {
                            feedbackSingleEventListeners.get(0).notifyUserAboutAppFeedback();
                        }
                        feedbackHandler = null;
                    }
                };

                // new Handler() binds to the Looper of the calling thread, so the callback runs on
                // that thread; the constructor throws on a thread that has no Looper.
                feedbackHandler = new Handler();
                feedbackHandler.postDelayed(callback, delay);
            }
        }
    }

    /**
     * Saves the due time in preferences and then schedules it; if a timer is already pending, the
     * new time is still saved but no second callback is posted.
     */
    public void initFeedbackLaterTimer() {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MILLISECOND, FEEDBACK_LATER_INTERVAL);

        PreferencesUtil.setFeedbackLaterTime(context, time.getTimeInMillis());
        initFeedbackLaterTimer(time.getTimeInMillis());
    }

    /**
     * Create query to get the app feedback of the given event
     * @param eventId id of the event
     * @return created query
     */
    private Query getAppFeedbackByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();

        //add startkey
        List<Object> startKeys = new ArrayList<Object>();
        startKeys.add(Worker.GET_BY_EVENT_QUERY);
        startKeys.add(Worker.TYPE_APP_FEEDBACK);
        startKeys.add(eventId);
        query.setStartKey(startKeys);

        //add endkey
        List<Object> endKeys = new ArrayList<Object>();
        endKeys.add(Worker.GET_BY_EVENT_QUERY);
        endKeys.add(Worker.TYPE_APP_FEEDBACK);
        endKeys.add(eventId);
        // View keys are arrays that begin with [GET_BY_EVENT_QUERY, TYPE_APP_FEEDBACK, eventId].
        // In CouchDB collation an empty map sorts after strings, numbers and arrays, so this end
        // key closes the range after every key with that prefix, whatever elements follow it.
        endKeys.add(new HashMap<String, Object>());
        query.setEndKey(endKeys);

        return query;
    }

    /**
     * Returns the document of the first matching row, or null when nothing matches or the query
     * throws.
     */
    public Document getAppFeedback(String eventId) {
        Document document = null;
        Query query = getAppFeedbackByEventQuery(eventId);
        // Prefetch loads each row's document along with the query, so getDocument below returns it
        // directly.
        query.setPrefetch(true);

        try {
            QueryEnumerator result = query.run();
            if (result.getCount() > 0){
                QueryRow queryRow = result.getRow(0);
                document = queryRow.getDocument();
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logDebug(TAG, "Failed to get feedback");
        }

        return document;
    }

    /**
     * Loads the event's feedback document, or creates one with default fields. It then overwrites
     * rate, text, submit and goToStore with the arguments, adds one to later when later is true,
     * and stamps updatedDate and eventRevision. For example, a stored later of 2 with later=true
     * writes 3, and 3 is the count sent to analytics.
     */
    public void updateOrCreateFeedback(String eventId, boolean later, boolean submit, boolean goToStore, int rate, String text) {
        Map<String, Object> newPropertiesMap = new HashMap<>();
        Event event = EventManager.getInstance(context).getEventById(eventId);
        int laterCount = 0;

        try {
            Document document = getAppFeedback(eventId);
            if (document == null) {
                Database database = ApplicationHelper.getDatabaseHelper().getDatabase();

                document = database.createDocument();
                newPropertiesMap.put("createdDate", FormatterUtil.getCouchBaseDateFormat().format(new Date()));
                newPropertiesMap.put("type", Worker.TYPE_APP_FEEDBACK);
                newPropertiesMap.put("platform", Worker.PLATFORM);
                newPropertiesMap.put("owner", ProfileManager.getInstance(context).getProfileId());
                newPropertiesMap.put("eventId", eventId);

                // create default values
                newPropertiesMap.put("later", 0);
                newPropertiesMap.put("rate", 0);
                newPropertiesMap.put("text", "");
                newPropertiesMap.put("submit", false);
                newPropertiesMap.put("goToStore", false);

            } else {
                // Starting from the stored properties keeps createdDate, owner and the later
                // count, since the steps below do not overwrite them.
                newPropertiesMap.putAll(document.getProperties());
            }

            // Written on every save, new or existing, so the document records the event revision
            // it was last saved against.
            newPropertiesMap.put("eventRevision", event.getCurrentRevisionId());

            // update values
            newPropertiesMap.put("rate", rate);
            newPropertiesMap.put("text", text);
            newPropertiesMap.put("submit", submit);
            newPropertiesMap.put("goToStore", goToStore);

            if (later) {
                newPropertiesMap.put("later", (Integer) newPropertiesMap.get("later") + 1);
            }

            newPropertiesMap.put("updatedDate", FormatterUtil.getCouchBaseDateFormat().format(new Date()));

            laterCount = (Integer) newPropertiesMap.get("later");

            document.putProperties(newPropertiesMap);
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to create or update app feedback", e);
        }

        // Runs even when the save threw; in that case laterCount can still be 0.
        AnalyticsLogUtil.logAppFeedbackEvent(eventId, later, submit, goToStore, laterCount, rate, text);
    }

    /**
     * Always creates a new document with a generated id, so each call stores a separate talk
     * rating; sent is always written as true.
     */
    public void createTalkFeedback(String eventId, String talkId, int rate, String text) {
        Map<String, Object> newPropertiesMap = new HashMap<>();

        try {
            Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
            Document document = database.createDocument();

            String currentDate = FormatterUtil.getCouchBaseDateFormat().format(new Date());

            newPropertiesMap.put("type", Worker.TYPE_TALK_FEEDBACK);
            newPropertiesMap.put("createdDate", currentDate);
            newPropertiesMap.put("eventId", eventId);
            newPropertiesMap.put("owner", ProfileManager.getInstance(context).getProfileId());
            newPropertiesMap.put("talkId", talkId);
            newPropertiesMap.put("rate", rate);
            newPropertiesMap.put("text", text);
            newPropertiesMap.put("sent", true);

            document.putProperties(newPropertiesMap);
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to create or update app feedback", e);
        }

        AnalyticsLogUtil.logTalkFeedbackEvent(eventId, talkId, rate, text);
    }

    /**
     * Collects the app feedback documents for the event stored as the current subscription in
     * preferences, in view key order. It returns an empty list when the query throws.
     */
    public List<Document> getAllAppFeedbacks() {
        List<Document> appFeedbackList = new ArrayList<>();
        Query query = getAppFeedbackByEventQuery(PreferencesUtil.getCurrentSubscribedEventID(context));
        query.setPrefetch(true);
        try {
            QueryEnumerator queryEnumerator = query.run();
            while(queryEnumerator.hasNext()){
                QueryRow queryRow = queryEnumerator.next();

                Document document = queryRow.getDocument();

                appFeedbackList.add(document);
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to get all app feedbacks", e);
        }
        return appFeedbackList;
    }

    /**
     * Removes a callback already posted and drops the reference so a new timer can be scheduled.
     */
    public void cancelLaterHandler() {
        if (feedbackHandler != null) {
            // Passing null removes every pending callback and message on this handler, which
            // cancels the reminder before it fires.
            feedbackHandler.removeCallbacksAndMessages(null);
        }
        feedbackHandler = null;
    }
}
