/*
 * Feeds hand-made disc SDFs to the CPU processors behind the Canvas backend and inspects the ARGB
 * output. The checks cover where the inkblot is opaque, where its outline sits mid-morph, and
 * which colour channel dominates with and without a glow palette. A further case checks that smoke
 * veins show no seam where the angle wraps. One fixed InkblotRenderState at half progress serves
 * every case.
 */
package com.example.inkblotengine.engine.internal.render.canvas

import androidx.compose.ui.graphics.Color
import com.example.inkblotengine.engine.InkblotGlowPalette
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.shimmer.canvas.SmokeVeinSdfProcessor
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinRenderState
import kotlin.math.abs
import kotlin.math.hypot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The CPU processors behind the Canvas backend, fed with SDFs made here. */
class CanvasProcessorsTest {
    private val state = InkblotRenderState(
        currentShapeIndex = 0, nextShapeIndex = 1, rawProgress = 0.5f, easedProgress = 0.5f,
        transitionDurationSeconds = 4f, seed = 9L, isPaused = false, elapsedSeconds = 3.0,
        distortionPhase = 0.4f, palettePhase = 1.1f,
    )
    private val red = InkblotGlowPalette(primary = Color.Red, accent = Color.Red)

    /** A disc of [radius] texels at the centre, encoded as (distance in 64-texel units) * 96 + 128. */
    private fun disc(size: Int, radius: Float) = ByteArray(size * size) { index ->
        val distance = hypot(index % size - size / 2f, index / size - size / 2f) - radius
        (128 + distance * 96 / 64).coerceIn(0f, 255f).toInt().toByte()
    }

    /**
     * ushr brings the top byte down as 0..255 instead of letting the sign bit make it negative.
     */
    private fun alpha(pixel: Int) = pixel ushr 24
    private fun red(pixel: Int) = (pixel shr 16) and 0xFF
    private fun blue(pixel: Int) = pixel and 0xFF

    @Test
    fun inkblotProcessorFillsTheShapeAndGlowsInThePaletteGiven() {
        val processor = CanvasSdfProcessor(256)
        val small = disc(256, 50f)
        val large = disc(256, 90f)
        val config = InkblotRenderConfig(distortionStrength = 0f)

        // Copied because the same processor renders again below, so the values compared cannot
        // depend on whether the output array is reused.
        val plain = processor.render(small, large, state, config).copyOf()
        // The centre texel lies inside both discs and is fully opaque. Texel (2, 2) lies outside
        // both and is fully transparent.
        assertEquals(255, alpha(plain[128 * 256 + 128]))
        assertEquals(0, alpha(plain[2 * 256 + 2]))
        // Halfway through the morph the outline lies between the two discs, at radius 70.
        val outline = 128 * 256 + 128 + 70
        assertTrue(blue(plain[outline]) > red(plain[outline]))

        val glowing = processor.render(small, large, state, config.copy(glowPalette = red))
        assertTrue(red(glowing[outline]) > blue(glowing[outline]))
    }

    @Test
    fun smokeProcessorDrawsVeinsAroundTheShapeInThePaletteGiven() {
        val processor = SmokeVeinSdfProcessor(128)
        val shape = disc(128, 40f)
        val smoke = SmokeVeinRenderState(elapsedSeconds = 5.0, seed = 3L, isPaused = false)

        val legacy = processor.render(shape, shape, state, smoke, opacity = 1f, distortionStrength = 0f).copyOf()
        // No palette is given. Some pixels are drawn, the corner stays transparent, and every
        // drawn pixel leans blue.
        val drawn = legacy.filter { it != 0 }
        assertTrue(drawn.isNotEmpty())
        assertEquals(0, legacy[0])
        assertTrue(drawn.all { blue(it) >= red(it) })

        val paired = processor.render(shape, shape, state, smoke, 1f, 0f, glowIntensity = 3f, glowPalette = red)
        // A red palette at glow 3 flips every drawn pixel to red-leaning. Opacity 0 leaves every
        // pixel zero.
        assertTrue(paired.filter { it != 0 }.all { red(it) >= blue(it) })
        assertTrue(processor.render(shape, shape, state, smoke, opacity = 0f, distortionStrength = 0f).all { it == 0 })
    }

    @Test
    fun smokeMeetsItselfAcrossTheAxisLeftOfTheCentre() {
        val smoke = SmokeVeinRenderState(elapsedSeconds = 20.0, seed = 4L, isPaused = false)
        val pixels = SmokeVeinSdfProcessor(128).render(disc(128, 40f), disc(128, 40f), state, smoke, 1f, 0f)
        // Rows 63 and 64 lie just above and below the centre; left of it the angle once wrapped by 2π.
        fun jump(columns: IntRange) = columns.sumOf { abs(alpha(pixels[63 * 128 + it]) - alpha(pixels[64 * 128 + it])) }
        val left = jump(0 until 64)
        val right = jump(64 until 128)
        // The left half, where the angle wraps, may jump at most twice as much as the right half,
        // where it does not.
        assertTrue("left $left right $right", left < 2 * right)
    }
}
