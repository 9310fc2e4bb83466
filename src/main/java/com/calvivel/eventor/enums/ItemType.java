package com.calvivel.eventor.enums;

/**
 * Row kinds of the sectioned lists. The type codes are the list view types, so they run from 0 to
 * values().length - 1.
 */
public enum ItemType {
    ITEM, SEPARATOR;

    public int getTypeCode() {
        return ordinal();
    }
}
