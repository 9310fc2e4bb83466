/*
 * Keeps one Couchbase Lite live query over the news of a single event and passes its result
 * changes to the registered LiveDataListeners. The first registration builds and starts the query
 * for the event id it passes. Later registrations reuse that query, whatever event id they pass,
 * and receive its current rows at once. Removing the last listener stops and clears the query, so
 * the next registration starts over, possibly for another event. getNewsByRow turns a row
 * enumerator into News objects.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.News;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NewsManager implements LiveDataManager {
    private static final String TAG = "NewsManager";

    private LiveQuery newsByEventLiveQuery;
    /**
     * Copy-on-write set: duplicates are ignored, and notification iterates a snapshot, so
     * listeners can unregister during a callback.
     */
    private Set<LiveDataListener> newsLiveDataListeners = new CopyOnWriteArraySet<>();

    private static NewsManager instance;
    private Context context;

    /**
     * The Context from the first call is kept for the lifetime of the instance.
     */
    public static NewsManager getInstance(Context context) {
        if (instance == null) {
            instance = new NewsManager(context);
        }
        return instance;
    }

    private NewsManager(Context context) {
        this.context = context;
    }

    /**
     * Matches view keys starting with [GET_BY_EVENT_QUERY, TYPE_NEWS, eventId]; the trailing empty
     * map sorts after any other value and closes the range after every longer key with that
     * prefix.
     */
    private Query getNewsByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();

        List<Object> startKeys = new ArrayList<Object>();
        startKeys.add(Worker.GET_BY_EVENT_QUERY);
        startKeys.add(Worker.TYPE_NEWS);
        startKeys.add(eventId);
        query.setStartKey(startKeys);

        List<Object> endKeys = new ArrayList<Object>();
        endKeys.add(Worker.GET_BY_EVENT_QUERY);
        endKeys.add(Worker.TYPE_NEWS);

        endKeys.add(eventId);
        endKeys.add(new HashMap<String, Object>());
        query.setEndKey(endKeys);
        query.setPrefetch(true);

        return query;
    }

    /**
     * Reads rows from the enumerator's current position to its end and wraps each row's document
     * in a News, keeping row order.
     */
    public List<News> getNewsByRow(QueryEnumerator queryEnumerator) {
        LogUtil.logTimeStart(TAG, "getNewsByEvent");

        List<News> newsList = new ArrayList<>();
        while (queryEnumerator.hasNext()) {
            QueryRow queryRow = queryEnumerator.next();
            News news = new News(queryRow.getDocument());
            newsList.add(news);
        }

        LogUtil.logTimeStop(TAG, "getNewsByEvent");

        return newsList;
    }

    private void initNewsByEventLiveQuery(final String eventId) {
        newsByEventLiveQuery = getNewsByEventQuery(eventId).toLiveQuery();
        // eventId is captured only for the log line; each change passes the same rows object to
        // every listener.
        newsByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator rows = event.getRows();
                LogUtil.logInfo("couchbaseevents", "News by event id (" + eventId + ") changed size " + rows.getCount());
                for (LiveDataListener liveDataListener : newsLiveDataListeners) {
                    liveDataListener.onDataChanged(rows);
                }
            }
        });
    }

    private void startNewsByEventLiveQuery(String eventId) {
        if (newsByEventLiveQuery == null) {
            initNewsByEventLiveQuery(eventId);
        }
        newsByEventLiveQuery.start();
    }

    @Override
    public void registerLiveDataListener(LiveDataListener liveDataListener, String eventId) {
        newsLiveDataListeners.add(liveDataListener);
        // Null means no query is running yet. Otherwise the new listener gets the current rows
        // directly, because it missed the changes already delivered.
        if (newsByEventLiveQuery == null) {
            startNewsByEventLiveQuery(eventId);
        } else {
            liveDataListener.onDataChanged(newsByEventLiveQuery.getRows());
        }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener liveDataListener) {
        newsLiveDataListeners.remove(liveDataListener);
        // The query is stopped and dropped only after the last listener has gone.
        if (newsLiveDataListeners.isEmpty()) {
            if (newsByEventLiveQuery != null) {
                newsByEventLiveQuery.stop();
                newsByEventLiveQuery = null;
            }
        }
    }
}
