/*
 * Covers the venue screens and outgoing links: double-tap zoom on the plan, the map view and its
 * type spinner, the about screen's address opening the map, the event's hashtag opening in the
 * Twitter app when one can handle it and in a browser otherwise, and taps on links inside
 * description texts. Started activities are read from Robolectric's recorded intents rather than
 * launched for real.
 */
package com.calvivel.eventor.singleevent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.MapsActivity;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The venue's map and plan, the event's Twitter hashtag, and the links in descriptions (whose taps
 * need the real text layout of GraphicsMode NATIVE).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VenueTest extends EventApp {

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Index 0 of the 3x3 matrix values is the horizontal scale, MSCALE_X.
        return values[0];
    }

    @Test
    public void mapShowsTheZoomablePlanAndTheVenuesMarkerFromDrawerAndAddress() throws Exception {
        MapsActivity maps = openFromDrawer(NavigationDrawerMenu.MAP);
        ImageView plan = maps.findViewById(R.id.planTouchImageView);
        // The plan must be loaded before its fitted scale means anything.
        waitForImage(plan, 400);
        float fitted = scale(plan);
        long now = SystemClock.uptimeMillis();
        // Two taps at the same point, the second starting 150 ms after the first and each lasting
        // 50 ms, form a double tap, which must exactly double the fitted scale.
        for (long down : new long[]{now, now + 150}) {
            touch(plan, down, down, MotionEvent.ACTION_DOWN, 100, 100);
            touch(plan, down, down + 50, MotionEvent.ACTION_UP, 100, 100);
        }
        assertEquals(2 * fitted, scale(plan), 0.001);

        maps.findViewById(R.id.mapButton).performClick();
        idle(300);
        // The container's first child is a TextView whose text lists the map type, the venue's
        // marker and the camera, so the checks compare plain text.
        TextView map = (TextView) ((ViewGroup) maps.findViewById(R.id.locationFragmentsContainer)).getChildAt(0);
        assertEquals("Map: Normal\nMarker: Harbour Congress Centre, Kaiplatz 1, 20457 Hamburg at 53.5413, 9.9841"
                + "\nCamera: 53.5413, 9.9841 zoom 14.0", map.getText().toString());
        Spinner mapTypes = maps.findViewById(R.id.mapTypeSpinner);
        String[] shown = {"Map: Normal", "Map: Satellite", "Map: Hybrid"};
        // Starting from position 0, the order 1, 2, 0 makes every selection a change; a spinner
        // does not report reselecting its current position.
        for (int position : new int[]{1, 2, 0}) {
            mapTypes.setSelection(position);
            idle(300);
            assertTrue(map.getText().toString().startsWith(shown[position] + "\n"));
        }

        Activity about = tapDrawer(maps, NavigationDrawerMenu.ABOUT);
        about.findViewById(R.id.addressTextView).performClick();
        // The about screen's address opens the map screen.
        assertTrue(startNext() instanceof MapsActivity);
    }

    @Test
    public void twitterOpensTheHashtagPreferringTheTwitterApp() throws Exception {
        Activity schedule = openSchedule();
        tapMenu(schedule, NavigationDrawerMenu.TWITTER);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://twitter.com/hashtag/NWSummit?src=tweets", browser.getDataString());
        // With no app for it, the hashtag page goes to any browser, so the intent names no
        // package.
        assertNull(browser.getPackage());

        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.UrlInterpreterActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("twitter.com", null);
        // Registering an activity whose filter accepts VIEW intents on the service's https host
        // makes the app target that package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, filter);
        tapMenu(schedule, NavigationDrawerMenu.TWITTER);
        assertEquals("com.twitter.android", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void linksInDescriptionsOpenTheirTargetOrSaySoWhenNothingCan() {
        Activity about = openFromDrawer(NavigationDrawerMenu.ABOUT);
        TextView description = about.findViewById(R.id.descriptionTextView);
        tapText(description, "summit.example.org");
        assertEquals("https://summit.example.org/programme", shadowOf(app).getNextStartedActivity().getDataString());

        Activity news = tapDrawer(about, NavigationDrawerMenu.NEWS);
        tapRow(list(news), 0);
        tapText(details(news).findViewById(R.id.descriptionTextView), "https://summit.example.org/venue");
        assertEquals("https://summit.example.org/venue", shadowOf(app).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an intent that nothing resolves throws, so nothing is
        // recorded and the app shows the toast instead.
        shadowOf(app).checkActivities(true);
        tapText(description, "summit.example.org");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Could not open the link", ShadowToast.getTextOfLatestToast());
    }
}
