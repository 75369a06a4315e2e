/*
 * Holds a status summary of network, battery, permissions and pending events; dispatcherMode is
 * "SUPABASE" unless another value is passed.
 */
package com.jalrazo.alertacampo.domain

data class Diagnostics(
    val internetValidated: Boolean,
    val networkTransport: String,
    val batteryPercent: Int,
    val charging: Boolean,
    val locationPermission: String,
    val notificationsEnabled: Boolean,
    val overlayEnabled: Boolean,
    val pendingEvents: Int,
    val dispatcherMode: String = "SUPABASE",
)
