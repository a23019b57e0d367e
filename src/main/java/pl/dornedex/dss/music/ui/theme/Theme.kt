/*
 * Wraps content in one fixed dark Material 3 colour scheme. DssMusicTheme has no light variant and
 * no dynamic colours.
 */
package pl.dornedex.dss.music.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Secondary reuses the primary accent, so filled and tonal controls share one colour.
 */
private val colors = darkColorScheme(
    primary = amber,
    onPrimary = charcoal,
    secondary = amber,
    background = charcoal,
    onBackground = cream,
    surface = charcoalElevated,
    onSurface = cream,
    onSurfaceVariant = creamMuted,
    error = danger,
)

/** The app's dark theme, built from the colours in Color.kt. */
@Composable
fun DssMusicTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
