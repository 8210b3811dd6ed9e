@file:JvmName("AgslSmokeVeinRendererKt")

package com.example.inkblotengine.engine.internal.render.shimmer.agsl

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.example.inkblotengine.engine.internal.render.shimmer.SmokeVeinRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val LOOP_PERIOD_SECONDS = 6400.0
private const val SEED_PART_BITS = 16
private const val SEED_PART_MASK = 65535L
private const val SOURCE_SIZE = 1024

// Decodes the shape bitmap on the default dispatcher.
internal val defaultSmokeAgslBitmapLoader: suspend (InkblotShapeLibrary, Int) -> Bitmap = { shapeLibrary, index ->
    withContext(Dispatchers.Default) {
        shapeLibrary.bitmap(index)
    }
}

internal val LEGACY_PRIMARY_COLOR = Color(0xFF9ED4FF)
internal val LEGACY_ACCENT_COLOR = Color(0xFFF5FBFF)

@Composable
internal fun rememberSmokeAgslInputs(
    currentBitmap: Bitmap,
    nextBitmap: Bitmap,
    currentIndex: Int,
    nextIndex: Int,
): SmokeAgslInputs {
    // Keyed on the bitmap only; the index just labels errors.
    val currentInput = remember(currentBitmap) {
        currentBitmap.createSmokeInputShader(currentIndex)
    }
    val nextInput = remember(nextBitmap) {
        nextBitmap.createSmokeInputShader(nextIndex)
    }
    return remember(currentInput, nextInput) {
        SmokeAgslInputs(currentInput, nextInput)
    }
}

private fun Bitmap.createSmokeInputShader(index: Int): BitmapShader {
    return try {
        // Shapes must be exactly 1024x1024. The IllegalStateException from this check is also
        // caught below and wrapped with the index.
        check(width == SOURCE_SIZE && height == SOURCE_SIZE) {
            "Smoke-vein AGSL shape at index $index must be ${SOURCE_SIZE}x${SOURCE_SIZE}, but was ${width}x$height"
        }
        // CLAMP repeats edge pixels instead of tiling when sampled outside the image.
        BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also { shader ->
            shader.setFilterMode(BitmapShader.FILTER_MODE_LINEAR)
        }
    } catch (error: RuntimeException) {
        throw IllegalStateException("Failed to create smoke-vein AGSL input shader for shape $index", error)
    }
}

internal fun createAgslSmokeVeinRenderer(): SmokeVeinRenderer = AgslSmokeVeinRenderer()

@Composable
internal fun loadSmokeAgslBitmap(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loadBitmap: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): SmokeAgslBitmapLoadState {
    // The held value is not reset when the key changes, so an older Ready or Failed result stays
    // visible until the new load finishes; bitmapFor and failureFor filter it out.
    return produceState<SmokeAgslBitmapLoadState>(
        initialValue = SmokeAgslBitmapLoadState.Loading,
        key1 = SmokeAgslBitmapLoadKey(shapeLibrary, index, loadBitmap),
    ) {
        value = try {
            val bitmap = loadBitmap(shapeLibrary, index)
            SmokeAgslBitmapLoadState.Ready(shapeLibrary, index, loadBitmap, bitmap)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            SmokeAgslBitmapLoadState.Failed(
                shapeLibrary,
                index,
                loadBitmap,
                IllegalStateException("Unable to prepare smoke-vein AGSL bitmap at index $index", error),
            )
        }
    }.value
}

// A result only counts when it was produced for the same library, index and loader.
internal fun SmokeAgslBitmapLoadState.bitmapFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): Bitmap? {
    // Library and loader are compared by identity, so a new lambda instance counts as a different
    // loader.
    return (this as? SmokeAgslBitmapLoadState.Ready)
        ?.takeIf { it.shapeLibrary === shapeLibrary && it.index == index && it.loader === loader }
        ?.bitmap
}

internal fun SmokeAgslBitmapLoadState.failureFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
): IllegalStateException? {
    return (this as? SmokeAgslBitmapLoadState.Failed)
        ?.takeIf { it.shapeLibrary === shapeLibrary && it.index == index && it.loader === loader }
        ?.error
}
