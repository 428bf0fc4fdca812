/*
 * Registers GapPushWorker with WorkManager under two unique names: a periodic job and a one-shot
 * job. Both require a network connection. schedule always also queues a one-shot run, so the first
 * poll does not wait for the period. cancel removes both by name.
 */
package app.nordezo.twa.push;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class GapPushScheduler {
	static final String PERIODIC_WORK = "gap-push-periodic-v1";

	private static final String IMMEDIATE_WORK = "gap-push-immediate-v1";

	static void schedule(final Context context, final int intervalMinutes, final boolean update) {
		final Constraints constraints = new Constraints.Builder()
			.setRequiredNetworkType(NetworkType.CONNECTED)
			.build();
		// The period is at least 15 minutes. The flex window is a third of the interval (integer
		// division), clamped to 5..15 minutes: 15 gives 5, 30 gives 10, and 60 gives 20, clamped
		// to 15.
		final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
			GapPushWorker.class,
			Math.max(15, intervalMinutes),
			TimeUnit.MINUTES,
			Math.max(5, Math.min(15, intervalMinutes / 3)),
			TimeUnit.MINUTES
		)
			.setConstraints(constraints)
			.build();
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(
			PERIODIC_WORK,
			update ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP,
			request
		);
		enqueueImmediate(context);
	}

	static void enqueueImmediate(final Context context) {
		final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GapPushWorker.class)
			.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
			.build();
		// REPLACE cancels a pending one-shot run, so repeated calls leave at most one queued.
		WorkManager.getInstance(context).enqueueUniqueWork(IMMEDIATE_WORK, ExistingWorkPolicy.REPLACE, request);
	}

	static void cancel(final Context context) {
		final WorkManager workManager = WorkManager.getInstance(context);
		workManager.cancelUniqueWork(PERIODIC_WORK);
		workManager.cancelUniqueWork(IMMEDIATE_WORK);
	}
}
