/*
 * Drives the multi-event app through one user's subscriptions as a chain of tests that JUnit runs
 * in name order, a to e, each expecting the state the earlier ones leave: a subscribes to both
 * events, d drops the upcoming one and e loses the past one. The helpers build the profile id from
 * the device id and read its subscribed list straight from the local database. They subscribe by
 * opening the first row of an All events tab and clicking the subscribe button in its details.
 * Each step is checked both on screen and in the data: the profile's list, the pushed JSON and the
 * documents that the wider pull brings in.
 */
package com.calvivel.eventor.multievent;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.activities.MainActivity;
import com.calvivel.eventor.activities.MapsActivity;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.utils.PreferencesUtil;
import com.couchbase.lite.CouchbaseLiteException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One user's way through the subscriptions, in order: subscribe to both events, start on My
 * events, the drawer's About and Map, unsubscribe in About, an event that loses its talks and is
 * then deleted.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubscriptionTest extends EventsRunner {

    /**
     * The same "p_" plus device id names the profile read by subscribed(), passed to pushed() and
     * embedded in the agenda document id in d, so all three follow any change to this scheme.
     */
    private String profileId() {
        return "p_" + PreferencesUtil.getDeviceId(app);
    }

    private List<?> subscribed() {
        // The list keeps the order in which events were subscribed, so the assertEquals checks
        // against Arrays.asList also check that order; getExistingDocument returns null for a
        // missing profile, so call this only after a subscription has been saved.
        return (List<?>) database().getExistingDocument(profileId()).getProperty("subscribed");
    }

    /**
     * The tab label, e.g. "Past", selects the tab and its lowercased form, "past", names the list,
     * whose first row is opened in the details pane.
     */
    private void subscribeInDetails(AllEventsActivity allEvents, String tab) {
        selectTab(allEvents, tab);
        tapRow(eventsList(allEvents, tab.toLowerCase()), 0);
        // The button is looked up inside detail_container so that a button with the same id
        // elsewhere on the screen is not clicked instead.
        allEvents.findViewById(R.id.detail_container).findViewById(R.id.subscribeActionButton).performClick();
    }

    @Test
    public void a_subscribingFollowsTheEventAndOpensMyEventsOnItsTab() {
        // With nothing subscribed yet, the launcher is expected to move on to All events; the
        // typed assignment fails with a ClassCastException if another screen starts.
        launch();
        AllEventsActivity allEvents = startNext();
        // The past list fills asynchronously from the pull, so its rows must be present before row
        // 0 can be tapped.
        waitForRows(allEvents, "past");
        subscribeInDetails(allEvents, "Past");
        MainActivity myEvents = startWhenAsked();
        settle(myEvents);
        assertTrue(visibleTexts(myEvents).contains("DevDays Oslo"));
        assertEquals(Collections.singletonList("ev_devdays"), subscribed());
        // This is a substring match on compact JSON, so the pushed profile must serialise the
        // array exactly without spaces.
        assertTrue(pushed(profileId()).contains("\"subscribed\":[\"ev_devdays\"]"));
        // The pull now asks for the event's channel too.
        waitForDocument("day_dvd_1");
        // SyncTest shows that neither document exists after a plain start, so their arrival proves
        // the subscription widened the pull.
        waitForDocument("talk_dvd_01");

        myEvents.onBackPressed();
        // Back on the details, a later change of the profile opens nothing more.
        ProfileManager.getInstance(app).notifyProfileChangesListeners(ProfileManager.getInstance(app).getProfile(true));
        // After 300 ms of idling no activity may be queued: the profile change alone must not
        // reopen My events once the details screen is back in front.
        idle(300);
        assertNull(shadowOf(app).peekNextStartedActivity());
        allEvents.onBackPressed();
        // Subscribing to the upcoming event appends it, giving ["ev_devdays", "ev_nwsummit"] in
        // that order.
        subscribeInDetails(allEvents, "Upcoming");
        myEvents = startWhenAsked();
        settle(myEvents);
        assertTrue(visibleTexts(myEvents).contains("Northwind Mobile Summit"));
        assertEquals(Arrays.asList("ev_devdays", "ev_nwsummit"), subscribed());
        waitForDocument("speaker_nws_maya");
        waitForDocument("talk_nws_15");
    }

    @Test
    public void b_theLauncherShowsMyEventsByTabAndOpensTheTappedEventsSchedule() {
        // Test a left two subscriptions, so the launcher stays open as My events instead of
        // finishing and forwarding.
        MainActivity myEvents = (MainActivity) launch();
        assertFalse(myEvents.isFinishing());
        // The upcoming tab shows first: title, both tab labels, then its single row, the summit.
        assertEquals(Arrays.asList("My events", "Past", "Upcoming", "Northwind Mobile Summit"), visibleTexts(myEvents).subList(0, 4));
        assertEquals(1, eventsList(myEvents, "upcoming").getCount());
        selectTab(myEvents, "Past");
        // After switching to Past, texts 3 to 5 are the past row's name, address and formatted
        // date range.
        assertEquals(Arrays.asList("DevDays Oslo", "Kulturhuset, Youngstorget 3, 0181 Oslo", dateRange("ev_devdays")),
                visibleTexts(myEvents).subList(3, 6));

        chooseMenuItem(myEvents, R.id.action_all_events);
        // Consuming this started activity here means the startNext below sees the schedule and not
        // All events.
        assertTrue(startNext() instanceof AllEventsActivity);

        selectTab(myEvents, "Upcoming");
        tapRow(eventsList(myEvents, "upcoming"), 0);
        // Tapping a row stores the tapped event as the current one before the schedule starts.
        assertEquals("ev_nwsummit", PreferencesUtil.getCurrentSubscribedEventID(app));
        assertTrue(startNext() instanceof SchedulerActivity);
    }

    /**
     * Relies on the upcoming tab holding only the summit, as b asserted, so row 0 makes the summit
     * current.
     */
    private Activity openCurrentEventsSchedule() {
        MainActivity myEvents = (MainActivity) launch();
        tapRow(eventsList(myEvents, "upcoming"), 0);
        return startNext();
    }

    @Test
    public void c_theDrawersAboutAndMapShowTheCurrentEvent() {
        AboutActivity about = chooseAndStart(openCurrentEventsSchedule(), NavigationDrawerMenu.ABOUT);
        assertEquals(Arrays.asList("About", "Northwind Mobile Summit", "Harbour Congress Centre, Kaiplatz 1, 20457 Hamburg",
                dateRange("ev_nwsummit")), visibleTexts(about).subList(0, 4));
        FloatingActionButton unsubscribe = about.findViewById(R.id.subscribeActionButton);
        // An activated, enabled button with the delete icon is About's unsubscribe state for an
        // event that is subscribed.
        assertTrue(unsubscribe.isActivated() && unsubscribe.isEnabled());
        assertEquals(R.drawable.ic_delete_white_24dp, shadowOf(unsubscribe.getDrawable()).getCreatedFromResId());

        MapsActivity map = chooseAndStart(about, NavigationDrawerMenu.MAP);
        assertEquals(Arrays.asList("Map", "Plan", "Map"), visibleTexts(map));
        // Polls for up to 10 s until the plan image has loaded at 400 pixels wide.
        waitFor("the plan", 10000, () -> imageWidth(map.findViewById(R.id.planTouchImageView)) == 400);
        // The map button swaps the plan for the map; spinner position 1 then selects the Satellite
        // type.
        map.findViewById(R.id.mapButton).performClick();
        idle(300);
        ((Spinner) map.findViewById(R.id.mapTypeSpinner)).setSelection(1);
        idle(300);
        // The last text reports the map type, the marker at the event's address and the camera,
        // which sits on the marker's coordinates at zoom 14.
        assertEquals(Arrays.asList("Map", "Plan", "Map", "Map type", "Satellite", "Map: Satellite\n"
                + "Marker: Harbour Congress Centre, Kaiplatz 1, 20457 Hamburg at 53.5413, 9.9841\n"
                + "Camera: 53.5413, 9.9841 zoom 14.0"), visibleTexts(map));
    }

    /**
     * The 300 ms idle lets the drawer's click run before the started screen is taken.
     */
    private <T extends Activity> T chooseAndStart(Activity activity, NavigationDrawerMenu item) {
        tapMenu(activity, item);
        idle(300);
        return startNext();
    }

    @Test
    public void d_unsubscribingInAboutDropsTheEventAndItsAgenda() {
        // Row 0 of the talks list is a day header, as ListsTest shows, so row 1 is the first talk.
        Activity talks = chooseAndStart(openCurrentEventsSchedule(), NavigationDrawerMenu.TALKS);
        ListView talksList = talks.findViewById(R.id.base_list_view);
        waitFor("the talks", 10000, () -> talksList.getCount() > 1);
        tapRow(talksList, 1);
        TextView talkTitle = talks.findViewById(R.id.detail_container).findViewById(R.id.titleTextView);
        assertEquals("Keynote: Offline-first, for real", talkTitle.getText());
        // The switch stores the talk in the agenda as a document with id "agenda:" + profile id +
        // ":" + talk id.
        talks.findViewById(R.id.addToAgendaSwitchCompat).performClick();
        String agendaTalkId = "agenda:" + profileId() + ":talk_nws_02";
        waitForDocument(agendaTalkId);

        AboutActivity about = chooseAndStart(talks, NavigationDrawerMenu.ABOUT);
        about.findViewById(R.id.subscribeActionButton).performClick();
        // The agenda goes once the profile is saved, which My events then reads.
        waitFor("the agenda to be removed", 30000, () -> database().getExistingDocument(agendaTalkId) == null);
        MainActivity myEvents = startWhenAsked();
        // Only the past event remains subscribed, so the upcoming tab is empty and the past tab
        // holds one row.
        assertEquals(Collections.singletonList("ev_devdays"), subscribed());
        assertTrue(pushed(profileId()).contains("\"subscribed\":[\"ev_devdays\"]"));
        assertFalse(myEvents.isFinishing());
        assertEquals(0, eventsList(myEvents, "upcoming").getCount());
        assertEquals(1, eventsList(myEvents, "past").getCount());
    }

    @Test
    public void e_anEventWithoutTalksOpensAboutAndItsDeletionIsWarned() throws CouchbaseLiteException {
        // The organiser takes the talks off the programme: their deletions arrive from the server.
        for (String talkId : new String[]{"talk_dvd_01", "talk_dvd_02"}) {
            // getExistingDocument returns a live document, so delete() removes it from the local
            // database; the method's throws clause exists because delete can fail with
            // CouchbaseLiteException.
            database().getExistingDocument(talkId).delete();
        }
        // ev_devdays is still subscribed after d, so the launcher stays on My events.
        MainActivity myEvents = (MainActivity) launch();
        selectTab(myEvents, "Past");
        tapRow(eventsList(myEvents, "past"), 0);
        // With no talks left, tapping the event opens About instead of the schedule, yet the event
        // still becomes the current one.
        AboutActivity about = startNext();
        assertEquals("DevDays Oslo", visibleTexts(about).get(1));
        assertEquals("ev_devdays", PreferencesUtil.getCurrentSubscribedEventID(app));

        // Then the whole event is deleted.
        database().getExistingDocument("ev_devdays").delete();
        // Choosing Map after the deletion shows the deleted-item warning, which is read as the
        // latest dialog.
        chooseAndStart(about, NavigationDrawerMenu.MAP);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("This item has been deleted.", ((TextView) warning.findViewById(android.R.id.message)).getText());
        // The negative button restarts My events with FLAG_ACTIVITY_CLEAR_TOP and unsubscribes,
        // which the test polls for up to 30 s until the list is empty.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(300);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        waitFor("the unsubscription", 30000, () -> subscribed().isEmpty());
    }
}
