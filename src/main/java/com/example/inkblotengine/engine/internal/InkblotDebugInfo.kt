/*
 * Holds a snapshot of the animation's state for debugging: the drawing backend, the shape pair
 * being blended, raw and eased progress, the seed and the pause flag.
 */
package com.example.inkblotengine.engine.internal

import com.example.inkblotengine.engine.internal.render.InkblotBackend

internal data class InkblotDebugInfo(
    val backend: InkblotBackend,
    val currentShapeIndex: Int,
    val nextShapeIndex: Int,
    val rawProgress: Float,
    val easedProgress: Float,
    val effectiveSeed: Long,
    val transitionDurationSeconds: Float,
    val isPaused: Boolean,
    val shimmerBackend: InkblotBackend? = null
)
