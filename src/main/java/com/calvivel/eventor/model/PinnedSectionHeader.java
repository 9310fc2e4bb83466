/*
 * Contract for list rows that carry an item type and an optional section title.
 */
package com.calvivel.eventor.model;

import com.calvivel.eventor.enums.ItemType;

public interface PinnedSectionHeader {
    ItemType getItemType();

    void setItemType(ItemType type);

    String getSectionTitle();

    void setSectionTitle(String sectionTitle);
}
