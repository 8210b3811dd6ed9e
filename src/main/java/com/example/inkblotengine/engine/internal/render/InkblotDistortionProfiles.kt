/*
 * Turns a distortion strength into an InkblotDistortionProfile by easing each third of its range
 * with smootherstep, so separation, rotation and twin blend change without jumps where the phases
 * meet.
 */
package com.example.inkblotengine.engine.internal.render

import kotlin.math.PI
import kotlin.math.sin

internal const val CONTAINED_TWIN_SCALE = 0.46f
internal const val MAX_LOBE_SEPARATION_UV = 0.16f
internal const val MAX_TWIN_CENTER_OFFSET_UV = 0.16f

// Strength runs through three phases: the lobes split apart, then rotate, then merge back.
internal fun inkblotDistortionProfile(strength: Float): InkblotDistortionProfile {
    // Strength is clamped to 0..2 and then halved. A non-finite value falls back to 1, which
    // becomes 0.5, the midpoint of the rotate phase.
    val clampedStrength = if (strength.isFinite()) strength.coerceIn(0f, 2f) else 1f
    val normalizedStrength = clampedStrength * 0.5f
    val splitEnd = 1f / 3f
    val rotateEnd = 2f / 3f

    val twinMix: Float
    val separationUv: Float
    val rotationRadians: Float

    if (normalizedStrength <= splitEnd) {
        val phase = (normalizedStrength / splitEnd).smootherStep()
        twinMix = phase
        separationUv = MAX_LOBE_SEPARATION_UV * phase
        rotationRadians = 0f
    } else if (normalizedStrength <= rotateEnd) {
        val phase = ((normalizedStrength - splitEnd) / splitEnd).smootherStep()
        separationUv = MAX_LOBE_SEPARATION_UV
        rotationRadians = (PI.toFloat() * 0.5f) * phase
        twinMix = 1f
    } else {
        val phase = ((normalizedStrength - rotateEnd) / splitEnd).smootherStep()
        separationUv = MAX_LOBE_SEPARATION_UV * (1f - phase)
        // For example, normalized 5/6 gives smootherstep(0.5) = 0.5, so rotation is 3π/4,
        // separation is 0.08 and twinMix is 0.5.
        rotationRadians = (PI.toFloat() * 0.5f) + ((PI.toFloat() * 0.5f) * phase)
        twinMix = 1f - phase
    }

    val boundedMix = twinMix.coerceIn(0f, 1f)
    return InkblotDistortionProfile(
        separationUv = separationUv.coerceIn(0f, MAX_LOBE_SEPARATION_UV),
        rotationRadians = rotationRadians.coerceIn(0f, PI.toFloat()),
        organicWarpScale = sin(normalizedStrength * PI.toFloat()).coerceIn(0f, 1f),
        twinMix = boundedMix,
        twinScale = 1f + (CONTAINED_TWIN_SCALE - 1f) * boundedMix
    )
}

private fun Float.smootherStep(): Float {
    val t = coerceIn(0f, 1f)
    // This is the Horner form of 6t⁵ − 15t⁴ + 10t³, whose first and second derivatives are zero at
    // 0 and at 1.
    return t * t * t * ((t * ((6f * t) - 15f)) + 10f)
}
