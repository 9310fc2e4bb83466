/*
 * Stand-in for Google Analytics' tracker (not served by any registry here). It records each hit,
 * with the app's name, version, id and language, in the log under the tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> app = new LinkedHashMap<>();

    Tracker(String trackingId) {
        app.put("tid", trackingId);
    }

    public void setAppName(String name) {
        app.put("an", name);
    }

    public void setAppVersion(String version) {
        app.put("av", version);
    }

    public void setAppId(String id) {
        app.put("aid", id);
    }

    public void setLanguage(String language) {
        app.put("ul", language);
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", app + " " + hit);
    }
}
