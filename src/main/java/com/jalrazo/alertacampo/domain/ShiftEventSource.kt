/*
 * Where a shift lifecycle event came from; each ShiftLifecycleEvent records one.
 */
package com.jalrazo.alertacampo.domain

enum class ShiftEventSource {
    ODK,
    MANUAL_APP,
    NOTIFICATION_ACTION,
}
