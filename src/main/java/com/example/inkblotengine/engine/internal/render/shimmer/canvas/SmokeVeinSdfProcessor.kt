/*
 * Renders an animated smoke-and-vein overlay on the CPU into a square buffer of premultiplied ARGB
 * pixels, using the signed distance sampled from two SDF byte arrays as the envelope for where
 * smoke may appear. The one public render call validates both arrays, folds opacity and glow into
 * one amount, rebuilds the seeded 64x64 value-noise grid and the splotch mask derived from it when
 * the seed changes, and refreshes the row and column warp tables. It then shades each pixel from
 * its distance and several noise lookups taken in polar coordinates. Radius and angle tables
 * depend only on size and are built once at construction, and every buffer, including the returned
 * pixel array, is overwritten by each call.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.canvas

import androidx.compose.ui.graphics.toArgb
import com.example.inkblotengine.engine.InkblotGlowPalette
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.InkblotDistortionProfile
import com.example.inkblotengine.engine.internal.render.inkblotDistortionProfile
import com.example.inkblotengine.engine.internal.render.canvas.CanvasLobedSdfSampler
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinRenderState
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * CPU renderer for the smoke-vein-sdf shimmer.
 *
 * The smoke pass treats the sampled lobed SDF as a density and veining
 * envelope.
 *
 * Reusable instances amortize the 4096-sample noise grid plus all coordinate
 * preparation across their lifetime. The processor is not thread-safe and must
 * therefore be confined to one render thread or accessed under external
 * synchronization.
 */
