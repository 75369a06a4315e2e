/*
 * One recorded shift start or close, holding worker, post and client details together with the
 * presence interval and grace settings.
 */
package com.jalrazo.alertacampo.domain

/**
 * The last four properties track delivery: state, attempt count, and a nullable remote reference
 * and last error.
 */
data class ShiftLifecycleEvent(
    val eventId: String,
    val sessionId: String,
    val type: ShiftLifecycleType,
    val occurredAtUtc: Long,
    val workerId: String,
    val workerName: String,
    val organization: String,
    val postId: String,
    val postName: String,
    val clientId: String,
    val clientName: String,
    val presenceIntervalSeconds: Int,
    val graceSeconds: Int,
    val source: ShiftEventSource,
    val reason: String,
    val device: DeviceSnapshot,
    val deliveryState: DeliveryState,
    val attempts: Int,
    val remoteReference: String?,
    val lastError: String?,
)
