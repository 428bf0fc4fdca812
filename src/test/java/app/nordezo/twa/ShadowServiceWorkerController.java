/*
 * Returns one fixed controller whose setServiceWorkerClient keeps the client in a static field, so
 * tests can check that the app registered one.
 */
package app.nordezo.twa;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws; this keeps the client. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static ServiceWorkerClient client;

    /**
     * Service worker settings are not modelled, and their getter returns null.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
            client = serviceWorkerClient;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    @Resetter
    public static void reset() {
        // AndroidHost.start clears the same field, so a test sees only the client registered
        // during its own launch.
        client = null;
    }
}
