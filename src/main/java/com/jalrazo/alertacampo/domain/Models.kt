/*
 * Classifies delivery states: five count as pending, and of those only created-local,
 * queued-offline and retry-scheduled qualify for automatic retry.
 */
package com.jalrazo.alertacampo.domain

fun DeliveryState.isPending(): Boolean = this in setOf(
    DeliveryState.CREATED_LOCAL,
    DeliveryState.SENDING,
    DeliveryState.QUEUED_OFFLINE,
    DeliveryState.RETRY_SCHEDULED,
    DeliveryState.CONFIGURATION_BLOCKED,
)

fun DeliveryState.isAutomaticallyRetryable(): Boolean = isPending() && this !in setOf(
    DeliveryState.SENDING,
    DeliveryState.CONFIGURATION_BLOCKED,
)
