/*
 * Reads event, day and map documents from the Couchbase Lite database and changes the current
 * profile's event subscriptions. Published past events, published upcoming events and all events
 * each have one LiveQuery built by getEventsByTypeQuery. That query is created when its first
 * listener registers, and it is stopped and cleared when the last listener is removed; every
 * change is passed on to each registered listener. getEventsByType reads the current rows of a
 * running live query and falls back to running the same query once. Subscription changes rewrite
 * the whole profile document from the profile's properties, then restart sync and notify profile
 * listeners.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;
import android.text.format.DateUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.comparators.EventsComparator;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.EventDay;
import com.calvivel.eventor.model.Map;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.TimeZone;

/**
 * Manage events data
 * Data can share between listeners using LiveQuery logic
 */
public class EventManager {

    private static final String TAG = "EventManager";

    /**
     * Single shared instance, created by the first getInstance call; the context passed at that
     * point is kept for all later use.
     */
    private static EventManager instance;
    private Context context;

    /**
     * Each listener set is paired with the live query of the same kind, and that query runs only
     * while its set has at least one member.
     */
    private Set<LiveDataListener> allEventsUpdatesListeners = new CopyOnWriteArraySet<>();
    private Set<LiveDataListener> pastPublishedEventsUpdatesListeners = new CopyOnWriteArraySet<>();
    private Set<LiveDataListener> upcomingPublishedEventsUpdatesListeners = new CopyOnWriteArraySet<>();
    /**
     * Null until its first listener registers, and set back to null when the last listener is
     * removed, so null means the query is not running.
     */
    private LiveQuery allEventsLiveQuery;
    private LiveQuery pastPublishedEventsLiveQuery;
    private LiveQuery upcomingPublishedEventsLiveQuery;


    private EventManager(Context context) {
        this.context = context;
    }

    /**
     * Lazy singleton with no synchronization; once the instance exists, later context arguments
     * are ignored.
     */
    public static EventManager getInstance(Context context) {
        if (instance == null) {
            instance = new EventManager(context);
        }

        return instance;
    }

    /**
     * Any type other than "past" is treated as upcoming. Rows come from the matching live query;
     * on a CouchbaseLiteException the error is logged and the empty list is returned.
     */
    public ArrayList<Event> getEventsByType(String eventType) {
        ArrayList<Event> events = new ArrayList<>();
        QueryEnumerator res = null;

        try {
            if (Worker.EVENTS_PAST.equals(eventType)) {
                res = pastPublishedEventsLiveQuery != null ? pastPublishedEventsLiveQuery.getRows() : null;
            } else {
                res = upcomingPublishedEventsLiveQuery != null ? upcomingPublishedEventsLiveQuery.getRows() : null;
            }

            // A null result means the live query is not running or has no rows available, so the
            // equivalent published query is run synchronously instead.
            if (res == null) {
                Query query = getEventsByTypeQuery(eventType, true);
                res = query.run();
            }

            events = getEventsByRow(res);

        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to get past events", e);
        }

        return events;
    }

    /**
     * Advances the enumerator until hasNext is false and wraps each row's document in an Event,
     * keeping query order; a null enumerator gives an empty list.
     */
    public ArrayList<Event> getEventsByRow(QueryEnumerator rows) {
        ArrayList<Event> events = new ArrayList<>();

        if (rows != null) {
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                Event event = new Event(row.getDocument());
                events.add(event);
            }
        }

