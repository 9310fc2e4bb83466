/*
 * Holds process-wide static state for the local Couchbase Lite store: a lazily created Manager, a
 * DatabaseHelper bound to the opened database, and the single-event id read from resources.
 * initCouchdb's result is meant to be passed to initDatabaseHelper. The sync-listener methods,
 * restartSync and isFirstSynchronisation all dereference databaseHelper, so initDatabaseHelper
 * must have run before any of them. Failures while opening the store are logged and surface as a
 * null database rather than an exception.
 */
package com.calvivel.eventor;

import android.app.Application;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.ManagerOptions;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.util.Log;
import com.calvivel.eventor.managers.couchdb.DatabaseHelper;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.LogUtil;

import java.io.IOException;

public class ApplicationHelper {

    private static final String TAG = ApplicationHelper.class.getSimpleName();

    private static DatabaseHelper databaseHelper;
    private static Manager manager;
    private static String singleEventId;

    public static DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public static Manager getManager() {
        return manager;
    }

    public static Database initCouchdb(Application context) {
        // create a manager
        try {
            // The manager is built once and reused on later calls; if construction throws
            // IOException it stays null and the method falls through to return null.
            if (manager == null) {
                ManagerOptions options = new ManagerOptions();
                options.setReadOnly(false);
                manager = new Manager(new AndroidContext(context), options);
            }
        } catch (IOException e) {
            LogUtil.logError(TAG, "Cannot create manager object", e);
        }
        // create a database
        if (manager != null) {
            // An invalid name is only logged, and the caller then receives null.
            if (!Manager.isValidDatabaseName(getDatabaseName())) {
                Log.e(TAG, "Bad database name");
            } else {
                try {
                    return manager.getDatabase(getDatabaseName());
                } catch (CouchbaseLiteException e) {
                    LogUtil.logError(TAG, "Cannot get database", e);
                }
            }
        }
        return null;
    }

    /**
     * The database may be null when initCouchdb failed; it is handed to the helper unchanged.
     */
    public static void initDatabaseHelper(Database database, Application context) {
        databaseHelper = DatabaseHelper.getInstance(context);
        databaseHelper.init(database);
    }

    public static void addSyncListener(DatabaseHelper.DatabaseSyncListener syncListener) {
        databaseHelper.setDatabaseSyncListener(syncListener);
    }

    public static void removeSyncListener() {
        databaseHelper.removeDatabaseSyncListener();
    }

    public static void restartSync(Profile profile) {
        databaseHelper.restartSyncReplications(profile);
    }

    public static boolean initSingleEventId(Application context) {
        // The resource is read only on the first call, and later calls keep that value.
        if (singleEventId == null) {
            singleEventId = context.getResources().getString(R.string.singleEventId);
        }
        // True only when the resource string is non-empty, so an empty resource marks a
        // multi-event build.
        return isSingleEventApp();
    }

    public static String getDatabaseName() {
        return DatabaseHelper.DATABASE_NAME;
    }

    public static String getSingleEventId() {
        return singleEventId;
    }

    public static boolean isSingleEventApp() {
        return singleEventId != null && !singleEventId.isEmpty();
    }

    public static boolean isFirstSynchronisation () {
        // The && short-circuits, so a multi-event app never touches databaseHelper here; otherwise
        // this is true while the event's document is not yet stored locally.
        return isSingleEventApp() && databaseHelper.getDatabase().getExistingDocument(singleEventId) == null;
    }

}
