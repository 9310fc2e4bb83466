/*
 * Drives the single-event app's own screens under Robolectric, starting every test from the
 * schedule that openSchedule opens, except that the drawer test also starts the talks screen. Each
 * test clicks real views, runs the main looper with idle so that queued UI work happens, and then
 * reads back shown texts, menu items, started intents or database documents through the EventApp
 * helpers. Tests that need a talk's details click its block in the grid first and wait before
 * reading the detail container, which later steps then reuse.
 */
package com.calvivel.eventor.singleevent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.NavigationActivity;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.AgendaFragment;
import com.calvivel.eventor.fragments.TalksListFragment;
import com.calvivel.eventor.utils.FormatterUtil;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event's own screens in the single-event app: the drawer, the schedule, talk details, the
 * agenda and talk ratings.
 */
public class ScheduleTest extends EventApp {

    @Test
    public void theDrawerShowsTheEventAndOpensItsSections() {
        SchedulerActivity schedule = openSchedule();
        // The drawer header carries the event's title as it is stored in the database.
        assertEquals("Northwind Mobile Summit", ((TextView) schedule.findViewById(R.id.navTitleTextView)).getText().toString());

        // The adapter's items must equal the enum's values in declaration order, so adding or
        // reordering a NavigationDrawerMenu constant changes what this test expects.
        AbsListView menu = drawerMenu(schedule);
        List<NavigationDrawerMenu> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add((NavigationDrawerMenu) ((ListAdapter) menu.getAdapter()).getItem(i));
        }
        assertEquals(Arrays.asList(NavigationDrawerMenu.values()), items);

