/*
 * Keeps the app's persisted state (the current shift session, alert events, shift lifecycle events
 * and organization issues) as one AppSnapshot and changes it through synchronized methods. Each
 * method reads the current value, builds a modified copy and hands it to commit. commit writes the
 * encoded snapshot to SnapshotStorage before publishing it on the StateFlow, so observers only see
 * states that were stored. Activation and closing append SHIFT_STARTED and SHIFT_CLOSED lifecycle
 * events, and createEvent appends alerts. updateDelivery and updateShiftDelivery record send
 * progress, and the pending queries list what is still to be sent. A recorded organization issue
 * puts that organization's events into CONFIGURATION_BLOCKED until an activation clears the issue
 * and returns them to CREATED_LOCAL.
 */
package com.jalrazo.alertacampo.data

import android.content.Context
import android.os.SystemClock
import com.jalrazo.alertacampo.domain.AlertEvent
import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.domain.AppSnapshot
import com.jalrazo.alertacampo.domain.ArithmeticOperation
import com.jalrazo.alertacampo.domain.DeliveryState
import com.jalrazo.alertacampo.domain.DeviceSnapshot
import com.jalrazo.alertacampo.domain.OrganizationErrorCode
import com.jalrazo.alertacampo.domain.OrganizationIssue
import com.jalrazo.alertacampo.domain.PresencePolicy
import com.jalrazo.alertacampo.domain.SessionConfig
import com.jalrazo.alertacampo.domain.SessionState
import com.jalrazo.alertacampo.domain.ShiftActivationResult
import com.jalrazo.alertacampo.domain.ShiftAssignmentPolicy
import com.jalrazo.alertacampo.domain.ShiftClosureResult
import com.jalrazo.alertacampo.domain.ShiftEventSource
import com.jalrazo.alertacampo.domain.ShiftLifecycleEvent
import com.jalrazo.alertacampo.domain.ShiftLifecycleType
import com.jalrazo.alertacampo.domain.ShiftSession
import com.jalrazo.alertacampo.domain.isAutomaticallyRetryable
import com.jalrazo.alertacampo.domain.isPending
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

/**
 * The clocks are injectable. utcNow stamps records and UTC deadlines. elapsedNow defaults to time
 * since boot and drives the deadlines that updateWarning, createEvent and canCreateEvent compare
 * against.
 */
