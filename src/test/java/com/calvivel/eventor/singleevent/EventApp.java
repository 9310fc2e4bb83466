package com.calvivel.eventor.singleevent;

import android.view.View;

import com.calvivel.eventor.AppRunner;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.activities.SchedulerActivity;

/**
 * The single-event app on its event's schedule, once the event's documents have arrived.
 */
public abstract class EventApp extends AppRunner {

    protected static void waitForEvent() {
        waitForDocument("talk_nws_15");
        waitFor("the end of the synchronisation", 30000, () -> !ApplicationHelper.getDatabaseHelper().isSyncInProgress());
    }

    protected SchedulerActivity openSchedule() {
        waitForEvent();
        launch();
        SchedulerActivity schedule = startNext();
        waitFor("the talks", 10000, () -> talkBlock(schedule, "talk_nws_02") != null);
        return schedule;
    }

    protected static View talkBlock(SchedulerActivity schedule, String talkId) {
        return schedule.getWindow().getDecorView().findViewWithTag(talkId);
    }
}
