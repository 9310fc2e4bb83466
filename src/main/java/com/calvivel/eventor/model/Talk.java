/*
 * Wraps one stored talk record as a schedule entry that reads its fields from the property map and
 * looks up its stage and talk type by id in the database. The talk type is cached after the first
 * lookup and falls back to a grey default when the id or document is missing. The end time and the
 * day are derived from the parsed start time and the duration in minutes. compareTo orders talks
 * by start time, then duration, then trimmed lower-case title. The item type and section title are
 * held only in memory, for the pinned-section list that shows the talks.
 */
package com.calvivel.eventor.model;

import android.support.annotation.NonNull;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Talk extends CouchbaseEntity implements Comparable, PinnedSectionHeader {

    /**
     * Kept in this object only, not in the property map, so they are lost when the talk is rebuilt
     * from its document.
     */
    private ItemType itemType;
    private String sectionTitle;

    /**
     * Cache filled by the first getTalkType call and never cleared, so a later change to
     * talkTypeId is not picked up.
     */
    private TalkType talkType;

    public Talk(Document document) {
        super(document);
    }

    public Talk(String id, String currentRevisionId, Map<String, Object> properties) {
        super(id, currentRevisionId, properties);
    }

    /**
     * If the title property is absent, toString is called on null and throws NullPointerException.
     */
    public String getTitle() {
        return this.properties.get("title").toString();
    }

    /**
     * Does a database lookup on every call, with no caching. Returns null when stageId is absent
     * or no document has that id.
     */
    public Stage getStage() {
        Object stageId = this.properties.get("stageId");
        if (stageId != null) {
            Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(stageId.toString());
            if (doc != null) {
                return new Stage(doc);
            }
        }

        return null;
    }

    public String getEventId() {
        return this.properties.get("eventId").toString();
    }

    public boolean isScheduled() {
        // String.valueOf(null) gives "null", so a missing flag reads as false, and only a value
        // whose text is "true" in any case gives true.
        return Boolean.valueOf(String.valueOf(this.properties.get("scheduled")));
    }

    public Integer getDuration() {
        // Returns null when duration is absent. Any non-Integer value fails this cast.
        return (Integer) this.properties.get("duration");
    }

    public List<String> getSpeakersIds() {
        return (List<String>) this.properties.get("speakerIds");
    }

    public TalkType getTalkType() {

        // The lookup runs only while nothing is cached.
        if (talkType == null) {
            Object talkTypeId = this.properties.get("talkTypeId");

            if (talkTypeId != null) {
                Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(talkTypeId.toString());
                if (doc != null) {
                    talkType = new TalkType(doc);
                }
            }
        }

        // Reached when talkTypeId is absent or names no document. The default is stored in the
        // cache, so the lookup is not tried again.
        if (talkType == null) {
            talkType = TalkType.getDefaultTalkType();
        }

        return talkType;
    }

    public String getRoomTitle() {
        Object roomTitle = this.properties.get("roomTitle");

        if (roomTitle != null) {
            return roomTitle.toString();
        }
        return null;
    }

    /**
     * Returns null when start is absent or fails to parse. A parse failure is logged with the talk
     * id.
     */
    public Date getStartDate() {
        if (properties.containsKey("start")) {
            try {
                String dateStr = properties.get("start").toString();
                return FormatterUtil.getCouchBaseDateFormat().parse(dateStr);
            } catch (ParseException e) {
                LogUtil.logError(TAG, "Failed to parse startDate for talk id = " + getId(), e);
            }
        }

        return null;
    }

    public Date getEndDate() {
        // Needs a non-null start date and duration. Minutes become milliseconds, for example 45
        // gives 45 * 60 * 1000 = 2,700,000 ms added to the start.
        return new Date(getStartDate().getTime() + getDuration() * 60 * 1000);
    }

    public String getDescription() {
        Object description = this.properties.get("description");
        if (description != null) {
            return description.toString();
        }
        return null;
    }

    public boolean isOnAgenda() {
        return false;
    }

    public boolean isEvent() {
        TalkType talkType = getTalkType();
        // getTalkType never returns null because of its fallback, so only a type titled "System"
        // gives false. The default type, titled "default", counts as an event.
        return talkType != null && !"System".equals(talkType.getTitle());
    }

    // Start date truncated to midnight UTC
    public Date getTalkDay() {
        // The zone is set before setTime so that the fields are cleared in UTC. A talk starting at
        // 23:30 UTC maps to 00:00 UTC of that same day, whatever the device zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(getStartDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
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
        return this.sectionTitle;
    }

    @Override
    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    @Override
    public int compareTo(@NonNull Object other) {

        int result = -1;

        if (other instanceof Talk) {
            result = this.getStartDate().compareTo(((Talk) other).getStartDate());
            if (result == 0) {
                result = this.getDuration().compareTo(((Talk) other).getDuration());
            }
            if (result == 0) {
                // Trimming and lower-casing make " Keynote" and "keynote" tie at 0.
                result = this.getTitle().trim().toLowerCase().compareTo(((Talk) other).getTitle().trim().toLowerCase());
            }
        }

        return result;
    }

}