class LocalStore(
    private val storage: SnapshotStorage,
    private val utcNow: () -> Long = { System.currentTimeMillis() },
    private val elapsedNow: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Storage is read once, here; after that the in-memory value answers every read and storage is
    // only written to.
    private val mutable = MutableStateFlow(SnapshotJson.decode(storage.read()))
    // Read-only view for observers; its value changes only inside commit.
    val snapshot: StateFlow<AppSnapshot> = mutable

    // Convenience constructor using SharedPreferences-backed storage and the default system
    // clocks.
    constructor(context: Context) : this(SharedPreferencesSnapshotStorage(context))

    init {
        // Runs after mutable is initialized, since initializers and init blocks run in declaration
        // order. It may write storage during construction, so a failed write makes the constructor
        // throw.
        recoverInterruptedDispatches()
    }

    @Synchronized
    fun recoverInterruptedDispatches(): Int {
        val current = mutable.value
        val recovery = InterruptedDeliveryRecovery.recover(current)
        // Commits only when something was recovered, so an unchanged snapshot is not rewritten on
        // every start.
        if (recovery.recoveredCount > 0) commit(recovery.snapshot)
        return recovery.recoveredCount
    }

    @Synchronized
    fun recordInvalidOrganization(message: String) {
        val current = mutable.value
        val activeSession = current.session?.takeIf(ShiftSession::isActive)
        val organization = activeSession?.config?.organization
        val issue = OrganizationIssue(
            code = OrganizationErrorCode.INVALID,
            organization = organization,
            message = message,
            recordedAtUtc = utcNow(),
        )
        // An inactive session, or none, is kept exactly as it was.
        val updatedSession = activeSession?.copy(
            state = SessionState.CONFIG_ERROR,
            requiresReactivation = true,
            statusMessage = message,
        ) ?: current.session
        // Events are matched by sessionId, not by organization, so blocked events of older
        // sessions of the same organization are left alone.
        val updatedEvents = current.events.map { event ->
            if (
                activeSession != null &&
                event.sessionId == activeSession.sessionId &&
                event.deliveryState.isPending()
            ) {
                event.copy(
                    deliveryState = DeliveryState.CONFIGURATION_BLOCKED,
                    lastError = OrganizationErrorCode.INVALID.wireValue,
                )
            } else event
        }
        val updatedShiftEvents = current.shiftLifecycleEvents.map { event ->
            if (
                activeSession != null &&
                event.sessionId == activeSession.sessionId &&
                event.deliveryState.isPending()
            ) {
                event.copy(
                    deliveryState = DeliveryState.CONFIGURATION_BLOCKED,
                    lastError = OrganizationErrorCode.INVALID.wireValue,
                )
            } else event
        }
        // Filtering before appending keeps one issue per organization on this path; with a null
        // organization it replaces the previous organization-less issue.
        commit(
            current.copy(
                session = updatedSession,
                events = updatedEvents,
                shiftLifecycleEvents = updatedShiftEvents,
                organizationIssues = current.organizationIssues.filterNot { it.organization == organization } + issue,
            ),
        )
    }

    @Synchronized
    fun blockOrganization(
        organization: String,
        code: OrganizationErrorCode,
        message: String,
    ) {
        val current = mutable.value
        val issue = OrganizationIssue(code, organization, message, utcNow())
        val events = current.events.map { event ->
            if (event.organization == organization && event.deliveryState.isPending()) {
                event.copy(
                    deliveryState = DeliveryState.CONFIGURATION_BLOCKED,
                    lastError = code.wireValue,
                )
            } else event
        }
        val shiftEvents = current.shiftLifecycleEvents.map { event ->
            if (event.organization == organization && event.deliveryState.isPending()) {
                event.copy(
                    deliveryState = DeliveryState.CONFIGURATION_BLOCKED,
                    lastError = code.wireValue,
                )
            } else event
        }
        // An inactive session of that organization also gets the new message.
        val session = current.session?.let { active ->
            if (active.config.organization == organization) {
                active.copy(
                    statusMessage = message,
                )
            } else active
        }
        commit(
            current.copy(
                session = session,
                events = events,
                shiftLifecycleEvents = shiftEvents,
                organizationIssues = current.organizationIssues
                    .filterNot { it.organization == organization } + issue,
            ),
        )
    }

    // Reads without the lock; any recorded issue counts as a block, whatever its code.
    fun isOrganizationBlocked(organization: String): Boolean = mutable.value
        .organizationIssues
        .any { it.organization == organization }

    // The last match is the most recently appended; the record and block methods keep one per
    // organization, so it is normally the only one.
    fun organizationIssue(organization: String): OrganizationIssue? = mutable.value
        .organizationIssues
        .lastOrNull { it.organization == organization }

    @Synchronized
    fun markOrganizationValidated(organization: String) {
        val current = mutable.value
        // Returns early when there is nothing to remove, avoiding a storage write.
        if (current.organizationIssues.none { it.organization == organization }) return
        commit(
            current.copy(
                organizationIssues = current.organizationIssues
                    .filterNot { it.organization == organization },
            ),
        )
    }

    @Synchronized
    fun activate(
        config: SessionConfig,
        device: DeviceSnapshot,
        source: ShiftEventSource = ShiftEventSource.ODK,
        reason: String = REASON_ODK_ACTIVATION,
    ): ShiftActivationResult {
        // Kept as original because the rebind check must see the issues before
        // unblockOrganizationForActivation removes them further down.
        val original = mutable.value
        val rebound = original.session
        // Same shift, worker and post; the organization is compared on its own just below.
        val sameRemoteTask = rebound != null &&
            rebound.config.shiftId == config.shiftId &&
            rebound.config.workerId == config.workerId &&
            rebound.config.postId == config.postId
        val organizationChanged = rebound != null &&
            rebound.config.organization != config.organization
        // The rebind needs the previous organization to carry a recorded issue.
        val reboundOrganizationBlocked = rebound != null &&
            original.organizationIssues.any { it.organization == rebound.config.organization }
        // An acknowledged event means the server already knows this session under the old
        // organization. In that case the rebind is skipped and the general path below decides
        // whether to close it.
        val reboundHasRemoteTimeline = rebound != null && (
            original.events.any {
                it.sessionId == rebound.sessionId &&
                    it.deliveryState == DeliveryState.ACKNOWLEDGED
            } ||
                original.shiftLifecycleEvents.any {
                    it.sessionId == rebound.sessionId &&
                        it.deliveryState == DeliveryState.ACKNOWLEDGED
                }
            )
        // La misma tarea llega con otra organización y la anterior estaba bloqueada:
        // se conserva la sesión local y se reasignan sus eventos bloqueados.
        if (
            sameRemoteTask &&
            organizationChanged &&
            reboundOrganizationBlocked &&
            !reboundHasRemoteTimeline
        ) {
            // Cannot fail: sameRemoteTask already requires rebound to be non-null.
            val oldSession = checkNotNull(rebound)
            val oldOrganization = oldSession.config.organization
            // The old deadlines may have passed, or belong to the clock of a previous boot, so the
            // rebound session starts a fresh presence cycle.
            val restartedElapsed = elapsedNow()
            val restartedUtc = utcNow()
            // presenceIntervalSeconds of 300 gives 300000 ms, so both deadlines fall five minutes
            // after the restart.
            val intervalMillis = config.presenceIntervalSeconds * 1_000L
            // sessionId and start times are kept so the session stays the same one. The cycle
            // number continues rather than going back to 1, and the overdue flag is cleared so a
            // new INACTIVE alert is possible.
            val reboundSession = oldSession.copy(
                config = config,
                state = SessionState.ACTIVE,
                deadlineElapsed = restartedElapsed + intervalMillis,
                deadlineUtc = restartedUtc + intervalMillis,
                cycleId = UUID.randomUUID().toString(),
                cycleNumber = oldSession.cycleNumber + 1,
                overdueEventCreated = false,
                requiresReactivation = false,
                statusMessage = "Organización actualizada desde KontroliD",
            )
            // Only this session's events that are blocked and still tagged with the old
            // organization move to the new organization and back to CREATED_LOCAL; events in other
            // states keep their organization.
            val reboundEvents = original.events.map { event ->
                if (
                    event.sessionId == oldSession.sessionId &&
                    event.organization == oldOrganization &&
                    event.deliveryState == DeliveryState.CONFIGURATION_BLOCKED
                ) {
                    event.copy(
                        organization = config.organization,
                        deliveryState = DeliveryState.CREATED_LOCAL,
                        lastError = null,
                    )
                } else event
            }
            val reboundShiftEvents = original.shiftLifecycleEvents.map { event ->
                if (
                    event.sessionId == oldSession.sessionId &&
                    event.organization == oldOrganization &&
                    event.deliveryState == DeliveryState.CONFIGURATION_BLOCKED
                ) {
                    event.copy(
                        organization = config.organization,
                        deliveryState = DeliveryState.CREATED_LOCAL,
                        lastError = null,
                    )
                } else event
            }
            // Other sessions may still have blocked events under the old organization; if they do,
            // its issue is kept.
            val oldOrganizationStillHasIssues = reboundEvents.any {
                it.organization == oldOrganization &&
                    it.deliveryState == DeliveryState.CONFIGURATION_BLOCKED
            } || reboundShiftEvents.any {
                it.organization == oldOrganization &&
                    it.deliveryState == DeliveryState.CONFIGURATION_BLOCKED
            }
            commit(
                original.copy(
                    session = reboundSession,
                    events = reboundEvents,
                    shiftLifecycleEvents = reboundShiftEvents,
                    organizationIssues = original.organizationIssues.filterNot {
                        // Also drops every organization-less issue. An issue already recorded for
                        // the new organization is not removed here.
                        it.organization == null ||
                            (it.organization == oldOrganization && !oldOrganizationStillHasIssues)
                    },
                ),
            )
            // No lifecycle events are emitted; the session carries on under its existing start.
            return ShiftActivationResult(
                session = reboundSession,
                events = emptyList(),
                configurationRebound = true,
            )
        }

        // Computed before the unblock so the result can report that an issue for this
        // organization, or one without organization, was cleared.
        val activationCleared = original.organizationIssues.any { issue ->
            issue.organization == config.organization || issue.organization == null
        }
        // Every later path commits a copy of current, so the unblock is persisted together with
        // that path's changes.
        val current = unblockOrganizationForActivation(original, config.organization)

        val existing = current.session
        val samePresencePolicy = ShiftAssignmentPolicy.hasSamePresencePolicy(existing, config)
        // When ShiftAssignmentPolicy reports the same active assignment and the same presence
        // policy, only the config and message are refreshed. Deadlines, cycle and sessionId stay
        // as they are, and no lifecycle event is produced.
        if (
            ShiftAssignmentPolicy.isSameActiveAssignment(existing, config) &&
            samePresencePolicy
        ) {
            val refreshed = checkNotNull(existing).copy(
                config = config,
                statusMessage = "Turno actualizado desde KontroliD",
            )
            commit(current.copy(session = refreshed))
            return ShiftActivationResult(
                session = refreshed,
                events = emptyList(),
                configurationRebound = activationCleared,
            )
        }
        // Shared by the closing and starting events so both carry the same timestamp.
        val now = utcNow()

        // The previous session is closed when it is active, or when it is in CONFIG_ERROR but the
        // server already acknowledged one of its events. An inactive session, or a CONFIG_ERROR
        // one the server never saw, gets no SHIFT_CLOSED.
        val endingPrevious = existing?.takeIf {
            it.isActive || (
                it.state == SessionState.CONFIG_ERROR &&
                    (
                        current.events.any { event ->
                            event.sessionId == it.sessionId &&
                                event.deliveryState == DeliveryState.ACKNOWLEDGED
                        } ||
                            current.shiftLifecycleEvents.any { event ->
                                event.sessionId == it.sessionId &&
                                    event.deliveryState == DeliveryState.ACKNOWLEDGED
                            }
                        )
                )
        }
        // Reason precedence: a changed organization wins. Next, an active session
        // ShiftAssignmentPolicy still matches, which must then differ in presence policy, gives
        // PRESENCE_POLICY_CHANGED. Anything else is ASSIGNMENT_REPLACED.
        val endingEvent = endingPrevious?.let {
            createShiftLifecycleEvent(
                session = it,
                type = ShiftLifecycleType.SHIFT_CLOSED,
                source = source,
                reason = when {
                    it.config.organization != config.organization -> "ORGANIZATION_CHANGED"
                    ShiftAssignmentPolicy.isSameActiveAssignment(it, config) -> {
                        "PRESENCE_POLICY_CHANGED"
                    }
                    else -> "ASSIGNMENT_REPLACED"
                },
                device = device,
                occurredAtUtc = now,
            )
        }
        // An inactive session for the identical assignment and organization that was never closed,
        // and is not being closed just above, is resumed under its old sessionId. The server then
        // sees one continuous shift instead of a second start.
        val interruptedExisting = current.session?.takeIf { prior ->
            endingEvent == null &&
                !prior.isActive &&
                prior.config.shiftId == config.shiftId &&
                prior.config.workerId == config.workerId &&
                prior.config.postId == config.postId &&
                prior.config.organization == config.organization &&
                current.shiftLifecycleEvents.none { event ->
                    event.sessionId == prior.sessionId &&
                        event.type == ShiftLifecycleType.SHIFT_CLOSED
                }
        }
        // A resumed session still restarts its clock, deadlines and cycle at 1; only the sessionId
        // is carried over.
        val started = elapsedNow()
        val intervalMillis = config.presenceIntervalSeconds * 1_000L
        val session = ShiftSession(
            sessionId = interruptedExisting?.sessionId ?: UUID.randomUUID().toString(),
            config = config,
            state = SessionState.ACTIVE,
            startedAtUtc = now,
            startedAtElapsed = started,
            deadlineElapsed = started + intervalMillis,
            deadlineUtc = now + intervalMillis,
            lastPresenceAtUtc = null,
            cycleId = UUID.randomUUID().toString(),
            cycleNumber = 1,
            overdueEventCreated = false,
            requiresReactivation = false,
            statusMessage = if (interruptedExisting == null) "Turno activo" else "Turno reanudado",
        )
        // A resumed sessionId may already have a SHIFT_STARTED event. Reusing it avoids a second
        // start, while a fresh UUID never matches one.
        val existingStart = current.shiftLifecycleEvents.firstOrNull {
            it.sessionId == session.sessionId &&
                it.type == ShiftLifecycleType.SHIFT_STARTED
        }
        val shiftEvent = existingStart
            ?: createShiftLifecycleEvent(session, ShiftLifecycleType.SHIFT_STARTED, source, reason, device, now)
        // The closing event comes before the start. Only newly created events are listed and
        // returned, so a reused start is not sent again.
        val newShiftEvents = buildList {
            endingEvent?.let { add(it) }
            if (existingStart == null) add(shiftEvent)
        }
        // The snapshot's full list is trimmed after appending (see retainPendingAndRecent).
        val shiftEvents = retainShiftLifecycleEvents(current.shiftLifecycleEvents + newShiftEvents)
        commit(current.copy(session = session, shiftLifecycleEvents = shiftEvents))
        return ShiftActivationResult(
            session = session,
            events = newShiftEvents,
            resumedInterruptedSession = interruptedExisting != null,
            configurationRebound = activationCleared,
        )
    }

    @Synchronized
    fun closeShift(
        requestedShiftId: String?,
        source: ShiftEventSource,
        reason: String,
        device: DeviceSnapshot,
    ): ShiftClosureResult {
        val current = mutable.value
        val session = current.session
            ?: return ShiftClosureResult.NoActiveShift
        val requested = requestedShiftId?.takeIf(String::isNotBlank)
        if (requested != null && requested != session.config.shiftId) {
            return ShiftClosureResult.ShiftMismatch(requested, session.config.shiftId)
        }
        // Repeated calls are idempotent: an existing SHIFT_CLOSED for this session is returned as
        // AlreadyClosed instead of creating another.
        current.shiftLifecycleEvents.firstOrNull {
            it.sessionId == session.sessionId &&
                it.type == ShiftLifecycleType.SHIFT_CLOSED
        }?.let { existing ->
            return ShiftClosureResult.AlreadyClosed(session, existing)
        }
        // requiresReactivation is cleared because the shift ended on purpose, unlike
        // markRequiresReactivation.
        val closed = session.copy(
            state = SessionState.INACTIVE,
            requiresReactivation = false,
            statusMessage = "Turno finalizado",
        )
        // Built from the session before the copy; both share sessionId and config, so the event
        // content is the same.
        val event = createShiftLifecycleEvent(
            session = session,
            type = ShiftLifecycleType.SHIFT_CLOSED,
            source = source,
            reason = reason,
            device = device,
            occurredAtUtc = utcNow(),
        )
        commit(
            current.copy(
                session = closed,
                shiftLifecycleEvents = retainShiftLifecycleEvents(
                    current.shiftLifecycleEvents + event,
                ),
            ),
        )
        return ShiftClosureResult.Closed(closed, event)
    }

    @Synchronized
    fun acknowledgePresence(): ShiftSession? {
        val current = mutable.value.session?.takeIf(ShiftSession::isActive) ?: return null
        val now = utcNow()
        val started = elapsedNow()
        val intervalMillis = current.config.presenceIntervalSeconds * 1_000L
        val next = current.copy(
            state = SessionState.ACTIVE,
            deadlineElapsed = started + intervalMillis,
            deadlineUtc = now + intervalMillis,
            lastPresenceAtUtc = now,
            cycleId = UUID.randomUUID().toString(),
            cycleNumber = current.cycleNumber + 1,
            overdueEventCreated = false,
            statusMessage = "Presencia confirmada",
        )
        commit(mutable.value.copy(session = next))
        return next
    }

    @Synchronized
    fun updateWarning(nowElapsed: Long = elapsedNow()) {
        val current = mutable.value.session?.takeIf(ShiftSession::isActive) ?: return
        // A quarter of the interval, capped at one minute: 120 s gives 30000 ms, while 600 s would
        // give 150000 and is cut to 60000.
        val warningMillis = minOf(
            60_000L,
            current.config.presenceIntervalSeconds * 250L,
        )
        // PresencePolicy adds the grace period to the presence deadline; that sum is where the
        // warning stops and an INACTIVE alert becomes allowed.
        val inactivityDeadline = PresencePolicy.inactivityDeadlineElapsed(
            current.deadlineElapsed,
            current.config.graceSeconds,
        )
        // Sessions in any other state, such as PRESENCE_OVERDUE, are left unchanged here.
        if (
            nowElapsed >= current.deadlineElapsed - warningMillis &&
            nowElapsed < inactivityDeadline &&
            current.state in setOf(SessionState.ACTIVE, SessionState.PRESENCE_WARNING)
        ) {
            // Past the presence deadline but still within grace, the message switches to the
            // extra-time wording.
            val message = if (
                nowElapsed >= current.deadlineElapsed
            ) {
                "Tiempo adicional: confirme su presencia"
            } else {
                "Confirme su presencia"
            }
            // Skips the write when both state and message already match, because this may be
            // called repeatedly by a timer.
            if (
                current.state == SessionState.PRESENCE_WARNING &&
                current.statusMessage == message
            ) return
            commit(
                mutable.value.copy(
                    session = current.copy(
                        state = SessionState.PRESENCE_WARNING,
                        statusMessage = message,
                    ),
                ),
            )
        }
    }

    @Synchronized
    fun createEvent(
        type: AlertType,
        device: DeviceSnapshot,
        verificationAttempts: Int = 0,
        verificationMethod: String =
            if (type == AlertType.PRESENCE) ArithmeticOperation.ADDITION.verificationMethod else "",
        nowElapsed: Long = elapsedNow(),
    ): AlertEvent? {
        val current = mutable.value.session?.takeIf(ShiftSession::isActive) ?: return null
        if (type == AlertType.INACTIVE) {
            val due = PresencePolicy.inactivityDeadlineElapsed(
                current.deadlineElapsed,
                current.config.graceSeconds,
            )
            if (nowElapsed < due || current.overdueEventCreated) return null
        }
        // When the organization has a recorded issue, the event is created already
        // CONFIGURATION_BLOCKED and carries the issue's wire code as lastError.
        val issue = organizationIssue(current.config.organization)
        val event = AlertEvent(
            eventId = UUID.randomUUID().toString(),
            sessionId = current.sessionId,
            cycleId = if (type == AlertType.INACTIVE || type == AlertType.PRESENCE) {
                current.cycleId
            } else null,
            type = type,
            occurredAtUtc = utcNow(),
            workerId = current.config.workerId,
            workerName = current.config.workerName,
            postId = current.config.postId,
            postName = current.config.postName,
            organization = current.config.organization,
            clientId = current.config.clientId,
            clientName = current.config.clientName,
            presenceIntervalSeconds = current.config.presenceIntervalSeconds,
            graceSeconds = current.config.graceSeconds,
            panicHoldSeconds = current.config.panicHoldSeconds,
            lastPresenceAtUtc = current.lastPresenceAtUtc,
            cycleNumber = current.cycleNumber,
            verificationMethod = verificationMethod,
            verificationAttempts = verificationAttempts,
            device = device,
            deliveryState = if (issue == null) {
                DeliveryState.CREATED_LOCAL
            } else {
                DeliveryState.CONFIGURATION_BLOCKED
            },
            attempts = 0,
            remoteReference = null,
            lastError = issue?.code?.wireValue,
        )
        // Setting overdueEventCreated limits INACTIVE alerts to one per cycle; acknowledgePresence
        // clears it.
        val nextSession = if (type == AlertType.INACTIVE) {
            current.copy(
                state = SessionState.PRESENCE_OVERDUE,
                overdueEventCreated = true,
                statusMessage = "Sin actividad: alerta guardada",
            )
        } else {
            current.copy(
                statusMessage = if (type == AlertType.PRESENCE) {
                    "Presencia verificada y guardada"
                } else {
                    "SOS guardado localmente"
                },
            )
        }
        // The new alert is appended last, which the trimming relies on to keep the newest ones.
        commit(
            mutable.value.copy(
                session = nextSession,
                events = retainAlertEvents(mutable.value.events + event),
            ),
        )
        return event
    }

    @Synchronized
    fun updateDelivery(
        eventId: String,
        state: DeliveryState,
        remoteReference: String? = null,
        errorDetail: String? = null,
    ) {
        commit(
            mutable.value.copy(
                events = mutable.value.events.map {
                    if (it.eventId != eventId) it
                    else it.copy(
                        deliveryState = state,
                        attempts = if (state == DeliveryState.SENDING) {
                            it.attempts + 1
                        } else it.attempts,
                        remoteReference = remoteReference ?: it.remoteReference,
                        lastError = errorDetail,
                    )
                },
                session = mutable.value.session?.let {
                    it.copy(
                        statusMessage = when (state) {
                            DeliveryState.ACKNOWLEDGED -> "Alerta enviada"
                            DeliveryState.QUEUED_OFFLINE,
                            DeliveryState.RETRY_SCHEDULED,
                            -> "Sin internet: alerta pendiente"
                            DeliveryState.CONFIGURATION_BLOCKED -> {
                                // The given detail, when present, is shown as the session message.
                                errorDetail ?: "Configuración de organización pendiente"
                            }
                            DeliveryState.PERMANENT_ERROR -> {
                                // El detalle completo permanece en el evento persistido.
                                "Error de integración: revise diagnóstico"
                            }
                            else -> it.statusMessage
                        },
                    )
                },
            ),
        )
    }

    @Synchronized
    fun updateShiftDelivery(
        eventId: String,
        state: DeliveryState,
        remote: String? = null,
        error: String? = null,
    ) {
        commit(
            mutable.value.copy(
                shiftLifecycleEvents = mutable.value.shiftLifecycleEvents.map {
                    if (it.eventId != eventId) it
                    else it.copy(
                        deliveryState = state,
                        attempts = if (state == DeliveryState.SENDING) {
                            it.attempts + 1
                        } else it.attempts,
                        remoteReference = remote ?: it.remoteReference,
                        lastError = error,
                    )
                },
            ),
        )
    }

    @Synchronized
    fun markRequiresReactivation() {
        val current = mutable.value.session?.takeIf(ShiftSession::isActive) ?: return
        commit(
            mutable.value.copy(
                session = current.copy(
                    state = SessionState.INACTIVE,
                    requiresReactivation = true,
                    statusMessage = "Reinicio detectado: verifique y reactive el turno",
                ),
            ),
        )
    }

    @Synchronized
    fun canCreateEvent(type: AlertType, nowElapsed: Long = elapsedNow()): Boolean {
        val current = mutable.value.session?.takeIf(ShiftSession::isActive) ?: return false
        if (type != AlertType.INACTIVE) return true
        return nowElapsed >= PresencePolicy.inactivityDeadlineElapsed(
            current.deadlineElapsed,
            current.config.graceSeconds,
        ) && !current.overdueEventCreated
    }

    // Reads without the lock; which delivery states count is decided by isAutomaticallyRetryable.
    fun pendingEvents(): List<AlertEvent> = mutable.value.events.filter {
        it.deliveryState.isAutomaticallyRetryable()
    }
    // Same filter for lifecycle events.
    fun pendingShiftLifecycleEvents(): List<ShiftLifecycleEvent> = mutable.value.shiftLifecycleEvents.filter {
        it.deliveryState.isAutomaticallyRetryable()
    }

    // True when either list still holds something to send automatically.
    fun hasAutomaticallyRetryablePending(): Boolean = mutable.value.events.any {
        it.deliveryState.isAutomaticallyRetryable()
    } || mutable.value.shiftLifecycleEvents.any {
        it.deliveryState.isAutomaticallyRetryable()
    }

    private fun commit(value: AppSnapshot) {
        // Storage is written first. If the write reports failure, check throws
        // IllegalStateException and the flow keeps its old value, so memory never runs ahead of
        // storage.
        check(storage.write(SnapshotJson.encode(value))) { "No se pudo persistir el estado" }
        mutable.value = value
    }

    // Copies the session's config into a standalone lifecycle record. Its delivery state comes
    // from organizationIssue, which reads the published snapshot rather than one still being
    // built.
    private fun createShiftLifecycleEvent(
        session: ShiftSession,
        type: ShiftLifecycleType,
        source: ShiftEventSource,
        reason: String,
        device: DeviceSnapshot,
        occurredAtUtc: Long,
    ): ShiftLifecycleEvent {
        val issue = organizationIssue(session.config.organization)
        return ShiftLifecycleEvent(
            eventId = UUID.randomUUID().toString(),
            sessionId = session.sessionId,
            type = type,
            occurredAtUtc = occurredAtUtc,
            workerId = session.config.workerId,
            workerName = session.config.workerName,
            organization = session.config.organization,
            postId = session.config.postId,
            postName = session.config.postName,
            clientId = session.config.clientId,
            clientName = session.config.clientName,
            presenceIntervalSeconds = session.config.presenceIntervalSeconds,
            graceSeconds = session.config.graceSeconds,
            reason = reason.take(MAX_REASON_LENGTH),
            source = source,
            device = device,
            deliveryState = if (issue == null) {
                DeliveryState.CREATED_LOCAL
            } else {
                DeliveryState.CONFIGURATION_BLOCKED
            },
            attempts = 0,
            remoteReference = null,
            lastError = issue?.code?.wireValue,
        )
    }

    private fun unblockOrganizationForActivation(
        snapshot: AppSnapshot,
        activeOrganization: String,
    ): AppSnapshot {
        val shouldUnblock = snapshot.organizationIssues.any { issue ->
            issue.organization == activeOrganization || issue.organization == null
        }
        // Returns the same instance untouched when there is nothing to clear.
        if (!shouldUnblock) return snapshot
        val events = snapshot.events.map { event ->
            if (
                event.organization == activeOrganization &&
                event.deliveryState == DeliveryState.CONFIGURATION_BLOCKED
            ) {
                event.copy(
                    deliveryState = DeliveryState.CREATED_LOCAL,
                    lastError = null,
                )
            } else event
        }
        val shiftEvents = snapshot.shiftLifecycleEvents.map { event ->
            if (
                event.organization == activeOrganization &&
                event.deliveryState == DeliveryState.CONFIGURATION_BLOCKED
            ) {
                event.copy(
                    deliveryState = DeliveryState.CREATED_LOCAL,
                    lastError = null,
                )
            } else event
        }
        val issues = snapshot.organizationIssues.filter { issue ->
            issue.organization != activeOrganization && issue.organization != null
        }
        return snapshot.copy(
            events = events,
            shiftLifecycleEvents = shiftEvents,
            organizationIssues = issues,
        )
    }

    // Alert events keep all pending items plus the newest MAX_EVENTS non-pending ones.
    private fun retainAlertEvents(events: List<AlertEvent>): List<AlertEvent> = retainPendingAndRecent(
        values = events,
        maxTerminalItems = MAX_EVENTS,
        id = AlertEvent::eventId,
        state = AlertEvent::deliveryState,
    )

    // Lifecycle events use the same rule with MAX_SHIFT_EVENTS.
    private fun retainShiftLifecycleEvents(
        events: List<ShiftLifecycleEvent>,
    ): List<ShiftLifecycleEvent> = retainPendingAndRecent(
        values = events,
        maxTerminalItems = MAX_SHIFT_EVENTS,
        id = ShiftLifecycleEvent::eventId,
        state = ShiftLifecycleEvent::deliveryState,
    )

    private fun <T> retainPendingAndRecent(
        values: List<T>,
        maxTerminalItems: Int,
        id: (T) -> String,
        state: (T) -> DeliveryState,
    ): List<T> {
        // takeLast treats list order as age, so callers must append new items at the end.
        val terminalIds = values
            .filterNot { state(it).isPending() }
            .takeLast(maxTerminalItems)
            .mapTo(mutableSetOf(), id)
        // Membership is checked by id: an item whose id matches a kept non-pending item is kept as
        // well.
        return values.filter {
            state(it).isPending() || id(it) in terminalIds
        }
    }

    private companion object {
        /**
         * Limit on non-pending alert events; pending ones are never trimmed.
         */
        const val MAX_EVENTS = 200
        const val MAX_SHIFT_EVENTS = 200
        /**
         * Applied by take in createShiftLifecycleEvent; shorter reasons pass unchanged.
         */
        const val MAX_REASON_LENGTH = 80
        /**
         * Default reason for activate when the caller gives none.
         */
        const val REASON_ODK_ACTIVATION = "ODK_ACTIVATION"
    }
}
