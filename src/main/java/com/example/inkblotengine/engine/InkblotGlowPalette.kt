/*
 * Pairs a primary and an accent glow color as one value.
 */
package com.example.inkblotengine.engine

import androidx.compose.ui.graphics.Color

data class InkblotGlowPalette(
    val primary: Color,
    val accent: Color
)
