/*
 * Bundles the current session (null if there is none), the alert events, the shift lifecycle
 * events and the organization issues into one value.
 */
package com.jalrazo.alertacampo.domain

data class AppSnapshot(
    val session: ShiftSession?,
    val events: List<AlertEvent>,
    val shiftLifecycleEvents: List<ShiftLifecycleEvent> = emptyList(),
    val organizationIssues: List<OrganizationIssue> = emptyList(),
) {
    /**
     * Recomputed on every read from deliveryState.isPending(). Organization issues are never
     * counted.
     */
    val pendingAlertCount: Int get() = events.count { it.deliveryState.isPending() }
    val pendingShiftLifecycleCount: Int get() = shiftLifecycleEvents.count { it.deliveryState.isPending() }
    /**
     * For example, 2 pending alerts and 1 pending lifecycle event give 3.
     */
    val pendingCount: Int get() = pendingAlertCount + pendingShiftLifecycleCount
}
