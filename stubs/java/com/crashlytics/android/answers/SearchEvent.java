/*
 * Stand-in for Crashlytics Answers' search event (not served by any registry here).
 */
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {

    public SearchEvent putQuery(String query) {
        attributes.put("query", query);
        return this;
    }

    @Override
    String getName() {
        return "search";
    }
}
