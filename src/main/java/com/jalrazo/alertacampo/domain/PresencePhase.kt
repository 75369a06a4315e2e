/*
 * Lists the three phases that PresencePolicy.phase returns for a presence deadline.
 */
package com.jalrazo.alertacampo.domain

enum class PresencePhase { ACTIVE, WARNING, OVERDUE }
