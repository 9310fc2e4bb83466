/*
 * Exercises the all-events screen through EventsRunner's helpers. Each test first calls
 * openAllEvents, which waits for replication, passes through the launcher and waits until both
 * tabs have rows. Then the test taps rows, tabs and menu items and compares the texts on screen.
 * Expected row texts come from the synced database through dateRange, so they match whatever days
 * the data holds.
 */
package com.calvivel.eventor.multievent;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.fragments.LocationFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * All events with nothing subscribed: the published events, their details, search, QR scan and
 * the exit.
 */
public class AllEventsTest extends EventsRunner {

    /**
     * Holds name, address and date range of the one upcoming event. It is filled in openAllEvents
     * because dateRange needs the event document, which exists only after sync.
     */
    private List<String> nwsummitRow;

    private AllEventsActivity openAllEvents() {
        // Waiting for a quiet replication first keeps the sync indicator and half-filled lists out
        // of the asserted texts.
        waitForSync("ev_devdays");
        // The launcher only asks for the next activity, which startNext then starts. Its own
        // activity is not needed.
        launch();
        AllEventsActivity activity = startNext();
        waitForRows(activity, "upcoming");
        waitForRows(activity, "past");
        nwsummitRow = Arrays.asList("Northwind Mobile Summit", "Harbour Congress Centre, Kaiplatz 1, 20457 Hamburg", dateRange("ev_nwsummit"));
        return activity;
    }

    @Test
    public void publishedEventsAreListedByTabAndOpenTheirDetails() {
        AllEventsActivity activity = openAllEvents();
        List<String> texts = visibleTexts(activity);
        assertEquals(Arrays.asList("All events", "Scan QR code", "Past", "Upcoming"), texts.subList(0, 4));
        // Only the upcoming row follows the toolbar and tab texts, because visibleTexts skips
        // views with no visible rect, such as the other page of the pager.
        assertEquals(nwsummitRow, texts.subList(4, texts.size()));
        View row = eventsList(activity, "upcoming").getChildAt(0);
        // imageWidth is 0 until a BitmapDrawable is set, so this waits until the logo has loaded
        // at 120 pixels wide.
        waitFor("the row's logo", 10000, () -> imageWidth(row.findViewById(R.id.eventImageView)) == 120);

        selectTab(activity, "Past");
        texts = visibleTexts(activity);
        assertEquals(Arrays.asList("DevDays Oslo", "Kulturhuset, Youngstorget 3, 0181 Oslo", dateRange("ev_devdays")),
                texts.subList(4, texts.size()));

        tapRow(eventsList(activity, "past"), 0);
        // In portrait, tapping a row replaces the list, and the toolbar title, first in layout
        // order, becomes "Event".
        assertEquals("Event", visibleTexts(activity).get(0));
        assertTrue(visibleTexts(activity.findViewById(R.id.detail_container)).contains("DevDays Oslo"));
    }

    // A phone held sideways: Robolectric's default landscape screen (470x320dp) is too low to show
    // the details' title below the logo.
    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void inLandscapeTheFirstEventOfTheTabIsShownBesideTheList() {
        AllEventsActivity activity = openAllEvents();
        idle(500);
        assertTrue(activity.isTwoPane());
        // Checked position 0 shows that the first row was chosen without a tap, so its details
        // fill the second pane.
        assertEquals(0, eventsList(activity, "upcoming").getCheckedItemPosition());
        assertEquals(nwsummitRow.get(0), visibleTexts(activity.findViewById(R.id.detail_container)).get(0));

        selectTab(activity, "Past");
        assertEquals(0, eventsList(activity, "past").getCheckedItemPosition());
        assertEquals("DevDays Oslo", visibleTexts(activity.findViewById(R.id.detail_container)).get(0));
    }

