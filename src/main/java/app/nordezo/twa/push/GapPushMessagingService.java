/*
 * Handles incoming FCM messages and FCM token refreshes for the app.
 */
package app.nordezo.twa.push;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Routes Gap push messages to GapPushManager and all others to the Capacitor plugin. */
public final class GapPushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        // A message needs both keys to count as a Gap push; the HandleResult is not used here, and
        // token refreshes go only to the Capacitor plugin.
        if (data.containsKey("notif_id") && data.containsKey("push_message_id")) {
            GapPushManager.handle(this, GapPushManager.fromFcm(data), "fcm");
        } else {
            PushNotificationsPlugin.sendRemoteMessage(message);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }
}
