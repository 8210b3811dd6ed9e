/*
 * Clamps each listed float of a render config into its allowed range and returns a copy; a NaN or
 * infinite value is replaced by that field's own fallback.
 */
package com.example.inkblotengine.engine.internal.config

import com.example.inkblotengine.engine.InkblotRenderConfig

internal fun InkblotRenderConfig.sanitized(): InkblotRenderConfig {
    return copy(
        speed = speed.sanitize(minimum = 0f, maximum = 4f, fallback = 1f),
        glowIntensity = glowIntensity.sanitize(minimum = 0f, maximum = 3f, fallback = 1f),
        distortionStrength = distortionStrength.sanitize(
            minimum = 0f,
            maximum = 2f,
            fallback = 1f
        ),
        visualIntensity = visualIntensity.sanitize(minimum = 0f, maximum = 2.5f, fallback = 1f),
        shimmerOpacity = shimmerOpacity.sanitize(minimum = 0f, maximum = 1f, fallback = 0.55f),
        shimmerSpeed = shimmerSpeed.sanitize(minimum = 0f, maximum = 3f, fallback = 1f)
    )
}

/**
 * Non-finite input is checked first because coerceIn leaves NaN as NaN. For example, speed 9
 * becomes 4 and NaN becomes 1.
 */
private fun Float.sanitize(minimum: Float, maximum: Float, fallback: Float): Float {
    return if (!isFinite()) fallback else coerceIn(minimum, maximum)
}
