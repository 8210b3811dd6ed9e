/*
 * Checks four demo helpers by what they return. glowColorSelection turns a float position into a
 * 0..4095 index, two hue buckets and a glow palette. rotatedHueBy turns every colour of an
 * InkblotPalette around the hue wheel, and nextDistinctSeed keeps drawing until a seed differs
 * from the current one. InkblotDebugThrottler forwards debug snapshots to a sink and rate-limits
 * progress-only updates against an injected clock. The throttler cases share the mutable clock
 * `now` and the `published` list, which start fresh in each test because JUnit 4 creates a new
 * instance per test method.
 */
package com.example.inkblotengine.demo

import androidx.compose.ui.graphics.Color
import com.example.inkblotengine.engine.InkblotPalette
import com.example.inkblotengine.engine.internal.InkblotDebugInfo
import com.example.inkblotengine.engine.internal.render.InkblotBackend
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class DemoRulesTest {

    // --- glowColorSelection ---

    @Test
    fun glowSelectionBucketMathAndColours() {
        // 2540 lies inside 0..4095 and 39 * 64 = 2496 ≤ 2540 < 2560, so the first bucket is the
        // index divided by 64, as the checks below confirm: 63 gives 0, 64 gives 1 and 4095 gives
        // 63.
        val selection = glowColorSelection(2540f)
        assertEquals(2540, selection.index)
        assertEquals(39 to 51, selection.bucketPair)
        // Each bucket is 5.625 degrees of hue, so 64 buckets span 360. Both colours share
        // saturation 0.86, and the accent takes the second bucket and is lighter, 0.70 against
        // 0.58.
        assertEquals(Color.hsl(39 * 5.625f, 0.86f, 0.58f), selection.palette.primary)
        assertEquals(Color.hsl(51 * 5.625f, 0.86f, 0.70f), selection.palette.accent)
        assertEquals(0 to 0, glowColorSelection(0f).bucketPair)
        assertEquals(0 to 27, glowColorSelection(63f).bucketPair)
        assertEquals(1 to 17, glowColorSelection(64f).bucketPair)
        assertEquals(63 to 10, glowColorSelection(4095f).bucketPair)
    }

    @Test
    fun glowSelectionRoundsClampsAndFallsBackForNonFinite() {
        // The position rounds to the nearest index, so 2539.5 goes up to 2540 and 2540.6 to 2541.
        // Values below 0 or above 4095 clamp to the ends.
        assertEquals(2540, glowColorSelection(2539.5f).index)
        assertEquals(2541, glowColorSelection(2540.6f).index)
        assertEquals(0, glowColorSelection(-12f).index)
        assertEquals(4095, glowColorSelection(4095.4f).index)
        assertEquals(4095, glowColorSelection(1e9f).index)
        // Infinities do not clamp to the range ends; they take the default like NaN.
        for (position in listOf(Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY)) {
            // Whole selections are compared, which shows that the non-finite fallback behaves
            // exactly like position 2540.
            assertEquals("$position", glowColorSelection(2540f), glowColorSelection(position))
        }
    }

    // --- rotatedHueBy ---

    private val palette = InkblotPalette(
        interior = Color(0xFF808080),
        deepPurple = Color(0xFF2A0B52),
        violet = Color(0xFF9B51FF),
        hotViolet = Color(0x80D63BFF),
        electricBlue = Color(0xFFFF0080),
        cyanHighlight = Color(0xFFFF0000)
    )

    /**
     * The list follows the palette's field order, so zipping two such lists pairs each colour with
     * its rotated counterpart.
     */
    private fun colours(p: InkblotPalette) =
        listOf(p.interior, p.deepPurple, p.violet, p.hotViolet, p.electricBlue, p.cyanHighlight)

    /** Hue in degrees, saturation and lightness of an sRGB colour. */
    private fun hsl(c: Color): Triple<Float, Float, Float> {
        // Standard RGB-to-HSL: lightness is the mean of max and min, and the largest channel picks
        // the hue sector. mod(6f) keeps a negative red-sector result within 0..6. For a grey d is
        // 0, so the hue comes out NaN.
        val mx = max(c.red, max(c.green, c.blue))
        val mn = min(c.red, min(c.green, c.blue))
        val d = mx - mn
        val l = (mx + mn) / 2f
        val h = when (mx) {
            c.red -> 60f * ((c.green - c.blue) / d).mod(6f)
            c.green -> 60f * ((c.blue - c.red) / d + 2f)
            else -> 60f * ((c.red - c.green) / d + 4f)
        }
        return Triple(h, d / (1f - abs(2f * l - 1f)), l)
    }

    @Test
    fun hueRotationByWholeTurnsOrNonFiniteReturnsSamePalette() {
        for (degrees in listOf(0f, 360f, -720f, Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY)) {
            // assertSame requires the receiver instance itself, not an equal copy, for whole turns
            // and non-finite angles.
            assertSame("$degrees", palette, palette.rotatedHueBy(degrees))
        }
    }

    @Test
    fun hueRotationShiftsHueKeepingSaturationLightnessAndAlpha() {
        val rotated = palette.rotatedHueBy(100f)
        // The grey interior is left out: it has no hue.
        for ((before, after) in colours(palette).zip(colours(rotated)).drop(1)) {
            val (h0, s0, l0) = hsl(before)
            val (h1, s1, l1) = hsl(after)
            // The difference is folded into 0..360, and taking the min with 360 minus it measures
            // the shorter way round, so hues 359 and 1 count as 2 degrees apart.
            val hueError = abs(h0 + 100f - h1).mod(360f)
            assertEquals("hue of $before", 0f, min(hueError, 360f - hueError), 2f)
            assertEquals("saturation of $before", s0, s1, 0.03f)
            assertEquals("lightness of $before", l0, l1, 0.01f)
            assertEquals("alpha of $before", before.alpha, after.alpha, 0.01f)
        }
    }

    @Test
    fun hueRotationOfKnownColoursWrapsAnglesAndKeepsGreys() {
        // cyanHighlight is pure red at hue 0, so a 120 degree turn must land exactly on pure
        // green.
        assertEquals(Color(0xFF00FF00), palette.rotatedHueBy(120f).cyanHighlight)
        // Rose (hue ~330, red max with blue > green) wraps past 360 to orange (~30).
        assertEquals(Color(0xFFFF7F00), palette.rotatedHueBy(60f).electricBlue)
        // Angles reduce modulo 360, so -90 acts as 270 and 390 acts as 30.
        assertEquals(palette.rotatedHueBy(270f), palette.rotatedHueBy(-90f))
        assertEquals(palette.rotatedHueBy(30f), palette.rotatedHueBy(390f))
        // Black, white and the mid grey have no hue, and all three come back unchanged after a 45
        // degree turn.
        val greys = palette.copy(deepPurple = Color.Black, violet = Color.White).rotatedHueBy(45f)
        assertEquals(listOf(Color(0xFF808080), Color.Black, Color.White), colours(greys).take(3))
    }

    // --- nextDistinctSeed ---

    @Test
    fun nextDistinctSeedReturnsFirstDifferingDraw() {
        val draws = ArrayDeque(listOf(5L, 5L, 9L, 11L))
        var calls = 0
        // The first two draws equal the current seed 5 and are skipped. The third, 9, is returned,
        // and 11 is never drawn.
        assertEquals(9L, nextDistinctSeed(5L) { calls++; draws.removeFirst() })
        assertEquals(3, calls)
    }

    @Test
    fun nextDistinctSeedGivesUpAfterEightDrawsAndFlipsSignBit() {
        var calls = 0
        // Every draw returns the current seed, so after 8 attempts the result is the seed with its
        // sign bit flipped, which always differs from the input.
        val result = nextDistinctSeed(42L) { calls++; 42L }
        assertEquals(8, calls)
        assertEquals(42L xor Long.MIN_VALUE, result)
    }

    // --- InkblotDebugThrottler ---

    private val baseInfo = InkblotDebugInfo(
        backend = InkblotBackend.Agsl, currentShapeIndex = 1, nextShapeIndex = 2, rawProgress = 0.1f,
        easedProgress = 0.05f, effectiveSeed = 7L, transitionDurationSeconds = 4f, isPaused = false
    )

    private var now = 0L
    private val published = mutableListOf<InkblotDebugInfo>()
    /**
     * nanoTime reads `now`, so sendAt sets time exactly. 250 units is the minimum gap between
     * progress-only publishes.
     */
    private val throttler = InkblotDebugThrottler(minIntervalNanos = 250L, nanoTime = { now }) {
        published += it
    }

    private fun sendAt(time: Long, info: InkblotDebugInfo) {
        now = time
        throttler.onDebugInfo(info)
    }

    @Test
    fun throttlerRateLimitsProgressUpdatesFromLastPublishedTime() {
        // The first snapshot always goes out. The one at 100 also changes
        // transitionDurationSeconds and is still dropped, so duration counts as progress rather
        // than structure.
        sendAt(0L, baseInfo)
        sendAt(100L, baseInfo.copy(rawProgress = 0.2f, easedProgress = 0.1f, transitionDurationSeconds = 5f))
        sendAt(249L, baseInfo.copy(rawProgress = 0.3f))
        assertEquals(listOf(baseInfo), published)
        // Dropped updates at 100 and 249 do not restart the interval.
        val atInterval = baseInfo.copy(rawProgress = 0.4f)
        sendAt(250L, atInterval)
        assertEquals(listOf(baseInfo, atInterval), published)
        // A structural publish at 300 restarts the interval too.
        sendAt(300L, atInterval.copy(currentShapeIndex = 5))
        // 500 is only 200 after the structural publish at 300, so it is dropped. 550 is 250 after
        // and goes out.
        sendAt(500L, atInterval.copy(currentShapeIndex = 5, rawProgress = 0.9f))
        assertEquals(3, published.size)
        sendAt(550L, atInterval.copy(currentShapeIndex = 5, rawProgress = 0.95f))
        assertEquals(4, published.size)
    }

    @Test
    fun throttlerPublishesEachStructuralChangeAtOnce() {
        val changes = listOf(
            baseInfo.copy(backend = InkblotBackend.Canvas),
            baseInfo.copy(shimmerBackend = InkblotBackend.Canvas),
            baseInfo.copy(currentShapeIndex = 3),
            baseInfo.copy(nextShapeIndex = 4),
            baseInfo.copy(effectiveSeed = 8L),
            baseInfo.copy(isPaused = true)
        )
        sendAt(0L, baseInfo)
        for ((i, change) in changes.withIndex()) {
            // Sends are 1 unit apart, yet each change and the return to baseInfo both publish,
            // giving 1 + 2 * 6 = 13. Neither direction of a structural change is throttled.
            sendAt(i * 2L + 1L, change)
            sendAt(i * 2L + 2L, baseInfo)
        }
        assertEquals(1 + changes.size * 2, published.size)
    }
}
