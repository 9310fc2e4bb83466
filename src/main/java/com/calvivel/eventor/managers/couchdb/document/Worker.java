/*
 * Registers and looks up the single Couchbase Lite map view that indexes app documents. The mapper
 * in initView emits array keys for each document. The first element is a query tag and the second
 * the document type, followed by the fields that query filters and sorts by. Array keys sort
 * element by element, so each tag's rows sit together in one range of the same view. getView looks
 * up the same named view without setting its map.
 */
package com.calvivel.eventor.managers.couchdb.document;

import android.content.Context;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.View;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This class help work initialise and work with VIEW
 */
public class Worker extends BaseWorker {
    public static final String TAG = "Worker";

    //Couchbase view name
    public static final String VIEW_GET_ITEMS_BY_TYPE = "getItemsByType";

    //Couchbase QUERIES
    public static final String GET_EVENTS_QUERY = "GET_EVENTS_QUERY";
    public static final String GET_BY_EVENT_QUERY = "GET_BY_EVENT_QUERY";
    public static final String GET_TALKS_BY_DAY_QUERY = "GET_TALKS_BY_DAY_QUERY";
    public static final String GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY = "GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY";
    public static final String GET_DAYS_QUERY = "GET_DAYS_QUERY";
    public static final String GET_SPEAKERS_BY_TALK_QUERY = "GET_SPEAKERS_BY_TALK_QUERY";
    public static final String GET_TALKS_BY_SPEAKER_QUERY = "GET_TALKS_BY_SPEAKER_QUERY";
    public static final String GET_TALKS_BY_STAGE_QUERY = "GET_TALKS_BY_STAGE_QUERY";
    public static final String GET_FEEDBACK_BY_TALK_QUERY = "GET_FEEDBACK_BY_TALK_QUERY";
    public static final String GET_AGENDA_TALKS_QUERY = "GET_AGENDA_TALKS_QUERY";

    /**
     * Lazily created by getInstance. The Context of the first caller is the one kept.
     */
    private static Worker instance;

    public static Worker getInstance(Context context) {
        if (instance == null) {
            instance = new Worker(context);
        }

        return instance;
    }

    private Worker(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        initView();
    }

