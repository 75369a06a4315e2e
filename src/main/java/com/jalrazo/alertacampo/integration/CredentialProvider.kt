package com.jalrazo.alertacampo.integration

/**
 * Supplies API credentials, or null when none are available.
 */
interface CredentialProvider {
    fun credentials(): ApiCredentials?
}
