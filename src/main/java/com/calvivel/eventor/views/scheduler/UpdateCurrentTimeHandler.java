/*
 * Callback that starts periodic current-time updates for a scheduler view.
 */
package com.calvivel.eventor.views.scheduler;

public interface UpdateCurrentTimeHandler {
    void startTaskForUpdatingCurrentTime(Object task, SchedulerBasicView schedulerView, int period);
}
