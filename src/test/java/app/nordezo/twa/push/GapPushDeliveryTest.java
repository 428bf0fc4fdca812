/*
 * Drives push delivery from start to end: a message arriving from FCM, a tap on a posted
 * notification that starts MainActivity, and a click broadcast handled by GapPushClickReceiver.
 * Each test configures GapPushStore against a local PushApi server. The tests judge the outcome by
 * api.events(), the space-separated event names PushApi recorded, such as "fetched displayed
 * clicked", along with the notifications shown and the scripts sent to the page.
 */
package app.nordezo.twa.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.nordezo.twa.AndroidHost;
import app.nordezo.twa.MainActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** FCM delivery, a tap on a posted notification and the click broadcast. */
@RunWith(RobolectricTestRunner.class)
public class GapPushDeliveryTest {
    private static final String APP = "https://app.nordezo.test";
    private Application application;
    private PushApi api;

    @Before
    public void setUp() throws Exception {
        application = AndroidHost.start();
        api = new PushApi();
        // APP is the app base, so a message's default link becomes APP/inbox/<notif_id>, as the
        // tap and click tests expect.
        GapPushStore.get(application).configure("device-1", "token-1", "", api.url(), APP, 1_800);
    }

    @After
    public void tearDown() {
        api.close();
    }

    @Test
    public void fcmShowsGapMessagesAndHandsOthersToCapacitor() throws Exception {
        MainActivity activity = AndroidHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        // Subscribing before delivery lets sent() show the events Capacitor emits for the ordinary
        // message and the new token.
        AndroidHost.listen(activity, "PushNotifications", "pushNotificationReceived");
        AndroidHost.listen(activity, "PushNotifications", "registration");
        GapPushMessagingService service = Robolectric.setupService(GapPushMessagingService.class);
        // This bundle carries notif_id and push_message_id and ends up as a notification; the
        // bundle with only kind does not.
        Bundle gap = new Bundle();
        gap.putString("notif_id", "n1");
        gap.putString("push_message_id", "41");
        gap.putString("title", "From FCM");
        service.onMessageReceived(new RemoteMessage(gap));
        Bundle other = new Bundle();
        other.putString("kind", "ordinary");
        service.onMessageReceived(new RemoteMessage(other));
        service.onNewToken("fcm-token-1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("From FCM", AndroidHost.shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Only the gap message produced a notification; the ordinary one reached the page instead.
        assertEquals(1, AndroidHost.shown().size());
        assertTrue(api.events().startsWith("fetched displayed"));
        assertTrue(api.requests.toString().contains("\"source_transport\":\"fcm\""));
        assertTrue(AndroidHost.sent().contains("\"kind\":\"ordinary\""));
        assertTrue(AndroidHost.sent().contains("fcm-token-1"));
    }

    @Test
    public void tapOnAHeldNotificationCountsOneClickAndOpensItsPage() throws Exception {
        // Handling the message posts a notification whose saved content intent is what a tap would
        // start.
        GapPushManager.handle(application, PushApi.message("n1", 1, 1), "fcm");
        ActivityController<MainActivity> controller = AndroidHost.launch(shadowOf(AndroidHost.shown().get(0).contentIntent).getSavedIntent());
        MainActivity activity = controller.get();
        AndroidHost.listen(activity, "GapPush", "notificationClick");
        // The tap's intent is delivered a second time now that a listener exists; the page
        // receives the URL, and the events still list a single click.
        controller.newIntent(activity.getIntent());
        assertTrue(AndroidHost.sent().contains("\"data\":{\"url\":\"" + APP + "/inbox/n1\"}"));
        assertEquals("fetched displayed clicked", api.events());

        // A link outside APP is opened as an ACTION_VIEW activity instead of being sent to the
        // page.
        GapPushManager.handle(application, PushApi.message("n2", 1, 2).put("url", "https://elsewhere.test/x"), "fcm");
        controller.newIntent(shadowOf(AndroidHost.shown().get(0).contentIntent).getSavedIntent());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://elsewhere.test/x", opened.getDataString());
    }

    @Test
    public void clickBroadcastRecordsAHeldClickAndOpensItsTarget() throws Exception {
        JSONObject held = PushApi.message("n1", 1, 1);
        // Handling with source android_poll posts and records n1 first, so the later click is
        // counted against it.
        GapPushManager.handle(application, held, "android_poll");
        GapPushClickReceiver receiver = new GapPushClickReceiver();
        // The receiver reads the message JSON from the candidate extra and the source from the
        // source extra, then starts MainActivity on the message's inbox URL.
        receiver.onReceive(application, new Intent().putExtra("candidate", held.toString()).putExtra("source", "android_poll"));
        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(APP + "/inbox/n1", opened.getDataString());

        // n9 was never handled, and its outside URL is started from the application context, which
        // is why FLAG_ACTIVITY_NEW_TASK must be set.
        JSONObject notHeld = PushApi.message("n9", 1, 9).put("url", "https://elsewhere.test/x");
        receiver.onReceive(application, new Intent().putExtra("candidate", notHeld.toString()).putExtra("source", "fcm"));
        opened = shadowOf(application).getNextStartedActivity();
        assertEquals("https://elsewhere.test/x", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A malformed candidate or missing extras start nothing and add no event, so only the one
        // click remains.
        receiver.onReceive(application, new Intent().putExtra("candidate", "{broken").putExtra("source", "fcm"));
        receiver.onReceive(application, new Intent());
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals("fetched displayed clicked", api.events());
    }
}
