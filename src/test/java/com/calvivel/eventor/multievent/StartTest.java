/*
 * Checks the state a device starts with before any screen is shown: the database name, a profile
 * document keyed by the device id with no subscribed events, and an empty current event id. The
 * launcher activity then finishes at once and asks for the all-events screen.
 */
package com.calvivel.eventor.multievent;

import android.app.Activity;

import com.calvivel.eventor.AppRunner;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.activities.MainActivity;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.PreferencesUtil;
import com.couchbase.lite.Document;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppRunner {

    @Test
    public void withNothingFollowedTheLauncherLeadsToAllEvents() {
        assertEquals("eventor_cb", database().getName());
        Document profile = database().getExistingDocument("p_" + PreferencesUtil.getDeviceId(app));
        assertNotNull(profile);
        assertTrue(new Profile(profile).getSubscribedEvents().isEmpty());
        assertEquals("", PreferencesUtil.getCurrentSubscribedEventID(app));

        Activity launcher = launch();
        assertTrue(launcher instanceof MainActivity);
        // MainActivity finishes during onCreate, so AppRunner.start never starts or resumes it.
        assertTrue(launcher.isFinishing());
        assertTrue(startNext() instanceof AllEventsActivity);
    }
}
