package com.jalrazo.alertacampo.data

/**
 * Saved position of the overlay, in pixels.
 */
data class OverlayPosition(val x: Int, val y: Int)
