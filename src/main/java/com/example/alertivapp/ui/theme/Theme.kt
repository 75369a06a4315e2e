/*
 * Wraps Compose content in a Material 3 theme. When dynamicColor is set on Android 12 and up, the
 * colors come from the system; otherwise they come from the static light or dark scheme below.
 * Typography is always the shared Typography.
 */
package com.example.alertivapp.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Colors not named here keep the Material dark defaults, including error.
 */
private val DarkColorScheme = darkColorScheme(
    primary = PanelPaleBlue,
    onPrimary = PanelInk,
    secondary = PanelSecondary,
    tertiary = PanelAlert,
    background = PanelDark,
    onBackground = Color.White,
    surface = PanelInk,
    onSurface = Color.White
)

/**
 * Unlike the dark scheme, this one overrides error with PanelAlertDark.
 */
private val LightColorScheme = lightColorScheme(
    primary = PanelPrimary,
    onPrimary = Color.White,
    secondary = PanelSecondary,
    onSecondary = PanelInk,
    tertiary = PanelAlert,
    onTertiary = PanelInk,
    background = PanelCanvas,
    onBackground = PanelInk,
    surface = Color.White,
    onSurface = PanelInk,
    error = PanelAlertDark,
    onError = Color.White

)

@Composable
fun AlertiGuardTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // Example: with dynamicColor true on API 30 the first branch is skipped, so darkTheme alone
    // picks the static scheme.
    val colorScheme: ColorScheme = when {
        // Dynamic color is only available from Android 12 on
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The Context is read only in this branch, because the dynamic schemes are built from
            // system colors.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
