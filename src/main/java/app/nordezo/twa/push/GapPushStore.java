/*
 * Holds all push state in one process-wide instance: configuration and the poll cursor in
 * SharedPreferences, plus a SQLite database with two tables. The receipts table deduplicates
 * notifications by id and version through a claim, display and release cycle, so one notification
 * is shown once even when two paths race. The events table is a bounded outbox of JSON delivery
 * events, read oldest first and deleted by id once sent. Database methods are synchronized on the
 * instance, and claim also runs inside a transaction.
 */
package app.nordezo.twa.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class GapPushStore extends SQLiteOpenHelper {
	/**
	 * Eight days in milliseconds; this is how long a receipt blocks a repeat by default.
	 */
	static final long DEFAULT_RECEIPT_RETENTION_MS = 8L * 24 * 60 * 60 * 1000;

	/**
	 * CLAIMED means the caller now owns the display. DISPLAYED means this or a newer version was
	 * already handled. IN_FLIGHT means another caller holds a live claim.
	 */
	enum ClaimResult { CLAIMED, DISPLAYED, IN_FLIGHT }

	private static final String DATABASE = "gap_push.db";
	private static final int DATABASE_VERSION = 3;
	private static final String PREFS = "gap_push_config";
	/**
	 * A claim older than two minutes counts as abandoned and may be taken over.
	 */
	private static final long CLAIM_LEASE_MS = 2L * 60 * 1000;
	private static final long EVENT_RETENTION_MS = 30L * 24 * 60 * 60 * 1000;
	private static final int EVENT_QUEUE_LIMIT = 1_000;

	private static volatile GapPushStore instance;

	private final SharedPreferences preferences;

	/**
	 * Double-checked locking over the volatile field. It builds the instance once, from the
	 * application context, so no Activity is held.
	 */
	static GapPushStore get(final Context context) {
		if (instance == null) {
			synchronized (GapPushStore.class) {
				if (instance == null) {
					instance = new GapPushStore(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	GapPushStore(final Context context) {
		super(context, DATABASE, null, DATABASE_VERSION);
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(
			"CREATE TABLE receipts ("
				+ "notif_id TEXT PRIMARY KEY, "
				+ "version INTEGER NOT NULL, "
				+ "state TEXT NOT NULL, "
				+ "claimed_at INTEGER NOT NULL, "
				+ "displayed_at INTEGER NOT NULL DEFAULT 0, "
				+ "retain_until INTEGER NOT NULL DEFAULT 0)"
		);
		db.execSQL(
			"CREATE TABLE events ("
				+ "event_id TEXT PRIMARY KEY, "
				+ "payload TEXT NOT NULL, "
				+ "created_at INTEGER NOT NULL)"
		);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Rows from version 1 become displayed receipts, with claimed_at copied from displayed_at.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE receipts ADD COLUMN state TEXT NOT NULL DEFAULT 'displayed'");
			db.execSQL("ALTER TABLE receipts ADD COLUMN claimed_at INTEGER NOT NULL DEFAULT 0");
			db.execSQL("UPDATE receipts SET claimed_at = displayed_at");
		}
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE receipts ADD COLUMN retain_until INTEGER NOT NULL DEFAULT 0");
			// Existing rows keep eight days from their display time, or from their claim time when
			// never displayed.
			db.execSQL(
				"UPDATE receipts SET retain_until = "
					+ "(CASE WHEN displayed_at > 0 THEN displayed_at ELSE claimed_at END) + ?",
				new Object[]{DEFAULT_RECEIPT_RETENTION_MS}
			);
		}
	}

	synchronized ClaimResult claim(final String notifId, final int version) {
		return claim(notifId, version, System.currentTimeMillis() + DEFAULT_RECEIPT_RETENTION_MS);
	}

	/**
	 * With a stored row for version 2: a claim for 2 when displayed, or for any lower version,
	 * returns DISPLAYED. A claim for 2 while claiming for 30 s returns IN_FLIGHT. Claiming for 3
	 * minutes is taken over as CLAIMED. A stored version 1 is overwritten by a claim for 2.
	 */
	synchronized ClaimResult claim(final String notifId, final int version, final long retainUntil) {
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		final long now = System.currentTimeMillis();
		try {
			try (Cursor cursor = db.rawQuery(
				"SELECT version, state, claimed_at FROM receipts WHERE notif_id = ?",
				new String[]{notifId}
			)) {
				if (cursor.moveToFirst()) {
					final int storedVersion = cursor.getInt(0);
					final String state = cursor.getString(1);
					final long claimedAt = cursor.getLong(2);
					if (storedVersion > version || (storedVersion == version && "displayed".equals(state))) {
						db.setTransactionSuccessful();
						return ClaimResult.DISPLAYED;
					}
					if (
						storedVersion == version
							&& "claiming".equals(state)
							&& now - claimedAt < CLAIM_LEASE_MS
					) {
						db.setTransactionSuccessful();
						return ClaimResult.IN_FLIGHT;
					}
				}
			}

			final ContentValues values = new ContentValues();
			values.put("notif_id", notifId);
			values.put("version", version);
			values.put("state", "claiming");
			values.put("claimed_at", now);
			values.put("displayed_at", 0L);
			// The floor at now keeps a past retainUntil from making the new claim prunable at
			// once.
			values.put("retain_until", Math.max(now, retainUntil));
			// CONFLICT_REPLACE overwrites the older row for this notif_id instead of failing on
			// the primary key.
			db.insertWithOnConflict("receipts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
			return ClaimResult.CLAIMED;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Matches on version, so once a newer version has replaced the row, a late call changes
	 * nothing.
	 */
	synchronized void markDisplayed(final String notifId, final int version) {
		final ContentValues values = new ContentValues();
		values.put("state", "displayed");
		values.put("displayed_at", System.currentTimeMillis());
		getWritableDatabase().update(
			"receipts",
			values,
			"notif_id = ? AND version = ?",
			new String[]{notifId, String.valueOf(version)}
		);
	}

	synchronized boolean hasReceipt(final String notifId, final int version) {
		try (Cursor cursor = getReadableDatabase().rawQuery(
			"SELECT 1 FROM receipts WHERE notif_id = ? AND version = ? LIMIT 1",
			new String[]{notifId, String.valueOf(version)}
		)) {
			return cursor.moveToFirst();
		}
	}

	/**
	 * Releases only an unfinished claim, so a later call can claim again; displayed receipts stay.
	 */
	synchronized void deleteClaim(final String notifId, final int version) {
		getWritableDatabase().delete(
			"receipts",
			"notif_id = ? AND version = ? AND state = 'claiming'",
			new String[]{notifId, String.valueOf(version)}
		);
	}

	synchronized void pruneReceipts() {
		getWritableDatabase().delete(
			"receipts",
			"retain_until < ?",
			new String[]{String.valueOf(System.currentTimeMillis())}
		);
	}

	/**
	 * Builds the event as JSON and stores it as text. push_message_id becomes 0 when absent. A
	 * missing notif_id throws, and then nothing is queued.
	 */
	synchronized void queueEvent(
		final JSONObject message,
		final String eventType,
		final String sourceTransport,
		final String reason
	) {
		try {
			final JSONObject event = new JSONObject();
			event.put("event_id", UUID.randomUUID().toString());
			event.put("push_message_id", message.optLong("push_message_id"));
			event.put("notif_id", message.getString("notif_id"));
			event.put("event_type", eventType);
			event.put("source_transport", sourceTransport);
			event.put(
				"client_occurred_at",
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date())
			);
			if (reason != null) {
				// Cuts reason to at most 255 characters.
				event.put("reason", reason.substring(0, Math.min(reason.length(), 255)));
			}
			final ContentValues values = new ContentValues();
			values.put("event_id", event.getString("event_id"));
			values.put("payload", event.toString());
			values.put("created_at", System.currentTimeMillis());
			final SQLiteDatabase db = getWritableDatabase();
			db.insertOrThrow("events", null, values);
			// After each insert, events older than 30 days are dropped.
			db.delete(
				"events",
				"created_at < ?",
				new String[]{String.valueOf(System.currentTimeMillis() - EVENT_RETENTION_MS)}
			);
			// LIMIT -1 OFFSET 1000 selects every row after the 1000 newest, so only the newest
			// 1000 remain.
			db.execSQL(
				"DELETE FROM events WHERE event_id IN ("
					+ "SELECT event_id FROM events ORDER BY created_at DESC LIMIT -1 OFFSET ?"
					+ ")",
				new Object[]{EVENT_QUEUE_LIMIT}
			);
		} catch (final Exception ignored) {
			// Failures to queue an event are ignored.
		}
	}

	synchronized JSONArray pendingEvents(final int limit) {
		final JSONArray events = new JSONArray();
		// Oldest first, so callers send events in creation order.
		try (Cursor cursor = getReadableDatabase().rawQuery(
			"SELECT payload FROM events ORDER BY created_at LIMIT ?",
			new String[]{String.valueOf(limit)}
		)) {
			while (cursor.moveToNext()) events.put(new JSONObject(cursor.getString(0)));
		} catch (final Exception ignored) {
			// Events read before a failure are still returned.
		}
		return events;
	}

	/**
	 * Deletes by each object's event_id in one transaction; it expects objects as returned by
	 * pendingEvents.
	 */
	synchronized void deleteEvents(final JSONArray events) {
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < events.length(); i++) {
				final JSONObject event = events.optJSONObject(i);
				db.delete("events", "event_id = ?", new String[]{event.optString("event_id")});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	void configure(
		final String deviceId,
		final String accessToken,
		final String refreshSecret,
		final String apiBaseUrl,
		final String appBaseUrl,
		final int retryAfterSeconds
	) {
		final SharedPreferences.Editor editor = preferences.edit();
		// A changed device id resets the cursor, which is stored only in preferences.
		if (!deviceId.equals(preferences.getString("device_id", ""))) {
			// A different device starts polling from cursor 0.
			editor.putLong("cursor", 0);
		}
		editor.putString("device_id", deviceId).putString("access_token", accessToken)
			.putString("api_base_url", apiBaseUrl).putString("app_base_url", appBaseUrl)
			.putInt("retry_seconds", retryAfterSeconds);
		if (refreshSecret != null && !refreshSecret.isEmpty()) {
			editor.putString("refresh_secret", refreshSecret);
		}
		// apply writes asynchronously; reads through this preferences object see the new values at
		// once.
		editor.apply();
	}

	void clearConfiguration() {
		// This also drops the cursor and the saved interval, so the next configure resets the
		// cursor and sends update true to the scheduler.
		preferences.edit().clear().apply();
	}

	String string(final String key) {
		// A missing key reads as an empty string.
		return preferences.getString(key, "");
	}

	long cursor() {
		return preferences.getLong("cursor", 0);
	}

	int retrySeconds() {
		return preferences.getInt("retry_seconds", 1_800);
	}

	synchronized boolean scheduleNeedsUpdate(final int intervalMinutes) {
		// Saves the new interval and reports a change. Before any save the stored value is 0, so
		// the first call returns true.
		if (preferences.getInt("scheduled_interval_minutes", 0) == intervalMinutes) return false;
		preferences.edit().putInt("scheduled_interval_minutes", intervalMinutes).apply();
		return true;
	}

	void setCursor(final long cursor) {
		preferences.edit().putLong("cursor", cursor).apply();
	}

	void setRetrySeconds(final int seconds) {
		preferences.edit().putInt("retry_seconds", seconds).apply();
	}

	void setAccessToken(final String accessToken) {
		preferences.edit().putString("access_token", accessToken).apply();
	}
}
