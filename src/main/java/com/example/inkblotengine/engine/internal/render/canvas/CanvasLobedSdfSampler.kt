/*
 * Samples a signed distance field stored as two square byte grids and blends them by progress,
 * optionally merging in two mirrored, rotated and scaled copies (left and right lobes).
 * sampleSignedDistance samples the plain shape and, when twinMix is positive, samples each lobe
 * through sampleTwin. It joins the two lobes with smoothMinimum and mixes that union toward the
 * plain sample. Every lookup ends in sampleDirect, which interpolates both grids with
 * sampleBilinear and turns the byte value into a distance.
 */
package com.example.inkblotengine.engine.internal.render.canvas

import com.example.inkblotengine.engine.internal.render.InkblotDistortionProfile
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/** Samples a twin-lobed signed distance blended between two encoded SDFs. */
internal class CanvasLobedSdfSampler(
    private val size: Int = DEFAULT_SIZE,
) {
    init {
        // Sizes below 2 would leave the grid no span, because coordinates are scaled by size - 1.
        require(size >= 2) { "Canvas SDF size must be at least 2; was $size" }
    }

    /**
     * Scratch point shared by every sampleTwin call on this instance; each call writes it and
     * reads it back before returning.
     */
    private val inversePoint = Point()

    fun sampleSignedDistance(
        first: ByteArray,
        second: ByteArray,
        u: Float,
        v: Float,
        progress: Float,
        profile: InkblotDistortionProfile,
        organicOffsetX: Float,
        organicOffsetY: Float,
    ): Float {
        // Both grids must be row-major with exactly size * size bytes, indexed as x + y * size.
        require(first.size == size * size) {
            "First Canvas SDF has ${first.size} values; expected ${size * size}"
        }
        require(second.size == size * size) {
            "Second Canvas SDF has ${second.size} values; expected ${size * size}"
        }
        val clampedU = u.coerceIn(0f, 1f)
        val clampedV = v.coerceIn(0f, 1f)
        val blend = progress.coerceIn(0f, 1f)
        val direct = sampleDirect(
            first,
            second,
            clampedU + organicOffsetX * profile.organicWarpScale,
            clampedV + organicOffsetY * profile.organicWarpScale,
            blend,
        )
        // With no twin mix, the plain sample is returned without the final clamp.
        if (profile.twinMix <= 0f) return direct

        val left = sampleTwin(
            first,
            second,
            clampedU,
            clampedV,
            direction = -1f,
            blend,
            profile,
            organicOffsetX,
            organicOffsetY,
        )
        val right = sampleTwin(
            first,
            second,
            clampedU,
            clampedV,
            direction = 1f,
            blend,
            profile,
            organicOffsetX,
            organicOffsetY,
        )
        val twinUnion = smoothMinimum(left, right)
        // Linear mix from the plain sample to the lobe union, then clamped to ±1.5. For example,
        // twinMix 0.5, direct 0.4 and union 0.0 give 0.2.
        return (direct + profile.twinMix * (twinUnion - direct))
            .coerceIn(-MAX_SIGNED_DISTANCE, MAX_SIGNED_DISTANCE)
    }

    private fun sampleTwin(
        firstSdf: ByteArray,
        secondSdf: ByteArray,
        u: Float,
        v: Float,
        direction: Float,
        progress: Float,
        distortionProfile: InkblotDistortionProfile,
        organicWarpPhaseX: Float,
        organicWarpPhaseY: Float,
    ): Float {
        // Offset from the lobe's centre, which is moved sideways by separationUv; direction -1
        // gives the left lobe and +1 the right.
        val dx = u - (0.5f + direction * distortionProfile.separationUv)
        val dy = v - 0.5f
        val angle = -direction * distortionProfile.rotationRadians
        val cosine = cos(angle)
        val sine = sin(angle)

        val rotatedX = dx * cosine - dy * sine
        val rotatedY = dx * sine + dy * cosine
        // Dividing by twinScale enlarges the lobe when twinScale is above 1.
        val localX = rotatedX / distortionProfile.twinScale
        val localY = rotatedY / distortionProfile.twinScale
        // The right-hand lobe is mirrored horizontally.
        inversePoint.x = 0.5f + if (direction > 0f) -localX else localX
        inversePoint.y = 0.5f + localY
        return sampleDirect(
            firstSdf,
            secondSdf,
            inversePoint.x + organicWarpPhaseX * distortionProfile.organicWarpScale,
            inversePoint.y + organicWarpPhaseY * distortionProfile.organicWarpScale,
            progress,
        )
    }

    private fun sampleDirect(
        firstSdf: ByteArray,
        secondSdf: ByteArray,
        u: Float,
        v: Float,
        progress: Float,
    ): Float {
        // Lookups outside the unit square count as the maximum positive distance, so a lobe
        // shifted off the grid adds no shape there.
        if (u < 0f || u > 1f || v < 0f || v > 1f) return MAX_SIGNED_DISTANCE

        val x = u.coerceIn(0f, 1f) * (size - 1f)
        val y = v.coerceIn(0f, 1f) * (size - 1f)
        val first = sampleBilinear(firstSdf, x, y)
        val second = sampleBilinear(secondSdf, x, y)
        val encoded = first + (second - first) * progress
        // Decodes the byte value around the contour level 128. Byte 224 gives (224 - 128) / 96 =
        // 1.0, and byte 32 gives -1.0.
        return (encoded - CONTOUR_VALUE) / SDF_SPREAD
    }

    private fun sampleBilinear(source: ByteArray, x: Float, y: Float): Float {
        val x0 = floor(x).toInt().coerceIn(0, size - 1)
        val y0 = floor(y).toInt().coerceIn(0, size - 1)
        // At the last row or column the neighbour is the same texel. For example, x = 255 with
        // size 256 gives x0 = x1 = 255 and dx = 0.
        val x1 = (x0 + 1).coerceAtMost(size - 1)
        val y1 = (y0 + 1).coerceAtMost(size - 1)
        val dx = x - x0
        val dy = y - y0
        val topLeft = source[x0 + y0 * size].unsigned()
        val topRight = source[x1 + y0 * size].unsigned()
        val bottomLeft = source[x0 + y1 * size].unsigned()
        val bottomRight = source[x1 + y1 * size].unsigned()
        // Example: x = 2.25 uses columns 2 and 3 with weights 0.75 and 0.25.
        val top = topLeft * (1f - dx) + topRight * dx
        val bottom = bottomLeft * (1f - dx) + bottomRight * dx
        return (1f - dy) * top + bottom * dy
    }

    private fun smoothMinimum(first: Float, second: Float): Float {
        // An infinite operand is skipped, so the other value is returned unchanged.
        if (first == Float.POSITIVE_INFINITY) return second
        if (second == Float.POSITIVE_INFINITY) return first

        val k = SMOOTH_MIN_RADIUS
        // h is 0 once the inputs differ by at least 0.05, which yields the plain minimum. Equal
        // inputs of 0.1 give h = 1 and 0.1 - 0.0125 = 0.0875.
        val h = ((k - abs(first - second)) / k).coerceIn(0f, 1f)
        return min(first, second) - h * h * k * 0.25f
    }

    private fun Byte.unsigned(): Int = toInt() and 0xFF

    private class Point(var x: Float = 0f, var y: Float = 0f)

    private companion object {
        internal const val DEFAULT_SIZE = 256
        private const val SDF_SPREAD = 96f
        private const val CONTOUR_VALUE = 128f
        private const val SMOOTH_MIN_RADIUS = 0.05f
        private const val MAX_SIGNED_DISTANCE = 1.5f
    }
}
