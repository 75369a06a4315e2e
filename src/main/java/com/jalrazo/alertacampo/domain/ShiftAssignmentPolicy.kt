/*
 * Compares an incoming configuration with the current session, checking whether it is the same
 * active assignment and whether presence timing is unchanged; a null session fails both checks.
 */
package com.jalrazo.alertacampo.domain

object ShiftAssignmentPolicy {
    fun isSameActiveAssignment(
        current: ShiftSession?,
        incoming: SessionConfig,
    ): Boolean =
        current != null &&
            current.isActive &&
            current.config.shiftId == incoming.shiftId &&
            current.config.workerId == incoming.workerId &&
            current.config.postId == incoming.postId &&
            current.config.organization == incoming.organization

    fun hasSamePresencePolicy(
        current: ShiftSession?,
        incoming: SessionConfig,
    ): Boolean {
        val currentConfig = current?.config ?: return false
        // Only interval and grace are compared, so a different panic hold still counts as the same
        // policy.
        return currentConfig.presenceIntervalSeconds == incoming.presenceIntervalSeconds &&
            currentConfig.graceSeconds == incoming.graceSeconds
    }
}
