/*
 * The two kinds of shift lifecycle event: a start and a close.
 */
package com.jalrazo.alertacampo.domain

enum class ShiftLifecycleType {
    SHIFT_STARTED,
    SHIFT_CLOSED,
}
