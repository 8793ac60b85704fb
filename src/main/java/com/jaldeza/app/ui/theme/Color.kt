package com.jaldeza.app.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette of the app: black backgrounds, white text, orange accent, gold for times and details.
val CatedralBlack = Color(0xFF0B0B0D)
val CatedralBlack2 = Color(0xFF141417)
val CatedralSurface = Color(0xFF1A1A1E)
val CatedralSurfaceElevated = Color(0xFF242429)
val CatedralDivider = Color(0xFF2E2E34)
val CatedralWhite = Color(0xFFF5F5F5)
val CatedralMuted = Color(0xFFA1A1AA)
val CatedralOrange = Color(0xFFFF7A00)
val CatedralGold = Color(0xFFD4A437)

val DarkGlass = Color(0xCC1A1A1E)
val DarkPanelSoft = Color(0xFF1F1F24)
val TextMuted = CatedralMuted
