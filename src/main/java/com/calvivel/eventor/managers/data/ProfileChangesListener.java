/*
 * Callback that receives a profile when notifyProfileChangesListeners broadcasts it.
 */
package com.calvivel.eventor.managers.data;

import com.calvivel.eventor.model.Profile;

public interface ProfileChangesListener {
    void onProfileUpdated(Profile profile);
}
