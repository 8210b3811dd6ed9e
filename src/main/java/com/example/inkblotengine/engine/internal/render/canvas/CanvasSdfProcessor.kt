/*
 * Turns two byte-encoded signed distance fields into a square ARGB image, one frame per render
 * call. Each frame first fills per-column and per-row warp tables, palette wave tables and a
 * ripple lookup table from the render state. It then asks the lobed sampler for one fused signed
 * distance per pixel and turns that distance into fill, contour, proximity-glow and ripple terms
 * that blend palette colours. The pixel buffer and all tables are reused, so each render
 * overwrites the array returned by the previous one, and calls must not overlap.
 */
package com.example.inkblotengine.engine.internal.render.canvas

import androidx.compose.ui.graphics.toArgb
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.inkblotDistortionProfile
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/** Renders two signed distance fields into a melded, glowing ARGB pixel buffer. */
internal class CanvasSdfProcessor(private val size: Int = DEFAULT_SIZE) {
    init {
        // A size of 1 would make the size - 1 divisors in render and prepareWarp zero.
        require(size >= 2) { "Canvas SDF size must be at least 2; was $size" }
    }

    /**
     * Row-major, indexed x + y * size; render returns this same instance every time.
     */
    private val pixels = IntArray(size * size)
    private val horizontalWarp = FloatArray(size)
    private val verticalWarp = FloatArray(size)
    private val paletteXWave = FloatArray(size)
    private val paletteYWave = FloatArray(size)
    /**
     * Indexed by the SDF pixel value, where 128 is the contour.
     */
    private val rippleWave = FloatArray(RIPPLE_LUT_SIZE)
    private val lobedSampler = CanvasLobedSdfSampler(size)

