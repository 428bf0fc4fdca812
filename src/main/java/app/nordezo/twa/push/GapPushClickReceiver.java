/*
 * Turns a broadcast carrying candidate JSON text and a source into a
 * GapPushManager.openFromNotification call; a missing or unparseable candidate, or any failure
 * while opening, is swallowed.
 */
package app.nordezo.twa.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Records notification taps before opening the destination. */
public final class GapPushClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            GapPushManager.openFromNotification(context,
                    new JSONObject(intent.getStringExtra("candidate")),
                    intent.getStringExtra("source"));
        } catch (Exception ignored) {
        }
    }
}
