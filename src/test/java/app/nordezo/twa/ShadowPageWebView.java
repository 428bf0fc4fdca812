/*
 * Records every script the bridge passes to evaluateJavascript in a static list. AndroidHost.sent
 * reads that list and AndroidHost.start clears it.
 */
package app.nordezo.twa;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the bridge runs in the page, where ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    public static final List<String> sent = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is recorded before delegating, so the shadow's own behaviour still takes
        // place.
        sent.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Resetter
    public static void reset() {
        // Robolectric calls this between tests; the list is static and would otherwise grow from
        // one test to the next.
        sent.clear();
        ShadowWebView.reset();
    }
}
