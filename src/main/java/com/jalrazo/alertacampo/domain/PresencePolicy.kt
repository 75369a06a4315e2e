/*
 * Sorts a moment into OVERDUE once grace has run out past the deadline, WARNING from the warning
 * window before it, else ACTIVE.
 */
package com.jalrazo.alertacampo.domain

object PresencePolicy {
    fun inactivityDeadlineElapsed(
        deadlineElapsed: Long,
        graceSeconds: Int,
    ): Long = deadlineElapsed + graceSeconds * 1_000L

    fun phase(
        nowElapsed: Long,
        deadlineElapsed: Long,
        graceSeconds: Int,
        warningWindowMillis: Long,
    ): PresencePhase {
        val inactivityDeadline = inactivityDeadlineElapsed(deadlineElapsed, graceSeconds)
        return when {
            nowElapsed >= inactivityDeadline -> PresencePhase.OVERDUE
            nowElapsed >= deadlineElapsed - warningWindowMillis -> PresencePhase.WARNING
            else -> PresencePhase.ACTIVE
        }
    }
}
