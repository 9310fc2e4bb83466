/*
 * Sends each user action to up to three analytics back ends: Firebase Analytics, Answers and a
 * Google Analytics tracker. All methods are static and share two static handles. The two init
 * methods set those handles, and until they run, the log methods skip Firebase and the tracker
 * through null checks, while Answers is called in every log method regardless. Each log method
 * builds and sends the Firebase bundle inside a try/catch, so an exception there is logged and the
 * other two sends still happen. EventAction maps a screen's simple class name to item and list
 * action labels.
 */
package com.calvivel.eventor.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.SearchEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvivel.eventor.EventorApplication;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.fragments.ExhibitorsListFragment;
import com.calvivel.eventor.fragments.NewsListFragment;
import com.calvivel.eventor.fragments.SpeakerListFragment;
import com.calvivel.eventor.fragments.SponsorListFragment;
import com.calvivel.eventor.fragments.TalksListFragment;

/**
 * Helper class for logging analytics events to Firebase, Answers and Google Analytics
 */
public class AnalyticsLogUtil {

    private static final String TAG = AnalyticsLogUtil.class.getSimpleName();

    /**
     * Set only by initGoogleAnalytics. While it is null, every log method skips its Google
     * Analytics hit.
     */
    private static Tracker mTracker;
    /**
     * Set only by initFirebaseAnalytics. The log methods check it for null, but setCurrentScreen
     * calls it directly and so needs init to have run first.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    public static final String VALUE_INVALID = "invalid_value";
    public static final String VALUE_ORIENTATION_PORTRAIT = "portrait";
    public static final String VALUE_ORIENTATION_LANDSCAPE = "landscape";

    /**
     * Bundle and attribute keys for the app feedback event, used by logAppFeedbackEvent alone.
     */
    private static final String PARAM_LATER = "later";
    private static final String PARAM_SUBMIT = "submit";
    private static final String PARAM_GO_TO_STORE = "go_to_store";
    private static final String PARAM_RATE = "rate";
    private static final String PARAM_TEXT = "text";
    private static final String PARAM_LATER_COUNT = "later_count";
    private static final String PARAM_SCREEN_ORIENTATION = "screen_orientation";
    private static final String PARAM_EVENT_ID = "event_id";

    /**
     * Each name serves at once as the Firebase event name (or its prefix), the Answers custom
     * event name and the Google Analytics category.
     */
    private static class Event {
        static final String VIEW_ITEM = "view_item";
        static final String VIEW_ITEM_LIST = "view_item_list";
        static final String SCHEDULER = "scheduler";
        static final String ADD_TO_AGENDA = "add_to_agenda";
        static final String REMOVE_FROM_AGENDA = "remove_from_agenda";
        static final String SUBSCRIBE = "subscribe";
        static final String UNSUBSCRIBE = "unsubscribe";
        static final String AGENDA = "agenda";
        static final String SEARCH = "search";
        static final String SHARE = "share";
        static final String TWITTER = "twitter";
        static final String QR_SCAN = "qr_scan";
        static final String APP_FEEDBACK = "app_feedback";
        static final String TALK_FEEDBACK = "talk_feedback";
    }

    /**
     * Each constant pairs a label for one item with a label for the list of such items, for
     * example NEWS with "news" and "news_list".
     */
    public enum EventAction {
        TALK("talk", "talks"),
        SPEAKER("speaker", "speakers"),
        SPONSOR("sponsor", "sponsors"),
        EXHIBITOR("exhibitor", "exhibitors"),
        NEWS("news", "news_list"),
        EVENT("event", "events"),
        MAP("map", "map"),
        PLAN("plan", "plan"),
        ALL_EVENTS("all_events", "all_events"),
        SUBSCRIBED_EVENTS("subscribed_events", "subscribed_events");

        public final String item_action;
        public final String list_action;

        EventAction(String item_action, String list_action) {
            this.item_action = item_action;
            this.list_action = list_action;
        }

        /**
         * Matches against simple class names, so the argument must be a simple name, not a fully
         * qualified one. Any string that matches none of them gives SUBSCRIBED_EVENTS, and a null
         * argument throws NullPointerException. For example, "NewsListFragment" gives NEWS.
         */
        public static EventAction findByFragmentClass(String clazz){

            if (clazz.equals(TalksListFragment.class.getSimpleName())) {
                return EventAction.TALK;
            } else if (clazz.equals(SpeakerListFragment.class.getSimpleName())) {
                return EventAction.SPEAKER;
            } else if (clazz.equals(SponsorListFragment.class.getSimpleName())) {
                return EventAction.SPONSOR;
            } else if (clazz.equals(ExhibitorsListFragment.class.getSimpleName())) {
                return EventAction.EXHIBITOR;
            } else if (clazz.equals(NewsListFragment.class.getSimpleName())) {
                return EventAction.NEWS;
            } else if (clazz.equals(AllEventsActivity.class.getSimpleName())) {
                return EventAction.ALL_EVENTS;
            } else {
                return EventAction.SUBSCRIBED_EVENTS;
            }
        }
    }

