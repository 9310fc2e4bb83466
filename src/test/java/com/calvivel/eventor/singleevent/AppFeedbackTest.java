/*
 * Tests the single-event app's request for feedback about itself and drives the time on
 * Robolectric's main looper so that a delayed request comes due. askLater stores a due time one
 * minute ahead, hides the app with onTrimMemory, reopens the schedule and lets the minute pass
 * until the dialog shows. rate sets stars and calls the listener as a touch would. The first two
 * tests read the FeedbackManager document for ev_nwsummit; the last writes extra events through
 * putTestEvent and put to check EventManager's last-day and talk-hour answers.
 */
package com.calvivel.eventor.singleevent;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RatingBar;

import com.calvivel.eventor.R;
import com.calvivel.eventor.StandIn;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.FeedbackManager;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.PreferencesUtil;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The single-event app asks for feedback about itself.
 */
public class AppFeedbackTest extends EventApp {

    /**
     * Robolectric's clock, which the Android classes read (DateUtils.isToday here), starts in
     * 1970: it is set to the time of day, as a device's is.
     */
    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * Comes back from the background with the feedback due in a minute, and lets the minute pass.
     */
    private AlertDialog askLater() {
        // The event's documents must be stored before the schedule can open.
        waitForEvent();
        // The due time is 60,000 ms from now by the wall clock, which setClock has also given the
        // Robolectric clock.
        PreferencesUtil.setFeedbackLaterTime(app, System.currentTimeMillis() + 60 * 1000);
        // TRIM_MEMORY_UI_HIDDEN is the level Android sends when the app's UI leaves the screen, so
        // the app is treated as having gone to the background.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        openSchedule();
        // The minute has not passed yet, so no dialog may show yet.
        assertNull(ShadowDialog.getLatestDialog());
        // idleFor advances the looper clock, running the posts that became due during that minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void rate(Dialog dialog, float stars) {
        RatingBar ratingBar = dialog.findViewById(R.id.feedbackRatingBar);
        // Setting the bar alone would not report a user's change, so the listener is also called
        // with fromUser true.
        ratingBar.setRating(stars);
        // As the bar reports a user's touch.
        ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, stars, true);
    }

    @Test
    public void laterAsksAgainInAnHourAndALowRatingIsRecordedWithItsComment() {
        AlertDialog later = askLater();
        // Later hides this dialog; it must not return at 58 minutes, but a new one shows at 61,
        // which bounds the delay between those two times.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(58));
        assertSame(later, ShadowDialog.getLatestDialog());
        assertFalse(later.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Two stars is a low rating, so the button turns into Submit and the comment is kept.
        rate(dialog, 2);
        ((EditText) dialog.findViewById(R.id.feedbackEditText)).setText("Hard to find the rooms");
        assertEquals(app.getString(R.string.button_title_submit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Turning the phone keeps the rating.
        dialog.getOwnerActivity().recreate();
        // The recreated activity shows a new dialog, which must still be open and keep the rating.
        idle(1000);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);

        // The feedback is keyed by event id; later is 1 from the single Later press, and
        // eventRevision matches the event document's current revision.
        Document feedback = FeedbackManager.getInstance(app).getAppFeedback("ev_nwsummit");
        assertEquals(1, feedback.getProperty("later"));
        assertEquals(2, feedback.getProperty("rate"));
        assertEquals("Hard to find the rooms", feedback.getProperty("text"));
        assertEquals(true, feedback.getProperty("submit"));
        assertEquals(database().getExistingDocument("ev_nwsummit").getCurrentRevisionId(), feedback.getProperty("eventRevision"));
        // Polls for up to 30 s until StandIn.document returns the feedback at exactly its current
        // revision.
        waitFor("the pushed feedback", 30000, () -> StandIn.document(feedback.getId() + "?rev=" + feedback.getCurrentRevisionId()) != null);
    }

    @Test
    public void aHighRatingLeadsToTheStore() {
        AlertDialog dialog = askLater();
        // Five stars leads to the store: submitting starts an intent whose data ends with the
        // app's package id and sets goToStore.
        rate(dialog, 5);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);

        Intent store = shadowOf(app).getNextStartedActivity();
        assertTrue(store.getDataString().endsWith("details?id=com.calvivel.eventor"));
        assertEquals(true, FeedbackManager.getInstance(app).getAppFeedback("ev_nwsummit").getProperty("goToStore"));
    }

    /**
     * Writes one Day per date, with id eventId_date, then two 30-minute talks on the last date at
     * 06:00 and 10:00 UTC; days must not be empty, or days[days.length - 1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void putTestEvent(String eventId, String... days) throws CouchbaseLiteException {
        for (String day : days) {
            put(eventId + "_" + day, "Day", eventId, "date", day, "stageIds", Arrays.asList("stage_nws_main"));
        }
        put(eventId + "_first", "Talk", eventId, "start", days[days.length - 1] + "T06:00:00.000+0000", "duration", 30,
                "stageId", "stage_nws_main", "speakerIds", Arrays.asList());
        put(eventId + "_last", "Talk", eventId, "start", days[days.length - 1] + "T10:00:00.000+0000", "duration", 30,
                "stageId", "stage_nws_main", "speakerIds", Arrays.asList());
    }

    /**
     * properties are key and value pairs, e.g. "duration", 30 becomes duration=30; an odd count
     * throws at properties[i + 1], and a repeated key overwrites type, eventId or createdDate.
     */
    private static void put(String id, String type, String eventId, Object... properties) throws CouchbaseLiteException {
        Map<String, Object> document = new HashMap<>();
        document.put("type", type);
        document.put("eventId", eventId);
        document.put("createdDate", "2026-01-01T00:00:00.000+0000");
        for (int i = 0; i < properties.length; i += 2) {
            document.put((String) properties[i], properties[i + 1]);
        }
        database().getDocument(id).putProperties(document);
    }

    @Test
    public void onlyTheLastDayOfAnEventAsksFromTheMiddleOfItsTalks() throws CouchbaseLiteException {
        waitForEvent();
        // One day in milliseconds is 86,400,000.
        long day = 24 * 60 * 60 * 1000;
        String today = FormatterUtil.formatCouchBaseDay(new Date());
        // ev_endstoday runs from yesterday to today and ev_endstomorrow from today to tomorrow, so
        // only the first ends today.
        putTestEvent("ev_endstoday", FormatterUtil.formatCouchBaseDay(new Date(System.currentTimeMillis() - day)), today);
        putTestEvent("ev_endstomorrow", today, FormatterUtil.formatCouchBaseDay(new Date(System.currentTimeMillis() + day)));

        EventManager events = EventManager.getInstance(app);
        assertTrue(events.isCurrentDayTheLast("ev_endstoday"));
        assertFalse(events.isCurrentDayTheLast("ev_endstomorrow"));
        // An event with no Day documents is never on its last day.
        assertFalse(events.isCurrentDayTheLast("ev_unknown"));
        // Talks from 6:00 to 10:00 give 8; a day without talks gives 12.
        assertEquals(8, events.getAverageTalksHour(new Date(), "ev_endstoday"));
        assertEquals(12, events.getAverageTalksHour(new Date(), "ev_unknown"));
        assertNotNull(events.getEventDays("ev_endstoday"));
    }
}
