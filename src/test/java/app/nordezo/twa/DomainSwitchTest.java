/*
 * Checks that the background check in DomainSwitch stores the first origin that answers. It also
 * checks that the next launch loads that origin and that ACTION_VIEW intents on the second origin
 * are pointed at the first. Each test serves one loopback port and then waits, because the check
 * writes the preference from its own thread.
 */
package app.nordezo.twa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Local HTTP servers on the configured loopback ports stand in for the two origins. */
@RunWith(RobolectricTestRunner.class)
public class DomainSwitchTest {
    private static final String FIRST = "http://localhost:8931";
    private static final String SECOND = "http://localhost:8932";
    /**
     * The same preference file and key that DomainSwitch reads and writes.
     */
    private SharedPreferences choice;
    private HttpServer up;

    @Before
    public void setUp() throws Exception {
        Application application = AndroidHost.start();
        choice = application.getSharedPreferences("domain_switch", 0);
    }

    @After
    public void tearDown() {
        // Stops the server so its port is free for the next test.
        if (up != null) up.stop(0);
    }

    @Test
    public void resumeWithTheFirstDownSwitchesTheNextLaunchToTheSecond() throws Exception {
        // Only the second port is served, so the connection to FIRST fails and the check goes on
        // to SECOND.
        serve(8932);
        ActivityController<MainActivity> controller = AndroidHost.launch(new Intent(Intent.ACTION_MAIN));
        awaitChoice(SECOND);
        // The first activity is ended before the relaunch, so the second launch reads the stored
        // choice as a fresh start.
        controller.pause().stop().destroy();

        MainActivity activity = AndroidHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(SECOND, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // With the second origin in use, the intent is moved to the first origin with its path,
        // query and fragment kept, while a URL on another host passes through unchanged.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SECOND + "/pay/bridge?plan=1#top")));
        assertEquals(FIRST + "/pay/bridge?plan=1#top", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/pay")));
        assertEquals("https://example.com/pay", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void resumeWithTheFirstAnsweringAgainStoresItBack() throws Exception {
        // commit writes at once, so the launch below already reads SECOND.
        choice.edit().putString("chosen_origin", SECOND).commit();
        serve(8931);
        AndroidHost.launch(new Intent(Intent.ACTION_MAIN));
        awaitChoice(FIRST);
    }

    private void serve(int port) throws Exception {
        up = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        up.createContext("/", exchange -> {
            // A 200 with length -1 sends no body; any status under 500 counts as an answer.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        up.start();
    }

    private void awaitChoice(String origin) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, and the final assert reports
        // whatever value was stored when the wait ended.
        for (int wait = 0; wait < 100 && !origin.equals(choice.getString("chosen_origin", "")); wait++) {
            Thread.sleep(100);
        }
        assertEquals(origin, choice.getString("chosen_origin", ""));
    }
}
