/*
 * Names the session states, including presence warning, overdue and configuration error.
 */
package com.jalrazo.alertacampo.domain

enum class SessionState {
    INACTIVE,
    STARTING,
    ACTIVE,
    PRESENCE_WARNING,
    PRESENCE_OVERDUE,
    STOPPING,
    CONFIG_ERROR,
}
