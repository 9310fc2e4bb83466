/*
 * Orders events by start date, then end date, with the date part optionally reversed, and breaks
 * any remaining tie by trimmed, lower-cased name.
 */
package com.calvivel.eventor.comparators;

import com.calvivel.eventor.model.Event;

import java.util.Comparator;

public class EventsComparator implements Comparator<Event> {

    private boolean descendingOrder;

    public EventsComparator(boolean descendingOrder) {
        this.descendingOrder = descendingOrder;
    }

    @Override
    public int compare(Event event1, Event event2) {

        int result = descendingOrder ? sortByDate(event2, event1) : sortByDate(event1, event2);

        if (result == 0) {
            // Name ties stay ascending even when descendingOrder is true, because only the date
            // comparison swaps its arguments.
            result = event1.getName().toLowerCase().trim().compareTo(event2.getName().toLowerCase().trim());
        }

        return result;
    }

    private int sortByDate(Event event1, Event event2) {
        int result = event1.getStartDate().compareTo(event2.getStartDate());
        if (result == 0) {
            result = event1.getEndDate().compareTo(event2.getEndDate());
        }

        return result;
    }
}
