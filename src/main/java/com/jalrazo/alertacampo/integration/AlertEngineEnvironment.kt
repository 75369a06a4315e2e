/*
 * Gives the alert engine its device-side needs: connectivity, device snapshots carrying the
 * pending-event count, and retry scheduling.
 */
package com.jalrazo.alertacampo.integration

import com.jalrazo.alertacampo.domain.DeviceSnapshot

interface AlertEngineEnvironment {
    fun isOnlineNow(): Boolean
    fun collectDevice(pendingEvents: Int): DeviceSnapshot
    suspend fun collectFreshDevice(pendingEvents: Int): DeviceSnapshot
    fun scheduleRetry()
}
