package app.nordezo.twa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.getcapacitor.CapConfig;
import com.getcapacitor.util.JSONUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Switches the app between the origins listed under plugins.DomainSwitch.origins in
 * capacitor.config.json. The first is the primary origin; the choice made by the last background
 * check is used at the next launch.
 */
final class DomainSwitch {
    private static final String PREFS = "domain_switch";
    private static final String CHOSEN_ORIGIN = "chosen_origin";

    /** The bundled config pointed at the chosen origin, or null while the primary is in use. */
    final CapConfig config;
    private final String[] origins;
    private final String current;

    private DomainSwitch(final String[] origins, final String current, final CapConfig config) {
        this.origins = origins;
        this.current = current;
        this.config = config;
    }

    /** Null when fewer than two origins are listed, as there is nothing to switch. */
    static DomainSwitch prepare(final Activity activity) {
        try (InputStream input = activity.getAssets().open("capacitor.config.json")) {
            final JSONObject json = new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            final String[] origins = JSONUtils.getArray(json, "plugins.DomainSwitch.origins", new String[0]);
            if (origins.length < 2) return null;
            final String chosen = preferences(activity).getString(CHOSEN_ORIGIN, origins[0]);
            if (chosen.equals(origins[0]) || !Arrays.asList(origins).contains(chosen)) {
                return new DomainSwitch(origins, origins[0], null);
            }
            final JSONObject server = json.optJSONObject("server");
            json.put("server", (server == null ? new JSONObject() : server).put("url", chosen));
            return new DomainSwitch(origins, chosen, new CapConfig(activity.getAssets(), json));
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Tries the origins in order off the main thread and keeps the first that answers for the next
     * launch. When none answers the old choice stays. The running page is not reloaded.
     */
    void checkInBackground(final Activity activity) {
        final SharedPreferences preferences = preferences(activity);
        new Thread(() -> {
            for (String origin : origins) {
                if (answers(origin)) {
                    preferences.edit().putString(CHOSEN_ORIGIN, origin).apply();
                    return;
                }
            }
        }, "domain-switch").start();
    }

    /**
     * Points an ACTION_VIEW intent on the origin in use at the same place on the first origin,
     * while the origin in use is not the first. Every other intent is left as it is.
     */
    void openPaymentBridgeOnFirstOrigin(final Intent intent) {
        final Uri target = intent.getData();
        if (current.equals(origins[0]) || !Intent.ACTION_VIEW.equals(intent.getAction())
                || target == null || !sameOrigin(target, Uri.parse(current))) return;
        final Uri first = Uri.parse(origins[0]);
        intent.setDataAndType(target.buildUpon().scheme(first.getScheme())
                .encodedAuthority(first.getEncodedAuthority()).build(), intent.getType());
    }

    private static boolean sameOrigin(final Uri one, final Uri other) {
        return String.valueOf(one.getScheme()).equalsIgnoreCase(other.getScheme())
                && String.valueOf(one.getEncodedAuthority()).equalsIgnoreCase(other.getEncodedAuthority());
    }

    private static boolean answers(final String origin) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(origin).openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // A server error counts as no answer.
            final boolean answered = connection.getResponseCode() < 500;
            connection.disconnect();
            return answered;
        } catch (Exception error) {
            return false;
        }
    }

    private static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
