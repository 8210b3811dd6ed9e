/*
 * Checks what actually reaches the screen, using pixels read back from the window through
 * PixelCopy. Each test either drives the app through settings or replaces the activity content
 * with a single renderer. It then compares whole shots, or colour statistics taken against a fixed
 * background colour. frozenShot pauses the morph and turns the veins off, so two shots differ only
 * by the setting under test. mainShot returns to the renderer before each shot.
 */
package com.example.inkblotengine

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import com.example.inkblotengine.demo.glowColorSelection
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.ShiftingInkblot
import com.example.inkblotengine.engine.internal.morph.InkblotMorphController
import com.example.inkblotengine.engine.internal.render.canvas.CanvasInkblotRenderer
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.AgslSmokeVeinRenderer
import com.example.inkblotengine.engine.internal.render.shimmer.canvas.CanvasSmokeVeinRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinRenderState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs whose result is what is drawn, read back from the window with native graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenderingTest {
    @get:Rule
    val app = InkLabRule()

    @Test
    fun agslRendererDrawsTheInkblot() {
        val screen = app.launch()

        val shot = screen.screenshot()
        // Over 5% of pixels must differ from the top-left one, and a pixel near the bottom-left
        // corner must still be background. This shows the blob is drawn without flooding the
        // window.
        assertTrue(inkedShare(shot) > 0.05f)
        assertEquals(BACKGROUND, shot.getPixel(2, shot.height - 3))
    }

    @Test
    fun inkColorRotatesThePaletteHue() {
        val screen = app.launch()
        val before = screen.frozenShot()

        screen.openSettings()
        // Moving from the starting 270 to 90 is the 180-degree turn that the check below expects.
        screen.setProgress(screen.findByDescription("Ink color")!!, 90f)
        assertNotNull(screen.findByText("Ink color: 90"))
        val after = screen.mainShot()

        // The default palette is violet (blue over green); turned 180 degrees it is green over blue.
        assertTrue(averageChannel(before, Color::blue) > averageChannel(before, Color::green))
        assertTrue(averageChannel(after, Color::green) > averageChannel(after, Color::blue))
    }

    @Test
    fun glowColorSliderShowsItsPairAndRecoloursTheGlow() {
        val screen = app.launch()
        val before = screen.frozenShot()

        screen.openSettings()
        screen.setProgress(screen.findByDescription("Glow color")!!, 1000f)
        assertNotNull(screen.findByText("Glow color: 1000"))
        val settingsShot = screen.screenshot()
        // The swatch centre comes from its semantics bounds and is sampled from the settings shot.
        // It must match the primary colour that glowColorSelection gives for the same value.
        val swatch = screen.findByDescription("Glow color primary")!!.boundsInRoot.center
        assertColorNear(
            glowColorSelection(1000f).palette.primary.toArgb(),
            settingsShot.getPixel(swatch.x.toInt(), swatch.y.toInt()),
        )
        // Back on the still-paused main screen, the glow colour change alone must alter the
        // drawing.
        assertFalse(before.sameAs(screen.mainShot()))
    }

    @Test
    fun speedDistortionAndGlowSlidersReachTheRenderer() {
        val screen = app.launch()
        screen.openSettings()
        screen.setProgress(screen.findByDescription("Speed")!!, 0.25f)
        // Speed 0.25 over 60 frames is compared with speed 2 over 15 frames. That is eight times
        // the speed, so requiring only three times the progress per frame leaves room for
        // measurement slack.
        val slow = screen.morphProgressPerFrame(frames = 60)
        screen.setProgress(screen.findByDescription("Speed")!!, 2f)
        assertNotNull(screen.findByText("Speed: 2.00"))
        val fast = screen.morphProgressPerFrame(frames = 15)
        assertTrue("slow $slow fast $fast", fast > 3 * slow)

        screen.click(screen.findByText("Back")!!)
        val shot = screen.frozenShot()
        screen.openSettings()
        screen.setProgress(screen.findByDescription("Distortion")!!, 0f)
        assertNotNull(screen.findByText("Distortion: 0.00"))
        // With the morph paused and the veins off, only the distortion setting changes the
        // drawing. The glow step below is compared against this shot.
        val untwinned = screen.mainShot()
        assertFalse(shot.sameAs(untwinned))

        screen.openSettings()
        screen.setProgress(screen.findByDescription("Glow")!!, 3f)
        assertNotNull(screen.findByText("Glow: 3.00"))
        assertFalse(untwinned.sameAs(screen.mainShot()))
    }

    @Test
    fun shimmerOpacityScalesTheOverlayAndSpeedIsShown() {
        val screen = app.launch()
        screen.openSettings()
        // Only the morph is paused here and the veins stay on. Opacity 0 must then match having no
        // overlay pixel for pixel, while the default opacity must differ. Only the label is
        // checked for the shimmer speed change.
        screen.click(screen.findByText("Pause")!!)
        val withVeins = screen.mainShot()

        screen.openSettings()
        screen.setProgress(screen.findByDescription("Shimmer opacity")!!, 0f)
        assertNotNull(screen.findByText("Shimmer opacity: 0.00"))
        val clearVeins = screen.mainShot()

        screen.openSettings()
        screen.setProgress(screen.findByDescription("Shimmer speed")!!, 3f)
        assertNotNull(screen.findByText("Shimmer speed: 3.00"))
        screen.click(screen.findByDescription("Shimmer")!!)
        val noOverlay = screen.mainShot()

        assertTrue(clearVeins.sameAs(noOverlay))
        assertFalse(withVeins.sameAs(noOverlay))
    }

    @Test
    fun agslSmokeMeetsItselfAcrossTheAxisLeftOfTheCentre() {
        val screen = app.launch()
        // Replaces the app with the smoke renderer alone, fed a fixed seed-3 snapshot, a fixed
        // smoke time and zero distortion, so the shot depends only on the shader.
        screen.activity.setContent {
            val library = remember { InkblotShapeLibrary(screen.activity.resources) }
            val state = remember { InkblotMorphController(seed = 3L, shapeCount = library.size).snapshot() }
            val smoke = SmokeVeinRenderState(elapsedSeconds = 2.0, seed = 3L, isPaused = false)
            AgslSmokeVeinRenderer().Render(state, smoke, library, Modifier.fillMaxSize(), opacity = 1f, distortionStrength = 0f)
        }
        // Frames run until no background worker is busy, so the shapes are loaded before the shot.
        screen.awaitBackgroundLoads()

        val shot = screen.screenshot()
        // The two rows lie just above and below the centre; left of it the angle once wrapped by 2π.
        fun jump(columns: IntRange) = columns.sumOf { x ->
            val above = shot.getPixel(x, shot.height / 2 - 1)
            val below = shot.getPixel(x, shot.height / 2)
            listOf(Color::red, Color::green, Color::blue).sumOf { kotlin.math.abs(it(above) - it(below)) }
        }
        val left = jump(0 until shot.width / 2)
        val right = jump(shot.width / 2 until shot.width)
        // This sums the RGB jump between the two centre rows on each half. The left half may jump
        // at most twice as much as the right, so no seam shows where the angle wraps.
        assertTrue("left $left right $right", left < 2 * right)
    }

    @Test
    fun canvasRenderersDrawTheShapesFromTheirSdfs() {
        val screen = app.launch()
        // Uses the Canvas renderers directly, whatever the platform level, and stacks the veins
        // over the blob.
        screen.activity.setContent {
            val library = remember { InkblotShapeLibrary(screen.activity.resources) }
            val state = remember { InkblotMorphController(seed = 3L, shapeCount = library.size).snapshot() }
            Box(Modifier.fillMaxSize()) {
                CanvasInkblotRenderer().Render(state, library, Modifier.fillMaxSize(), InkblotRenderConfig())
                CanvasSmokeVeinRenderer().Render(
                    baseState = state,
                    smokeState = SmokeVeinRenderState(elapsedSeconds = 2.0, seed = 3L, isPaused = false),
                    shapeLibrary = library,
                    modifier = Modifier.fillMaxSize(),
                    opacity = 1f,
                    distortionStrength = 1f,
                )
            }
        }
        screen.awaitBackgroundLoads()

        val shot = screen.screenshot()
        // The threshold is lower than the AGSL test's 5%.
        assertTrue(inkedShare(shot) > 0.02f)
        // Far outside every shape the canvas stays clear over the window's background.
        assertEquals(shot.getPixel(1, 1), shot.getPixel(shot.width - 2, shot.height - 2))
    }

    @Test
    fun shiftingInkblotAnimatesUnlessPaused() {
        val screen = app.launch()
        // The blob is paused from its first frame, so after 30 frames the shot must be identical
        // and must still show ink.
        screen.activity.setContent { ShiftingInkblot(Modifier.fillMaxSize(), seed = 11L, isPaused = true) }
        screen.awaitBackgroundLoads()
        val paused = screen.screenshot()
        screen.advance(30)
        assertTrue(inkedShare(paused) > 0.05f)
        assertTrue(paused.sameAs(screen.screenshot()))

        // Same seed without the pause flag, so any change after 30 frames comes from the
        // animation.
        screen.activity.setContent { ShiftingInkblot(Modifier.fillMaxSize(), seed = 11L) }
        screen.advance(30)
        assertFalse(paused.sameAs(screen.screenshot()))
    }

    /** Pauses the morph and turns the smoke veins off, then shoots the main screen. */
    private fun InkLabScreen.frozenShot(): Bitmap {
        openSettings()
        click(findByText("Pause")!!)
        click(findByDescription("Shimmer")!!)
        return mainShot()
    }

    /** Leaves the settings screen and shoots the renderer. */
    private fun InkLabScreen.mainShot(): Bitmap {
        click(findByText("Back")!!)
        return screenshot()
    }

    /** Morph progress per frame at the current speed, measured within one transition. */
    private fun InkLabScreen.morphProgressPerFrame(frames: Int): Float {
        // Up to three tries; a pair of readings that straddles a shape swap is thrown away.
        repeat(3) {
            val start = debugInfo()
            advance(frames)
            val end = debugInfo()
            // Each debugInfo call runs two frames of its own, so the readings lie frames + 2
            // apart. For example, 15 frames gives a divisor of 17.
            if (end.currentShape == start.currentShape) return (end.progress - start.progress) / (frames + 2)
        }
        error("The morph kept changing shape")
    }

    private fun assertColorNear(expected: Int, actual: Int) {
        // Each RGB channel may differ by at most 2, and alpha is not compared.
        val near = listOf(Color::red, Color::green, Color::blue).all { kotlin.math.abs(it(expected) - it(actual)) <= 2 }
        assertTrue("expected ${Integer.toHexString(expected)} but was ${Integer.toHexString(actual)}", near)
    }

    private fun inkedShare(shot: Bitmap): Float {
        val pixels = IntArray(shot.width * shot.height)
        shot.getPixels(pixels, 0, shot.width, 0, 0, shot.width, shot.height)
        // Share of pixels unlike the top-left one, which is treated as background. For example, 1
        // 000 inked pixels out of 10 000 gives 0.1.
        return pixels.count { it != pixels[0] } / pixels.size.toFloat()
    }

    /** The channel's average over the pixels that differ from the background. */
    private fun averageChannel(shot: Bitmap, channel: (Int) -> Int): Float {
        val pixels = IntArray(shot.width * shot.height)
        shot.getPixels(pixels, 0, shot.width, 0, 0, shot.width, shot.height)
        // If every pixel is background, the average is NaN and both comparisons that use it fail.
        return pixels.filter { it != BACKGROUND }.map(channel).average().toFloat()
    }

    private companion object {
        /**
         * Compared as a whole ARGB int, so any blended edge pixel counts as not background.
         */
        val BACKGROUND = 0xFF030108.toInt()
    }
}
