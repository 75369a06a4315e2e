/*
 * Converts the app's stored state (an AppSnapshot holding an optional active shift session, alert
 * events, shift lifecycle events and organization issues) to and from a JSON string using
 * org.json. encode walks the snapshot and hands each nested value to a private toJson extension.
 * decode reverses this through matching fromJson readers, so every key written by a toJson must be
 * read under the same name by its reader. Enums are stored by name (organization codes by wire
 * value), and absent nullable values are written as JSON null. decode does not throw: blank input
 * or any parse error yields an empty snapshot.
 */
package com.jalrazo.alertacampo.data

import com.jalrazo.alertacampo.domain.AlertEvent
import com.jalrazo.alertacampo.domain.AlertType
import com.jalrazo.alertacampo.domain.AppSnapshot
import com.jalrazo.alertacampo.domain.DeliveryState
import com.jalrazo.alertacampo.domain.DeviceSnapshot
import com.jalrazo.alertacampo.domain.LocationSnapshot
import com.jalrazo.alertacampo.domain.OrganizationErrorCode
import com.jalrazo.alertacampo.domain.OrganizationIssue
import com.jalrazo.alertacampo.domain.SessionConfig
import com.jalrazo.alertacampo.domain.SessionState
import com.jalrazo.alertacampo.domain.ShiftEventSource
import com.jalrazo.alertacampo.domain.ShiftLifecycleEvent
import com.jalrazo.alertacampo.domain.ShiftLifecycleType
import com.jalrazo.alertacampo.domain.ShiftSession

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so encode and decode can be called from anywhere in any order.
 */
object SnapshotJson {
    /**
     * The output always has the three arrays, which may be empty, and has "session" only when a
     * session exists. Array order follows list order, and decode keeps that order.
     */
    fun encode(snapshot: AppSnapshot): String = JSONObject().apply {
        snapshot.session?.let { put("session", it.toJson()) }
        put("events", JSONArray().apply { snapshot.events.forEach { put(it.toJson()) } })
        put("shiftLifecycleEvents", JSONArray().apply { snapshot.shiftLifecycleEvents.forEach { put(it.toJson()) } })
        put("organizationIssues", JSONArray().apply { snapshot.organizationIssues.forEach { put(it.toJson()) } })
    }.toString()

    /**
     * Null, empty or whitespace-only input returns an empty snapshot without parsing. All other
     * input is parsed inside runCatching. One malformed entry (a missing required key, an unknown
     * enum name or a wrong value type) therefore discards the whole snapshot, not just that entry.
     */
    fun decode(raw: String?): AppSnapshot {
        if (raw.isNullOrBlank()) return AppSnapshot(null, emptyList())
        return runCatching {
            val root = JSONObject(raw)
            // A missing array key counts as an empty list, so snapshots without
            // "shiftLifecycleEvents" or "organizationIssues" still decode.
            val eventsJson = root.optJSONArray("events") ?: JSONArray()
            val events = buildList {
                for (i in 0 until eventsJson.length()) add(eventFromJson(eventsJson.getJSONObject(i)))
            }
            val lifecycleJson = root.optJSONArray("shiftLifecycleEvents") ?: JSONArray()
            val lifecycleEvents = buildList {
                for (i in 0 until lifecycleJson.length()) add(shiftLifecycleEventFromJson(lifecycleJson.getJSONObject(i)))
            }
            val issuesJson = root.optJSONArray("organizationIssues") ?: JSONArray()
            val organizationIssues = buildList {
                for (i in 0 until issuesJson.length()) add(organizationIssueFromJson(issuesJson.getJSONObject(i)))
            }
            // optJSONObject gives null when "session" is absent or is not an object, which yields
            // a snapshot with no active session.
            AppSnapshot(root.optJSONObject("session")?.let(::sessionFromJson), events, lifecycleEvents, organizationIssues)
        }.getOrElse { AppSnapshot(null, emptyList(), emptyList()) }
    }

    /**
     * Writes every config field. The four name and client fields at the end are the ones
     * configFromJson reads leniently.
     */
    private fun SessionConfig.toJson(): JSONObject = JSONObject().apply {
        put("workerId", workerId)
        put("organization", organization)
        put("postId", postId)
        put("presenceIntervalSeconds", presenceIntervalSeconds)
        put("graceSeconds", graceSeconds)
        put("panicHoldSeconds", panicHoldSeconds)
        put("shiftId", shiftId)
        put("workerName", workerName)
        put("postName", postName)
        put("clientId", clientId)
        put("clientName", clientName)
    }

