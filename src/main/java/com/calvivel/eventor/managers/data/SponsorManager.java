/*
 * Keeps one Couchbase Lite live query over the sponsors of a single event and passes its result
 * changes to the registered LiveDataListeners. The first registration starts the query for its
 * event id. Later registrations reuse that query and receive its current rows at once. Removing
 * the last listener stops and clears the query. getSponsorsSetByRow converts rows into Sponsor
 * objects.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Sponsor;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SponsorManager implements LiveDataManager {
    private static final String TAG = "SponsorManager";

    private LiveQuery sponsorsByEventLiveQuery;
    /**
     * Copy-on-write set: duplicates are ignored, and notification iterates a snapshot, so
     * unregistering during a callback is allowed.
     */
    private Set<LiveDataListener> sponsorsLiveDataListeners = new CopyOnWriteArraySet<>();

    private static SponsorManager instance;
    private Context context;

    /**
     * The Context from the first call is kept; later contexts are ignored.
     */
    public static SponsorManager getInstance(Context context) {
        if (instance == null) {
            instance = new SponsorManager(context);
        }
        return instance;
    }

    private SponsorManager(Context context) {
        this.context = context;
    }

    /**
     * Matches view keys starting with [GET_BY_EVENT_QUERY, TYPE_SPONSOR, eventId]; the trailing
     * empty map sorts after any other value and closes the range after every longer key with that
     * prefix.
     */
    private Query getSponsorsByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();

        List<Object> startKeys = new ArrayList<Object>();
        startKeys.add(Worker.GET_BY_EVENT_QUERY);
        startKeys.add(Worker.TYPE_SPONSOR);
        startKeys.add(eventId);
        query.setStartKey(startKeys);

        List<Object> endKeys = new ArrayList<Object>();
        endKeys.add(Worker.GET_BY_EVENT_QUERY);
        endKeys.add(Worker.TYPE_SPONSOR);

        endKeys.add(eventId);
        endKeys.add(new HashMap<String, Object>());
        query.setEndKey(endKeys);
        query.setPrefetch(true);

        return query;
    }

    /**
     * Consumes the enumerator from its current position to its end, keeping row order.
     */
    public List<Sponsor> getSponsorsSetByRow(QueryEnumerator queryEnumerator) {
        LogUtil.logTimeStart(TAG, "getSponsorsSetByRow");

        List<Sponsor> sponsorList = new ArrayList<>();
        while(queryEnumerator.hasNext()) {
            QueryRow queryRow = queryEnumerator.next();

            Sponsor sponsor = new Sponsor(queryRow.getDocument());

            sponsorList.add(sponsor);
        }

        LogUtil.logTimeStop(TAG, "getSponsorsSetByRow");

        return sponsorList;
    }


    private void initSponsorsByEventLiveQuery(final String eventId) {
        sponsorsByEventLiveQuery = getSponsorsByEventQuery(eventId).toLiveQuery();
        // Each change hands the same rows object to every listener; eventId only feeds the log
        // line.
        sponsorsByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator rows = event.getRows();
                LogUtil.logInfo("couchbaseevents", "Sponsors by event id (" + eventId + ") changed size " + rows.getCount());
                for (LiveDataListener liveDataListener : sponsorsLiveDataListeners) {
                    liveDataListener.onDataChanged(rows);
                }
            }
        });
    }

    private void startSponsorsByEventLiveQuery(String eventId) {
        if (sponsorsByEventLiveQuery == null) {
            initSponsorsByEventLiveQuery(eventId);
        }
        sponsorsByEventLiveQuery.start();
    }

    @Override
    public void registerLiveDataListener(LiveDataListener liveDataListener, String eventId) {
        sponsorsLiveDataListeners.add(liveDataListener);
        // While a query exists, the eventId argument is ignored and the newcomer gets the current
        // rows directly, because earlier changes were delivered before it joined.
        if (sponsorsByEventLiveQuery == null) {
            startSponsorsByEventLiveQuery(eventId);
        } else {
            liveDataListener.onDataChanged(sponsorsByEventLiveQuery.getRows());
        }
    }

    @Override
    public void removeLiveDataListener(LiveDataListener liveDataListener) {
        sponsorsLiveDataListeners.remove(liveDataListener);
        // The query is stopped and cleared only when the last listener is removed.
        if (sponsorsLiveDataListeners.isEmpty()) {
            if (sponsorsByEventLiveQuery != null) {
                sponsorsByEventLiveQuery.stop();
                sponsorsByEventLiveQuery = null;
            }
        }
    }
}
