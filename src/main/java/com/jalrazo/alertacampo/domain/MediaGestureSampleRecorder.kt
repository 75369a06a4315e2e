package com.jalrazo.alertacampo.domain

/**
 * Agrupa eventos de teclas: los códigos directos se entregan solos; los demás
 * se emparejan con el anterior si llegan dentro de la ventana configurada.
 */
class MediaGestureSampleRecorder(
    private val directGestureCodes: Set<Int>,
    private val matchWindowMillis: Long = MediaGestureMatcher.DEFAULT_MATCH_WINDOW_MILLIS,
) {
    private var firstCode: Int? = null
    private var firstAt = 0L

    fun accept(keyCode: Int, eventTimeMillis: Long): List<Int>? {
        if (keyCode in directGestureCodes) {
            // A direct code also discards any half-formed pair.
            reset()
            return listOf(keyCode)
        }
        val pending = firstCode
        // A pending code older than the window is not paired; the new key becomes the first of a
        // fresh pair. With window 1500 and first key at 1000, a key at 2600 starts over.
        if (pending != null && eventTimeMillis - firstAt <= matchWindowMillis) {
            reset()
            return listOf(pending, keyCode)
        }
        firstCode = keyCode
        firstAt = eventTimeMillis
        return null
    }

    fun reset() {
        firstCode = null
        firstAt = 0L
    }
}