        // The current screen's item only closes the drawer; another opens its screen.
        menu.performItemClick(null, items.indexOf(NavigationDrawerMenu.SCHEDULE), 0);
        // getNextStartedActivity consumes the next recorded intent, so null here proves the
        // current screen's item started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        menu.performItemClick(null, items.indexOf(NavigationDrawerMenu.TALKS), 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UniversalActivity.class.getName(), intent.getComponent().getClassName());
        // The talks list is not its own activity: UniversalActivity hosts whichever fragment class
        // the extra names.
        assertEquals(TalksListFragment.class, intent.getSerializableExtra(NavigationActivity.FRAGMENT_CLASS_EXTRA_KEY));
    }

    @Test
    public void theScheduleShowsEachDayByStageWithTodaySelected() {
        SchedulerActivity schedule = openSchedule();
        TabLayout tabs = schedule.findViewById(R.id.schedulerTabLayout);
        // The event has two days, so two tabs; the next check holds only when one of them is
        // labelled with today's date.
        assertEquals(2, tabs.getTabCount());
        assertEquals(FormatterUtil.shortFormatEventDay(app, new Date()), tabs.getTabAt(tabs.getSelectedTabPosition()).getText());

        // Android writes thin spaces in times ("10:00 – 11:00 AM").
        String texts = shownTexts(schedule.getWindow().getDecorView()).toString().replaceAll("\\p{Zs}", " ");
        // The replaceAll turns every Unicode space separator into a plain space so the literals
        // compare, and this substring expects the two stage headers followed by the first two hour
        // labels in the order shownTexts lists them.
        assertTrue(texts, texts.contains("Main Hall, Workshop Room, 9:00 AM, 10:00 AM"));
        // A talk block's texts come in the order time range, title, speaker.
        assertEquals("[10:00 – 11:00 AM, Keynote: Offline-first, for real, Maya Lindqvist]",
                shownTexts(talkBlock(schedule, "talk_nws_02")).toString().replaceAll("\\p{Zs}", " "));
    }

    @Test
    public void aTalkOpensItsDetailsWithItsSpeakersAndCloses() {
        SchedulerActivity schedule = openSchedule();
        // Breaks and other System slots open nothing.
        assertFalse(talkBlock(schedule, "talk_nws_01").performClick());

        // talk_nws_03 has two speakers, which the next checks rely on.
        talkBlock(schedule, "talk_nws_03").performClick();
        idle(500);
        View details = schedule.findViewById(R.id.detail_container);
        List<String> texts = shownTexts(details);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sync conflicts without tears", "Main Hall", "Jonas Weber", "Aiko Tanaka")));
        // Share is offered only while a detail is open; it is hidden again once the detail closes.
        assertTrue(menuItem(schedule, R.id.action_share).isVisible());

        // A speaker opens on top of the talk, and Back returns to the talk.
        visibleViewWithText(details, "Aiko Tanaka").performClick();
        idle(500);
        assertTrue(shownTexts(details).contains("Fast lists on slow phones"));
        // Back pops the speaker off the detail pane instead of leaving the schedule.
        schedule.onBackPressed();
        idle(500);
        assertTrue(shownTexts(details).contains("Sync conflicts without tears"));

        schedule.findViewById(R.id.closeDetailsButton).performClick();
        idle(500);
        // Closing sets the container to GONE, not just empties it.
        assertEquals(View.GONE, details.getVisibility());
        assertFalse(menuItem(schedule, R.id.action_share).isVisible());
    }

    /**
     * The view below the root whose text is the given one, or its clickable parent row.
     */
    private static View visibleViewWithText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches case-insensitively on any text that contains the given one,
        // and found.get(0) takes the first match in traversal order; with no match get throws.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        // The loop climbs parents until one is clickable and assumes such an ancestor exists,
        // since the row, not the label, holds the click listener.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void theAgendaSwitchAddsTheTalkToTheAgendaAndTheGrid() {
        SchedulerActivity schedule = openSchedule();
        talkBlock(schedule, "talk_nws_07").performClick();
        idle(500);
        // The switch belongs to the open detail of talk_nws_07 and is reused for both toggles
        // below.
        SwitchCompat agendaSwitch = schedule.findViewById(R.id.addToAgendaSwitchCompat);
        agendaSwitch.performClick();
        idle(500);
        // Joining the agenda marks the talk's block in the grid with a check image.
        assertEquals(View.VISIBLE, talkBlock(schedule, "talk_nws_07").findViewById(R.id.checkedImageView).getVisibility());

        // The intent carries the same two extras as the drawer would, the fragment to host and the
        // drawer item to highlight.
        Intent agendaIntent = new Intent(app, UniversalActivity.class)
                .putExtra(NavigationActivity.FRAGMENT_CLASS_EXTRA_KEY, AgendaFragment.class)
                .putExtra(NavigationActivity.LEFT_MENU_EXTRA_KEY, NavigationDrawerMenu.AGENDA);
        UniversalActivity agenda = start(agendaIntent);
        List<String> texts = shownTexts(agenda.findViewById(R.id.agendaListView));
        // The agenda groups talks under a day heading, here today's, so talk_nws_07 is expected on
        // the current day.
        assertTrue(texts.toString(), texts.contains(FormatterUtil.formatEventDay(app, new Date())));
        assertTrue(texts.toString(), texts.contains("Designing for bad networks"));

        agendaSwitch.performClick();
        idle(500);
        // The second click removes the talk; both the grid block and the still-open agenda screen
        // update, and the agenda then shows its empty text.
        assertEquals(View.GONE, talkBlock(schedule, "talk_nws_07").findViewById(R.id.checkedImageView).getVisibility());
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.emptyAgendaTextView).getVisibility());
    }

    @Test
    public void aRatingIsSavedOnceAndThenFixed() throws Exception {
        SchedulerActivity schedule = openSchedule();
        talkBlock(schedule, "talk_nws_10").performClick();
        idle(500);
        RatingBar ratingBar = schedule.findViewById(R.id.talkRatingBar);
        // Before any rating the bar accepts input.
        assertFalse(ratingBar.isIndicator());
        // As the bar reports a user's touch.
        ratingBar.setRating(2);
        ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 2, true);
        idle(300);

        // Rating opens a dialog asking for written feedback, and the rating is stored only on its
        // positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedbackEditText)).setText("Too fast");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);

        Document feedback = null;
        // All documents are scanned and the last with type FeedBack is kept.
        for (QueryRow row : database().createAllDocumentsQuery().run()) {
            if ("FeedBack".equals(row.getDocument().getProperty("type"))) {
                feedback = row.getDocument();
            }
        }
        assertNotNull(feedback);
        assertEquals("talk_nws_10", feedback.getProperty("talkId"));
        // assertEquals(2, ...) boxes 2 as an Integer, so this passes only if the rate is stored as
        // an Integer; a Long or Double 2 would fail.
        assertEquals(2, feedback.getProperty("rate"));
        assertEquals("Too fast", feedback.getProperty("text"));
        // Once saved, the bar turns into an indicator fixed at the given rating.
        assertTrue(ratingBar.isIndicator());
        assertEquals(2f, ratingBar.getRating(), 0f);
    }

    @Test
    public void backTwiceOnTheScheduleExits() {
        SchedulerActivity schedule = openSchedule();
        schedule.onBackPressed();
        // One Back press leaves the schedule open; only a second one finishes it.
        assertFalse(schedule.isFinishing());
        schedule.onBackPressed();
        assertTrue(schedule.isFinishing());
    }
}
