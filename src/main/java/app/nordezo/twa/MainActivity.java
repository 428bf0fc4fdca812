/*
 * Hosts the Capacitor web app and connects native entry points to it. onCreate may replace the
 * bridge config with one from DomainSwitch and registers the GapUtils and GapPush plugins before
 * super.onCreate builds the bridge. It then handles the launch intent, and onNewIntent repeats
 * that for intents delivered to the running activity. Notification taps arrive as extras that
 * GapPushManager reads and strips, then open externally or go to the GapPush plugin, while shared
 * text goes to the GapUtils plugin. Service worker requests are served through the bridge's local
 * server.
 */
package app.nordezo.twa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.nordezo.twa.push.GapPushManager;
import app.nordezo.twa.push.GapPushPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {
    /**
     * Null when DomainSwitch.prepare returns null; every use below checks for that.
     */
    private DomainSwitch domainSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate so the bridge is created with the replaced config.
    domainSwitch = DomainSwitch.prepare(this);
    if (domainSwitch != null && domainSwitch.config != null) {
      config = domainSwitch.config;
    }
    registerPaymentPlugin();
    if ("play".equals("gap")) {
      try {
                Class<? extends com.getcapacitor.Plugin> identityPlugin =
                    Class.forName("app.nordezo.twa.GoogleIdentity").asSubclass(
                        com.getcapacitor.Plugin.class);
                registerPlugin(identityPlugin);
      } catch (ClassNotFoundException error) {
                throw new IllegalStateException(
                        "Google sign-in plugin missing", error);
      }
    }
    // Plugins must be registered before super.onCreate, because the bridge is built there from the
    // registered list.
    registerPlugin(GapUtils.class);
    registerPlugin(GapPushPlugin.class);
    super.onCreate(savedInstanceState);
    // Handled only after super.onCreate, since both handlers look up plugins on bridge, which
    // exists from then on.
    openNotificationDestination(getIntent());
    openSharedText(getIntent());
    ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        // Requests whose URL contains index.html get an Accept header of text/html; every request,
        // changed or not, is answered by the bridge's local server.
        if (request.getUrl().toString().contains("index.html")) {
          request.getRequestHeaders().put("Accept", "text/html");
        }
        return bridge.getLocalServer().shouldInterceptRequest(request);
      }
    });
    }

    @Override
    protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newer intent instead of the launch intent.
    setIntent(intent);
    openNotificationDestination(intent);
    openSharedText(intent);
    }

    private void openSharedText(Intent intent) {
        // Only ACTION_SEND with non-blank text is forwarded. It is dropped if the GapUtils plugin
        // is absent. The text is removed when read, as the launch intent comes here twice.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        intent.removeExtra(Intent.EXTRA_TEXT);
        PluginHandle handle = bridge.getPlugin("GapUtils");
        if (text != null && !text.trim().isEmpty() && handle != null && handle.getInstance() instanceof GapUtils) {
            ((GapUtils) handle.getInstance()).sharedText(text);
        }
    }

    @Override
    public void onResume() {
    super.onResume();
    // Each return to the foreground cancels all notifications this app has posted and lets
    // DomainSwitch re-check in the background.
    GapPushManager.clearNotifications(this);
    if (domainSwitch != null) domainSwitch.checkInBackground(this);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Every activity start from here passes through DomainSwitch first, including the external
        // ACTION_VIEW started for notification targets.
        if (domainSwitch != null) {
            domainSwitch.openPaymentBridgeOnFirstOrigin(intent);
        }
        super.startActivity(intent, options);
    }

    /**
     * The target is null when the intent has no push candidate or it can't be parsed. A target on
     * another origin than the app base URL opens in an external viewer. A same-origin target goes
     * to the GapPush plugin and is dropped if that plugin isn't registered.
     */
    private void openNotificationDestination(Intent intent) {
        Uri target = GapPushManager.recordNotificationClick(this, intent);
        if (target == null) return;
        if (!GapPushManager.isSameOriginDestination(this, target)) {
            startActivity(new Intent(Intent.ACTION_VIEW, target));
            return;
        }
        PluginHandle handle = bridge.getPlugin("GapPush");
        if (handle != null && handle.getInstance() instanceof GapPushPlugin) {
            ((GapPushPlugin) handle.getInstance()).dispatchNotificationClick(target);
        }
    }

    private void registerPaymentPlugin() {
        if ("gap".equals("gap")) return;
        String plugin = "";
        if (plugin.isEmpty()) return;
        try {
            registerPlugin(Class.forName(plugin).asSubclass(com.getcapacitor.Plugin.class));
        } catch (ClassNotFoundException error) {
            if ("play".equals("gap")) {
                throw new IllegalStateException("Play billing plugin missing", error);
            }
        }
    }
}
