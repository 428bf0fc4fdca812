/*
 * Serves queued HTTP answers for the push API to tests on a loopback port the system picks. Tests
 * queue answers per path with answer or messages and hand url() to the app. The handler records
 * each request as method, URI, X-Push-Token header and body, then replies from that path's queue,
 * or with 200 and an empty JSON object if nothing was queued. The server thread and the test
 * thread share requests and answers, so both are synchronized.
 */
package app.nordezo.twa.push;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The push API inside a test: answers queued per path (the last one repeats) and every request kept. */
final class PushApi implements AutoCloseable {
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, ArrayDeque<Object[]>> answers = new HashMap<>();
    private final HttpServer server;

    PushApi() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // events depends on this exact "METHOD URI token body" layout; a missing token shows
            // as "null".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Push-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object[] answer;
            synchronized (answers) {
                ArrayDeque<Object[]> queue = answers.get(path);
                // Polls while more than one answer remains and peeks at the last, so queuing 503
                // then 200 gives 503 once and 200 for every later call.
                answer = queue == null ? new Object[]{200, "{}"} : queue.size() > 1 ? queue.poll() : queue.peek();
            }
            byte[] body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
            // The cast works because answer autoboxes its int status to Integer.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/api";
    }

    PushApi answer(String path, int status, Object body) {
        synchronized (answers) {
            // The "/api/" prefix matches the "/api" base from url(), so "push/messages" is keyed
            // as "/api/push/messages".
            answers.computeIfAbsent("/api/" + path, key -> new ArrayDeque<>()).add(new Object[]{status, body});
        }
        return this;
    }

    PushApi messages(long nextCursor, JSONObject... messages) throws Exception {
        return answer("push/messages", 200, new JSONObject().put("messages", new JSONArray(messages))
                .put("next_cursor", nextCursor).put("retry_after_seconds", 900));
    }

    /** The event types the app posted to push/events, in order, once the main looper ran the work it holds. */
    String events() throws Exception {
        // Runs the work waiting on the main looper first, so its posts are in requests before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder types = new StringBuilder();
        // The array snapshot avoids iterating the list while the server thread appends.
        for (String request : requests.toArray(new String[0])) {
            if (!request.startsWith("POST /api/push/events")) continue;
            // The JSON body is taken from the first '{'; two events with reason "tap" on the
            // second give "delivered opened(tap)".
            JSONArray events = new JSONObject(request.substring(request.indexOf('{'))).optJSONArray("events");
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                types.append(event.optString("event_type")).append(event.has("reason") ? "(" + event.optString("reason") + ")" : "").append(' ');
            }
        }
        return types.toString().trim();
    }

    static JSONObject message(String id, int version, long sequence) throws Exception {
        // sequence fills both push_message_id and publish_sequence.
        return new JSONObject().put("notif_id", id).put("push_message_id", sequence).put("version", version)
                .put("publish_sequence", sequence).put("title", "Title " + id).put("body", "Body " + id)
                .put("url", "/inbox/" + id);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
