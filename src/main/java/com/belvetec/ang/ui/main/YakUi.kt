package com.belvetec.ang.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.belvetec.ang.ui.compose.LocalDarkTheme

/**
 * YakVPN palette: each color has a light and a dark variant, picked by
 * the current theme.
 */
object YakUi {
    /** True when the dark theme is active. */
    val dark: Boolean @Composable get() = LocalDarkTheme.current
    /**
     * Each getter reads LocalDarkTheme, so it can only be called inside a composition. Light
     * variants are often literal ARGB values.
     */
    val card: Color @Composable get() = if (dark) YakColors.Bark else Color(0xFFFFFFFF)
    val tile: Color @Composable get() = if (dark) YakColors.Brown else Color(0xFFF1E7DA)
    val text: Color @Composable get() = if (dark) YakColors.Cream else YakColors.Night
    val muted: Color @Composable get() = if (dark) YakColors.Dust else Color(0xFF6E6153)
    val accent: Color @Composable get() = if (dark) YakColors.Amber else YakColors.AmberDark
    val onAccent: Color @Composable get() = if (dark) YakColors.Night else Color(0xFFFFFFFF)
    /**
     * Both variants here are raw ARGB values, not YakColors entries.
     */
    val line: Color @Composable get() = Color(if (dark) 0xFF3D3226 else 0xFFE3D6C6)
}
