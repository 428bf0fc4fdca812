package app.nordezo.twa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** The host's part under Robolectric: what Android, the WebView and the page do around the app. */
public final class AndroidHost {
    /**
     * Counts up across calls so each posted message carries its own callbackId; it is static and
     * start does not reset it.
     */
    private static int callbackId;

    private AndroidHost() {}

    /** A WebView package, WorkManager on the calling thread, a network, the notification permission, fresh static state. */
    public static Application start() throws Exception {
        // Gives ShadowWebView a current WebView package to report while the bridge and WebView are
        // built.
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Both executors run tasks inline, so work the app enqueues runs on the calling thread,
        // and tests can read work state and poll results as soon as a call returns.
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // Installs this instance as the one WorkManager hands out, replacing any left by an
        // earlier test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(application, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // Reports a connected Wi-Fi network whose capabilities include VALIDATED, so code that
        // checks for a usable network finds one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // Tests that need the permission denied revoke it after start.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowPageWebView.sent.clear();
        ShadowServiceWorkerController.client = null;
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
        // GapPushStore's private static instance field is cleared by reflection so no store from
        // an earlier test is carried over.
        Field store = Class.forName("app.nordezo.twa.push.GapPushStore").getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        return application;
    }

    /** Starts MainActivity the way Android does for this intent. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Posts what the page's JavaScript would post into androidBridge, then waits for the bridge's answer. */
    public static void call(MainActivity activity, String pluginId, String method, JSONObject options) throws Exception {
        Bridge bridge = activity.getBridge();
        // The bridge registers a MessageHandler on the WebView under the name androidBridge, and
        // the shadow returns it so the test can post as the page does.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // Each message gets the next callbackId, "1" for the first call in a run, beside the
        // plugin, method and options the bridge dispatches on.
        handler.postMessage(new JSONObject().put("callbackId", String.valueOf(++callbackId)).put("pluginId", pluginId)
                .put("methodName", method).put("options", options).toString());
        // A countdown queued on the bridge behind the plugin call lets the test wait for the call
        // to be handled; await returns after 30 seconds even if it was not.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        // Idling runs the answer posted back to the page, so evaluateJavascript records it in
        // ShadowPageWebView.sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page subscribing to a plugin's event. */
    public static void listen(MainActivity activity, String pluginId, String eventName) throws Exception {
        // addListener is the call the page's JavaScript makes to subscribe, with the event name as
        // its only option.
        call(activity, pluginId, "addListener", new JSONObject().put("eventName", eventName));
    }

    /** The notifications the app has posted. */
    public static List<Notification> shown() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** What the bridge sent to the page. */
    public static String sent() {
        return String.join("\n", ShadowPageWebView.sent).replace("\\/", "/");
    }
}