    /**
     * The seven fields read with getString or getInt are required. If one is missing, the
     * exception reaches decode's runCatching. The name and client fields use optString, so a
     * missing key becomes "".
     */
    private fun configFromJson(json: JSONObject): SessionConfig = SessionConfig(
        workerId = json.getString("workerId"),
        organization = json.getString("organization"),
        postId = json.getString("postId"),
        presenceIntervalSeconds = json.getInt("presenceIntervalSeconds"),
        graceSeconds = json.getInt("graceSeconds"),
        panicHoldSeconds = json.getInt("panicHoldSeconds"),
        shiftId = json.getString("shiftId"),
        workerName = json.optString("workerName"),
        postName = json.optString("postName"),
        clientId = json.optString("clientId"),
        clientName = json.optString("clientName")
    )

    /**
     * state is stored by enum name and restored with SessionState.valueOf, so renaming a
     * SessionState constant makes stored sessions undecodable. lastPresenceAtUtc is written as
     * explicit JSON null when absent.
     */
    private fun ShiftSession.toJson(): JSONObject = JSONObject().apply {
        put("sessionId", sessionId)
        put("config", config.toJson())
        put("state", state.name)
        put("startedAtUtc", startedAtUtc)
        put("startedAtElapsed", startedAtElapsed)
        put("deadlineElapsed", deadlineElapsed)
        put("deadlineUtc", deadlineUtc)
        put("lastPresenceAtUtc", lastPresenceAtUtc ?: JSONObject.NULL)
        put("cycleId", cycleId)
        put("cycleNumber", cycleNumber)
        put("overdueEventCreated", overdueEventCreated)
        put("requiresReactivation", requiresReactivation)
        put("statusMessage", statusMessage)
    }

    /**
     * A missing or blank sessionId falls back to the config's shiftId. For example,
     * {"config":{"shiftId":"S1",...}} with no sessionId gives sessionId "S1". A missing
     * requiresReactivation reads as false and a missing statusMessage as "". Every other field is
     * required.
     */
    private fun sessionFromJson(json: JSONObject): ShiftSession {
        val config = configFromJson(json.getJSONObject("config"))
        return ShiftSession(
            sessionId = json.optString("sessionId").ifBlank { config.shiftId },
            config = config,
            state = SessionState.valueOf(json.getString("state")),
            startedAtUtc = json.getLong("startedAtUtc"),
            startedAtElapsed = json.getLong("startedAtElapsed"),
            deadlineElapsed = json.getLong("deadlineElapsed"),
            deadlineUtc = json.getLong("deadlineUtc"),
            lastPresenceAtUtc = json.optLongOrNull("lastPresenceAtUtc"),
            cycleId = json.getString("cycleId"),
            cycleNumber = json.getInt("cycleNumber"),
            overdueEventCreated = json.getBoolean("overdueEventCreated"),
            requiresReactivation = json.optBoolean("requiresReactivation"),
            statusMessage = json.optString("statusMessage")
        )
    }

    /**
     * Each nullable value is written as JSON null rather than left out, which matches the
     * null-aware readers in locationFromJson.
     */
    private fun LocationSnapshot.toJson(): JSONObject = JSONObject().apply {
        put("latitude", latitude ?: JSONObject.NULL)
        put("longitude", longitude ?: JSONObject.NULL)
        put("accuracyMeters", accuracyMeters ?: JSONObject.NULL)
        put("capturedAtUtc", capturedAtUtc ?: JSONObject.NULL)
        put("source", source)
    }

    /**
     * accuracyMeters comes back as a double and is narrowed to Float. A missing source becomes
     * "unavailable".
     */
    private fun locationFromJson(json: JSONObject): LocationSnapshot = LocationSnapshot(
        latitude = json.optDoubleOrNull("latitude"),
        longitude = json.optDoubleOrNull("longitude"),
        accuracyMeters = json.optDoubleOrNull("accuracyMeters")?.toFloat(),
        capturedAtUtc = json.optLongOrNull("capturedAtUtc"),
        source = json.optString("source", "unavailable")
    )

