/*
 * Keeps one shared Couchbase Lite database handle and runs its two-way sync with a Sync Gateway.
 * init stores the database and builds the query view through Worker; it must run before
 * runSyncReplications, which uses that database to create both replications. The sync sets up a
 * continuous pull limited to the profile's subscribed channels plus one extra channel, and a
 * continuous push limited to feedback and profile documents. Change events from the pull reach
 * changed, which tracks syncInProgress and tells an optional DatabaseSyncListener. While the
 * profile has subscribed events, a database change listener starts background image loads for some
 * document types.
 */
package com.calvivel.eventor.managers.couchdb;

import android.content.Context;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.util.Log;
import com.calvivel.eventor.managers.couchdb.document.BaseWorker;
import com.calvivel.eventor.managers.couchdb.document.Worker;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implements Replication.ChangeListener so that createPullReplication can register this object
 * directly on the pull.
 */
public class DatabaseHelper implements Replication.ChangeListener {
    public static final int DATABASE_UPDATE_VERSION = 1;
    public static final String DATABASE_NAME = "eventor_cb";
    public static final String DEFAULT_USER_LOGIN = "mobileUser";
    public static final String DEFAULT_USER_PASSWORD = "SYNC_GATEWAY_PASSWORD";
    public static String TAG = "DatabaseHelper";
    /**
     * Polling step and upper bound, in milliseconds, for stopPullReplication. The loop checks time
     * at 0, 2000, 4000, 6000, 8000 and 10000, so with these values it waits at most six times,
     * about 12 seconds.
     */
    public static int WAIT_TIME_STOP = 2000;
    public static int WAIT_TIME_STOP_MAX = 10000;
    /**
     * Created lazily by getInstance. The Context of the first caller is the one kept.
     */
    private static DatabaseHelper instance;
    // Your app's Couchbase Mobile Database instance
    private Database database;
    private Replication pullReplication;
    private Replication pushReplication;
    private boolean isDatabaseActive = false;
    /**
     * Set by init and cleared once Worker.initViews has run, so the view is built only while the
     * flag is set.
     */
    private boolean initViews = false;
    /**
     * True from the first pull change event with a nonzero change count until a change event finds
     * the pull neither active nor behind.
     */
    private boolean syncInProgress = false;
    private Context context;
    private Database.ChangeListener databaseChangeListener;

    public interface DatabaseSyncListener {
        void onSyncInProgress();
        void onSyncStopped();
    }

    private DatabaseSyncListener databaseSyncListener;

    private DatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the helper. Later calls ignore their context argument and return
     * the same object.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    public Database getDatabase() {
        return database;
    }

    public DatabaseSyncListener getDatabaseSyncListener() {
        return databaseSyncListener;
    }

    /**
     * changed only calls onSyncInProgress when sync starts, so a listener set during a sync is
     * told at once here.
     */
    public void setDatabaseSyncListener(DatabaseSyncListener databaseSyncListener) {
        this.databaseSyncListener = databaseSyncListener;

        if(syncInProgress) {
            databaseSyncListener.onSyncInProgress();
        }
    }

    public void removeDatabaseSyncListener() {
        this.databaseSyncListener = null;
    }

    /**
     * Marks the flag before calling initViews, so the view is built right here with the new
     * database.
     */
    public void init(Database database) {
        this.database = database;
        isDatabaseActive = true;
        this.initViews = true;
        initViews();
    }

    private void initViews() {
        if (initViews) {
            // Initialize the map operation for CouchbaseLite by obtaining a View instance
            // and supplying it the mapping operation that emits documents indexed by type
            Worker.getInstance(context).initViews();
            initViews = false;
        }
    }

    /**
     * Stop synchronization and run it again
     * */
    public void restartSyncReplications(Profile profile) {
        // Only the pull is stopped and awaited here, which can block the caller for up to about 12
        // seconds. The push is stopped and replaced inside pushReplication.
        stopPullReplication();
        runSyncReplications(profile);
        LogUtil.logDebug(TAG, "Replications are restarted. " +
                "Channels: " + profile.getSubscribedEvents().toString());
    }

