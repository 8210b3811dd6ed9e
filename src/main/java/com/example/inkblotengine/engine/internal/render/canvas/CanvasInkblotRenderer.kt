/*
 * Draws an inkblot frame on a Compose Canvas by blending two signed distance field byte arrays,
 * built on the CPU, into a fixed 256 by 256 bitmap and scaling it to the canvas. Render gets the
 * fields for the state's current and next shape indices through loadCanvasSdf, whose produceState
 * runs the suspend loader outside composition and reports Loading, Ready or Failed. A load state
 * may still hold a result for an earlier library or index, so sdfFor and failureFor answer only
 * for an exact match.
 */
package com.example.inkblotengine.engine.internal.render.canvas

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import com.example.inkblotengine.engine.InkblotRenderConfig
import com.example.inkblotengine.engine.internal.InkblotRenderState
import com.example.inkblotengine.engine.internal.render.InkblotBackend
import com.example.inkblotengine.engine.internal.render.InkblotRenderer
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** CPU SDF renderer for the Canvas backend. */
internal class CanvasInkblotRenderer(
    private val loadSdf: suspend (InkblotShapeLibrary, Int) -> ByteArray = defaultCanvasSdfLoader,
) : InkblotRenderer {
    override val backend: InkblotBackend = InkblotBackend.Canvas

    private companion object {
        /**
         * Side length in pixels of both the processor output and the bitmap.
         */
        const val OUTPUT_SIZE = 256
    }

    @Composable
    override fun Render(
        state: InkblotRenderState,
        shapeLibrary: InkblotShapeLibrary,
        modifier: Modifier,
        config: InkblotRenderConfig,
    ) {
        val processor = remember(shapeLibrary) {
            CanvasSdfProcessor(size = OUTPUT_SIZE)
        }
        val outputBitmap = remember(shapeLibrary) {
            Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888)
        }
        val outputImage = remember(outputBitmap) {
            outputBitmap.asImageBitmap()
        }
        // produceState keeps its old value when its keys change, so each slot can briefly hold a
        // result for a previous index; the matching checks below filter that out.
        val currentLoad = loadCanvasSdf(shapeLibrary, state.currentShapeIndex, loadSdf)
        val nextLoad = loadCanvasSdf(shapeLibrary, state.nextShapeIndex, loadSdf)
        // Only a failure for an index that is still requested is thrown into composition; stale
        // failures are ignored.
        val currentFailure = currentLoad.failureFor(shapeLibrary, state.currentShapeIndex)
        if (currentFailure != null) {
            throw currentFailure
        }
        val nextFailure = nextLoad.failureFor(shapeLibrary, state.nextShapeIndex)
        if (nextFailure != null) {
            throw nextFailure
        }
        // Covers an advance from current 2 and next 3 to current 3 and next 4: the next slot still
        // holds index 3 until its new load finishes, so the current shape is drawn at once.
        val currentSdf = currentLoad.sdfFor(shapeLibrary, state.currentShapeIndex)
            ?: nextLoad.sdfFor(shapeLibrary, state.currentShapeIndex)
        val nextSdf = nextLoad.sdfFor(shapeLibrary, state.nextShapeIndex)
            ?: currentLoad.sdfFor(shapeLibrary, state.nextShapeIndex)
        // Recycles the bitmap when a new shape library replaces it or the renderer leaves
        // composition.
        DisposableEffect(outputBitmap) {
            onDispose {
                outputBitmap.recycle()
            }
        }
        Canvas(modifier = modifier) {
            // Nothing is drawn until the current field is ready; a missing next field falls back
            // to the current one, so the blend uses the same field twice.
            val sourceA = currentSdf ?: return@Canvas
            // Zero, negative or non-finite sizes are skipped because they give no usable
            // destination size for drawImage.
            if (size.width <= 0f || size.height <= 0f || !size.width.isFinite() || !size.height.isFinite()) {
                return@Canvas
            }
            val pixels = processor.render(
                first = sourceA,
                second = nextSdf ?: sourceA,
                state = state,
                config = config,
            )

            // Copies the rendered pixels into the bitmap with a row stride of OUTPUT_SIZE;
            // drawImage then scales it to the rounded canvas size.
            outputBitmap.setPixels(pixels, 0, OUTPUT_SIZE, 0, 0, OUTPUT_SIZE, OUTPUT_SIZE)
            drawImage(
                image = outputImage,
                dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                filterQuality = FilterQuality.Medium,
            )
        }
    }
}

/** Builds the Canvas SDF for a shape on the default dispatcher. */
internal val defaultCanvasSdfLoader: suspend (InkblotShapeLibrary, Int) -> ByteArray =
    { shapeLibrary, shapeIndex ->
        withContext(Dispatchers.Default) { buildCanvasSdf(shapeLibrary, shapeIndex) }
    }

@Composable
internal fun loadCanvasSdf(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
    loadSdf: suspend (InkblotShapeLibrary, Int) -> ByteArray,
): CanvasSdfLoadState = produceState<CanvasSdfLoadState>(
    initialValue = CanvasSdfLoadState.Loading,
    shapeLibrary,
    index,
) {
    value = try {
        CanvasSdfLoadState.Ready(shapeLibrary, index, loadSdf(shapeLibrary, index))
    } catch (cause: CancellationException) {
        // Rethrown so that a key change or leaving composition cancels the load instead of
        // recording it as Failed.
        throw cause
    } catch (error: Throwable) {
        // The error keeps the library and index it belongs to, so failureFor can tell it apart
        // from later requests.
        CanvasSdfLoadState.Failed(
            shapeLibrary = shapeLibrary,
            index = index,
            error = IllegalStateException(
                "Unable to prepare Canvas SDF at index $index",
                error,
            ),
        )
    }
}.value

internal fun CanvasSdfLoadState.sdfFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): ByteArray? = (this as? CanvasSdfLoadState.Ready)?.takeIf {
    // Libraries are compared by identity, so an equal but distinct instance does not match.
    it.shapeLibrary === shapeLibrary && it.index == index
}?.sdf

internal fun CanvasSdfLoadState.failureFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): IllegalStateException? = (this as? CanvasSdfLoadState.Failed)?.takeIf {
    it.shapeLibrary === shapeLibrary && it.index == index
}?.error

/** The shape's 256x256 Canvas SDF, which the library builds once and keeps. */
internal fun buildCanvasSdf(shapeLibrary: InkblotShapeLibrary, index: Int): ByteArray =
    shapeLibrary.canvasSdf(index)
