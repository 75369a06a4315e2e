/*
 * Holds one location reading whose coordinates, accuracy and capture time may be null.
 */
package com.jalrazo.alertacampo.domain

data class LocationSnapshot(
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float?,
    val capturedAtUtc: Long?,
    val source: String,
)
