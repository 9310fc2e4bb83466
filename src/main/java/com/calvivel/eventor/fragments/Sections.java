/*
 * Declares grouping a data list into sections, returning the grouped list.
 */
package com.calvivel.eventor.fragments;

import java.util.List;

public interface Sections<T> {
    List<T> groupBySections(List<T> datalist);
}
