/*
 * The three alert kinds that AlertEvent.type can hold.
 */
package com.jalrazo.alertacampo.domain

enum class AlertType { PANIC, PRESENCE, INACTIVE }
