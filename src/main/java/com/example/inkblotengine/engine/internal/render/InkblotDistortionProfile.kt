/*
 * Carries the lobe geometry for one strength: separation, rotation, warp amount and twin blend;
 * the defaults mean no twin.
 */
package com.example.inkblotengine.engine.internal.render

internal data class InkblotDistortionProfile(
    val separationUv: Float,
    val rotationRadians: Float,
    val organicWarpScale: Float,
    val twinMix: Float = 0f,
    val twinScale: Float = 1f
)
