/*
 * Calls GapPushManager.poll and flushEvents directly against a PushApi server to pin the rules a
 * poll follows. Those rules cover duplicates, expired messages, a denied permission, token
 * refresh, a gone installation, rate limiting, event batching and notification actions. setUp
 * configures the store with a refresh secret so the 401 path can refresh. Answers queued on
 * PushApi for the same path are used in turn, as the three flushes with 503, 200 and 400 show.
 */
package app.nordezo.twa.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import app.nordezo.twa.AndroidHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that a poll rests on. */
@RunWith(RobolectricTestRunner.class)
public class GapPushPollTest {
    private static final String APP = "https://app.nordezo.test";
    private Application application;
    private GapPushStore store;
    private PushApi api;

    @Before
    public void setUp() throws Exception {
        application = AndroidHost.start();
        api = new PushApi();
        store = GapPushStore.get(application);
        store.configure("device-1", "token-1", "secret-1", api.url(), APP, 1_800);
    }

    @After
    public void tearDown() {
        api.close();
    }

    @Test
    public void aDuplicateIsSuppressedAndAHigherVersionShowsAgain() throws Exception {
        // The same n1 at version 1 is served twice and then at version 2; the repeat is
        // suppressed, and the higher version replaces the notification, leaving one notification
        // with the new title.
        api.messages(1, PushApi.message("n1", 1, 1)).messages(1, PushApi.message("n1", 1, 1))
                .messages(2, PushApi.message("n1", 2, 2).put("title", "Second version"));
        // poll returns true in each of these tests, including the 401, 410 and 429 cases below.
        for (int poll = 0; poll < 3; poll++) assertTrue(GapPushManager.poll(application));
        assertEquals("fetched displayed duplicate_suppressed fetched displayed", api.events());
        assertEquals(1, AndroidHost.shown().size());
        assertEquals("Second version", AndroidHost.shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anExpiredMessageIsDroppedAndReported() throws Exception {
        // An expires_at in the past keeps the message from being shown, yet the cursor still moves
        // past it to 1.
        api.messages(1, PushApi.message("n1", 1, 1).put("expires_at", "2020-01-01T00:00:00Z"));
        assertTrue(GapPushManager.poll(application));
        assertEquals(0, AndroidHost.shown().size());
        assertEquals("expired_client_side", api.events());
        assertEquals(1L, store.cursor());
    }

    @Test
    public void aDeniedPermissionReleasesTheClaimAndKeepsTheCursor() throws Exception {
        api.messages(2, PushApi.message("n1", 1, 1), PushApi.message("n2", 1, 2));
        // With the permission denied, the first message fails to display and the events stop
        // there, leaving the cursor at 0 so both messages come back once the permission is
        // granted.
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(GapPushManager.poll(application));
        assertEquals(0L, store.cursor());
        assertEquals("fetched display_failed(notification_permission_denied)", api.events());

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(GapPushManager.poll(application));
        assertEquals(2, AndroidHost.shown().size());
        assertEquals(2L, store.cursor());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        // The 401 is followed by a token refresh and one retry of the fetch, which receives the
        // empty page queued next.
        api.answer("push/messages", 401, "{}").messages(0)
                .answer("push/installations/token", 200, new JSONObject().put("access_token", "token-2"));
        assertTrue(GapPushManager.poll(application));
        assertTrue(api.requests.get(0).startsWith("GET /api/push/messages?cursor=0&limit=20 token-1"));
        // The refresh request carries no access token (recorded as null) and sends the device id
        // and refresh secret.
        assertEquals("POST /api/push/installations/token null {\"device_id\":\"device-1\",\"refresh_secret\":\"secret-1\"}",
                api.requests.get(1));
        assertTrue(api.requests.get(2).startsWith("GET /api/push/messages?cursor=0&limit=20 token-2"));
        assertEquals("token-2", store.string("access_token"));
    }

    @Test
    public void aGoneInstallationClearsTheSettingsAndStopsPolling() throws Exception {
        // Scheduling first means the 410 has periodic work to stop, and the stored settings are
        // emptied too.
        GapPushScheduler.schedule(application, 30, true);
        api.answer("push/messages", 410, "{}");
        assertTrue(GapPushManager.poll(application));
        assertEquals("", store.string("api_base_url"));
        assertTrue(androidx.work.WorkManager.getInstance(application)
                .getWorkInfosForUniqueWork(GapPushScheduler.PERIODIC_WORK).get().get(0).getState().isFinished());
    }

    @Test
    public void rateLimitingKeepsTheCursorAndTheEvents() throws Exception {
        // Cursor 5 and one queued click should both survive the 429, and only the fetch request is
        // made, with no flush.
        store.setCursor(5);
        store.queueEvent(PushApi.message("n1", 1, 1), "clicked", "fcm", null);
        api.answer("push/messages", 429, "{}");
        assertTrue(GapPushManager.poll(application));
        assertEquals(5L, store.cursor());
        assertEquals(1, store.pendingEvents(100).length());
        assertEquals(1, api.requests.size());
    }

    @Test
    public void eventsGoAHundredAFlushStayOnServerErrorsAndDropOnClientErrors() throws Exception {
        // 101 events, n0 to n100; the 503 flush keeps all 101, the 200 flush removes a batch of
        // 100 ending at n99 and leaves 1, and the 400 flush drops that last one.
        for (int event = 0; event < 101; event++) store.queueEvent(PushApi.message("n" + event, 1, event), "clicked", "fcm", null);
        api.answer("push/events", 503, "{}").answer("push/events", 200, "{}").answer("push/events", 400, "{}");
        GapPushManager.flushEvents(store);
        assertEquals(101, store.pendingEvents(1_000).length());
        GapPushManager.flushEvents(store);
        assertEquals(1, store.pendingEvents(1_000).length());
        assertTrue(api.requests.get(1).contains("\"notif_id\":\"n99\""));
        GapPushManager.flushEvents(store);
        assertEquals(0, store.pendingEvents(1_000).length());
    }

    @Test
    public void onlyValidSameOriginActionsOfTheFirstThreeAreShownAndTheirTapIsRecorded() throws Exception {
        // Of four actions only open is valid: "bad id!" has an invalid id, away points off the app
        // origin, and late is the fourth.
        JSONArray actions = new JSONArray()
                .put(new JSONObject().put("id", "open").put("title", "Open").put("url", "/orders/1"))
                .put(new JSONObject().put("id", "bad id!").put("title", "Bad").put("url", "/orders/2"))
                .put(new JSONObject().put("id", "away").put("title", "Away").put("url", "https://elsewhere.test/"))
                .put(new JSONObject().put("id", "late").put("title", "Late").put("url", "/orders/4"));
        api.messages(1, PushApi.message("n1", 1, 1).put("presentation", new JSONObject().put("actions", actions)));
        assertTrue(GapPushManager.poll(application));
        Notification.Action[] shownActions = AndroidHost.shown().get(0).actions;
        assertEquals(1, shownActions.length);
        assertEquals("Open", shownActions[0].title.toString());

        // The action's intent lacks the gap_push_candidate extra that a body tap carries, yet
        // launching with it still records the click with the action id open.
        Intent tap = shadowOf(shownActions[0].actionIntent).getSavedIntent();
        AndroidHost.launch(tap);
        assertTrue(api.events().startsWith("fetched displayed clicked(action:open)"));
        assertFalse(tap.hasExtra("gap_push_candidate"));
    }
}
