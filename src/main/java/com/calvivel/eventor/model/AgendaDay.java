/*
 * Holds one agenda day, either as a titled section header for a pinned-section list or as a date
 * with its talks. The first constructor sets a section title and leaves talks null, and the second
 * sets talks and leaves the title null, so callers read whichever field the chosen constructor
 * filled.
 */
package com.calvivel.eventor.model;

import com.calvivel.eventor.enums.ItemType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AgendaDay implements PinnedSectionHeader, Serializable {
    private ItemType itemType;
    private String sectionTitle;
    private Date day;
    private List<Talk> talks;

    /**
     * Header form: talks stay null until setTalks is called.
     */
    public AgendaDay(ItemType type, String sectionTitle, Date day) {
        this.itemType = type;
        this.sectionTitle = sectionTitle;
        this.day = day;
    }

    /**
     * Talk-list form: sectionTitle stays null, so getSectionTitle returns null for these days.
     */
    public AgendaDay(ItemType type, Date day, List<Talk> talks) {
        this.itemType = type;
        this.day = day;
        this.talks = talks;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public List<Talk> getTalks() {
        return talks;
    }

    public void setTalks(List<Talk> talks) {
        this.talks = talks;
    }

    @Override
    public ItemType getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(ItemType type) {

    }

    @Override
    public String getSectionTitle() {
        return sectionTitle;
    }

    @Override
    public void setSectionTitle(String sectionTitle) {

    }
}
