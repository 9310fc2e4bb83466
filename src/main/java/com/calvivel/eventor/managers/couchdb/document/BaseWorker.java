/*
 * Base for the document workers. It stores the Context a worker was built with and reaches the
 * database through the application-wide DatabaseHelper. It also defines the names matched against
 * each document's type property by views and push filters, plus other shared string constants.
 */
package com.calvivel.eventor.managers.couchdb.document;

import android.content.Context;

import com.couchbase.lite.Database;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.managers.couchdb.DatabaseHelper;

public abstract class BaseWorker {

    public static final String TYPE_EVENT = "Event";
    public static final String TYPE_TALK = "Talk";
    public static final String TYPE_AGENDA_TALK = "AgendaTalk";
    public static final String TYPE_SPEAKER = "Speaker";
    public static final String TYPE_SPONSOR = "Sponsor";
    public static final String TYPE_EXHIBITOR = "Exhibitor";
    public static final String TYPE_STAGE = "Stage";
    public static final String TYPE_DAY = "Day";
    public static final String TYPE_MAP = "Map";
    public static final String TYPE_NEWS = "NewsFeed";
    public static final String TYPE_TALK_FEEDBACK = "FeedBack";
    public static final String TYPE_APP_FEEDBACK = "AppFeedback";
    public static final String TYPE_PROFILE = "Profile";

    public static final String PROFILE_ANONYMOUS_ID = "p:anonymous";
    public static final String PROFILE_ANONYMOUS = "Anonymous";

    public static final String DOC_NAME_LOCAL_PREFIX = "eventor_local";
    public static final String PLATFORM = "android";

    public static final String EVENTS_UPCOMING = "upcoming";
    public static final String EVENTS_PAST = "past";

    public static final String PARAM_AUTHOR = "author";
    private Context context;

    protected BaseWorker(Context context) {
        this.context = context;
    }

    /**
     * Reads the database through the helper on each call instead of storing it. A worker therefore
     * sees a database that was set after the worker was built.
     */
    protected Database getDatabase() {
        return ApplicationHelper.getDatabaseHelper().getDatabase();
    }

    protected DatabaseHelper getDatabaseHelper() {
        return ApplicationHelper.getDatabaseHelper();
    }

    /**
     * Subclasses build their views here. DatabaseHelper calls Worker's version through its own
     * initViews.
     */
    public abstract void initViews();

    public Context getContext() {
        return context;
    }
}
