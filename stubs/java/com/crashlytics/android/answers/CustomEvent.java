/*
 * Stand-in for Crashlytics Answers' custom event (not served by any registry here).
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    @Override
    String getName() {
        return name;
    }
}
