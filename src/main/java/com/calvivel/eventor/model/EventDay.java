/*
 * Reads an event-day document's date, the id of its event and its stage ids, and loads the parent
 * Event from the database on demand. Unlike the base class, getEventId here has no empty-string
 * fallback and expects eventId to be present.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventDay extends CouchbaseEntity {

    public EventDay(Document document) {
        super(document);
    }

    public Date getDay() {
        if (properties.containsKey("date")) {
            String dayStr = properties.get("date").toString();
            try {
                // Any exception while parsing is logged and turns into null, as does a missing
                // date key.
                return FormatterUtil.parseCouchBaseEventDay(dayStr);
            } catch (Exception e) {
                LogUtil.logError(TAG, "Failed to parse day " + dayStr, e);
            }
        }
        return null;
    }

    @Override
    public String getEventId() {
        return properties.get("eventId").toString();
    }

    public Event getEvent() {
        Document eventDocument = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(getEventId());
        return (eventDocument != null) ? new Event(eventDocument) : null;
    }

    public List<String> getStageIds() {
        List<String> stageIds = new ArrayList<>();
        if (properties.containsKey("stageIds")) {
            // Returns the stored list itself, so changes to the result alter this entity's
            // properties; the fresh empty list covers only a missing key.
            stageIds = (ArrayList<String>) properties.get("stageIds");
        }

        return stageIds;
    }
}
