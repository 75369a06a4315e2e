/*
 * Outcomes of one dispatch attempt: acknowledged with a remote reference, retryable, permanent
 * failure, or blocked by organization configuration.
 */
package com.jalrazo.alertacampo.integration

import com.jalrazo.alertacampo.domain.OrganizationErrorCode

sealed interface DispatchResult {
    data class Acknowledged(val remoteReference: String) : DispatchResult
    data class Retryable(val detail: String) : DispatchResult
    data class PermanentError(val detail: String) : DispatchResult
    /**
     * Pairs an OrganizationErrorCode with the text detail.
     */
    data class ConfigurationBlocked(val code: OrganizationErrorCode, val detail: String) : DispatchResult
}
