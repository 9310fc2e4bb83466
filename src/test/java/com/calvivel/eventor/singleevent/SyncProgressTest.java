/*
 * Shows how the single-event app reports synchronisation: a blocking dialog while the event is
 * missing locally, a panel while documents download, a missing-network warning, and a dialog when
 * a deleted talk is added to the agenda. Most tests call onSyncInProgress and onSyncStopped
 * directly, as the replication would, and several purge the event document to return to the state
 * before the first pull, writing its properties back afterwards. The database helper keeps one
 * sync listener, and the tests check which activity holds it as screens come and go.
 */
package com.calvivel.eventor.singleevent;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.StandIn;
import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How the single-event app shows its synchronisation and its warnings.
 */
public class SyncProgressTest extends EventApp {

    /**
     * Takes the event out of the local database, as before the first synchronisation; returns
     * what it held, to put it back.
     */
    private static Map<String, Object> purgeEvent() throws CouchbaseLiteException {
        Document event = database().getExistingDocument("ev_nwsummit");
        // The properties are copied before purge, and getUserProperties leaves out _id and _rev,
        // so putProperties later writes them into a fresh document with the same id.
        Map<String, Object> properties = new HashMap<>(event.getUserProperties());
        event.purge();
        return properties;
    }

    private static List<String> texts(Dialog dialog) {
        return shownTexts(dialog.getWindow().getDecorView());
    }

    @Test
    public void theFirstSynchronisationBlocksTheScreenUntilTheEventArrives() throws CouchbaseLiteException {
        SchedulerActivity schedule = openSchedule();
        Map<String, Object> event = purgeEvent();

        // With the event missing, a sync start shows a dialog instead of the panel.
        schedule.onSyncInProgress();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, schedule.findViewById(R.id.synchronisationIndicatorContent).getVisibility());

        // The event is written back before the stop, so the dialog has something to close on; it
        // then closes within five seconds.
        database().getDocument("ev_nwsummit").putProperties(event);
        schedule.onSyncStopped();
        waitFor("the dialog to close", 5000, () -> !dialog.isShowing());
    }

    @Test
    public void afterTheFirstSynchronisationThePanelShowsWhileDocumentsDownload() throws InterruptedException {
        SchedulerActivity schedule = openSchedule();
        View panel = schedule.findViewById(R.id.synchronisationIndicatorContent);
        // The count before is kept so the waits below can tell when all 1000 new documents have
        // arrived.
        int before = database().getDocumentCount();
        int added = 1000;

        // Documents of a type that no screen lists, so that no other test's lists change.
        Thread organisers = new Thread(() -> StandIn.addDocuments(added, "Bulk", "ev_nwsummit"));
        organisers.start();
        waitFor("the panel to show", 30000, () -> panel.getVisibility() == View.VISIBLE);
        // When the panel shows, fewer than all documents have arrived, which proves it shows
        // during the download and not after it.
        assertTrue(database().getDocumentCount() < before + added);
        waitFor("the last document", 120000, () -> database().getDocumentCount() == before + added);
        // The panel hides within five seconds of the last document, and join then ensures the
        // adding thread has ended.
        waitFor("the panel to hide", 5000, () -> panel.getVisibility() == View.GONE);
        organisers.join();

        // A stop that comes, from the replication's thread, while the start still waits for the
        // busy UI thread hides it too. The screen stops listening to the pull first, so that a
        // later state event of the pull cannot show the panel while this is checked.
        ApplicationHelper.getDatabaseHelper().removeDatabaseSyncListener();
        // The start and stop run back to back off the main thread, so the start's UI update may
        // run after the stop; the panel must still end hidden.
        Thread replication = new Thread(() -> {
            schedule.onSyncInProgress();
            schedule.onSyncStopped();
        });
        replication.start();
        replication.join();
        idle(1500);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void backToAScreenKeepsItsSyncListener() {
        waitForEvent();
        ActivityController<SchedulerActivity> below = Robolectric.buildActivity(SchedulerActivity.class).setup();
        below.pause().stop();
        ActivityController<AboutActivity> above = Robolectric.buildActivity(AboutActivity.class).setup();
        // The sync listener is the activity that started last.
        assertSame(above.get(), ApplicationHelper.getDatabaseHelper().getDatabaseSyncListener());

        // Back: the screen below starts again before the one above is destroyed.
        above.pause();
        // These calls follow the Back order: the screen below resumes before the one above is
        // destroyed, and that destroy must leave the registration of the screen below in place.
        below.restart().start().resume();
        above.stop().destroy();
        assertSame(below.get(), ApplicationHelper.getDatabaseHelper().getDatabaseSyncListener());
        // close tears down the remaining activity.
        below.close();
    }

    @Test
    public void beforeTheFirstSynchronisationAMissingNetworkIsReported() throws CouchbaseLiteException {
        waitForEvent();
        Map<String, Object> event = purgeEvent();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what the app reads as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        start(new Intent(app, AboutActivity.class));
        // With no event and no network, starting a screen shows the internet-unavailable message.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.dialog_message_internet_unavailable)));

        // With the network and the server there, nothing is reported.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The latest dialog is kept so that assertSame can show no new dialog appeared within the
        // two seconds below.
        Dialog warning = ShadowDialog.getLatestDialog();
        start(new Intent(app, AboutActivity.class));
        idle(2000);
        assertSame(warning, ShadowDialog.getLatestDialog());
        // The event is put back for the tests that follow.
        database().getDocument("ev_nwsummit").putProperties(event);
    }

    @Test
    public void aDeletedTalkCannotJoinTheAgenda() throws CouchbaseLiteException {
        SchedulerActivity schedule = openSchedule();
        talkBlock(schedule, "talk_nws_13").performClick();
        idle(500);
        // The talk is deleted after its detail is open, so the detail still shows a talk that no
        // longer exists.
        database().getExistingDocument("talk_nws_13").delete();

        SwitchCompat agendaSwitch = schedule.findViewById(R.id.addToAgendaSwitchCompat);
        agendaSwitch.performClick();
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog).contains(app.getString(R.string.dialog_message_item_was_deleted)));
        assertFalse(agendaSwitch.isChecked());
        // The switch is left unchecked and disabled, so the deleted talk cannot be added again
        // from this detail.
        assertFalse(agendaSwitch.isEnabled());
    }
}
