/*
 * Takes push messages from FCM and from polling a push API, shows each as an Android notification,
 * and reports lifecycle events back to the API. handle checks expiry, claims a receipt in
 * GapPushStore, shows the notification and queues events such as fetched, displayed or
 * display_failed. poll pages through messages by cursor, feeds each one to handle, then
 * flushEvents posts the queued events. Taps come back as MainActivity intents carrying the message
 * JSON, which recordNotificationClick strips and logs as clicked and resolves to a destination
 * limited to https or matching loopback http. Tokens, base URLs, cursor, receipts and the event
 * queue all live in GapPushStore.
 */
package app.nordezo.twa.push;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.nordezo.twa.MainActivity;
import app.nordezo.twa.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GapPushManager {
    private static final String CHANNEL_ID = "nordezo_messages";
    /**
     * Receipts of messages with expires_at are kept this long past that time; 604800000 ms is
     * seven days.
     */
    private static final long RECEIPT_EXPIRY_GRACE_MS = 604800000L;
    private static final String SILENT_CHANNEL_ID = "nordezo_messages_silent";
    /**
     * RETRY makes poll keep its cursor so the message comes again; CONSUMED lets the cursor move
     * past it.
     */
    enum HandleResult { CONSUMED, RETRY }

    /**
     * Values stay strings, as FCM data has no other types; later optInt and optLong reads convert
     * numeric text such as a version of "2". A pair that put rejects is skipped.
     */
    static JSONObject fromFcm(Map<String, String> source) {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            try { out.put(entry.getKey(), entry.getValue()); } catch (Exception error) { }
        }
        return out;
    }

    /**
     * The FCM path flushes events right away; poll calls with flush false and flushes once after
     * the whole page.
     */
    static HandleResult handle(Context context, JSONObject message, String source) {
        return handle(context, message, source, true);
    }

    private static HandleResult handle(Context context, JSONObject message, String source, boolean flush) {
        if ("play".equals("gap")) {
            JSONObject data = message.optJSONObject("data");
            if (data == null) {
                try { data = new JSONObject(message.optString("data", "{}")); }
                catch (Exception ignored) { data = new JSONObject(); }
            }
            if (!"scheduled_task_completed".equals(data.optString("type", message.optString("type")))
                    || !message.optString("campaign").isEmpty()) {
                return HandleResult.CONSUMED;
            }
        }
        GapPushStore store = GapPushStore.get(context);
        String id = message.optString("notif_id");
        // Without notif_id there is no receipt key, so the message is consumed unshown and no
        // event is queued.
        if (id.isEmpty()) return HandleResult.CONSUMED;
        String expiresAt = message.optString("expires_at");
        // An expiry at or before now queues expired_client_side and shows nothing; an unparseable
        // expires_at is ignored and the message is shown as if it had none.
        if (!expiresAt.isEmpty()) {
            try {
                if (!OffsetDateTime.parse(expiresAt).isAfter(OffsetDateTime.now())) {
                    store.queueEvent(message, "expired_client_side", source, null);
                    if (flush) GapPushScheduler.enqueueImmediate(context);
                    return HandleResult.CONSUMED;
                }
            } catch (Exception ignored) { }
        }
        int version = message.optInt("version", 1);
        GapPushStore.ClaimResult claim = store.claim(id, version, receiptRetainUntil(message));
        // Any result other than CLAIMED queues duplicate_suppressed and shows nothing; DISPLAYED
        // is consumed, while any other result returns RETRY.
        if (claim != GapPushStore.ClaimResult.CLAIMED) {
            store.queueEvent(message, "duplicate_suppressed", source, null);
            if (flush) GapPushScheduler.enqueueImmediate(context);
            return claim == GapPushStore.ClaimResult.DISPLAYED ? HandleResult.CONSUMED : HandleResult.RETRY;
        }
        // Queued before display, so fetched comes ahead of displayed or display_failed.
        store.queueEvent(message, "fetched", source, null);
        try {
            showNotification(context, message, source);
            // The claim is marked displayed only after notify has returned without throwing.
            store.markDisplayed(id, version);
            store.queueEvent(message, "displayed", source, null);
        } catch (Exception error) {
            // The claim is deleted before RETRY is returned. For example, a missing notification
            // permission throws notification_permission_denied and ends here with that text as the
            // event detail.
            store.deleteClaim(id, version);
            store.queueEvent(message, "display_failed", source, error.getMessage());
            if (flush) GapPushScheduler.enqueueImmediate(context);
            return HandleResult.RETRY;
        }
        if (flush) GapPushScheduler.enqueueImmediate(context);
        return HandleResult.CONSUMED;
    }

    /**
     * Without expires_at, or when it can't be parsed, receipts are kept
     * DEFAULT_RECEIPT_RETENTION_MS from now. Otherwise they are kept until expiry plus the
     * seven-day grace, never before now: an expiry two hours ahead keeps the receipt seven days
     * and two hours.
     */
    private static long receiptRetainUntil(JSONObject message) {
        long floor = System.currentTimeMillis() + GapPushStore.DEFAULT_RECEIPT_RETENTION_MS;
        String expiresAt = message.optString("expires_at");
        if (expiresAt.isEmpty()) return floor;
        try {
            long expiry = OffsetDateTime.parse(expiresAt).toInstant().toEpochMilli();
            return Math.max(System.currentTimeMillis(), expiry + RECEIPT_EXPIRY_GRACE_MS);
        } catch (Exception ignored) { }
        return floor;
    }

    private static void showNotification(Context context, JSONObject message, String source) {
        // On Android 13 and later a missing POST_NOTIFICATIONS grant throws; handle records that
        // as display_failed and returns RETRY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("notification_permission_denied");
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        JSONObject presentation = presentation(message);
        boolean silent = presentation.optBoolean("silent", false);
        // Both channels are created on every call; creating an existing channel id again keeps the
        // user's settings for it, so repeating this is harmless.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel silentChannel = new NotificationChannel(
                SILENT_CHANNEL_ID, "Silent messages", NotificationManager.IMPORTANCE_LOW);
        // presentation.silent picks this soundless low-importance channel and also marks the
        // notification itself silent.
        silentChannel.setSound(null, null);
        manager.createNotificationChannel(silentChannel);
        Intent open = notificationIntent(context, message, source);
        // Request code and notification id both come from notif_id's hashCode, so a later message
        // with the same notif_id, of any version, replaces the shown notification and, through
        // FLAG_UPDATE_CURRENT, its tap extras.
        PendingIntent pending = PendingIntent.getActivity(
                context, message.optString("notif_id").hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, silent ? SILENT_CHANNEL_ID : CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_nordezo_notification)
                .setContentTitle(message.optString("title"))
                .setContentText(message.optString("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.optString("body")))
                .setAutoCancel(true).setContentIntent(pending);
        if (silent) builder.setSilent(true);
        // The summary is trimmed and cut to 160 characters; a blank one sets no subtext.
        String summary = boundedText(presentation.optString("summary"), 160);
        if (!summary.isEmpty()) builder.setSubText(summary);
        String group = presentation.optString("group").trim();
        // After trimming, a group must be 1 to 64 letters, digits, dots, underscores, colons or
        // hyphens; anything else leaves the notification ungrouped.
        if (group.matches("[A-Za-z0-9._:-]{1,64}")) builder.setGroup(group);
        // badge_count defaults to 1; zero or less sets no number, and large counts are capped, so
        // 12000 shows as 9999.
        int badgeCount = presentation.optInt("badge_count", 1);
        if (badgeCount > 0) builder.setNumber(Math.min(badgeCount, 9999));
        addActions(context, builder, message, source, presentation);
        NotificationManagerCompat.from(context).notify(
                message.optString("notif_id").hashCode(), builder.build());
    }

    public static void clearNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * presentation may arrive as a nested object or as JSON text, as fromFcm produces; anything
     * else, or text that fails to parse, gives an empty object so every option takes its default.
     */
    private static JSONObject presentation(JSONObject message) {
        Object value = message.opt("presentation");
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String) {
            try { return new JSONObject((String) value); } catch (Exception ignored) {}
        }
        return new JSONObject();
    }

    private static void addActions(Context context, NotificationCompat.Builder builder,
                                   JSONObject message, String source, JSONObject presentation) {
        JSONArray actions = presentation.optJSONArray("actions");
        if (actions == null) return;
        String baseUrl = GapPushStore.get(context).string("app_base_url");
        // Only the first three entries are looked at, and one that is skipped still uses up one of
        // the three.
        for (int index = 0; index < Math.min(actions.length(), 3); index++) {
            JSONObject action = actions.optJSONObject(index);
            if (action == null) continue;
            String id = action.optString("id").trim();
            String title = boundedText(action.optString("title"), 40);
            String url = action.optString("url").trim();
            Uri destination = safeNotificationDestination(baseUrl, url);
            // An action is kept only with an id of 1 to 32 letters, digits, dots, underscores or
            // hyphens, a non-blank title cut to 40 characters, and a url that resolves against
            // app_base_url to an allowed URL on the same origin.
            if (!id.matches("[A-Za-z0-9._-]{1,32}") || title.isEmpty() || destination == null
                    || !isSameOriginDestination(baseUrl, destination)) continue;
            try {
                // The copy replaces url and action_id, so a tap on this action reports its id and
                // opens its own url. Appending the id to notif_id keeps its PendingIntent apart
                // from the body's and from the other actions'.
                JSONObject actionMessage = new JSONObject(message.toString())
                        .put("url", url).put("action_id", id);
                PendingIntent pending = PendingIntent.getActivity(
                        context, (message.optString("notif_id") + ":" + id).hashCode(),
                        notificationIntent(context, actionMessage, source),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(new NotificationCompat.Action.Builder(
                        R.drawable.ic_nordezo_notification, title, pending).build());
            } catch (Exception ignored) {}
        }
    }

    private static String boundedText(String value, int limit) {
        // Null becomes empty; a 50-character title with limit 40 keeps its first 40 characters.
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() > limit ? trimmed.substring(0, limit) : trimmed;
    }

    static Intent notificationIntent(Context context, JSONObject message, String source) {
        // SINGLE_TOP with CLEAR_TOP hands the tap to a running MainActivity through onNewIntent
        // instead of stacking a new one. The extras are the ones recordNotificationClick reads and
        // removes.
        return new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("gap_push_candidate", message.toString())
                .putExtra("gap_push_source", source);
    }

    /**
     * Returns false on network errors, parse failures and non-2xx codes other than 404, 410 and
     * 429; true otherwise, including when no access token or API base URL is stored.
     */
    static boolean poll(Context context) {
        GapPushStore store = GapPushStore.get(context);
        if (store.string("access_token").isEmpty() || store.string("api_base_url").isEmpty()) return true;
        try {
            // Asks for at most 20 messages after the stored cursor.
            URL url = endpoint(store, "push/messages?cursor=" + store.cursor() + "&limit=20");
            Response response = request(url, "GET", store.string("access_token"), null);
            // A 401 is retried once, and only when refreshToken has stored a new token.
            if (response.code == 401 && refreshToken(store)) {
                response = request(url, "GET", store.string("access_token"), null);
            }
            // 404 or 410 clears the stored configuration and cancels scheduled work.
            if (response.code == 404 || response.code == 410) {
                store.clearConfiguration();
                GapPushScheduler.cancel(context);
                return true;
            }
            // 429 returns true without touching the cursor, receipts or events.
            if (response.code == 429) return true;
            if (response.code < 200 || response.code >= 300) return false;
            JSONObject body = new JSONObject(response.body);
            JSONArray messages = body.optJSONArray("messages");
            long cursor = store.cursor();
            boolean advanceCursor = true;
            if (messages != null) {
                for (int index = 0; index < messages.length(); index++) {
                    JSONObject message = messages.getJSONObject(index);
                    if (handle(context, message, "android_poll", false) == HandleResult.RETRY) {
                        // Keep the cursor so this message is fetched again.
                        advanceCursor = false;
                        break;
                    }
                    // Tracks the highest publish_sequence among consumed messages; a message
                    // without one leaves it unchanged.
                    cursor = Math.max(cursor, message.optLong("publish_sequence", cursor));
                }
            }
            // After a full page the server's next_cursor wins, falling back to the highest
            // sequence seen. After a RETRY the highest consumed sequence is stored instead: with 5
            // and 6 consumed and 7 retried, 6 is stored.
            store.setCursor(advanceCursor ? body.optLong("next_cursor", cursor) : cursor);
            // A retry_after_seconds in the body replaces the stored interval; without one the old
            // value stays.
            store.setRetrySeconds(body.optInt("retry_after_seconds", store.retrySeconds()));
            store.pruneReceipts();
            flushEvents(store);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void flushEvents(GapPushStore store) {
        // At most 100 queued events go out per call.
        JSONArray events = store.pendingEvents(100);
        if (events.length() == 0 || store.string("access_token").isEmpty()) return;
        try {
            JSONObject request = new JSONObject().put("events", events);
            Response response = request(endpoint(store, "push/events"), "POST", store.string("access_token"),
                    request.toString());
            if (response.code == 401 && refreshToken(store)) {
                response = request(endpoint(store, "push/events"), "POST", store.string("access_token"),
                        request.toString());
            }
            // Events rejected with a client error (other than 401/429) are dropped.
            boolean terminalClientRejection = response.code >= 400 && response.code < 500
                    && response.code != 401 && response.code != 429;
            // Events stay queued after a 401 without a successful refresh, after 429 or 5xx, and
            // on network errors, so a later flush sends them again.
            if ((response.code >= 200 && response.code < 300) || terminalClientRejection) {
                store.deleteEvents(events);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts device_id and refresh_secret without an X-Push-Token header. Returns false with no
     * secret, a non-2xx code, a missing access_token or any error, and the old token then stays
     * stored.
     */
    private static boolean refreshToken(GapPushStore store) {
        String secret = store.string("refresh_secret");
        if (secret.isEmpty()) return false;
        try {
            JSONObject request = new JSONObject().put("device_id", store.string("device_id"))
                    .put("refresh_secret", secret);
            Response response = request(endpoint(store, "push/installations/token"),
                    "POST", null, request.toString());
            if (response.code < 200 || response.code >= 300) return false;
            String token = new JSONObject(response.body).optString("access_token");
            if (token.isEmpty()) return false;
            store.setAccessToken(token);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static URL endpoint(GapPushStore store, String path) throws Exception {
        String base = store.string("api_base_url");
        // The trailing slash makes path resolve under the base path; without it, a base ending in
        // /api would lose that segment to push/events.
        if (!base.endsWith("/")) base += "/";
        return new URL(new URL(base), path);
    }

    private static Response request(URL url, String method, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Connect and read each time out after 15 seconds.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) connection.setRequestProperty("X-Push-Token", token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // For 400 and above the body comes from the error stream, which may be null and then gives
        // an empty body.
        InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        StringBuilder builder = new StringBuilder();
        if (input != null) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
        }
        connection.disconnect();
        return new Response(code, builder.toString());
    }

    public static Uri recordNotificationClick(Context context, Intent intent) {
        // Intents without a push candidate, such as a normal launch, return null here.
        String candidate = intent.getStringExtra("gap_push_candidate");
        if (candidate == null) return null;
        // Extras are removed on first read, so handling the same intent again finds no candidate
        // and returns null.
        intent.removeExtra("gap_push_candidate");
        String source = intent.getStringExtra("gap_push_source");
        intent.removeExtra("gap_push_source");
        // Candidate text that is not valid JSON returns null.
        try { return recordNotificationClick(context, new JSONObject(candidate), source); }
        catch (Exception ignored) { return null; }
    }

    private static Uri recordNotificationClick(Context context, JSONObject message, String source) {
        GapPushStore store = GapPushStore.get(context);
        Uri target = safeNotificationDestination(store.string("app_base_url"), message.optString("url"));
        // A click is queued only when a receipt exists for this id and version, but the
        // destination is returned either way. A null source is logged as unknown, and an action
        // tap adds the detail "action:" plus the id cut to 32 characters.
        if (store.hasReceipt(message.optString("notif_id"), message.optInt("version", 1))) {
            String actionId = message.optString("action_id");
            store.queueEvent(message, "clicked", source == null ? "unknown" : source,
                    actionId.isEmpty() ? null : "action:" + boundedText(actionId, 32));
            GapPushScheduler.enqueueImmediate(context);
        }
        return target;
    }

    /**
     * Called from a receiver context, so both starts need NEW_TASK. An allowed target on another
     * origin opens in an external viewer. Otherwise MainActivity starts with a same-origin target
     * as its ACTION_VIEW data, or with no data when there is no target.
     */
    static void openFromNotification(Context context, JSONObject message, String source) {
        recordNotificationClick(context, message, source);
        Uri target = safeNotificationDestination(
                GapPushStore.get(context).string("app_base_url"), message.optString("url"));
        if (target != null && !isSameOriginDestination(
                GapPushStore.get(context).string("app_base_url"), target)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, target)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (target != null) {
            open.setAction(Intent.ACTION_VIEW);
            open.setData(target);
        }
        context.startActivity(open);
    }

    static Uri safeNotificationDestination(String baseUrl, String target) {
        // Null when either URL is null or empty.
        if (baseUrl == null || baseUrl.isEmpty() || target == null || target.isEmpty()) return null;
        try {
            URL base = new URL(baseUrl);
            URL resolved = new URL(base, target);
            // Plain http passes only when base and result are both http on the same loopback host
            // and effective port. With an http base on localhost port 8080, target /inbox passes,
            // while an http target on any other host returns null.
            boolean secureLoopbackIntegration = "http".equals(resolved.getProtocol())
                    && "http".equals(base.getProtocol()) && isLoopbackHost(base.getHost())
                    && base.getHost().equalsIgnoreCase(resolved.getHost())
                    && effectivePort(base) == effectivePort(resolved);
            if (!"https".equals(resolved.getProtocol()) && !secureLoopbackIntegration) return null;
            // URLs with user info are rejected.
            if (resolved.getUserInfo() != null) return null;
            return Uri.parse(resolved.toString());
        } catch (Exception ignored) { return null; }
    }

    /**
     * Protocol, case-insensitive host and effective port must all match, so an https URL with an
     * explicit :443 matches one with no port. Any parse failure, including a null or empty base,
     * returns false.
     */
    static boolean isSameOriginDestination(String baseUrl, Uri target) {
        try {
            URL base = new URL(baseUrl);
            URL resolved = new URL(target.toString());
            return base.getProtocol().equals(resolved.getProtocol())
                    && base.getHost().equalsIgnoreCase(resolved.getHost())
                    && effectivePort(base) == effectivePort(resolved);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isSameOriginDestination(Context context, Uri target) {
        return isSameOriginDestination(GapPushStore.get(context).string("app_base_url"), target);
    }

    private static int effectivePort(URL url) {
        return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
    }

    /**
     * Both forms of the IPv6 loopback are accepted because URL.getHost keeps the brackets for IPv6
     * literals.
     */
    private static boolean isLoopbackHost(String host) {
        return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
                || "::1".equals(host) || "[::1]".equals(host);
    }

    private static final class Response {
        final int code;
        final String body;
        Response(int code, String body) { this.code = code; this.body = body; }
    }
}
