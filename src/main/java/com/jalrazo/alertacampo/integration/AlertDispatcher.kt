/*
 * Defines how alert and shift lifecycle events are dispatched, and turns data-API insert responses
 * into a DispatchResult. readErrorBody pulls a bounded error body from the connection,
 * parseDataApiErrorBody extracts its code and message, and classifyDataApiStatus combines these
 * with the HTTP status. Callers can also get the insert endpoint and the Prefer header value from
 * here.
 */
package com.jalrazo.alertacampo.integration

import com.jalrazo.alertacampo.domain.AlertEvent
import com.jalrazo.alertacampo.domain.OrganizationErrorCode
import com.jalrazo.alertacampo.domain.ShiftLifecycleEvent
import java.net.HttpURLConnection
import org.json.JSONObject

interface AlertDispatcher {
    suspend fun dispatch(event: AlertEvent): DispatchResult
    suspend fun dispatchShiftEvent(event: ShiftLifecycleEvent): DispatchResult
}

// A 409 / 23505 (unique_violation) on one of these constraints means the event
// is already stored on the server, so the insert is treated as acknowledged
// instead of being retried or reported as a failure.
private val IDEMPOTENT_CONSTRAINTS = setOf(
    "alertiapp_alerts_pkey",
    "alertiguard_shift_events_pkey",
    "alertiguard_shift_events_org_session_type_key",
    "alertiguard_shift_events_session_id_event_type_key",
)

/**
 * Trailing slashes are trimmed, so base "api/" with table "t" gives "api/rest/v1/t" rather than a
 * double slash.
 */
internal fun dataApiInsertEndpoint(baseUrl: String, table: String): String =
    "${baseUrl.trimEnd('/')}/rest/v1/$table"

internal fun parseDataApiErrorBody(raw: String?): DataApiErrorBody? {
    if (raw.isNullOrBlank()) return null
    // Bodies that are not JSON throw inside runCatching and yield null instead of failing the
    // caller.
    return runCatching {
        val root = JSONObject(raw)
        // Accepts both a nested {"error": {...}} shape and a flat body with code and message at
        // the root.
        val error = root.optJSONObject("error") ?: root
        DataApiErrorBody(
            code = error.optString("code").takeIf { it.isNotBlank() },
            message = error.optString("message").takeIf { it.isNotBlank() },
        )
    }.getOrNull()
}

internal fun classifyDataApiStatus(
    status: Int,
    eventId: String,
    rawErrorBody: String? = null,
): DispatchResult = when {
    status in 200..299 -> DispatchResult.Acknowledged(eventId)
    else -> {
        val error = parseDataApiErrorBody(rawErrorBody)
        // For any non-2xx status, an organization code found in the message wins over every status
        // rule below.
        val organizationCode = OrganizationErrorCode.fromWireValue(error?.message)
        when {
            organizationCode != null ->
                DispatchResult.ConfigurationBlocked(organizationCode, organizationCode.displayMessage())
            // All three must hold: HTTP 409, code 23505, and a message naming a listed constraint;
            // a 409 on any other constraint falls through to PermanentError.
            status == 409 &&
                error?.code == "23505" &&
                IDEMPOTENT_CONSTRAINTS.any { constraint -> error.message?.contains(constraint) == true } ->
                DispatchResult.Acknowledged(eventId)
            // Timeouts, rate limiting and server errors are treated as transient.
            status == 408 || status == 429 || status in 500..599 ->
                DispatchResult.Retryable("Servicio remoto respondió HTTP $status")
            status == 401 || status == 403 ->
                DispatchResult.PermanentError("Servicio remoto rechazó el aprovisionamiento (HTTP $status)")
            else -> {
                // Appends the server code when present, e.g. status 400 with code 22P02 gives
                // "(HTTP 400, 22P02)", and without a code just "(HTTP 400)".
                val code = error?.code?.let { ", $it" }.orEmpty()
                DispatchResult.PermanentError("Servicio remoto rechazó el evento (HTTP $status$code)")
            }
        }
    }
}

internal fun OrganizationErrorCode.displayMessage(): String = when (this) {
    OrganizationErrorCode.INVALID -> "Configuración de organización inválida"
    OrganizationErrorCode.UNKNOWN -> "Organización no disponible: revise el código en KontroliD"
    OrganizationErrorCode.INACTIVE -> "Organización inactiva: solicite su reactivación"
}

// Upper bound on the error body we retain; it only needs to hold a small JSON
// error object, so reading stops after 8 KiB.
private const val MAX_ERROR_BODY_CHARS = 8 * 1024

/**
 * Returns null when there is no error stream or reading throws; otherwise at most
 * MAX_ERROR_BODY_CHARS characters.
 */
internal fun HttpURLConnection.readErrorBody(): String? {
    val stream = errorStream ?: return null
    return runCatching {
        stream.bufferedReader().use { reader ->
            val buffer = StringBuilder()
            val chunk = CharArray(1024)
            while (buffer.length < MAX_ERROR_BODY_CHARS) {
                // Each read asks only for the room left, so with 8000 characters held just 192
                // more are requested and the limit is never passed.
                val read = reader.read(chunk, 0, minOf(chunk.size, MAX_ERROR_BODY_CHARS - buffer.length))
                // -1 marks end of stream; a zero read also stops the loop.
                if (read <= 0) break
                buffer.appendRange(chunk, 0, read)
            }
            buffer.toString()
        }
    }.getOrNull()
}

/**
 * Prefer header value asking the server to leave the inserted row out of its response.
 */
const val DATA_API_INSERT_PREFER = "return=minimal"
