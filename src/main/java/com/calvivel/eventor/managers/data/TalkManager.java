/*
 * Reads talk data for one event from a Couchbase Lite view and turns the rows into Talk, Stage and
 * Feedback model objects. Every query runs on the single view from Worker, with array keys that
 * begin with a query name, a document type and the event id. Each range query pairs a start key
 * with the same array plus an empty map; maps collate after other values, so the range covers
 * every key with that prefix. One live query over the event's talks is shared by all registered
 * listeners: the first registration creates and starts it, and removing the last listener stops
 * and discards it. The other methods run one-shot queries, log any CouchbaseLiteException, and
 * return a default (null, an empty list, true or 0).
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.model.Feedback;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.TreeSet;

public class TalkManager implements LiveDataManager{
    private static final String TAG = "TalkManager";
    /**
     * Set on the first getInstance call; the Context passed then is the one every later query
     * uses.
     */
    private static TalkManager instance;
    /**
     * Non-null only while at least one listener is registered; removeLiveDataListener resets it to
     * null.
     */
    private LiveQuery talksByEventLiveQuery;
    private Context context;
    /**
     * Copy-on-write, so the change callback can iterate while listeners are added or removed;
     * adding the same listener twice keeps it once.
     */
    private Set<LiveDataListener> talksLiveDataListeners = new CopyOnWriteArraySet<>();


    private TalkManager(Context context) {
        this.context = context;
    }

    /**
     * Once the instance exists, the context argument is ignored.
     */
    public static TalkManager getInstance(Context context) {
        if (instance == null) {
            instance = new TalkManager(context);
        }
        return instance;
    }

    /**
     * Range covers every talk row emitted for this event; prefetch makes each row carry its
     * document's contents for the Talk constructors.
     */
    private Query getTalksByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();
        query.setStartKey(Arrays.asList(Worker.GET_BY_EVENT_QUERY, Worker.TYPE_TALK, eventId));
        query.setEndKey(Arrays.asList(Worker.GET_BY_EVENT_QUERY, Worker.TYPE_TALK, eventId, new HashMap<String, Object>()));
        query.setPrefetch(true);
        return query;
    }

    private Query getTalksByDayQuery(EventDay eventDay) {
        return getTalksByDayQuery(eventDay.getDay(), eventDay.getEventId());
    }

    /**
     * The day string comes from FormatterUtil, so it matches the form the view emits; prefetch is
     * left to the callers.
     */
    private Query getTalksByDayQuery(Date date, String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();
        String day = FormatterUtil.formatCouchBaseDay(date);
        query.setStartKey(Arrays.asList(Worker.GET_TALKS_BY_DAY_QUERY, Worker.TYPE_TALK, eventId, day));
        query.setEndKey(Arrays.asList(Worker.GET_TALKS_BY_DAY_QUERY, Worker.TYPE_TALK, eventId, day, new HashMap<String, Object>()));
        return query;
    }

    /**
     * Descending order walks keys from high to low, so the start key holds the upper bound (with
     * the empty map) and the end key holds the bare prefix. With limit 1, the only row is the one
     * with the highest key for that day.
     */
    private Query getTalksByDaySortingByEndDateQuery(Date date, String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();
        String day = FormatterUtil.formatCouchBaseDay(date);
        query.setStartKey(Arrays.asList(Worker.GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY, Worker.TYPE_TALK, eventId, day, new HashMap<String, Object>()));
        query.setEndKey(Arrays.asList(Worker.GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY, Worker.TYPE_TALK, eventId, day));
        query.setDescending(true);
        return query;
    }

    /**
     * The TreeSet orders talks by Talk's compareTo and drops any talk that compares equal to one
     * already added. The loop advances the enumerator to its end, so a second pass over the same
     * enumerator yields nothing.
     */
    public Set<Talk> getAllTalksSetByRow(QueryEnumerator queryEnumerator) {
        LogUtil.logTimeStart(TAG, "getTalksSetByRow");
        Set<Talk> talks = new TreeSet<Talk>();

        while (queryEnumerator.hasNext()) {
            QueryRow row = queryEnumerator.next();
            Talk talk = new Talk(row.getDocument());
            talks.add(talk);
        }

        LogUtil.logTimeStop(TAG, "getTalksSetByRow");

        return talks;
    }

    /**
     * Keeps, in row order, only the talks whose isEvent() is true.
     */
    public List<Talk> getNotSystemTalksSetByRow(QueryEnumerator queryEnumerator) {
        LogUtil.logTimeStart(TAG, "getNotSystemTalksSetByRow");

        List<Talk> talksList = new ArrayList<>();

        while (queryEnumerator.hasNext()) {
            QueryRow row = queryEnumerator.next();
            Talk talk = new Talk(row.getDocument());

            if (talk.isEvent()) {
                talksList.add(talk);
            }
        }

        LogUtil.logTimeStop(TAG, "getNotSystemTalksSetByRow");
        return talksList;
    }

    /**
     * The query is bound to the eventId given here; the callback passes the same enumerator to
     * every registered listener.
     */
    private void initTalksByEventLiveQuery(final String eventId) {
        talksByEventLiveQuery = getTalksByEventQuery(eventId).toLiveQuery();
        talksByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator queryEnumerator = event.getRows();
                LogUtil.logInfo("couchbaseevents", "Talks by event id (" + eventId + ") changed size " + queryEnumerator.getCount());

                for (LiveDataListener listener : talksLiveDataListeners) {
                    listener.onDataChanged(queryEnumerator);
                }
            }
        });
    }

    /**
     * Reuses an existing live query; only builds one when none exists.
     */
    private void startTalksByEventLiveQuery(String eventId) {
        if (talksByEventLiveQuery == null) {
            initTalksByEventLiveQuery(eventId);
        }

        talksByEventLiveQuery.start();
    }

    /**
     * Returns null for a missing document, a deleted one, or one with no properties.
     */
    public Talk getTalkById(String clickedTalkId) {
        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
        Document document = database.getExistingDocument(clickedTalkId);

        if (document == null || document.isDeleted() || document.getProperties() == null) {
            return null;
        }

        return new Talk(document);
    }

    @Override
    public void registerLiveDataListener(LiveDataListener liveDataListener, String eventId) {
        talksLiveDataListeners.add(liveDataListener);
        if (talksByEventLiveQuery == null) {
            startTalksByEventLiveQuery(eventId);
        } else {
            QueryEnumerator queryEnumerator = talksByEventLiveQuery.getRows();
            liveDataListener.onDataChanged(queryEnumerator);
        }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener liveDataListener) {
        talksLiveDataListeners.remove(liveDataListener);

        if (talksLiveDataListeners.isEmpty() && talksByEventLiveQuery != null) {
            talksByEventLiveQuery.stop();
            talksByEventLiveQuery = null;
        }
    }

    /**
     * Each stage id costs one document lookup plus one query in isStageEmpty. Ids with no existing
     * document, and stages with no talk on this day, are skipped. The survivors are sorted by
     * Stage's compareTo.
     */
    public List<Stage> getStagesByEventDay(EventDay eventDay) {
        LogUtil.logTimeStart(TAG, "getStagesByEventDay " + eventDay.getDay().toString());
        Database db = ApplicationHelper.getDatabaseHelper().getDatabase();
        List<Stage> stages = new ArrayList<>();

        for (String stageId : eventDay.getStageIds()) {
            Document stageDocument = db.getExistingDocument(stageId);
            if (stageDocument != null && !isStageEmpty(new Stage(stageDocument), eventDay)) {
                stages.add(new Stage(stageDocument));
            }
        }

        Collections.sort(stages);
        LogUtil.logInfo(TAG, "getStagesByEventDay size: " + stages.size());
        LogUtil.logTimeStop(TAG, "getStagesByEventDay " + eventDay.getDay().toString());
        return stages;
    }

    /**
     * Limit 1 is enough because only existence matters. If the query throws, status stays true, so
     * the stage counts as empty and getStagesByEventDay leaves it out.
     */
    public boolean isStageEmpty(Stage stage, EventDay eventDay) {
        Query query = Worker.getInstance(context).getView().createQuery();
        String day = FormatterUtil.formatCouchBaseDay(eventDay.getDay());

        query.setStartKey(Arrays.asList(Worker.GET_TALKS_BY_STAGE_QUERY, Worker.TYPE_TALK, eventDay.getEventId(), day, stage.getId()));
        query.setEndKey(Arrays.asList(Worker.GET_TALKS_BY_STAGE_QUERY, Worker.TYPE_TALK, eventDay.getEventId(), day, stage.getId(), new HashMap<String, Object>()));
        query.setLimit(1);

        boolean status = true;
        try {
            QueryEnumerator queryEnumerator = query.run();
            status = queryEnumerator.getCount() > 0 ? false : true;
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "isStageEmpty failed", e);
        }

        return status;
    }

    public Talk getFirstTalkOnDate(EventDay eventDay) {
        return getFirstTalkOnDate(eventDay.getDay(), eventDay.getEventId());
    }

    /**
     * The by-day query is ascending, so with limit 1 the single row is the lowest key for that
     * day. Returns null when the day has no talks or the query fails.
     */
    public Talk getFirstTalkOnDate(Date date, String eventId) {
        LogUtil.logTimeStart(TAG, "getFirstTalkOnDate " + date.toString());
        Talk firstTalk = null;
        Query query = getTalksByDayQuery(date, eventId);
        query.setLimit(1);
        query.setPrefetch(true);

        try {
            QueryEnumerator queryEnumerator = query.run();

            if (queryEnumerator.getCount() > 0) {
                Document document = queryEnumerator.getRow(0).getDocument();
                firstTalk = new Talk(document);
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getFirstTalkOnDate failed", e);
        }

        LogUtil.logInfo(TAG, "getFirstTalkOnDate: " + firstTalk);
        LogUtil.logTimeStop(TAG, "getFirstTalkOnDate " + date.toString());

        return firstTalk;
    }

    public Talk getLastTalkOnDate(EventDay eventDay) {
        return getLastTalkOnDate(eventDay.getDay(), eventDay.getEventId());
    }

    /**
     * Mirrors getFirstTalkOnDate, using the descending end-date query. Null means no talk that day
     * or a failed query.
     */
    public Talk getLastTalkOnDate(Date date, String eventId) {
        LogUtil.logTimeStart(TAG, "getLastTalkOnDate " + date.toString());
        Talk lastTalk = null;
        Query query = getTalksByDaySortingByEndDateQuery(date, eventId);
        query.setLimit(1);
        query.setPrefetch(true);

        try {
            QueryEnumerator queryEnumerator = query.run();

            if (queryEnumerator.getCount() > 0) {
                Document document = queryEnumerator.getRow(0).getDocument();
                lastTalk = new Talk(document);
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getLastTalkOnDate failed", e);
        }

        LogUtil.logInfo(TAG, "getLastTalkOnDate: " + lastTalk);
        LogUtil.logTimeStop(TAG, "getLastTalkOnDate " + date.toString());

        return lastTalk;
    }

    /**
     * Talks come back in view key order. A failed run throws before any row is read, so the result
     * is then an empty list.
     */
    public List<Talk> getTalksOnDate(EventDay eventDay) {
        LogUtil.logTimeStart(TAG, "getTalksOnDate " + eventDay.getDay().toString());
        List<Talk> talks = new ArrayList<>();
        Query query = getTalksByDayQuery(eventDay);
        query.setPrefetch(true);

        try {
            QueryEnumerator queryEnumerator = query.run();

            while (queryEnumerator.hasNext()) {
                QueryRow queryRow = queryEnumerator.next();
                talks.add(new Talk(queryRow.getDocument()));
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getTalksOnDate failed", e);
        }
        LogUtil.logInfo(TAG, "talks size: " + talks.size());
        LogUtil.logTimeStop(TAG, "getTalksOnDate " + eventDay.getDay().toString());
        return talks;
    }

    public boolean dayIsEmpty(EventDay eventDay) {
        // getInstance returns the singleton, which is this object once it has been created.
        Query query = TalkManager.getInstance(context).getTalksByDayQuery(eventDay);
        query.setLimit(1);

        boolean status = true;
        try {
            QueryEnumerator queryEnumerator = query.run();
            // True when no row exists. It also stays true if the query throws.
            status = queryEnumerator.getCount() == 0 ? true : false;
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "dayIsEmpty failed", e);
        }

        return status;
    }

    /**
     * The same existence check as dayIsEmpty, across the whole event's talk range. A failed query
     * reports the scheduler as empty.
     */
    public boolean isSchedulerEmpty(Event event) {
        Query query = TalkManager.getInstance(context).getTalksByEventQuery(event.getId());
        query.setLimit(1);

        boolean status = true;
        try {
            QueryEnumerator queryEnumerator = query.run();
            status = queryEnumerator.getCount() == 0 ? true : false;
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "isSchedulerEmpty failed", e);
        }

        return status;
    }

    /**
     * Range keyed by event and speaker id. Null or deleted documents are skipped, and the result
     * is sorted by Talk's compareTo.
     */
    public List<Talk> getTalksListBySpeaker(Speaker speaker) {
        LogUtil.logTimeStart(TAG, "getTalksListBySpeaker");
        List<Talk> talksList = new ArrayList<>();
        Query query = Worker.getInstance(context).getView().createQuery();

        query.setStartKey(Arrays.asList(Worker.GET_TALKS_BY_SPEAKER_QUERY, Worker.TYPE_TALK, speaker.getEventId(), speaker.getId()));
        query.setEndKey(Arrays.asList(Worker.GET_TALKS_BY_SPEAKER_QUERY, Worker.TYPE_TALK, speaker.getEventId(), speaker.getId(), new HashMap<String, Object>()));
        query.setPrefetch(true);

        try {
            QueryEnumerator queryEnumerator = query.run();

            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document document = row.getDocument();

                if (document != null && !document.isDeleted()) {
                    Talk talk = new Talk(document);
                    talksList.add(talk);
                }
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getTalksListBySpeaker failed", e);
        }

        Collections.sort(talksList);
        LogUtil.logInfo(TAG, "talks size: " + talksList.size());
        LogUtil.logTimeStop(TAG, "getTalksListBySpeaker");
        return talksList;
    }

    /**
     * With limit 1 only the first feedback row in key order is read, so the result is that one
     * document's rate, not an aggregate. It is 0 when there is no feedback or the query fails.
     * Without prefetch, getDocument loads the document from the database.
     */
    public float getRateByTalk(Talk talk) {
        LogUtil.logTimeStart(TAG, "getRateByTalk");
        float rate = 0;
        Query query = Worker.getInstance(context).getView().createQuery();

        query.setStartKey(Arrays.asList(Worker.GET_FEEDBACK_BY_TALK_QUERY,
                Worker.TYPE_TALK_FEEDBACK,
                talk.getEventId(),
                talk.getId()));
        query.setEndKey(Arrays.asList(Worker.GET_FEEDBACK_BY_TALK_QUERY,
                Worker.TYPE_TALK_FEEDBACK,
                talk.getEventId(),
                talk.getId(), new HashMap<String, Object>()));
        query.setLimit(1);

        try {
            QueryEnumerator queryEnumerator = query.run();

            if (queryEnumerator.getCount() > 0) {
                Document document = queryEnumerator.getRow(0).getDocument();
                Feedback feedback = new Feedback(document);
                rate = feedback.getRate();
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getRateByTalk", e);
        }

        LogUtil.logTimeStop(TAG, "getRateByTalk");
        return rate;
    }
}
