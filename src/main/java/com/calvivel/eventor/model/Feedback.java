/*
 * Reads a feedback document's rate, parsing its text as a float and giving 0 when absent.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

public class Feedback extends CouchbaseEntity {

    public Feedback(Document document) {
        super(document);
    }

    public float getRate(){
        return (properties.get("rate") != null) ? Float.valueOf(properties.get("rate").toString()) : 0;
    }
}
