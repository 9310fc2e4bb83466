package com.calvivel.eventor.multievent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvivel.eventor.AppRunner;
import com.calvivel.eventor.R;
import com.calvivel.eventor.StandIn;
import com.calvivel.eventor.fragments.EventsFragment;

import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the multi-event screens (tabs, rows, toolbar menu, drawer), on top of
 * AppRunner.
 */
public abstract class EventsRunner extends AppRunner {

    /**
     * Runs the main looper while the window draws its frames, as the screen would: Robolectric
     * draws nothing by itself, so a pager's scroll to the chosen page only ends this way.
     */
    protected static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            idle(20);
            root.draw(new Canvas(bitmap));
        }
    }

    protected static void selectTab(Activity activity, String title) {
        TabLayout tabs = activity.findViewById(R.id.eventsTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                settle(activity);
                return;
            }
        }
        fail("no tab " + title);
    }

    /**
     * The events list of the tab "past" or "upcoming".
     */
    protected static ListView eventsList(FragmentActivity activity, String listType) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventsFragment && fragment.getView() != null
                    && listType.equals(fragment.getArguments().getString(EventsFragment.EXTRA_KEY_EVENTS_LIST_TYPE))) {
                return (ListView) fragment.getView();
            }
        }
        return null;
    }

    protected static void waitForRows(FragmentActivity activity, String listType) {
        waitFor(listType + " events", 30000, () -> eventsList(activity, listType) != null && eventsList(activity, listType).getCount() > 0);
    }

    protected static void tapRow(AbsListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        idle(300);
    }

    protected static void chooseMenuItem(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle(300);
    }

    /**
     * Starts the activity that the app asks for, waiting while the app's other threads work.
     */
    protected <T extends Activity> T startWhenAsked() {
        waitFor("an activity to start", 30000, () -> shadowOf(app).peekNextStartedActivity() != null);
        return startNext();
    }

    /**
     * An event's days (from the stand-in's data, which dates them from the day it started) as
     * Android writes a date range, e.g. "December 18 – 19, 2026".
     */
    protected static String dateRange(String eventId) {
        Map<String, Object> event = database().getExistingDocument(eventId).getProperties();
        return DateUtils.formatDateRange(RuntimeEnvironment.getApplication(), noon(event.get("startDay")), noon(event.get("endDay")),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_UTC);
    }

    private static long noon(Object day) {
        return Instant.parse(day + "T12:00:00Z").toEpochMilli();
    }

    protected static int imageWidth(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    /**
     * The local document's current revision as the stand-in Sync Gateway has it, once pushed.
     */
    protected static String pushed(String id) {
        String revision = id + "?rev=" + database().getExistingDocument(id).getCurrentRevisionId();
        String[] body = new String[1];
        waitFor(id + " on the server", 30000, () -> (body[0] = StandIn.document(revision)) != null);
        return body[0];
    }
}
