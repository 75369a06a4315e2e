/*
 * Builds a snapshot of the device's state for reporting: battery, network, permission and settings
 * flags, a persistent installation id and a location. `collect` gathers everything synchronously,
 * using only last-known or stored coordinates. `collectFresh` reuses that result and swaps in a
 * location from a live fix that waits at most ten seconds. Every location that is obtained is
 * written to a private preferences file. When no provider yields a location, the stored copy is
 * served back with source "persisted_fallback".
 */
package com.jalrazo.alertacampo.device

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import com.jalrazo.alertacampo.domain.DeviceSnapshot
import com.jalrazo.alertacampo.domain.Diagnostics
import com.jalrazo.alertacampo.domain.LocationSnapshot
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class TelemetryCollector(
    private val context: Context,
    private val connectivity: ConnectivityMonitor
) {
    fun collect(pendingEvents: Int = 0): DeviceSnapshot {
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without subscribing to updates. Its extras may be missing, so each read carries a
        // default.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Integer division truncates, so level 45 on scale 50 gives 90. A missing level or a zero
        // scale yields -1.
        val percentage = if (level >= 0 && scale > 0) (level * 100) / scale else -1
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        val permission = locationPermission()
        return DeviceSnapshot(
            installationId = installationId(),
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            appVersion = "1.9.3",
            batteryPercent = percentage,
            charging = charging,
            networkTransport = connectivity.transport(),
            internetValidated = connectivity.isOnlineNow(),
            locationPermission = permission,
            locationServicesEnabled = locationServicesEnabled(),
            notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            overlayEnabled = Settings.canDrawOverlays(context),
            pendingEventCount = pendingEvents,
            location = bestAvailableLocation(permission)
        )
    }

    /**
     * Builds on the synchronous snapshot and replaces only its location. It suspends for up to
     * LOCATION_TIMEOUT_MILLIS while a fix is requested.
     */
    suspend fun collectFresh(pendingEvents: Int = 0): DeviceSnapshot {
        val current = collect(pendingEvents)
        return current.copy(location = freshLocation(current.locationPermission))
    }

    /**
     * The snapshot is discarded. The call's only lasting effect is any location that freshLocation
     * persists along the way.
     */
    suspend fun refreshBestEffort(pendingEvents: Int = 0) {
        collectFresh(pendingEvents)
    }

    /**
     * Reuses collect and copies the subset of fields that diagnostics need. So it pays for the
     * same cached location lookup, and may persist that location.
     */
    fun diagnostics(pendingEvents: Int): Diagnostics {
        val snapshot = collect(pendingEvents)
        return Diagnostics(
            internetValidated = snapshot.internetValidated,
            networkTransport = snapshot.networkTransport,
            batteryPercent = snapshot.batteryPercent,
            charging = snapshot.charging,
            locationPermission = snapshot.locationPermission,
            notificationsEnabled = snapshot.notificationsEnabled,
            overlayEnabled = snapshot.overlayEnabled,
            pendingEvents = pendingEvents
        )
    }

    private fun installationId(): String {
        val preferences = context.getSharedPreferences("installation", Context.MODE_PRIVATE)
        // On first use, a random UUID is generated and written with commit, which blocks until the
        // write is stored. Later calls return that same stored value.
        return preferences.getString("id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("id", it).commit()
        }
    }

    /**
     * Fine permission takes precedence. If both are granted, the result is "PRECISA".
     */
    private fun locationPermission(): String = when {
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED -> "PRECISA"
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED -> "APROXIMADA"
        else -> "DENEGADA"
    }

    /**
     * Any exception from the location service, such as a null manager, is reported as disabled.
     */
    private fun locationServicesEnabled(): Boolean = runCatching {
        val manager = context.getSystemService(LocationManager::class.java)
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)

    private suspend fun freshLocation(permission: String): LocationSnapshot {
        // With no permission, no lookup is attempted, and the stored location is not returned
        // either.
        if (permission == "DENEGADA") return LocationSnapshot(null, null, null, null, "permission_denied")
        if (!locationServicesEnabled()) return bestAvailableLocation(permission)
        val manager = context.getSystemService(LocationManager::class.java)
        // GPS is preferred whenever it is enabled; the network provider is used only otherwise.
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> return bestAvailableLocation(permission)
        }
        // On timeout this yields null. The cancellation then reaches invokeOnCancellation, which
        // cancels the pending platform request.
        val current = withTimeoutOrNull(LOCATION_TIMEOUT_MILLIS) {
            suspendCancellableCoroutine<Location?> { continuation ->
                val cancellation = CancellationSignal()
                continuation.invokeOnCancellation { cancellation.cancel() }
                runCatching {
                    // The callback runs on the main executor. The isActive check stops a late
                    // result from resuming a continuation that was already cancelled or resumed.
                    LocationManagerCompat.getCurrentLocation(
                        manager,
                        provider,
                        cancellation,
                        ContextCompat.getMainExecutor(context)
                    ) { location ->
                        if (continuation.isActive) continuation.resume(location)
                    }
                }.onFailure {
                    // A request that throws, for example because the permission was revoked,
                    // resumes with null, so the code falls back rather than failing.
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }
        // A live fix is stored and labelled "current". A null result falls back to the last-known
        // or persisted location.
        return current?.toSnapshot("current")?.also(::persistLocation) ?: bestAvailableLocation(permission)
    }

    private fun bestAvailableLocation(permission: String): LocationSnapshot {
        if (permission == "DENEGADA") return LocationSnapshot(null, null, null, null, "permission_denied")
        val manager = context.getSystemService(LocationManager::class.java)
        val location = runCatching {
            // Among the enabled providers, the newest last-known fix by time wins. A provider
            // whose lookup throws is skipped rather than aborting the whole search.
            manager.getProviders(true)
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull(Location::getTime)
        }.getOrNull()
        // Lookup failures fall through to the stored copy. If nothing was ever stored, the source
        // is "unavailable".
        return if (location != null) location.toSnapshot("last_known").also(::persistLocation)
        else persistedLocation() ?: LocationSnapshot(null, null, null, null, "unavailable")
    }

    private fun Location.toSnapshot(source: String) = LocationSnapshot(
        latitude = latitude,
        longitude = longitude,
        accuracyMeters = accuracy,
        capturedAtUtc = time,
        source = source
    )

    private fun persistLocation(value: LocationSnapshot) {
        // A snapshot without both coordinates leaves the stored copy untouched.
        val latitude = value.latitude ?: return
        val longitude = value.longitude ?: return
        // Preferences have no double type, so raw bits keep the coordinates exact. A missing
        // accuracy is stored as -1, and a missing time as now. apply writes in the background.
        context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE).edit()
            .putLong("latitude", latitude.toRawBits())
            .putLong("longitude", longitude.toRawBits())
            .putFloat("accuracy", value.accuracyMeters ?: -1f)
            .putLong("captured_at", value.capturedAtUtc ?: System.currentTimeMillis())
            .apply()
    }

    private fun persistedLocation(): LocationSnapshot? {
        val preferences = context.getSharedPreferences(LOCATION_PREFS, Context.MODE_PRIVATE)
        // Both coordinates must be present, since their 0L read defaults would decode as real
        // values.
        if (!preferences.contains("latitude") || !preferences.contains("longitude")) return null
        // The -1 accuracy marker and a zero time read back as null.
        return LocationSnapshot(
            latitude = Double.fromBits(preferences.getLong("latitude", 0L)),
            longitude = Double.fromBits(preferences.getLong("longitude", 0L)),
            accuracyMeters = preferences.getFloat("accuracy", -1f).takeIf { it >= 0f },
            capturedAtUtc = preferences.getLong("captured_at", 0L).takeIf { it > 0L },
            source = "persisted_fallback"
        )
    }

    private companion object {
        const val LOCATION_PREFS = "alertiguard_last_location"
        /**
         * Caps how long collectFresh waits for a live fix before falling back.
         */
        const val LOCATION_TIMEOUT_MILLIS = 10_000L
    }
}