    fun render(
        first: ByteArray,
        second: ByteArray,
        state: InkblotRenderState,
        config: InkblotRenderConfig,
    ): IntArray {
        val expectedSize = pixels.size
        // Both fields need size * size entries, for example 65536 at the default 256.
        require(first.size == expectedSize) {
            "First Canvas SDF has ${first.size} values; expected $expectedSize"
        }
        require(second.size == expectedSize) {
            "Second Canvas SDF has ${second.size} values; expected $expectedSize"
        }
        val distortion = inkblotDistortionProfile(config.distortionStrength)
        // These three tables must be filled before the pixel loop reads them.
        prepareWarp(state.distortionPhase, distortion.organicWarpScale)
        preparePaletteWaves(state.palettePhase)
        prepareRippleWave(state.elapsedSeconds)

        val fusion = state.easedProgress.coerceIn(0f, 1f)
        // The pulse swings between 0.85 and 1.15, so glow breathes even at a fixed config value.
        val pulse = 1f + sin(state.elapsedSeconds.toFloat() * 0.9f) * 0.15f
        val glow = (config.glowIntensity * pulse).coerceIn(0f, MAX_GLOW)
        val normalizedGlow = glow / MAX_GLOW
        // Squaring keeps ripples faint at moderate glow: a glow of 1.5 normalizes to 0.5 and gives
        // 0.25.
        val rippleGlow = normalizedGlow * normalizedGlow

        val interior = config.palette.interior.toArgb()
        val deep = config.palette.deepPurple.toArgb()
        val violet = config.palette.violet.toArgb()
        val hotViolet = config.palette.hotViolet.toArgb()
        val electricBlue = config.palette.electricBlue.toArgb()
        val cyan = config.palette.cyanHighlight.toArgb()
        // The glow palette is used only when both primary and accent are present; otherwise the
        // edge falls back to the violet, blue and cyan mix.
        val glowPrimary = config.glowPalette?.primary?.toArgb()
        val glowAccent = config.glowPalette?.accent?.toArgb()
        val edgePulse = sin(state.elapsedSeconds.toFloat() * 0.65f + 0.8f) * 0.5f + 0.5f

        for (y in 0 until size) {
            val v = y.toFloat() / (size - 1f)
            for (x in 0 until size) {
                val u = x.toFloat() / (size - 1f)
                // The column mirrored about the centre: with size 256, x = 250 maps to 5.
                val mirroredX = minOf(x, size - 1 - x)
                val twinWarp = verticalWarp[mirroredX]
                // At twinMix 1 each column takes its mirror's warp, so the left and right halves
                // warp alike.
                val warpFusion = (twinWarp - verticalWarp[x]) * distortion.twinMix
                val finalWarpX = verticalWarp[x] + warpFusion
                // The offsets are in pixels and are divided by size to become normalized
                // coordinate shifts; each axis also picks up a quarter of the other axis's warp.
                val combinedX = (horizontalWarp[y] + finalWarpX * CROSS_WARP_RATIO) / size
                val combinedY = (finalWarpX + horizontalWarp[y] * CROSS_WARP_RATIO) / size
                val signedDistance =
                    lobedSampler.sampleSignedDistance(
                        first,
                        second,
                        u,
                        v,
                        fusion,
                        distortion,
                        combinedX,
                        combinedY,
                    )
                // Maps distance onto the 0..255 byte scale: d = 0 gives 128 and d = 1 gives 224.
                // It is used only as the ripple table position.
                val signedDistancePixel = SDF_SPREAD * signedDistance + CONTOUR_VALUE
                // Fill is 1 inside and 0 outside, with a soft band of ±0.025.
                val fill = 1f - smoothstep(-ANTIALIAS_WIDTH, ANTIALIAS_WIDTH, signedDistance)
                // The contour peaks at 1 on the zero crossing; at d = 0.1 it is exp(-1.8), about
                // 0.17.
                val contour = exp(-abs(signedDistance) * CONTOUR_FALLOFF)
                // Fades from 1 at d ≤ 0.85 to 0 at d ≥ 1.25, cutting off proximity glow and
                // ripples far from the shape.
                val outside = 1f - smoothstep(0.85f, 1.25f, signedDistance)
                val proximity =
                    if (signedDistance > 0f) exp(-signedDistance * GLOW_FALLOFF) * outside else 0f
                val ripple = sampleRipple(signedDistancePixel) * outside
                // 0 at the edge and 1 from d ≤ -1 inward, shading the body from deep purple toward
                // the interior colour.
                val depth = (-signedDistance).coerceIn(0f, 1f)
                val body = mixRgb(deep, interior, depth)
                val noiseX = paletteXWave[x]
                val noiseY = paletteYWave[y]
                val fluidBand = noiseX * noiseY
                // The product of two waves lies in [-1, 1]; this moves it into [0, 1] for colour
                // mixing.
                val detail = fluidBand * 0.5f + 0.5f
                val baseEdge =
                    if (glowPrimary != null && glowAccent != null) {
                        mixRgb(glowPrimary, glowAccent, detail)
                    } else {
                        val edge = mixRgb(violet, electricBlue, detail)
                        val hotMix = mixRgb(edge, hotViolet, (1f - detail) * 0.45f)
                        mixRgb(hotMix, cyan, detail * detail * 0.65f)
                    }
                val edgeStrength =
                    ((0.82f + (0.24f * glow)) * contour + ripple * rippleGlow * 0.45f)
                        .coerceIn(0f, 1f)
                val coolEdge = mixRgb(violet, electricBlue, edgePulse)
                val edgePulseMix = 0.06f + edgePulse * 0.06f
                val edge = mixRgb(baseEdge, coolEdge, edgePulseMix)
                val melted = mixRgb(body, edge, edgeStrength)
                // Alpha adds the fill to glow-scaled contour, proximity and ripple terms, so glow
                // can make pixels outside the shape partly opaque.
                val alpha =
                    (fill + 0.42f * contour * glow + 0.34f * proximity * glow +
                            0.55f * ripple * rippleGlow)
                        .coerceIn(0f, 1f)
                pixels[x + y * size] = melted.withAlphaAndIntensity(alpha, config.visualIntensity)
            }
        }
        return pixels
    }

    private fun prepareWarp(phase: Float, strength: Float) {
        // At strength 1 the offsets swing ±3 pixels; the horizontal and vertical waves move in
        // opposite directions as the phase advances.
        val amplitude = WARP_AMPLITUDE * strength
        for (i in 0 until size) {
            val value = i / (size - 1f)
            horizontalWarp[i] = sin(value * TAU * WARP_X_FREQUENCY + phase) * amplitude
            verticalWarp[i] = cos(value * TAU * WARP_Y_FREQUENCY - phase) * amplitude
        }
    }

    private fun preparePaletteWaves(phase: Float) {
        for (i in 0 until size) {
            // Divides by size rather than size - 1, so the last index reaches (size - 1) / size,
            // not 1.
            val normalized = i.toFloat() / size
            paletteXWave[i] = sin(normalized * TAU * PALETTE_X_FREQUENCY + phase)
            paletteYWave[i] = cos(normalized * TAU * PALETTE_Y_FREQUENCY - phase)
        }
    }

