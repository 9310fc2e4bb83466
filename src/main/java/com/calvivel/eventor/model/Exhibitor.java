/*
 * Exposes an exhibitor document's name, image id, URL and description, with the optional fields
 * returning null when absent. It also carries an item type and section title set by callers, so it
 * can sit in a pinned-section list beside header rows, and it sorts by name.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.Document;
import com.calvivel.eventor.enums.ItemType;

public class Exhibitor extends CouchbaseEntity implements Comparable, PinnedSectionHeader {
    /**
     * Held only in memory and not stored in the document properties.
     */
    private ItemType itemType;
    private String sectionTitle;

    public Exhibitor(Document document) {
        super(document);
    }

    /**
     * Builds from a raw id, revision and properties map without a live document.
     */
    public Exhibitor(String id, String currentRevisionId, java.util.Map<String, Object> properties) {
        super(id, currentRevisionId, properties);
    }

    public String getName() {
        return properties.get("name").toString();
    }


    @Nullable
    public String getImageId() {
        return (properties.get("imageId") != null) ? properties.get("imageId").toString() : null;
    }

    @Nullable
    public String getUrl() {
        return (properties.get("url") != null) ? properties.get("url").toString() : null;
    }

    @Nullable
    public String getDescription() {
        return (properties.get("description") != null) ? properties.get("description").toString() : null;
    }

    @Override
    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    @Override
    public String getSectionTitle() {
        return sectionTitle;
    }

    @Override
    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    /**
     * Orders exhibitors by name with case-sensitive String.compareTo, so "Zeta" sorts before
     * "alpha"; any non-exhibitor argument makes this one sort first.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        if (another instanceof Exhibitor){
            return getName().compareTo(((Exhibitor)another).getName());
        } else {
            return -1;
        }
    }
}
