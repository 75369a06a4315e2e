/*
 * Fixed opaque ARGB palette, with alpha FF on every value; Theme.kt builds its static light and
 * dark Material schemes from part of it.
 */
package com.example.alertivapp.ui.theme

import androidx.compose.ui.graphics.Color

val PanelPrimary = Color(0xFF4E57AA)
val PanelSecondary = Color(0xFF659CFF)
/**
 * Used as the tertiary color in both static schemes.
 */
val PanelAlert = Color(0xFFFF808B)
val PanelAlertDark = Color(0xFFBB4A4A)
val PanelAlertPressed = Color(0xFF7B4F71)
val PanelMuted = Color(0xFF5C6070)
val PanelHealthy = Color(0xFF1A667A)
val PanelSuccess = Color(0xFF238636)
val PanelTeal = Color(0xFF168980)
val PanelWarning = Color(0xFFB59525)
val PanelPaleBlue = Color(0xFFA4DDEE)
val PanelInk = Color(0xFF293537)
val PanelDark = Color(0xFF1C2325)
val PanelCanvas = Color(0xFFF6F7FF)
val PanelSurfaceTint = Color(0xFFEEF1FF)
val PanelNeutralSoft = Color(0xFFF0F1F4)
val PanelAlertSoft = Color(0xFFFFEFF1)
