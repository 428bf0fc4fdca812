package app.nordezo.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches MainActivity under Robolectric, this build's Android host, and prints what the
 * app did. Not a test (the normal test run skips it); the README's start command runs it with
 * -Dtest=Launch and these properties:
 * launch.configure - GapPush.configure options that the page sends on an earlier launch;
 * launch.text - the text of an ACTION_SEND intent;
 * launch.candidate and launch.source - a notification tap's extras;
 * launch.tap - the number (from 1) of a notification posted after launch.configure, to tap.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        AndroidHost.start();
        String configure = System.getProperty("launch.configure");
        if (configure != null) {
            ActivityController<MainActivity> earlier = AndroidHost.launch(new Intent(Intent.ACTION_MAIN));
            AndroidHost.call(earlier.get(), "GapPush", "configure", new JSONObject(configure));
            System.out.println("GapPush.configure answered: " + AndroidHost.sent());
            int number = 0;
            for (Notification shown : AndroidHost.shown()) {
                Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
                System.out.println("Notification " + ++number + " [" + shown.getChannelId() + "] "
                        + shown.extras.getString(Notification.EXTRA_TITLE) + ": "
                        + shown.extras.getString(Notification.EXTRA_TEXT) + " (" + (shown.actions == null ? 0 : shown.actions.length) + " actions)"
                        + "\n  candidate " + tap.getStringExtra("gap_push_candidate"));
            }
            earlier.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowPageWebView.sent.clear();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("launch.text") != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, System.getProperty("launch.text"));
        } else if (System.getProperty("launch.candidate") != null) {
            intent.putExtra("gap_push_candidate", System.getProperty("launch.candidate"))
                    .putExtra("gap_push_source", System.getProperty("launch.source"));
        } else if (System.getProperty("launch.tap") != null) {
            Notification tapped = AndroidHost.shown()
                    .get(Integer.parseInt(System.getProperty("launch.tap")) - 1);
            intent = shadowOf(tapped.contentIntent).getSavedIntent();
        }
        System.out.println("Launch intent: " + intent + " " + intent.getExtras());
        MainActivity activity = AndroidHost.launch(intent).get();
        System.out.println("WebView loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (String plugin : new String[]{"GapUtils", "GapPush", "PushNotifications"}) {
            System.out.println("Plugin " + plugin + ": " + activity.getBridge().getPlugin(plugin).getPluginClass().getName());
        }
        // The page subscribes to the app's events, as its JavaScript does once it has loaded.
        AndroidHost.listen(activity, "GapUtils", "sharedText");
        AndroidHost.listen(activity, "GapPush", "notificationClick");
        System.out.println("Sent to the page:\n" + AndroidHost.sent());
        Intent outside = shadowOf(activity).getNextStartedActivity();
        System.out.println("Opened outside: " + (outside == null ? "nothing" : outside));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
