/*
 * Wraps a stored document and reads its talkId property as a string.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

public class AgendaTalk extends CouchbaseEntity {
    public AgendaTalk(Document document) {
        super(document);
    }

    public String getTalkId() {
        return properties.get("talkId").toString();
    }
}
