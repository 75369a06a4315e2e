/*
 * Carries the identifiers and second-based timings of one shift session; the name and client
 * fields default to empty when omitted.
 */
package com.jalrazo.alertacampo.domain

data class SessionConfig(
    val workerId: String,
    val organization: String,
    val postId: String,
    val presenceIntervalSeconds: Int,
    val graceSeconds: Int,
    val panicHoldSeconds: Int,
    val shiftId: String,
    val workerName: String = "",
    val postName: String = "",
    val clientId: String = "",
    val clientName: String = "",
)
