/*
 * Application entry point that sets up crash reporting and analytics, opens the local database
 * through ApplicationHelper, and then starts sync replications for the current profile. In a
 * single-event build, a profile with no subscriptions is first subscribed to the configured event,
 * which is also saved as the current event. The class also keeps a static background flag and
 * lazily builds an analytics Tracker.
 */
package com.calvivel.eventor;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.calvivel.eventor.managers.couchdb.DatabaseHelper;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import io.fabric.sdk.android.Fabric;

public class EventorApplication extends Application {

    /**
     * Starts as true so the first launch counts as a return from background; within this class it
     * is only ever set to true.
     */
    public static boolean wasBackground = true;
    private static final String TAG = EventorApplication.class.getSimpleName();

    private static boolean isDebuggable;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        AnalyticsLogUtil.initGoogleAnalytics(this);

        // Bitwise test of the debuggable bit in the installed app's flags.
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Must run before getDatabaseHelper below, which would otherwise return null.
        initDatabase();
        DatabaseHelper databaseHelper = ApplicationHelper.getDatabaseHelper();

        if (ApplicationHelper.initSingleEventId(this)) {
            LogUtil.logDebug(TAG, "EventorApplication isSingleEventApp");
            String eventId = ApplicationHelper.getSingleEventId();
            Profile profile = ProfileManager.getInstance(getApplicationContext()).getProfile(true);

            // subscribe to single event if needs
            if (profile.getSubscribedEvents().isEmpty()) {
                // The profile is subscribed only when it has no subscriptions, so an existing
                // subscription set is left untouched.
                EventManager.getInstance(this).subscribeSingleEvent(eventId, profile);
                PreferencesUtil.setCurrentEventID(this, eventId);
            }

            // Only single-event mode passes the extra true argument.
            databaseHelper.runSyncReplications(profile, true);
        } else {
            LogUtil.logDebug(TAG, "EventorApplication NOT SEA");
            databaseHelper.runSyncReplications(ProfileManager.getInstance(getApplicationContext()).getProfile(true));
        }

        // The stored database version is written on every launch, after sync has been started.
        PreferencesUtil.setDatabaseVersion(this, DatabaseHelper.DATABASE_UPDATE_VERSION);
    }

    private void initDatabase() {
        ApplicationHelper.initDatabaseHelper(ApplicationHelper.initCouchdb(this), this);
    }

    public static boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Determine which lifecycle or system event was raised.
        switch (level) {

                 /*
                 The user interface has moved to the background.
                 */
            case TRIM_MEMORY_UI_HIDDEN:
                // Only the UI-hidden level is handled; all other trim levels are ignored.
                wasBackground = true;
                LogUtil.logDebug(TAG, "Application is in BACKGROUND");
                break;       }
    }

    /**
     * Synchronized so that concurrent first callers build only one tracker, which is then reused.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("UA-XXXXXXXX-X");
            mTracker.setAppName(getString(R.string.app_name));
            mTracker.setAppVersion(getAppVersion());
            mTracker.setAppId(PreferencesUtil.getDeviceId(this));
            mTracker.setLanguage(getLanguage());
        }

        return mTracker;
    }

    private Tracker mTracker;

    public static String getAppVersion() {
        // For example, version name "2.2" and code 71 give "2.2(71)".
        return BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ")";
    }


    public String getLanguage() {
        // Two-letter language code of the current configuration locale, such as "en".
        return getResources().getConfiguration().locale.getLanguage();
    }
}
