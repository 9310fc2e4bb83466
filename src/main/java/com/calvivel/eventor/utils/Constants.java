/*
 * Holds the server base address and the ping, sync and conference page addresses built on it.
 */
package com.calvivel.eventor.utils;

/**
 * Provide global constants
 */
public class Constants {

    public static final String HOST_URL = "http://www.conference-sync.example";
    public static final String PING_URL = HOST_URL + "/ui";
    public static final String SYNC_URL = HOST_URL + ":4984/production";
    public static final String UI_CONFERENCE_URL = HOST_URL + "/ui/conference/";
}
