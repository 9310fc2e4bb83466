/*
 * Checks, on the app AppRunner prepares, that the device profile in the database follows exactly
 * one event, which is also saved as the current subscribed event, and that launching opens
 * MainActivity, which finishes at once and hands over to SchedulerActivity.
 */
package com.calvivel.eventor.singleevent;

import android.app.Activity;

import com.calvivel.eventor.AppRunner;
import com.calvivel.eventor.activities.MainActivity;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.utils.PreferencesUtil;
import com.couchbase.lite.Document;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppRunner {

    @Test
    public void theAppFollowsItsEventAndOpensOnItsSchedule() {
        assertEquals("eventor_cb", database().getName());
        // The profile document's id is "p_" followed by the device id.
        Document profile = database().getExistingDocument("p_" + PreferencesUtil.getDeviceId(app));
        assertNotNull(profile);
        assertEquals(Collections.singletonList("ev_nwsummit"), profile.getProperty("subscribed"));
        assertEquals("ev_nwsummit", PreferencesUtil.getCurrentSubscribedEventID(app));

        Activity launcher = launch();
        assertTrue(launcher instanceof MainActivity);
        assertTrue(launcher.isFinishing());
        // startNext returns the activity the launcher started.
        assertTrue(startNext() instanceof SchedulerActivity);
    }
}
