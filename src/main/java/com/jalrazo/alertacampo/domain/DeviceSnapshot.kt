/*
 * Holds a point-in-time record of device, app, battery, network, permission, notification and
 * pending-event status, plus a nested location snapshot, for passing around as a single value.
 */
package com.jalrazo.alertacampo.domain

/**
 * Values are stored as given, with no range checks on batteryPercent or pendingEventCount.
 */
data class DeviceSnapshot(
    val installationId: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val appVersion: String,
    val batteryPercent: Int,
    val charging: Boolean,
    val networkTransport: String,
    val internetValidated: Boolean,
    val locationPermission: String,
    val locationServicesEnabled: Boolean,
    val notificationsEnabled: Boolean,
    val overlayEnabled: Boolean,
    val pendingEventCount: Int,
    val location: LocationSnapshot,
)