    /**
     * location is nested as its own object and must be present when read back by deviceFromJson.
     */
    private fun DeviceSnapshot.toJson(): JSONObject = JSONObject().apply {
        put("installationId", installationId)
        put("manufacturer", manufacturer)
        put("model", model)
        put("androidVersion", androidVersion)
        put("appVersion", appVersion)
        put("batteryPercent", batteryPercent)
        put("charging", charging)
        put("networkTransport", networkTransport)
        put("internetValidated", internetValidated)
        put("locationPermission", locationPermission)
        put("locationServicesEnabled", locationServicesEnabled)
        put("notificationsEnabled", notificationsEnabled)
        put("overlayEnabled", overlayEnabled)
        put("pendingEventCount", pendingEventCount)
        put("location", location.toJson())
    }

    /**
     * Only installationId and location are required. Missing values default as follows:
     * batteryPercent to -1, networkTransport to "NINGUNA", locationPermission to "DENEGADA",
     * booleans to false, other strings to "" and pendingEventCount to 0.
     */
    private fun deviceFromJson(json: JSONObject): DeviceSnapshot = DeviceSnapshot(
        installationId = json.getString("installationId"),
        manufacturer = json.optString("manufacturer"),
        model = json.optString("model"),
        androidVersion = json.optString("androidVersion"),
        appVersion = json.optString("appVersion"),
        batteryPercent = json.optInt("batteryPercent", -1),
        charging = json.optBoolean("charging"),
        networkTransport = json.optString("networkTransport", "NINGUNA"),
        internetValidated = json.optBoolean("internetValidated"),
        locationPermission = json.optString("locationPermission", "DENEGADA"),
        locationServicesEnabled = json.optBoolean("locationServicesEnabled"),
        notificationsEnabled = json.optBoolean("notificationsEnabled"),
        overlayEnabled = json.optBoolean("overlayEnabled"),
        pendingEventCount = json.optInt("pendingEventCount"),
        location = locationFromJson(json.getJSONObject("location"))
    )

    /**
     * cycleId, lastPresenceAtUtc, remoteReference and lastError are written as JSON null when
     * absent. type is stored by name and read back through alertTypeFromJson rather than valueOf
     * directly.
     */
    private fun AlertEvent.toJson(): JSONObject = JSONObject().apply {
        put("eventId", eventId)
        put("sessionId", sessionId)
        put("cycleId", cycleId ?: JSONObject.NULL)
        put("type", type.name)
        put("occurredAtUtc", occurredAtUtc)
        put("workerId", workerId)
        put("workerName", workerName)
        put("postId", postId)
        put("postName", postName)
        put("organization", organization)
        put("clientId", clientId)
        put("clientName", clientName)
        put("presenceIntervalSeconds", presenceIntervalSeconds)
        put("graceSeconds", graceSeconds)
        put("panicHoldSeconds", panicHoldSeconds)
        put("lastPresenceAtUtc", lastPresenceAtUtc ?: JSONObject.NULL)
        put("cycleNumber", cycleNumber)
        put("verificationMethod", verificationMethod)
        put("verificationAttempts", verificationAttempts)
        put("device", device.toJson())
        put("deliveryState", deliveryState.name)
        put("attempts", attempts)
        put("remoteReference", remoteReference ?: JSONObject.NULL)
        put("lastError", lastError ?: JSONObject.NULL)
    }

    /**
     * Required fields are eventId, sessionId, type, occurredAtUtc, workerId, postId, organization,
     * device and deliveryState. Missing numeric fields default to 0 and missing names to "".
     * cycleId, remoteReference and lastError become null when they are null, missing or blank.
     */
    private fun eventFromJson(json: JSONObject): AlertEvent = AlertEvent(
        eventId = json.getString("eventId"),
        sessionId = json.getString("sessionId"),
        cycleId = json.optStringOrNull("cycleId"),
        type = alertTypeFromJson(json.getString("type")),
        occurredAtUtc = json.getLong("occurredAtUtc"),
        workerId = json.getString("workerId"),
        workerName = json.optString("workerName"),
        postId = json.getString("postId"),
        postName = json.optString("postName"),
        organization = json.getString("organization"),
        clientId = json.optString("clientId"),
        clientName = json.optString("clientName"),
        presenceIntervalSeconds = json.optInt("presenceIntervalSeconds"),
        graceSeconds = json.optInt("graceSeconds"),
        panicHoldSeconds = json.optInt("panicHoldSeconds"),
        lastPresenceAtUtc = json.optLongOrNull("lastPresenceAtUtc"),
        cycleNumber = json.optInt("cycleNumber"),
        verificationMethod = json.optString("verificationMethod"),
        verificationAttempts = json.optInt("verificationAttempts"),
        device = deviceFromJson(json.getJSONObject("device")),
        deliveryState = DeliveryState.valueOf(json.getString("deliveryState")),
        attempts = json.optInt("attempts"),
        remoteReference = json.optStringOrNull("remoteReference"),
        lastError = json.optStringOrNull("lastError")
    )

