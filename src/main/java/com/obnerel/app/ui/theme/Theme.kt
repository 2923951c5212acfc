/*
 * Defines the app's Material 3 colors: a dark scheme built mostly from the named gold, black and
 * background constants, a light scheme built mostly from literal values, and a composable wrapper
 * that picks between them. ObneRelTheme chooses a scheme from its flag and passes it to
 * MaterialTheme for its content. The two getters at the end read whichever scheme the enclosing
 * MaterialTheme supplies.
 */
package com.obnerel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// --- Tema escuro (configuração padrão do app) ---
val TeixugoGold = Color(0xFFF5B725)
/**
 * Used as secondary in both schemes, so it stays the same in dark and light mode.
 */
val TeixugoGoldDark = Color(0xFFD89D00)
val TeixugoBlack = Color(0xFF101010)
val TeixugoBackground = Color(0xFF17171A)
val TeixugoGreen = Color(0xFF40D866)
val TeixugoRed = Color(0xFFFF4B42)

/**
 * Any color slot not set here keeps the darkColorScheme default.
 */
private val TeixugoColorScheme = darkColorScheme(
    primary = TeixugoGold,
    onPrimary = TeixugoBlack,
    secondary = TeixugoGoldDark,
    secondaryContainer = Color(0xFF3D321C),
    onSecondaryContainer = TeixugoGold,
    background = TeixugoBackground,
    onBackground = Color.White,
    surface = Color(0xFF1F1F22),
    onSurface = Color.White,
    onSurfaceVariant = Color(0xFFA6A39C),
    error = TeixugoRed,
)

// --- Tema claro ---
private val TeixugoLightScheme = lightColorScheme(
    primary = Color(0xFF8D6200),
    onPrimary = Color.White,
    secondary = TeixugoGoldDark,
    secondaryContainer = Color(0xFFFFE6AA),
    onSecondaryContainer = Color(0xFF3D321C),
    background = Color(0xFFF3F4F6),
    onBackground = Color(0xFF18181B),
    surface = Color.White,
    onSurface = Color(0xFF18181B),
    onSurfaceVariant = Color(0xFF52525B),
    error = Color(0xFFB3261E),
)

@Composable
fun ObneRelTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The flag defaults to true, so a caller that passes nothing gets the dark scheme whatever the
    // system setting is.
    val colors = if (darkTheme) TeixugoColorScheme else TeixugoLightScheme

    MaterialTheme(
        colorScheme = colors,
        content = content
    )
}

/**
 * Reads the active MaterialTheme scheme, so it is the dark surface 0xFF1F1F22 or white depending
 * on which scheme ObneRelTheme applied; only valid inside that composition.
 */
val TeixugoSurface: Color @Composable get() = MaterialTheme.colorScheme.surface
/**
 * Maps to onSurfaceVariant, which is 0xFFA6A39C under the dark scheme and 0xFF52525B under the
 * light one.
 */
val TeixugoTextMuted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
