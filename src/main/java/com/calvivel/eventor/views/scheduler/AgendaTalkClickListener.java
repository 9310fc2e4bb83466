package com.calvivel.eventor.views.scheduler;

/**
 * Callback interface that is used to handle action after click on talk view
 */
public interface AgendaTalkClickListener {
    /**
     * Receives the id of the talk whose view was clicked.
     */
    void onTalkClickAction(String talkId);
}
