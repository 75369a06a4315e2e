/*
 * Describes the media panic button's recorded key signature and the screen states in which it
 * passed a test; it counts as operational in a state only when a signature exists and that state
 * was validated.
 */
package com.jalrazo.alertacampo.data

data class MediaPanicButtonConfig(
    val signature: List<Int> = emptyList(),
    val visibleValidated: Boolean = false,
    val backgroundValidated: Boolean = false,
    val lockedValidated: Boolean = false,
    val lastTestAtUtc: Long? = null
) {
    val configured: Boolean
        get() = signature.isNotEmpty()

    val usesVolumeUp: Boolean
        get() = KEYCODE_VOLUME_UP in signature

    /**
     * Unlike isOperationalIn, this ignores whether a signature exists.
     */
    val hasValidatedCapability: Boolean
        get() = visibleValidated || backgroundValidated || lockedValidated

    fun isOperationalIn(context: MediaPanicOperatingContext): Boolean =
        configured && when (context) {
            MediaPanicOperatingContext.VISIBLE -> visibleValidated
            MediaPanicOperatingContext.BACKGROUND -> backgroundValidated
            MediaPanicOperatingContext.LOCKED_OR_SCREEN_OFF -> lockedValidated
        }

    private companion object {
        const val KEYCODE_VOLUME_UP = 24
    }
}
