/*
 * Reads a group's title and numeric priority and orders groups by priority.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

public class Group extends CouchbaseEntity implements Comparable {

    public Group(Document document) {
        super(document);
    }


    public String getTitle() {
        return properties.get("title").toString();
    }

    public Integer getPriority() {
        // Parses the stored value's text as an integer.
        return Integer.valueOf(properties.get("priority").toString());
    }

    @Override
    public int compareTo(Object another) {
        // Lower priority values sort first; a non-group argument makes this one sort first.
        if (another instanceof Group){
            return getPriority().compareTo( ((Group)another).getPriority());
        } else {
            return -1;
        }
    }
}
