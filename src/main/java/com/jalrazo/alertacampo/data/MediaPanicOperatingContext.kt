/*
 * Screen states in which the media panic button is validated separately.
 */
package com.jalrazo.alertacampo.data

enum class MediaPanicOperatingContext {
    VISIBLE,
    BACKGROUND,
    LOCKED_OR_SCREEN_OFF
}
