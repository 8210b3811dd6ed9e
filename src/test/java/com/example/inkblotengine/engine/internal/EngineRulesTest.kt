/*
 * Pins rules of engine internals: config sanitizing, the strength-to-distortion mapping, the
 * seeded morph controller's timing and handovers, frame delta tracking, and the smoke controller's
 * clock. Controllers are driven with explicit frame deltas and speeds and read back through the
 * state each advance returns. This makes every expectation a number worked out from those inputs.
 */
package com.example.inkblotengine.engine.internal

import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.InkblotShimmerType
import com.example.inkblotengine.engine.internal.config.sanitized
import com.example.inkblotengine.engine.internal.morph.FrameTimeTracker
import com.example.inkblotengine.engine.internal.morph.InkblotMorphController
import com.example.inkblotengine.engine.internal.render.inkblotDistortionProfile
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinController
import kotlin.math.PI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {

    // --- InkblotRenderConfig.sanitized ---

    private fun InkblotRenderConfig.numbers() =
        listOf(speed, glowIntensity, distortionStrength, visualIntensity, shimmerOpacity, shimmerSpeed)

    private fun configOf(value: Float) = InkblotRenderConfig(
        speed = value, glowIntensity = value, distortionStrength = value,
        visualIntensity = value, shimmerOpacity = value, shimmerSpeed = value
    )

    @Test
    fun sanitizedClampsValuesAndReplacesNonFiniteOnes() {
        // 100 clamps each value to its upper bound: speed 4, glow 3, distortion 2, visual 2.5,
        // shimmer opacity 1, shimmer speed 3. -1 clamps every value to 0.
        assertEquals(listOf(4f, 3f, 2f, 2.5f, 1f, 3f), configOf(100f).sanitized().numbers())
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 0f), configOf(-1f).sanitized().numbers())
        val inRange = configOf(0.3f).copy(speed = 3.5f, shimmerType = InkblotShimmerType.SmokeVeins)
        // An already valid config comes back equal, shimmerType included, so only out-of-range
        // numbers are touched.
        assertEquals(inRange, inRange.sanitized())
        // Infinity takes the fallback, not the range maximum.
        for (value in listOf(Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY)) {
            // The fallback is 1 for every number except shimmer opacity, which falls back to 0.55.
            assertEquals("$value", listOf(1f, 1f, 1f, 1f, 0.55f, 1f), configOf(value).sanitized().numbers())
        }
    }

    // --- inkblotDistortionProfile ---

    private fun assertProfile(strength: Float, separation: Float, rotation: Float, twinMix: Float) {
        val profile = inkblotDistortionProfile(strength)
        // twinScale is derived from twinMix as 1 - 0.54 * twinMix, so it is 0.46 when fully mixed
        // and 1 when unmixed.
        val expected = listOf(separation, rotation, twinMix, 1f - 0.54f * twinMix)
        val actual = listOf(profile.separationUv, profile.rotationRadians, profile.twinMix, profile.twinScale)
        expected.zip(actual).forEach { (e, a) -> assertEquals("$strength: $actual", e, a, 1e-5f) }
    }

    @Test
    fun distortionProfileAcrossItsThreePhases() {
        val pi = PI.toFloat()
        // Strength 0..2 runs in three thirds. From 0 to 2/3, separation rises to 0.16 and twinMix
        // to 1. From 2/3 to 4/3, rotation turns linearly from 0 to π/2 (π/4 at 1). From 4/3 to 2,
        // separation and twinMix fall back to 0 while rotation reaches π.
        assertProfile(0f, separation = 0f, rotation = 0f, twinMix = 0f)
        assertProfile(2f / 3f, separation = 0.16f, rotation = 0f, twinMix = 1f)
        assertProfile(1f, separation = 0.16f, rotation = pi / 4f, twinMix = 1f)
        assertEquals(1f, inkblotDistortionProfile(1f).organicWarpScale, 1e-5f)
        assertProfile(4f / 3f, separation = 0.16f, rotation = pi / 2f, twinMix = 1f)
        assertProfile(2f, separation = 0f, rotation = pi, twinMix = 0f)
        // Smootherstep of 0.5 is 0.5, so the middle of the split and merge phases is half mixed.
        assertProfile(1f / 3f, separation = 0.08f, rotation = 0f, twinMix = 0.5f)
        assertProfile(5f / 3f, separation = 0.08f, rotation = 0.75f * pi, twinMix = 0.5f)
    }

    @Test
    fun distortionProfileClampsAndTreatsNonFiniteAsOne() {
        // Out-of-range strengths give the whole profile of 0 or 2. Non-finite strengths give the
        // mid-rotation profile of 1, not either end.
        assertEquals(inkblotDistortionProfile(0f), inkblotDistortionProfile(-3f))
        assertEquals(inkblotDistortionProfile(2f), inkblotDistortionProfile(9f))
        for (strength in listOf(Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY)) {
            assertEquals("$strength", inkblotDistortionProfile(1f), inkblotDistortionProfile(strength))
        }
    }

    // --- InkblotMorphController ---

    private fun InkblotMorphController.runFor(steps: Int) = List(steps) { advance(0.1f, 1f) }

    @Test
    fun morphSameSeedGivesSameShapesAndDurations() {
        val first = InkblotMorphController(seed = 99L, shapeCount = 30).runFor(600)
        val second = InkblotMorphController(seed = 99L, shapeCount = 30).runFor(600)
        // Two controllers with one seed yield equal state lists over 600 steps, so shape order,
        // durations and progress are reproducible from the seed.
        assertEquals(first, second)
    }

    @Test
    fun morphHandsOverToNextShapeNeverRepeatsCurrentAndEasesProgress() {
        // Two shapes is the tightest case: next must still differ from current, so the pair can
        // only alternate.
        for (shapeCount in listOf(2, 30)) {
            val controller = InkblotMorphController(seed = 5L, shapeCount = shapeCount)
            var previous = controller.snapshot()
            var transitions = 0
            repeat(2_000) {
                // At speed 4 each step adds 0.4 s of morph time. 2000 steps make 800 s, and
                // durations of at most 6 s force at least 133 handovers, hence the check for more
                // than 100.
                val state = controller.advance(0.1f, 4f)
                assertNotEquals(state.currentShapeIndex, state.nextShapeIndex)
                assertTrue(state.currentShapeIndex in 0 until shapeCount)
                assertTrue(state.transitionDurationSeconds in 3f..6f)
                val t = state.rawProgress
                // Eased progress is smoothstep t²(3 - 2t) of raw progress, so 0.25 gives 0.15625
                // and 0.5 stays 0.5.
                assertEquals("smoothstep of $t", t * t * (3f - 2f * t), state.easedProgress, 1e-6f)
                if (state.currentShapeIndex != previous.currentShapeIndex) {
                    transitions++
                    assertEquals(previous.nextShapeIndex, state.currentShapeIndex)
                    // At a handover the new transition restarts low, below where the old one
                    // ended.
                    assertTrue(state.rawProgress < previous.rawProgress)
                }
                previous = state
            }
            assertTrue("transitions for $shapeCount shapes", transitions > 100)
        }
    }

    @Test
    fun morphProgressRunsOverDurationScaledBySpeed() {
        val controller = InkblotMorphController(seed = 11L, shapeCount = 30)
        val start = controller.snapshot()
        val duration = start.transitionDurationSeconds
        assertEquals(0f, start.rawProgress, 0f)
        // Raw progress is morph seconds over duration, and morph seconds add delta * speed. Here
        // 0.05 comes first, then 0.05 * 2 = 0.1 brings the total to 0.15.
        assertEquals(0.05f / duration, controller.advance(0.05f, 1f).rawProgress, 1e-5f)
        assertEquals(0.15f / duration, controller.advance(0.05f, 2f).rawProgress, 1e-5f)
        // Speed is capped at 4 and a single frame at 0.1 s.
        assertEquals(0.35f / duration, controller.advance(0.05f, 10f).rawProgress, 1e-5f)
        // Speed 10 counts as 4, adding 0.2 for 0.35. A 2.5 s delta counts as 0.1, giving 0.45.
        assertEquals(0.45f / duration, controller.advance(2.5f, 1f).rawProgress, 1e-5f)
        // Past the duration the next shape is current and the leftover time starts its transition.
        val steps = ((duration - 0.45f) / 0.1f).toInt() + 1
        val after = controller.runFor(steps).last()
        assertEquals(start.nextShapeIndex, after.currentShapeIndex)
        // Summed in Double to avoid float drift. In the example the leftover is 0.05 s, measured
        // against the new transition's own duration.
        val leftover = 0.45 + steps * 0.1 - duration
        assertEquals((leftover / after.transitionDurationSeconds).toFloat(), after.rawProgress, 1e-4f)
    }

    @Test
    fun morphIgnoresInvalidDeltasAndSpeeds() {
        val controller = InkblotMorphController(seed = 4L, shapeCount = 30)
        val before = controller.advance(0.1f, 1f)
        for (value in listOf(Float.NaN, Float.POSITIVE_INFINITY, -0.05f)) {
            // NaN, infinite and negative values for either delta or speed leave the state exactly
            // as it was.
            assertEquals("delta $value", before, controller.advance(value, 1f))
            assertEquals("speed $value", before, controller.advance(0.1f, value))
        }
    }

    @Test
    fun morphPauseDropsTimeAndResumeContinuesFromSameProgress() {
        val controller = InkblotMorphController(seed = 8L, shapeCount = 30)
        val before = controller.advance(0.1f, 1f)
        // While paused, 50 steps add no time, and the snapshot equals the pre-pause one apart from
        // the isPaused flag.
        controller.setPaused(true)
        val paused = controller.runFor(50).last()
        assertTrue(paused.isPaused)
        assertEquals(before, paused.copy(isPaused = false))
        controller.setPaused(false)
        val resumed = controller.advance(0.1f, 1f)
        assertFalse(resumed.isPaused)
        // 0.2 is the 0.1 before the pause plus 0.1 after it. The 5 s of paused steps are dropped,
        // not replayed.
        assertEquals(0.2, resumed.elapsedSeconds, 1e-6)
    }

    // --- FrameTimeTracker ---

    @Test
    fun frameTrackerDeltas() {
        val tracker = FrameTimeTracker()
        // The first call has no earlier timestamp and yields 0. Timestamps are nanoseconds, so
        // 16_000_000 later is 0.016 s.
        assertEquals(0f, tracker.nextDeltaSeconds(5_000_000_000L, paused = false), 0f)
        assertEquals(0.016f, tracker.nextDeltaSeconds(5_016_000_000L, paused = false), 1e-6f)
        // A timestamp going backwards never gives a negative delta.
        assertEquals(0f, tracker.nextDeltaSeconds(5_000_000_000L, paused = false), 0f)
        // Zero while paused, and the first frame after resume gives one frame's delta, not the pause.
        assertEquals(0f, tracker.nextDeltaSeconds(5_016_000_000L, paused = true), 0f)
        assertEquals(0f, tracker.nextDeltaSeconds(8_000_000_000L, paused = true), 0f)
        // The delta after resume runs from the last paused timestamp, 8.0 s, giving 0.02 rather
        // than the 3 s spent paused.
        assertEquals(0.02f, tracker.nextDeltaSeconds(8_020_000_000L, paused = false), 1e-6f)
    }

    // --- SmokeVeinController ---

    @Test
    fun smokeCapsDeltaAndSpeedAndDropsPausedTime() {
        val controller = SmokeVeinController(seed = 1L)
        assertEquals(0.05, controller.advance(0.05f, 1f).elapsedSeconds, 1e-6)
        // Smoke time adds delta * speed with speed capped at 3: 0.05 * 3 takes 0.05 to 0.2. A 5 s
        // delta counts as 0.1, giving 0.3.
        assertEquals(0.2, controller.advance(0.05f, 10f).elapsedSeconds, 1e-6)
        assertEquals(0.3, controller.advance(5f, 1f).elapsedSeconds, 1e-6)
        controller.setPaused(true)
        val paused = controller.advance(0.1f, 1f)
        assertTrue(paused.isPaused)
        // A paused advance reports isPaused and keeps elapsed at 0.3. After resume, 0.05 more
        // gives 0.35.
        assertEquals(0.3, paused.elapsedSeconds, 1e-6)
        controller.setPaused(false)
        assertEquals(0.35, controller.advance(0.05f, 1f).elapsedSeconds, 1e-6)
    }
}