    public void runSyncReplications(Profile profile) {
        runSyncReplications(profile, false);
    }

    /**
     * talkType chooses the extra channel added in initChannels: the talk-type channel when true,
     * "public" when false.
     */
    public void runSyncReplications(Profile profile, boolean talkType) {
        // Initialize the replication with the URL of the Sync Gateway database
        URL syncUrl;
        try {
            syncUrl = new URL("https://sync.example:4984/production");
        } catch (MalformedURLException e) {
            // Wrapped as unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }

        // The pull is set up first. Through initChannels it also starts or stops the database
        // change listener, which needs the database set by init.
        pullReplication(syncUrl, profile, talkType);
        pushReplication(syncUrl);
    }

    /**
     * Example: subscribed events ["e1","e2"] with talkType false gives ["e1","e2","public"]. With
     * no subscriptions the list holds just the one extra channel.
     */
    private List<String> initChannels(Profile profile, boolean talkType) {
        List<String> channels = new ArrayList<>();

        ArrayList<String> subscribedEvents = profile.getSubscribedEvents();
        channels.addAll(subscribedEvents);
        if (talkType){
            channels.add("TalkTypeChannel");
        } else {
            channels.add("public");
        }

        // Image loading on local changes runs only while the profile subscribes to at least one
        // event.
        if(subscribedEvents.size() > 0) {
            startDatabaseChangeListening();
        } else {
            stopDatabaseChangeListening();
        }

        LogUtil.logDebug(TAG, "CHANNELS: " + channels.toString());
        return channels;
    }

    private void pullReplication(URL syncUrl, Profile profile, boolean talkType) {
        // The previous pull is stopped without waiting for it, unlike stopPullReplication.
        if (pullReplication != null) {
            pullReplication.stop();
            pullReplication = null;
        }

        List<String> channels = initChannels(profile, talkType);

        createPullReplication(syncUrl, channels);
    }

    private void pushReplication(URL syncUrl) {

        // The old push is stopped and the field is replaced, so at most one push object is held at
        // a time.
        if (pushReplication != null) {
            pushReplication.stop();
        }
        pushReplication = database.createPushReplication(syncUrl);
        pushReplication.setContinuous(true);

        // Push channels are set to the current profile id from ProfileManager.
        pushReplication.setChannels(Collections.singletonList(ProfileManager.getInstance(context).getProfileId()));

        Authenticator auth = AuthenticatorFactory.createBasicAuthenticator(
                DEFAULT_USER_LOGIN, DEFAULT_USER_PASSWORD);
        pushReplication.setAuthenticator(auth);

        // Only feedback and profile documents are pushed to the remote sync gateway
        final ReplicationFilter replicationFilter = new ReplicationFilter() {
            @Override
            public boolean filter(SavedRevision savedRevision, Map<String, Object> params) {
                Object type = savedRevision.getProperty("type");

                // A document with no type property is never pushed. Other types are pushed only if
                // they equal one of the three listed names.
                return type != null && (type.equals(BaseWorker.TYPE_APP_FEEDBACK) || type.equals(BaseWorker.TYPE_TALK_FEEDBACK)
                        || type.equals(BaseWorker.TYPE_PROFILE));
            }
        };

        // The replication refers to the filter by the name registered on the database, so the two
        // strings must match.
        database.setFilter("pushReplicationFilter", replicationFilter);
        pushReplication.setFilter("pushReplicationFilter");

        pushReplication.start();

        LogUtil.logDebug(TAG, "runPushReplications ");
    }

    private void createPullReplication(URL syncUrl, List<String> channels) {
        pullReplication = database.createPullReplication(syncUrl);

        Authenticator auth = AuthenticatorFactory.createBasicAuthenticator(
                DEFAULT_USER_LOGIN, DEFAULT_USER_PASSWORD);
        pullReplication.setAuthenticator(auth);

        pullReplication.setContinuous(true);
        pullReplication.setChannels(channels);

        pullReplication.start();

        pullReplication.addChangeListener(this);

        LogUtil.logDebug(TAG, "runPullReplications ");
    }

    /**
     * Turns off continuous mode and stops the pull, then polls isRunning until it stops or the
     * time budget runs out. The change listener is removed first, so events raised by the stop do
     * not reach changed.
     */
    private void stopPullReplication() {
        if (pullReplication != null) {
            pullReplication.removeChangeListener(this);
            pullReplication.setContinuous(false);
            pullReplication.stop();
            LogUtil.logDebug(TAG, "Wait for replication stop state. IsRunning: " + pullReplication.isRunning());
            final Thread currentThread = Thread.currentThread();
            final int maxTime = WAIT_TIME_STOP_MAX;
            int time = 0;
            while (pullReplication != null && pullReplication.isRunning() && time <= maxTime) {
                // Object.wait needs the monitor of the object it waits on, hence the synchronized
                // block on the current thread. Nothing in this class notifies that thread, so each
                // wait lasts its full timeout unless the thread is interrupted.
                synchronized (currentThread) {
                    try {
                        time = time + WAIT_TIME_STOP;
                        currentThread.wait(WAIT_TIME_STOP);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged. The time was already added, so the loop
                        // still ends within the budget.
                        Log.e(TAG, "Interrupted stop Pull Replication", e);
                    }
                }
            }
            LogUtil.logDebug(TAG, "Pull replication stopped. Status: " + pullReplication.getStatus().toString());
            pullReplication = null;
        }
    }

    @Override
    public void changed(Replication.ChangeEvent event) {
        Replication replication = event.getSource();
        int completed = replication.getCompletedChangesCount();
        int total = replication.getChangesCount();

        // An event with a zero change count never starts the in-progress state. onSyncInProgress
        // fires only on the switch from false to true.
        if (total > 0) {
            if (!syncInProgress && databaseSyncListener != null) {
                databaseSyncListener.onSyncInProgress();
            }
            syncInProgress = true;
        }

        // Takes its status from the current pull field rather than from the event source.
        // Completed lagging behind total counts as still running even when the pull is not active.
        boolean isRunning = pullReplication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE || completed < total;
        if (!isRunning) {
            syncInProgress = false;
            initViews();
            if(databaseSyncListener != null){
                databaseSyncListener.onSyncStopped();
            }
        }
    }

    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * The null check on the field keeps a second listener from being registered. Nothing is
     * registered while the database is unset.
     */
    private void startDatabaseChangeListening(){
        if(database != null && databaseChangeListener == null) {
            databaseChangeListener = new Database.ChangeListener() {
                @Override
                public void changed(Database.ChangeEvent event) {
                    LogUtil.logTimeStart(TAG, "databaseChangeListener");

                    ImageUtil imageUtil = ImageUtil.getInstance(context.getApplicationContext());

                    List<DocumentChange> documentChanges = event.getChanges();

                    for(DocumentChange documentChange: documentChanges) {
                        // Each changed id is reread from the database to get its current
                        // properties.
                        Document document = database.getExistingDocument(documentChange.getDocumentId());
                        
                        // documents with mark deleted will be without properties
                        if (document == null || document.isDeleted() || document.getProperties() == null) {
                            continue;
                        } 
                        
                        Map<String, Object> properties = document.getProperties();
                        String type = (String) properties.get("type");
                        loadImage(imageUtil, type, properties);
                    }

                    LogUtil.logTimeStop(TAG, "databaseChangeListener");
                }
            };

            database.addChangeListener(databaseChangeListener);
        }
    }

    private void stopDatabaseChangeListening(){
        database.removeChangeListener(databaseChangeListener);
        databaseChangeListener = null;
    }

    /**
     * Only speaker, sponsor, exhibitor and news documents get a background load. The load is given
     * the imageId property and the type.
     */
    private void loadImage(ImageUtil imageUtil, String type, Map<String, Object> properties){
        if(    type.equals(Worker.TYPE_SPEAKER)
                || type.equals(Worker.TYPE_SPONSOR)
                || type.equals(Worker.TYPE_EXHIBITOR)
                || type.equals(Worker.TYPE_NEWS)
        ){
            imageUtil.loadImageInBackground((String) properties.get("imageId"), type);
        }

    }
}
