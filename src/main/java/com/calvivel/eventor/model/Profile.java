/*
 * Keeps a profile's subscribed event ids in the subscribed property. Each change copies the stored
 * list, edits the copy and puts it back, so only the in-memory properties change. Subscribing
 * twice stores the id twice, and unsubscribing removes one occurrence.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

import java.util.ArrayList;

public class Profile extends CouchbaseEntity {

    public Profile(Document document) {
        super(document);
    }

    public void subscribeEvent(String eventId) {
        ArrayList<String> events = getSubscribedEvents();
        events.add(eventId);
        properties.put("subscribed", events);
    }

    public void unsubscribeEvent(String eventId) {
        ArrayList<String> events = getSubscribedEvents();
        events.remove(eventId);
        properties.put("subscribed", events);
    }

    public ArrayList<String> getSubscribedEvents(){
        ArrayList<String> events = new ArrayList<>();

        if (properties.containsKey("subscribed")) {
            events.addAll((ArrayList<String>)properties.get("subscribed"));
        }

        return events;
    }
}
