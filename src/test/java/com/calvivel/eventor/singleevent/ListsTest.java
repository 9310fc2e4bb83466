/*
 * Opens each drawer list of the single-event app and checks row texts, order, pictures and details
 * against the synced event data. dayHeader derives a Day document's header text and stageColours
 * reads a row's stage gradient; the list, row and details lookups come from EventApp. Two tests
 * write extra documents into the local database, a talk without speakers and an undated news item,
 * then wait for the live list to grow before checking where the item lands.
 */
package com.calvivel.eventor.singleevent;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The event's lists from the drawer (talks, speakers, sponsors, exhibitors, news) and their details.
 */
public class ListsTest extends EventApp {

    /**
     * The list header of a Day document's date, e.g. "December 18".
     */
    private static String dayHeader(String dayId) throws Exception {
        // Parsing and formatting both in UTC with the US locale keeps the header on the stored
        // date; a local time zone west of UTC would otherwise show the previous day.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat header = new SimpleDateFormat("MMMM d", Locale.US);
        header.setTimeZone(TimeZone.getTimeZone("UTC"));
        return header.format(day.parse((String) database().getExistingDocument(dayId).getProperty("date")));
    }

    /**
     * Throws ClassCastException if the stage view's background is not a GradientDrawable.
     */
    private static int[] stageColours(View row) {
        return ((GradientDrawable) row.findViewById(R.id.stageColorView).getBackground()).getColors();
    }

