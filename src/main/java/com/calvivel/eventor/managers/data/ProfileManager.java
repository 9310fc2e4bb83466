/*
 * Creates, reads and broadcasts the user profile, stored as a Couchbase Lite document whose id
 * comes from the device id. getProfile returns the existing document, or it creates a default
 * anonymous profile when asked to. When the stored database version is below
 * DatabaseHelper.DATABASE_UPDATE_VERSION, creation copies the subscribed value from a separate
 * device document. Listeners are kept in a copy-on-write set and are notified only through
 * notifyProfileChangesListeners.
 */
package com.calvivel.eventor.managers.data;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.managers.couchdb.DatabaseHelper;
import com.calvivel.eventor.managers.couchdb.document.BaseWorker;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ProfileManager {
    private static final String TAG = "ProfileManager";

    private Set<ProfileChangesListener> profileChangesListeners = new CopyOnWriteArraySet<>();
    private static ProfileManager instance;
    private Context context;

    /**
     * The Context from the first call is kept; contexts passed later are ignored.
     */
    public static ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager(context);
        }
        return instance;
    }

    private ProfileManager(Context context) {
        this.context = context;
    }

    /**
     * Writes a profile with an anonymous name, the profile type, the platform and the author set
     * to the profile id. getDocument returns the document for that id and creates it if it is
     * absent. The method returns null if the save throws.
     */
    public Profile createProfile() {
        LogUtil.logTimeStart(TAG, "createProfile");

        Profile profile = null;
        try {
            Database db = ApplicationHelper.getDatabaseHelper().getDatabase();
            Document doc = db.getDocument(getProfileId());

            Map<String, Object> properties = new HashMap<>();
            properties.put("createdDate", FormatterUtil.getCouchBaseDateFormat().format(new Date()));
            properties.put("type", BaseWorker.TYPE_PROFILE);
            properties.put("name", BaseWorker.PROFILE_ANONYMOUS);
            properties.put("platform", BaseWorker.PLATFORM);
            properties.put(BaseWorker.PARAM_AUTHOR, getProfileId());

            // carry over subscriptions from the legacy device profile document
            int dbVersion = PreferencesUtil.getDatabaseVersion(context);
            // The device document's id uses "p:" where getProfileId uses "p_", so it is a
            // different document from the profile itself.
            if (dbVersion < DatabaseHelper.DATABASE_UPDATE_VERSION) {
                Document deviceDocument = db.getExistingDocument("p:" + PreferencesUtil.getDeviceId(context));
                if (deviceDocument != null) {
                    Map<String, Object> deviceProperties = deviceDocument.getProperties();
                    // Only a non-null subscribed value is copied; the device document's other
                    // fields are ignored.
                    if (deviceProperties.get("subscribed") != null) {
                        properties.put("subscribed", deviceProperties.get("subscribed"));
                    }
                }
            }

            doc.putProperties(properties);
            profile = new Profile(doc);
        } catch (CouchbaseLiteException e) {
            LogUtil.logError(TAG, "Failed to create profile", e);
        }

        LogUtil.logTimeStop(TAG, "createProfile");
        return profile;
    }

    /**
     * With createIfEmpty false this returns null when no profile document exists.
     */
    public Profile getProfile(boolean createIfEmpty) {
        // getExistingDocument returns null rather than creating a document, which lets the
        // createIfEmpty branch decide whether to create one.
        Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
        Profile profile = null;

        Document document = database.getExistingDocument(getProfileId());
        if (document != null) {
            profile = new Profile(document);
        } else if (createIfEmpty) {
            profile = createProfile();
        }

        return profile;
    }

    public void registerProfileListener(ProfileChangesListener profileChangesListener) {
        profileChangesListeners.add(profileChangesListener);
    }

    public void removeProfileListener(ProfileChangesListener profileChangesListener) {
        profileChangesListeners.remove(profileChangesListener);
    }

    public void notifyProfileChangesListeners(Profile profile) {
        // The set is copy-on-write, so listeners can add or remove themselves during the callback.
        for (ProfileChangesListener profileChangesListener : profileChangesListeners) {
            profileChangesListener.onProfileUpdated(profile);
        }
    }

    /**
     * For example, device id "abc" gives "p_abc"; the id follows whatever device id
     * PreferencesUtil returns.
     */
    public String getProfileId() {
        return "p_" + PreferencesUtil.getDeviceId(context);
    }

}
