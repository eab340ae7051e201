/*
 * The app's Material3 theme in the chart's tones (teal for the vessel, green for a holding anchor,
 * red for a drift), plus the two signal colours the screens use for warnings and errors.
 */
package com.zenberel.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Amber: something needs a look. */
val warn = Color(0xFFB26A00)
/** Red: an error or an alarm. */
val bad = Color(0xFFD32F2F)

private val teal = Color(0xFF0E7C86)
private val green = Color(0xFF2E8B57)

@Composable
fun BwTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme())
        darkColorScheme(primary = Color(0xFF5CC8D2), secondary = Color(0xFF6FCF97), error = Color(0xFFFF8A80))
    else
        lightColorScheme(primary = teal, secondary = green, error = bad)
    MaterialTheme(colorScheme = colors, content = content)
}
