/*
 * Keeps a few app settings in one private SharedPreferences file: the current event id, the id of
 * the last selected event day, a feedback-later time and a database version. Setters write with
 * commit, which blocks until the data is saved. clearPreferences uses apply instead and returns at
 * once. getLastSelectedEventDay turns the stored id back into an EventDay by loading its document
 * from the database.
 */
package com.calvivel.eventor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.model.EventDay;

import java.util.Date;

public class PreferencesUtil {
    private static final String TAG = "PreferencesUtil";

    /**
     * File name. Renaming it, or any key below, leaves values already saved under the old names
     * unread.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.calvivel.eventor";

    /* params */
    private static final String PREF_PARAM_CURRENT_EVENT_ID = "eventId";
    private static final String PREF_PARAM_DATABASE_VERSION = "databaseVersion";
    private static final String PREF_PARAM_LAST_SELECTED_EVENT_DAY = "lastSelectedEventDay";
    private static final String PREF_PARAM_FEEDBACK_LATER_TIME = "feedbackLaterTime";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getCurrentSubscribedEventID(Context context) {
        // Returns an empty string when never set, the same "no value" marker that
        // getLastSelectedEventDay checks.
        return getSharedPreferences(context).getString(PREF_PARAM_CURRENT_EVENT_ID, "");
    }

    public static void setCurrentEventID(Context context, String eventId) {
        getSharedPreferences(context).edit().putString(PREF_PARAM_CURRENT_EVENT_ID, eventId).commit();
    }

    public static EventDay getLastSelectedEventDay(Context context){
        String documentId = getSharedPreferences(context).getString(PREF_PARAM_LAST_SELECTED_EVENT_DAY, "");

        // An empty id means nothing was stored, so null is returned without touching the database.
        if(!documentId.isEmpty()){
            Document document = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(documentId);

            return new EventDay(document);
        }else {
            return null;
        }
    }

    public static void setLastSelectedEventDay(Context context, String eventDayId){
        getSharedPreferences(context).edit().putString(PREF_PARAM_LAST_SELECTED_EVENT_DAY, eventDayId).commit();
    }

    public static void setFeedbackLaterTime(Context context, long time){
        getSharedPreferences(context).edit().putLong(PREF_PARAM_FEEDBACK_LATER_TIME, time).commit();
    }

    public static void setDatabaseVersion(Context context, int databaseVersion){
        getSharedPreferences(context).edit().putInt(PREF_PARAM_DATABASE_VERSION, databaseVersion).commit();
    }

    public static int getDatabaseVersion(Context context){
         return getSharedPreferences(context).getInt(PREF_PARAM_DATABASE_VERSION, 0);
    }

    public static long getFeedbackLaterTime(Context context){
        // With nothing stored, the default is the time of this call, so each unset read returns
        // the current time.
        return getSharedPreferences(context).getLong(PREF_PARAM_FEEDBACK_LATER_TIME, new Date().getTime());
    }

    public static void clearPreferences(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key, so afterwards getDatabaseVersion reads 0 and both stored ids read as
        // empty.
        editor.clear();
        editor.apply();
    }

    public static String getDeviceId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
