/*
 * Implements the engine environment on Android by delegating connectivity and snapshots to the
 * injected monitor and collector, and by scheduling retries as WorkManager work.
 */
package com.jalrazo.alertacampo.integration

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalrazo.alertacampo.device.ConnectivityMonitor
import com.jalrazo.alertacampo.device.TelemetryCollector
import com.jalrazo.alertacampo.domain.DeviceSnapshot
import com.jalrazo.alertacampo.worker.RetryWorker
import java.util.concurrent.TimeUnit

internal class AndroidAlertEngineEnvironment(
    private val context: Context,
    private val connectivity: ConnectivityMonitor,
    private val telemetry: TelemetryCollector,
) : AlertEngineEnvironment {
    override fun isOnlineNow(): Boolean = connectivity.isOnlineNow()

    override fun collectDevice(pendingEvents: Int): DeviceSnapshot = telemetry.collect(pendingEvents)

    override suspend fun collectFreshDevice(pendingEvents: Int): DeviceSnapshot =
        telemetry.collectFresh(pendingEvents)

    override fun scheduleRetry() {
        // The retry job runs only once a network connection exists.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // When the worker asks to retry, delays grow exponentially from 30 seconds: 30, 60, 120
        // and so on.
        val request = OneTimeWorkRequest.Builder(RetryWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP under the shared WORK_NAME means repeated calls while a retry is pending or running
        // add no second job.
        WorkManager.getInstance(context).enqueueUniqueWork(
            AlertEngine.WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }
}
