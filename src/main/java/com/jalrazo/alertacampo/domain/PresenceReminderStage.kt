/*
 * Reminder stages returned by PresenceReminderPolicy.stage, ordered from earliest to latest.
 */
package com.jalrazo.alertacampo.domain

enum class PresenceReminderStage { NONE, WARNING, DUE, INACTIVE }
