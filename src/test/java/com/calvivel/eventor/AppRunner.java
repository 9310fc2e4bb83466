package com.calvivel.eventor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.Replication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: it starts the launcher activity from the
 * manifest and each activity that the app starts, and runs the main looper while the app's
 * other threads (replication, Volley) work. The stand-in servers must be running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {

    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * The app's singletons, and with them its database, outlive a test inside one JVM, while each
     * test gets a new application with empty preferences: those are carried over, so that the
     * device stays whole from one test to the next.
     */
    private static Map<String, ?> savedPreferences;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    private SharedPreferences preferences() {
        return app.getSharedPreferences("com.calvivel.eventor", Context.MODE_PRIVATE);
    }

    @Before
    public void restorePreferences() {
        if (savedPreferences != null) {
            SharedPreferences.Editor editor = preferences().edit().clear();
            for (Map.Entry<String, ?> entry : savedPreferences.entrySet()) {
                if (entry.getValue() instanceof String) {
                    editor.putString(entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof Long) {
                    editor.putLong(entry.getKey(), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    editor.putInt(entry.getKey(), (Integer) entry.getValue());
                }
            }
            editor.commit();
        }
    }

    /**
     * Ends the activities that the test started, as Android does when the app goes away.
     */
    @After
    public void closeApp() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).close();
        }
        savedPreferences = preferences().getAll();
    }

    /**
     * Runs the main looper, with its clock, until the condition holds; fails after the timeout.
     */
    protected static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the main looper for the given time.
     */
    protected static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor("time", ms + 1000, () -> System.currentTimeMillis() >= end);
    }

    protected static Database database() {
        return ApplicationHelper.getDatabaseHelper().getDatabase();
    }

    protected static void waitForDocument(String id) {
        waitFor("document " + id, 30000, () -> database().getExistingDocument(id) != null);
    }

    /**
     * Waits until the document has arrived and the replication has been idle for a while: the
     * pull reports a change a moment after it first falls idle, which shows the sync indicator.
     */
    protected static void waitForSync(String documentId) {
        waitForDocument(documentId);
        long[] quietSince = {0};
        waitFor("the end of the synchronisation", 60000, () -> {
            boolean quiet = !ApplicationHelper.getDatabaseHelper().isSyncInProgress();
            for (Replication replication : database().getAllReplications()) {
                quiet &= replication.getStatus() != Replication.ReplicationStatus.REPLICATION_ACTIVE;
            }
            if (!quiet) {
                quietSince[0] = 0;
            } else if (quietSince[0] == 0) {
                quietSince[0] = System.currentTimeMillis();
            }
            return quietSince[0] != 0 && System.currentTimeMillis() - quietSince[0] >= 1500;
        });
    }

    /**
     * Starts the launcher activity that the manifest names, as the home screen would.
     */
    protected Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Creates, starts, resumes and shows the activity that the intent names.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
            controllers.add(controller);
            T activity = (T) controller.create().get();
            // As on Android, an activity that finishes in onCreate is not started.
            if (!activity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            idle(300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the activity that the app asked for last.
     */
    protected <T extends Activity> T startNext() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return start(intent);
    }

    protected static AbsListView drawerMenu(Activity screen) {
        return (AbsListView) ((ViewGroup) screen.findViewById(R.id.menuContainer)).getChildAt(0);
    }

    /**
     * Taps the item of the screen's drawer menu.
     */
    protected static void tapMenu(Activity screen, NavigationDrawerMenu item) {
        AbsListView menu = drawerMenu(screen);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i) == item) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        fail(item + " is not in the drawer");
    }

    /**
     * The trimmed texts of the text views below the view that are on the screen, in layout order.
     */
    protected static List<String> visibleTexts(View view) {
        return texts(view, shown -> shown.getGlobalVisibleRect(new Rect()));
    }

    /**
     * The trimmed texts of the text views below the view that are not hidden, also those scrolled
     * out of sight.
     */
    protected static List<String> shownTexts(View view) {
        return texts(view, shown -> true);
    }

    private static List<String> texts(View view, Predicate<View> onScreen) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE || !onScreen.test(view)) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), onScreen));
            }
        }
        return texts;
    }

    protected static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
