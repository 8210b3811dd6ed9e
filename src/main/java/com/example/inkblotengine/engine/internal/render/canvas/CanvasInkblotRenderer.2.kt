package com.example.inkblotengine.engine.internal.render.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the Canvas SDF for a shape on the default dispatcher. */
internal val defaultCanvasSdfLoader: suspend (InkblotShapeLibrary, Int) -> ByteArray =
    { shapeLibrary, shapeIndex ->
        withContext(Dispatchers.Default) { buildCanvasSdf(shapeLibrary, shapeIndex) }
    }

/**
 * Keyed on the library instance and index, and the previous result stays as the value until the
 * new load finishes, so callers should read it through sdfFor or failureFor.
 */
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
        throw cause
    } catch (error: Throwable) {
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
    // The identity check drops results left over from earlier keys.
    it.shapeLibrary === shapeLibrary && it.index == index
}?.sdf

internal fun CanvasSdfLoadState.failureFor(
    shapeLibrary: InkblotShapeLibrary,
    index: Int,
): IllegalStateException? = (this as? CanvasSdfLoadState.Failed)?.takeIf {
    it.shapeLibrary === shapeLibrary && it.index == index
}?.error
