@file:JvmName("AgslInkblotRendererKt")

package com.example.inkblotengine.engine.internal.render.agsl

import android.graphics.Bitmap
import android.graphics.RuntimeShader
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.SmokeAgslBitmapLoadState
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.SmokeAgslInputs
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.defaultSmokeAgslBitmapLoader
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.loadSmokeAgslBitmap
import com.example.inkblotengine.engine.internal.render.shimmer.agsl.rememberSmokeAgslInputs
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

// The shape's 1024x1024 bitmap, decoded off the main thread; the smoke-vein overlay loads the same.
internal val defaultAgslBitmapLoader: suspend (InkblotShapeLibrary, Int) -> Bitmap = defaultSmokeAgslBitmapLoader

@Composable
internal fun loadAgslBitmap(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): SmokeAgslBitmapLoadState = loadSmokeAgslBitmap(shapeLibrary, index, loader)

// A result only counts when it was produced for the same library and index.
internal fun bitmapFor(load: SmokeAgslBitmapLoadState, shapeLibrary: InkblotShapeLibrary, index: Int): Bitmap? =
    (load as? SmokeAgslBitmapLoadState.Ready)
        ?.takeIf { it.shapeLibrary === shapeLibrary && it.index == index }
        ?.bitmap

internal fun failureFor(
    load: SmokeAgslBitmapLoadState,
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): IllegalStateException? =
    (load as? SmokeAgslBitmapLoadState.Failed)
        ?.takeIf { it.shapeLibrary === shapeLibrary && it.index == index }
        ?.error

/** Binds the two shape bitmaps to the shader's shapeA and shapeB, once per pair of bitmaps. */
@Composable
internal fun rememberAgslInputs(
    shader: RuntimeShader,
    currentBitmap: Bitmap,
    nextBitmap: Bitmap,
    currentIndex: Int,
    nextIndex: Int,
): SmokeAgslInputs {
    val inputs = rememberSmokeAgslInputs(currentBitmap, nextBitmap, currentIndex, nextIndex)
    return remember(shader, inputs) {
        shader.setInputBuffer("shapeA", inputs.current)
        shader.setInputBuffer("shapeB", inputs.next)
        inputs
    }
}
