/*
 * Deletes the single event's document after it has synced, opens the agenda and expects the
 * deleted-item warning, whose negative button must empty the profile's subscriptions. warning
 * scans every dialog Robolectric has recorded as shown and returns the first one that is still
 * showing and whose texts contain the message, else null, so the test polls until it returns a
 * dialog.
 */
package com.calvivel.eventor.singleevent;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.NavigationActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.fragments.AgendaFragment;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.couchbase.lite.CouchbaseLiteException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


public class DeletedEventTest extends EventApp {

    private static Dialog warning(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shownTexts(dialog.getWindow().getDecorView()).contains(message)) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void aDeletedEventIsReportedAndOkUnsubscribesIt() throws CouchbaseLiteException {
        waitForEvent();
        database().getExistingDocument("ev_nwsummit").delete();

        // The agenda is opened straight through UniversalActivity, with the fragment class and
        // drawer item as extras, without going through the launcher.
        start(new Intent(app, UniversalActivity.class)
                .putExtra(NavigationActivity.FRAGMENT_CLASS_EXTRA_KEY, AgendaFragment.class)
                .putExtra(NavigationActivity.LEFT_MENU_EXTRA_KEY, NavigationDrawerMenu.AGENDA));
        String deleted = app.getString(R.string.dialog_message_item_was_deleted);
        waitFor("the warning", 10000, () -> warning(deleted) != null);
        Dialog dialog = warning(deleted);

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Polls for up to 10 s, reading the profile again on each try, until no subscribed events
        // remain.
        waitFor("the unsubscription", 10000,
                () -> ProfileManager.getInstance(app).getProfile(true).getSubscribedEvents().isEmpty());
    }
}
