/*
 * Shifts the hue of six palette colors by one angle. Each color is converted to sRGB, its hue,
 * saturation and lightness are derived with the RGB-to-HSL formulas, and it is rebuilt with the
 * offset hue while saturation, lightness and alpha are kept.
 */
package com.example.inkblotengine.demo

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import com.example.inkblotengine.engine.InkblotPalette
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

private const val FULL_HUE_TURN = 360f

internal fun InkblotPalette.rotatedHueBy(degrees: Float): InkblotPalette {
    val normalizedDegrees = normalizedHue(degrees)
    // A non-finite angle or a whole number of turns normalizes to 0 and returns this palette
    // unchanged.
    if (normalizedDegrees == 0f) return this

    return copy(
        interior = interior.rotateHue(normalizedDegrees),
        deepPurple = deepPurple.rotateHue(normalizedDegrees),
        violet = violet.rotateHue(normalizedDegrees),
        hotViolet = hotViolet.rotateHue(normalizedDegrees),
        electricBlue = electricBlue.rotateHue(normalizedDegrees),
        cyanHighlight = cyanHighlight.rotateHue(normalizedDegrees)
    )
}

private fun Color.rotateHue(degrees: Float): Color {
    val srgbColor = convert(ColorSpaces.Srgb)
    val maxChannel = max(srgbColor.red, max(srgbColor.green, srgbColor.blue))
    val minChannel = min(srgbColor.red, min(srgbColor.green, srgbColor.blue))
    val delta = maxChannel - minChannel
    // Greys have no hue, so they keep their value, and the divisions by delta below never see
    // zero.
    if (delta == 0f) return this

    val lightness = (maxChannel + minChannel) / 2f
    val saturation = delta / (1f - abs(2f * lightness - 1f))
    val hueSegment = when (maxChannel) {
        // With red as the maximum the segment can be negative; pure magenta gives -1, or -60°,
        // which normalizedHue folds to 300°.
        srgbColor.red -> ((srgbColor.green - srgbColor.blue) / delta) % 6f
        srgbColor.green -> (srgbColor.blue - srgbColor.red) / delta + 2f
        else -> (srgbColor.red - srgbColor.green) / delta + 4f
    }

    return Color.hsl(
        hue = normalizedHue(normalizedHue(hueSegment * 60f) + degrees),
        saturation = saturation.coerceIn(0f, 1f),
        lightness = lightness,
        alpha = srgbColor.alpha
    )
}

private fun normalizedHue(degrees: Float): Float {
    if (!degrees.isFinite()) return 0f
    val normalizedDegrees = degrees.mod(FULL_HUE_TURN)
    return if (normalizedDegrees < 0f) {
        normalizedDegrees + FULL_HUE_TURN
    } else {
        normalizedDegrees
    }
}
