package com.calvivel.eventor.singleevent;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivel.eventor.AppRunner;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Reaches the single-event app's screens as a user does, from the launcher through the drawer,
 * once the event's documents have arrived, and reads lists, rows and texts off them.
 */
public abstract class EventApp extends AppRunner {

    protected static void waitForEvent() {
        waitForSync("news_nws_002");
    }

    /**
     * The schedule that the launcher opens.
     */
    protected SchedulerActivity openSchedule() {
        waitForEvent();
        launch();
        SchedulerActivity schedule = startNext();
        waitFor("the talks", 10000, () -> talkBlock(schedule, "talk_nws_02") != null);
        return schedule;
    }

    protected static View talkBlock(SchedulerActivity schedule, String talkId) {
        return schedule.getWindow().getDecorView().findViewWithTag(talkId);
    }

    protected <T extends Activity> T openFromDrawer(NavigationDrawerMenu item) {
        return tapDrawer(openSchedule(), item);
    }

    /**
     * Taps the drawer item and starts the screen that it asks for.
     */
    protected <T extends Activity> T tapDrawer(Activity screen, NavigationDrawerMenu item) {
        tapMenu(screen, item);
        T next = startNext();
        idle(700);
        return next;
    }

    protected static ListView list(Activity screen) {
        return (ListView) find(screen.findViewById(R.id.list_container), ListView.class);
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The first text of each row: a section's title or an item's title or name.
     */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(shownTexts(row(list, i)).get(0));
        }
        return rows;
    }

    protected static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
        idle(500);
    }

    protected static View details(Activity screen) {
        return screen.findViewById(R.id.detail_container);
    }

    /**
     * Waits until the view shows a downloaded image of the width given (the stub is 48 pixels wide).
     */
    protected static void waitForImage(ImageView view, int width) {
        waitFor("an image " + width + " pixels wide", 10000, () -> {
            Drawable drawable = view.getDrawable();
            return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == width;
        });
    }

    protected static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.tool_bar)).getMenu().findItem(id);
    }

    /**
     * Changes the configuration (e.g. "+land") as a rotation does; returns the screen that
     * replaces this one.
     */
    protected static UniversalActivity rotate(UniversalActivity screen, String qualifiers) {
        Fragment retainedList = screen.getSupportFragmentManager().findFragmentById(R.id.list_container);
        RuntimeEnvironment.setQualifiers(qualifiers);
        screen.recreate();
        idle(1000);
        return (UniversalActivity) retainedList.getActivity();
    }

    /**
     * Sends the view a touch that went down at downTime and had reached action at eventTime.
     */
    protected static void touch(View view, long downTime, long eventTime, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
    }

    /**
     * Taps the text view where the text shows; this needs the real text layout of
     * GraphicsMode NATIVE.
     */
    protected static void tapText(TextView view, String text) {
        Layout layout = view.getLayout();
        int offset = view.getText().toString().indexOf(text) + 1;
        int line = layout.getLineForOffset(offset);
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        touch(view, now, now, MotionEvent.ACTION_DOWN, x, y);
        touch(view, now, now + 50, MotionEvent.ACTION_UP, x, y);
        idle(200);
    }

    private static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
