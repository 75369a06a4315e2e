/*
 * Bundles a session with its activation lifecycle events; event returns the last SHIFT_STARTED
 * entry, or null if there is none.
 */
package com.jalrazo.alertacampo.domain

data class ShiftActivationResult(
    val session: ShiftSession,
    val events: List<ShiftLifecycleEvent>,
    val resumedInterruptedSession: Boolean = false,
    val configurationRebound: Boolean = false,
) {
    val event: ShiftLifecycleEvent?
        get() = events.lastOrNull { it.type == ShiftLifecycleType.SHIFT_STARTED }
}
