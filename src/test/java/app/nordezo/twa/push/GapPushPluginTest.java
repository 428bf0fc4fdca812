/*
 * Calls GapPush through the bridge as the page does and checks the WorkManager works,
 * notifications and store contents that result. setUp launches MainActivity and starts a PushApi
 * server. AndroidHost runs WorkManager inline, so the poll enqueued by configure has already run
 * when the assertions read PushApi, the notifications and the store.
 */
package app.nordezo.twa.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.nordezo.twa.AndroidHost;
import app.nordezo.twa.MainActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's GapPush calls through the bridge, and the poll that WorkManager runs. */
@RunWith(RobolectricTestRunner.class)
public class GapPushPluginTest {
    private Application application;
    private MainActivity activity;
    private PushApi api;

    @Before
    public void setUp() throws Exception {
        application = AndroidHost.start();
        activity = AndroidHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        api = new PushApi();
    }

    @After
    public void tearDown() {
        api.close();
        // Firebase apps are cleared so the next test again starts with FCM not configured.
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void configureRejectsAMissingFieldThenSchedulesAndPolls() throws Exception {
        // A blank appBaseUrl makes configure fail and leaves the periodic work unscheduled.
        AndroidHost.call(activity, "GapPush", "configure", options().put("appBaseUrl", ""));
        assertTrue(AndroidHost.sent().contains("\"success\":false"));
        assertTrue(works(GapPushScheduler.PERIODIC_WORK).isEmpty());

        // A silent presentation with a summary, group and badge count, which should land on the
        // silent channel with those values.
        JSONObject silent = PushApi.message("n2", 1, 2).put("presentation", new JSONObject()
                .put("silent", true).put("summary", "Billing").put("group", "billing").put("badge_count", 3));
        // After both messages are shown the store cursor reads 2, the first argument given here.
        api.messages(2, PushApi.message("n1", 1, 1), silent);
        // retryAfterSeconds 3600 becomes a periodic interval of 3600 s, which is 60 × 60,000 ms as
        // asserted below.
        AndroidHost.call(activity, "GapPush", "configure", options().put("retryAfterSeconds", 3_600));
        assertTrue(AndroidHost.sent().contains("\"data\":{\"scheduled\":true}"));
        List<WorkInfo> periodic = works(GapPushScheduler.PERIODIC_WORK);
        assertEquals(60L * 60_000L, WorkManagerImpl.getInstance(application).getWorkDatabase().workSpecDao()
                .getWorkSpec(periodic.get(0).getId().toString()).intervalDuration);

        // The first fetch starts at cursor 0 with a limit of 20 and sends the configured access
        // token.
        assertTrue(api.requests.get(0).startsWith("GET /api/push/messages?cursor=0&limit=20 token-1 "));
        List<Notification> shown = AndroidHost.shown();
        assertEquals(2, shown.size());
        // The notifications are picked out by channel, since the asserts below make no assumption
        // about their order.
        Notification loud = shown.get(0).getChannelId().equals("nordezo_messages") ? shown.get(0) : shown.get(1);
        Notification quiet = shown.get(0) == loud ? shown.get(1) : shown.get(0);
        assertEquals("Title n1", loud.extras.getString(Notification.EXTRA_TITLE));
        // The message without a badge_count shows number 1.
        assertEquals(1, loud.number);
        assertEquals("nordezo_messages_silent", quiet.getChannelId());
        assertEquals("Billing", quiet.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("billing", quiet.getGroup());
        assertEquals(3, quiet.number);
        assertTrue(api.events().startsWith("fetched displayed fetched displayed"));
        assertEquals(2L, GapPushStore.get(application).cursor());
    }

    @Test
    public void disableClearsTheSettingsAndCancelsBothWorks() throws Exception {
        AndroidHost.call(activity, "GapPush", "configure", options());
        AndroidHost.call(activity, "GapPush", "disable", new JSONObject());
        assertTrue(AndroidHost.sent().contains("\"data\":{\"scheduled\":false}"));
        // The immediate work already ran inline, so it can be finished without being cancelled;
        // hence only isFinished is checked for it.
        assertEquals(WorkInfo.State.CANCELLED, works(GapPushScheduler.PERIODIC_WORK).get(0).getState());
        assertTrue(works("gap-push-immediate-v1").get(0).getState().isFinished());
        // Disabling empties the stored access token along with the rest of the settings.
        assertEquals("", GapPushStore.get(application).string("access_token"));
    }

    @Test
    public void capabilitiesReportWhetherFirebaseIsInitialised() throws Exception {
        AndroidHost.call(activity, "GapPush", "capabilities", new JSONObject());
        assertTrue(AndroidHost.sent().contains("\"data\":{\"fcmConfigured\":false}"));
        // Initialising Firebase with minimal options is enough to flip fcmConfigured to true.
        FirebaseApp.initializeApp(application, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build());
        AndroidHost.call(activity, "GapPush", "capabilities", new JSONObject());
        assertTrue(AndroidHost.sent().contains("\"data\":{\"fcmConfigured\":true}"));
    }

    private JSONObject options() throws Exception {
        // Every field configure needs; the first test blanks appBaseUrl to make one missing.
        return new JSONObject().put("deviceId", "device-1").put("accessToken", "token-1")
                .put("refreshSecret", "secret-1").put("apiBaseUrl", api.url())
                .put("appBaseUrl", "https://app.nordezo.test");
    }

    private List<WorkInfo> works(String name) throws Exception {
        return WorkManager.getInstance(application).getWorkInfosForUniqueWork(name).get();
    }
}
