/*
 * Creates shift lifecycle and alert events in LocalStore and delivers them through
 * AlertDispatcher, writing each delivery state back to the store. Shift activation, shift closure
 * and presence confirmation return to the caller right away and deliver on deliveryScope, while
 * createAndDispatch and retryPending deliver inline inside the suspend call. Before any network
 * attempt, an organization issue known to the store blocks the event, and an offline check queues
 * it. Each event is marked SENDING just before the dispatcher call. Retryable results and offline
 * queuing hand off to environment.scheduleRetry, and retryPending drains shift events first, then
 * alerts.
 */
package com.jalrazo.alertacampo.integration

import android.content.Context
import com.jalrazo.alertacampo.data.LocalStore
import com.jalrazo.alertacampo.device.ConnectivityMonitor
import com.jalrazo.alertacampo.device.TelemetryCollector
import com.jalrazo.alertacampo.domain.AlertEvent
import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.domain.ArithmeticOperation
import com.jalrazo.alertacampo.domain.DeliveryState
import com.jalrazo.alertacampo.domain.SessionConfig
import com.jalrazo.alertacampo.domain.ShiftActivationResult
import com.jalrazo.alertacampo.domain.ShiftClosureResult
import com.jalrazo.alertacampo.domain.ShiftEventSource
import com.jalrazo.alertacampo.domain.ShiftLifecycleEvent
import com.jalrazo.alertacampo.domain.isPending
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The default deliveryScope uses a SupervisorJob, so one failed launched delivery does not cancel
 * the other deliveries running in the same scope.
 */
