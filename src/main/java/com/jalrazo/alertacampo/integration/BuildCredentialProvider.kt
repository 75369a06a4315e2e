package com.jalrazo.alertacampo.integration

/**
 * Supplies no credentials: every call returns null.
 */
class BuildCredentialProvider : CredentialProvider {
    override fun credentials(): ApiCredentials? = null
}
