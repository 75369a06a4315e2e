/*
 * Converts a shift lifecycle event into one JSON object. The object has flat snake_case top-level
 * columns and a nested "payload" object with camelCase device, location and session details. A
 * single flag computed from the event decides two things: whether the presence interval and grace
 * values appear, and which schema_version is reported. Because the same flag is used in both
 * places, the top-level columns and the nested session block always agree. Epoch-millisecond
 * timestamps become ISO-8601 UTC strings through Instant.toString.
 */
package com.jalrazo.alertacampo.integration

import com.jalrazo.alertacampo.domain.ShiftLifecycleEvent
import java.time.Instant
import org.json.JSONObject

object SupabasePayloads {
    /**
     * Builds a new object on every call and reads only the event and its device snapshot. Null
     * location fields are written as JSONObject.NULL, so those keys stay present with a JSON null
     * instead of being dropped. deliveryAttempt is the stored attempts count plus one, so an event
     * with attempts 0 is sent as attempt 1.
     */
    fun shiftLifecycle(event: ShiftLifecycleEvent): JSONObject {
        // Both values must be positive. For example, interval 300 with grace 0 gives false, so
        // neither field is written and schema_version is 1 even though the interval is set.
        val extended = event.presenceIntervalSeconds > 0 && event.graceSeconds > 0
        return JSONObject()
            .put("event_id", event.eventId)
            .put("session_id", event.sessionId)
            .put("event_type", event.type.name)
            .put("occurred_at", Instant.ofEpochMilli(event.occurredAtUtc).toString())
            .put("worker_id", event.workerId)
            .put("worker_name", event.workerName)
            .put("organization", event.organization)
            .put("post_id", event.postId)
            .put("post_name", event.postName)
            .put("client_id", event.clientId)
            .put("client_name", event.clientName)
            .put("source", event.source.name)
            .put("reason", event.reason)
            .apply {
                // put inside apply changes the same object, so the builder chain continues. When
                // the flag is false the keys are absent, not null.
                if (extended) {
                    put("presence_interval_seconds", event.presenceIntervalSeconds)
                    put("grace_seconds", event.graceSeconds)
                }
            }
            .put("installation_id", event.device.installationId)
            .put("app_version", event.device.appVersion)
            .put("schema_version", if (extended) 2 else 1)
            .put(
                "payload",
                JSONObject()
                    .put(
                        "device",
                        JSONObject()
                            .put("manufacturer", event.device.manufacturer)
                            .put("model", event.device.model)
                            .put("androidVersion", event.device.androidVersion)
                            .put("batteryPercent", event.device.batteryPercent)
                            .put("charging", event.device.charging)
                            .put("networkTransport", event.device.networkTransport)
                            .put("internetValidated", event.device.internetValidated)
                            .put("locationPermission", event.device.locationPermission)
                            .put("locationServicesEnabled", event.device.locationServicesEnabled)
                            .put("notificationsEnabled", event.device.notificationsEnabled)
                            .put("overlayEnabled", event.device.overlayEnabled)
                            .put("pendingEventCount", event.device.pendingEventCount)
                            .put(
                                "location",
                                JSONObject()
                                    .put("latitude", event.device.location.latitude ?: JSONObject.NULL)
                                    .put("longitude", event.device.location.longitude ?: JSONObject.NULL)
                                    .put("accuracyMeters", event.device.location.accuracyMeters ?: JSONObject.NULL)
                                    .put("capturedAtUtc", event.device.location.capturedAtUtc?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
                                    .put("source", event.device.location.source)
                            )
                    )
                    .put(
                        "session",
                        JSONObject()
                            .put("sessionId", event.sessionId)
                            .put("workerId", event.workerId)
                            .put("workerName", event.workerName)
                            .put("organization", event.organization)
                            .put("postId", event.postId)
                            .put("postName", event.postName)
                            .put("clientId", event.clientId)
                            .put("clientName", event.clientName)
                            .apply {
                                // Uses the same flag as the top-level block, repeating those two
                                // values under camelCase keys.
                                if (extended) {
                                    put("presenceIntervalSeconds", event.presenceIntervalSeconds)
                                    put("graceSeconds", event.graceSeconds)
                                }
                            }
                    )
                    .put("deliveryAttempt", event.attempts + 1)
            )
    }
}
