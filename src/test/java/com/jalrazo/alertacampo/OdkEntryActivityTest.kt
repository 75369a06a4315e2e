/*
 * Checks OdkEntryActivity's pipe-separated replies, OK or ERROR followed by a code and a detail,
 * and what each call leaves in the store. Every call goes through TestApp.odk. Activation stores
 * an ACTIVE session with the parsed config, records SHIFT_STARTED and starts ActiveShiftService.
 * Deactivation closes the shift once and stops the service. Malformed calls are refused, and an
 * invalid organization sent to a live session turns it into CONFIG_ERROR.
 */
package com.jalrazo.alertacampo

import com.jalrazo.alertacampo.domain.DeliveryState
import com.jalrazo.alertacampo.domain.OrganizationErrorCode
import com.jalrazo.alertacampo.domain.SessionState
import com.jalrazo.alertacampo.domain.ShiftLifecycleType
import com.jalrazo.alertacampo.service.ActiveShiftService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OdkEntryActivityTest {
    @Before
    fun setUp() {
        // Each test begins from cleared preferences and a rebuilt AppGraph, so no session carries
        // over from an earlier test.
        TestApp.start()
    }

    @Test
    fun odkActivationStartsTheShift() {
        // The reply names the new state and the shift id taken from turno_id.
        assertEquals("OK|ACTIVE|T-100", TestApp.odk(*TestApp.activation))

        val snapshot = AppGraph.store.snapshot.value
        val session = snapshot.session!!
        assertEquals(SessionState.ACTIVE, session.state)
        with(session.config) {
            assertEquals(listOf("ana", "demo-org", "P-7", "T-100", "Ana Ruiz"), listOf(workerId, organization, postId, shiftId, workerName))
            // talarma 2 and tespera 1 are minutes, stored as 120 and 60 seconds; panicHoldSeconds
            // is 3 because tpanico is absent.
            assertEquals(listOf(120, 60, 3), listOf(presenceIntervalSeconds, graceSeconds, panicHoldSeconds))
        }
        assertEquals(listOf(ShiftLifecycleType.SHIFT_STARTED), snapshot.shiftLifecycleEvents.map { it.type })
        // The shadow only records the start intent, so the test checks the intent's component
        // rather than a running service.
        assertEquals(
            ActiveShiftService::class.java.name,
            shadowOf(TestApp.app).nextStartedService.component!!.className
        )
    }

    @Test
    fun odkDeactivationClosesTheShiftOnce() {
        // With no session, deactivation still answers OK and echoes turno_id, or an empty shift id
        // when none is given.
        assertEquals("OK|INACTIVE|T-9", TestApp.odk("estado" to "0", "turno_id" to "T-9"))
        assertEquals("OK|INACTIVE|", TestApp.odk("estado" to "0"))
        TestApp.odk(*TestApp.activation)

        // Once a shift is active, a deactivation naming a different shift is refused and the
        // session stays open.
        assertEquals("ERROR|SHIFT_MISMATCH|turno solicitado no coincide con el activo", TestApp.odk("estado" to "0", "turno_id" to "T-9"))
        // key_minuta also identifies the shift, so this closes T-100. The repeat below gives the
        // same reply without adding a second SHIFT_CLOSED.
        assertEquals("OK|INACTIVE|T-100", TestApp.odk("estado" to "0", "key_minuta" to "T-100"))
        assertEquals("OK|INACTIVE|T-100", TestApp.odk("estado" to "0"))
        val snapshot = AppGraph.store.snapshot.value
        assertEquals(SessionState.INACTIVE, snapshot.session!!.state)
        assertEquals(listOf(ShiftLifecycleType.SHIFT_STARTED, ShiftLifecycleType.SHIFT_CLOSED), snapshot.shiftLifecycleEvents.map { it.type })
        assertEquals(ActiveShiftService::class.java.name, shadowOf(TestApp.app).nextStoppedService.component!!.className)
    }

    @Test
    fun badOdkCallsAreRefused() {
        // An action other than the session action is refused even when the extras are a full
        // activation.
        assertEquals("ERROR|INVALID_ACTION|accion no permitida", TestApp.odk(*TestApp.activation, action = "otra.accion"))
        // Without estado the command is invalid. None of these three refusals creates a session.
        assertEquals("ERROR|INVALID_CONFIG|estado debe ser 1 o 0", TestApp.odk("usuario" to "ana"))
        assertEquals("ERROR|INVALID_CONFIG|talarma debe estar entre 1 y 1440", TestApp.odk(*TestApp.activation, "talarma" to "0"))
        assertEquals(null, AppGraph.store.snapshot.value.session)

        // With a session active, a second activation under the reserved name default is refused.
        // It marks the existing session as CONFIG_ERROR rather than starting a new one.
        TestApp.odk(*TestApp.activation)
        assertEquals(
            "ERROR|INVALID_CONFIG|organization ausente o inválida; use un código de 3 a 40 caracteres",
            TestApp.odk(*TestApp.activation, "organization" to "default")
        )
        val snapshot = AppGraph.store.snapshot.value
        assertEquals(SessionState.CONFIG_ERROR, snapshot.session!!.state)
        // The issue is recorded against the session's own organization, demo-org, and its single
        // SHIFT_STARTED event is held as CONFIGURATION_BLOCKED.
        assertEquals(OrganizationErrorCode.INVALID to "demo-org", snapshot.organizationIssues.single().let { it.code to it.organization })
        assertEquals(DeliveryState.CONFIGURATION_BLOCKED, snapshot.shiftLifecycleEvents.single().deliveryState)
    }
}
