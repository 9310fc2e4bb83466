/*
 * Callback through which the scheduler reports a tapped event talk and its view.
 */
package com.calvivel.eventor.views.scheduler;

import android.view.View;

public interface SchedulerViewClickListener {
    void onTalkClickAction(String talkId, View view);
}