    /**
     * Uses the same key names as AlertEvent.toJson, without the cycle and verification fields and
     * with source and reason added.
     */
    private fun ShiftLifecycleEvent.toJson(): JSONObject = JSONObject().apply {
        put("eventId", eventId)
        put("sessionId", sessionId)
        put("type", type.name)
        put("occurredAtUtc", occurredAtUtc)
        put("workerId", workerId)
        put("workerName", workerName)
        put("organization", organization)
        put("postId", postId)
        put("postName", postName)
        put("clientId", clientId)
        put("clientName", clientName)
        put("presenceIntervalSeconds", presenceIntervalSeconds)
        put("graceSeconds", graceSeconds)
        put("source", source.name)
        put("reason", reason)
        put("device", device.toJson())
        put("deliveryState", deliveryState.name)
        put("attempts", attempts)
        put("remoteReference", remoteReference ?: JSONObject.NULL)
        put("lastError", lastError ?: JSONObject.NULL)
    }

    /**
     * type, source and deliveryState must match enum constant names, and reason is read with
     * getString. An entry that breaks either rule makes decode return the empty snapshot.
     */
    private fun shiftLifecycleEventFromJson(json: JSONObject): ShiftLifecycleEvent = ShiftLifecycleEvent(
        eventId = json.getString("eventId"),
        sessionId = json.getString("sessionId"),
        type = ShiftLifecycleType.valueOf(json.getString("type")),
        occurredAtUtc = json.getLong("occurredAtUtc"),
        workerId = json.getString("workerId"),
        workerName = json.optString("workerName"),
        organization = json.getString("organization"),
        postId = json.getString("postId"),
        postName = json.optString("postName"),
        clientId = json.optString("clientId"),
        clientName = json.optString("clientName"),
        presenceIntervalSeconds = json.optInt("presenceIntervalSeconds"),
        graceSeconds = json.optInt("graceSeconds"),
        source = ShiftEventSource.valueOf(json.getString("source")),
        reason = json.getString("reason"),
        device = deviceFromJson(json.getJSONObject("device")),
        deliveryState = DeliveryState.valueOf(json.getString("deliveryState")),
        attempts = json.optInt("attempts"),
        remoteReference = json.optStringOrNull("remoteReference"),
        lastError = json.optStringOrNull("lastError")
    )

    /**
     * code is written as its wireValue, not its enum name, and is read back with
     * OrganizationErrorCode.fromWireValue.
     */
    private fun OrganizationIssue.toJson(): JSONObject = JSONObject().apply {
        put("code", code.wireValue)
        put("organization", organization ?: JSONObject.NULL)
        put("message", message)
        put("recordedAtUtc", recordedAtUtc)
    }

    /**
     * Reads only with opt calls. An unrecognised or missing code becomes INVALID, a missing
     * message gets a fixed default text, and a missing recordedAtUtc becomes 0.
     */
    private fun organizationIssueFromJson(json: JSONObject): OrganizationIssue = OrganizationIssue(
        code = OrganizationErrorCode.fromWireValue(json.optString("code")) ?: OrganizationErrorCode.INVALID,
        organization = json.optStringOrNull("organization"),
        message = json.optString("message", "Configuración de organización inválida"),
        recordedAtUtc = json.optLong("recordedAtUtc")
    )

    /**
     * isNull is checked first because optString on an explicit JSON null returns the text "null",
     * not "". Blank strings also map to null, so "" and "  " both read back as null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    // "PRESENCE_MISSED" is read as INACTIVE; every other value must be an AlertType name.
    private fun alertTypeFromJson(value: String): AlertType = when (value) {
        "PRESENCE_MISSED" -> AlertType.INACTIVE
        else -> AlertType.valueOf(value)
    }

    /**
     * A missing key or JSON null gives null. Otherwise getLong is used, which throws if the value
     * cannot be read as a number, and that failure reaches decode's runCatching.
     */
    private fun JSONObject.optLongOrNull(name: String): Long? =
        if (isNull(name) || !has(name)) null else getLong(name)

    /**
     * Follows the same rule as optLongOrNull for doubles. It is used for latitude, longitude and
     * accuracyMeters.
     */
    private fun JSONObject.optDoubleOrNull(name: String): Double? =
        if (isNull(name) || !has(name)) null else getDouble(name)
}