    public void initView() {
        // Initialize the map operation for CouchbaseLite by obtaining a View instance
        // and supplying it the mapping operation that emits documents indexed by type
        View view = getDatabase().getView(String.format("%s/%s",
                DOC_NAME_LOCAL_PREFIX,
                VIEW_GET_ITEMS_BY_TYPE));

        // Couchbase Lite rebuilds the index only when this version string changes, so any change
        // to the mapper logic also needs a new version string.
        view.setMap(new Mapper() {

            @Override
            public void map(Map<String, Object> document, Emitter emitter) {

                Object type = document.get("type");
                Object published = document.get("published");

                //Event
                if (TYPE_EVENT.equals(type)) {
                    try {
                        // Key layout: tag, type, published, parsed endDay, createdDate. Any
                        // exception, such as a missing endDay, is logged and no row is emitted for
                        // that event.
                        List<Object> keys = Arrays.asList(GET_EVENTS_QUERY, type, published, FormatterUtil.parseCouchBaseEventDay(document.get("endDay").toString()), document.get("createdDate"));
                        emitter.emit(keys, null);
                    } catch (Exception e) {
                        LogUtil.logError(TAG, "Failed to emit event: " + document.get("_id").toString(), e);
                    }
                }

                //Objects
                if (TYPE_TALK.equals(type) || TYPE_SPEAKER.equals(type) || TYPE_SPONSOR.equals(type) || TYPE_STAGE.equals(type) ||
                        TYPE_MAP.equals(type) || TYPE_EXHIBITOR.equals(type) || TYPE_NEWS.equals(type) || TYPE_APP_FEEDBACK.equals(type)
                        || TYPE_AGENDA_TALK.equals(type)) {
                    // Key documents by event id and creation date
                    List<Object> objectKeys = Arrays.asList(GET_BY_EVENT_QUERY, type, document.get("eventId"), document.get("createdDate"));
                    // These types, Talk and AgendaTalk included, get this key as well as any
                    // type-specific keys emitted below.
                    emitter.emit(objectKeys, null);
                }

                ////Talk by Speaker
                if (TYPE_TALK.equals(type) && document.containsKey("speakerIds")) {
                    // Emits one row per speaker id, so a talk with three speakers yields three
                    // rows. Each row has the same eventId and createdDate.
                    ArrayList<String> speakerIds = (ArrayList<String>) document.get("speakerIds");
                    Object eventId = document.get("eventId");
                    if (speakerIds != null) {
                        for (String speakerId : speakerIds) {
                            List<Object> speakerTalkKeys = Arrays.asList(GET_TALKS_BY_SPEAKER_QUERY, type, eventId, speakerId, document.get("createdDate"));
                            emitter.emit(speakerTalkKeys, null);
                        }
                    }
                }

                //Talk by DAY
                if (TYPE_TALK.equals(type) && document.containsKey("start")) {
                    try {

                        // The day string narrows a query to one day. The exact start Date that
                        // follows it orders talks within that day.
                        Date startDate = FormatterUtil.getCouchBaseDateFormat().parse((String) document.get("start"));
                        String dayFilter = FormatterUtil.formatCouchBaseDay(startDate);

                        List<Object> talkEventKeys = Arrays.asList(GET_TALKS_BY_DAY_QUERY, type, (String) document.get("eventId"), dayFilter, startDate, document.get("createdDate"));
                        emitter.emit(talkEventKeys, null);
                    } catch (ParseException e) {
                        LogUtil.logError(TAG, "Failed to parse talk day " + document.containsKey("start"), e);
                    }
                }

                //Talk by DAY and Sorting by End Date
                if (TYPE_TALK.equals(type) && document.containsKey("start") && document.containsKey("duration")) {
                    try {

                        Date startDate = FormatterUtil.getCouchBaseDateFormat().parse((String) document.get("start"));
                        // Duration is parsed from its string form, so both a number and a numeric
                        // string are accepted.
                        int duration = Integer.parseInt(document.get("duration").toString()); // in minutes

                        // Duration is in minutes and converted to milliseconds. Example: a 10:00
                        // start with duration 45 adds 2,700,000 ms, giving 10:45.
                        Date endDate = new Date(startDate.getTime() + duration * 60 * 1000);

                        String dayFilter = FormatterUtil.formatCouchBaseDay(startDate);

                        List<Object> talkEventKeys = Arrays.asList(GET_TALKS_BY_DAY_SORTING_BY_END_DATE_QUERY, type, (String) document.get("eventId"), dayFilter, endDate, document.get("createdDate"));
                        emitter.emit(talkEventKeys, null);
                    } catch (ParseException e) {
                        LogUtil.logError(TAG, "Failed to parse talk day " + document.containsKey("start"), e);
                    }
                }

                //Talk By Stage
                if (TYPE_TALK.equals(type)) {
                    try {
                        // The day comes before the stage in the key, so one day's talks are
                        // grouped by stage and then by createdDate.
                        if (document.containsKey("start")) {
                            Object eventId = document.get("eventId");
                            Object stageId = document.get("stageId");
                            Date startDate = FormatterUtil.getCouchBaseDateFormat().parse((String) document.get("start"));
                            String dayFilter = FormatterUtil.formatCouchBaseDay(startDate);

                            List<Object> talkStageKeys = Arrays.asList(GET_TALKS_BY_STAGE_QUERY, type, eventId, dayFilter, stageId, document.get("createdDate"));
                            emitter.emit(talkStageKeys, null);
                        }
                    } catch (ParseException e) {
                        LogUtil.logError(TAG, "Failed to parse start talk day", e);
                    }
                }

                //Speaker by Talks
                if (TYPE_SPEAKER.equals(type) && document.get("talkIds") != null) {
                    // The loop needs no null check because the condition above already requires
                    // talkIds to be non-null.
                    ArrayList<String> talkIds = (ArrayList<String>) document.get("talkIds");
                    Object eventId = document.get("eventId");
                    for (String talkId : talkIds) {
                        List<Object> talkSpeakersKeys = Arrays.asList(GET_SPEAKERS_BY_TALK_QUERY, type, eventId, talkId, document.get("createdDate"));
                        emitter.emit(talkSpeakersKeys, null);
                    }
                }

                //Day
                if (TYPE_DAY.equals(type)) {

                    Object eventId = document.get("eventId");
                    Object day = document.get("date");

                    try {
                        Date date = FormatterUtil.parseCouchBaseEventDay(day.toString());

                        List<Object> talkDaysKeys = Arrays.asList(GET_DAYS_QUERY, type, eventId, date, document.get("createdDate"));
                        // Unlike every other row, this one uses the parsed date as its value as
                        // well as inside the key.
                        emitter.emit(talkDaysKeys, date);
                    } catch (ParseException e) {
                        LogUtil.logError(TAG, "Failed to parse day " + day, e);
                    }
                }

                //FeedBack
                if (TYPE_TALK_FEEDBACK.equals(type)) {
                    List<Object> keys = Arrays.asList(GET_FEEDBACK_BY_TALK_QUERY, type, document.get("eventId"), document.get("talkId"), document.get("createdDate"));
                    emitter.emit(keys, null);
                }

                //Agenda Talks
                if (TYPE_AGENDA_TALK.equals(type)) {
                    // Keys agenda talks by event and then by the scheduled field.
                    List<Object> agendaKeys = Arrays.asList(GET_AGENDA_TALKS_QUERY, type, document.get("eventId"), document.get("scheduled"), document.get("createdDate"));
                    emitter.emit(agendaKeys, null);
                }
            }
        }, "1.15");

        LogUtil.logDebug(TAG, "Initialised Couchbase VIEW " + VIEW_GET_ITEMS_BY_TYPE);
    }

    /**
     * Returns null when the helper holds no database. Otherwise it returns the view named as in
     * initView, without setting its map.
     */
    public View getView() {
        View view = null;
        if (getDatabase() != null) {
            view = getDatabase().getView(String.format("%s/%s", DOC_NAME_LOCAL_PREFIX, VIEW_GET_ITEMS_BY_TYPE));
        }
        return view;
    }
}
