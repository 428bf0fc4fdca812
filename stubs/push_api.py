#!/usr/bin/env python3
"""A small working replacement of the product's push API, which can't be had here (a stand-in).

Serves the three calls the app makes, under any path prefix:
  GET  .../push/messages?cursor=C&limit=L   messages of the file given at start, paged by publish_sequence
  POST .../push/events                      lifecycle events, kept and printed
  POST .../push/installations/token         a new access token for the right device_id and refresh_secret
The first two need the current token in X-Push-Token (401 otherwise).

usage: python3 stubs/push_api.py MESSAGES.json [--port 8940] [--device-id device-1]
                                 [--token token-1] [--refresh-secret secret-1] [--retry-after 1800]
"""
import argparse
import json
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

parser = argparse.ArgumentParser()
parser.add_argument("messages")
parser.add_argument("--port", type=int, default=8940)
parser.add_argument("--device-id", default="device-1")
parser.add_argument("--token", default="token-1")
parser.add_argument("--refresh-secret", default="secret-1")
parser.add_argument("--retry-after", type=int, default=1800)
args = parser.parse_args()

with open(args.messages, encoding="utf-8") as source:
    MESSAGES = json.load(source)
for sequence, message in enumerate(MESSAGES, start=1):
    message.setdefault("publish_sequence", sequence)
state = {"token": args.token, "events": []}
lock = threading.Lock()


class PushApi(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorised(self):
        with lock:
            if self.headers.get("X-Push-Token") == state["token"]:
                return True
        self.answer(401, {"error": "invalid_token"})
        return False

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None

    def do_GET(self):
        url = urlparse(self.path)
        if not url.path.endswith("/push/messages"):
            return self.answer(404, {"error": "not_found"})
        if not self.authorised():
            return
        query = parse_qs(url.query)
        try:
            cursor = int(query.get("cursor", ["0"])[0])
            limit = max(1, min(100, int(query.get("limit", ["20"])[0])))
        except ValueError:
            return self.answer(400, {"error": "bad_cursor_or_limit"})
        page = [m for m in MESSAGES if m["publish_sequence"] > cursor][:limit]
        self.answer(200, {"messages": page,
                          "next_cursor": page[-1]["publish_sequence"] if page else cursor,
                          "retry_after_seconds": args.retry_after})

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.body()
        if body is None:
            return self.answer(400, {"error": "bad_json"})
        if path.endswith("/push/installations/token"):
            if body.get("device_id") != args.device_id or body.get("refresh_secret") != args.refresh_secret:
                return self.answer(403, {"error": "refused"})
            with lock:
                state["token"] = secrets.token_urlsafe(24)
                token = state["token"]
            print("issued a new access token", flush=True)
            return self.answer(200, {"access_token": token})
        if not path.endswith("/push/events"):
            return self.answer(404, {"error": "not_found"})
        if not self.authorised():
            return
        events = body.get("events")
        if not isinstance(events, list):
            return self.answer(400, {"error": "events_missing"})
        with lock:
            state["events"].extend(events)
        for event in events:
            print("event", event.get("event_type"), "notif_id", event.get("notif_id"),
                  "via", event.get("source_transport"), event.get("reason") or "", flush=True)
        self.answer(200, {"accepted": len(events)})

    def log_message(self, format, *values):
        print(self.command, self.path, "->", values[1], flush=True)


print(f"push API replacement on http://localhost:{args.port}/ with {len(MESSAGES)} messages", flush=True)
ThreadingHTTPServer(("localhost", args.port), PushApi).serve_forever()
