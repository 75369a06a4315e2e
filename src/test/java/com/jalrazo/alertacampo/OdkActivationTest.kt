package com.jalrazo.alertacampo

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
class OdkActivationTest {
    @Before
    fun setUp() {
        TestApp.start()
    }

    @Test
    fun odkActivationStartsTheShift() {
        assertEquals("OK|ACTIVE|T-100", TestApp.odk(*TestApp.activation))

        val snapshot = AppGraph.store.snapshot.value
        val session = snapshot.session!!
        assertEquals(SessionState.ACTIVE, session.state)
        with(session.config) {
            assertEquals(listOf("ana", "demo-org", "P-7", "T-100", "Ana Ruiz"), listOf(workerId, organization, postId, shiftId, workerName))
            assertEquals(listOf(120, 60, 3), listOf(presenceIntervalSeconds, graceSeconds, panicHoldSeconds))
        }
        assertEquals(listOf(ShiftLifecycleType.SHIFT_STARTED), snapshot.shiftLifecycleEvents.map { it.type })
        assertEquals(
            ActiveShiftService::class.java.name,
            shadowOf(TestApp.app).nextStartedService.component!!.className
        )
    }
}
