/*
 * Reads a map document's coordinates, address and plan image id as strings, each null when absent.
 */
package com.calvivel.eventor.model;

import com.couchbase.lite.Document;

public class Map extends CouchbaseEntity {

    public Map(Document document) {
        super(document);
    }

    public String getLatitude() {
        return (properties.get("latitude") != null) ? properties.get("latitude").toString() : null;
    }

    public String getLongitude() {
        return (properties.get("longitude") != null) ? properties.get("longitude").toString() : null;
    }

    public String getAddress() {
        return (properties.get("address") != null) ? properties.get("address").toString() : null;
    }

    public String getPlanImageId() {
        return (properties.get("imageId") != null) ? properties.get("imageId").toString() : null;
    }

    public boolean isCoordinatesAvailable() {
        return this.getLatitude() != null && this.getLongitude() != null;
    }

    /**
     * The map screen needs a plan image or both coordinates; for example, a latitude alone with no
     * image gives false.
     */
    public boolean isMapScreenAvailable() {
        return this.getPlanImageId() != null || this.isCoordinatesAvailable();
    }
}
