package com.jalrazo.alertacampo.integration

import com.jalrazo.alertacampo.domain.AlertEvent
import com.jalrazo.alertacampo.domain.ShiftLifecycleEvent

/**
 * Sends alert and shift lifecycle events, reporting each outcome as a DispatchResult.
 */
interface AlertDispatcher {
    suspend fun dispatch(event: AlertEvent): DispatchResult
    suspend fun dispatchShiftEvent(event: ShiftLifecycleEvent): DispatchResult
}
