package com.example.inkblotengine.engine

import androidx.compose.ui.graphics.Color

/**
 * The inkblot's colours: the body runs from deepPurple at the outline to interior deep inside, and
 * the edge glow mixes violet, hotViolet, electricBlue and cyanHighlight.
 */
data class InkblotPalette(
    val interior: Color,
    val deepPurple: Color,
    val violet: Color,
    val hotViolet: Color,
    val electricBlue: Color,
    val cyanHighlight: Color
) {
    companion object {
        val default = InkblotPalette(
            interior = Color(0xFF24104A),
            deepPurple = Color(0xFF3D1273),
            violet = Color(0xFF9B51FF),
            hotViolet = Color(0xFFD04BFF),
            electricBlue = Color(0xFF3F6BFF),
            cyanHighlight = Color(0xFF16C8FF)
        )
    }
}
