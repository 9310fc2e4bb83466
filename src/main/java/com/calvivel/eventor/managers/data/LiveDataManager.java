package com.calvivel.eventor.managers.data;

/**
 * Shares one live query per manager among registered listeners.
 */
public interface LiveDataManager {

    /***
     * Method for registering LiveData Listener
     * @param liveDataListener listener to notify about data changes
     * @param eventid id of the event whose data is observed
     */
    void registerLiveDataListener(LiveDataListener liveDataListener, String eventid);

    /***
     * Method for un registering LiveData Listener
     * @param liveDataListener listener to remove
     */
    void removeLiveDataListener(LiveDataListener liveDataListener);
}
