/*
 * Callback that the feedback timer invokes when app feedback should be requested.
 */
package com.calvivel.eventor.managers.data;

public interface FeedbackSingleEventListener {
    void notifyUserAboutAppFeedback();
}
