/*
 * Runs one poll through GapPushManager on WorkManager's worker thread; success when it returns
 * true, otherwise a retry.
 */
package app.nordezo.twa.push;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class GapPushWorker extends Worker {
	public GapPushWorker(final Context context, final WorkerParameters parameters) {
		super(context, parameters);
	}

	@Override
	public Result doWork() {
		return GapPushManager.poll(getApplicationContext()) ? Result.success() : Result.retry();
	}
}
