/*
 * Exercises delivery of shift lifecycle events and alerts to the Supabase Data API, using a local
 * stub that accepts one key and knows only demo-org. Events are created through AppGraph's alert
 * engine. Their stored delivery state becomes ACKNOWLEDGED, CONFIGURATION_BLOCKED, RETRY_SCHEDULED
 * or QUEUED_OFFLINE depending on three things: whether the stub is running, whether the
 * organization is known, and whether the network is validated. The last test calls
 * classifyDataApiStatus directly to check how an HTTP status and error body map to a
 * DispatchResult.
 */
package com.jalrazo.alertacampo

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalrazo.alertacampo.TestApp.awaitUntil
import com.jalrazo.alertacampo.domain.AlertEvent
import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.domain.DeliveryState
import com.jalrazo.alertacampo.domain.OrganizationErrorCode
import com.jalrazo.alertacampo.domain.ShiftLifecycleEvent
import com.jalrazo.alertacampo.integration.DispatchResult
import com.jalrazo.alertacampo.integration.SupabaseAlertDispatcher
import com.jalrazo.alertacampo.integration.classifyDataApiStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SupabaseDataApiStub
import stubs.SupabaseDataApiStub.Companion.ALERTS
import stubs.SupabaseDataApiStub.Companion.SHIFT_EVENTS

@RunWith(RobolectricTestRunner::class)
class SupabaseDeliveryTest {
    /**
     * The stub answers only inside a use block. A test that has not created it yet sees the Data
     * API as unreachable.
     */
    private fun dataApi() = SupabaseDataApiStub("SUPABASE_PUBLISHABLE_KEY", setOf("demo-org"))
    /**
     * Creates a panic and runs its first dispatch under runBlocking, so its outcome is already in
     * the store when this returns. The !! fails the test if the engine refuses to create the
     * event.
     */
    private fun panic(): AlertEvent = runBlocking { AppGraph.alertEngine.createAndDispatch(AlertType.PANIC)!! }
    private fun stored(event: AlertEvent) = AppGraph.store.snapshot.value.events.single { it.eventId == event.eventId }
    /**
     * single() also asserts that exactly one lifecycle event exists, namely the activation's
     * SHIFT_STARTED.
     */
    private fun shiftEvent(): ShiftLifecycleEvent = AppGraph.store.snapshot.value.shiftLifecycleEvents.single()
    /**
     * Reads the unique work queue the engine uses for background retries; get() blocks until the
     * work info is available.
     */
    private fun deliveryWork() = WorkManager.getInstance(TestApp.app).getWorkInfosForUniqueWork("alertiguard-delivery").get()

    @Test
    fun shiftStartAndPanicAreAcknowledgedAndStoredByTheDataApi() = dataApi().use { api ->
        TestApp.start(online = true)
        TestApp.odk(*TestApp.activation)
        // The shift event is sent off the test thread, so its state is polled rather than read at
        // once.
        awaitUntil { shiftEvent().deliveryState == DeliveryState.ACKNOWLEDGED }
        val panic = panic()
        assertEquals(DeliveryState.ACKNOWLEDGED, stored(panic).deliveryState)
        assertEquals(listOf(shiftEvent().eventId), api.rows(SHIFT_EVENTS).map { it.getString("event_id") })
        assertEquals(listOf(panic.eventId), api.rows(ALERTS).map { it.getString("event_id") })

        // A send cut off after the server stored the row goes again: the duplicate counts as delivered.
        AppGraph.store.updateDelivery(panic.eventId, DeliveryState.SENDING)
        // Forcing the state back to SENDING makes the panic pending again. retryPending reports
        // success, the state returns to ACKNOWLEDGED, and the stub still holds a single alert row.
        assertTrue(runBlocking { AppGraph.alertEngine.retryPending() })
        assertEquals(DeliveryState.ACKNOWLEDGED, stored(panic).deliveryState)
        assertEquals(1, api.rows(ALERTS).size)
    }

    @Test
    fun unknownOrganizationBlocksItsPendingEvents() = dataApi().use { api ->
        TestApp.start(online = true)
        // otra-org is not in the stub's known set, so the shift event is refused and the
        // organization is blocked.
        TestApp.odk(*TestApp.activation, "organization" to "otra-org")
        awaitUntil { shiftEvent().deliveryState == DeliveryState.CONFIGURATION_BLOCKED }
        assertEquals("alertiguard_organization_unknown", shiftEvent().lastError)
        assertEquals("Organización no disponible: revise el código en KontroliD", AppGraph.store.snapshot.value.session!!.statusMessage)
        // Once the organization is blocked, a new panic for it stays CONFIGURATION_BLOCKED, and
        // the stub stores neither event.
        assertEquals(DeliveryState.CONFIGURATION_BLOCKED, stored(panic()).deliveryState)
        assertTrue(api.rows(SHIFT_EVENTS).isEmpty() && api.rows(ALERTS).isEmpty())
    }

