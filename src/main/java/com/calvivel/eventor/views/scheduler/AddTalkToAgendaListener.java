package com.calvivel.eventor.views.scheduler;

/**
 * Callback interface that is used to handle result after add talk to agenda process
 */
public interface AddTalkToAgendaListener {
    /**
     * Receives whether the talk is in the agenda once the add operation finishes.
     */
    void onAddTalkToAgenda(boolean isInAgenda);
}
