package com.example.inkblotengine.engine.internal

/**
 * What one frame draws: the shape pair and how far the morph between them has run, plus the time
 * and the two phase angles (radians in 0..2π) that drive the warp and palette drift.
 */
internal data class InkblotRenderState(
    val currentShapeIndex: Int,
    val nextShapeIndex: Int,
    val rawProgress: Float,
    val easedProgress: Float,
    val transitionDurationSeconds: Float,
    val seed: Long,
    val isPaused: Boolean,
    val elapsedSeconds: Double,
    val distortionPhase: Float,
    val palettePhase: Float
)
