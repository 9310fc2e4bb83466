package com.calvivel.eventor.activities;

/**
 * A screen that shows a list with a details pane, which a detail fragment's close button closes.
 */
public interface ListWithDetailsActivity {
    void closeDetails();
}