        return events;
    }

    /**
     * Builds a range query over the shared Worker view using compound keys of "GET_EVENTS_QUERY",
     * "Event", the published flag and a date. For published upcoming events the range runs from
     * [.., true, today 00:00] to [.., true, Date(Long.MAX_VALUE), {}], so any event keyed on or
     * after today's midnight matches. For past events the range runs from Date(0) up to today's
     * midnight.
     */
    private Query getEventsByTypeQuery(String eventType, boolean isPublished) {
        Worker worker = Worker.getInstance(context);

        LogUtil.logTimeStart(TAG, "getEventsByTypeQuery " + eventType);

        Query query = worker.getView().createQuery();

        // Midnight of the current day in the device's default time zone; this is the boundary
        // between past and upcoming.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        if (isPublished) {
            if (Worker.EVENTS_UPCOMING.equals(eventType)) {
                // Use complexKey
                query.setStartKey(Arrays.asList(new Object[]{Worker.GET_EVENTS_QUERY, Worker.TYPE_EVENT, isPublished, today.getTime()}));
                // The trailing empty map sorts after other values in view collation, so the end
                // key also covers keys that carry extra elements after the date.
                query.setEndKey(Arrays.asList(new Object[]{Worker.GET_EVENTS_QUERY, Worker.TYPE_EVENT, isPublished, new Date(Long.MAX_VALUE), new HashMap<String, Object>()}));
            } else {
                // Use complexKey
                query.setStartKey(Arrays.asList(new Object[]{Worker.GET_EVENTS_QUERY, Worker.TYPE_EVENT, isPublished, new Date(0)}));
                query.setEndKey(Arrays.asList(new Object[]{Worker.GET_EVENTS_QUERY, Worker.TYPE_EVENT, isPublished, today.getTime(), new HashMap<String, Object>()}));
            }
        } else {
            // Use complexKey
            query.setStartKey(Arrays.asList(new String[]{Worker.GET_EVENTS_QUERY, Worker.TYPE_EVENT}));
            query.setEndKey(Arrays.asList(new Object[]{Worker.GET_EVENTS_QUERY, Worker.TYPE_EVENT, new HashMap<String, Object>()}));
        }
        // Prefetch loads document contents along with the rows, which getEventsByRow then reads
        // through row.getDocument().
        query.setPrefetch(true);

        LogUtil.logTimeStop(TAG, "getEventsByTypeQuery " + eventType);

        return query;
    }


    /**
     * Runs on a new background thread and returns at once. The order is: change the profile inside
     * the updater and save it, restart sync with the updated profile, notify profile listeners,
     * then load the event and map images. An exception from update skips the remaining steps and
     * is only logged.
     */
    public void subscribeEvent(final String eventId) {
        new Thread() {

            @Override
            public void run() {
                final Profile profile = ProfileManager.getInstance(context).getProfile(true);
                try {
                    com.couchbase.lite.Database db = ApplicationHelper.getDatabaseHelper().getDatabase();

                    Document profileDocument = db.getExistingDocument(profile.getId());

                    profileDocument.update(new Document.DocumentUpdater() {

                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            // The subscription is applied inside the updater, so it is applied
                            // again each time the update callback runs.
                            profile.subscribeEvent(eventId);

                            newRevision.setProperties(profile.getProperties());

                            return true;
                        }

                    });

                    ApplicationHelper.restartSync(profile);

                    ProfileManager.getInstance(context).notifyProfileChangesListeners(profile);

                    loadSubscribedEventImages(eventId);
                    
                } catch (CouchbaseLiteException e) {
                    LogUtil.logError(TAG, "Failed to subscribe event", e);
                }
            }
        }.start();

    }

    /**
     * Synchronous version that runs on the caller's thread. It adds the subscription to the
     * profile before update and does not restart sync, notify listeners or load images afterwards.
     */
    public void subscribeSingleEvent(String eventId, final Profile profile) {
        try {
            com.couchbase.lite.Database db = ApplicationHelper.getDatabaseHelper().getDatabase();

            Document profileDocument = db.getExistingDocument(profile.getId());
            profile.subscribeEvent(eventId);

            profileDocument.update(new Document.DocumentUpdater() {

                @Override
                public boolean update(UnsavedRevision newRevision) {
                    newRevision.setProperties(profile.getProperties());
                    return true;
                }

            });


        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to subscribe SINGLE event " + eventId, e);
        }
    }

    /**
     * Background-thread counterpart of subscribeEvent. Sync restart, listener notification and the
     * removal of the event's agenda talks run only after update returns without an exception.
     */
    public void unsubscribeEvent(final String eventId) {
        new Thread() {

            @Override
            public void run() {
                final Profile profile = ProfileManager.getInstance(context).getProfile(true);
                try {
                    com.couchbase.lite.Database db = ApplicationHelper.getDatabaseHelper().getDatabase();
                    Document profileDocument = db.getExistingDocument(profile.getId());

                    profileDocument.update(new Document.DocumentUpdater() {

                        @Override
                        public boolean update(UnsavedRevision newRevision) {
                            profile.unsubscribeEvent(eventId);

                            newRevision.setProperties(profile.getProperties());

                            return true;
                        }

                    });

                    ApplicationHelper.restartSync(profile);
                    ProfileManager.getInstance(context).notifyProfileChangesListeners(profile);

                    AgendaManager.getInstance(context).removeAgendaTalks(eventId);

                } catch (CouchbaseLiteException e) {
                    LogUtil.logError(TAG, "Failed to unsubscribe event", e);
                }
            }
        }.start();
    }

    /**
     * Requests background loading of the event's image and of the plan image of its map. Nothing
     * happens for a missing or deleted event, and each image is skipped when its id is null.
     */
    private void loadSubscribedEventImages(String eventId) {
        ImageUtil imageUtil = ImageUtil.getInstance(context);

        Event event = getEventById(eventId);
        if (event != null) {
            String eventImageId = event.getImageId();
            if (eventImageId != null) {
                imageUtil.loadImageInBackground(eventImageId, Worker.TYPE_EVENT);
            }

            Map eventMap = EventManager.getInstance(context).getMapByEventId(event.getId());

            if (eventMap != null && eventMap.getPlanImageId() != null) {
                imageUtil.loadImageInBackground(eventMap.getPlanImageId(), Worker.TYPE_MAP);
            }
        }
    }


    /**
     * Splits the profile's subscribed events into "upcoming" and "past" lists; both keys are
     * always present in the result. Missing, deleted or property-less documents are skipped. An
     * event counts as past only when its end time is before today's midnight, so an event that
     * ended today at 09:00 stays upcoming until the day changes.
     */
    public HashMap<String, ArrayList<Event>> getEventsMap(Profile profile) {
        com.couchbase.lite.Database db = ApplicationHelper.getDatabaseHelper().getDatabase();
        HashMap<String, ArrayList<Event>> groups = new HashMap<>();
        ArrayList<Event> upcomingEvents = new ArrayList<>();
        ArrayList<Event> pastEvents = new ArrayList<>();

        List<String> subscribedEvents = profile.getSubscribedEvents();
        // Compare dates ignoring time
        Calendar nowCal = Calendar.getInstance();
        nowCal.set(Calendar.HOUR_OF_DAY, 0);
        nowCal.set(Calendar.MINUTE, 0);
        nowCal.set(Calendar.SECOND, 0);
        nowCal.set(Calendar.MILLISECOND, 0);

        for (String subscribedEventId : subscribedEvents) {

            Document eventDocument = db.getExistingDocument(subscribedEventId);
            if (eventDocument != null && !eventDocument.isDeleted() && eventDocument.getProperties() != null) {
                Event event = new Event(eventDocument);

                // Compares the exact end time against midnight, so any end time today or later
                // places the event in upcoming.
                if (event.getEndDate().getTime() < nowCal.getTime().getTime()) {
                    pastEvents.add(event);
                } else {
                    upcomingEvents.add(event);
                }
            }

        }

        // Sort events, comparing by date
        sortEvents(upcomingEvents, Worker.EVENTS_UPCOMING);
        sortEvents(pastEvents, Worker.EVENTS_PAST);

        groups.put(Worker.EVENTS_UPCOMING, upcomingEvents);
        groups.put(Worker.EVENTS_PAST, pastEvents);

        return groups;
    }

    /**
     * Sorts in place. Only "past" selects EventsComparator(true); any other string selects
     * EventsComparator(false).
     */
    public void sortEvents(List<Event> events, String eventType) {
        if(eventType.equals(Worker.EVENTS_PAST)) {
            Collections.sort(events, new EventsComparator(true));
        } else {
            Collections.sort(events, new EventsComparator(false));
        }
    }

    /**
     * Returns the Map document referenced by the event's map id, or null when the event has no map
     * id.
     */
    public Map getMapByEventId(String eventId) {
        com.couchbase.lite.Database db = ApplicationHelper.getDatabaseHelper().getDatabase();

        Document eventDocument = db.getDocument(eventId);
        if (eventDocument != null) {
            Event event = new Event(eventDocument);
            String mapId = event.getMapId();

            if (mapId != null) {
                Document mapDocument = db.getDocument(mapId);

                if (mapDocument != null) {
                    return new Map(mapDocument);
                }
            }
        }

        return null;
    }

    /**
     * Returns null when the document is absent or deleted.
     */
    public Event getEventById(String eventId) {
        com.couchbase.lite.Database db = ApplicationHelper.getDatabaseHelper().getDatabase();

        Document eventDocument = db.getExistingDocument(eventId);
        if (eventDocument != null && !eventDocument.isDeleted()) {
            return new Event(eventDocument);
        }

        return null;
    }

    /**
     * A missing document is treated the same as a deleted one.
     */
    public boolean isEventDeleted(String eventId) {
        com.couchbase.lite.Database db = ApplicationHelper.getDatabaseHelper().getDatabase();

        Document eventDocument = db.getExistingDocument(eventId);
        if (eventDocument == null || eventDocument.isDeleted()) {
            return true;
        }

        return false;
    }

    /**
     * The unpublished branch of getEventsByTypeQuery ignores the "past" argument, so this live
     * query tracks every event. Each change pushes the new result set to every listener in
     * allEventsUpdatesListeners.
     */
    private void initAllEventsLiveQuery() {
        allEventsLiveQuery = getEventsByTypeQuery(Worker.EVENTS_PAST, false).toLiveQuery();
        allEventsLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator res = event.getRows();
                LogUtil.logInfo("couchbaseevents", "all events changed size " + res.getCount());
                for (LiveDataListener onLiveDataListener : allEventsUpdatesListeners) {
                    onLiveDataListener.onDataChanged(res);
                }
            }
        });
    }

    /**
     * Every change event hands the same enumerator to each past-published listener in turn.
     */
    private void initPublishedPastEventsLiveQuery() {
        pastPublishedEventsLiveQuery = getEventsByTypeQuery(Worker.EVENTS_PAST, true).toLiveQuery();
        pastPublishedEventsLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator res = event.getRows();
                LogUtil.logInfo("couchbaseevents", "Past Published events changed size " + res.getCount());
                for (LiveDataListener onLiveDataListener : pastPublishedEventsUpdatesListeners) {
                    onLiveDataListener.onDataChanged(res);
                }
            }
        });
    }

    private void initPublishedUpcomingEventsLiveQuery() {
        upcomingPublishedEventsLiveQuery = getEventsByTypeQuery(Worker.EVENTS_UPCOMING, true).toLiveQuery();
        upcomingPublishedEventsLiveQuery.addChangeListener(new LiveQuery.ChangeListener() {

            @Override
            public void changed(LiveQuery.ChangeEvent event) {
                QueryEnumerator res = event.getRows();
                LogUtil.logInfo("couchbaseevents", "Upcoming Published events changed size " + res.getCount());
                for (LiveDataListener onLiveDataListener : upcomingPublishedEventsUpdatesListeners) {
                    onLiveDataListener.onDataChanged(res);
                }
            }
        });
    }

    /**
     * Builds the live query only if it is absent, then starts it; its first rows reach listeners
     * through the change listener, not directly.
     */
    private void startPublishedPastEventsLiveQuery() {
        if (pastPublishedEventsLiveQuery == null) {
            initPublishedPastEventsLiveQuery();
        }
        pastPublishedEventsLiveQuery.start();
    }

    private void startAllEventsLiveQuery() {
        if (allEventsLiveQuery == null) {
            initAllEventsLiveQuery();
        }
        allEventsLiveQuery.start();
    }

    private void startPublishedUpcomingEventsLiveQuery() {
        if (upcomingPublishedEventsLiveQuery == null) {
            initPublishedUpcomingEventsLiveQuery();
        }
        upcomingPublishedEventsLiveQuery.start();
    }

    /**
     * Adds the listener; because this is a set, registering the same listener twice keeps one
     * entry. If no query exists, one is started and its first results arrive later through the
     * change listener. Otherwise the listener receives the current rows at once, without waiting
     * for the next change.
     */
    public void registerPublishedUpcomingEventsListener(LiveDataListener onLiveDataListener) {
        LogUtil.logTimeStart(TAG, "registerPublishedUpcomingEventsListener");

        upcomingPublishedEventsUpdatesListeners.add(onLiveDataListener);
        if (upcomingPublishedEventsLiveQuery == null) {
            startPublishedUpcomingEventsLiveQuery();
        } else {
            onLiveDataListener.onDataChanged(upcomingPublishedEventsLiveQuery.getRows());
        }

        LogUtil.logTimeStop(TAG, "registerPublishedUpcomingEventsListener");
    }

    /**
     * Same flow as the upcoming registration, using the past-published query and listener set.
     */
    public void registerPublishedPastEventsListener(LiveDataListener onLiveDataListener) {
        LogUtil.logTimeStart(TAG, "registerPublishedPastEventsListener");

        pastPublishedEventsUpdatesListeners.add(onLiveDataListener);
        if (pastPublishedEventsLiveQuery == null) {
            startPublishedPastEventsLiveQuery();
        } else {
            onLiveDataListener.onDataChanged(pastPublishedEventsLiveQuery.getRows());
        }

        LogUtil.logTimeStop(TAG, "registerPublishedPastEventsListener");
    }

    /**
     * Same flow as the other registrations, using the all-events query.
     */
    public void registerAllEventsListener(LiveDataListener onLiveDataListener) {
        LogUtil.logTimeStart(TAG, "registerAllEventsListener");

        allEventsUpdatesListeners.add(onLiveDataListener);
        if (allEventsLiveQuery == null) {
            startAllEventsLiveQuery();
        } else {
            onLiveDataListener.onDataChanged(allEventsLiveQuery.getRows());
        }

        LogUtil.logTimeStop(TAG, "registerAllEventsListener");
    }

    /**
     * Removing the last listener stops the live query and clears it. The next registration then
     * builds a fresh query, with the midnight boundary computed anew.
     */
    public void removePublishedUpcomingEventsListener(LiveDataListener onLiveDataListener) {
        upcomingPublishedEventsUpdatesListeners.remove(onLiveDataListener);

        if (upcomingPublishedEventsUpdatesListeners.isEmpty()) {
            if(upcomingPublishedEventsLiveQuery != null) {
                upcomingPublishedEventsLiveQuery.stop();
                upcomingPublishedEventsLiveQuery = null;
            }
        }
    }

    public void removePublishedPastEventsListener(LiveDataListener onLiveDataListener) {
        pastPublishedEventsUpdatesListeners.remove(onLiveDataListener);

        if (pastPublishedEventsUpdatesListeners.isEmpty()) {
            if(pastPublishedEventsLiveQuery != null) {
                pastPublishedEventsLiveQuery.stop();
                pastPublishedEventsLiveQuery = null;
            }
        }
    }

    /**
     * Same teardown rule as the other remove methods: the all-events query is stopped only when no
     * listeners remain.
     */
    public void removeAllEventsListener(LiveDataListener onLiveDataListener) {
        allEventsUpdatesListeners.remove(onLiveDataListener);

        if (allEventsUpdatesListeners.isEmpty()) {
            if(allEventsLiveQuery != null) {
                allEventsLiveQuery.stop();
                allEventsLiveQuery = null;
            }
        }
    }

    /**
     * Queries day documents keyed by "GET_DAYS_QUERY", "Day" and the event id. It keeps, in view
     * order, only days that TalkManager reports as non-empty and that list at least one stage id.
     * A query failure is logged and the days collected so far are returned.
     */
    public List<EventDay> getEventDays(String eventId) {
        LogUtil.logTimeStart(TAG, "getEventDays");

        TalkManager talkManager = TalkManager.getInstance(context);
        List<EventDay> days = new ArrayList<>();
        Worker worker = Worker.getInstance(context);

        Query query = worker.getView().createQuery();

        // Use complexKey
        query.setStartKey(Arrays.asList(new String[]{Worker.GET_DAYS_QUERY, Worker.TYPE_DAY, eventId}));
        query.setEndKey(Arrays.asList(new Object[]{Worker.GET_DAYS_QUERY, Worker.TYPE_DAY, eventId, new HashMap<String, Object>()}));
        query.setPrefetch(true);

        QueryEnumerator result = null;
        try {
            result = query.run();

            while (result.hasNext()) {
                QueryRow row = result.next();
                EventDay eventDay = new EventDay(row.getDocument());

                if (!talkManager.dayIsEmpty(eventDay) && eventDay.getStageIds() != null && !eventDay.getStageIds().isEmpty()) {
                    days.add(eventDay);
                }
            }
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "getEventDays failed", e);
        }

        LogUtil.logTimeStop(TAG, "getEventDays");

        return days;
    }

    /**
     * Checks the profile returned by getProfile(true) for this event id.
     */
    public boolean isEventSubscribed(String eventId) {
        Profile profile = ProfileManager.getInstance(context).getProfile(true);
        return profile.getSubscribedEvents().contains(eventId);
    }

    /**
     * Returns true only when the last day in getEventDays order is today according to
     * DateUtils.isToday; an event with no qualifying days returns false.
     */
    public boolean isCurrentDayTheLast(String eventId) {
        List<EventDay> listDays = getEventDays(eventId);

        if (listDays.isEmpty()) {
            return false;
        } else {
            EventDay eventDay = listDays.get(listDays.size() - 1);
            return DateUtils.isToday(eventDay.getDay().getTime());
        }
    }

    /**
     * Average UTC start hour of the first and last talks on the given date,
     * or 12 when the date has no talks.
     * @param date
     * @param eventId
     * @return
     */
    public int getAverageTalksHour(Date date, String eventId) {
        TalkManager talkManager = TalkManager.getInstance(context.getApplicationContext());

        Talk firstTalkOnDate = talkManager.getFirstTalkOnDate(date, eventId);
        Talk lastTalkOnDate = talkManager.getLastTalkOnDate(date, eventId);

        int dayAverageHour = 12;

        if (firstTalkOnDate != null && lastTalkOnDate != null) {
            // Retrieve date and average their start times
            Calendar calendarStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendarStart.setTime(firstTalkOnDate.getStartDate());
            Calendar calendarEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendarEnd.setTime(lastTalkOnDate.getStartDate());

            // Integer division truncates and minutes are ignored: a first talk at 09:45 UTC and a
            // last talk at 16:10 UTC give (9+16)/2 = 12.
            dayAverageHour = (calendarStart.get(Calendar.HOUR_OF_DAY) + calendarEnd.get(Calendar.HOUR_OF_DAY)) / 2;
        }

        return dayAverageHour;
    }

}
