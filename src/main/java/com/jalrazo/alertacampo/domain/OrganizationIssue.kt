package com.jalrazo.alertacampo.domain

/**
 * One organization error, with its message and UTC record time.
 */
data class OrganizationIssue(
    val code: OrganizationErrorCode,
    val organization: String?,
    val message: String,
    val recordedAtUtc: Long,
)
