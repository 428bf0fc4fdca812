/*
 * Bridges the web layer to native background polling through Capacitor and forwards notification
 * clicks back to it as events. configure checks the required strings, saves them in the shared
 * GapPushStore, turns the retry delay into a whole-minute interval of at least 15, and asks
 * GapPushScheduler to register polling. The periodic job is replaced only when the stored interval
 * changed. disable wipes the saved settings and cancels both queued jobs.
 */
package app.nordezo.twa.push;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;

@CapacitorPlugin(name = "GapPush")
public final class GapPushPlugin extends Plugin {
	public void dispatchNotificationClick(final Uri uri) {
		// The true flag asks Capacitor to retain the event until a listener takes it, so a click
		// that arrives before the page subscribes is not lost.
		notifyListeners("notificationClick", new JSObject().put("url", uri.toString()), true);
	}

	@PluginMethod
	public void capabilities(final PluginCall call) {
		// True when at least one FirebaseApp has been initialized in this process.
		call.resolve(new JSObject().put("fcmConfigured", !FirebaseApp.getApps(getContext()).isEmpty()));
	}

	@PluginMethod
	public void configure(final PluginCall call) {
		final String deviceId = call.getString("deviceId", "");
		final String accessToken = call.getString("accessToken", "");
		final String refreshSecret = call.getString("refreshSecret", "");
		final String apiBaseUrl = call.getString("apiBaseUrl", "");
		final String appBaseUrl = call.getString("appBaseUrl", "");
		// refreshSecret may stay empty; the store then keeps any secret saved earlier.
		final int retryAfter = call.getInt("retryAfterSeconds", 1_800);
		if (deviceId.isEmpty() || accessToken.isEmpty() || apiBaseUrl.isEmpty() || appBaseUrl.isEmpty()) {
			call.reject("deviceId, accessToken, apiBaseUrl and appBaseUrl are required");
			return;
		}
		final GapPushStore store = GapPushStore.get(getContext());
		store.configure(deviceId, accessToken, refreshSecret, apiBaseUrl, appBaseUrl, retryAfter);
		// Rounds up to whole minutes with a floor of 15: 1800 s gives 30, and 100 s gives
		// ceil(1.67) = 2, raised to 15.
		final int intervalMinutes = Math.max(15, (int) Math.ceil(retryAfter / 60.0));
		GapPushScheduler.schedule(getContext(), intervalMinutes, store.scheduleNeedsUpdate(intervalMinutes));
		call.resolve(new JSObject().put("scheduled", true));
	}

	@PluginMethod
	public void disable(final PluginCall call) {
		GapPushStore.get(getContext()).clearConfiguration();
		GapPushScheduler.cancel(getContext());
		call.resolve(new JSObject().put("scheduled", false));
	}
}
