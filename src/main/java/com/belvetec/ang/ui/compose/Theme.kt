/*
 * Wraps content in a Material theme whose colors follow the dark flag, which defaults to the
 * system setting, and publishes that flag through LocalDarkTheme so children can read the choice.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import com.belvetec.ang.ui.main.YakColors

/** True while the app's dark theme is shown. */
val LocalDarkTheme = staticCompositionLocalOf { false }

/**
 * The dark scheme sets amber primary on a night background and surface; the light scheme sets only
 * primary and keeps Material's defaults for every other color.
 */
@Composable
fun AppTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val colors = if (dark) {
        darkColorScheme(primary = YakColors.Amber, background = YakColors.Night, surface = YakColors.Night)
    } else {
        lightColorScheme(primary = YakColors.AmberDark)
    }
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
