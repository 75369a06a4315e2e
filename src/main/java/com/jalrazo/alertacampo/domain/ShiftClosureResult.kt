/*
 * Possible outcomes of a request to close a shift, each carrying what is needed to report that
 * outcome.
 */
package com.jalrazo.alertacampo.domain

sealed interface ShiftClosureResult {
    data class Closed(val session: ShiftSession, val event: ShiftLifecycleEvent) : ShiftClosureResult
    data class AlreadyClosed(val session: ShiftSession, val event: ShiftLifecycleEvent) : ShiftClosureResult
    data object NoActiveShift : ShiftClosureResult
    /**
     * Carries both the requested shift id and the active shift id when they differ.
     */
    data class ShiftMismatch(val requestedShiftId: String, val activeShiftId: String) : ShiftClosureResult
}
