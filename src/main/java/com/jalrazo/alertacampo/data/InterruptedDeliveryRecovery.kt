/*
 * Requeues delivery events in a stored snapshot: events left in SENDING, and PERMANENT_ERROR
 * events whose error text and app version match the constants below, become RETRY_SCHEDULED with a
 * new message. It only transforms the snapshot, returning the copy and how many events changed.
 */
package com.jalrazo.alertacampo.data

import com.jalrazo.alertacampo.domain.AppSnapshot
import com.jalrazo.alertacampo.domain.DeliveryState

object InterruptedDeliveryRecovery {
    private val AFFECTED_UPSERT_VERSIONS = setOf("1.7.9", "1.8.0")
    private const val LEGACY_UPSERT_PERMISSION_ERROR =
        "Servicio remoto rechazó el aprovisionamiento (HTTP 401)"
    private const val INTERRUPTED_MESSAGE = "Envío interrumpido: reintento seguro programado"
    private const val UPSERT_RECOVERY_MESSAGE =
        "Reintento programado tras corregir la entrega sin permiso SELECT"

    fun recover(snapshot: AppSnapshot): RecoveryResult {
        var recovered = 0
        val events = snapshot.events.map { event ->
            val legacyUpsertFailure = event.deliveryState == DeliveryState.PERMANENT_ERROR &&
                event.lastError == LEGACY_UPSERT_PERMISSION_ERROR &&
                event.device.appVersion in AFFECTED_UPSERT_VERSIONS
            // SENDING gets INTERRUPTED_MESSAGE and a matching failure gets
            // UPSERT_RECOVERY_MESSAGE; both leave their matched state, so running recover again on
            // the result counts 0.
            if (event.deliveryState == DeliveryState.SENDING || legacyUpsertFailure) {
                recovered++
                event.copy(
                    deliveryState = DeliveryState.RETRY_SCHEDULED,
                    lastError = recoveryMessage(event.deliveryState)
                )
            } else event
        }
        // Lifecycle events follow the same rules and share the counter, e.g. two SENDING events
        // plus one matching lifecycle failure give recoveredCount 3.
        val lifecycleEvents = snapshot.shiftLifecycleEvents.map { event ->
            val legacyUpsertFailure = event.deliveryState == DeliveryState.PERMANENT_ERROR &&
                event.lastError == LEGACY_UPSERT_PERMISSION_ERROR &&
                event.device.appVersion in AFFECTED_UPSERT_VERSIONS
            if (event.deliveryState == DeliveryState.SENDING || legacyUpsertFailure) {
                recovered++
                event.copy(
                    deliveryState = DeliveryState.RETRY_SCHEDULED,
                    lastError = recoveryMessage(event.deliveryState)
                )
            } else event
        }
        return RecoveryResult(
            snapshot.copy(events = events, shiftLifecycleEvents = lifecycleEvents),
            recovered
        )
    }

    private fun recoveryMessage(previousState: DeliveryState): String =
        if (previousState == DeliveryState.PERMANENT_ERROR) UPSERT_RECOVERY_MESSAGE
        else INTERRUPTED_MESSAGE
}
