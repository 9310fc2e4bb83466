/*
 * Stand-in for Crashlytics Answers' share event (not served by any registry here).
 */
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {

    @Override
    String getName() {
        return "share";
    }
}
