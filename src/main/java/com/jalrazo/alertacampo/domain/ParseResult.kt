package com.jalrazo.alertacampo.domain

/**
 * Parser outcome: a command, or a readable reason for rejection.
 */
sealed interface ParseResult {
    data class Valid(val command: OdkCommand) : ParseResult
    data class Invalid(val detail: String) : ParseResult
}