    /** Fills the ripple lookup table, indexed by SDF pixel value; ripples only outside the contour. */
    private fun prepareRippleWave(elapsedSeconds: Double) {
        // The modulo runs in Double before conversion, so the Float phase stays within one cycle
        // however long elapsed time grows.
        val phase =
            (((elapsedSeconds * RIPPLE_PHASE_RATE) % RIPPLE_TAU).toFloat())
        for (index in 0 until rippleWave.size) {
            // Inverts the pixel mapping: index 128 gives 0 and index 224 gives 1. Entries at or
            // inside the contour stay zero.
            val sdf = (index - CONTOUR_VALUE) / SDF_SPREAD
            rippleWave[index] =
                if (sdf <= 0f) {
                    0f
                } else {
                    val waves = cos(sdf * RIPPLE_FREQUENCY - phase) * 0.5f + 0.5f
                    // The fourth power narrows the crests into thin rings, and the exponential
                    // fades them with distance.
                    waves * waves * waves * waves * exp(-sdf * RIPPLE_FALLOFF)
                }
        }
    }

    private fun sampleRipple(signedDistance: Float): Float {
        // Linear interpolation between neighbouring entries: 130.4 gives 0.6 × lut[130] + 0.4 ×
        // lut[131]. At the clamped end, index 255 pairs with itself.
        val position = signedDistance.coerceIn(0f, (RIPPLE_LUT_SIZE - 1).toFloat())
        val index = floor(position).toInt()
        val next = (index + 1).coerceAtMost(RIPPLE_LUT_SIZE - 1)
        val fraction = position - index
        return rippleWave[index] * (1f - fraction) + rippleWave[next] * fraction
    }

    private fun smoothstep(edge0: Float, edge1: Float, value: Float): Float {
        // Hermite easing of the clamped position; edge0 and edge1 must differ.
        val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * Interpolates each RGB channel linearly with the amount clamped to [0, 1]; the alpha byte is
     * dropped, so the result has alpha 0.
     */
    private fun mixRgb(first: Int, second: Int, amount: Float): Int {
        val t = amount.coerceIn(0f, 1f)
        val r = first.shr(16).and(0xFF).let { it + ((second.shr(16).and(0xFF) - it) * t) }.roundToInt()
        val g = first.shr(8).and(0xFF).let { it + ((second.shr(8).and(0xFF) - it) * t) }.roundToInt()
        val b = first.and(0xFF).let { it + ((second.and(0xFF) - it) * t) }.roundToInt()
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * Scales RGB by intensity with clamping to 0..255 and packs alpha, taken as alpha × 255, into
     * the top byte.
     */
    private fun Int.withAlphaAndIntensity(alpha: Float, intensity: Float): Int {
        val red = (shr(16).and(0xFF) * intensity).roundToInt().coerceIn(0, 255)
        val green = (shr(8).and(0xFF) * intensity).roundToInt().coerceIn(0, 255)
        val blue = (and(0xFF) * intensity).roundToInt().coerceIn(0, 255)
        val premultipliedAlpha = (alpha * 255f).roundToInt().coerceIn(0, 255)
        return (premultipliedAlpha shl 24) or (red shl 16) or (green shl 8) or blue
    }

    private companion object {
        const val DEFAULT_SIZE = 256
        /**
         * SDF_SPREAD and CONTOUR_VALUE define how distances map to and from the 0..255 pixel
         * scale.
         */
        const val SDF_SPREAD = 96f
        const val CONTOUR_VALUE = 128f
        const val WARP_AMPLITUDE = 3f
        const val CROSS_WARP_RATIO = 0.25f
        const val WARP_X_FREQUENCY = 1.7f
        const val WARP_Y_FREQUENCY = 1.3f
        const val PALETTE_X_FREQUENCY = 0.73f
        const val PALETTE_Y_FREQUENCY = 0.41f
        const val ANTIALIAS_WIDTH = 0.025f
        const val CONTOUR_FALLOFF = 18f
        const val GLOW_FALLOFF = 2.5f
        const val RIPPLE_LUT_SIZE = 256
        const val RIPPLE_FREQUENCY = 24f
        const val RIPPLE_FALLOFF = 2.8f
        const val RIPPLE_PHASE_RATE = 2.4
        const val RIPPLE_TAU = 2.0 * PI
        const val MAX_GLOW = 3f
        const val TAU = 6.2831855f
    }
}
