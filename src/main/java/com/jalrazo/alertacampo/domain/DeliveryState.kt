/*
 * Enumerates delivery states from local creation through sending, offline queuing, retry
 * scheduling, acknowledgement and errors.
 */
package com.jalrazo.alertacampo.domain

enum class DeliveryState {
    CREATED_LOCAL,
    SENDING,
    ACKNOWLEDGED,
    QUEUED_OFFLINE,
    RETRY_SCHEDULED,
    CONFIGURATION_BLOCKED,
    PERMANENT_ERROR,
}
