/*
 * Serves speaker data from a Couchbase Lite view in two ways: a one-off sorted lookup of the
 * speakers of a talk, and a shared live query over all speakers of an event. The first
 * registration builds and starts the live query for its event id. Later registrations reuse that
 * query, whatever event id they pass, and receive its current rows at once. Removing the last
 * listener stops and clears the query, so the next registration can start it for another event.
 * getSpeakerSetByRow turns live-query rows into Speaker objects.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SpeakerManager implements LiveDataManager {
    private static final String TAG = "SpeakerManager";

    private LiveQuery speakersByEventLiveQuery;
    /**
     * Copy-on-write set: duplicates are ignored, and notification iterates a snapshot, so a
     * listener may unregister while it is being notified.
     */
    private Set<LiveDataListener> speakersLiveDataListeners = new CopyOnWriteArraySet<>();

    private static SpeakerManager instance;
    private Context context;

    /**
     * The Context from the first call is kept for the lifetime of the instance.
     */
    public static SpeakerManager getInstance(Context context) {
        if (instance == null) {
            instance = new SpeakerManager(context);
        }
        return instance;
    }

    private SpeakerManager(Context context) {
        this.context = context;
    }

    /**
     * Matches view keys starting with [GET_BY_EVENT_QUERY, TYPE_SPEAKER, eventId]; the trailing
     * empty map sorts after any other value and so ends the range after every longer key with that
     * prefix.
     */
    private Query getSpeakersByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();

        List<Object> startkeys = new ArrayList<Object>();
        startkeys.add(Worker.GET_BY_EVENT_QUERY);
        startkeys.add(Worker.TYPE_SPEAKER);
        startkeys.add(eventId);
        query.setStartKey(startkeys);

        List<Object> endKeys = new ArrayList<Object>();
        endKeys.add(Worker.GET_BY_EVENT_QUERY);
        endKeys.add(Worker.TYPE_SPEAKER);

        endKeys.add(eventId);
        endKeys.add(new HashMap<String, Object>());
        query.setEndKey(endKeys);
        query.setPrefetch(true);

        return query;
    }

    /**
     * Runs a fresh query on every call instead of using the live query. Keys start with
     * [GET_SPEAKERS_BY_TALK_QUERY, TYPE_SPEAKER, eventId, talkId], so only speakers linked to this
     * talk in this event match. If the query throws, the error is logged and the list built so
     * far, possibly empty, is still sorted and returned.
     */
    public List<Speaker> getSpeakersListByTalk(Talk talk) {
        LogUtil.logTimeStart(TAG, "getSpeakersListByTalk");

        List<Speaker> speakers = new ArrayList<>();

        Query query = Worker.getInstance(context).getView().createQuery();
        List<Object> startKeys = new ArrayList<Object>();

        startKeys.add(Worker.GET_SPEAKERS_BY_TALK_QUERY);
        startKeys.add(Worker.TYPE_SPEAKER);
        startKeys.add(talk.getEventId());
        startKeys.add(talk.getId());
        query.setStartKey(startKeys);

        List<Object> endKeys = new ArrayList<Object>();
        endKeys.add(Worker.GET_SPEAKERS_BY_TALK_QUERY);
        endKeys.add(Worker.TYPE_SPEAKER);

        endKeys.add(talk.getEventId());
        endKeys.add(talk.getId());
        // An empty map as the fifth element sorts after any value, so every key with the
        // four-element prefix falls inside the range.
        endKeys.add(new HashMap<String, Object>());

        query.setEndKey(endKeys);
        query.setPrefetch(true);

        try {
            QueryEnumerator result = query.run();
            while (result.hasNext()) {
                QueryRow row = result.next();
                Document doc = row.getDocument();
                // Rows without a document, or whose document is deleted, are skipped, so the size
                // may be smaller than the row count.
                if (doc != null && !doc.isDeleted()) {
                    speakers.add(new Speaker(doc));
                }
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getSpeakersListByTalk failed", e);
        }

        Collections.sort(speakers); //sort by the natural ordering of Speaker

        LogUtil.logInfo(TAG, "speakers size: " + speakers.size());
        LogUtil.logTimeStop(TAG, "getSpeakersListByTalk");

        return speakers;
    }

    /**
     * Reads the enumerator from its current position to its end and wraps each row's document in a
     * Speaker in row order; unlike the talk lookup, it neither filters nor sorts.
     */
    public List<Speaker> getSpeakerSetByRow(QueryEnumerator queryEnumerator) {
        LogUtil.logTimeStart(TAG, "getSpeakerSetByEvent");

        List<Speaker> speakerList = new ArrayList<>();

        while(queryEnumerator.hasNext()) {
            QueryRow queryRow = queryEnumerator.next();

            Speaker speaker = new Speaker(queryRow.getDocument());

            speakerList.add(speaker);
        }

        LogUtil.logTimeStop(TAG, "getSpeakerSetByEvent");

        return speakerList;
    }

    private void initSpeakersByEventLiveQuery(final String eventId) {
        speakersByEventLiveQuery = getSpeakersByEventQuery(eventId).toLiveQuery();
        // Each change hands the same rows object to every registered listener; eventId is used
        // only in the log line.
        speakersByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator rows = event.getRows();
                LogUtil.logInfo("couchbaseevents", "Speakers by event id (" + eventId + ") changed size " + rows.getCount());
                for (LiveDataListener liveDataListener : speakersLiveDataListeners) {
                    liveDataListener.onDataChanged(rows);
                }
            }
        });
    }

    private void startSpeakersByEventLiveQuery(String eventId) {
        if (speakersByEventLiveQuery == null) {
            initSpeakersByEventLiveQuery(eventId);
        }
        speakersByEventLiveQuery.start();
    }



    @Override
    public void registerLiveDataListener(LiveDataListener liveDataListener, String eventId) {
        speakersLiveDataListeners.add(liveDataListener);
        // Null means no query is running. Otherwise the new listener is given the current rows
        // straight away, since earlier changes were delivered before it joined.
        if (speakersByEventLiveQuery == null) {
            startSpeakersByEventLiveQuery(eventId);
        } else {
            liveDataListener.onDataChanged(speakersByEventLiveQuery.getRows());
        }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener liveDataListener) {
        speakersLiveDataListeners.remove(liveDataListener);
        // The query is stopped and cleared only once no listener remains.
        if (speakersLiveDataListeners.isEmpty()) {
            if (speakersByEventLiveQuery != null) {
                speakersByEventLiveQuery.stop();
                speakersByEventLiveQuery = null;
            }
        }
    }
}
