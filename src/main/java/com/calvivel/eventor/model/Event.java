/*
 * Reads an event document's fields and follows its mapId to load the linked map document through
 * the shared database helper. Optional fields come back as null or an empty string when absent.
 * Dates are parsed from startDay and endDay and fall back to null on a parse failure. getAddress
 * chains getMapId, getMap and the map's own address, so a missing id, map document or address each
 * yields null.
 */
package com.calvivel.eventor.model;

import android.support.annotation.Nullable;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class Event extends CouchbaseEntity {

    public Event(Document document) {
        super(document);
    }

    public String getName() {
        return properties.get("title").toString();
    }

    public String getAddress() {
        // Map here is this package's Map model, not java.util.Map.
        Map eventMap = getMap();
        return eventMap != null ? eventMap.getAddress() : null;
    }

    public Map getMap() {
        String mapId = getMapId();
        if (mapId != null) {
            // getExistingDocument returns null for an unknown id instead of creating a document.
            Document mapDocument = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(mapId);
            if (mapDocument != null) {
                return new Map(mapDocument);
            }
        }
        return null;
    }

    public List getTalkIds() {
        // Unchecked cast; null when talkIds is absent.
        return (List) properties.get("talkIds");
    }

    public String getImageId() {
        Object object = properties.get("imageId");
        return object != null ? object.toString() : null;
    }

    public Date getStartDate() {
        Date date = null;
        try {
            date = FormatterUtil.parseCouchBaseEventDay(properties.get("startDay").toString());
        } catch (ParseException e) {
            LogUtil.logError(TAG, "Failed to parse startDate for event id = " + getId(), e);
        }
        return date;
    }

    public Date getEndDate() {
        Date date = null;
        try {
            date = FormatterUtil.parseCouchBaseEventDay(properties.get("endDay").toString());
        } catch (ParseException e) {
            LogUtil.logError(TAG, "Failed to parse endDate for event id = " + getId(), e);
        }
        return date;
    }

    public String getDescription() {
        Object object = properties.get("description");
        // A missing description yields an empty string, unlike the nullable getters.
        return object != null ? object.toString() : "";
    }

    @Nullable
    public String getMapId() {
        return (properties.get("mapId") != null) ? properties.get("mapId").toString() : null;
    }

    public String getTwitterTag() {
        // Cast to String, so a stored value of another type fails here.
        if (properties.containsKey("twitterTag") && properties.get("twitterTag") != null) {
            return (String) properties.get("twitterTag");
        }
        return null;
    }

    public RelatedObjects getRelatedObjects() {
        if (properties.containsKey("relatedObjects")) {
            // Wraps the stored map without copying it; null when the key is absent.
            return new RelatedObjects((LinkedHashMap) properties.get("relatedObjects"));
        }
        return null;
    }
}