    @Test
    public void detailsShowTheEventWithItsLinksLogoAndMap() {
        AllEventsActivity activity = openAllEvents();
        tapRow(eventsList(activity, "upcoming"), 0);
        View details = activity.findViewById(R.id.detail_container);
        // The details begin with the same three texts as the event's row.
        assertEquals(nwsummitRow, visibleTexts(details).subList(0, 3));
        waitFor("the logo", 10000, () -> imageWidth(details.findViewById(R.id.eventImageView)) == 120);

        TextView description = details.findViewById(R.id.descriptionTextView);
        assertTrue(description.getText().toString().startsWith("Two days of talks and workshops"));
        URLSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class);
        // links[0] is the first URLSpan in the description. The movement method checked next is
        // what makes such spans tappable.
        assertEquals("https://summit.example.org/programme", links[0].getURL());
        assertNotNull(description.getMovementMethod());

        details.findViewById(R.id.addressTextView).performClick();
        idle(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.detail_container) instanceof LocationFragment);
        // After the address tap, the whole screen shows exactly these three texts, so the event
        // details are gone.
        assertEquals(Arrays.asList("Map", "Plan", "Map"), visibleTexts(activity));
        activity.onBackPressed();
        idle(300);
        // Back pops the location fragment, and the same detail container shows the event again.
        assertEquals(nwsummitRow.get(0), visibleTexts(details).get(0));
    }

    @Test
    public void searchFiltersTheVisibleTabAndATabChangeClearsIt() {
        AllEventsActivity activity = openAllEvents();
        MenuItem searchItem = ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchItem.expandActionView();
        searchView.setQuery("NORTH", false);
        // "NORTH" still matches one event, so the filter ignores case. "northx" matches none.
        assertEquals(1, eventsList(activity, "upcoming").getCount());
        searchView.setQuery("northx", false);
        assertEquals(0, eventsList(activity, "upcoming").getCount());
        searchView.setQuery("north", false);

        // The query stays while an event's details are open.
        tapRow(eventsList(activity, "upcoming"), 0);
        activity.onBackPressed();
        assertEquals("north", searchView.getQuery().toString());

        selectTab(activity, "Past");
        // Changing tabs collapses the search, and the past list is back to its full single row.
        assertFalse(searchItem.isActionViewExpanded());
        assertEquals(1, eventsList(activity, "past").getCount());
        // Nor does it come back with the list after another event's details.
        tapRow(eventsList(activity, "past"), 0);
        activity.onBackPressed();
        assertFalse(searchItem.isActionViewExpanded());
        assertEquals(1, eventsList(activity, "past").getCount());
        selectTab(activity, "Upcoming");
        // The upcoming list shows its row again, so the "north" filter did not survive the tab
        // change.
        assertEquals(1, eventsList(activity, "upcoming").getCount());
    }

    @Test
    public void aScannedEventLinkOpensThatEvent() {
        AllEventsActivity activity = openAllEvents();
        chooseMenuItem(activity, R.id.action_scan_qr);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The scan menu item starts an external scanner for a result instead of scanning in the
        // app.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        Intent result = new Intent().putExtra("SCAN_RESULT", "http://www.conference-app.example/ui/conference/ev_devdays");
        // The fake result carries a link that ends in the event id. In the log checked below, that
        // id is what the app took from it.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        idle(300);
        assertEquals(Arrays.asList("Event", "DevDays Oslo"), visibleTexts(activity).subList(0, 2));
        assertFalse(((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_scan_qr).isVisible());
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(log -> log.msg.equals("qr_scan {event_id=ev_devdays}")));
    }

    @Test
    public void aCodeOfNoEventOpensNothingAndAMissingScannerIsReported() {
        AllEventsActivity activity = openAllEvents();
        chooseMenuItem(activity, R.id.action_scan_qr);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("SCAN_RESULT", "http://www.conference-app.example/ui/conference/map_dvd");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        idle(300);
        // map_dvd names no event, so no event is selected after the scan.
        assertFalse(activity.isItemSelected());

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no installed activity handles, so starting the scanner fails and the app shows its
        // toast.
        shadowOf(app).checkActivities(true);
        chooseMenuItem(activity, R.id.action_scan_qr);
        assertEquals(app.getString(R.string.text_message_no_qr_scanner), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceLeavesAllEvents() {
        AllEventsActivity activity = openAllEvents();
        activity.onBackPressed();
        idle(300);
        assertFalse(activity.isFinishing());
        // The first back only shows the exit hint and leaves the activity running.
        assertTrue(visibleTexts(activity).contains("Press back again to exit"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The second back finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
