/*
 * Sends alert events and shift lifecycle events to a Supabase Data API as JSON inserts over
 * HttpURLConnection, running on the IO dispatcher. Both dispatch methods follow the same path.
 * They check the constructor configuration, open a connection to the insert endpoint for their
 * table, and POST the body. Then they hand the status code and error body to
 * classifyDataApiStatus, which produces the DispatchResult. Alert bodies are built here by
 * toSupabaseJson, while shift bodies come from SupabasePayloads.shiftLifecycle. Apart from the two
 * constructor values, no state is kept between calls.
 */
package com.jalrazo.alertacampo.integration

import com.jalrazo.alertacampo.domain.AlertEvent
import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.domain.ShiftLifecycleEvent
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The constructor does not validate baseUrl or publishableKey; each dispatch checks them, so a bad
 * pair yields PermanentError on every call without any network I/O.
 */
class SupabaseAlertDispatcher(
    private val baseUrl: String,
    private val publishableKey: String,
) : AlertDispatcher {
    /**
     * The work is moved to Dispatchers.IO because every HttpURLConnection step here blocks the
     * calling thread.
     */
    override suspend fun dispatch(event: AlertEvent): DispatchResult = withContext(Dispatchers.IO) {
        if (!baseUrl.startsWith("https://") || publishableKey.isBlank()) {
            return@withContext DispatchResult.PermanentError("Configuración Supabase inválida")
        }
        // A failure while opening the connection happens before any request is sent, so it is
        // reported as retryable rather than permanent.
        val connection = try {
            URL(dataApiInsertEndpoint(baseUrl, "alertiapp_alerts")).openConnection() as HttpURLConnection
        } catch (_: IOException) {
            return@withContext DispatchResult.Retryable("No fue posible abrir la conexión")
        }
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            connection.setRequestProperty("apikey", publishableKey)
            connection.setRequestProperty("Content-Type", "application/json")
            // The Prefer header uses the same shared constant as dispatchShiftEvent, so both
            // tables receive identical insert options.
            connection.setRequestProperty("Prefer", DATA_API_INSERT_PREFER)
            // The JSON string is encoded with Kotlin's default UTF-8. The use block closes the
            // stream before responseCode is read, which completes the request body.
            connection.outputStream.use { it.write(toSupabaseJson(event).toString().toByteArray()) }
            // Arguments are evaluated in order, so responseCode sends the request and waits for
            // the status before readErrorBody reads anything.
            classifyDataApiStatus(
                status = connection.responseCode,
                eventId = event.eventId,
                rawErrorBody = connection.readErrorBody(),
            )
        } catch (_: IOException) {
            // A timeout or dropped connection during the write or the response read is an
            // IOException here, so it becomes Retryable, not a classified status.
            DispatchResult.Retryable("Error de transporte hacia Supabase")
        } finally { connection.disconnect() }
    }

    /**
     * Publica un evento del ciclo de turno en la tabla alertiguard_shift_events.
     */
    override suspend fun dispatchShiftEvent(event: ShiftLifecycleEvent): DispatchResult =
        withContext(Dispatchers.IO) {
            // This is the same configuration guard as in dispatch; only the message text differs.
            if (!baseUrl.startsWith("https://") || publishableKey.isBlank()) {
                return@withContext DispatchResult.PermanentError("Configuración remota inválida")
            }
            val connection = try {
                URL(dataApiInsertEndpoint(baseUrl, "alertiguard_shift_events"))
                    .openConnection() as HttpURLConnection
            } catch (_: IOException) {
                return@withContext DispatchResult.Retryable("No fue posible abrir la conexión")
            }
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.doOutput = true
                connection.setRequestProperty("apikey", publishableKey)
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Prefer", DATA_API_INSERT_PREFER)

                connection.outputStream.use {
                    it.write(SupabasePayloads.shiftLifecycle(event).toString().toByteArray())
                }
                // Status handling is shared with dispatch, so a given HTTP status maps to the same
                // DispatchResult kind for both tables.
                classifyDataApiStatus(
                    status = connection.responseCode,
                    eventId = event.eventId,
                    rawErrorBody = connection.readErrorBody(),
                )
            } catch (_: IOException) {
                DispatchResult.Retryable("Error de transporte hacia el servicio remoto")
            } finally {
                // Disconnect runs on every path after the connection opens, including classified
                // results and transport errors.
                connection.disconnect()
            }
        }

    /**
     * The row carries flat snake_case columns plus a nested camelCase "payload" object. Nullable
     * values are written as JSONObject.NULL so the key stays present with a JSON null; org.json
     * would drop a key given a plain null.
     */
    private fun toSupabaseJson(event: AlertEvent): JSONObject =
        JSONObject().apply {
            put("event_id", event.eventId)
            put("event_type", event.type.name)
            put("session_id", event.sessionId)
            put("cycle_id", event.cycleId ?: JSONObject.NULL)
            // Instant.toString yields ISO-8601 in UTC; for example, epoch millis 0 becomes
            // "1970-01-01T00:00:00Z". The same form is used for every timestamp in this body.
            put("occurred_at", Instant.ofEpochMilli(event.occurredAtUtc).toString())
            put("organization", event.organization)
            put("worker_id", event.workerId)
            put("worker_name", event.workerName)
            put("post_id", event.postId)
            put("post_name", event.postName)
            put("client_id", event.clientId)
            put("client_name", event.clientName)
            put("presence_interval_seconds", event.presenceIntervalSeconds)
            put("grace_seconds", event.graceSeconds)
            put("panic_hold_seconds", event.panicHoldSeconds)
            put("last_presence_at", event.lastPresenceAtUtc?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
            put("cycle_number", event.cycleNumber)
            put("installation_id", event.device.installationId)
            put("app_version", event.device.appVersion)
            put("network_transport", event.device.networkTransport)
            put("battery_percent", event.device.batteryPercent)
            put("charging", event.device.charging)
            put("manufacturer", event.device.manufacturer)
            put("device_model", event.device.model)
            put("android_version", event.device.androidVersion)
            put("internet_validated", event.device.internetValidated)
            put("location_permission", event.device.locationPermission)
            put("location_services_enabled", event.device.locationServicesEnabled)
            put("notifications_enabled", event.device.notificationsEnabled)
            put("overlay_enabled", event.device.overlayEnabled)
            put("pending_events", event.device.pendingEventCount)
            put("latitude", event.device.location.latitude ?: JSONObject.NULL)
            put("longitude", event.device.location.longitude ?: JSONObject.NULL)
            put("accuracy_meters", event.device.location.accuracyMeters ?: JSONObject.NULL)
            put("location_captured_at", event.device.location.capturedAtUtc?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
            put("location_source", event.device.location.source)
            put("schema_version", 3)
            // The payload repeats most flat columns, grouped into session, presenceVerification,
            // device and location. Installation id, app version and network transport appear only
            // as flat columns. Delivery attempt and verification details appear only here.
            put("payload", JSONObject().apply {
                put("eventId", event.eventId)
                put("eventType", event.type.name)
                // The stored attempt count is incremented, so an event with attempts 0 reports
                // deliveryAttempt 1 on this send.
                put("deliveryAttempt", event.attempts + 1)
                put("session", JSONObject().apply {
                    // The key "shiftId" carries the same sessionId value as the flat session_id
                    // column.
                    put("shiftId", event.sessionId)
                    put("cycleId", event.cycleId ?: JSONObject.NULL)
                    put("cycleNumber", event.cycleNumber)
                    put("workerId", event.workerId)
                    put("workerName", event.workerName)
                    put("organization", event.organization)
                    put("postId", event.postId)
                    put("postName", event.postName)
                    put("clientId", event.clientId)
                    put("clientName", event.clientName)
                    put("presenceIntervalSeconds", event.presenceIntervalSeconds)
                    put("graceSeconds", event.graceSeconds)
                    put("panicHoldSeconds", event.panicHoldSeconds)
                    put("lastPresenceAtUtc", event.lastPresenceAtUtc?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
                })
                put("presenceVerification", JSONObject().apply {
                    put("method", event.verificationMethod)
                    put("attempts", event.verificationAttempts)
                    // verified is true only for AlertType.PRESENCE. Every other type sends false,
                    // whatever verificationAttempts holds.
                    put("verified", event.type == AlertType.PRESENCE)
                })
                put("device", JSONObject().apply {
                    put("manufacturer", event.device.manufacturer)
                    put("model", event.device.model)
                    put("androidVersion", event.device.androidVersion)
                    put("batteryPercent", event.device.batteryPercent)
                    put("charging", event.device.charging)
                    put("internetValidated", event.device.internetValidated)
                    put("locationPermission", event.device.locationPermission)
                    put("locationServicesEnabled", event.device.locationServicesEnabled)
                    put("notificationsEnabled", event.device.notificationsEnabled)
                    put("overlayEnabled", event.device.overlayEnabled)
                    put("pendingEventCount", event.device.pendingEventCount)
                })
                // Location fields repeat the flat latitude, longitude, accuracy and capture
                // columns, with the same null handling, so a missing fix is null in both places.
                put("location", JSONObject().apply {
                    put("latitude", event.device.location.latitude ?: JSONObject.NULL)
                    put("longitude", event.device.location.longitude ?: JSONObject.NULL)
                    put("accuracyMeters", event.device.location.accuracyMeters ?: JSONObject.NULL)
                    put("capturedAtUtc", event.device.location.capturedAtUtc?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
                    put("source", event.device.location.source)
                })
            })
        }
}
