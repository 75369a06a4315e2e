/*
 * Maps a moment to a reminder stage and adds a DUE stage between the deadline and the end of
 * grace, which PresencePolicy counts as WARNING.
 */
package com.jalrazo.alertacampo.domain

object PresenceReminderPolicy {
    fun stage(
        nowElapsed: Long,
        deadlineElapsed: Long,
        presenceIntervalSeconds: Int,
        graceSeconds: Int,
    ): PresenceReminderStage {
        val inactiveAt = PresencePolicy.inactivityDeadlineElapsed(deadlineElapsed, graceSeconds)
        // A quarter of the interval, capped at one minute; 120 seconds gives 30000 ms.
        val warningWindow = minOf(60_000L, presenceIntervalSeconds * 250L)
        return when {
            nowElapsed >= inactiveAt -> PresenceReminderStage.INACTIVE
            nowElapsed >= deadlineElapsed -> PresenceReminderStage.DUE
            nowElapsed >= deadlineElapsed - warningWindow -> PresenceReminderStage.WARNING
            else -> PresenceReminderStage.NONE
        }
    }
}
