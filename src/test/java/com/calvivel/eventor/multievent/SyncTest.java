/*
 * Checks that a plain start, before any subscription, pulls only shared documents: the past event,
 * both maps and a talk type arrive, while days, talks and speakers of both events stay absent.
 */
package com.calvivel.eventor.multievent;

import com.calvivel.eventor.AppRunner;
import com.calvivel.eventor.managers.data.EventManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class SyncTest extends AppRunner {

    @Test
    public void theStartPullsThePublicChannelOnly() {
        // Blocks until ev_devdays is stored, so the presence and absence checks below run after
        // the pull has delivered.
        waitForSync("ev_devdays");
        // Read while no screen keeps the live query of past events running.
        assertEquals("ev_devdays", EventManager.getInstance(app).getEventsByType("past").get(0).getId());
        for (String id : new String[]{"ev_devdays", "map_nws", "map_dvd", "talktype_talk"}) {
            assertNotNull(id, database().getExistingDocument(id));
        }
        for (String id : new String[]{"day_nws_1", "talk_nws_02", "speaker_nws_maya", "day_dvd_1", "talk_dvd_01"}) {
            assertNull(id, database().getExistingDocument(id));
        }
    }
}
