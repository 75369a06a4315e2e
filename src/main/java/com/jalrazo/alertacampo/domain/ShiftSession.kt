/*
 * Holds one shift session as an immutable value: its configuration and state, start and deadline
 * times on both UTC and elapsed clocks, and the current cycle.
 */
package com.jalrazo.alertacampo.domain

data class ShiftSession(
    val sessionId: String,
    val config: SessionConfig,
    val state: SessionState,
    val startedAtUtc: Long,
    val startedAtElapsed: Long,
    val deadlineElapsed: Long,
    val deadlineUtc: Long,
    val lastPresenceAtUtc: Long?,
    val cycleId: String,
    val cycleNumber: Int,
    val overdueEventCreated: Boolean,
    val requiresReactivation: Boolean,
    val statusMessage: String,
) {
    /**
     * True only in the three monitoring states, and false even in those while reactivation is
     * required.
     */
    val isActive: Boolean
        get() = state in setOf(
            SessionState.ACTIVE,
            SessionState.PRESENCE_WARNING,
            SessionState.PRESENCE_OVERDUE,
        ) && !requiresReactivation
}
