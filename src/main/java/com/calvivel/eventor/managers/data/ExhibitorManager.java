/*
 * Provides the exhibitors of one event through a single shared LiveQuery over the Worker view,
 * keyed by "GET_BY_EVENT_QUERY", "Exhibitor" and the event id. The first registered listener
 * builds and starts the query for its event id. Later listeners receive the current rows at once,
 * and every change is pushed to all listeners. Removing the last listener stops and clears the
 * query, so the next registration starts again with its own event id.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Exhibitor;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Manage exhibitors data
 * Data can share between listeners using LiveQuery logic
 */
public class ExhibitorManager implements LiveDataManager {

    private static final String TAG = "ExhibitorManager";

    private static ExhibitorManager instance;
    private Context context;

    private Set<LiveDataListener> exhibitorsLiveDataListeners = new CopyOnWriteArraySet<>();
    /**
     * A single query per manager; its event id is fixed when it is created and stays until the
     * query is cleared.
     */
    private LiveQuery exhibitorsByEventLiveQuery;

    private ExhibitorManager(Context context) {
        this.context = context;
    }

    public static ExhibitorManager getInstance(Context context) {
        if (instance == null) {
            instance = new ExhibitorManager(context);
        }

        return instance;
    }

    /**
     * The trailing empty map in the end key takes in every key that starts with these three
     * elements, whatever follows them.
     */
    private Query getExhibitorsByEventQuery(String eventId) {
        Worker worker = Worker.getInstance(context);
        Query query = worker.getView().createQuery();

        // Use complexKey
        query.setStartKey(Arrays.asList(new String[]{Worker.GET_BY_EVENT_QUERY, Worker.TYPE_EXHIBITOR, eventId}));
        query.setEndKey(Arrays.asList(new Object[]{Worker.GET_BY_EVENT_QUERY, Worker.TYPE_EXHIBITOR, eventId, new HashMap<String, Object>()}));
        query.setPrefetch(true);

        return query;
    }

    /**
     * Advances the enumerator until hasNext is false and wraps each row's document in an
     * Exhibitor, keeping query order.
     */
    public List<Exhibitor> getExhibitorsByRow(QueryEnumerator rows) {
        LogUtil.logTimeStart(TAG, "getExhibitorsByEvent");

        List<Exhibitor> exhibitors = new ArrayList<>();

        while (rows.hasNext()) {
            QueryRow row = rows.next();

            Exhibitor exhibitor = new Exhibitor(row.getDocument());
            exhibitors.add(exhibitor);
        }

        LogUtil.logTimeStop(TAG, "getExhibitorsByEvent");

        return exhibitors;
    }

    /**
     * When a live query already exists it is reused as it is, so only the event id of the
     * registration that created it selects the exhibitors.
     */
    @Override
    public void registerLiveDataListener(LiveDataListener liveDataListener, String eventId) {
        exhibitorsLiveDataListeners.add(liveDataListener);
        if (exhibitorsByEventLiveQuery == null) {
            startExhibitorsByEventLiveQuery(eventId);
        } else {
            liveDataListener.onDataChanged(exhibitorsByEventLiveQuery.getRows());
        }
    }

    /**
     * The query is stopped and set to null only when the listener set becomes empty.
     */
    @Override
    public void removeLiveDataListener(LiveDataListener onLiveDataListener) {
        exhibitorsLiveDataListeners.remove(onLiveDataListener);

        if (exhibitorsLiveDataListeners.isEmpty()) {
            if (exhibitorsByEventLiveQuery != null) {
                exhibitorsByEventLiveQuery.stop();
                exhibitorsByEventLiveQuery = null;
            }
        }
    }

    /**
     * Builds the live query for the given event id. Its change listener logs the new row count and
     * passes the same result to every registered listener.
     */
    private void initExhibitorsByEventLiveQuery(final String eventId) {
        exhibitorsByEventLiveQuery = getExhibitorsByEventQuery(eventId).toLiveQuery();
        exhibitorsByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator res = event.getRows();
                LogUtil.logInfo("couchbaseevents", "Exhibitors by event id (" + eventId + ") changed size " + res.getCount());
                for (LiveDataListener onLiveDataListener : exhibitorsLiveDataListeners) {
                    onLiveDataListener.onDataChanged(res);
                }
            }
        });
    }

    /**
     * Creates the query only if it is absent, then starts it; its first results arrive through the
     * change listener.
     */
    private void startExhibitorsByEventLiveQuery(String eventId) {
        if (exhibitorsByEventLiveQuery == null) {
            initExhibitorsByEventLiveQuery(eventId);
        }
        exhibitorsByEventLiveQuery.start();
    }


}
