/*
 * Reads a speaker document's name, title, country, description, image id, event id and talk ids;
 * the optional text fields return null when absent. Like the other list models it keeps an
 * in-memory item type and section title for pinned-section lists. Sorting uses the trimmed name
 * after lowercasing, so ordering ignores case and surrounding spaces.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.Document;
import com.calvivel.eventor.enums.ItemType;

import java.util.List;

public class Speaker extends CouchbaseEntity implements Comparable, PinnedSectionHeader {
    private ItemType itemType;
    private String sectionTitle;

    public Speaker(Document document) {
        super(document);
    }

    public Speaker(String id, String currentRevisionId, java.util.Map<String, Object> properties) {
        super(id, currentRevisionId, properties);
    }

    @Nullable
    public String getImageId() {
        return (properties.get("imageId") != null) ? properties.get("imageId").toString() : null;
    }

    @Override
    public String getEventId() {
        // Overrides the base lookup with no empty-string fallback, so eventId must be present.
        return properties.get("eventId").toString();
    }

    public String getName() {
        // Trimmed so stray spaces do not affect display or sorting.
        return properties.get("name").toString().trim();
    }

    @Nullable
    public String getTitle() {
        return (properties.get("title") != null) ? properties.get("title").toString() : null;
    }

    @Nullable
    public String getCountry() {
        return (properties.get("country") != null) ? properties.get("country").toString() : null;
    }

    public List getTalkIds() {
        // Null when talkIds is absent.
        return (List) properties.get("talkIds");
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

    @Override
    public int compareTo(@NonNull Object another) {
        if (another instanceof Speaker) {
            // Lowercasing first puts "alice" before "Bob", where a plain compareTo would put "Bob"
            // first; a non-speaker argument makes this one sort first.
            return getName().toLowerCase().compareTo(((Speaker) another).getName().toLowerCase());
        } else {
            return -1;
        }
    }
}
