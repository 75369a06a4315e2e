/*
 * Both alert and shift-lifecycle dispatch return PermanentError immediately with a fixed message,
 * without making any call or reading the event.
 */
package com.jalrazo.alertacampo.integration

import com.jalrazo.alertacampo.domain.AlertEvent
import com.jalrazo.alertacampo.domain.ShiftLifecycleEvent

class KontrolIdDirectDispatcher : AlertDispatcher {
    /**
     * PermanentError, not Retryable, and never Acknowledged, so no remote reference is produced.
     */
    override suspend fun dispatch(event: AlertEvent): DispatchResult = DispatchResult.PermanentError(
        detail = "Contrato HTTP de KontroliD no configurado; el evento permanece disponible para diagnóstico",
    )

    override suspend fun dispatchShiftEvent(event: ShiftLifecycleEvent): DispatchResult = DispatchResult.PermanentError(
        detail = "Contrato de ciclo de turnos de KontroliD no configurado",
    )
}
