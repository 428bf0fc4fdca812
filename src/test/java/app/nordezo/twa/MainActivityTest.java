/*
 * Exercises MainActivity through the Robolectric host. It covers the bridge and plugins the
 * activity builds, text shared into the app reaching the page, and posted notifications being
 * cleared on resume.
 */
package app.nordezo.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        AndroidHost.start();
    }

    @Test
    public void launchBuildsTheBridgeWithThePlugins() {
        MainActivity activity = AndroidHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        for (String plugin : new String[]{"GapUtils", "GapPush", "PushNotifications"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        // No choice is stored in the fresh preferences, so the primary origin from the bundled
        // config loads.
        assertEquals("http://localhost:8931", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // A non-null client shows the activity registered a service worker client through the
        // shadowed controller.
        assertNotNull(ShadowServiceWorkerController.client);
    }

    @Test
    public void sharedTextReachesThePageOnceAndBlankTextSendsNothing() throws Exception {
        // The launch text arrives before the page listens, and it still reaches the page because
        // GapUtils keeps the event until a listener is attached.
        MainActivity activity = AndroidHost.launch(share("from the launch")).get();
        AndroidHost.listen(activity, "GapUtils", "sharedText");
        activity.onNewIntent(share("from a new intent"));
        // Whitespace-only text produces no event, so exactly two scripts are expected below, in
        // delivery order.
        activity.onNewIntent(share("   "));
        shadowOf(Looper.getMainLooper()).idle();
        String[] sent = AndroidHost.sent().split("\n");
        assertEquals(2, sent.length);
        assertTrue(sent[0].contains("\"data\":{\"text\":\"from the launch\"}"));
        assertTrue(sent[1].contains("\"data\":{\"text\":\"from a new intent\"}"));
    }

    @Test
    public void resumeClearsPostedNotifications() {
        ActivityController<MainActivity> controller = AndroidHost.launch(new Intent(Intent.ACTION_MAIN));
        NotificationManager manager = controller.get().getSystemService(NotificationManager.class);
        // Any notification posted on the app's channel will do here; it only has to be present
        // before the resume.
        manager.notify(7, new Notification.Builder(controller.get(), "nordezo_messages")
                .setSmallIcon(R.drawable.ic_nordezo_notification).build());
        // Going through pause and resume is what clears the manager.
        controller.pause().resume();
        assertEquals(0, shadowOf(manager).size());
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }
}
