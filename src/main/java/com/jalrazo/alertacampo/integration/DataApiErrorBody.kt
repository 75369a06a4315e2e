/*
 * Holds an error code and message, either of which may be null.
 */
package com.jalrazo.alertacampo.integration

data class DataApiErrorBody(
    val code: String?,
    val message: String?,
)
