package pl.dornedex.dss.music.ui.theme

import androidx.compose.ui.graphics.Color

val amber = Color(0xFFF2A541)
val cream = Color(0xFFF5EBDD)
val creamMuted = Color(0xFFB8AC9C)
val charcoal = Color(0xFF1A1714)
val charcoalElevated = Color(0xFF2B2622)
val danger = Color(0xFFE5484D)
