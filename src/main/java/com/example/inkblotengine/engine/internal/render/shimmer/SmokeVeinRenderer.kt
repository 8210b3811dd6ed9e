/*
 * Defines how the smoke-vein shimmer layer is drawn and chooses an implementation by Android
 * version. Callers get one renderer per call site from rememberSmokeVeinRenderer and call either
 * Render overload. The glow overload forwards to the basic one by default, so an implementation
 * only needs the basic overload unless it draws glow.
 */
package com.example.inkblotengine.engine.internal.render.shimmer

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.example.inkblotengine.engine.InkblotGlowPalette
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.InkblotBackend
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.createAgslSmokeVeinRenderer
import com.example.inkblotengine.engine.internal.render.shimmer.canvas.CanvasSmokeVeinRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import com.example.inkblotengine.engine.internal.shimmer.SmokeVeinRenderState

internal interface SmokeVeinRenderer {
    val backend: InkblotBackend

    @Composable
    fun Render(
        baseState: InkblotRenderState,
        smokeState: SmokeVeinRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        opacity: Float,
        distortionStrength: Float,
    )

    /**
     * By default glowIntensity and glowPalette are dropped, so only implementations that override
     * this overload draw glow.
     */
    @Composable
    fun Render(
        baseState: InkblotRenderState,
        smokeState: SmokeVeinRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        opacity: Float,
        distortionStrength: Float,
        glowIntensity: Float,
        glowPalette: InkblotGlowPalette?,
    ) {
        Render(
            baseState = baseState,
            smokeState = smokeState,
            shapeLibrary = shapeLibrary,
            modifier = modifier,
            opacity = opacity,
            distortionStrength = distortionStrength,
        )
    }
}

@Composable
internal fun rememberSmokeVeinRenderer(): SmokeVeinRenderer {
    // remember keeps one renderer across recompositions, so the version check and construction run
    // once per call site.
    return remember {
        // AGSL runtime shaders exist from API 33 on, and older devices use the Canvas renderer
        // instead.
        if (Build.VERSION.SDK_INT >= 33) {
            createAgslSmokeVeinRenderer()
        } else {
            CanvasSmokeVeinRenderer()
        }
    }
}
