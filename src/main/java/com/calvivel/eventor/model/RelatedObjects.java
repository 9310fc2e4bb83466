/*
 * Wraps a map of flags keyed by related type name and answers, per type, whether that flag is set.
 * Each check gives false when the key is absent or null, and otherwise parses the value's text
 * with Boolean.parseBoolean, so true or "TRUE" give true while "yes" or "1" give false. Keys are
 * exact and case-sensitive, including FeedBack and NewsFeed.
 */
package com.calvivel.eventor.model;

import java.util.LinkedHashMap;

public class RelatedObjects {
    /**
     * Package-private and shared by reference with the caller's map, so later changes there show
     * up in every check.
     */
    LinkedHashMap relatedObject;

    public RelatedObjects(LinkedHashMap relatedObject) {
        this.relatedObject = relatedObject;
    }

    public boolean isExhibitor() {
        if (relatedObject.containsKey("Exhibitor") && relatedObject.get("Exhibitor") != null) {
            return Boolean.parseBoolean(relatedObject.get("Exhibitor").toString());
        }

        return false;
    }

    public boolean isFeedBack() {
        if (relatedObject.containsKey("FeedBack") && relatedObject.get("FeedBack") != null) {
            return Boolean.parseBoolean(relatedObject.get("FeedBack").toString());
        }

        return false;
    }

    public boolean isSponsor() {
        if (relatedObject.containsKey("Sponsor") && relatedObject.get("Sponsor") != null) {
            return Boolean.parseBoolean(relatedObject.get("Sponsor").toString());
        }

        return false;
    }

    public boolean isGroup() {
        if (relatedObject.containsKey("Group") && relatedObject.get("Group") != null) {
            return Boolean.parseBoolean(relatedObject.get("Group").toString());
        }

        return false;
    }

    public boolean isNewsFeed() {
        if (relatedObject.containsKey("NewsFeed") && relatedObject.get("NewsFeed") != null) {
            return Boolean.parseBoolean(relatedObject.get("NewsFeed").toString());
        }

        return false;
    }

    public boolean isSpeaker() {
        if (relatedObject.containsKey("Speaker") && relatedObject.get("Speaker") != null) {
            return Boolean.parseBoolean(relatedObject.get("Speaker").toString());
        }

        return false;
    }

    public boolean isStage() {
        if (relatedObject.containsKey("Stage") && relatedObject.get("Stage") != null) {
            return Boolean.parseBoolean(relatedObject.get("Stage").toString());
        }

        return false;
    }

    public boolean isTalk() {
        if (relatedObject.containsKey("Talk") && relatedObject.get("Talk") != null) {
            return Boolean.parseBoolean(relatedObject.get("Talk").toString());
        }

        return false;
    }
}
