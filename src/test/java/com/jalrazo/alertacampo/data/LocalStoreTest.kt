/*
 * Unit tests for LocalStore's session rules, using an in-memory SnapshotStorage and fixed clocks:
 * UTC time is frozen, and elapsed time is a field the tests advance. They cover how a repeated
 * activation refreshes, replaces, rebinds or resumes a session, and when presence warnings begin
 * and inactivity events become allowed. They also cover which legacy delivery failures
 * InterruptedDeliveryRecovery reopens and when the shift payload carries presence timing.
 */
package com.jalrazo.alertacampo.data

import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.domain.AppSnapshot
import com.jalrazo.alertacampo.domain.DeliveryState
import com.jalrazo.alertacampo.domain.DeviceSnapshot
import com.jalrazo.alertacampo.domain.LocationSnapshot
import com.jalrazo.alertacampo.domain.OrganizationErrorCode
import com.jalrazo.alertacampo.domain.SessionConfig
import com.jalrazo.alertacampo.domain.SessionState
import com.jalrazo.alertacampo.domain.ShiftLifecycleType
import com.jalrazo.alertacampo.integration.SupabasePayloads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalStoreTest {
    /**
     * Holds the last serialized snapshot the store wrote; write reports success every time.
     */
    private var saved: String? = null
    /**
     * Elapsed clock in milliseconds. Deadlines are computed from it, so a test advances it to move
     * the next deadline.
     */
    private var elapsed = 5_000_000L
    private val store = LocalStore(
        object : SnapshotStorage {
            override fun read() = saved
            override fun write(raw: String): Boolean = true.also { saved = raw }
        },
        utcNow = { 1_700_000_000_000L },
        elapsedNow = { elapsed },
    )
    /**
     * A fixed device with app version 1.9.3 and no location fix; the recovery test swaps in older
     * versions.
     */
    private val device = DeviceSnapshot(
        "install-1", "Maker", "Model", "15", "1.9.3", 80, false, "WIFI", true, "DENEGADA", false, true, false, 0,
        LocationSnapshot(null, null, null, null, "unavailable"),
    )
    /**
     * A 120 s presence interval, 60 s grace and 3 s panic hold on shift T-100, with no worker
     * name.
     */
    private val config = SessionConfig("ana", "demo-org", "P-7", 120, 60, 3, "T-100")

    @Test
    fun sameAssignmentWithTheSamePolicyOnlyRefreshesTheSession() {
        val first = store.activate(config, device).session
        // Only the worker name differs, so the session keeps its id and every other field, takes
        // the new config and a refresh message, and no lifecycle events are emitted.
        val again = store.activate(config.copy(workerName = "Ana Ruiz"), device)
        assertEquals(first.copy(config = again.session.config, statusMessage = "Turno actualizado desde KontroliD"), again.session)
        assertTrue(again.events.isEmpty())
    }

    @Test
    fun changedPresencePolicyClosesThePreviousSession() {
        val first = store.activate(config, device).session
        // A different presence interval counts as a new policy. The old session is closed with
        // PRESENCE_POLICY_CHANGED and a new one is started, in that order.
        val second = store.activate(config.copy(presenceIntervalSeconds = 300), device)
        assertNotEquals(first.sessionId, second.session.sessionId)
        assertEquals(
            listOf(Triple(ShiftLifecycleType.SHIFT_CLOSED, first.sessionId, "PRESENCE_POLICY_CHANGED"), Triple(ShiftLifecycleType.SHIFT_STARTED, second.session.sessionId, "ODK_ACTIVATION")),
            second.events.map { Triple(it.type, it.sessionId, it.reason) }
        )
    }

    @Test
    fun blockedSessionIsReboundToTheNewOrganization() {
        val first = store.activate(config, device).session
        // Blocking the organization leaves the session's start event as CONFIGURATION_BLOCKED.
        store.blockOrganization("demo-org", OrganizationErrorCode.UNKNOWN, "Organización no disponible")
        assertEquals(DeliveryState.CONFIGURATION_BLOCKED, store.snapshot.value.shiftLifecycleEvents.single().deliveryState)

        // Advancing the clock by 300 s shows the rebind restarts the deadline from now: the new
        // deadline is now plus the 120 s interval, under the same session id.
        elapsed += 300_000
        val rebound = store.activate(config.copy(organization = "nueva-org"), device)
        assertTrue(rebound.configurationRebound)
        assertEquals(first.sessionId, rebound.session.sessionId)
        assertEquals(elapsed + 120_000, rebound.session.deadlineElapsed)
        // Right after the rebind, with the deadline just restarted, an INACTIVE event may not be
        // created.
        assertFalse(store.canCreateEvent(AlertType.INACTIVE))
        val event = store.snapshot.value.shiftLifecycleEvents.single()
        // The blocked start event moves to the new organization and is reset to CREATED_LOCAL so
        // it can be delivered again, and the organization issue is cleared.
        assertEquals("nueva-org" to DeliveryState.CREATED_LOCAL, event.organization to event.deliveryState)
        assertTrue(store.snapshot.value.organizationIssues.isEmpty())
    }

    @Test
    fun interruptedSessionResumesUnderItsOldId() {
        val first = store.activate(config, device).session
        // An interrupted session stays stored but inactive until the same assignment is activated
        // again.
        store.markRequiresReactivation()
        assertFalse(store.snapshot.value.session!!.isActive)
        val resumed = store.activate(config, device)
        assertTrue(resumed.resumedInterruptedSession)
        assertEquals(first.sessionId to "Turno reanudado", resumed.session.sessionId to resumed.session.statusMessage)
        // Resuming emits no new lifecycle event, so only the original SHIFT_STARTED exists.
        assertEquals(1, store.snapshot.value.shiftLifecycleEvents.size)
    }

    @Test
    fun configErrorSessionKnownRemotelyIsClosedAndReplacedNotResumed() {
        val first = store.activate(config, device)
        // Once its start event is acknowledged, the session is known remotely. After a config
        // error it is therefore closed and replaced instead of resumed.
        store.updateShiftDelivery(first.events.single().eventId, DeliveryState.ACKNOWLEDGED)
        store.recordInvalidOrganization("Organización inválida")
        val second = store.activate(config, device)
        assertFalse(second.resumedInterruptedSession)
        assertNotEquals(first.session.sessionId, second.session.sessionId)
        assertEquals(
            listOf(ShiftLifecycleType.SHIFT_CLOSED to first.session.sessionId, ShiftLifecycleType.SHIFT_STARTED to second.session.sessionId),
            second.events.map { it.type to it.sessionId }
        )
    }

    @Test
    fun warningRunsFromAQuarterIntervalBeforeTheDeadlineUntilGraceEnds() {
        val deadline = store.activate(config, device).session.deadlineElapsed
        // Runs updateWarning at the given elapsed time and reads back the session's state and
        // message.
        fun warnedAt(now: Long) = store.updateWarning(now).let { store.snapshot.value.session!!.let { it.state to it.statusMessage } }
        // A quarter of the 120 s interval is 30 s, so 30_001 ms before the deadline stays ACTIVE
        // and 30_000 ms before starts the warning.
        assertEquals(SessionState.ACTIVE to "Turno activo", warnedAt(deadline - 30_001))
        assertEquals(SessionState.PRESENCE_WARNING to "Confirme su presencia", warnedAt(deadline - 30_000))
        // At the deadline the 60 s grace begins. An INACTIVE event is refused until grace has
        // fully run out at deadline plus 60_000.
        assertEquals(SessionState.PRESENCE_WARNING to "Tiempo adicional: confirme su presencia", warnedAt(deadline))
        assertNull(store.createEvent(AlertType.INACTIVE, device, nowElapsed = deadline + 59_999))
        assertNotNull(store.createEvent(AlertType.INACTIVE, device, nowElapsed = deadline + 60_000))
    }

    @Test
    fun onlyLegacyPermissionFailuresOfAffectedVersionsAreReopened() {
        val event = store.activate(config, device).events.single()
        // The legacy case is a shift event stuck as PERMANENT_ERROR with the provisioning 401
        // message.
        val legacy = event.copy(deliveryState = DeliveryState.PERMANENT_ERROR, lastError = "Servicio remoto rechazó el aprovisionamiento (HTTP 401)")
        val events = listOf(
            legacy.copy(device = device.copy(appVersion = "1.8.0")),
            legacy,
            legacy.copy(device = device.copy(appVersion = "1.7.9"), lastError = "Servicio remoto rechazó el evento (HTTP 400)"),
        )
        // Only the 1.8.0 event with the 401 message is reopened for retry. The 1.9.3 event with
        // the same message and the 1.7.9 event with an event-level 400 stay failed, so
        // recoveredCount is 1.
        val recovered = InterruptedDeliveryRecovery.recover(AppSnapshot(null, emptyList(), events))
        assertEquals(1, recovered.recoveredCount)
        assertEquals(
            listOf(DeliveryState.RETRY_SCHEDULED, DeliveryState.PERMANENT_ERROR, DeliveryState.PERMANENT_ERROR),
            recovered.snapshot.shiftLifecycleEvents.map { it.deliveryState }
        )
        assertEquals("Reintento programado tras corregir la entrega sin permiso SELECT", recovered.snapshot.shiftLifecycleEvents[0].lastError)
    }

    @Test
    fun shiftPayloadCarriesPresenceTimingOnlyWhenBothArePositive() {
        val event = store.activate(config, device).events.single()
        // With both interval and grace positive, the payload is schema version 2 and carries both
        // values as top-level fields.
        with(SupabasePayloads.shiftLifecycle(event)) {
            assertEquals(2, getInt("schema_version"))
            assertEquals(120 to 60, getInt("presence_interval_seconds") to getInt("grace_seconds"))
        }
        // Zero grace drops the payload back to schema 1 and omits the timing both at top level and
        // in the nested session payload.
        with(SupabasePayloads.shiftLifecycle(event.copy(graceSeconds = 0))) {
            assertEquals(1, getInt("schema_version"))
            assertFalse(has("presence_interval_seconds") || has("grace_seconds"))
            assertFalse(getJSONObject("payload").getJSONObject("session").has("presenceIntervalSeconds"))
        }
    }
}
