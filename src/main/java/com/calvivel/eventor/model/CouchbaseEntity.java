/*
 * Base for the model classes: it takes a snapshot of a Couchbase Lite document's id, current
 * revision id and properties, so subclasses read values from the properties map and not from the
 * live document. Identity rests only on the document id, so two snapshots of different revisions
 * of one document are equal and hash alike.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

public class CouchbaseEntity implements Serializable {
    /**
     * Simple name of the runtime subclass, so log lines name the concrete type.
     */
    protected final String TAG = getClass().getSimpleName();

    protected String documentId;
    protected String currentRevisionId;
    protected HashMap<String, Object> properties;

    public CouchbaseEntity(Document document) {
        this.documentId = document.getId();
        this.currentRevisionId = document.getCurrentRevisionId();
        // Shallow copy: top-level entries go into a new map, while nested values such as lists are
        // shared.
        this.properties = new HashMap<>();
        this.properties.putAll(document.getProperties());
    }

    public CouchbaseEntity(String id, String currentRevisionId, java.util.Map<String, Object> properties) {
        this.documentId = id;
        this.currentRevisionId = currentRevisionId;
        this.properties = new HashMap<>();
        this.properties.putAll(properties);
    }

    public String getId() {
        return this.documentId;
    }

    public Date getCreatedDate() {
        Date date = null;
        try {
            // Returns null after logging when the stored text cannot be parsed.
            date = FormatterUtil.getCouchBaseDateFormat().parse(properties.get("createdDate").toString());
        } catch (ParseException e) {
            LogUtil.logError(TAG, "Failed to parse created date", e);
        }
        return date;
    }

    public String getEventId() {
        // Gives an empty string, not null, when no eventId is stored.
        if (properties != null && properties.containsKey("eventId")) {
            return properties.get("eventId").toString();
        }
        return "";
    }

    public java.util.Map<String, Object> getProperties() {
        return properties;
    }

    public String getCurrentRevisionId() {
        return currentRevisionId;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only; the revision and properties are ignored.
        return (o instanceof CouchbaseEntity && this.getId().equals(((CouchbaseEntity) o).getId()));
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }
}
