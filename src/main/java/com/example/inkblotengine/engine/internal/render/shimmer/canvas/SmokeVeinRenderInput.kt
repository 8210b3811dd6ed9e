/*
 * Bundles the values one smoke-vein render depends on; the cadence compares them field by field,
 * checking the shape library and both SDF byte arrays by identity rather than content.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.canvas

import androidx.compose.ui.geometry.Size

import com.example.inkblotengine.engine.InkblotGlowPalette
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

internal data class SmokeVeinRenderInput(
    val shapeLibrary: InkblotShapeLibrary,
    val currentShapeIndex: Int,
    val nextShapeIndex: Int,
    val outputSize: Size,
    val opacity: Float,
    val distortionStrength: Float,
    val glowIntensity: Float,
    val glowPalette: InkblotGlowPalette?,
    val currentSdf: ByteArray,
    val nextSdf: ByteArray
)