class AlertEngine(
    private val store: LocalStore,
    private val environment: AlertEngineEnvironment,
    private val dispatcher: AlertDispatcher,
    private val deliveryScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    /**
     * Builds the Android-backed environment from the context, connectivity monitor and telemetry
     * collector, and keeps the default delivery scope.
     */
    constructor(
        context: Context,
        store: LocalStore,
        connectivity: ConnectivityMonitor,
        telemetry: TelemetryCollector,
        dispatcher: AlertDispatcher
    ) : this(
        store = store,
        environment = AndroidAlertEngineEnvironment(context, connectivity, telemetry),
        dispatcher = dispatcher
    )

    fun activateShift(
        config: SessionConfig,
        source: ShiftEventSource = ShiftEventSource.ODK,
        reason: String = "ODK_ACTIVATION"
    ): ShiftActivationResult {
        // pendingCount is read before the store call and passed to the device collector plus one,
        // so with 2 events pending the environment receives 3.
        val result = store.activate(
            config = config,
            device = environment.collectDevice(store.snapshot.value.pendingCount + 1),
            source = source,
            reason = reason
        )
        queueOrDispatch(result.events)
        // When the store reports a rebound configuration, a full retryPending pass also runs in
        // the background, on top of the activation events queued above.
        if (result.configurationRebound) deliveryScope.launch { retryPending() }
        return result
    }

    fun closeShift(
        requestedShiftId: String?,
        source: ShiftEventSource,
        reason: String
    ): ShiftClosureResult {
        val result = store.closeShift(
            requestedShiftId = requestedShiftId,
            source = source,
            reason = reason,
            device = environment.collectDevice(store.snapshot.value.pendingCount + 1)
        )
        // Only Closed and AlreadyClosed can produce a delivery; a missing shift or a mismatched
        // shift id returns the result without touching the network.
        when (result) {
            is ShiftClosureResult.Closed -> queueOrDispatch(result.event)
            is ShiftClosureResult.AlreadyClosed -> {
                // An event that is still pending is resent, unless it is already SENDING, so a
                // closure that is in flight is not dispatched a second time.
                if (result.event.deliveryState.isPending() &&
                    result.event.deliveryState != DeliveryState.SENDING
                ) queueOrDispatch(result.event)
            }
            is ShiftClosureResult.NoActiveShift,
            is ShiftClosureResult.ShiftMismatch -> Unit
        }
        return result
    }

    /**
     * Suspends until the delivery attempt finishes and returns null when the store refuses or
     * fails to create the event. Unlike the other creation paths, it uses collectFreshDevice for
     * the device snapshot.
     */
    suspend fun createAndDispatch(type: AlertType): AlertEvent? {
        if (!store.canCreateEvent(type)) return null
        val event = store.createEvent(
            type = type,
            device = environment.collectFreshDevice(store.snapshot.value.pendingCount + 1)
        ) ?: return null
        dispatch(event)
        return event
    }

    fun confirmPresence(
        verificationAttempts: Int,
        verificationMethod: String = ArithmeticOperation.ADDITION.verificationMethod
    ): AlertEvent? {
        if (!store.canCreateEvent(AlertType.PRESENCE)) return null
        val event = store.createEvent(
            type = AlertType.PRESENCE,
            device = environment.collectDevice(store.snapshot.value.pendingCount + 1),
            verificationAttempts = verificationAttempts,
            verificationMethod = verificationMethod
        ) ?: return null
        // Presence is acknowledged in the store before delivery even starts, so a failed send does
        // not undo the acknowledgement.
        store.acknowledgePresence()
        // Delivery is launched on deliveryScope, so the caller gets the event back without waiting
        // on the network.
        deliveryScope.launch { dispatch(event) }
        return event
    }

    /**
     * Returns true only when online and the pending count is zero after every attempt. When
     * offline it returns false and schedules a retry only if something automatically retryable
     * remains.
     */
    suspend fun retryPending(): Boolean {
        // Runs first so that any state the store restores for interrupted sends is in place before
        // the pending lists are read below.
        store.recoverInterruptedDispatches()
        if (!environment.isOnlineNow()) {
            if (store.hasAutomaticallyRetryablePending()) {
                scheduleRetry()
            }
            return false
        }
        // Shift lifecycle events are sent before alert events, one at a time and in store order.
        store.pendingShiftLifecycleEvents().forEach { event ->
            dispatchShiftEvent(event)
        }
        store.pendingEvents().forEach { event -> dispatch(event) }
        return store.snapshot.value.pendingCount == 0
    }

    /**
     * Only schedules deferred work when retryable events exist; nothing is dispatched here.
     */
    fun scheduleRecoveredPending() {
        if (store.hasAutomaticallyRetryablePending()) {
            scheduleRetry()
        }
    }

    /**
     * Checks run in a fixed order: a known organization issue blocks the event first, then being
     * offline queues it, and only then is the network tried.
     */
    private suspend fun dispatch(event: AlertEvent) {
        store.organizationIssue(event.organization)?.let { issue ->
            store.updateDelivery(
                eventId = event.eventId,
                state = DeliveryState.CONFIGURATION_BLOCKED,
                remoteReference = null,
                errorDetail = issue.message
            )
            return
        }
        if (!environment.isOnlineNow()) {
            store.updateDelivery(
                eventId = event.eventId,
                state = DeliveryState.QUEUED_OFFLINE,
                remoteReference = null,
                errorDetail = "Internet no validado"
            )
            scheduleRetry()
            return
        }
        // SENDING is written before the network call; closeShift relies on this state to avoid a
        // second dispatch of the same event.
        store.updateDelivery(event.eventId, DeliveryState.SENDING, null, null)
        when (val result = dispatcher.dispatch(event)) {
            is DispatchResult.Acknowledged -> {
                store.updateDelivery(
                    eventId = event.eventId,
                    state = DeliveryState.ACKNOWLEDGED,
                    remoteReference = result.remoteReference,
                    errorDetail = null
                )
                // An acknowledgement is the only outcome that marks the organization validated.
                store.markOrganizationValidated(event.organization)
            }
            is DispatchResult.Retryable -> {
                store.updateDelivery(
                    event.eventId,
                    DeliveryState.RETRY_SCHEDULED,
                    null,
                    result.detail
                )
                scheduleRetry()
            }
            is DispatchResult.ConfigurationBlocked -> {
                // The event's own delivery state is not updated here; the whole organization is
                // blocked in the store instead, with the dispatcher's code and detail.
                store.blockOrganization(event.organization, result.code, result.detail)
            }
            is DispatchResult.PermanentError -> {
                store.updateDelivery(
                    event.eventId,
                    DeliveryState.PERMANENT_ERROR,
                    null,
                    result.detail
                )
            }
        }
    }

    private fun queueOrDispatch(event: ShiftLifecycleEvent) {
        queueOrDispatch(listOf(event))
    }

    /**
     * An empty list returns at once. When offline, every event's state is settled synchronously;
     * when online, all events are sent in order inside a single launched coroutine.
     */
    private fun queueOrDispatch(events: List<ShiftLifecycleEvent>) {
        if (events.isEmpty()) return
        if (!environment.isOnlineNow()) {
            // Offline: mark each event as queued, or blocked when its organization has a known issue
            events.forEach { event ->
                val issue = store.organizationIssue(event.organization)
                if (issue == null) {
                    store.updateShiftDelivery(
                        event.eventId,
                        DeliveryState.QUEUED_OFFLINE,
                        null,
                        "Internet no validado"
                    )
                } else {
                    store.updateShiftDelivery(
                        event.eventId,
                        DeliveryState.CONFIGURATION_BLOCKED,
                        null,
                        issue.message
                    )
                }
            }
            // Retry is scheduled only when the store still holds automatically retryable work, so
            // events that are only configuration-blocked do not trigger it by themselves.
            if (store.hasAutomaticallyRetryablePending()) {
                scheduleRetry()
            }
            return
        }
        deliveryScope.launch {
            events.forEach { event -> dispatchShiftEvent(event) }
        }
    }

    /**
     * Unlike dispatch, this checks no connectivity itself; queueOrDispatch and retryPending test
     * isOnlineNow before calling it.
     */
    private suspend fun dispatchShiftEvent(event: ShiftLifecycleEvent) {
        store.organizationIssue(event.organization)?.let { issue ->
            store.updateShiftDelivery(
                event.eventId,
                DeliveryState.CONFIGURATION_BLOCKED,
                null,
                issue.message
            )
            return
        }
        store.updateShiftDelivery(event.eventId, DeliveryState.SENDING, null, null)
        when (val result = dispatcher.dispatchShiftEvent(event)) {
            is DispatchResult.Acknowledged -> {
                store.updateShiftDelivery(
                    event.eventId,
                    DeliveryState.ACKNOWLEDGED,
                    result.remoteReference,
                    null
                )
                store.markOrganizationValidated(event.organization)
            }
            is DispatchResult.Retryable -> {
                store.updateShiftDelivery(
                    event.eventId,
                    DeliveryState.RETRY_SCHEDULED,
                    null,
                    result.detail
                )
                scheduleRetry()
            }
            is DispatchResult.ConfigurationBlocked -> {
                store.blockOrganization(event.organization, result.code, result.detail)
            }
            is DispatchResult.PermanentError -> {
                store.updateShiftDelivery(
                    event.eventId,
                    DeliveryState.PERMANENT_ERROR,
                    null,
                    result.detail
                )
            }
        }
    }

    /**
     * The single place where deferred retry work is requested from the environment.
     */
    private fun scheduleRetry() {
        environment.scheduleRetry()
    }

    companion object {
        const val WORK_NAME = "alertiguard-delivery"
    }
}