internal class SmokeVeinSdfProcessor(
    private val size: Int = DEFAULT_SIZE
) {
    /**
     * Row-major output with index y * size + x; render returns this same array, so a caller that
     * keeps pixels must copy them before the next call.
     */
    private val pixels = IntArray(size * size)
    /**
     * Filled by prepareNoise with values in [0, 1]; sampleNoise tiles it with a period of 64 units
     * on both axes.
     */
    private val noiseGrid = FloatArray(NOISE_GRID_SIZE * NOISE_GRID_SIZE)
    /**
     * horizontalWarp is indexed by row y and verticalWarp by column x; both are rebuilt from the
     * distortion phase on every non-empty render.
     */
    private val horizontalWarp = FloatArray(size)
    private val verticalWarp = FloatArray(size)
    /**
     * Polar coordinates around the canvas centre for each pixel, filled once in init because they
     * depend only on size.
     */
    private val radialRadius = FloatArray(size * size)
    private val radialAngle = FloatArray(size * size)
    /**
     * Per-pixel union of the seeded elliptical splotches, in [0, 1]; it is rebuilt whenever the
     * noise grid is, because its parameters come from that grid.
     */
    private val splotchGateMask = FloatArray(size * size)
    /**
     * One entry per gate: ellipse centre, radii and rotation (kept as cosine and sine), drawn from
     * the noise grid.
     */
    private val gateCenterX = FloatArray(SPLOTCH_GATE_COUNT)
    private val gateCenterY = FloatArray(SPLOTCH_GATE_COUNT)
    private val gateMajorRadius = FloatArray(SPLOTCH_GATE_COUNT)
    private val gateMinorRadius = FloatArray(SPLOTCH_GATE_COUNT)
    private val gateCosine = FloatArray(SPLOTCH_GATE_COUNT)
    private val gateSine = FloatArray(SPLOTCH_GATE_COUNT)
    private val lobedSdfSampler = CanvasLobedSdfSampler(size)
    /**
     * Seed that the noise grid and splotch mask currently hold; it stays null until the first
     * render with a nonzero amount, so that call always builds them.
     */
    private var preparedSeed: Long? = null
    /**
     * Runs after the property initializers above, so the coordinate arrays already exist when they
     * are filled.
     */
    init {
        // Every coordinate step divides by size - 1, which would be zero for a size of 1.
        require(size >= 2) { "Smoke-vein Canvas size must be at least 2; was $size" }
        prepareRadialCoordinates()
    }

    /**
     * Renders PMA ARGB into a processor-owned buffer valid until the next render call.
     */
    fun render(
        first: ByteArray,
        second: ByteArray,
        baseState: InkblotRenderState,
        smokeState: SmokeVeinRenderState,
        opacity: Float,
        distortionStrength: Float,
        glowIntensity: Float = 1f,
        glowPalette: InkblotGlowPalette? = null
    ): IntArray {
        // Each SDF must hold exactly one value per output pixel.
        require(first.size == pixels.size) {
            "First smoke SDF has ${first.size} values; expected ${pixels.size}"
        }
        require(second.size == pixels.size) {
            "Second smoke SDF has ${second.size} values; expected ${pixels.size}"
        }
        // A NaN or infinite opacity becomes 0, so NaN never reaches the pixel math.
        val safeOpacity = if (opacity.isFinite()) opacity.coerceIn(0f, 1f) else 0f
        // Glow maps [0, MAX_GLOW_INTENSITY] onto [0, 1] and is then eased; for example 1.5 gives
        // 0.5 and stays 0.5, while the default of 1 gives 0.333 and then about 0.259.
        val normalizedGlowIntensity = if (glowIntensity.isFinite()) {
            (glowIntensity / MAX_GLOW_INTENSITY).coerceIn(0f, 1f)
        } else {
            0f
        }
        val smoothGlowIntensity =
            normalizedGlowIntensity * normalizedGlowIntensity *
                (3f - (2f * normalizedGlowIntensity))
        // Without a palette the glow intensity is ignored, and opacity alone scales the output.
        val amount = if (glowPalette == null) safeOpacity else safeOpacity * smoothGlowIntensity
        // A zero amount clears the buffer and returns before any noise or warp preparation.
        if (amount == 0f) {
            pixels.fill(0)
            return pixels
        }

        // Must run before the pixel loop, which reads both the grid and the splotch mask. A
        // repeated seed costs nothing.
        prepareNoise(smokeState.seed)

        prepareWarp(baseState.distortionPhase)
        val progress = baseState.easedProgress.coerceIn(0f, 1f)
        val profile = inkblotDistortionProfile(distortionStrength)
        // At a full 6400 s, RADIAL_SPEED * time and ANGULAR_SPEED * time both reach 640. Every
        // multiplier applied to the phases below (0.7, 0.9, 1.1, 2.1, 3.7, ...) turns 640 into a
        // whole multiple of 64, so in exact arithmetic the noise lookups line up across the wrap.
        val time = wrappedTime(smokeState.elapsedSeconds)

        // Only red, green and blue are used, because mixArgb drops the alpha byte; palette alpha
        // has no effect.
        val baseSmoke = if (glowPalette != null) glowPalette.primary.toArgb() else LEGACY_PRIMARY_ARGB
        val bloomSmoke = if (glowPalette != null) glowPalette.accent.toArgb() else LEGACY_ACCENT_ARGB
        for (y in 0 until size) {
            // v and u run from 0 at the first row or column to exactly 1 at the last.
            val v = y / (size - 1f)
            for (x in 0 until size) {
                val pixelIndex = y * size + x
                val u = x / (size - 1f)

                // Mirrored column: x and size - 1 - x read the same entry (with size 256, columns
                // 10 and 245 both read index 10). twinMix blends each column's own warp toward
                // this mirrored value.
                val twinX = verticalWarp[minOf(x, size - 1 - x)]
                val organicWarpX =
                    verticalWarp[x] + (twinX - verticalWarp[x]) * profile.twinMix
                // Each offset takes one table plus a quarter of the other, so rows and columns
                // both shift both coordinates.
                val warpX = horizontalWarp[y] + organicWarpX * CROSS_WARP_RATIO
                val warpY = organicWarpX + horizontalWarp[y] * CROSS_WARP_RATIO
                val distance = lobedSdfSampler.sampleSignedDistance(
                    first = first,
                    second = second,
                    u = u,
                    v = v,
                    progress = progress,
                    profile = profile,
                    organicOffsetX = warpX,
                    organicOffsetY = warpY
                )
                // Pixels at or beyond the outer envelope are cleared early and skip every noise
                // lookup.
                if (distance >= OUTER_ENVELOPE_DISTANCE) {
                    pixels[pixelIndex] = 0
                    continue
                }
                // outward is 1 for any non-positive distance and fades to 0 at the envelope; a
                // distance of 0.425 gives t = 0.5 and outward = 0.5.
                val outward = 1f - smoothstep(
                    edge0 = 0f,
                    edge1 = OUTER_ENVELOPE_DISTANCE,
                    value = max(distance, 0f)
                )

                val radius = radialRadius[pixelIndex]
                val angle = radialAngle[pixelIndex]
                // A feature at a fixed phase moves to a larger radius as time grows, by
                // RADIAL_SPEED / RADIAL_FREQUENCY, about 0.0083 centred units per second. Over
                // radii up to about 0.707, the phase spans roughly 8.5 noise cells.
                val radialPhase = RADIAL_FREQUENCY * radius - RADIAL_SPEED * time
                val angularPhase = angle + ANGULAR_SPEED * time

                // Two slow lookups, shifted to the range [-0.5, 0.5], that serve as domain-warp
                // offsets for the smoke, vein and branch lookups below.
                val xWarp = sampleNoise(
                    radialPhase * 0.7f,
                    angularPhase * 0.9f
                ) - 0.5f
                val yWarp = sampleNoise(
                    (radialPhase * 1.1f) + FLOW_OFFSET,
                    angularPhase * 0.6f
                ) - 0.5f
                // Two octaves whose weights sum to 1, so smoke stays within [0, 1].
                val smoke =
                    sampleNoise(
                        radialPhase + (SMOKE_WARP_X * xWarp),
                        angularPhase + (SMOKE_WARP_Y * yWarp)
                    ) * SMOKE_LOW_WEIGHT +
                        sampleNoise(
                            radialPhase * SMOKE_HIGH_MULTIPLIER - yWarp,
                            angularPhase * ANGULAR_HIGH_MULTIPLIER + xWarp
                        ) * SMOKE_HIGH_WEIGHT
                val splotchGate = splotchGateMask[pixelIndex]
                // Cuts gaps in the smoke: 0 where this slow noise is below 0.28, rising to 1 above
                // 0.64.
                val holeGate = smoothstep(
                    edge0 = HOLE_GATE_START,
                    edge1 = HOLE_GATE_END,
                    value = sampleNoise(
                        radialPhase * HOLE_FREQUENCY + FLOW_OFFSET,
                        angularPhase * HOLE_ANGULAR_FREQUENCY - FLOW_OFFSET
                    )
                )
                // Nonzero only where smoke exceeds 0.36, inside some splotch and outside a hole.
                val density = smoothstep(
                    edge0 = DENSITY_START,
                    edge1 = DENSITY_END,
                    value = smoke
                ) * splotchGate * holeGate

                val veinNoise = sampleNoise(
                    radialPhase * VEIN_FREQUENCY + yWarp * VEIN_WARP,
                    angularPhase * VEIN_ANGULAR_FREQUENCY + xWarp * VEIN_WARP
                )
                // Ridge transform: 1 at noise 0.5, falling linearly to 0 at noise 0 or 1.
                val veinFilament = 1f - abs(2f * veinNoise - 1f)
                // Veins show only where this slow branch noise exceeds 0.42, and at full strength
                // above 0.68.
                val branch = smoothstep(
                    edge0 = BRANCH_START,
                    edge1 = BRANCH_END,
                    value = sampleNoise(
                        radialPhase * BRANCH_FREQUENCY - xWarp,
                        angularPhase * BRANCH_ANGULAR_FREQUENCY + yWarp
                    )
                )
                // 0 at distances of -0.20 or less and 1 at -0.04 or more, so veins are suppressed
                // at the more negative distances and follow the contour and the band beyond it.
                val containedVeinEnvelope = smoothstep(
                    edge0 = VEIN_INNER_DISTANCE,
                    edge1 = VEIN_CONTOUR_DISTANCE,
                    value = distance
                )
                // Only filament values above 0.78 pass, which means vein noise between 0.39 and
                // 0.61, at full strength between 0.48 and 0.52. The 0.24 * splotchGate floor keeps
                // veins inside splotches even where density, which includes the hole gate, is
                // zero.
                val veins = smoothstep(
                    edge0 = VEIN_START,
                    edge1 = VEIN_END,
                    value = veinFilament
                ) * max(density, MIN_VEIN_DENSITY * splotchGate) * branch *
                        containedVeinEnvelope

                // With full density and veins the weights reach 1.12, hence the clamp.
                val alphaAmount = (
                    outward *
                        amount *
                        (DENSITY_ALPHA_WEIGHT * density + VEIN_ALPHA_WEIGHT * veins)
                    ).coerceIn(0f, 1f)
                // Nothing visible remains, so the colour work is skipped.
                if (alphaAmount <= 0f) {
                    pixels[pixelIndex] = 0
                    continue
                }
                // Legacy colour moves toward the accent as density and veins grow.
                val rgb = if (glowPalette == null) {
                    mixArgb(
                        baseSmoke,
                        bloomSmoke,
                        (density * DENSITY_COLOR_WEIGHT + veins).coerceIn(0f, 1f)
                    )
                } else {
                    // Saturates already at veins = 0.04, so even faint veins get the full accent
                    // shift and whitening.
                    val veinBias = smoothstep(
                        edge0 = PAIR_VEIN_BIAS_START,
                        edge1 = PAIR_VEIN_BIAS_END,
                        value = veins
                    )
                    val pairedRgb = mixArgb(
                        baseSmoke,
                        bloomSmoke,
                        (
                            density * PAIR_DENSITY_ACCENT_WEIGHT +
                                veinBias * PAIR_VEIN_ACCENT_WEIGHT
                            ).coerceIn(0f, 1f)
                    )
                    // The vein core is pushed up to 38% of the way toward white.
                    mixArgb(pairedRgb, OPAQUE_WHITE, veinBias * VEIN_CORE_BRIGHTENING)
                }
                // Positive amounts below about 0.002 round to alpha 0, which is why the result is
                // checked again.
                val alpha = toByte(alphaAmount)
                // Colour channels are scaled by alpha / 255 before they are packed under the alpha
                // byte.
                pixels[pixelIndex] = if (alpha == 0) {
                    0
                } else {
                    (alpha shl 24) or premultiplyRgb(rgb, alpha)
                }
            }
        }
        return pixels
    }

    /**
     * Steps a 64-bit xorshift with shifts 13, 7 and 17 once per cell, so a given seed always
     * produces the same grid.
     */
    private fun prepareNoise(seed: Long) {
        // Skips both the grid and the splotch mask when the seed has not changed.
        if (preparedSeed == seed) return
        var state = seed xor NOISE_DOMAIN_SEPARATOR
        // A zero xorshift state stays zero forever, so it is replaced with a fixed nonzero state.
        if (state == 0L) state = NON_ZERO_NOISE_SEED
        for (index in noiseGrid.indices) {
            state = state xor (state shl 13)
            state = state xor (state ushr 7)
            state = state xor (state shl 17)
            // Keeps the top 24 bits (bits 40 to 63); dividing by 2^24 - 1 makes values span [0, 1]
            // inclusive.
            val value = (state ushr 40) and 0xFF_FF_FF
            noiseGrid[index] = value.toFloat() / 16_777_215f
        }
        // The splotch parameters read grid cells, so this must follow filling the grid.
        prepareSplotchGateMask()
        // Recorded only after the grid and the mask have both been rebuilt.
        preparedSeed = seed
    }

    private fun prepareRadialCoordinates() {
        for (y in 0 until size) {
            // Coordinates are centered in [-0.5, 0.5]. The radius reaches about 0.707 at the
            // corners. The angle is mirrored left-right like the twins, in [-π/2, π/2], so the
            // noise, which is not 2π-periodic, shows no seam where atan2 would wrap at ±π.
            val v = y / (size - 1f) - 0.5f
            for (x in 0 until size) {
                val u = x / (size - 1f) - 0.5f
                val index = y * size + x
                radialRadius[index] = sqrt(u * u + v * v)
                radialAngle[index] = atan2(v, abs(u))
            }
        }
    }

    /**
     * Evaluates the gate union once per pixel, at the same centred coordinates as the radial
     * tables, so the pixel loop only reads one float.
     */
    private fun prepareSplotchGateMask() {
        prepareSplotchGateParameters()
        for (y in 0 until size) {
            val v = y / (size - 1f) - 0.5f
            for (x in 0 until size) {
                val u = x / (size - 1f) - 0.5f
                splotchGateMask[y * size + x] = calculateAnisotropicGate(u, v)
            }
        }
    }

    /**
     * Gate g reads cells 7g to 7g + 4, so the highest index read is 25. Centre radius falls in
     * [0.05, 0.35], major radius in [0.23, 0.55], minor radius in [0.12, 0.31], and rotation is
     * the centre angle plus up to one full turn.
     */
    private fun prepareSplotchGateParameters() {
        repeat(SPLOTCH_GATE_COUNT) { gate ->
            val base = gate * SPLOTCH_GATE_STRIDE
            val centerAngle = noiseGrid[base] * TAU
            val centerRadius =
                SPLOTCH_MIN_CENTER_RADIUS +
                    noiseGrid[base + 1] * SPLOTCH_CENTER_RADIUS_RANGE
            gateCenterX[gate] = cos(centerAngle) * centerRadius
            gateCenterY[gate] = sin(centerAngle) * centerRadius
            gateMajorRadius[gate] =
                SPLOTCH_MIN_MAJOR_RADIUS + noiseGrid[base + 2] * SPLOTCH_MAJOR_RADIUS_RANGE
            gateMinorRadius[gate] =
                SPLOTCH_MIN_MINOR_RADIUS + noiseGrid[base + 3] * SPLOTCH_MINOR_RADIUS_RANGE
            val rotation = centerAngle + noiseGrid[base + 4] * TAU
            gateCosine[gate] = cos(rotation)
            gateSine[gate] = sin(rotation)
        }
    }

    /**
     * Costs O(size) per render; the two tables use different frequencies and opposite phase signs.
     */
    private fun prepareWarp(phase: Float) {
        repeat(size) { index ->
            val t = index / (size - 1f)
            horizontalWarp[index] = sin(t * TAU * WARP_X_FREQUENCY + phase) * ORGANIC_WARP_UV
            verticalWarp[index] = cos(t * TAU * WARP_Y_FREQUENCY - phase) * ORGANIC_WARP_UV
        }
    }

    /**
     * Rotates the point into each ellipse's frame and divides by its radii, so a distance of 1
     * lies on the ellipse edge. Each gate is 1 up to 0.6 and 0 from 1.25; a point on the edge
     * along the major axis gives t ≈ 0.615 and about 0.33. Gates combine by maximum, so the mask
     * stays in [0, 1].
     */
    private fun calculateAnisotropicGate(u: Float, v: Float): Float {
        var result = 0f
        repeat(SPLOTCH_GATE_COUNT) { gate ->
            val localCenterX = u - gateCenterX[gate]
            val localCenterY = v - gateCenterY[gate]
            val alongMajor =
                (gateCosine[gate] * localCenterX + gateSine[gate] * localCenterY) /
                    gateMajorRadius[gate]
            val alongMinor =
                (-localCenterX * gateSine[gate] + gateCosine[gate] * localCenterY) /
                    gateMinorRadius[gate]
            val normalizedEllipseDistance = sqrt(
                alongMajor * alongMajor + alongMinor * alongMinor
            )
            val inside = 1f - smoothstep(
                edge0 = SPLOTCH_INNER_EDGE,
                edge1 = SPLOTCH_OUTER_EDGE,
                value = normalizedEllipseDistance
            )
            result = max(result, inside)
        }
        return result
    }

    /**
     * Value noise: a bilinear blend of the four surrounding cells with eased fractions, continuous
     * across cells and within [0, 1]. floor puts negatives in the right cell, so -0.3 gives cell
     * -1 with fraction 0.7.
     */
    private fun sampleNoise(x: Float, y: Float): Float {
        val x0 = floor(x).toInt()
        val y0 = floor(y).toInt()
        val xFraction = x - x0
        val yFraction = y - y0
        val x1 = x0 + 1
        val y1 = y0 + 1
        val sx = smooth(xFraction)
        val sy = smooth(yFraction)
        val top = noiseAt(x0, y0) * (1f - sx) + noiseAt(x1, y0) * sx
        val bottom = noiseAt(x0, y1) * (1f - sx) + noiseAt(x1, y1) * sx
        return top * (1f - sy) + bottom * sy
    }

    /**
     * Masking with 63 wraps any int into the grid, negatives included; in two's complement, -1
     * becomes 63.
     */
    private fun noiseAt(x: Int, y: Int): Float {
        val wrappedX = x and NOISE_GRID_MASK
        val wrappedY = y and NOISE_GRID_MASK
        return noiseGrid[wrappedY * NOISE_GRID_SIZE + wrappedX]
    }

    /**
     * Input is clamped, so the result is always in [0, 1]; every call here passes distinct edges.
     */
    private fun smoothstep(edge0: Float, edge1: Float, value: Float): Float =
        smooth(((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f))

    private fun smooth(value: Float): Float =
        value * value * ((3f - 2f * value))

    /**
     * Kotlin's % keeps the sign of the dividend, so a negative remainder is shifted up into [0,
     * 6400).
     */
    private fun wrappedTime(elapsedSeconds: Double): Float {
        val wrapped = elapsedSeconds % TIME_WRAP_SECONDS
        return (if (wrapped < 0.0) wrapped + TIME_WRAP_SECONDS else wrapped).toFloat()
    }

    /**
     * Blends red, green and blue only; the alpha byte of the result is always 0, and render adds
     * alpha afterwards.
     */
    private fun mixArgb(first: Int, second: Int, amount: Float): Int =
        (lerpByte(red(first), red(second), amount) shl 16) or
            (lerpByte(green(first), green(second), amount) shl 8) or
            lerpByte(blue(first), blue(second), amount)

    private fun premultiplyRgb(rgb: Int, alpha: Int): Int =
        (premultiplyChannel(red(rgb), alpha) shl 16) or
            (premultiplyChannel(green(rgb), alpha) shl 8) or
            premultiplyChannel(blue(rgb), alpha)

    /**
     * Adding 127 before dividing rounds to the nearest value; channel 255 at alpha 128 gives 32767
     * / 255 = 128.
     */
    private fun premultiplyChannel(value: Int, alpha: Int): Int =
        (value * alpha + PREMULTIPLY_ROUNDING) / MAX_CHANNEL

    private fun red(argb: Int): Int = (argb ushr 16) and MAX_CHANNEL

    private fun green(argb: Int): Int = (argb ushr 8) and MAX_CHANNEL

    private fun blue(argb: Int): Int = argb and MAX_CHANNEL

    /**
     * Rounds and clamps, so amounts outside [0, 1] still give a valid channel.
     */
    private fun lerpByte(first: Int, second: Int, amount: Float): Int =
        (first + ((second - first) * amount)).roundToInt().coerceIn(0, MAX_CHANNEL)

    /**
     * Maps [0, 1] to 0..255 with rounding; 0.5 becomes 128.
     */
    private fun toByte(value: Float): Int =
        (value * MAX_CHANNEL).roundToInt().coerceIn(0, MAX_CHANNEL)

    private companion object {
        const val DEFAULT_SIZE = 256
        const val NOISE_GRID_SIZE = 64
        const val NOISE_GRID_MASK = NOISE_GRID_SIZE - 1
        const val ORGANIC_WARP_UV = 0.018f
        const val CROSS_WARP_RATIO = 0.25f
        const val WARP_X_FREQUENCY = 1.7f
        const val WARP_Y_FREQUENCY = 1.3f
        const val RADIAL_FREQUENCY = 12f
        const val RADIAL_SPEED = 0.10f
        const val ANGULAR_SPEED = 0.10f
        const val FLOW_OFFSET = 11.7f
        const val SMOKE_WARP_X = 1.6f
        const val SMOKE_WARP_Y = 1.3f
        const val SMOKE_LOW_WEIGHT = 0.68f
        const val SMOKE_HIGH_WEIGHT = 0.32f
        const val SMOKE_HIGH_MULTIPLIER = 2.1f
        const val ANGULAR_HIGH_MULTIPLIER = 1.7f
        const val HOLE_FREQUENCY = 0.4f
        const val HOLE_ANGULAR_FREQUENCY = 0.3f
        const val HOLE_GATE_START = 0.28f
        const val HOLE_GATE_END = 0.64f
        const val DENSITY_START = 0.36f
        const val DENSITY_END = 0.72f
        const val VEIN_FREQUENCY = 3.7f
        const val VEIN_ANGULAR_FREQUENCY = 2.5f
        const val VEIN_WARP = 1.1f
        const val BRANCH_FREQUENCY = 0.8f
        const val BRANCH_ANGULAR_FREQUENCY = 1.1f
        const val BRANCH_START = 0.42f
        const val BRANCH_END = 0.68f
        const val VEIN_START = 0.78f
        const val VEIN_END = 0.96f
        const val VEIN_CONTOUR_DISTANCE = -0.04f
        const val MIN_VEIN_DENSITY = 0.24f
        const val OUTER_ENVELOPE_DISTANCE = 0.85f
        const val VEIN_INNER_DISTANCE = -0.20f
        const val DENSITY_COLOR_WEIGHT = 0.28f
        const val DENSITY_ALPHA_WEIGHT = 0.32f
        const val VEIN_ALPHA_WEIGHT = 0.8f
        const val PAIR_DENSITY_ACCENT_WEIGHT = 0.2f
        const val PAIR_VEIN_ACCENT_WEIGHT = 0.92f
        const val PAIR_VEIN_BIAS_START = 0.005f
        const val PAIR_VEIN_BIAS_END = 0.040f
        const val VEIN_CORE_BRIGHTENING = 0.38f
        // All bits set, so every colour channel reads 255.
        const val OPAQUE_WHITE = -1
        const val MAX_CHANNEL = 255
        const val PREMULTIPLY_ROUNDING = MAX_CHANNEL / 2
        const val SPLOTCH_GATE_COUNT = 4
        const val SPLOTCH_GATE_STRIDE = 7
        const val SPLOTCH_MIN_CENTER_RADIUS = 0.05f
        const val SPLOTCH_CENTER_RADIUS_RANGE = 0.30f
        const val SPLOTCH_MIN_MAJOR_RADIUS = 0.23f
        const val SPLOTCH_MAJOR_RADIUS_RANGE = 0.32f
        const val SPLOTCH_MIN_MINOR_RADIUS = 0.12f
        const val SPLOTCH_MINOR_RADIUS_RANGE = 0.19f
        const val SPLOTCH_INNER_EDGE = 0.60f
        const val SPLOTCH_OUTER_EDGE = 1.25f
        const val TIME_WRAP_SECONDS = 6_400.0
        const val MAX_GLOW_INTENSITY = 3f
        const val TAU = 6.2831855f
        const val NON_ZERO_NOISE_SEED = 2685821657736338717L
        const val NOISE_DOMAIN_SEPARATOR = 0x106689D45497FDB5L
        // Fallback colours used when no palette is given; their alpha byte is dropped as well.
        const val LEGACY_PRIMARY_ARGB = 0xFF9ED3FF.toInt()
        const val LEGACY_ACCENT_ARGB = 0xFFF4FBFF.toInt()
    }
}
