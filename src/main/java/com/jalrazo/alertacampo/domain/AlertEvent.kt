/*
 * An immutable record of one alert. It copies the worker, post, client and timing settings in
 * force when the alert occurred, and it also carries the alert's delivery state and attempt count.
 * The cycleId, lastPresenceAtUtc, remoteReference and lastError fields may be null.
 */
package com.jalrazo.alertacampo.domain

data class AlertEvent(
    val eventId: String,
    val sessionId: String,
    val cycleId: String?,
    val type: AlertType,
    val occurredAtUtc: Long,
    val workerId: String,
    val workerName: String,
    val postId: String,
    val postName: String,
    val organization: String,
    val clientId: String,
    val clientName: String,
    val presenceIntervalSeconds: Int,
    val graceSeconds: Int,
    val panicHoldSeconds: Int,
    val lastPresenceAtUtc: Long?,
    val cycleNumber: Int,
    val verificationMethod: String = "",
    val verificationAttempts: Int = 0,
    val device: DeviceSnapshot,
    val deliveryState: DeliveryState,
    val attempts: Int,
    val remoteReference: String?,
    val lastError: String?,
)
