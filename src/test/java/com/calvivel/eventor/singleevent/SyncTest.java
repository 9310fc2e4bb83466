/*
 * Runs the app's synchronisation end to end. It checks that the pull brings only this event's
 * documents, that the profile and talk feedback are pushed while agenda entries are not, that
 * images load with a placeholder and an error image, and that the server answers. Both replication
 * tests first call waitForSync on a news document, and remote documents are read back through
 * StandIn.document, which the tests treat as null until that document exists there.
 */
package com.calvivel.eventor.singleevent;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calvivel.eventor.AppRunner;
import com.calvivel.eventor.R;
import com.calvivel.eventor.StandIn;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.managers.data.FeedbackManager;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.HttpUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.PreferencesUtil;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppRunner {

    @Test
    public void theStartPullsTheEventsChannelAndNoOtherEventsDocuments() {
        waitForSync("news_nws_002");
        // Every kind of document this event needs is present locally.
        for (String id : new String[]{"day_nws_1", "day_nws_2", "talk_nws_02", "talk_nws_15", "speaker_nws_maya", "talktype_system"}) {
            assertNotNull(id, database().getExistingDocument(id));
        }
        // The other event's documents, including its event document, are absent locally.
        for (String id : new String[]{"day_dvd_1", "talk_dvd_01", "ev_devdays"}) {
            assertNull(id, database().getExistingDocument(id));
        }
    }

    @Test
    public void theProfileAndTalkFeedbackArePushedButAgendaEntriesAreNot() throws CouchbaseLiteException {
        waitForSync("news_nws_002");
        String profileId = "p_" + PreferencesUtil.getDeviceId(app);
        // getProfile returns the document whose id is "p_" followed by the device id.
        assertEquals(profileId, ProfileManager.getInstance(app).getProfile(false).getId());
        Talk talk = TalkManager.getInstance(app).getTalkById("talk_nws_02");
        // A feedback rated 4 and an agenda entry are created locally for the same talk, so the
        // checks below can compare what is pushed for each.
        FeedbackManager.getInstance(app).createTalkFeedback("ev_nwsummit", talk.getId(), 4, "Clear and useful");
        AgendaManager.getInstance(app).updateOrCreateAgendaTalk(talk, true);

        String feedbackId = null;
        Query query = database().createAllDocumentsQuery();
        // The feedback's id is found by scanning all documents for the FeedBack type.
        for (QueryRow row : query.run()) {
            if ("FeedBack".equals(row.getDocument().getProperty("type"))) {
                feedbackId = row.getDocumentId();
            }
        }
        assertNotNull(feedbackId);
        // feedbackId is reassigned in the loop and so cannot be used in the lambda; this final
        // copy can.
        String pushedFeedbackId = feedbackId;
        waitFor("the pushed feedback", 30000, () -> StandIn.document(pushedFeedbackId) != null);
        assertTrue(StandIn.document(pushedFeedbackId).contains("\"text\":\"Clear and useful\""));
        String profileRevision = database().getExistingDocument(profileId).getCurrentRevisionId();
        // The profile must exist remotely at its current local revision, not only under an older
        // one.
        assertNotNull(StandIn.document(profileId + "?rev=" + profileRevision));
        // No agenda entry reaches the server under the id the test expects for it.
        assertNull(StandIn.document("agenda:" + profileId + ":talk_nws_02"));
    }

    @Test
    public void imagesComeFromTheImageHost() {
        ImageView served = new ImageView(app);
        ImageView missing = new ImageView(app);
        ImageUtil.getInstance(app).getImage("img_ev_nwsummit_logo", served, R.drawable.ic_stub, R.drawable.ic_launcher);
        ImageUtil.getInstance(app).getImage("img_unknown", missing, R.drawable.ic_stub, R.drawable.ic_launcher);
        // The placeholder ic_stub is set at once, before any download finishes.
        assertEquals(R.drawable.ic_stub, shadowOf(served.getDrawable()).getCreatedFromResId());

        // The served image ends as a bitmap, and the unknown one falls back to the ic_launcher
        // error image.
        waitFor("the image", 30000, () -> served.getDrawable() instanceof BitmapDrawable
                && shadowOf(missing.getDrawable()).getCreatedFromResId() == R.drawable.ic_launcher);
        // The downloaded bitmap is 120 pixels wide.
        assertEquals(120, ((BitmapDrawable) served.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theServerIsReachable() {
        assertTrue(HttpUtil.isServerReachable());
    }
}