    public static void initFirebaseAnalytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void setCurrentScreen(Activity activity) {
        // The activity's simple class name is used as both the screen name and the screen class
        // override.
        firebaseAnalytics.setCurrentScreen(activity, activity.getClass().getSimpleName(), activity.getClass().getSimpleName());
    }

    public static void initGoogleAnalytics(EventorApplication application) {
        mTracker = application.getDefaultTracker();
    }

    /**
     * Firebase gets its standard search event, with the screen as item category and the text as
     * search term. Answers gets a search event with the same two values. Google Analytics gets
     * category "search", the screen as action and the text as label.
     */
    public static void logSearchEvent(String fragmentClass, String value) {


        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, fragmentClass);
                bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, value);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        // This call sits outside the try, so an exception here propagates to the caller and the
        // Google Analytics hit is not sent.
        Answers.getInstance().logSearch(new SearchEvent()
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_CATEGORY, fragmentClass)
                .putQuery(value));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.SEARCH)
                    .setAction(fragmentClass)
                    .setLabel(value)
                    .build());
        }
    }

    /**
     * Records only which screen shared something. Google Analytics gets category "share" with the
     * screen as action.
     */
    public static void logShareEvent(String fragmentClass) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, fragmentClass);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logShare(new ShareEvent()
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_CATEGORY, fragmentClass)
        );

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.SHARE)
                    .setAction(fragmentClass)
                    .build());
        }
    }

    /**
     * The Firebase event name has the screen appended, so "TalksListFragment" logs
     * "view_item_TalksListFragment" and each screen gets its own Firebase event. Answers and
     * Google Analytics instead use plain "view_item" and pass the screen as an attribute or
     * action.
     */
    public static void logViewItemEvent(String fragmentClass, String eventId, String id) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, fragmentClass);
                bundle.putString(PARAM_EVENT_ID, eventId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, id);
                firebaseAnalytics.logEvent(Event.VIEW_ITEM + "_" + fragmentClass, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.VIEW_ITEM)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_CATEGORY, fragmentClass)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, id)
        );

        if (mTracker != null) {
            // The event id goes to Google Analytics as an extra field under the "event_id" key,
            // next to the standard category, action and label.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.VIEW_ITEM)
                    .setAction(fragmentClass)
                    .setLabel(id)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Follows the same suffix scheme as logViewItemEvent, for example
     * "view_item_list_NewsListFragment". The orientation reaches Firebase and Answers but not the
     * Google Analytics hit.
     */
    public static void logViewItemListEvent(String fragmentClass, String screenOrientation) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, fragmentClass);
                bundle.putString(PARAM_SCREEN_ORIENTATION, screenOrientation);
                firebaseAnalytics.logEvent(Event.VIEW_ITEM_LIST + "_" + fragmentClass, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.VIEW_ITEM_LIST)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_CATEGORY, fragmentClass)
                .putCustomAttribute(PARAM_SCREEN_ORIENTATION, screenOrientation));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.VIEW_ITEM_LIST)
                    .setAction(fragmentClass)
                    .build());
        }
    }

    /**
     * The argument order is orientation first, then event id, which is the reverse of
     * logAgendaEvent. The Google Analytics hit carries only the category and the event id field.
     */
    public static void logViewSchedulerEvent(String screenOrientation, String eventId) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_SCREEN_ORIENTATION, screenOrientation);
                bundle.putString(PARAM_EVENT_ID, eventId);
                firebaseAnalytics.logEvent(Event.SCHEDULER, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.SCHEDULER)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(PARAM_SCREEN_ORIENTATION, screenOrientation));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.SCHEDULER)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * The event title goes to Firebase and Answers as the item name and to Google Analytics as the
     * label.
     */
    public static void logSubscribeEvent(String eventId, String eventTitle) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_EVENT_ID, eventId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventTitle);
                firebaseAnalytics.logEvent(Event.SUBSCRIBE, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.SUBSCRIBE)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, eventTitle));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.SUBSCRIBE)
                    .setLabel(eventTitle)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Sends the same fields as logSubscribeEvent under the "unsubscribe" name.
     */
    public static void logUnSubscribeEvent(String eventId, String eventTitle) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_EVENT_ID, eventId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventTitle);
                firebaseAnalytics.logEvent(Event.UNSUBSCRIBE, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.UNSUBSCRIBE)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, eventTitle));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.UNSUBSCRIBE)
                    .setLabel(eventTitle)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * The argument order is event id first, then orientation. As with the scheduler event, the
     * orientation is left out of the Google Analytics hit.
     */
    public static void logAgendaEvent(String eventId, String screenOrientation) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_SCREEN_ORIENTATION, screenOrientation);
                bundle.putString(PARAM_EVENT_ID, eventId);
                firebaseAnalytics.logEvent(Event.AGENDA, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.AGENDA)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(PARAM_SCREEN_ORIENTATION, screenOrientation));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.AGENDA)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * The id is sent as the item name to Firebase and Answers and as the label to Google
     * Analytics, together with the event id.
     */
    public static void logAddToAgendaEvent(String eventId, String id) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, id);
                bundle.putString(PARAM_EVENT_ID, eventId);
                firebaseAnalytics.logEvent(Event.ADD_TO_AGENDA, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.ADD_TO_AGENDA)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, id));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.ADD_TO_AGENDA)
                    .setLabel(id)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Sends the same fields as logAddToAgendaEvent under the "remove_from_agenda" name.
     */
    public static void logRemoveFromAgendaEvent(String eventId, String id) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, id);
                bundle.putString(PARAM_EVENT_ID, eventId);
                firebaseAnalytics.logEvent(Event.REMOVE_FROM_AGENDA, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.REMOVE_FROM_AGENDA)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, id));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.REMOVE_FROM_AGENDA)
                    .setLabel(id)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * The value is passed as the item name to Firebase and Answers and as the label to Google
     * Analytics.
     */
    public static void logTwitterEvent(String eventId, String value) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_EVENT_ID, eventId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, value);
                firebaseAnalytics.logEvent(Event.TWITTER, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.TWITTER)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_NAME, value));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.TWITTER)
                    .setLabel(value)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Sends the event id alone, with no item or screen data.
     */
    public static void logQRScanEvent(String eventId) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_EVENT_ID, eventId);
                firebaseAnalytics.logEvent(Event.QR_SCAN, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.QR_SCAN)
                .putCustomAttribute(PARAM_EVENT_ID, eventId));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.QR_SCAN)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * Firebase gets the flags as bundle booleans and the counts as ints. Answers gets the flags as
     * "true"/"false" strings and the later count and rate as numbers. Google Analytics gets only
     * the text as label, the rate as value and the event id, so the flags and later count never
     * reach it.
     */
    public static void logAppFeedbackEvent(String eventId, boolean later, boolean submit, boolean goToStore,
                                           int laterCount, int rate, String text) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_EVENT_ID, eventId);
                bundle.putBoolean(PARAM_LATER, later);
                bundle.putBoolean(PARAM_SUBMIT, submit);
                bundle.putBoolean(PARAM_GO_TO_STORE, goToStore);
                bundle.putInt(PARAM_LATER_COUNT, laterCount);
                bundle.putInt(PARAM_RATE, rate);
                bundle.putString(PARAM_TEXT, text);
                firebaseAnalytics.logEvent(Event.APP_FEEDBACK, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.APP_FEEDBACK)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(PARAM_LATER, String.valueOf(later))
                .putCustomAttribute(PARAM_SUBMIT, String.valueOf(submit))
                .putCustomAttribute(PARAM_GO_TO_STORE, String.valueOf(goToStore))
                .putCustomAttribute(PARAM_LATER_COUNT, laterCount)
                .putCustomAttribute(PARAM_RATE, rate)
                .putCustomAttribute(PARAM_TEXT, text));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.APP_FEEDBACK)
                    .setLabel(text)
                    .setValue(rate)
                    .set(PARAM_EVENT_ID, eventId)
                    .build());
        }
    }

    /**
     * The talk id is sent under Firebase's item id key to all three back ends, including as an
     * extra Google Analytics field. The rating becomes the Google Analytics value and the text its
     * label.
     */
    public static void logTalkFeedbackEvent(String eventId, String talkId, int rate, String text) {
        try {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PARAM_EVENT_ID, eventId);
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, talkId);
                bundle.putInt(PARAM_RATE, rate);
                bundle.putString(PARAM_TEXT, text);
                firebaseAnalytics.logEvent(Event.TALK_FEEDBACK, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError(TAG, e.getMessage(), e);
        }

        Answers.getInstance().logCustom(new CustomEvent(Event.TALK_FEEDBACK)
                .putCustomAttribute(PARAM_EVENT_ID, eventId)
                .putCustomAttribute(FirebaseAnalytics.Param.ITEM_ID, talkId)
                .putCustomAttribute(PARAM_RATE, rate)
                .putCustomAttribute(PARAM_TEXT, text));

        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Event.TALK_FEEDBACK)
                    .setLabel(text)
                    .setValue(rate)
                    .set(PARAM_EVENT_ID, eventId)
                    .set(FirebaseAnalytics.Param.ITEM_ID, talkId)
                    .build());
        }
    }
}
