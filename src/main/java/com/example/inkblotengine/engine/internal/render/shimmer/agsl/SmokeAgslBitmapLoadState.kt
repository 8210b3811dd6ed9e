/*
 * Models the outcome of a bitmap load. Loading carries no data, while Ready and Failed record the
 * library, index and loader the result belongs to, together with the bitmap or the error.
 */
package com.example.inkblotengine.engine.internal.render.shimmer.agsl

import android.graphics.Bitmap
import com.example.inkblotengine.engine.internal.shape.InkblotShapeLibrary

internal sealed interface SmokeAgslBitmapLoadState {
    data object Loading : SmokeAgslBitmapLoadState

    data class Ready(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
        val bitmap: Bitmap
    ) : SmokeAgslBitmapLoadState

    data class Failed(
        val shapeLibrary: InkblotShapeLibrary,
        val index: Int,
        val loader: suspend (InkblotShapeLibrary, Int) -> Bitmap,
        val error: IllegalStateException
    ) : SmokeAgslBitmapLoadState
}
