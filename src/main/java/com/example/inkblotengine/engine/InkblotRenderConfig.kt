/*
 * Bundles rendering settings as one immutable value. Most defaults equal 1, shimmer is off, and
 * the glow palette stays null unless one is supplied.
 */
package com.example.inkblotengine.engine

data class InkblotRenderConfig(
    val speed: Float = 1f,
    val glowIntensity: Float = 1f,
    val distortionStrength: Float = 1f,
    val visualIntensity: Float = 1f,
    val palette: InkblotPalette = InkblotPalette.default,
    val shimmerType: InkblotShimmerType = InkblotShimmerType.None,
    val shimmerOpacity: Float = 0.55f,
    val shimmerSpeed: Float = 1f,
    val glowPalette: InkblotGlowPalette? = null
)
