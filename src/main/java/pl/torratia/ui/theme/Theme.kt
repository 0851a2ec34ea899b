/*
 * Holds the colour palette and TorraTiaTheme, which applies the dark or light scheme chosen by its
 * caller. DevicesScreen paints with the public dark colours directly, so it stays dark even under
 * the light scheme.
 */
package pl.torratia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val darkBg          = Color(0xFF0D0F12)
val darkCard        = Color(0xFF171A1F)
val darkCardActive  = Color(0xFF10252E)
val darkCardBorder  = Color(0xFF2A2F36)
val darkAccent      = Color(0xFF00BFFF)
val darkAccentGreen = Color(0xFF22C55E)
val darkTextPrimary = Color(0xFFF1F5F9)
val darkTextSecond  = Color(0xFF94A3B8)

private val DarkColors = darkColorScheme(
    primary = darkAccent,
    secondary = darkAccentGreen,
    background = darkBg,
    surface = darkCard,
    onBackground = darkTextPrimary,
    onSurface = darkTextPrimary
)

/**
 * Only primary and secondary are set; every other role keeps lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0077B6),
    secondary = Color(0xFF15803D)
)

@Composable
fun TorraTiaTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
