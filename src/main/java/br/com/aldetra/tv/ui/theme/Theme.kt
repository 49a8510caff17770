/*
 * Defines the app's dark palette and a corner radius, maps part of that palette onto a Material 3
 * dark colour scheme, and sets larger text sizes. SmartIPTVTheme installs both in MaterialTheme
 * and then wraps everything in a full-screen Surface painted with the background colour. Content
 * drawn inside therefore picks up the scheme, the typography and a light default content colour.
 * Components can read either MaterialTheme's slots or AppColors directly.
 */
package br.com.aldetra.tv.ui.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's palette: a dark TV theme, read across the screens and components. */
object AppColors {
    val background = Color(0xFF0B0F17)
    val backgroundElevated = Color(0xFF121826)
    val surface = Color(0xFF161D2B)
    val surfaceAlt = Color(0xFF222B3D)
    val primary = Color(0xFF3B82F6)
    val accent = Color(0xFF22D3EE)
    val focus = Color(0xFFFACC15)
    val textPrimary = Color(0xFFF1F5F9)
    val textSecondary = Color(0xFF94A3B8)
    val textMuted = Color(0xFF64748B)
    val success = Color(0xFF22C55E)
    val green = Color(0xFF4ADE80)
    val warning = Color(0xFFF59E0B)
    val error = Color(0xFFEF4444)
    val divider = Color(0xFF334155)
    val border = Color(0xFF475569)
    /**
     * Alpha 0xCC is 204 of 255, about 80% opacity, over the same hue as background.
     */
    val scrim = Color(0xCC0B0F17)
}

object AppRadius {
    val cardMd = 16.dp
}

/**
 * Only these slots are filled from AppColors. Focus, success, warning and the other palette
 * entries reach components only when read from AppColors, and any unset slot keeps
 * darkColorScheme's default.
 */
private val colorScheme = darkColorScheme(
    primary = AppColors.primary,
    onPrimary = Color.White,
    secondary = AppColors.accent,
    background = AppColors.background,
    onBackground = AppColors.textPrimary,
    surface = AppColors.surface,
    onSurface = AppColors.textPrimary,
    surfaceVariant = AppColors.surfaceAlt,
    onSurfaceVariant = AppColors.textSecondary,
    outline = AppColors.border,
    error = AppColors.error,
)

// Sizes for a screen read from a sofa.
private val typography = Typography(
    headlineLarge = TextStyle(fontSize = 32.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold),
    headlineMedium = TextStyle(fontSize = 26.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold),
    headlineSmall = TextStyle(fontSize = 22.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold),
    titleLarge = TextStyle(fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 17.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium),
)

@Composable
fun SmartIPTVTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colorScheme, typography = typography) {
        // Setting contentColor makes text and icons with no explicit colour use textPrimary.
        // fillMaxSize lets the background cover the whole screen behind the content.
        Surface(Modifier.fillMaxSize(), color = AppColors.background, contentColor = AppColors.textPrimary, content = content)
    }
}
