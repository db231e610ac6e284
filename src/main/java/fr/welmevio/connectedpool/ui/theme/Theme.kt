/*
 * Builds the app's Compose theme from two fixed color sets, light and dark, picked by the system's
 * dark mode unless the caller passes darkTheme. The ConnectedPoolTheme composable publishes the
 * chosen set through a static composition local. It then wraps its content in MaterialTheme, whose
 * color scheme copies the same colors plus a blue primary and whose typography is
 * connectedPoolTypography. Code inside reads the set back through ConnectedPoolTheme.colors;
 * outside any ConnectedPoolTheme it gets the light set, the local's default.
 */
package fr.welmevio.connectedpool.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Colors of the app's screens. onGradient is the content color over the background gradient.
 */
@Immutable
data class ConnectedPoolColors(
    val background: Color,
    val onBackground: Color,
    val surface: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
    val error: Color,
    val onGradient: Color
)

private val LightConnectedPoolColors = ConnectedPoolColors(
    background = light_Background,
    onBackground = light_OnBackground,
    surface = light_Surface,
    onSurface = light_OnSurface,
    onSurfaceVariant = light_OnSurfaceVariant,
    error = light_Error,
    onGradient = light_OnGradient
)

private val DarkConnectedPoolColors = ConnectedPoolColors(
    background = darkTheme_Background,
    onBackground = darkTheme_OnBackground,
    surface = darkTheme_Surface,
    onSurface = darkTheme_OnSurface,
    onSurfaceVariant = darkTheme_OnSurfaceVariant,
    error = darkTheme_Error,
    onGradient = darkTheme_OnGradient
)

/**
 * A static local: providing a different set recomposes the whole subtree under the provider, not
 * only its readers, which suits a value that changes with the dark mode alone.
 */
private val LocalConnectedPoolColors = staticCompositionLocalOf { LightConnectedPoolColors }

object ConnectedPoolTheme {
    /**
     * Readable only from a composable; it returns whichever set the nearest enclosing
     * ConnectedPoolTheme provided.
     */
    val colors: ConnectedPoolColors
        @Composable
        get() = LocalConnectedPoolColors.current
}

@Composable
fun ConnectedPoolTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (darkTheme) DarkConnectedPoolColors else LightConnectedPoolColors
    // The Material components take the same colors as the app's own color set.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = light_Blue,
            background = colors.background,
            onBackground = colors.onBackground,
            surface = colors.surface,
            onSurface = colors.onSurface,
            onSurfaceVariant = colors.onSurfaceVariant,
            error = colors.error
        )
    } else {
        lightColorScheme(
            primary = dark_Blue,
            background = colors.background,
            onBackground = colors.onBackground,
            surface = colors.surface,
            onSurface = colors.onSurface,
            onSurfaceVariant = colors.onSurfaceVariant,
            error = colors.error
        )
    }
    // The provider encloses MaterialTheme so the content sees both the app's own color set and the
    // matching Material scheme.
    CompositionLocalProvider(LocalConnectedPoolColors provides colors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = connectedPoolTypography,
            content = content
        )
    }
}