    @Test
    fun undeliveredEventsAreRetriedOnceTheDataApiIsBack() {
        TestApp.start(online = true)
        TestApp.odk(*TestApp.activation)
        // No stub exists yet, so the online device cannot reach the API. The shift event is
        // scheduled for retry and one unique work item is enqueued.
        awaitUntil { shiftEvent().deliveryState == DeliveryState.RETRY_SCHEDULED }
        val unreachable = panic()
        assertEquals(DeliveryState.RETRY_SCHEDULED, stored(unreachable).deliveryState)
        val work = deliveryWork().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // An unvalidated network makes the next panic queue offline, and retryPending returns
        // false while offline.
        TestApp.setOnline(false)
        val offline = panic()
        assertEquals(DeliveryState.QUEUED_OFFLINE, stored(offline).deliveryState)
        assertTrue(!runBlocking { AppGraph.alertEngine.retryPending() })

        // With the network validated and the stub up, a single retryPending call delivers the
        // shift event and both panics.
        TestApp.setOnline(true)
        dataApi().use { api ->
            assertTrue(runBlocking { AppGraph.alertEngine.retryPending() })
            assertEquals(DeliveryState.ACKNOWLEDGED, shiftEvent().deliveryState)
            assertEquals(setOf(unreachable.eventId, offline.eventId), api.rows(ALERTS).map { it.getString("event_id") }.toSet())

            // Lets the test driver run the work enqueued earlier, which has to end SUCCEEDED now
            // that the API answers.
            WorkManagerTestInitHelper.getTestDriver(TestApp.app)!!.setAllConstraintsMet(work.id)
            awaitUntil { deliveryWork().single().state == WorkInfo.State.SUCCEEDED }
        }
    }

    @Test
    fun dataApiAnswersAreClassified() {
        // e1 is the event id that the classifier echoes back in Acknowledged.
        fun classify(status: Int, body: String? = null) = classifyDataApiStatus(status, "e1", body)
        fun duplicate(constraint: String) =
            """{"code":"23505","message":"duplicate key value violates unique constraint \"$constraint\""}"""
        val acknowledged = DispatchResult.Acknowledged("e1")
        assertEquals(acknowledged, classify(201))
        // A 409 with the Postgres unique-violation code 23505 counts as delivered only when the
        // violated constraint is one of the two tables' own keys. Any other constraint gives a
        // permanent error quoting the status and code.
        assertEquals(acknowledged, classify(409, duplicate("alertiapp_alerts_pkey")))
        assertEquals(acknowledged, classify(409, duplicate("alertiguard_shift_events_session_id_event_type_key")))
        assertEquals(DispatchResult.PermanentError("Servicio remoto rechazó el evento (HTTP 409, 23505)"), classify(409, duplicate("otra_key")))
        // Organization errors are recognised by message in both a flat and a nested error body,
        // under 400 and 500 alike, and become ConfigurationBlocked with the matching code.
        assertEquals(OrganizationErrorCode.INACTIVE, (classify(400, """{"message":"alertiguard_organization_inactive"}""") as DispatchResult.ConfigurationBlocked).code)
        assertEquals(OrganizationErrorCode.UNKNOWN, (classify(500, """{"error":{"message":"alertiguard_organization_unknown"}}""") as DispatchResult.ConfigurationBlocked).code)
        // Timeouts, rate limits and server errors are retryable even when the body is not JSON.
        listOf(408, 429, 500, 503).forEach { assertTrue(classify(it, "no json") is DispatchResult.Retryable) }
        // 401 and 403 are reported as provisioning refusals, while a 400 names the event and
        // carries the body's code.
        assertEquals(DispatchResult.PermanentError("Servicio remoto rechazó el aprovisionamiento (HTTP 401)"), classify(401))
        assertEquals(DispatchResult.PermanentError("Servicio remoto rechazó el aprovisionamiento (HTTP 403)"), classify(403))
        assertEquals(DispatchResult.PermanentError("Servicio remoto rechazó el evento (HTTP 400, 22P02)"), classify(400, """{"code":"22P02"}"""))

        TestApp.start()
        TestApp.odk(*TestApp.activation)
        val event = panic()
        runBlocking {
            // A plain http URL and a blank key each yield a permanent error from the dispatcher.
            assertTrue(SupabaseAlertDispatcher("http://project-ref.supabase.example", "key").dispatch(event) is DispatchResult.PermanentError)
            assertTrue(SupabaseAlertDispatcher("https://project-ref.supabase.example", " ").dispatchShiftEvent(shiftEvent()) is DispatchResult.PermanentError)
        }
    }
}
