/*
 * Parsed commands: activate with a session configuration, or deactivate by optional shift id.
 */
package com.jalrazo.alertacampo.domain

sealed interface OdkCommand {
    data class Activate(val config: SessionConfig) : OdkCommand
    data class Deactivate(val shiftId: String?) : OdkCommand
}
