/*
 * Exercises the toolbar search on the speakers list and the share action on news details. The
 * search state is read through the MenuItem's action view, and query returns null while it is
 * collapsed, which lets tests tell a closed search from an empty query. The query is followed
 * through opening a detail, Back and rotation; after every rotate the menu item is fetched again
 * from the activity that rotate returns.
 */
package com.calvivel.eventor.singleevent;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching a list from the toolbar, and sharing the detail that is open.
 */
public class SearchAndShareTest extends EventApp {

    /**
     * The unfiltered list, where each single letter is a section header placed before the names
     * that start with it.
     */
    private static final List<String> SPEAKERS =
            Arrays.asList("A", "Aiko Tanaka", "J", "Jonas Weber", "L", "Liam O'Connor", "M", "Maya Lindqvist");

    /**
     * setQuery with submit false changes only the text, as typing does; the idle lets the filter
     * apply.
     */
    private static void type(MenuItem search, String query) {
        ((SearchView) search.getActionView()).setQuery(query, false);
        idle(200);
    }

    private static String query(MenuItem search) {
        // Null when collapsed, otherwise the current query text.
        return search.isActionViewExpanded() ? ((SearchView) search.getActionView()).getQuery().toString() : null;
    }

    @Test
    public void searchFiltersAsOneTypesSurvivesADetailAndRotationUntilClosed() {
        UniversalActivity speakers = openFromDrawer(NavigationDrawerMenu.SPEAKERS);
        MenuItem search = menuItem(speakers, R.id.action_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        // The match ignores case and filtered rows carry no headers: "l" keeps the two names
        // containing an l or L and drops the two without one.
        type(search, "l");
        assertEquals(Arrays.asList("Liam O'Connor", "Maya Lindqvist"), rows(list(speakers)));
        // "lin" is contained only in the last surname, leaving one row.
        type(search, "lin");
        assertEquals(Arrays.asList("Maya Lindqvist"), rows(list(speakers)));

        tapRow(list(speakers), 0);
        // The name is the second text of the speaker detail.
        assertEquals("Maya Lindqvist", shownTexts(details(speakers)).get(1));
        speakers.onBackPressed();
        idle(300);
        // Back from the detail keeps the search open with its query and the list still filtered.
        assertEquals("lin", query(search));
        assertEquals(Arrays.asList("Maya Lindqvist"), rows(list(speakers)));

        tapRow(list(speakers), 0);
        // Rotation to landscape recreates the activity with the detail open, and the restored
        // search still holds "lin".
        speakers = rotate(speakers, "+land");
        search = menuItem(speakers, R.id.action_search);
        assertEquals("lin", query(search));
        assertEquals(Arrays.asList("Maya Lindqvist"), rows(list(speakers)));

        // Closed by the user (back in portrait, where no selected row is scrolled to), it stays
        // closed when the list comes back after a detail.
        speakers = rotate(speakers, "+port");
        speakers.onBackPressed();
        idle(300);
        search = menuItem(speakers, R.id.action_search);
        // Collapsing the search clears the filter and brings the headers back.
        search.collapseActionView();
        idle(300);
        assertEquals(SPEAKERS, rows(list(speakers)));
        tapRow(list(speakers), 1);
        speakers.onBackPressed();
        idle(300);
        // After a detail and Back the search stays collapsed, so query returns null.
        assertEquals(null, query(menuItem(speakers, R.id.action_search)));
        assertEquals(SPEAKERS, rows(list(speakers)));

        UniversalActivity agenda = tapDrawer(speakers, NavigationDrawerMenu.AGENDA);
        // The agenda screen does not offer search.
        assertFalse(menuItem(agenda, R.id.action_search).isVisible());
    }

    @Test
    public void shareSendsTheEventItsLinkAndTheOpenItemsTitle() {
        UniversalActivity news = openFromDrawer(NavigationDrawerMenu.NEWS);
        assertFalse(menuItem(news, R.id.action_share).isVisible());
        tapRow(list(news), 1);
        assertTrue(menuItem(news, R.id.action_share).isVisible());

        // Share goes through a chooser wrapping an ACTION_SEND intent.
        shadowOf(news).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text joins the event's name, its web link and the open news item's title with
        // newlines.
        assertEquals("Northwind Mobile Summit\nhttp://www.conference-app.example/ui/conference/ev_nwsummit\n"
                + "Full programme published", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
