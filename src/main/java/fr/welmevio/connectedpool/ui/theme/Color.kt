package fr.welmevio.connectedpool.ui.theme

import androidx.compose.ui.graphics.Color

// Couleurs de l'application
val dark_Blue = Color(0xFF0D47A1)
val light_Blue = Color(0xFF4FC3F7)
val dark_Green = Color(0xFF2E7D32)
val dark_Red = Color(0xFFC62828)

// Couleurs des médailles (or, argent, bronze)
val Dark_Yellow = Color(0xFFD4A017)
val Gray = Color(0xFF9E9E9E)
val Light_Brown = Color(0xFFCD7F32)

// Dégradé de la jauge des indicateurs
val indicator_Gradient_Dark_Blue = Color(0xFF0B3D91)

// Dégradé de fond des écrans (haut vers bas)
val gradient_Blue_Light = Color(0xFF2A9FD8)
val gradient_Blue_Dark = Color(0xFF0A4F8F)
val backgroundGradientColors = listOf(gradient_Blue_Light, gradient_Blue_Dark)

// Thème clair
val light_Background = Color(0xFFF2F4F7)
val light_OnBackground = Color(0xFF1B1B1F)
val light_Surface = Color(0xFFFFFFFF)
val light_OnSurface = Color(0xFF1B1B1F)
val light_OnSurfaceVariant = Color(0xFF5F6368)
val light_Error = Color(0xFFD32F2F)
val light_OnGradient = Color(0xFFFFFFFF)

// Thème sombre
val darkTheme_Background = Color(0xFF121212)
val darkTheme_OnBackground = Color(0xFFE6E6E6)
val darkTheme_Surface = Color(0xFF1E1E1E)
val darkTheme_OnSurface = Color(0xFFE6E6E6)
val darkTheme_OnSurfaceVariant = Color(0xFFB0B3B8)
val darkTheme_Error = Color(0xFFEF9A9A)
val darkTheme_OnGradient = Color(0xFFFFFFFF)
