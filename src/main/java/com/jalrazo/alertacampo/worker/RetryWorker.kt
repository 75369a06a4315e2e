/*
 * Runs as a WorkManager job that retries pending alerts, then asks to run again while
 * automatically retryable items remain or the attempt throws.
 */
package com.jalrazo.alertacampo.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.jalrazo.alertacampo.AppGraph

class RetryWorker(
    appContext: Context,
    parameters: WorkerParameters
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result {
        // Initialize the graph before touching AppGraph members.
        AppGraph.initialize(applicationContext)
        return runCatching {
            AppGraph.alertEngine.retryPending()
            if (AppGraph.store.hasAutomaticallyRetryablePending()) Result.retry() else Result.success()
        }.getOrElse {
            // Any exception requests a retry, never a failure.
            Result.retry()
        }
    }
}
