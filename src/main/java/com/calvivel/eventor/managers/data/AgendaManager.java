/*
 * Keeps the current profile's personal agenda of talks in the Couchbase Lite database. Each talk
 * gets one agenda document, whose id is built from the profile id and the talk id and which holds
 * a "scheduled" flag. updateOrCreateAgendaTalk writes these documents and getAgendaTalkState reads
 * them back. A single live query over one event's agenda keys pushes row sets to registered
 * listeners. Those rows can then be turned into day-grouped AgendaDay items. The live query is
 * built and started when the first listener registers, and it is stopped and discarded when the
 * last listener is removed.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.AgendaDay;
import com.calvivel.eventor.model.AgendaTalk;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.TreeMap;

public class AgendaManager implements LiveDataManager {
    private static final String TAG = "AgendaManager";

    /**
     * Created by the first getInstance call, so later calls reuse the first context and ignore
     * their argument.
     */
    private static AgendaManager instance;
    private Context context;
    /**
     * A copy-on-write set lets the change callback iterate over listeners while others are added
     * or removed, and it stores a repeated listener only once.
     */
    private Set<LiveDataListener> agendaTalksLiveDataListeners = new CopyOnWriteArraySet<>();
    /**
     * Non-null only from the first listener registration until the last listener is removed.
     */
    private LiveQuery agendaTalksByEventLiveQuery;

    private AgendaManager(Context context) {
        this.context = context;
    }

    public static AgendaManager getInstance(Context context) {
        if (instance == null) {
            instance = new AgendaManager(context);
        }

        return instance;
    }

    /**
     * The end key appends an empty map, which sorts after any other value in Couchbase view key
     * collation, so the range covers every key starting with [query name, agenda type, eventId,
     * true]. Prefetch loads each document with its row, so getDocument() needs no further lookup.
     */
    private Query getAgendaTalksByEventQuery(String eventId) {
        Query query = Worker.getInstance(context).getView().createQuery();
        query.setStartKey(Arrays.asList(Worker.GET_AGENDA_TALKS_QUERY, Worker.TYPE_AGENDA_TALK, eventId, true));
        query.setEndKey(Arrays.asList(Worker.GET_AGENDA_TALKS_QUERY, Worker.TYPE_AGENDA_TALK, eventId, true, new HashMap<>()));
        query.setPrefetch(true);
        return query;
    }

    /**
     * Returns false when there is no agenda document or no "scheduled" property. Going through
     * toString means a stored Boolean true and the string "true" both read as true, while any
     * other text reads as false.
     */
    public boolean getAgendaTalkState(Talk talk) {
        Document agendaTalk = getExistingAgendaTalk(talk.getId());

        boolean state = false;

        if (agendaTalk != null && agendaTalk.getProperties().containsKey("scheduled")) {
            state = Boolean.valueOf(agendaTalk.getProperties().get("scheduled").toString());
        }

        return state;
    }

    public void updateOrCreateAgendaTalk(Talk talk, boolean state) {
        if (state) {
            AnalyticsLogUtil.logAddToAgendaEvent(talk.getEventId(), talk.getTitle());
        } else {
            AnalyticsLogUtil.logRemoveFromAgendaEvent(talk.getEventId(), talk.getTitle());
        }

        Map<String, Object> propertiesMap = new HashMap<>();
        // getDocument returns the stored document for this id or a new, unsaved one whose
        // properties are null, which the branch below tests for.
        Document agendaTalk = ApplicationHelper.getDatabaseHelper().getDatabase().getDocument(generateAgendaTalkId(talk.getId()));

        try {
            if (agendaTalk.getProperties() == null || agendaTalk.getProperties().isEmpty()) {
                String currentDate = FormatterUtil.getCouchBaseDateFormat().format(new Date());

                propertiesMap.put("type", Worker.TYPE_AGENDA_TALK);
                propertiesMap.put("createdDate", currentDate);
                propertiesMap.put("eventId", talk.getEventId());
                propertiesMap.put("owner", ProfileManager.getInstance(context).getProfileId());
                propertiesMap.put("talkId", talk.getId());
            } else {
                // Copying the existing properties keeps _id and _rev, so putProperties saves a new
                // revision of the current one instead of failing with a conflict.
                propertiesMap.putAll(agendaTalk.getProperties());
            }

            // Both branches overwrite these two fields. Removing a talk keeps its document with
            // scheduled set to false instead of deleting it.
            propertiesMap.put("scheduled", state);
            propertiesMap.put("updatedDate", FormatterUtil.getCouchBaseDateFormat().format(new Date()));

            agendaTalk.putProperties(propertiesMap);

        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to create or update AgendaTalk", e);
        }
    }

    @NonNull
    private String generateAgendaTalkId(String talkId) {
        return "agenda:"
                + ProfileManager.getInstance(context).getProfile(true).getId() + ":"
                + talkId;
    }

    @Nullable
    public Document getExistingAgendaTalk(String talkId) {
        String docId = generateAgendaTalkId(talkId);
        return ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(docId);
    }

    /**
     * Consumes the enumerator. Rows with a missing or deleted document, and entries whose talk
     * TalkManager can't find, are skipped, so the list can be shorter than the row count.
     */
    private List<Talk> getAgendaTalksListByRows(QueryEnumerator rows) {
        LogUtil.logTimeStart(TAG, "getAgendaTalksListByRows");
        List<Talk> talkList = new ArrayList<>();
        TalkManager talkManager = TalkManager.getInstance(context);

        while (rows.hasNext()) {
            QueryRow row = rows.next();
            Document doc = row.getDocument();

            if (doc != null && !doc.isDeleted()) {
                AgendaTalk agendaTalk = new AgendaTalk(doc);
                Talk talk = talkManager.getTalkById(agendaTalk.getTalkId());

                if (talk != null) {
                    talkList.add(talk);
                }
            }
        }

        LogUtil.logInfo(TAG, "getAgendaTalksListByRows, size: " + talkList.size());
        LogUtil.logTimeStop(TAG, "getAgendaTalksListByRows");
        return talkList;
    }

    /**
     * Sorts the caller's list in place by Talk's natural order, then buckets it by talk day. The
     * TreeMap keeps days ascending, and each day's list keeps the sorted order because talks are
     * appended in that order.
     */
    private TreeMap<Date, List<Talk>> generateTalkMapByTalksList(List<Talk> talkList) {
        TreeMap<Date, List<Talk>> datesMap = new TreeMap<>();
        Collections.sort(talkList);

        for (Talk talk : talkList) {
            Date talkDay = talk.getTalkDay();
            if (datesMap.containsKey(talkDay)) {
                List<Talk> talks = datesMap.get(talkDay);
                talks.add(talk);
            } else {
                List<Talk> talks = new ArrayList<Talk>();
                talks.add(talk);

                datesMap.put(talkDay, talks);
            }
        }

        return datesMap;
    }

    /**
     * Adds two entries per day: a separator holding the formatted title, then an item holding that
     * day's talks. Two days give [SEP d1, ITEM d1, SEP d2, ITEM d2], and no rows give an empty
     * list.
     */
    public List<AgendaDay> getAgendaDaysListWithSectionHeadersByRows(QueryEnumerator rows) {
        List<Talk> talkList = getAgendaTalksListByRows(rows);

        List<AgendaDay> items = new ArrayList<AgendaDay>();
        TreeMap<Date, List<Talk>> datesListMap = generateTalkMapByTalksList(talkList);

        for (Date key : datesListMap.keySet()) {
            items.add(new AgendaDay(ItemType.SEPARATOR, generateSectionTitle(key), key));
            items.add(new AgendaDay(ItemType.ITEM, key, datesListMap.get(key)));
        }

        return items;
    }

    private String generateSectionTitle(Date date) {
        // A null date yields an empty title instead of calling the formatter.
        String title = "";

        if (date != null) {
            title = FormatterUtil.formatEventDay(context, date);
        }

        return title;
    }

    /**
     * Only builds the query and attaches the listener. The caller must still call start().
     */
    private void initAgendaTalksLiveQuery(String eventId) {
        Query query = getAgendaTalksByEventQuery(eventId);

        agendaTalksByEventLiveQuery = query.toLiveQuery();
        agendaTalksByEventLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {
            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator rows = event.getRows();
                LogUtil.logInfo("couchbaseevents", "Agenda Talks by event id (" + eventId + ") changed size " + rows.getCount());
                // Every listener receives the same enumerator instance.
                for (LiveDataListener listener : agendaTalksLiveDataListeners) {
                    listener.onDataChanged(rows);
                }
            }
        });
    }

    @Nullable
    public QueryEnumerator getAgendaTalkRows() {
        return agendaTalksByEventLiveQuery != null ? agendaTalksByEventLiveQuery.getRows() : null;
    }

    /**
     * Sorts a copy so that agendaDay's own list order is left alone. Ascending end dates put the
     * latest-ending talk last. A day with no talks makes get(-1) throw.
     */
    public Talk getLastTalkFromAgendaDay(AgendaDay agendaDay) {
        List<Talk> agendaTalks = new ArrayList<>(agendaDay.getTalks());
        Collections.sort(agendaTalks, new Comparator<Talk>() {
            @Override
            public int compare(Talk t1, Talk t2) {
                return t1.getEndDate().compareTo(t2.getEndDate());
            }
        });
        return agendaTalks.get(agendaTalks.size() - 1);
    }

    private void startTalksByEventLiveQuery(String eventId) {
        if (agendaTalksByEventLiveQuery == null) {
            initAgendaTalksLiveQuery(eventId);
        }

        agendaTalksByEventLiveQuery.start();
    }

    /**
     * Uses the same key range as the live query, so only this event's entries whose fourth key
     * part is true are affected. purge erases each document and its history locally instead of
     * marking it deleted. Failures are only logged.
     */
    public void removeAgendaTalks(String eventId) {
        Query agendaTalksByEventsQuery = getAgendaTalksByEventQuery(eventId);
        agendaTalksByEventsQuery.setPrefetch(true);

        try {
            QueryEnumerator rows = agendaTalksByEventsQuery.run();

            while (rows.hasNext()) {
                QueryRow row = rows.next();
                Document doc = row.getDocument();
                doc.purge();
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "removeAgendaTalks failed", e);
        }
    }

    @Override
    public void registerLiveDataListener(LiveDataListener liveDataListener, String eventId) {
        agendaTalksLiveDataListeners.add(liveDataListener);

        if (agendaTalksByEventLiveQuery == null) {
            startTalksByEventLiveQuery(eventId);
        } else {
            QueryEnumerator rows = agendaTalksByEventLiveQuery.getRows();
            liveDataListener.onDataChanged(rows);
        }
    }
    @Override
    public void removeLiveDataListener(LiveDataListener listener) {
        agendaTalksLiveDataListeners.remove(listener);

        if (agendaTalksLiveDataListeners.isEmpty()) {
            if (agendaTalksByEventLiveQuery != null) {
                agendaTalksByEventLiveQuery.stop();
                agendaTalksByEventLiveQuery = null;
            }
        }
    }
}