    @Test
    public void talksListTheRealTalksByDayAndOpenTheirDetails() throws Exception {
        UniversalActivity talks = openFromDrawer(NavigationDrawerMenu.TALKS);
        ListView list = list(talks);
        // Thirteen rows: a header, six talks at indexes 1 to 6, the second header at 7, then five
        // talks at 8 to 12.
        assertEquals(Arrays.asList(dayHeader("day_nws_1"), "Keynote: Offline-first, for real",
                "Workshop: Building a sync layer", "Sync conflicts without tears", "Fast lists on slow phones",
                "Designing for bad networks", "Panel: The next five years of mobile",
                dayHeader("day_nws_2"), "Push notifications done right", "Workshop: Testing Android apps",
                "Accessibility is a feature", "Lightning talks", "Closing keynote: Ship it, then sync it"), rows(list));

        // A talk row shows its title, its speaker and a time line containing the start and end,
        // here 10:00 and 11:00.
        List<String> keynote = shownTexts(row(list, 1));
        assertEquals(Arrays.asList("Keynote: Offline-first, for real", "Maya Lindqvist"), keynote.subList(0, 2));
        assertTrue(keynote.get(2), keynote.get(2).matches(".*10:00.*11:00.*"));
        // Row 3 has several speakers, which the row shows as "Multiple speakers".
        assertEquals("Multiple speakers", shownTexts(row(list, 3)).get(1));
        assertEquals(2, shownTexts(row(list, 11)).size()); // "Lightning talks" has no speaker line
        // Rows 1 and 2 are on different stages, each shown as a two-colour gradient.
        assertArrayEquals(new int[]{Color.parseColor("#1565C0"), Color.parseColor("#42A5F5")}, stageColours(row(list, 1)));
        assertArrayEquals(new int[]{Color.parseColor("#2E7D32"), Color.parseColor("#66BB6A")}, stageColours(row(list, 2)));

        // A talk without a speaker list still shows its time.
        Map<String, Object> farewell = new HashMap<>(database().getExistingDocument("talk_nws_15").getUserProperties());
        // The copy of talk_nws_15, the last talk, loses speakerIds and gets 90 minutes, so
        // talk_nws_16 lands last at index 13 of 14 and shows 4:30 to 6:00.
        farewell.remove("speakerIds");
        farewell.put("title", "Farewell drinks");
        farewell.put("duration", 90);
        database().getDocument("talk_nws_16").putProperties(farewell);
        waitFor("the new talk", 10000, () -> list.getCount() == 14);
        List<String> farewellRow = shownTexts(row(list, 13));
        assertEquals("Farewell drinks", farewellRow.get(0));
        assertTrue(farewellRow.toString(), farewellRow.size() == 2 && farewellRow.get(1).matches(".*4:30.*6:00.*"));

        // In portrait, opening a talk hides the list; details texts 1 to 3 are its title, the
        // stage name and the same time text as its row.
        tapRow(list, 1);
        List<String> details = shownTexts(details(talks));
        assertEquals(Arrays.asList("Keynote: Offline-first, for real", "Main Hall", keynote.get(2)), details.subList(1, 4));
        assertTrue(details.toString(), details.contains("Maya Lindqvist"));
        assertFalse(list.isShown());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheTalksSitBesideTheFirstTalksDetails() {
        UniversalActivity talks = openFromDrawer(NavigationDrawerMenu.TALKS);
        assertTrue(list(talks).isShown());
        // In landscape, the list stays visible and position 1, the first talk after the header, is
        // checked and shown beside it.
        assertEquals(1, list(talks).getCheckedItemPosition());
        assertEquals("Keynote: Offline-first, for real", shownTexts(details(talks)).get(1));
    }

    @Test
    public void speakersRunFromAToZWithPicturesAndListTheirTalks() {
        UniversalActivity speakers = openFromDrawer(NavigationDrawerMenu.SPEAKERS);
        ListView list = list(speakers);
        // Letter headers sit at even positions, so the loop visits the speakers at positions 1, 3,
        // 5 and 7 and waits for each 120-pixel picture.
        assertEquals(Arrays.asList("A", "Aiko Tanaka", "J", "Jonas Weber", "L", "Liam O'Connor", "M", "Maya Lindqvist"), rows(list));
        for (int i = 1; i < list.getCount(); i += 2) {
            waitForImage((ImageView) row(list, i).findViewById(R.id.imageView), 120);
        }

        tapRow(list, 7);
        View details = details(speakers);
        assertEquals(Arrays.asList("Maya Lindqvist", "Principal Engineer, Fjordsoft", "Norway"), shownTexts(details).subList(1, 4));
        waitForImage((ImageView) details.findViewById(R.id.imageView), 120);
        // The container also holds children without a titleTextView, which the loop skips, so the
        // click below on child 3 uses a child index that does not match the title index.
        ViewGroup talks = details.findViewById(R.id.talk_list_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < talks.getChildCount(); i++) {
            TextView title = talks.getChildAt(i).findViewById(R.id.titleTextView);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        assertEquals(Arrays.asList("Keynote: Offline-first, for real", "Designing for bad networks",
                "Closing keynote: Ship it, then sync it"), titles);

        ((View) talks.getChildAt(3)).performClick();
        idle(500);
        assertEquals("Designing for bad networks", shownTexts(details(speakers)).get(1));
    }

    @Test
    public void sponsorsComeUnderTheirGroupsByPriority() {
        UniversalActivity sponsors = openFromDrawer(NavigationDrawerMenu.SPONSORS);
        ListView list = list(sponsors);
        // Each group header comes first, with its sponsors after it, so row 2 is Northbank.
        assertEquals(Arrays.asList("Gold sponsors", "Fjordsoft", "Northbank", "Silver sponsors", "Pixelforge"), rows(list));

        tapRow(list, 2);
        View details = details(sponsors);
        // Details texts 1 to 4 are the name, the group, the site and the description.
        assertEquals(Arrays.asList("Northbank", "Gold sponsors", "https://northbank.example.com",
                "Northbank supports the summit."), shownTexts(details).subList(1, 5));
        waitForImage((ImageView) details.findViewById(R.id.imageView), 120);
    }

    @Test
    public void exhibitorsAndNewsNewestFirstOpenTheirDetails() throws Exception {
        UniversalActivity exhibitors = openFromDrawer(NavigationDrawerMenu.EXHIBITORS);
        // Exhibitors are sorted with letter headers, so row 3 is Tidepool Devices.
        assertEquals(Arrays.asList("L", "Lumen Labs", "T", "Tidepool Devices"), rows(list(exhibitors)));
        tapRow(list(exhibitors), 3);
        assertEquals(Arrays.asList("Tidepool Devices", "https://tidepool.example.com", "Rugged test phones, booth 12."),
                shownTexts(details(exhibitors)).subList(1, 4));
        waitForImage((ImageView) details(exhibitors).findViewById(R.id.imageView), 120);

        // tapDrawer moves on from the exhibitors screen without launching the app again.
        UniversalActivity news = tapDrawer(exhibitors, NavigationDrawerMenu.NEWS);
        assertEquals(Arrays.asList("Doors open at 9:00", "Full programme published"), rows(list(news)));
        // News without a date comes last.
        Map<String, Object> undated = new HashMap<>(database().getExistingDocument("news_nws_001").getUserProperties());
        // Dropping createDate leaves the copy undated, so it must sort after both dated items; its
        // createdDate is copied from news_nws_002.
        undated.remove("createDate");
        undated.put("title", "Lost and found");
        undated.put("createdDate", database().getExistingDocument("news_nws_002").getProperty("createdDate"));
        database().getDocument("news_nws_003").putProperties(undated);
        waitFor("the undated news", 10000, () -> list(news).getCount() == 3);
        assertEquals(Arrays.asList("Doors open at 9:00", "Full programme published", "Lost and found"), rows(list(news)));
        // Row 1 is the older dated item, whose details show its title, its link and its text.
        tapRow(list(news), 1);
        assertEquals(Arrays.asList("Full programme published", "https://summit.example.org/programme",
                "All talks and workshops are now in the schedule."), shownTexts(details(news)).subList(1, 4));
        waitForImage((ImageView) details(news).findViewById(R.id.imageView), 120);
    }
}
