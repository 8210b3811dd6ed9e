/*
 * Immutable snapshot of elapsed seconds, seed and pause flag, compared by value.
 */
package com.example.inkblotengine.engine.internal.shimmer

internal data class SmokeVeinRenderState(
    val elapsedSeconds: Double,
    val seed: Long,
    val isPaused: Boolean
)
