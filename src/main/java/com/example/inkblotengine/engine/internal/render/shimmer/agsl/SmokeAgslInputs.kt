/*
 * Holds the current and next bitmap shaders as one value.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.agsl

import android.graphics.BitmapShader

internal data class SmokeAgslInputs(
    val current: BitmapShader,
    val next: BitmapShader
)
