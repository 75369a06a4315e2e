/*
 * Groups a base URL, a user and a secret as one value.
 */
package com.jalrazo.alertacampo.integration

data class ApiCredentials(
    val baseUrl: String,
    val user: String,
    val secret: String,
)
