/*
 * Reads a sponsor document's name, links and group id, and resolves the group through the shared
 * database to give its priority and title. getGroupPriority and getGroupTitle each run their own
 * lookup, so reading both loads the group document twice. It also holds an in-memory item type and
 * section title for pinned-section lists, and it sorts by name.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.enums.ItemType;

public class Sponsor extends CouchbaseEntity implements Comparable, PinnedSectionHeader {
    private ItemType itemType;
    private String sectionTitle;

    public Sponsor(Document document) {
        super(document);
    }

    public Sponsor(String id, String currentRevisionId, java.util.Map<String, Object> properties) {
        super(id, currentRevisionId, properties);
    }

    public String getName() {
        return properties.get("name").toString();
    }

    @Nullable
    public String getGroupId() {
        return properties.get("groupId").toString();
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

    public Group getGroup(){
        // getExistingDocument yields null for an unknown id, which comes out as a null group.
        Document groupDocument = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(this.getGroupId());
        if(groupDocument != null){
            return new Group(groupDocument);
        }
        return null;
    }

    /**
     * Null when the group document is missing, so callers must check before unboxing.
     */
    public Integer getGroupPriority(){
        Group group = getGroup();

        if(group != null){
            return group.getPriority();
        }

        return null;
    }

    public String getGroupTitle(){
        Group group = getGroup();

        if(group != null){
            return group.getTitle();
        }

        return null;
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
        // Case-sensitive name order; a non-sponsor argument makes this one sort first.
        if (another instanceof Sponsor){
            return getName().compareTo(((Sponsor)another).getName());
        } else {
            return -1;
        }
    }
}
