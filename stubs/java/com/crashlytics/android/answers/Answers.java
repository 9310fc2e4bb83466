/*
 * Stand-in for Crashlytics Answers (not served by any registry here). It records every event it
 * is given in the log under the tag "Answers"; nothing is sent anywhere.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    public static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    private void log(AnswersEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logSearch(SearchEvent event) {
        log(event);
    }

    public void logShare(ShareEvent event) {
        log(event);
    }
}
